package net.ib.mn.model;

/**
 * 받은하트 항목
 */
public class MyHeartListModel {
    /**
     * 타이틀
     */
    private String txt;
    /**
     * 시간
     */
    private String time;
    /**
     * 키
     */
    private String key;
    /**
     * 하트
     */
    private int heart;

    /**
     * 타이틀 가져오기
     * @return 타이틀
     */
    public String getTitle() {
        // Reads the field named txt, so the title and the field go by different names.
        return txt;
    }

    /**
     * 시간 가져오기
     * @return 시간
     */
    public String getTime() {
        return time;
    }

    /**
     * 키 가져오기
     * @return 내부 아이디
     */
    public String getKey() {
        return key;
    }

    /**
     * 하트 가져오기
     * @return 하트
     */
    public int getHeart() {
        // An unset heart reads as 0.
        return heart;
    }
}
