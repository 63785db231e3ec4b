package net.ib.mn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tapjoy.Tapjoy;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.AuthActivity;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.activity.HeartPlusActivity;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.BadWordsModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.LinkDataModel;
import net.ib.mn.model.UserModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 앱 전체에서 쓰는 공용 도우미 모음. Every member is static.
 * <p>
 * Several helpers are reached under more than one name. The logic lives under one name and the
 * other names hand on to it in one line.
 */
public class Util {

    private static final String TAG = "idol";

    /**
     * Debug switch: turns on error details for the user (alerts, toasts) and stack traces. Off in
     * a release build.
     */
    public static boolean DEBUG = false;

    /**
     * Whether FileLog also writes every log line to a daily file on external storage.
     */
    private static final boolean FILE_LOG = false;

    /**
     * Preference that holds the language picked in the app, as one of Const.languageLocales
     * ("ko_KR", "en_US", ...). Empty or missing means the system language.
     */
    private static final String PREF_LANGUAGE = "language";

    /**
     * Preference that holds the chat word filter, a JSON list of BadWordsModel.
     */
    private static final String PREF_BAD_WORDS = "bad_words";

    /**
     * Application context for the helpers that take none (savePassword).
     */
    private static Context appContext;

    /**
     * The one message dialog on screen. BaseActivity closes it in onStop.
     */
    private static Dialog dialog;
    private static Dialog progressDialog;

    /**
     * One icon per level, index = level. Const.expThresholds has one entry per level too.
     */
    private static final int[] LEVEL_ICONS = {
            R.drawable.icon_level_0, R.drawable.icon_level_1, R.drawable.icon_level_2,
            R.drawable.icon_level_3, R.drawable.icon_level_4, R.drawable.icon_level_5,
            R.drawable.icon_level_6, R.drawable.icon_level_7, R.drawable.icon_level_8,
            R.drawable.icon_level_9, R.drawable.icon_level_10, R.drawable.icon_level_11,
            R.drawable.icon_level_12, R.drawable.icon_level_13, R.drawable.icon_level_14,
            R.drawable.icon_level_15, R.drawable.icon_level_16, R.drawable.icon_level_17,
            R.drawable.icon_level_18, R.drawable.icon_level_19, R.drawable.icon_level_20,
            R.drawable.icon_level_21, R.drawable.icon_level_22, R.drawable.icon_level_23,
            R.drawable.icon_level_24, R.drawable.icon_level_25, R.drawable.icon_level_26,
            R.drawable.icon_level_27, R.drawable.icon_level_28, R.drawable.icon_level_29,
            R.drawable.icon_level_30
    };

    private static final Pattern URL_PATTERN =
            Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+");

    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "(?i)(?:youtube\\.com/(?:watch\\?(?:[^#\\s]*&)?v=|embed/|v/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    private static final Pattern META_TAG = Pattern.compile("(?is)<meta\\s[^>]*>");
    private static final Pattern TAG_ATTRIBUTE =
            Pattern.compile("(?s)([A-Za-z_:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE_TAG = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)");

