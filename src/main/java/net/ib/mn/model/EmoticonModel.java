package net.ib.mn.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 이모티콘(뱃지) 모델
 * Serializable, since UserModel holds it.
 */
public class EmoticonModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String title;
    private String emojiUrl;
    /**
     * "Y" when the badge may be bought.
     */
    private String isViewable;

    public EmoticonModel() {
    }

    /**
     * Reads the item shop's emoticon row.
     */
    public EmoticonModel(JSONObject obj) {
        id = obj.optInt("id");
        title = obj.optString("title");
        emojiUrl = obj.optString("emoji_url", null);
        isViewable = obj.optString("is_viewable");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getEmojiUrl() {
        return emojiUrl;
    }

    public String getIsViewable() {
        return isViewable;
    }
}
