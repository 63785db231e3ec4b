package net.ib.mn.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import net.ib.mn.activity.AuthActivity;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.FriendModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sign-in of this device: email, domain (sign-up type) and token (the password as the server
 * knows it), kept in the app's preferences, with the user's data as the server last sent it.
 * Requests send "email:domain:token" as their credentials (AuthJsonObjectRequest).
 */
public class IdolAccount {

    private static final String PREFS = "account";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_CREATED_AT = "created_at";

    private static IdolAccount account;
    /** The application whose preferences the account was read from or stored in. */
    private static Context accountApp;
    /**
     * True once the user's data has been fetched from the server since the app started.
     */
    private static boolean fetched;

    private String email;
    private String domain;
    private String token;
    private UserModel userModel;
    private Date createdAt;
    private long fetchedAt;
    private final List<Friend> friends = new ArrayList<Friend>();

    public interface FetchUserInfoListener {
        void onSuccess();

        void onFailure(VolleyError error, String message);
    }

    public enum FriendType {
        FRIEND, WAITING, NOT_FRIEND
    }

    /**
     * Another user seen from this account.
     */
    public static class Friend {
        public UserModel user;
        public FriendType type;

        public Friend(UserModel user, FriendType type) {
            this.user = user;
            this.type = type;
        }
    }

    /** Only for the "created_at" of the user's data, read with the app's date rules. */
    private static class Created {
        Date createdAt;
    }

    private IdolAccount(String email, String domain, String token) {
        this.email = email;
        this.domain = domain;
        this.token = token;
    }

    /**
     * The stored sign-in, or null when this device has none.
     */
    public static synchronized IdolAccount getAccount(Context context) {
        if (account != null && context != null && accountApp != context.getApplicationContext()) {
            // Another application object (a new process of the app): read the stored one again.
            account = null;
            fetched = false;
        }
        if (account == null && context != null) {
            SharedPreferences prefs = prefs(context);
            String email = prefs.getString(KEY_EMAIL, null);
            if (email == null) {
                return null;
            }
            IdolAccount loaded = new IdolAccount(email,
                    prefs.getString(KEY_DOMAIN, null), prefs.getString(KEY_TOKEN, null));
            loaded.setUserJson(prefs.getString(KEY_USER, null));
            account = loaded;
            accountApp = context.getApplicationContext();
        }
        return account;
    }

    /**
     * The account once its data has been fetched from the server since the start, otherwise null
     * (then callers fetch it).
     */
    public static synchronized IdolAccount getAccountIsAvailable() {
        return fetched ? account : null;
    }

    /**
     * Stores a new sign-in. The token is the password as the server knows it: an email account's
     * hashed, as the sign-in screens send it; a Kakao or LINE account's (KakaoMoreFragment) as it is.
     */
    public static synchronized void createAccount(BaseActivity activity, String email, String password, String domain) {
        IdolAccount created = new IdolAccount(email, domain,
                AuthActivity.DOMAIN_EMAIL.equals(domain) ? Util.hashPassword(password) : password);
        account = created;
        accountApp = activity.getApplicationContext();
        fetched = false;
        created.saveAccount(activity);
    }

    /**
     * Forgets the account held in memory.
     */
    public static synchronized void initAccount() {
        account = null;
        fetched = false;
    }

    /**
     * Removes the stored sign-in from this device.
     */
    public static synchronized void removeAccount(Context context) {
        prefs(context).edit().clear().apply();
        account = null;
        fetched = false;
        // The talk socket signed in as this account; the next room connects and signs in as the next one.
        net.ib.mn.talk.TalkSocketManager.INSTANCE.getSocket().disconnect();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void saveAccount(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_DOMAIN, domain)
                .putString(KEY_TOKEN, token);
        if (userModel != null) {
            JSONObject json = userJson();
            if (createdAt != null) {
                try {
                    json.put(KEY_CREATED_AT, IdolGson.createGson().toJson(createdAt).replace("\"", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            editor.putString(KEY_USER, json.toString());
        } else {
            editor.remove(KEY_USER);
        }
        editor.apply();
    }

    /**
     * Refreshes the user's data from the server and stores it. The listener may be null.
     */
    public void fetchUserInfo(final Context context, final FetchUserInfoListener listener) {
        ApiResources.getUserSelf(context,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("success")) {
                            JSONArray objects = response.optJSONArray("objects");
                            JSONObject data = objects == null ? null : objects.optJSONObject(0);
                            if (data != null) {
                                synchronized (IdolAccount.class) {
                                    if (account != IdolAccount.this) {
                                        // This sign-in is no longer the device's: keep nothing of it.
                                        return;
                                    }
                                    synchronized (IdolAccount.this) {
                                        setUserJson(data.toString());
                                        fetchedAt = System.currentTimeMillis();
                                    }
                                    fetched = true;
                                    saveAccount(context);
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                return;
                            }
                        }
                        if (listener != null) {
                            listener.onFailure(null, ErrorControl.getErrorMessage(context, response));
                        }
                    }
                },
                new RobustErrorListener(context) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        if (listener != null) {
                            listener.onFailure(error, message);
                        }
                    }
                });
    }

