/*
 * Read-only record of one video item in which every field is a String. There are no setters and no
 * assigning constructor, so no code in this class ever sets a field. Only some fields have
 * getters, and the rest cannot be read from outside the class.
 */
package net.ib.mn.model;

public class LguplusModel {
    /**
     * Numeric-looking values such as hit_cnt, series_no, rating and duration are kept as text, so
     * callers must parse them and handle null or non-numeric input.
     */
    private String content_id;
    private String title;
    private String still_img;
    private String img_url;
    private String img_url_tv;
    private String hit_cnt;
    private String vod_category_id;
    private String series_yn;
    private String series_no;
    private String is_focus;
    private String rating;
    private String vod_album_id;
    private String sponsor_name;
    private String reg_date;
    private String start_time;
    private String end_time;
    private String contents_name;
    private String category_id;
    private String category_img;
    private String category_img_tv;
    private String category_name;
    private String parent_cate;
    private String genre_large;
    private String genre_mid;
    private String badge_data;
    private String badge_data2;
    private String content_url;
    private String type;
    private String duration;
    private String content_desc;
    private String series_desc;
    private String onair_date;
    private String site_logo_url;
    private String site_logo_url_tv;
    private String site_name;


    /**
     * Returns the raw stored text. No date parsing happens here.
     */
    public String getReg_date() {
        return reg_date;
    }

    public String getHit_cnt() {
        return hit_cnt;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getTitle(){
        return title;
    }

    public String getContent_desc() {
        return content_desc;
    }

    public String getContent_id() {
        return content_id;
    }

    public String getVod_album_id() {
        return vod_album_id;
    }

    /** 미리보기 용 이미지 URI */
    public String getStill_img(){return still_img;}

    /** Video 파일 URL */
    public String getContent_url(){return content_url;}

    /** 비디오 타입 */
    public String getType() {
        // The raw type string is returned as is. No check against known values is made.
        return type;
    }

    /**
     * Duration is the unparsed string, so callers do any unit conversion.
     */
    public String getDuration() {
        return duration;
    }
}
