/*
 * Shows one idol's schedules a month at a time. onViewCreated picks the idol (fragment argument,
 * then the activity's intent, then the account's favourite). With an idol found, it starts two
 * requests: loadIdolNames fills idolNames, and loadSchedules stores the month's schedules in
 * IdolSchedule and keeps their raw JSON in rawSchedules. showMonth then builds the calendar grid,
 * and showDay fills the list for selectedDay; showDetail swaps the same list to a detail adapter
 * until a day is tapped again. Edits, removals, votes and comments go to the server or to other
 * activities and end by reloading or redrawing the month.
 */
package net.ib.mn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommentActivity;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.activity.ScheduleWriteActivity;
import net.ib.mn.adapter.DayAdapter;
import net.ib.mn.adapter.ScheduleAdapter;
import net.ib.mn.adapter.ScheduleDetailAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.ScheduleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.schedule.IdolSchedule;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The schedule of an idol, a month at a time: a calendar (DayAdapter) marking the days that have
 * schedules, and the schedules of the chosen day (ScheduleAdapter), each of which opens in detail
 * (ScheduleDetailAdapter). Schedules are written and edited in ScheduleWriteActivity, voted on,
 * removed and commented on (CommentActivity). The idol is the one of the screen's intent
 * ("idol", CommunityActivity) or else the user's favourite idol.
 */
