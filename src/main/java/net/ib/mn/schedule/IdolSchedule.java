/*
 * Keeps one process-wide list of schedule entries in static fields, with the selected entry and a
 * search keyword. The list is null until getInstance first runs, which creates an empty one, or
 * setSchedules supplies one, so call one of them before any other list method. addSchedule keeps
 * the list ordered by start time, and replaceSchedule and removeScheduleById find entries by id
 * with a linear scan. arrangeByDay works on a list passed in, not the shared one, and returns a
 * new list ordered by day number.
 */
package net.ib.mn.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ib.mn.model.ScheduleModel;

/**
 * 스케줄 정보를 저장한다.
 */
public class IdolSchedule {

    /**
     * Shared by every caller; setSchedules stores the caller's list object itself, so later edits
     * made through this class change that same list.
     */
    private static ArrayList<ScheduleModel> schedules;
    private static IdolSchedule instance;
    private static ScheduleModel selectedSchedule;
    private static String keyword = "";

    public static void setSchedules(ArrayList<ScheduleModel> schedules){
        IdolSchedule.schedules = schedules;
    }


    public static ArrayList<ScheduleModel> getSchedules (){
        return schedules;
    }

    /**
     * Also makes the given entry the selected one. An entry with the same id must already be in
     * the list: if none matches, the scan leaves i equal to the size and set throws
     * IndexOutOfBoundsException. The list is not re-sorted, so an entry whose start time changed
     * keeps its old position.
     */
    public static void replaceSchedule(ScheduleModel schedule){
        selectedSchedule = schedule;
        int i = 0;
        for (ScheduleModel s :  schedules){
            if (s.getId() == schedule.getId()){
                break;
            }
            i++;
        }
        schedules.set(i,schedule);
    }

    public static void addSchedule(ScheduleModel schedule){
        schedules.add(schedule);
        // Re-sorts the whole list after every add, by start time and, for equal starts, all-day
        // entries first: with equal starts, all-day 1 on the left against 0 gives 0 - 1 = -1, so
        // the all-day entry sorts ahead.
        Collections.sort(schedules, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByStartThenAllDay((ScheduleModel) o1, (ScheduleModel) o2);
            }

            public int compareByStartThenAllDay(ScheduleModel s1, ScheduleModel s2) {
                if (s1.getDtstart() == s2.getDtstart() || s1.getDtstart().equals(s2.getDtstart())) {
                    return s2.getAllday() - s1.getAllday();
                }
                return s1.getDtstart().compareTo(s2.getDtstart());
            }
        });
    }

    /**
     * Uses the same id scan as replaceSchedule; a missing id leaves i equal to the size and
     * remove(i) throws IndexOutOfBoundsException.
     */
    public static void removeScheduleById(int id){
        int i = 0;
        for (ScheduleModel s :  schedules){
            if (s.getId() == id){
                break;
            }
            i++;
        }
        schedules.remove(i);
    }

    /**
     * Synchronized so only one instance is created; the list is reset to empty only on that first
     * call, which replaces any list set earlier with setSchedules.
     */
    public static synchronized IdolSchedule getInstance(){
        if (instance == null) {
            instance = new IdolSchedule();
            schedules=new ArrayList<ScheduleModel>();
        }

        return instance;
    }

    /**
     * 스케줄을 일자 별로 묶어준다
     */
    public ArrayList<ScheduleModel> arrangeByDay(ArrayList<ScheduleModel> weekSchedule){
        ArrayList<ScheduleModel> arrangedScheduleLists = new ArrayList<>();
        // Walks day numbers 1 to 31 and, for each, appends that day's all-day entries and then its
        // timed ones. Entries whose getDate() falls outside that range, or whose allday is neither
        // 0 nor 1, never reach the result. Only the day number is compared, so entries on day 5 of
        // two different months end up together.
        for (int i=1; i < 32; i++){
            ArrayList<ScheduleModel> temp = new ArrayList<>();
            for (ScheduleModel s : weekSchedule){
                if (s.getAllday() == 1 && s.getDtstart().getDate() == i){
                    temp.add(s);
                }
            }
            // All-day entries of one day are ordered by created_at alone.
            Collections.sort(temp, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByCreatedAt((ScheduleModel) o1, (ScheduleModel) o2);
                }

                public int compareByCreatedAt(ScheduleModel s1, ScheduleModel s2) {
                    return s1.getCreated_at().compareTo(s2.getCreated_at());
                }
            });
            arrangedScheduleLists.addAll(temp);
            // addAll has already copied the elements across, so clearing lets the same temp list
            // collect the timed entries without touching the result.
            temp.clear();

            for (ScheduleModel s : weekSchedule){
                if (s.getAllday() == 0 && s.getDtstart().getDate() == i){
                    temp.add(s);
                }
            }
            // Timed entries are ordered by start time, with created_at breaking ties between equal
            // starts.
            Collections.sort(temp, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByStartThenCreatedAt((ScheduleModel) o1, (ScheduleModel) o2);
                }

                public int compareByStartThenCreatedAt(ScheduleModel s1, ScheduleModel s2) {
                    if (s1.getDtstart() == s2.getDtstart() || s1.getDtstart().equals(s2.getDtstart())) {
                        return s1.getCreated_at().compareTo(s2.getCreated_at());
                    }
                    return s1.getDtstart().compareTo(s2.getDtstart());
                }
            });
            arrangedScheduleLists.addAll(temp);
            temp.clear();
        }

        return arrangedScheduleLists;
    }

    public static ScheduleModel getSelectedSchedule() {
        return selectedSchedule;
    }

    public static void setSelectedSchedule(ScheduleModel selectedSchedule) {
        IdolSchedule.selectedSchedule = selectedSchedule;
    }

    public static void setKeyword(String keyword) {
        IdolSchedule.keyword = keyword;
    }

    public static String getKeyword() {
        return keyword;
    }

    /**
     * Empties the shared list in place, so any caller holding a reference to it sees it empty too.
     */
    public static void clearSchedules(){
        schedules.clear();
    }

}
