package net.ib.mn.model;

import android.content.Context;

import org.json.JSONObject;

/**
 * 서버 설정값
 * One instance for the app, filled by parse() from the config response (ApiResources.getConfigs):
 * its keys sit at the top level of the response, named as the fields in snake_case. Until the
 * response comes, the numbers are 0 and the strings null, except showLg.
 */
public class ConfigModel {
    private static ConfigModel instance;

    /** 게시글 사진 최대 크기 (MB) */
    public int articleMaxSize;
    /** 명예의전당 집계 커트라인 순위 */
    public int cutLine;
    public String earnWayPhrase;
    public String expireHeartPhrase;
    /** 2세대 명예의전당(남/여 구분) 사용 */
    public boolean gen2;
    public int itemLevel;
    public int nasHeart;
    public long recommendHeart;
    public int reportHeart;
    public int scheduleVoteLevel;
    /** "N" hides the LG U+ videos; hidden until the server says otherwise. */
    public String showLg = "N";
    public String specialEvent;
    public int video_heart;
    public String votable;

    public static synchronized ConfigModel getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigModel();
        }
        return instance;
    }

    /**
     * Takes the values of the config response; a key that is missing or null keeps its value.
     */
    public void parse(JSONObject response) {
        articleMaxSize = response.optInt("article_max_size", articleMaxSize);
        cutLine = response.optInt("cut_line", cutLine);
        earnWayPhrase = string(response, "earn_way_phrase", earnWayPhrase);
        expireHeartPhrase = string(response, "expire_heart_phrase", expireHeartPhrase);
        gen2 = response.optBoolean("gen2", gen2);
        itemLevel = response.optInt("item_level", itemLevel);
        nasHeart = response.optInt("nas_heart", nasHeart);
        recommendHeart = response.optLong("recommend_heart", recommendHeart);
        reportHeart = response.optInt("report_heart", reportHeart);
        scheduleVoteLevel = response.optInt("schedule_vote_level", scheduleVoteLevel);
        showLg = string(response, "show_lg", showLg);
        specialEvent = string(response, "special_event", specialEvent);
        video_heart = response.optInt("video_heart", video_heart);
        votable = string(response, "votable", votable);
    }

    private static String string(JSONObject response, String key, String value) {
        return response.isNull(key) ? value : response.optString(key);
    }
}
