/*
 * Holds one quiz as fetched: the question, four choices, the encoded answer, an explanation, the
 * idol's name, an optional picture and its writer. There are no setters and no constructor with
 * arguments, so the fields are filled by code that writes private fields directly. Each getter
 * returns its field unchanged.
 */
package net.ib.mn.model;

/**
 * 아이돌 퀴즈 모델
 */
public class QuizModel {
    private int id;
    private String content;
    private String choice1;
    private String choice2;
    private String choice3;
    private String choice4;
    /**
     * The right choice, encoded; the solve screen decodes it with the server's r1/r2.
     */
    private long c_answer;
    private String description;
    private String idolName;
    private String imageUrl;
    /**
     * The writer.
     */
    private UserModel user;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getChoice1() {
        return choice1;
    }

    public String getChoice2() {
        return choice2;
    }

    public String getChoice3() {
        return choice3;
    }

    public String getChoice4() {
        return choice4;
    }

    public long getC_answer() {
        return c_answer;
    }

    public String getDescription() {
        return description;
    }

    public String getIdolName() {
        return idolName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public UserModel getUser() {
        return user;
    }
}
