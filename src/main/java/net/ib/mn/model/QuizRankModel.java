package net.ib.mn.model;

/**
 * 퀴즈 랭킹 항목
 * The ranking screen sets rank on the client, giving equal power equal rank.
 */
public class QuizRankModel {
    private UserModel user;
    private int power;
    private int rank;

    public UserModel getUser() {
        return user;
    }

    public int getPower() {
        return power;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
