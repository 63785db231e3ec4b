/*
 * Holds one coupon's id, type, title, message, value, heart counts and dates, all in private
 * fields with no setters. created_at has no getter, and used_at is kept as a String while the
 * other dates are Date.
 */
package net.ib.mn.model;

import java.util.Date;

/**
 * 쿠폰 모델
 */
public class CouponModel {
    private int id;
    private Date created_at;
    private Date expired_at;
    private String type;
    private String title;
    private String message;
    private String value;
    private int heart;
    private String used_at;
    private int weak_heart;

    public Date getExpired_at() {
        return expired_at;
    }

    public String getType() { return type; }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    public int getHeart() {
        return heart;
    }

    public int getId() {
        return id;
    }

    public String getUsed_at() {
        return used_at;
    }

    public int getWeak_heart() {
        return weak_heart;
    }
}
