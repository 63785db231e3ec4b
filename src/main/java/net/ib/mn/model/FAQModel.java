package net.ib.mn.model;

/**
 * 자주 묻는 질문 항목: an expandable row like the 1:1 inquiry, with a title.
 */
public class FAQModel extends InquiryModel {
    private String title;

    public String getTitle() {
        return title;
    }

    /**
     * The content, under the name the adapters call.
     */
    public String getCotnent() {
        return getContent();
    }
}