    /**
     * Keeps the application context, so that helpers without a Context argument can reach the
     * preferences.
     */
    public static void initialize(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    // ---------------------------------------------------------------- logging and switches

    /**
     * Debug log. It also goes to FileLog, which writes only when file logging is on.
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
        FileLog.appendLog(message);
    }

    /**
     * Logs only in debug mode.
     */
    public static void logDebug(String message) {
        if (isDebugMode()) {
            log(message);
        }
    }

    public static boolean isDebugMode() {
        return DEBUG;
    }

    public static boolean isDebug() {
        return isDebugMode();
    }

    /**
     * Whether a failed request shows its error detail to the user. Only in debug mode.
     */
    public static boolean isErrorAlertEnabled() {
        return isDebugMode();
    }

    public static boolean shouldShowErrorDetail() {
        return isErrorAlertEnabled();
    }

    public static boolean canShowAlert() {
        return isErrorAlertEnabled();
    }

    public static boolean isFileLogEnabled() {
        return FILE_LOG;
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing value reads as "".
     */
    public static String getPreference(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getPreferenceBool(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static int getPreferenceInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static boolean hasPreference(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void setPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void setPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        setPreference(context, key, value);
    }

    /**
     * Keeps the hash of the password (never the password itself) under "password". Needs a
     * context from initialize or applyConfiguration; without one nothing is stored.
     */
    public static void savePassword(String password) {
        if (appContext == null) {
            log("savePassword: no context");
            return;
        }
        setPreference(appContext, "password", hashPassword(password));
    }

    /**
     * After the account is deleted: every local preference and the cached responses go.
     */
    public static void clearUserData(Context context) {
        prefs(context).edit().clear().commit();
        ApiCacheManager.getInstance().clear();
    }

    // ---------------------------------------------------------------- language and device

    /**
     * The language picked in the app (a Const.languageLocales code), or null when none is
     * picked.
     */
    public static String getLanguage(Context context) {
        String language = getPreference(context, PREF_LANGUAGE);
        return language.isEmpty() ? null : language;
    }

    /**
     * Language the screens are shown in: "ko", or with a country "ko-KR". It is the device's
     * language unless one is picked in the app (see applyConfiguration).
     */
    public static String getSystemLanguage(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        Locale locale = resources.getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * Applies the language picked in the app to this activity's resources. Without a picked
     * language the system's stays.
     */
    public static void applyConfiguration(Activity activity) {
        initialize(activity);
        String language = getLanguage(activity);
        if (language == null) {
            return;
        }
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Country code sent as X-HTTP-NATION, upper case ("KR"): the SIM's country, else the
     * device's.
     */
    public static String getNation(Context context) {
        String nation = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                nation = telephony.getSimCountryIso();
            }
        } catch (Exception e) {
            log("getNation: " + e);
        }
        if (TextUtils.isEmpty(nation)) {
            nation = Resources.getSystem().getConfiguration().locale.getCountry();
        }
        return nation == null ? "" : nation.toUpperCase(Locale.US);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A screen capture is saved on external storage, so it needs that storage.
     */
    public static boolean isCaptureAvailable() {
        return isSdcardAvailable();
    }

    /**
     * True when the system bars take part of the screen (a soft navigation bar).
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, float dp) {
        return convertDpToPixel(context, dp);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return getDeviceWidth(context);
    }

    // ---------------------------------------------------------------- levels, icons, badges

    /**
     * Level icon for a level; levels outside the table take the nearest end.
     */
    public static int getLevelResId(Context context, int level) {
        int index = Math.max(0, Math.min(level, LEVEL_ICONS.length - 1));
        return LEVEL_ICONS[index];
    }

    /**
     * Level icon of a user as a Bitmap. No user counts as level 0.
     */
    public static Bitmap getLevelImage(Context context, UserModel user) {
        int level = user == null ? 0 : user.getLevel();
        return BitmapFactory.decodeResource(context.getResources(), getLevelResId(context, level));
    }

    public static Bitmap levelImage(Context context, UserModel user) {
        return getLevelImage(context, user);
    }

    public static Bitmap getLevelIcon(Context context, UserModel user) {
        return getLevelImage(context, user);
    }

    public static Bitmap getUserIcon(Context context, UserModel user) {
        return getLevelImage(context, user);
    }

    /**
     * Icon of a schedule category. An unknown or missing category gets the "etc" icon.
     */
    public static int getCategoryIconResId(String category) {
        String key = category == null ? "" : category.toLowerCase(Locale.US);
        switch (key) {
            case "anniversary":
                return R.drawable.icon_schedule_anniversary;
            case "album":
                return R.drawable.icon_schedule_album;
            case "concert":
                return R.drawable.icon_schedule_concert;
            case "broadcast":
                return R.drawable.icon_schedule_broadcast;
            case "event":
                return R.drawable.icon_schedule_event;
            default:
                return R.drawable.icon_schedule_etc;
        }
    }

    public static int getCategoryIcon(String category) {
        return getCategoryIconResId(category);
    }

    public static int getScheduleIcon(String category) {
        return getCategoryIconResId(category);
    }

    /**
     * Calendar cell image: the category of the day's schedule.
     */
    public static int getImageResId(String category) {
        return getCategoryIconResId(category);
    }

    /**
     * Shows the angel and fairy counts of an idol; a count of 0 hides its badge.
     */
    public static void setAngelFairyImage(TextView angelView, TextView fairyView, IdolModel idol) {
        TextView[] views = {angelView, fairyView};
        int[] counts = {idol.getAngelCount(), idol.getFairyCount()};
        for (int i = 0; i < views.length; i++) {
            if (views[i] == null) {
                continue;
            }
            if (counts[i] > 0) {
                views[i].setText(String.valueOf(counts[i]));
                views[i].setVisibility(View.VISIBLE);
            } else {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    public static void showStatusIcons(TextView angelView, TextView fairyView, IdolModel idol) {
        setAngelFairyImage(angelView, fairyView, idol);
    }

    public static void bindAngelFairyCount(TextView angelView, TextView fairyView, IdolModel idol) {
        setAngelFairyImage(angelView, fairyView, idol);
    }

    // ---------------------------------------------------------------- arrays and counts

    public static boolean contains(String value, String[] array) {
        if (value == null || array == null) {
            return false;
        }
        for (String item : array) {
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInArray(String value, String[] array) {
        return contains(value, array);
    }

    public static boolean arrayContains(String value, String[] array) {
        return contains(value, array);
    }

    /**
     * Counts the messages of one type in the user's message info (JSON text). A list counts the
     * entries whose "type" matches; an object gives the count kept under the type.
     */
    public static int getMessageCount(Context context, Object messageInfo, String type) {
        if (messageInfo == null || type == null) {
            return 0;
        }
        try {
            Object json = messageInfo instanceof String
                    ? new JSONTokener((String) messageInfo).nextValue() : messageInfo;
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                int count = 0;
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    String itemType = item instanceof JSONObject
                            ? ((JSONObject) item).optString("type") : String.valueOf(item);
                    if (type.equalsIgnoreCase(itemType)) {
                        count++;
                    }
                }
                return count;
            }
            if (json instanceof JSONObject) {
                Object value = ((JSONObject) json).opt(type);
                if (value instanceof JSONArray) {
                    return ((JSONArray) value).length();
                }
                return ((JSONObject) json).optInt(type, 0);
            }
        } catch (JSONException e) {
            log("getMessageCount: " + e);
        }
        return 0;
    }

    // ---------------------------------------------------------------- dates

    /**
     * The current time in the given pattern, with ASCII digits (used in file names).
     */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String getCurrentDateString(String pattern) {
        return getCurrentDate(pattern);
    }

    public static String formatCurrentTime(String pattern) {
        return getCurrentDate(pattern);
    }

    /**
     * A server time (Seoul time, as IdolGson.createGson(true) reads it; "yyyy-MM-dd'T'HH:mm:ss" or a bare
     * "HH:mm[:ss]") shown in local time, date and time as the board shows them. Anything else comes back as given.
     */
    public static String formatDateTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String[] dateTimePatterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : dateTimePatterns) {
            Date date = parseSeoul(value, pattern);
            if (date != null) {
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                        Locale.getDefault()).format(date);
            }
        }
        String[] timePatterns = {"HH:mm:ss", "HH:mm"};
        for (String pattern : timePatterns) {
            Date time = parseSeoul(value, pattern);
            if (time != null) {
                // A bare time is taken as today's, so the local time zone offset of today applies.
                SimpleDateFormat seoulDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                seoulDay.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                Date today = parseSeoul(seoulDay.format(new Date()) + " " + value, "yyyy-MM-dd " + pattern);
                return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                        .format(today != null ? today : time);
            }
        }
        return value;
    }

    public static String formatTime(String value) {
        return formatDateTime(value);
    }

    private static Date parseSeoul(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        format.setLenient(false);
        try {
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(value, position);
            return position.getIndex() == value.length() ? date : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shifts a local date so that its local fields read the same moment in UTC, the zone the
     * server keeps schedules in.
     */
    public static Date convertDate(Date date) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    // ---------------------------------------------------------------- text

    /**
     * Names joined with "," shown with ", ".
     */
    public static CharSequence formatIdolNames(String names) {
        if (names == null) {
            return "";
        }
        return names.replace(",", ", ");
    }

    /**
     * Colours every occurrence of target in text.
     */
    public static SpannableString highlightText(SpannableString text, String target, int color) {
        if (text == null || TextUtils.isEmpty(target)) {
            return text;
        }
        String plain = text.toString();
        int index = plain.indexOf(target);
        while (index >= 0) {
            text.setSpan(new ForegroundColorSpan(color), index, index + target.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = plain.indexOf(target, index + target.length());
        }
        return text;
    }

    public static CharSequence highlightText(String text, String target, int color) {
        return highlightText(new SpannableString(text == null ? "" : text), target, color);
    }

    public static SpannableString colorizeText(String text, String target, int color) {
        return highlightText(new SpannableString(text == null ? "" : text), target, color);
    }

    /**
     * Article text with its web links made clickable.
     */
    public static CharSequence formatContent(Context context, String content) {
        SpannableString text = new SpannableString(content == null ? "" : content);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        return text;
    }

    public static CharSequence buildContentText(Context context, String content) {
        return formatContent(context, content);
    }

    /**
     * Text as it is sent to the server: filtered like chat messages and trimmed.
     */
    public static String prepareArticleText(Context context, String text) {
        return filterMessage(context, text).trim();
    }

    public static String prepareContent(Context context, String text) {
        return prepareArticleText(context, text);
    }

    /**
     * Masks the words of the stored word filter with '*'. An occurrence that lies inside one of
     * the word's exceptions is kept. Without a stored filter the message stays as it is.
     */
    public static String filterMessage(Context context, String message) {
        if (message == null) {
            return "";
        }
        if (context == null) {
            return message;
        }
        String json = getPreference(context, PREF_BAD_WORDS);
        if (json.isEmpty()) {
            return message;
        }
        List<BadWordsModel> words;
        try {
            words = IdolGson.createGson().fromJson(json, new TypeToken<List<BadWordsModel>>() {
            }.getType());
        } catch (Exception e) {
            log("filterMessage: " + e);
            return message;
        }
        if (words == null) {
            return message;
        }
        // Matching ignores case only where lower-casing keeps every index in place.
        String lower = message.toLowerCase(Locale.ROOT);
        boolean ignoreCase = lower.length() == message.length();
        if (!ignoreCase) {
            lower = message;
        }
        char[] result = message.toCharArray();
        for (BadWordsModel badWord : words) {
            if (badWord == null || TextUtils.isEmpty(badWord.getWord())) {
                continue;
            }
            String word = ignoreCase ? badWord.getWord().toLowerCase(Locale.ROOT) : badWord.getWord();
            int index = lower.indexOf(word);
            while (index >= 0) {
                if (!insideException(lower, index, word, badWord.getExc())) {
                    for (int i = index; i < index + word.length() && i < result.length; i++) {
                        result[i] = '*';
                    }
                }
                index = lower.indexOf(word, index + 1);
            }
        }
        return new String(result);
    }

    private static boolean insideException(String text, int index, String word, Object[] exceptions) {
        if (exceptions == null) {
            return false;
        }
        for (Object exception : exceptions) {
            if (exception == null) {
                continue;
            }
            String allowed = exception.toString().toLowerCase(Locale.ROOT);
            int offset = allowed.indexOf(word);
            if (offset < 0 || index - offset < 0) {
                continue;
            }
            if (text.startsWith(allowed, index - offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first web address in the text ("http://", "https://" or "www."), or "" when there is
     * none.
     */
    public static String extractUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * The video id of a YouTube link, or "" for any other link.
     */
    public static String getYoutubeVideoId(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = YOUTUBE_PATTERN.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The last path segment of a URI without query and extension: ".../photos/abc.jpg?x=1" gives
     * "abc".
     */
    public static String fileNameFromUri(String uri) {
        String path = stripQuery(uri);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Extension of the file a URL points at, lower case, without the dot; "jpg" when it has none.
     */
    public static String getFileExtension(String url) {
        String path = stripQuery(url);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "jpg";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String stripQuery(String uri) {
        if (uri == null) {
            return "";
        }
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        return uri.substring(0, end);
    }

    /**
     * File path behind a content or file URI, read from the media store's data column.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && cursor.getString(column) != null) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception e) {
            log("getRealPathFromUri: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    // ---------------------------------------------------------------- hashing

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * The account token kept for a password: SHA-256 of its UTF-8 bytes in hex.
     */
    public static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest((password == null ? "" : password).getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The code reads a key it keeps hidden through this method. It is deliberately NOT a decoder:
     * the input comes back undecoded (a copy of data; the salt is ignored), so whatever depends on
     * the hidden key does not work in this build.
     */
    public static byte[] decode(byte[] data, byte[] salt) {
        return data == null ? new byte[0] : data.clone();
    }

    // ---------------------------------------------------------------- images

    /**
     * A mention drawn as an image: the name in bold on a rounded tag, 30 px text. Null when it
     * cannot be drawn.
     */
    public static Bitmap createMentionImage(Context context, String name) {
        try {
            String text = name == null ? "" : name;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(30f);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(ContextCompat.getColor(context, R.color.mention_fg));
            Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
            int padding = 8;
            int width = (int) Math.ceil(textPaint.measureText(text)) + padding * 2;
            int height = metrics.descent - metrics.ascent + padding;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
            background.setColor(ContextCompat.getColor(context, R.color.mention_bg));
            canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, background);
            canvas.drawText(text, padding, padding / 2f - metrics.ascent, textPaint);
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            log("createMentionImage: " + e);
            return null;
        }
    }

    /**
     * A drawable whose size is the bitmap's pixel size, or null for no bitmap.
     */
    public static BitmapDrawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * Shows an image URL in a GifImageView: a GIF is fetched and animated, anything else goes
     * through the image loader (the shared one when none is given).
     */
    public static void loadImage(Context context, ImageLoader imageLoader, final String url, final GifImageView view) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(null);
            return;
        }
        if (stripQuery(url).toLowerCase(Locale.US).endsWith(".gif")) {
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        connection = openConnection(url);
                        if (connection.getResponseCode() >= 400) {
                            return;
                        }
                        final byte[] bytes = readBytes(connection.getInputStream(), Integer.MAX_VALUE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setBytes(bytes);
                                view.a();
                            }
                        });
                    } catch (Exception e) {
                        log("loadImage: " + e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }).start();
            return;
        }
        ImageLoader loader = imageLoader != null ? imageLoader : ImageLoader.getInstance();
        if (!loader.isInited()) {
            log("loadImage: image loader is not initialised");
            return;
        }
        loader.displayImage(url, view, (DisplayImageOptions) null);
    }

    // ---------------------------------------------------------------- link preview

    /**
     * Link preview for a URL: fetches the page and reads its title, description and image (Open
     * Graph tags first, then the title tag and the description meta tag); the image URL is empty
     * when the page names none. Null when the page cannot be read. Runs the request on the calling
     * thread, so call it off the UI thread.
     */
    public static LinkDataModel fetchLinkData(String url) {
        String target = extractUrl(url);
        if (target.isEmpty()) {
            return null;
        }
        if (!target.toLowerCase(Locale.US).startsWith("http")) {
            target = "http://" + target;
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection(target);
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            URL pageUrl = connection.getURL();
            byte[] bytes = readBytes(connection.getInputStream(), 512 * 1024);
            String html = new String(bytes, pageCharset(connection.getContentType(), bytes));

            Map<String, String> meta = new HashMap<>();
            Matcher tags = META_TAG.matcher(html);
            while (tags.find()) {
                Map<String, String> attributes = new HashMap<>();
                Matcher attribute = TAG_ATTRIBUTE.matcher(tags.group());
                while (attribute.find()) {
                    String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                    attributes.put(attribute.group(1).toLowerCase(Locale.US), value);
                }
                String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
                if (key != null && attributes.get("content") != null && !meta.containsKey(key.toLowerCase(Locale.US))) {
                    meta.put(key.toLowerCase(Locale.US), attributes.get("content"));
                }
            }

            String title = meta.get("og:title");
            if (TextUtils.isEmpty(title)) {
                Matcher titleTag = TITLE_TAG.matcher(html);
                title = titleTag.find() ? titleTag.group(1) : null;
            }
            String description = meta.get("og:description");
            if (TextUtils.isEmpty(description)) {
                description = meta.get("description");
            }
            String image = meta.get("og:image");
            String pageLink = meta.get("og:url");

            LinkDataModel data = new LinkDataModel();
            data.setTitle(unescape(title));
            data.setDescription(unescape(description));
            data.setImageUrl(TextUtils.isEmpty(image) ? "" : new URL(pageUrl, unescape(image)).toString());
            data.setUrl(TextUtils.isEmpty(pageLink) ? pageUrl.toString() : unescape(pageLink));
            data.setHost(pageUrl.getHost());
            return data;
        } catch (Exception e) {
            log("fetchLinkData: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static LinkDataModel getLinkData(String url) {
        return fetchLinkData(url);
    }

    private static HttpURLConnection openConnection(String url) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
        return connection;
    }

    private static byte[] readBytes(InputStream in, int limit) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < limit && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Charset pageCharset(String contentType, byte[] page) {
        String name = null;
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find()) {
                name = matcher.group(1);
            }
        }
        if (name == null) {
            String head = new String(page, 0, Math.min(page.length, 4096), Charset.forName("ISO-8859-1"));
            Matcher matcher = CHARSET.matcher(head);
            if (matcher.find()) {
                name = matcher.group(1);
            }
        }
        try {
            return name != null ? Charset.forName(name) : Charset.forName("UTF-8");
        } catch (Exception e) {
            return Charset.forName("UTF-8");
        }
    }

    private static String unescape(String text) {
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text).toString().trim();
    }

    // ---------------------------------------------------------------- dialogs

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A dialog in the style of the app's own ones: translucent window, centred, screen dimmed to
     * 70%.
     */
    private static Dialog createDialog(Activity activity, int layout, boolean cancelable) {
        Dialog newDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        lp.gravity = Gravity.CENTER;
        newDialog.getWindow().setAttributes(lp);
        newDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newDialog.setContentView(layout);
        newDialog.setCancelable(cancelable);
        newDialog.setCanceledOnTouchOutside(cancelable);
        newDialog.setOwnerActivity(activity);
        return newDialog;
    }

    private static void dismiss(Dialog target) {
        try {
            if (target != null && target.isShowing()) {
                target.dismiss();
            }
        } catch (Exception e) {
            // The window may already be gone with its activity.
            log("dismiss: " + e);
        }
    }

    /**
     * The message dialog: an optional title, the message, an OK button and, when cancelText is
     * not 0, a second button. A button runs its listener and then closes the dialog. It replaces
     * any message dialog on screen, and nothing is shown without a live activity.
     */
    private static void openDialog(Context context, String title, CharSequence message,
                                   int okText, int cancelText,
                                   View.OnClickListener okListener, View.OnClickListener cancelListener,
                                   boolean cancelable) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            log("dialog not shown, no activity: " + message);
            return;
        }
        closeDialog();
        final Dialog newDialog = createDialog(activity, R.layout.dialog_util_message, cancelable);

        TextView titleView = (TextView) newDialog.findViewById(R.id.util_dialog_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) newDialog.findViewById(R.id.util_dialog_message)).setText(message);

        Button okButton = (Button) newDialog.findViewById(R.id.util_dialog_ok);
        okButton.setText(okText);
        okButton.setOnClickListener(buttonListener(newDialog, okListener));

        Button cancelButton = (Button) newDialog.findViewById(R.id.util_dialog_cancel);
        if (cancelText == 0) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(buttonListener(newDialog, cancelListener));
        }

        dialog = newDialog;
        newDialog.show();
    }

    private static View.OnClickListener buttonListener(final Dialog owner, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss(owner);
                if (dialog == owner) {
                    dialog = null;
                }
            }
        };
    }

    public static void closeDialog() {
        dismiss(dialog);
        dialog = null;
    }

    public static void closeMessageDialog() {
        closeDialog();
    }

    public static void closeAlertDialog() {
        closeDialog();
    }

    public static void dismissAlert() {
        closeDialog();
    }

    /**
     * One-button dialog. A cancelable one also closes with Back or a touch outside.
     */
    public static void showDialog(Context context, String title, CharSequence message,
                                  View.OnClickListener listener, boolean cancelable) {
        openDialog(context, title, message, R.string.confirm, 0, listener, null, cancelable);
    }

    public static void showDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener, false);
    }

