/*
 * Read-only top entry: idol, rank, heart total, difference, status, image URL and creation time,
 * in private fields with getters and no setters. Values are returned as stored, and nothing is
 * computed.
 */
package net.ib.mn.model;

import java.util.Date;

/**
 * 명예의전당 상위 모델
 */
public class HallTopModel {
    private IdolModel idol;
    private int rank;
    private int heart;
    private int difference;
    private String status;
    private String imageUrl;
    private Date createdAt;

    public Date getCreatedAt() {
        return createdAt;
    }

    public IdolModel getIdol() {
        return idol;
    }

    public int getHeart() {
        return heart;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getRank() {
        return rank;
    }

    public int getDifference() {
        return difference;
    }

    public String getStatus() {
        return status;
    }
}
