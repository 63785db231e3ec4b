/*
 * Holds one user's profile as the server describes it: ids, email, nickname, pictures, level,
 * heart counts, power, last activity, most idol and badge. Every field is read through a getter.
 * Only the most idol and the delete check have setters, so they are the only values code outside
 * the class can change.
 */
package net.ib.mn.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 사용자 모델
 * Serializable: it goes into extras, and CommentModel, FriendModel and TalkMessageModel hold it.
 */
public class UserModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String email;
    private String nickname;
    private String imageUrl;
    private String imageUrlCommunity;
    private String resourceUri;
    private int level;
    /**
     * levelHeart is a long while the other heart counts are ints, so only it can hold a value
     * above 2,147,483,647.
     */
    private long levelHeart;
    private int heart;
    private int strongHeart;
    private int weakHeart;
    private int power;
    private Date lastAct;
    /**
     * IdolModel, EmoticonModel and Date are all Serializable, which Java serialization needs
     * before it can write this object; a field of a type that is not would make writing the user
     * fail with NotSerializableException.
     */
    private IdolModel most;
    private EmoticonModel emoticon;
    private boolean canDelete;
    /**
     * JSON text of the user's message list, counted by type through Util.getMessageCount.
     */
    private String message_info;
    /**
     * Checked in the friend-delete list; set on the client only.
     */
    private boolean deleteChecked;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlCommunity() {
        return imageUrlCommunity;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public int getLevel() {
        return level;
    }

    public long getLevelHeart() {
        return levelHeart;
    }

    public int getHeart() {
        return heart;
    }

    public int getStrongHeart() {
        return strongHeart;
    }

    public int getWeakHeart() {
        return weakHeart;
    }

    public int getPower() {
        return power;
    }

    public Date getLastAct() {
        return lastAct;
    }

    public IdolModel getMost() {
        return most;
    }

    /**
     * Replaces the reference only, so any holder of this same UserModel object sees the new idol
     * at once.
     */
    public void setMost(IdolModel most) {
        this.most = most;
    }

    public EmoticonModel getEmoticon() {
        return emoticon;
    }

    public boolean getCanDelete() {
        return canDelete;
    }

    public String getMessage_info() {
        return message_info;
    }

    public boolean getDeleteChecked() {
        return deleteChecked;
    }

    public void setDeleteChecked(boolean deleteChecked) {
        this.deleteChecked = deleteChecked;
    }
}
