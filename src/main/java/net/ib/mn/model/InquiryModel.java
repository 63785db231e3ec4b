package net.ib.mn.model;

import java.util.Date;

/**
 * 1:1 문의 항목
 */
public class InquiryModel {
    /**
     * 질문내용
     */
    private String content;
    /**
     * 답변내용
     */
    private String answer;
    /**
     * 작성시간
     */
    private Date createdAt;
    /**
     * 열기/닫기
     */
    private boolean isOpen;

    /**
     * Only isOpen has a setter, so content, answer and createdAt stay null unless something fills
     * them outside normal method calls.
     */
    public InquiryModel() {
    }

    /**
     * 질문내용 가져오기
     * @return 질문 내용
     */
    public String getContent() {
        return content;
    }

    /**
     * 작성시간 가져오기
     * @return 작성시간
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * 답변내용 가져오기
     * @return 답변내용
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * 열기/닫기 설정
     * @param open 열기(true), 닫기(false)
     */
    public void setOpen(boolean open) {
        // isOpen starts false, so every new item begins closed.
        isOpen = open;
    }

    /**
     * 열기/닫기 확인
     * @return true : 열기, false : 닫기
     */
    public boolean isOpen() {
        return isOpen;
    }
}
