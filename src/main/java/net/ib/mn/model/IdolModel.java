package net.ib.mn.model;

import android.content.Context;

import java.io.Serializable;

/**
 * 아이돌 모델
 * Serializable: it goes into extras and bundles, and RankingModel and the talk fragment hold it.
 * Adapters read imageUrl, imageUrl2, imageUrl3, category and rank as public fields.
 */
public class IdolModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    /**
     * English name, shown by setLocalizedName for a non-Korean locale.
     */
    private String nameEn;
    /**
     * "S" for a solo idol; "LOADING" marks a placeholder row.
     */
    private String type;
    private int group_id;
    private long heart;
    private int angelCount;
    private int fairyCount;
    private String anniversary;
    private String anniversaryDays;
    private String birthday;
    private String burningDay;
    private String lensUrl;
    private String lgcode;
    private String resourceUri;
    private String isViewable;
    private boolean favorite;
    private boolean most;
    public String imageUrl;
    public String imageUrl2;
    public String imageUrl3;
    /**
     * "M"/"F"; only the gen2 hall of fame fills it.
     */
    public String category;
    public int rank;

    /**
     * A model read from a resource_uri alone ("/api/v1/idols/99999/", as KinActivity makes its
     * boards) takes the id from that path.
     */
    public int getId() {
        if (id == 0 && resourceUri != null) {
            String[] parts = resourceUri.split("/");
            try {
                return Integer.parseInt(parts[parts.length - 1]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public long getHeart() {
        return heart;
    }

    public int getAngelCount() {
        return angelCount;
    }

    public int getFairyCount() {
        return fairyCount;
    }

    public String getAnniversary() {
        return anniversary;
    }

    public void setAnniversary(String anniversary) {
        this.anniversary = anniversary;
    }

    public String getAnniversaryDays() {
        return anniversaryDays;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getBurningDay() {
        return burningDay;
    }

    public String getLensUrl() {
        return lensUrl;
    }

    public String getLgcode() {
        return lgcode;
    }

    public String getResourceUri() {
        return resourceUri;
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

    /**
     * @return "Y" when the idol is shown, a flag string despite the name
     */
    public String isViewable() {
        return isViewable;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isMost() {
        return most;
    }

    public void setMost(boolean most) {
        this.most = most;
    }
}
