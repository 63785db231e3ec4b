/*
 * Public-field aggregated entry: idol, rank, hearts, difference, status, image and time.
 */
package net.ib.mn.model;

import java.util.Date;

/**
 * 명예의전당 집계 히스토리 모델
 */
public class HallAggHistoryModel {
    public Date createdAt;
    public int heart;
    public int rank;
    public int difference;
    public String status;
    public String imageUrl;
    public String type;
    public IdolModel idol;
}
