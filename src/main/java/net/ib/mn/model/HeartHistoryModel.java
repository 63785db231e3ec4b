/*
 * Records one heart transfer from sender to receiver with its id and time, in private fields read
 * only through getters.
 */
package net.ib.mn.model;

import java.util.Date;

/**
 * 하트 선물/받은내역
 */
public class HeartHistoryModel {
    private int id;
    private UserModel sender;
    private UserModel receiver;
    private Date createdAt;

    public int getId() {
        return id;
    }
    public UserModel getSender() {
        return sender;
    }
    public UserModel getReceiver() {
        return receiver;
    }
    public Date getCreatedAt() {
        return createdAt;
    }
}
