/*
 * Stand-in for MPAndroidChart 3.0.x's components.Legend under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.c;

public class e extends b {
}
