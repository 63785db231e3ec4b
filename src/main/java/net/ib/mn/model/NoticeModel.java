package net.ib.mn.model;

/**
 * 공지사항 항목: an expandable FAQ-like row with an id, which the adapter keeps to mark it read.
 */
public class NoticeModel extends FAQModel {
    private String id;

    public String getId() {
        return id;
    }
}
