package net.ib.mn.model;

/**
 * 이벤트 항목: the same row as a notice (id, title, content, open/closed).
 */
public class EventModel extends NoticeModel {
}
