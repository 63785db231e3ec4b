/*
 * Holds history text plus current and next history parameters, in package-private snake_case
 * fields read through camelCase getters.
 */
package net.ib.mn.model;

/**
 * 명예의전당 기록/랭킹
 */
public class HallHistoryModel {
    String history_txt;
    String history_param;
    String next_history_param;

    public String getHistoryTxt() {
        return this.history_txt;
    }

    public String getHistoryParam() {
        return this.history_param;
    }

    public String getNextHistoryParam() {
        return this.next_history_param;
    }
}
