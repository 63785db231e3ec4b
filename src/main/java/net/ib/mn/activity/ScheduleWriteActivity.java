/*
 * Lets a user create a new idol schedule entry or edit an existing one, sends it to the server,
 * and updates the shared IdolSchedule month cache. onCreate fills the form from a ScheduleModel
 * when the "edit" extra is true, or from an IdolModel and Date otherwise, and builds the idols
 * list whose ids are later joined into a comma string. The category, idol and location pickers
 * report back through onActivityResult with request codes 3000, 4000 and 6000, and the start-time
 * picker reports back through onDialogResult with code 5000; each result updates the fields that
 * the write branch of onClick reads. saveSchedule calls editSchedule or writeSchedule and, on
 * success, merges the returned schedule into IdolSchedule when it falls in the month the screen
 * was opened with.
 */
package net.ib.mn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.ScheduleDateTimePickerDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.ScheduleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.schedule.IdolSchedule;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public class ScheduleWriteActivity extends BaseActivity implements View.OnClickListener,
        BaseDialogFragment.DialogResultHandler {

    /**
     * Set to this activity in onCreate, so it holds the most recently created instance; the save
     * callbacks use it for their dialogs and toasts.
     */
    private static Context appContext;

    /**
     * Builds the intent for a new entry. onCreate reads "idol" and "date" only when "edit" is
     * absent and dereferences both without null checks, so both must be set.
     */
    public static Intent createIntent(Context context, IdolModel idol, Date date) {
        Intent intent = new Intent(context, ScheduleWriteActivity.class);
        intent.putExtra("idol", idol);
        intent.putExtra("date", date);
        return intent;
    }

    /**
     * Builds the intent for editing. "idols" is display text shown as is in the idol row. The
     * schedule must carry its idol, idol ids, start date and id, which onCreate reads without null
     * checks.
     */
    public static Intent createEditIntent(Context context, String idols, ScheduleModel schedule, Boolean editMode) {
        Intent intent = new Intent(context, ScheduleWriteActivity.class);
        intent.putExtra("idols", idols);
        intent.putExtra("schedule", schedule);
        intent.putExtra("edit", editMode);
        return intent;
    }

    /**
     * Each row pairs a label with a value view; the label text is filled only once its row has a
     * value, here and in onResume.
     */
    private EditText titleInput;
    private View categoryLayout;
    private TextView categoryText;
    private ImageView categoryIcon;
    private View idolLayout;
    private TextView idolLabel;
    private TextView idolText;
    private ImageView idolArrow;
    private View allDayLayout;
    private TextView allDayText;
    private CheckBox allDayCheck;
    private View startDayLayout;
    private TextView startDayLabel;
    private TextView startDayText;
    private View locationWrapper;
    private TextView locationLabel;
    private ImageView cancelLocationView;
    private TextView locationText;
    private EditText urlInput;
    private EditText infoInput;
    private Button writeButton;

    /**
     * In create mode this is the idol passed in; in edit mode it is a fresh model with only the
     * group id copied. Either way, only its group id reaches saveSchedule.
     */
    private IdolModel idol;
    /**
     * The idols the schedule is tagged with. Their ids are sent comma-joined in list order, and
     * the list is handed to the idol picker and replaced wholesale by its result.
     */
    private ArrayList<IdolModel> idols;
    /**
     * Null until a category is picked in create mode. The write check reads categoryText instead,
     * but categoryText is only filled together with this field.
     */
    private String category;
    private Date date;
    /**
     * Year (as Date.getYear returns it, counted from 1900) and zero-based month of the start date
     * when the screen opened. They are never updated when the date changes. After saving, they
     * decide whether the returned schedule belongs to the cached month.
     */
    private int year;
    private int month;
    /**
     * 1 for an all-day entry and 0 otherwise, mirrored by allDayCheck. It is 0 for a new entry
     * until changed, and it is sent as is.
     */
    private int allDay;
    /**
     * Set together by the location picker and cleared together by the cancel action. In create
     * mode they start as empty strings, meaning no place.
     */
    private String location;
    private String latitude;
    private String longitude;

    private boolean editMode;
    /**
     * Server id of the schedule being edited; only editSchedule uses it.
     */
    private int scheduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_write);

        // Kept for the network callbacks, which run after onCreate has returned.
        appContext = this;

        // Decides which extras are read below: true needs "idols" and "schedule", otherwise "idol"
        // and "date" are read.
        editMode = getIntent().getBooleanExtra("edit", false);

        titleInput = (EditText) findViewById(R.id.title);
        categoryLayout = findViewById(R.id.category);
        categoryText = (TextView) findViewById(R.id.category_tv);
        categoryIcon = (ImageView) findViewById(R.id.category_iv);
        idolLayout = findViewById(R.id.idol);
        idolLabel = (TextView) findViewById(R.id.idol_label);
        idolText = (TextView) findViewById(R.id.idol_tv);
        idolArrow = (ImageView) findViewById(R.id.idol_arrow);
        allDayLayout = findViewById(R.id.allday);
        allDayText = (TextView) findViewById(R.id.allday_tv);
        allDayCheck = (CheckBox) findViewById(R.id.allday_check);
        startDayLayout = findViewById(R.id.startday);
        startDayLabel = (TextView) findViewById(R.id.startday_label);
        startDayText = (TextView) findViewById(R.id.startday_tv);
        locationWrapper = findViewById(R.id.location_wrapper);
        locationLabel = (TextView) findViewById(R.id.location_label);
        cancelLocationView = (ImageView) findViewById(R.id.btn_cancel_location);
        locationText = (TextView) findViewById(R.id.location);
        urlInput = (EditText) findViewById(R.id.url);
        infoInput = (EditText) findViewById(R.id.info);
        writeButton = (Button) findViewById(R.id.btn_write);

        // The idol row gets its listener below, and only in the branches where the idol set may be
        // changed.
        categoryLayout.setOnClickListener(this);
        allDayLayout.setOnClickListener(this);
        startDayLayout.setOnClickListener(this);
        locationWrapper.setOnClickListener(this);
        cancelLocationView.setOnClickListener(this);
        writeButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.schedule_write));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        idols = new ArrayList<IdolModel>();

        if (editMode) {
            String idolTextString = getIntent().getStringExtra("idols");
            ScheduleModel schedule = (ScheduleModel) getIntent().getSerializableExtra("schedule");

            titleInput.setText(schedule.getTitle());
            category = schedule.getCategory();
            categoryIcon.setImageResource(Util.getCategoryIcon(category));
            categoryText.setText(getString(R.string.schedule_category));
            idolLabel.setText(getString(R.string.stats_idol));
            idolText.setText(idolTextString);
            // A schedule whose idol has type "S" keeps that one idol fixed. The arrow is hidden,
            // right padding takes its place, and the row gets no click listener.
            if (schedule.getIdol().getType().equals("S")) {
                idolText.setPadding(0, 0, (int) Util.convertDpToPixel(this, 20F), 0);
                idolArrow.setVisibility(View.GONE);
                idols.add(schedule.getIdol());
            } else {
                idolLayout.setOnClickListener(this);
                // ids are taken from the list's text form, dropping the ".0" of numbers stored as doubles
                String[] idolsId = schedule.getIdol_ids().toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replaceAll("\\.0", "")
                        .split(",");
                // Example: a list printed as [12.0, 34.0] becomes "12" and " 34", and trim removes
                // the space before parsing. An empty list prints as [], which yields one empty
                // string that is skipped.
                for (String id : idolsId) {
                    if (id.isEmpty()) continue;
                    IdolModel idol = new IdolModel();
                    idol.setId(Integer.parseInt(id.trim()));
                    idol.setGroup_id(schedule.getIdol().getGroup_id());
                    // An id equal to the group id is taken as the group itself and typed "G";
                    // every other id is typed "S" under the same group.
                    if (idol.getId() == idol.getGroup_id()) {
                        idol.setType("G");
                    } else {
                        idol.setType("S");
                    }
                    idols.add(idol);
                }
            }
            // year and month record where the schedule sat before editing; onSuccess compares them
            // with the saved start to replace or remove the cached copy.
            year = schedule.getDtstart().getYear();
            month = schedule.getDtstart().getMonth();
            date = schedule.getDtstart();
            startDayLabel.setText(getString(R.string.schedule_time));
            allDay = schedule.getAllday();
            // The all-day flag picks the date-only format, otherwise date plus time.
            startDayText.setText(formatDate(date, allDay == 1));
            allDayCheck.setChecked(allDay == 1 ? true : false);
            if (allDayCheck.isChecked()) {
                allDayText.setText(getString(R.string.schedule_allday));
            }
            location = schedule.getLocation();
            longitude = schedule.getLng();
            latitude = schedule.getLat();
            locationText.setText(location);
            locationLabel.setText(getString(R.string.schedule_location));
            // The cancel icon shows only when a place is set, matching the toggle in onClick that
            // clears a set place.
            if (!locationText.getText().toString().equals("")) {
                cancelLocationView.setVisibility(View.VISIBLE);
            }
            urlInput.setText(schedule.getUrl());
            infoInput.setText(schedule.getExtra());

            // Only the group id is copied, because it is all that saveSchedule sends from this
            // model.
            idol = new IdolModel();
            idol.setGroup_id(schedule.getIdol().getGroup_id());
            scheduleId = schedule.getId();
        } else {
            idol = (IdolModel) getIntent().getSerializableExtra("idol");
            // The name is localized before the solo branch below displays it.
            idol.setLocalizedName(this);
            date = (Date) getIntent().getSerializableExtra("date");
            year = date.getYear();
            month = date.getMonth();
            // A new entry starts on the hour: minutes and seconds are zeroed and the hour is kept.
            date.setMinutes(0);
            date.setSeconds(0);
            // allDay has not been assigned yet and is still 0, so the date-and-time format is
            // used.
            startDayText.setText(formatDate(date, allDay == 1 ? true : false));

            if (idol.getType().equals("S") && idol.getGroup_id() == idol.getId()) { // solo idol that is its own group
                idolText.setText(idol.getName());
                idolText.setPadding(0, 0, (int) Util.convertDpToPixel(this, 20F), 0);
                idolArrow.setVisibility(View.GONE);
                idols.add(idol);
            } else {
                // Any other idol seeds the list with its group, an entry typed "G" whose id equals
                // the group id. The row stays clickable so the selection can be changed.
                idolLayout.setOnClickListener(this);
                IdolModel m = new IdolModel();
                m.setId(idol.getGroup_id());
                m.setGroup_id(idol.getGroup_id());
                m.setType("G");
                idols.add(m);
            }

            // Empty strings rather than null, so the location toggle and the blank-coordinate
            // check in onClick see "no place" on a fresh entry.
            location = "";
            latitude = "";
            longitude = "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels are set only for rows that already hold a value. Nothing here clears a label, so
        // a row left empty keeps whatever label it had.
        if (!idolText.getText().toString().equals("")) {
            idolLabel.setText(getString(R.string.stats_idol));
        }
        if (allDayCheck.isChecked()) {
            allDayText.setText(getString(R.string.schedule_allday));
        }
        if (!startDayText.getText().toString().equals("")) {
            startDayLabel.setText(getString(R.string.schedule_time));
        }
        if (!locationText.getText().toString().equals("")) {
            locationLabel.setText(getString(R.string.schedule_location));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category:
                // Request code 3000 is matched in onActivityResult to read the chosen category.
                startActivityForResult(ScheduleWriteCategoryActivity.createIntent(this), 3000);
                break;
            case R.id.idol:
                // The current idols list is passed so the picker can start from it; its result
                // under code 4000 replaces the list.
                startActivityForResult(ScheduleWriteIdolActivity.createIntent(this, idols), 4000);
                break;
            case R.id.allday:
                // The checkbox still shows the old state here, because it is flipped at the end of
                // this case, so checked means the user is turning all-day off. Turning it on
                // zeroes the time of day; turning it off leaves the time at midnight until a new
                // one is picked.
                if (allDayCheck.isChecked()) {
                    allDayText.setText(null);
                    allDay = 0;
                } else {
                    allDayText.setText(getString(R.string.schedule_allday));
                    allDay = 1;
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    startDayLabel.setText(getString(R.string.schedule_time));
                }
                startDayText.setText(formatDate(date, allDay == 1 ? true : false));
                // Flipped last so the branch above could read the state from before the tap.
                allDayCheck.setChecked(!allDayCheck.isChecked());
                break;
            case R.id.startday:
                // The picker gets the current date and allDay flag; its result returns through
                // onDialogResult with request code 5000.
                ScheduleDateTimePickerDialogFragment dialog = ScheduleDateTimePickerDialogFragment.newInstance(date, allDay);
                dialog.setRequestCode(5000);
                dialog.show(getSupportFragmentManager(), "date");
                break;
            case R.id.location_wrapper:
            case R.id.btn_cancel_location:
                // The row and its cancel icon share this case. With no place set, the location
                // picker opens; with a place set, a tap on either clears it.
                if (locationText.getText().toString().equals("")) {
                    // Saved coordinates are passed on only when both are non-empty; latitude is
                    // null-checked first because an edited schedule may supply null.
                    if (latitude == null || latitude.isEmpty() || longitude.isEmpty()) {
                        startActivityForResult(ScheduleWriteLocationActivity.createIntent(this), 6000);
                    } else {
                        startActivityForResult(ScheduleWriteLocationActivity.createIntent(this, latitude, longitude), 6000);
                    }
                } else {
                    location = "";
                    latitude = "";
                    longitude = "";
                    locationLabel.setText("");
                    locationText.setText(location);
                    cancelLocationView.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_write:
                // Disabled so a second tap cannot submit again while this one is handled. Every
                // path below enables it again: the required-field dialog's button, success, a
                // failed reply, or a network error.
                writeButton.setEnabled(false);
                // >>>>>키보드 내리기
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // <<<<<키보드 내리기
                // >>>>>딜레이
                try{
                    Thread.sleep(100);
                } catch (InterruptedException e){}
                // <<<<<딜레이

                if (titleInput.getText().toString().isEmpty() || categoryText.getText().toString().isEmpty()
                        || startDayText.getText().toString().isEmpty()) {
                    // Title, category and start time are required and checked through their
                    // displayed text. The message marks required items by coloring "*" red.
                    Util.showDialog(this,
                            null,
                            Util.colorizeText(getString(R.string.schedule_require), "*", Color.parseColor("#ff4444")),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                    writeButton.setEnabled(true);
                                }
                            });
                } else {
                    String time = null;
                    // A timed entry is passed through Util.convertDate and sent as
                    // year-month-dayThour:minute:00. The year is getYear plus 1900, and month,
                    // day, hour and minute are padded to two digits, so month index 2 becomes "03"
                    // and 9 minutes becomes "09". An all-day entry sends only the year-month-day
                    // part.
                    if (allDay == 0) {
                        date = Util.convertDate(date);
                        time = date.getYear() + 1900 + "-"
                                + String.format("%02d", date.getMonth() + 1) + "-"
                                + String.format("%02d", date.getDate()) + "T"
                                + String.format("%02d", date.getHours()) + ":"
                                + String.format("%02d", date.getMinutes()) + ":"
                                + "00";
                    } else {
                        time = date.getYear() + 1900 + "-"
                                + String.format("%02d", date.getMonth() + 1) + "-"
                                + String.format("%02d", date.getDate());
                    }
                    // Joins ids with commas and no spaces, so ids 7 and 12 give "7,12"; an empty
                    // list gives an empty string.
                    String idols2 = "";
                    for (int i = 0; i < idols.size(); i++) {
                        if (idols2.isEmpty()) {
                            idols2 += idols.get(i).getId();
                        } else {
                            idols2 += "," + idols.get(i).getId();
                        }
                    }
                    // The reminder value is fixed at 60 for every save.
                    saveSchedule(idol.getGroup_id(),
                            idols2,
                            titleInput.getText().toString(),
                            category,
                            location,
                            latitude,
                            longitude,
                            urlInput.getText().toString(),
                            time,
                            60,
                            allDay,
                            infoInput.getText().toString());
                }
                break;
        }
    }

    /**
     * Sends the form and handles the reply. Edit mode updates schedule scheduleId; otherwise a new
     * schedule is created and IdolSchedule's current keyword is sent with it. Both requests share
     * the same two listeners.
     */
    public void saveSchedule(int group_id, String idol_ids, String title, String category,
                             String location, String lat, String lng, String url, String dtstart,
                             int reminders, int allday, String extra) {
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                Util.closeProgress();
                // On success, the "objects" array is parsed with IdolGson into ScheduleModel
                // items, and only the first item is used below.
                if (response.optBoolean("success")) {
                    Gson gson = IdolGson.createGson(false);

                    java.lang.reflect.Type type = new TypeToken<List<ScheduleModel>>() {
                    }.getType();
                    List<ScheduleModel> scheduleList = gson.fromJson(response.optJSONArray("objects").toString(), type);

                    // In edit mode, a schedule still in the opening month replaces its cached
                    // copy, and one moved to another month is removed from the cache. A new
                    // schedule is added only when it falls in that month.
                    if (editMode) {
                        if (year == scheduleList.get(0).getDtstart().getYear() && month == scheduleList.get(0).getDtstart().getMonth()) {
                            IdolSchedule.getInstance();
                            IdolSchedule.replaceSchedule(scheduleList.get(0));
                        } else {
                            IdolSchedule.getInstance();
                            IdolSchedule.removeScheduleById(scheduleList.get(0).getId());
                        }
                    } else {
                        if (year == scheduleList.get(0).getDtstart().getYear() && month == scheduleList.get(0).getDtstart().getMonth()) {
                            IdolSchedule.getInstance();
                            IdolSchedule.addSchedule(scheduleList.get(0));
                        }
                    }
                    writeButton.setEnabled(true);
                    IdolSchedule.getInstance();
                    IdolSchedule is = IdolSchedule.getInstance();
                    IdolSchedule.getInstance();
                    // After the merge, the cached schedules are regrouped through arrangeByDay so
                    // the calendar reflects the change before the screen closes.
                    IdolSchedule.setSchedules(is.arrangeByDay(IdolSchedule.getSchedules()));
                    // Confirming returns RESULT_OK with no data, which tells the caller to
                    // refresh, and then closes this screen.
                    Util.showConfirmDialog(appContext,
                            null,
                            getString(R.string.schedule_save),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                    setResult(Activity.RESULT_OK, null);
                                    finish();
                                }
                            });
                } else {
                    // A reply without success keeps the form open and shows the server's error
                    // message through ErrorControl.
                    writeButton.setEnabled(true);
                    String message = ErrorControl.getErrorMessage(appContext, response);
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String response) {
                // A transport or HTTP failure shows a generic message and leaves the form as is,
                // so the user can retry.
                Util.closeProgress();
                writeButton.setEnabled(true);
                Toast.makeText(appContext, R.string.msg_error_ok, Toast.LENGTH_SHORT).show();
            }
        };
        if (editMode) {
            ApiResources.editSchedule(this,
                    scheduleId,
                    group_id, idol_ids, title, category, location,
                    lat, lng, url, dtstart, reminders, allday, extra,
                    listener,
                    errorListener);
        } else {
            IdolSchedule.getInstance();
            ApiResources.writeSchedule(this,
                    group_id,
                    idol_ids,
                    title,
                    category,
                    location,
                    lat,
                    lng,
                    url,
                    dtstart,
                    reminders,
                    allday,
                    extra,
                    IdolSchedule.getKeyword(),
                    listener,
                    errorListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled picker leaves the form unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 3000:
                        category = data.getStringExtra("category");
                        // An anniversary, matched ignoring case, forces all-day: the time is
                        // zeroed, the box is checked, and the all-day row gets no listener so it
                        // cannot be turned off. Any other category makes the row clickable again.
                        if (category.equalsIgnoreCase("anniversary")) {
                            allDay = 1;
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            startDayLabel.setText(getString(R.string.schedule_time));
                            startDayText.setText(formatDate(date, allDay == 1 ? true : false));
                            allDayText.setText(getString(R.string.schedule_allday));
                            allDayCheck.setChecked(true);
                            allDayLayout.setOnClickListener(null);
                        } else {
                            allDayLayout.setOnClickListener(this);
                        }
                        categoryIcon.setImageResource(Util.getCategoryIcon(category));
                        categoryText.setText(getString(R.string.schedule_category));
                        break;
                    case 4000:
                        idols.clear();
                        // The picker's "ids" list replaces the current idols. Names are localized
                        // and comma-joined; member names are cut at the first underscore, so a
                        // member named ab_cd shows as ab, while group names are kept whole.
                        idols.addAll((ArrayList<IdolModel>) data.getSerializableExtra("ids"));
                        String idolsText = "";
                        for (int i = 0; i < idols.size(); i++) {
                            idols.get(i).setLocalizedName(this);
                            String tmpName;
                            if (idols.get(i).getType().equalsIgnoreCase("G")) {
                                tmpName = idols.get(i).getName();
                            } else {
                                tmpName = idols.get(i).getName().split("_")[0];
                            }
                            if (idolsText.isEmpty()) {
                                idolsText = tmpName;
                            } else {
                                idolsText += "," + tmpName;
                            }
                        }
                        idolText.setText(Util.formatIdolNames(idolsText));

                        break;
                    case 6000:
                        // The address is taken as a string, and both coordinates are stored as
                        // their String.valueOf form, which matches the string fields sent to the
                        // server.
                        location = (String) data.getSerializableExtra("address");
                        longitude = String.valueOf(data.getSerializableExtra("longitude"));
                        latitude = String.valueOf(data.getSerializableExtra("latitude"));

                        locationText.setText(location);
                        locationLabel.setText(getString(R.string.schedule_location));
                        cancelLocationView.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 1 from the date-time picker is handled. For an all-day entry the picked
        // time is reset to midnight before display.
        if (resultCode == 1) {
            switch (requestCode) {
                case 5000:
                    startDayLabel.setText(getString(R.string.schedule_time));
                    date = (Date) data.getSerializableExtra("date");
                    if (allDay == 1) {
                        date.setHours(0);
                        date.setMinutes(0);
                        date.setSeconds(0);
                    }
                    startDayText.setText(formatDate(date, allDay == 1 ? true : false));
                    Util.log(">>>" + date.toString());
                    break;
            }
        }
    }

    /**
     * Uses the device locale: a medium date alone for all-day entries, otherwise a medium date
     * with a short time.
     */
    private String formatDate(Date date, boolean allDay) {
        DateFormat df;
        if (allDay) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        } else {
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        }
        return df.format(date);
    }

    @Override
    public void onBackPressed() {
        // >>>>>키보드 내리기
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // <<<<<키보드 내리기
        // >>>>>딜레이
        try{
            Thread.sleep(100);
        }catch (InterruptedException e){}
        // <<<<<딜레이

        Util.showTwoButtonDialog(this, null, getString(R.string.schedule_write_stop),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                    }
                });
    }
}
