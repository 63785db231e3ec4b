package net.ib.mn.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this class; the JSON key "package" maps to _package because package is a reserved
 * word in Java.
 */
public class InHouseOfferwallModel {
    /** 내부 아이디값 */
    public String key;
    /** 타이틀  */
    public String title;
    /** 설명 */
    public String desc;
    /** 참여로 받는 하트 */
    public int heart;
    /** 아이콘 */
    public String icon;
    /** 패키지 정보 */
    @SerializedName("package")
    public String _package;
    /** 번들아이디 */
    public String bundleId;
}
