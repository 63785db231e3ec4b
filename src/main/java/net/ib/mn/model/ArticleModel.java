/*
 * Holds one community post: its writer and idol, its text, image and link fields, and counters,
 * all read through getters. Only heart, commentCount, reportCount and enterTime have setters, so
 * those four are the only fields this class lets callers change after the object exists. There is
 * no constructor or parsing here, so the other fields keep the values they are given when the
 * object is built.
 */
package net.ib.mn.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 커뮤니티 게시글 모델
 * Serializable: it goes into extras and bundles, and CommentModel holds it.
 */
public class ArticleModel implements Serializable {
    /**
     * An explicit serialVersionUID keeps Java from computing one from the class shape; a stream
     * written with a different UID fails to load with InvalidClassException, so changing the
     * serialized fields incompatibly calls for changing this number.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String resourceUri;
    private IdolModel idol;
    private int idolId;
    /**
     * The writer.
     */
    private UserModel user;
    private UserModel deletedBy;
    private String content;
    private Date createdAt;
    private String imageUrl;
    private String thumbnailUrl;
    private String umjjalUrl;
    private String linkUrl;
    private String linkTitle;
    private String linkDesc;
    private int heart;
    private int commentCount;
    private int reportCount;
    private boolean isMostOnly;
    private boolean isWelcome;
    /**
     * Visibility flag string, compared with a letter by the adapter.
     */
    private String isViewable;
    /**
     * Set on the client; appended to the image URL as its load key.
     */
    private String enterTime;

    public int getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public IdolModel getIdol() {
        return idol;
    }

    public int getIdolId() {
        return idolId;
    }

    public UserModel getUser() {
        return user;
    }

    public UserModel getDeletedBy() {
        return deletedBy;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUmjjalUrl() {
        return umjjalUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkDesc() {
        return linkDesc;
    }

    public int getHeart() {
        return heart;
    }

    /**
     * Takes any int without checks; a caller that changes the count must pass the new total, not a
     * difference.
     */
    public void setHeart(int heart) {
        this.heart = heart;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public boolean getIsMostOnly() {
        return isMostOnly;
    }

    public boolean getIsWelcome() {
        return isWelcome;
    }

    public String getIsViewable() {
        return isViewable;
    }

    public String getEnterTime() {
        return enterTime;
    }

    /**
     * No format is checked; the string is kept exactly as given and returned by getEnterTime.
     */
    public void setEnterTime(String enterTime) {
        this.enterTime = enterTime;
    }
}