    public static void showMessageDialog(Context context, String title, CharSequence message,
                                         View.OnClickListener listener, boolean cancelable) {
        showDialog(context, title, message, listener, cancelable);
    }

    public static void showMessageDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showMessageDialog(Context context, CharSequence message) {
        showDialog(context, null, message, null);
    }

    public static void showAlert(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showAlertDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showOneButtonDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showNoticeDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showTitledDialog(Context context, String title, CharSequence message, View.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    /**
     * Two-button dialog with the given button labels.
     */
    public static void showConfirmDialog(Context context, String title, CharSequence message,
                                         int okText, int cancelText,
                                         View.OnClickListener okListener, View.OnClickListener cancelListener) {
        openDialog(context, title, message, okText, cancelText, okListener, cancelListener, false);
    }

    public static void showConfirmDialog(Context context, String title, CharSequence message,
                                         View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, R.string.confirm, R.string.btn_cancel, okListener, cancelListener);
    }

    /**
     * OK runs the listener; Cancel only closes.
     */
    public static void showConfirmDialog(Context context, String title, CharSequence message, View.OnClickListener okListener) {
        showConfirmDialog(context, title, message, okListener, null);
    }

    public static void showTwoButtonDialog(Context context, String title, CharSequence message,
                                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, okListener, cancelListener);
    }

