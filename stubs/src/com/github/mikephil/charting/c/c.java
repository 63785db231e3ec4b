/*
 * Stand-in for MPAndroidChart 3.0.x's components.Description under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.c;

public class c extends b {

    private String text = "Description Label";

    public c() {
    }

    /** setText(String) */
    public void a(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
