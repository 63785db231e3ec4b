/*
 * Stand-in for MPAndroidChart 3.0.x's utils.ViewPortHandler under its obfuscated name (MPAndroidChart is not served
 * here). Type only.
 */
package com.github.mikephil.charting.i;

public class i {
}
