package net.ib.mn.model;

import android.content.Context;

import java.util.Date;

/**
 * 명예의전당/가온/기부 순위 항목
 * The lists set rank on the client after sorting by heart, score or count.
 */
public class HallModel {
    private IdolModel idol;
    private String name;
    /**
     * English name, shown by setLocalizedName for a non-Korean locale.
     */
    private String nameEn;
    private int rank;
    private int heart;
    private long score;
    private int count;
    private String event;
    private String history;
    private String imageUrl;
    private String imageUrl2;
    private String imageUrl3;
    private Date createdAt;

    public IdolModel getIdol() {
        return idol;
    }

    public String getName() {
        return name;
    }

    /**
     * Puts the name for the context's language in place of the Korean one, where the server sent it.
     */
    public void setLocalizedName(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (!"ko".equals(language) && nameEn != null && nameEn.length() > 0) {
            name = nameEn;
        }
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getHeart() {
        return heart;
    }

    public long getScore() {
        return score;
    }

    public int getCount() {
        return count;
    }

    public String getEvent() {
        return event;
    }

    public String getHistory() {
        return history;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public String getImageUrl3() {
        return imageUrl3;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
