/*
 * Stand-in for the NASWall offerwall SDK's campaign item under its obfuscated name
 * (com.nextapps.naswall.a; the SDK is not available here). NASWall never lists a campaign, so none
 * is made outside this package.
 */
package com.nextapps.naswall;

public class a {

    private final String title;
    private final String subtitle;
    private final String iconUrl;

    a(String title, String subtitle, String iconUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
    }

    /** the title */
    public String b() {
        return title;
    }

    /** the subtitle */
    public String c() {
        return subtitle;
    }

    /** the icon URL */
    public String d() {
        return iconUrl;
    }
}
