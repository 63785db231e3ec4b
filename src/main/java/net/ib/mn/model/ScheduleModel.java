package net.ib.mn.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 아이돌 스케줄 모델
 * Serializable, since it goes into extras. The fields keep the server's snake_case names.
 */
public class ScheduleModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String title;
    private String category;
    private Date dtstart;
    /**
     * 1 when the schedule lasts all day.
     */
    private int allday;
    private String location;
    private String lat;
    private String lng;
    private String url;
    private String extra;
    private IdolModel idol;
    /**
     * The idol ids as Gson reads an untyped number array (1.0, 2.0, ...).
     */
    private List idol_ids;
    private UserModel user;
    private Date created_at;
    private int num_yes;
    private int num_no;
    private int num_comments;
    /**
     * The user's own vote flag, or null when the user has not voted.
     */
    private String vote;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public Date getDtstart() {
        return dtstart;
    }

    public int getAllday() {
        return allday;
    }

    public String getLocation() {
        return location;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra() {
        return extra;
    }

    public IdolModel getIdol() {
        return idol;
    }

    public List getIdol_ids() {
        return idol_ids;
    }

    public UserModel getUser() {
        return user;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public int getNum_yes() {
        return num_yes;
    }

    public void setNum_yes(int num_yes) {
        this.num_yes = num_yes;
    }

    public int getNum_no() {
        return num_no;
    }

    public void setNum_no(int num_no) {
        this.num_no = num_no;
    }

    public int getNum_comments() {
        return num_comments;
    }

    public void setNum_comments(int num_comments) {
        this.num_comments = num_comments;
    }

    public String getVote() {
        return vote;
    }

    public void setVote(String vote) {
        this.vote = vote;
    }
}
