/*
 * Stand-in for MPAndroidChart 3.0.x's components.YAxis under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.c;

public class i extends a {
}