public class ScheduleFragment extends BaseFragment implements View.OnClickListener,
        DayAdapter.OnDayClickListener {

    /**
     * Request code for ScheduleWriteActivity, used for both new and edited schedules; a return
     * reloads the month.
     */
    private static final int REQUEST_WRITE = 30;
    /**
     * Request code for CommentActivity; a return reloads the month as well.
     */
    private static final int REQUEST_COMMENT = 31;

    /**
     * The idol whose schedules are shown; null when none could be found, in which case nothing is
     * loaded.
     */
    private IdolModel idol;
    /**
     * First day of the month shown. It is kept on day 1, so DAY_OF_WEEK gives the weekday the grid
     * starts on and adding months never clamps the day.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * The day of the month, 1-based, whose schedules the list shows; showMonth clamps it to the
     * month's length.
     */
    private int selectedDay;
    /** Raw schedule objects by id, for what the model does not carry (the comments' article). */
    private final HashMap<Integer, JSONObject> rawSchedules = new HashMap<Integer, JSONObject>();
    /** Idol names by id, for the detail rows and the comments. */
    private final HashMap<Integer, String> idolNames = new HashMap<Integer, String>();

    private TextView monthText;
    private GridView dayGrid;
    private ListView listView;
    private TextView emptyView;
    private View writeButton;
    /**
     * Short-row adapter; it stays null when no idol was found.
     */
    private ScheduleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        monthText = (TextView) view.findViewById(R.id.schedule_month);
        dayGrid = (GridView) view.findViewById(R.id.schedule_days);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.schedule_empty);
        writeButton = view.findViewById(R.id.schedule_btn_write);
        view.findViewById(R.id.schedule_prev).setOnClickListener(this);
        view.findViewById(R.id.schedule_next).setOnClickListener(this);
        writeButton.setOnClickListener(this);

        idol = findIdol();
        // Day 1 keeps month.add on a valid day and lets showMonth read the first weekday. For
        // example, a month starting on a Wednesday (DAY_OF_WEEK 4) gives three leading blanks.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Starts on today's day of the month.
        selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        IdolSchedule.getInstance();

        // Without an idol there is nothing to load: the write button is hidden, the empty text
        // stays visible and no adapter is made.
        if (idol == null) {
            writeButton.setVisibility(View.GONE);
            emptyView.setText(R.string.empty_most);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        adapter = createAdapter();
        listView.setAdapter(adapter);
        // The two requests are not ordered, so schedules can be drawn before idolNames is filled.
        loadIdolNames();
        loadSchedules();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the schedule tab the tab buttons take the room its container leaves on top.
        if (CommunityActivity.currentTab == 2 && getActivity() instanceof CommunityActivity) {
            ((CommunityActivity) getActivity()).buttonGroup.setY(0);
        }
    }

    /**
     * Looks up the fragment argument "idol" first, then an IdolModel in the activity's intent
     * under "idol", then the account's favourite idol; returns null when none exists.
     */
    private IdolModel findIdol() {
        if (getArguments() != null && getArguments().getSerializable("idol") != null) {
            return (IdolModel) getArguments().getSerializable("idol");
        }
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null
                && activity.getIntent().getSerializableExtra("idol") instanceof IdolModel) {
            return (IdolModel) activity.getIntent().getSerializableExtra("idol");
        }
        IdolAccount account = IdolAccount.getAccount(activity);
        return account == null ? null : account.getMost();
    }

    /**
     * User id for the adapters; 0 when there is no account or user model.
     */
    private int myUserId() {
        IdolAccount account = IdolAccount.getAccount(getActivity());
        return account == null || account.getUserModel() == null ? 0 : account.getUserModel().getId();
    }

    /** Votes are for the fans whose favourite is this idol (or its group). */
    private boolean isVotable() {
        IdolAccount account = IdolAccount.getAccount(getActivity());
        IdolModel most = account == null ? null : account.getMost();
        // A shared group id counts only when it is non-zero, so two idols that both have group id
        // 0 are not taken as one group. A favourite in group 7 may vote on an idol in group 7.
        return most != null && (most.getId() == idol.getId()
                || (most.getGroup_id() != 0 && most.getGroup_id() == idol.getGroup_id()));
    }

    private boolean hasVoteLevel() {
        IdolAccount account = IdolAccount.getAccount(getActivity());
        // Level gate from the app config: a level equal to scheduleVoteLevel is enough.
        return account != null && account.getLevel() >= ConfigModel.getInstance(getActivity()).scheduleVoteLevel;
    }

    /**
     * myUserId, isVotable and hasVoteLevel are evaluated once, when this adapter is made; the
     * detail adapter evaluates them again each time showDetail runs.
     */
    private ScheduleAdapter createAdapter() {
        return new ScheduleAdapter(getActivity(), IdolApplication.getInstance(getActivity()).getGlobalImageLoader(), myUserId(),
                isVotable(), hasVoteLevel(),
                new ScheduleAdapter.ScheduleEditClickListener() {
                    @Override
                    public void onEditClick(View v, ScheduleModel schedule) {
                        // Editing needs the names of the schedule's idols as text, built from
                        // idolNames.
                        editSchedule(idolNamesOf(schedule), schedule);
                    }
                },
                new ScheduleAdapter.ScheduleRemoveClickListener() {
                    @Override
                    public void onRemoveClick(View v, int scheduleId, int position) {
                        confirmRemove(scheduleId);
                    }
                },
                new ScheduleAdapter.ScheduleDetailClickListener() {
                    @Override
                    public void onDetailClick(View v, ScheduleModel schedule) {
                        // The tapped schedule is not used; the whole day is shown in detail.
                        showDetail();
                    }
                },
                new ScheduleAdapter.ScheduleVoteClickListener() {
                    @Override
                    public void onVote(int scheduleId, String vote) {
                        voteSchedule(scheduleId, vote);
                    }
                },
                new ScheduleAdapter.ScheduleCommentClickListener() {
                    @Override
                    public void onCommentClick(View v, ScheduleModel schedule, int position) {
                        openComments(schedule, position);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_prev:
                // Moving to another month resets the chosen day to 1, which exists in every month,
                // and reloads.
                month.add(Calendar.MONTH, -1);
                selectedDay = 1;
                loadSchedules();
                break;
            case R.id.schedule_next:
                month.add(Calendar.MONTH, 1);
                selectedDay = 1;
                loadSchedules();
                break;
            case R.id.schedule_btn_write:
                // Cloned so that month itself stays on day 1; the copy carries the chosen day to
                // ScheduleWriteActivity as the date it is given.
                Calendar date = (Calendar) month.clone();
                date.set(Calendar.DAY_OF_MONTH, selectedDay);
                startActivityForResult(ScheduleWriteActivity.createIntent(getActivity(), idol, date.getTime()),
                        REQUEST_WRITE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After writing or commenting the month is loaded again, whatever the result code, so
        // changes made there show up.
        if (requestCode == REQUEST_WRITE || requestCode == REQUEST_COMMENT) {
            loadSchedules();
        }
    }

    @Override
    public void onDayClick(int day) {
        // Only redraws the list from the schedules already held; no request is sent.
        selectedDay = day;
        showDay();
    }

    /**
     * Fills idolNames with the localized name of every idol the server returns; a response without
     * objects adds nothing.
     */
    private void loadIdolNames() {
        ApiResources.getIdols(getActivity(), null, null,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = IdolGson.createGson();
                        JSONArray objects = response.optJSONArray("objects");
                        for (int i = 0; objects != null && i < objects.length(); i++) {
                            IdolModel model = gson.fromJson(objects.optJSONObject(i).toString(), IdolModel.class);
                            model.setLocalizedName(getActivity());
                            idolNames.put(model.getId(), model.getName());
                        }
                    }
                }, errorListener());
    }

    /**
     * The schedules of the shown month, from the server into IdolSchedule.
     */
    private void loadSchedules() {
        // Locale.US keeps the request's digits ASCII: a four-digit year then a two-digit month,
        // six digits in all. The header below uses the device locale.
        final String yearMonth = new SimpleDateFormat("yyyyMM", Locale.US).format(month.getTime());
        monthText.setText(new SimpleDateFormat("yyyy. MM", Locale.getDefault()).format(month.getTime()));
        ApiResources.getSchedules(getActivity(), idol.getId(), yearMonth,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!response.optBoolean("success")) {
                            // On failure the stored schedules and the grid are left as they were.
                            showError(response);
                            return;
                        }
                        Gson gson = IdolGson.createGson();
                        JSONArray objects = response.optJSONArray("objects");
                        ArrayList<ScheduleModel> schedules = new ArrayList<ScheduleModel>();
                        // Cleared before refilling so that only the loaded month's schedules can
                        // be found by id from openComments.
                        rawSchedules.clear();
                        for (int i = 0; objects != null && i < objects.length(); i++) {
                            JSONObject raw = objects.optJSONObject(i);
                            ScheduleModel schedule = gson.fromJson(raw.toString(), ScheduleModel.class);
                            // The raw JSON is kept by id because openComments needs the article
                            // object, which the model does not hold.
                            rawSchedules.put(schedule.getId(), raw);
                            schedules.add(schedule);
                        }
                        // The list passes through arrangeByDay before it is stored in
                        // IdolSchedule, where showMonth, showDay and removeSchedule read it.
                        IdolSchedule.setSchedules(IdolSchedule.getInstance().arrangeByDay(schedules));
                        showMonth();
                    }
                }, errorListener());
    }

    /**
     * Day of the month of a schedule's start, in the device's default time zone and calendar.
     */
    private static int dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void showMonth() {
        int year = month.get(Calendar.YEAR);
        int monthIndex = month.get(Calendar.MONTH);
        List<String> days = new ArrayList<String>();
        // Adds one blank cell per weekday before day 1. DAY_OF_WEEK runs from 1 (Sunday) to 7
        // (Saturday), so a Sunday start adds none and a Saturday start adds six.
        for (int i = 1; i < month.get(Calendar.DAY_OF_WEEK); i++) {
            days.add("");
        }
        int last = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= last; day++) {
            days.add(String.valueOf(day));
        }
        // Keeps the chosen day inside the month; for example, day 31 becomes 30 in a 30-day month.
        if (selectedDay > last) {
            selectedDay = last;
        }
        HashMap<Integer, String> dayImages = new HashMap<Integer, String>();
        for (ScheduleModel schedule : IdolSchedule.getSchedules()) {
            int day = dayOf(schedule.getDtstart());
            // Each day gets the category of its first schedule that has one, in IdolSchedule's
            // order; later schedules on that day do not change it.
            if (!dayImages.containsKey(day) && schedule.getCategory() != null) {
                dayImages.put(day, schedule.getCategory());
            }
        }
        // A new DayAdapter is made every time, with the chosen day, so the grid redraws with the
        // current marks and selection.
        dayGrid.setAdapter(new DayAdapter(getActivity(), days, dayImages, year, monthIndex, selectedDay, this));
        showDay();
    }

    /**
     * The schedules of the chosen day.
     */
    private void showDay() {
        adapter.clear();
        for (ScheduleModel schedule : IdolSchedule.getSchedules()) {
            // Only the day of the month is compared.
            if (dayOf(schedule.getDtstart()) == selectedDay) {
                adapter.add(schedule);
            }
        }
        // Set back every time because showDetail may have put the detail adapter on the same list.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The text is set here because onViewCreated may have set a different one.
        emptyView.setText(R.string.schedule_empty_day);
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The day's schedules in detail; a tap on a day goes back to the short rows.
     */
    private void showDetail() {
        // Copies the day's rows so that the detail adapter gets its own list.
        ArrayList<ScheduleModel> daySchedules = new ArrayList<ScheduleModel>(adapter.getItems());
        ScheduleDetailAdapter detailAdapter = new ScheduleDetailAdapter(getActivity(), idolNames,
                daySchedules, myUserId(), isVotable(), hasVoteLevel(),
                new ScheduleDetailAdapter.ScheduleDeleteClickListener() {
                    @Override
                    public void onDelete(int scheduleId) {
                        confirmRemove(scheduleId);
                    }
                },
                new ScheduleDetailAdapter.ScheduleEditClickListener() {
                    @Override
                    public void onEdit(String idolText, ScheduleModel schedule) {
                        editSchedule(idolText, schedule);
                    }
                },
                new ScheduleDetailAdapter.ScheduleVoteClickListener() {
                    @Override
                    public void onVote(int scheduleId, String vote) {
                        voteSchedule(scheduleId, vote);
                    }
                },
                new ScheduleDetailAdapter.ScheduleCommentClickListener() {
                    @Override
                    public void onCommentClick(View v, ScheduleModel schedule, int position) {
                        openComments(schedule, position);
                    }
                });
        // Replaces the short rows; showDay puts them back.
        listView.setAdapter(detailAdapter);
    }

    private String idolNamesOf(ScheduleModel schedule) {
        StringBuilder names = new StringBuilder();
        // A schedule without ids gives an empty string.
        if (schedule.getIdol_ids() == null) {
            return "";
        }
        // The ids' text form is stripped of brackets and of every ".0", then split on commas. For
        // example, "[3.0, 12.0]" gives "3" and " 12", which trim to 3 and 12. Blank pieces are
        // skipped, and ids without a known name are left out.
        for (String id : schedule.getIdol_ids().toString().replace("[", "").replace("]", "")
                .replaceAll("\\.0", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            String name = idolNames.get(Integer.parseInt(id.trim()));
            if (name != null) {
                names.append(names.length() == 0 ? "" : ",").append(name);
            }
        }
        // The names, joined with commas and no spaces, go through Util.formatIdolNames.
        return Util.formatIdolNames(names.toString()).toString();
    }

    private void editSchedule(String idolText, ScheduleModel schedule) {
        // Stores the schedule as IdolSchedule's selected schedule before ScheduleWriteActivity
        // opens with the flag true; the return comes back as REQUEST_WRITE and reloads the month.
        IdolSchedule.setSelectedSchedule(schedule);
        startActivityForResult(ScheduleWriteActivity.createEditIntent(getActivity(), idolText, schedule, true),
                REQUEST_WRITE);
    }

    /**
     * Both buttons close the dialog; only the confirm button goes on to remove.
     */
    private void confirmRemove(final int scheduleId) {
        Util.showConfirmDialog(getActivity(), null, getString(R.string.schedule_remove_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        removeSchedule(scheduleId);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                    }
                });
    }

    private void removeSchedule(final int scheduleId) {
        ApiResources.deleteSchedule(getActivity(), scheduleId,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            // On success the schedule is dropped locally and the month is redrawn
                            // from IdolSchedule, with no new request.
                            IdolSchedule.removeScheduleById(scheduleId);
                            showMonth();
                        } else {
                            showError(response);
                        }
                    }
                }, errorListener());
    }

    /**
     * The rows have already shown the vote; a refusal by the server loads the month again.
     */
    private void voteSchedule(int scheduleId, String vote) {
        ApiResources.voteSchedule(getActivity(), scheduleId, vote,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Success needs nothing more. On refusal the error is shown and the month
                        // reloaded, so the rows drop the vote they already displayed.
                        if (!response.optBoolean("success")) {
                            showError(response);
                            loadSchedules();
                        }
                    }
                }, errorListener());
    }

    /**
     * Comments of a schedule hang on its article: the one the schedule carries, or the schedule
     * itself as the commented resource.
     */
    private void openComments(ScheduleModel schedule, int position) {
        // The article that holds the schedule's comments comes with the schedule, or else the schedule itself.
        JSONObject articleJson = rawSchedules.get(schedule.getId()).optJSONObject("article");
        // Without an article object, the schedule's own JSON is parsed as the article.
        if (articleJson == null) {
            articleJson = rawSchedules.get(schedule.getId());
        }
        // The chosen JSON becomes the ArticleModel handed to CommentActivity; the schedule's raw
        // entry comes from the last successful loadSchedules.
        ArticleModel article = IdolGson.createGson().fromJson(articleJson.toString(), ArticleModel.class);
        IdolSchedule.setSelectedSchedule(schedule);
        // idolNames goes along to the comment screen, and REQUEST_COMMENT reloads the month on
        // return.
        startActivityForResult(CommentActivity.createScheduleIntent(getActivity(), article, position,
                schedule, true, idolNames), REQUEST_COMMENT);
    }

    /**
     * Shows the server's error text; nothing happens when ErrorControl returns null.
     */
    private void showError(JSONObject response) {
        String message = ErrorControl.getErrorMessage(getActivity(), response);
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private RobustErrorListener errorListener() {
        return new RobustErrorListener(getBaseActivity(), this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                // Network failures give a generic toast; the detailed message is shown only in
                // debug builds.
                Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebug()) {
                    showMessage(message);
                }
            }
        };
    }
}