    public static void showTwoButtonDialog(Context context, String title, CharSequence message, int okText, int cancelText,
                                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, okText, cancelText, okListener, cancelListener);
    }

    public static void showChoiceDialog(Context context, String title, CharSequence message, int okText, int cancelText,
                                        View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, okText, cancelText, okListener, cancelListener);
    }

    public static void showConfirm(Context context, String title, CharSequence message,
                                   View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, okListener, cancelListener);
    }

    public static void showConfirmCancelDialog(Context context, String title, CharSequence message,
                                               View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showConfirmDialog(context, title, message, okListener, cancelListener);
    }

    /**
     * The progress indicator. While one is on screen for the same activity, another call keeps
     * it; closeProgress closes it.
     */
    public static void showProgress(Context context, boolean cancelable) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            if (progressDialog.getOwnerActivity() == activity) {
                return;
            }
            closeProgress();
        }
        progressDialog = createDialog(activity, R.layout.dialog_util_progress, cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void showProgress(Context context) {
        showProgress(context, false);
    }

    public static void showProgressDialog(Context context) {
        showProgress(context);
    }

    public static void showLoading(Context context, boolean cancelable) {
        showProgress(context, cancelable);
    }

    public static void showIndicator(Context context) {
        showProgress(context);
    }

    public static void closeProgress() {
        dismiss(progressDialog);
        progressDialog = null;
    }

    public static void hideProgress() {
        closeProgress();
    }

    public static void closeProgressDialog() {
        closeProgress();
    }

    // ---------------------------------------------------------------- heart box and events

    public static void showHeartBoxReward(Context context, String hearts) {
        showDialog(context, null, String.format(context.getString(R.string.util_heart_box_reward), hearts), null, true);
    }

    /**
     * The heart box is empty. With button, a second button leads to the heart shop.
     */
    public static void showHeartBoxEmpty(final Context context, boolean button) {
        String message = context.getString(R.string.util_heart_box_empty);
        if (!button) {
            showDialog(context, null, message, null, true);
            return;
        }
        showConfirmDialog(context, null, message, R.string.util_heart_box_charge, R.string.btn_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(HeartPlusActivity.newIntent(context));
                    }
                }, null);
    }

    /**
     * The heart box holds an event: the first button opens the event page.
     */
    public static void showEventDialog(final Context context, final String eventUrl) {
        showConfirmDialog(context, null, context.getString(R.string.util_heart_box_event),
                R.string.util_event_open, R.string.btn_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eventUrl));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                    }
                }, null);
    }

    public static void showHeartBoxEvent(Context context, String eventUrl) {
        showEventDialog(context, eventUrl);
    }

    // ---------------------------------------------------------------- login and accounts

    /**
     * True when no one is logged in; it then offers the login screen.
     */
    public static boolean needsLogin(final Activity activity) {
        if (IdolAccount.getAccount(activity) != null) {
            return false;
        }
        showConfirmDialog(activity, null, activity.getString(R.string.util_login_required),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, AuthActivity.class));
                    }
                }, null);
        return true;
    }

    public static boolean mayShowLoginPopup(Activity activity) {
        return needsLogin(activity);
    }

    public static boolean isActionBlocked(Activity activity) {
        return needsLogin(activity);
    }

    /**
     * Offers the share sheet with an invitation to the app.
     */
    public static void inviteFriends(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                String.format(activity.getString(R.string.util_invite_message), activity.getString(R.string.app_name)));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.title_share)));
    }

    /**
     * After a Tapjoy connect attempt: once connected, offers are credited to the account.
     */
    public static void handleTapjoyConnection(Activity activity) {
        if (!Tapjoy.isConnected()) {
            log("Tapjoy not connected");
            return;
        }
        IdolAccount account = IdolAccount.getAccount(activity);
        if (account != null) {
            Tapjoy.setUserID(account.getEmail());
        }
    }

    /**
     * Back from a video ad: the dialogs that report its outcome must survive the next onStop.
     */
    public static void updateVideoAdState(Activity activity) {
        BaseActivity.shouldCloseOnStop = false;
    }
}
