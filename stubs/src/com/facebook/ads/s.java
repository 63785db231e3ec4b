/*
 * Stand-in for a Facebook Audience Network native ad class under its obfuscated name
 * (com.facebook.ads.s; the SDK is not available here). The app only holds it in fields; no
 * instance is ever made, since no ad loads.
 */
package com.facebook.ads;

public class s {

    private s() {
    }
}
