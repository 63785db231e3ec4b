/*
 * Relation between a sending and a receiving user, with String status flags.
 */
package net.ib.mn.model;

/**
 * 친구 모델
 */
public class FriendModel{
    public String isValid;
    public String isFriend;
    public int friendType;
    public UserModel sendUser;
    public UserModel recvUser;
    
}