    /**
     * Refreshes the friends of this account.
     */
    public void fetchFriendsInfo(final BaseActivity activity, final FetchUserInfoListener listener) {
        ApiResources.getFriends(activity,
                new RobustListener(activity) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!response.optBoolean("success")) {
                            if (listener != null) {
                                listener.onFailure(null, ErrorControl.getErrorMessage(activity, response));
                            }
                            return;
                        }
                        Gson gson = IdolGson.createGson();
                        JSONArray objects = response.optJSONArray("objects");
                        List<Friend> list = new ArrayList<Friend>();
                        for (int i = 0; objects != null && i < objects.length(); i++) {
                            FriendModel friend = gson.fromJson(objects.optJSONObject(i).toString(), FriendModel.class);
                            if (friend.sendUser == null || friend.recvUser == null) {
                                continue;
                            }
                            boolean sentByMe = friend.sendUser.getResourceUri() != null
                                    && friend.sendUser.getResourceUri().equals(getUserResourceUri());
                            UserModel other = sentByMe ? friend.recvUser : friend.sendUser;
                            boolean isFriend = friend.friendType == 0 || "Y".equals(friend.isFriend);
                            list.add(new Friend(other, isFriend ? FriendType.FRIEND : FriendType.WAITING));
                        }
                        synchronized (IdolAccount.this) {
                            friends.clear();
                            friends.addAll(list);
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                },
                new RobustErrorListener(activity) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        if (listener != null) {
                            listener.onFailure(error, message);
                        }
                    }
                });
    }

    /**
     * Takes the heart counts of a heart response (strong_heart, weak_heart, level_heart ...) into
     * the user's data.
     */
    public synchronized void setUserHearts(JSONObject hearts) {
        if (userModel == null || hearts == null) {
            return;
        }
        JSONObject json = userJson();
        for (String key : new String[]{"strong_heart", "weak_heart", "level_heart", "level"}) {
            if (hearts.has(key)) {
                try {
                    json.put(key, hearts.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        userModel = IdolGson.createGson().fromJson(json.toString(), UserModel.class);
    }

    private JSONObject userJson() {
        try {
            return new JSONObject(IdolGson.createGson().toJson(userModel));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void setUserJson(String json) {
        if (json == null) {
            userModel = null;
            createdAt = null;
            return;
        }
        Gson gson = IdolGson.createGson();
        userModel = gson.fromJson(json, UserModel.class);
        Created created = gson.fromJson(json, Created.class);
        createdAt = created == null ? null : created.createdAt;
    }

    public boolean hasUserInfo() {
        return userModel != null;
    }

    public String getEmail() {
        return email;
    }

    public String getDomain() {
        return domain;
    }

    public String getToken() {
        return token;
    }

    public synchronized void setToken(Context context, String token) {
        this.token = token;
        saveAccount(context);
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public IdolModel getMost() {
        return userModel == null ? null : userModel.getMost();
    }

    public String getUserName() {
        return userModel == null || userModel.getNickname() == null ? "" : userModel.getNickname();
    }

    public String getUserResourceUri() {
        return userModel == null ? null : userModel.getResourceUri();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The user's role: 10 for an administrator, 30 for a manager.
     */
    public int getHeart() {
        return userModel == null ? 0 : userModel.getHeart();
    }

    /**
     * Hearts the user can give: the strong and the weak ones.
     */
    public long getHeartCount() {
        return userModel == null ? 0 : (long) userModel.getStrongHeart() + userModel.getWeakHeart();
    }

    public int getLevel() {
        return userModel == null ? 0 : userModel.getLevel();
    }

    /**
     * Hearts given so far, which make the level.
     */
    public int getLevelHeart() {
        return userModel == null ? 0 : (int) userModel.getLevelHeart();
    }

    public String getProfileUrl() {
        return userModel == null ? null : userModel.getImageUrl();
    }

    /**
     * The profile picture URL; with fresh, marked with the time of the last fetch so that a
     * picture changed since is not taken from a cache.
     */
    public String getProfileUrl(boolean fresh) {
        String url = getProfileUrl();
        if (!fresh || url == null || url.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "t=" + fetchedAt;
    }
}
