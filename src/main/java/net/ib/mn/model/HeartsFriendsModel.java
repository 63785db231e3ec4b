/*
 * Public-field friend entry; getName returns txt and getHeart widens the int heart to long.
 */
package net.ib.mn.model;

import java.util.Date;

public class HeartsFriendsModel {
    public int uid;
    public String txt;
    public String time;
    public int heart;
    public Date fsince;
    
    public String getName() {
        return this.txt;
    }
    
    public long getHeart() {
        return this.heart;
    }
}
