/*
 * Builds and queues the app's REST calls. Each public method turns its arguments into a path with
 * a query (query) or a JSON body (body) and hands them to get, post, put or delete, which all end
 * in send. send resolves the path with url, fixes timeout, retry and caching, and adds the request
 * to the queue from getRequestQueue. Results arrive only through the listener pair given to each
 * call; nothing is returned, and the shared queue is the only state kept. Null arguments are
 * dropped from queries and bodies, so an optional value is left out rather than sent empty.
 */
package net.ib.mn.remote;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.CommentModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * The app's REST API. Every call goes through AuthJsonObjectRequest on the one Volley queue, to a
 * path under ApiPaths.API_BASE_URL; answers are JSON objects ({success, objects, meta, gcode, msg ...}).
 */
public class ApiResources {

    /**
     * Shared by every call and touched only inside the synchronized getRequestQueue, so two
     * threads cannot build two queues at once.
     */
    private static RequestQueue requestQueue;
    /**
     * The application context the current queue was built with, kept so that a different
     * Application instance can be noticed.
     */
    private static Context queueContext;

    /** The app's one Volley queue (a new one when the application itself is new). */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The application context is used instead of the caller's, so the queue does not keep an
        // Activity alive after it is finished.
        Context app = context.getApplicationContext();
        if (requestQueue == null || queueContext != app) {
            if (requestQueue != null) {
                // Volley's stop ends the old queue's dispatchers, so requests still waiting on it
                // are not sent once it is replaced.
                requestQueue.stop();
            }
            requestQueue = Volley.newRequestQueue(app);
            queueContext = app;
        }
        return requestQueue;
    }

    // ---------------------------------------------------------------- helpers

    /** A path under the base URL, a resource URI ("/api/v1/..."), or a full URL. */
    private static String url(String path) {
        // Full URLs, such as the meta.next link of a paged answer, are used as they are.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = ApiPaths.API_BASE_URL;
        // A path starting with "/" is a resource URI and keeps only the scheme and host of the
        // base, not its "/api/v1/" part.
        if (path.startsWith("/")) {
            int slash = base.indexOf('/', base.indexOf("//") + 2);
            // When the base has no "/" after its host, the whole base is used as the prefix.
            return (slash < 0 ? base : base.substring(0, slash)) + path;
        }
        return base + path;
    }

    /** path?key=value&... with the null values left out. */
    private static String query(String path, Object... keyValues) {
        // Arguments are read as key, value, key, value; getArticles' "idol", 5, "limit", 20 on
        // "articles/" gives "articles/?idol=5&limit=20".
        StringBuilder sb = new StringBuilder(path);
        // A path that already holds a "?" (such as the quiz URI "/api/v1/quiz/show/?idol=...") is
        // continued with "&" instead of a second "?".
        char sep = path.indexOf('?') < 0 ? '?' : '&';
        // A trailing key with no value is ignored, since the loop needs both members of a pair.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // Skipping a null keeps sep unchanged, so the next present pair still opens the query
            // with "?".
            if (keyValues[i + 1] == null) {
                continue;
            }
            try {
                // Only the value is URL-encoded, after String.valueOf turns numbers and booleans
                // into text; keys go in unencoded, and a space in a value becomes "+".
                sb.append(sep).append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this exception only marks a broken
                // runtime and is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            sep = '&';
        }
        return sb.toString();
    }

    /** A JSON body from key/value pairs; null values are left out. */
    private static JSONObject body(Object... keyValues) {
        // Same pair layout as query: even positions are keys and must be Strings, because of the
        // cast when putting them.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                // A List becomes a JSON array, so deleteFriends' [3, 5] is sent as
                // "user_ids":[3,5].
                if (value instanceof List) {
                    value = new JSONArray((List<?>) value);
                } else if (value instanceof byte[]) {
                    // Raw bytes go out as one Base64 string without line breaks, which is how
                    // writeArticleWithImage and writeQuiz carry their picture.
                    value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
                }
                // A null is left out instead of being written as JSON null, so the server sees the
                // key as missing.
                if (value != null) {
                    json.put((String) keyValues[i], value);
                }
            }
        } catch (JSONException e) {
            // org.json's put rejects non-finite numbers; that case is rethrown unchecked, so
            // callers have no checked exception to handle.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void send(Context context, int method, String path, JSONObject body,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        // The resolved URL, body and both listeners go into one AuthJsonObjectRequest; url(path)
        // is applied here, so every public method may pass a relative path, a resource URI or a
        // full URL.
        AuthJsonObjectRequest request = new AuthJsonObjectRequest(context, method, url(path), body,
                listener, errorListener);
        // A write must not be sent twice by a retry (a vote would count twice).
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // With the retry policy above, every request waits up to 15 seconds and is tried once,
        // GETs included; turning the cache off makes each GET reach the server, so lists always
        // show fresh counts.
        request.setShouldCache(false);
        // getRequestQueue is called on each send, so the queue is rebuilt here whenever the
        // application context has changed.
        getRequestQueue(context).add(request);
    }

    /**
     * GET and DELETE carry no body; their parameters go into the path through query.
     */
    private static void get(Context context, String path, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        send(context, Request.Method.GET, path, null, listener, errorListener);
    }

    /**
     * POST and PUT send the JSON built by body, which is never null, so even an empty call sends
     * "{}".
     */
    private static void post(Context context, String path, JSONObject body,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        send(context, Request.Method.POST, path, body, listener, errorListener);
    }

    private static void put(Context context, String path, JSONObject body,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        send(context, Request.Method.PUT, path, body, listener, errorListener);
    }

    private static void delete(Context context, String path, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        send(context, Request.Method.DELETE, path, null, listener, errorListener);
    }

    // ---------------------------------------------------------------- users

    public static void signUp(Context context, String domain, String email, String passwd,
                              String nickname, String referralCode, String pushKey, String flag,
                              Object deviceId, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // deviceId may be of any type and is sent as its String.valueOf text; a null device id,
        // referral code or push key drops that key from the body.
        post(context, "users/", body("domain", domain, "email", email, "passwd", passwd,
                "nickname", nickname, "referral_code", referralCode, "push_key", pushKey,
                "flag", flag, "device_id", deviceId == null ? null : String.valueOf(deviceId)),
                listener, errorListener);
    }

    /**
     * Same path and body as checkUserInfo; field names what is checked and value is the text to
     * check.
     */
    public static void validateSignup(Context context, String field, String value,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        post(context, "users/validate/", body("type", field, "value", value), listener, errorListener);
    }

    /**
     * Posts the sign-in fields; a null push key is left out of the body.
     */
    public static void signIn(Context context, String domain, String email, String passwd,
                              String pushKey, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // The password is passed through as given, so any hashing has to be done before this call.
        post(context, "users/email_signin/", body("domain", domain, "email", email,
                "passwd", passwd, "push_key", pushKey), listener, errorListener);
    }

    /** The email of the account with this nickname. */
    public static void findId(Context context, String nickname,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // An unknown nickname is reported by the server's answer, not by an exception here.
        post(context, "users/find_id/", body("nickname", nickname), listener, errorListener);
    }

    /**
     * resourceUri is the user's own resource URI, joined to the host by url, and the change goes
     * out as a PUT.
     */
    public static void updateImageUrl(Context context, String resourceUri, String imageUrl,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        put(context, resourceUri, body("image_url", imageUrl), listener, errorListener);
    }

    /**
     * The signed-in user, as known by the credentials the request carries.
     */
    public static void getUserSelf(Context context, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, "users/self/", listener, errorListener);
    }

    /**
     * Sends exactly what validateSignup sends, to the same path.
     */
    public static void checkUserInfo(Context context, String field, String value,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        post(context, "users/validate/", body("type", field, "value", value), listener, errorListener);
    }

    /**
     * Either value may be null to leave it out of the body.
     */
    public static void updateUserInfo(Context context, String nickname, String referralCode,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        post(context, "users/change_info/", body("nickname", nickname, "referral_code", referralCode),
                listener, errorListener);
    }

    /**
     * passwd: the new password as typed. Sign-up and sign-in send the password hashed (the account's
     * token is that hash), so the hash goes along for the server to check later sign-ins against.
     */
    public static void changePassword(Context context, String passwd,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // Both the typed password and the result of Util.hashPassword go in one body.
        post(context, "users/change_passwd/", body("passwd", passwd,
                "passwd_hash", Util.hashPassword(passwd)), listener, errorListener);
    }

    /**
     * The account is looked up by both email and nickname together.
     */
    public static void forgotPassword(Context context, String email, String nickname,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        post(context, "users/find_passwd/", body("email", email, "nickname", nickname),
                listener, errorListener);
    }

    /**
     * Deletes the signed-in user's own account with a DELETE on users/self/.
     */
    public static void deleteAccount(Context context, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        delete(context, "users/self/", listener, errorListener);
    }

    /** image: the picture, Base64 encoded. */
    public static void setProfileImage(Context context, String image,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // The picture must already be a Base64 string here, unlike the byte arrays that body
        // encodes itself.
        post(context, "users/profile_image/", body("image", image), listener, errorListener);
    }

    /** idol null clears the most idol. */
    public static void updateMost(Context context, IdolModel idol,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        // With a null idol, body drops the only pair and the request is posted as "{}".
        post(context, "users/most/", body("idol_id", idol == null ? null : idol.getId()),
                listener, errorListener);
    }

    /**
     * userId is a primitive, so it is always sent, even as 0.
     */
    public static void updateLockScreen(Context context, int userId, boolean enable,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // The flag travels as "Y" or "N", not as a JSON boolean.
        post(context, "users/lockscreen/", body("user_id", userId, "enable", enable ? "Y" : "N"),
                listener, errorListener);
    }

    /** Users whose nickname contains the text. */
    public static void searchUsers(Context context, String nickname,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, query("users/", "nickname", nickname), listener, errorListener);
    }

    /** The fans of one idol by hearts voted. */
    public static void getRankedUser(Context context, String idolId,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, query("users/rank/", "idol", idolId), listener, errorListener);
    }

    /**
     * The same endpoint as getRankedUser, but with no idol and a limit: "users/rank/?limit=300".
     */
    public static void getTotalTopRanker(Context context, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        get(context, query("users/rank/", "limit", 300), listener, errorListener);
    }

    // ---------------------------------------------------------------- idols, votes, hearts

    public static void getIdols(Context context, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        get(context, "idols/", listener, errorListener);
    }

    /** type "S" or "G" (null for both), category null for all. */
    public static void getIdols(Context context, String type, String category,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        get(context, query("idols/", "type", type, "category", category), listener, errorListener);
    }

    /** Moves hearts from the user to the idol. */
    public static void voteIdol(Context context, int idolId, long heart,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        // heart is a long, so a count above the int range is still sent exactly.
        post(context, "hearts/vote/", body("idol_id", idolId, "number", heart), listener, errorListener);
    }

    /** Moves hearts from the user to an article and its idol. */
    public static void voteArticle(Context context, ArticleModel article, long heart,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        // The article is named by its resource URI, not by a numeric id; voteIdol names the idol
        // by id on the same path.
        post(context, "hearts/vote/", body("article", article.getResourceUri(), "number", heart),
                listener, errorListener);
    }

    /**
     * The same request as getHeartInfo; the declared JSONException is never thrown here, but
     * callers must still handle it.
     */
    public static void getVoteInfo(Context context, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) throws JSONException {
        get(context, "hearts/info/", listener, errorListener);
    }

    /**
     * Heart counts of the signed-in user from hearts/info/.
     */
    public static void getHeartInfo(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "hearts/info/", listener, errorListener);
    }

    /**
     * The signed-in user's heart history.
     */
    public static void getHeartLog(Context context, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, "hearts/log/", listener, errorListener);
    }

    /**
     * Hearts the signed-in user got from friends.
     */
    public static void getFriendHeartLog(Context context, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        get(context, "hearts/from_friends/", listener, errorListener);
    }

    /**
     * userId is an Integer, so a null leaves "user_id" out of the body.
     */
    public static void presentHeart(Context context, Integer userId, int heart,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // The amount goes under "heart", while the vote calls use "number".
        post(context, "hearts/present/", body("user_id", userId, "heart", heart), listener, errorListener);
    }

    /** Reward for a watched ad of the given type. */
    public static void giveRewardHeart(Context context, String adType,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // adType is sent as "type"; a null type gives "{}".
        post(context, "hearts/reward/", body("type", adType), listener, errorListener);
    }

    /** The lock screen's pictures of the most idol (objects: image URLs). */
    public static void giveRewardHeart(Context context, int idolId,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, query("lockscreen/images/", "idol", idolId), listener, errorListener);
    }

    /**
     * An empty body; the server decides the amount from the signed-in user.
     */
    public static void provideLockScreenHeart(Context context, Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        post(context, "hearts/lockscreen/", body(), listener, errorListener);
    }

    public static void requestEvent(Context context, String event,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // The event name is the only field sent.
        post(context, "events/request/", body("event", event), listener, errorListener);
    }

    // ---------------------------------------------------------------- articles and comments

    public static void getArticles(Context context, IdolModel idol, boolean isMost, String orderBy,
                                   String keyword, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, query("articles/", "idol", idol.getId(), "is_most", isMost ? "Y" : "N",
                "order_by", orderBy, "keyword", keyword, "limit", 20), listener, errorListener);
    }

    /** The next page: meta.next of the previous answer. */
    public static void getArticlesByUrl(Context context, String nextUrl, boolean isMost,
                                        String keyword, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        get(context, nextUrl, listener, errorListener);
    }

    /**
     * resourceUri goes through url, so a URI starting with "/" is joined to the host, not to the
     * base path.
     */
    public static void getArticle(Context context, String resourceUri,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, resourceUri, listener, errorListener);
    }

    /**
     * Up to 100 of the user's own articles in one answer.
     */
    public static void getMyArticles(Context context, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, query("articles/", "user", "self", "limit", 100), listener, errorListener);
    }

    /** Articles that the user commented on. */
    public static void getMyReplies(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, query("articles/", "commented", "self", "limit", 100), listener, errorListener);
    }

    /** Whether an image of this SHA-256 (hex) was uploaded already: exists Y/N, image_url. */
    public static void checkHash(Context context, String sha, Integer idolId,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        get(context, query("articles/check_hash/", "hash", sha, "idol", idolId), listener, errorListener);
    }

    /**
     * image goes out as Base64; every null among the optional fields is left out, so an article
     * can carry image_url alone when checkHash reported the image as already uploaded.
     */
    public static void writeArticleWithImage(Context context, IdolModel idol, String content,
                                             String imageKey, byte[] image, String imageUrl,
                                             String visibility, String managerNotice,
                                             String linkTitle, String linkDesc, String linkUrl,
                                             Response.Listener<JSONObject> listener,
                                             Response.ErrorListener errorListener) {
        post(context, "articles/", body("idol_id", idol.getId(), "content", content,
                "image_key", imageKey, "image", image, "image_url", imageUrl,
                "visibility", visibility, "notice", managerNotice, "link_title", linkTitle,
                "link_desc", linkDesc, "link_url", linkUrl), listener, errorListener);
    }

    /**
     * articleId is put into the path as text, so "7" gives PUT "articles/7/".
     */
    public static void updateArticle(Context context, String articleId, String content,
                                     String linkTitle, String linkDesc, String linkUrl,
                                     String visibility, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // Only the text, link fields and visibility are sent; the idol and picture stay as they
        // were.
        put(context, "articles/" + articleId + "/", body("content", content,
                "link_title", linkTitle, "link_desc", linkDesc, "link_url", linkUrl,
                "visibility", visibility), listener, errorListener);
    }

    /**
     * The article is deleted through its own resource URI.
     */
    public static void removeArticle(Context context, ArticleModel article,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // The DELETE carries no body.
        delete(context, article.getResourceUri(), listener, errorListener);
    }

    public static void reportArticle(Context context, ArticleModel article,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // "report/" is appended to the resource URI, which therefore must end in "/":
        // "/api/v1/articles/7/" becomes "/api/v1/articles/7/report/".
        post(context, article.getResourceUri() + "report/", body(), listener, errorListener);
    }

    /** newestFirst: comments in reverse order of writing. */
    public static void getComments(Context context, ArticleModel article, int offset, int limit,
                                   boolean newestFirst, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, query("comments/", "article", article.getResourceUri(), "offset", offset,
                "limit", limit, "order_by", newestFirst ? "-created_at" : "created_at"),
                listener, errorListener);
    }

    /**
     * The article is named by its resource URI.
     */
    public static void writeComment(Context context, ArticleModel article, String content,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // A null content drops the key and posts only the article.
        post(context, "comments/", body("article", article.getResourceUri(), "content", content),
                listener, errorListener);
    }

    /**
     * The comment is removed through its own resource URI.
     */
    public static void removeComment(Context context, CommentModel comment,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // Like removeArticle, a DELETE with no body.
        delete(context, comment.getResourceUri(), listener, errorListener);
    }

    // ---------------------------------------------------------------- favorites and friends

    /** user null: the signed-in user's favorites. */
    public static void getFavorites(Context context, String user,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, user == null ? "favorites/self/" : query("favorites/", "user", user),
                listener, errorListener);
    }

    /**
     * The idol goes by its id; getId falls back to the id in the resource URI when the id field is
     * 0.
     */
    public static void addFavorite(Context context, IdolModel idol,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        // One POST per idol.
        post(context, "favorites/", body("idol_id", idol.getId()), listener, errorListener);
    }

    /**
     * favoriteId is the id of the favorite entry, not of the idol.
     */
    public static void removeFavorite(Context context, int favoriteId,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // The path is built as "favorites/" + id + "/", e.g. "favorites/12/".
        delete(context, "favorites/" + favoriteId + "/", listener, errorListener);
    }

    /** Every friend relation of the signed-in user, accepted or waiting. */
    public static void getFriends(Context context, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, "friends/", listener, errorListener);
    }

    /** The relation with one user (success false when there is none). */
    public static void getFriend(Context context, Integer userId,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        get(context, query("friends/", "user", userId), listener, errorListener);
    }

    /**
     * Sends a friend request to userId.
     */
    public static void requestFriend(Context context, Integer userId,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // A null userId posts "{}".
        post(context, "friends/", body("user_id", userId), listener, errorListener);
    }

    /** Accepts or declines the request that userId sent. */
    public static void answerFriendRequest(Context context, int userId, boolean accept,
                                           Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
        // accept is sent as "Y" or "N".
        post(context, "friends/answer/", body("user_id", userId, "accept", accept ? "Y" : "N"),
                listener, errorListener);
    }

    /**
     * Withdraws the request the signed-in user sent to userId.
     */
    public static void cancelFriendRequest(Context context, Integer userId,
                                           Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
        // Same body shape as requestFriend, on friends/cancel/.
        post(context, "friends/cancel/", body("user_id", userId), listener, errorListener);
    }

    /**
     * Several friends are removed in one request.
     */
    public static void deleteFriends(Context context, List<Integer> userIds,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // body turns the list into a JSON array.
        post(context, "friends/delete/", body("user_ids", userIds), listener, errorListener);
    }

    // ---------------------------------------------------------------- item shop, store, configs

    public static void getConfig(Context context, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        get(context, "configs/self/", listener, errorListener);
    }

    /**
     * The same request as getConfig, on configs/self/.
     */
    public static void getConfigs(Context context, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, "configs/self/", listener, errorListener);
    }

    /** The word filter that Util.filterMessage applies: objects are BadWordsModel (word, type, exc). */
    public static void getBadWords(Context context, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        get(context, "bad_words/", listener, errorListener);
    }

    /**
     * A plain GET of configs/capture/.
     */
    public static void getCaptureSetting(Context context, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        get(context, "configs/capture/", listener, errorListener);
    }

    /**
     * A plain GET of configs/introduction/.
     */
    public static void getIntroduction(Context context, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, "configs/introduction/", listener, errorListener);
    }

    /**
     * The same request as getItemShopList.
     */
    public static void getMarketLists(Context context, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        get(context, "market_lists/", listener, errorListener);
    }

    /**
     * Both list calls read market_lists/.
     */
    public static void getItemShopList(Context context, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, "market_lists/", listener, errorListener);
    }

    /**
     * The four buy methods share one path and differ only in market_no and their extra fields.
     */
    public static void buyPoliceBadge(Context context, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // market_no 1 with nothing else.
        post(context, "market_lists/buy/", body("market_no", 1), listener, errorListener);
    }

    /**
     * market_no 2 carries the user's message as well.
     */
    public static void buyMessengerBadge(Context context, String message,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        // A null message is left out, leaving only the market number.
        post(context, "market_lists/buy/", body("market_no", 2, "message", message),
                listener, errorListener);
    }

    /** day: "yyyy-MM-dd". */
    public static void buyAllInBadge(Context context, String day,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // market_no 3 with the chosen day.
        post(context, "market_lists/buy/", body("market_no", 3, "day", day), listener, errorListener);
    }

    /** The burning day of the user's most idol; day "yyyy-MM-dd". */
    public static void purchaseBurningDay(Context context, String day,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        // market_no 4 with the chosen day.
        post(context, "market_lists/buy/", body("market_no", 4, "day", day), listener, errorListener);
    }

    /**
     * The emoticon list; EmoticonModel reads each row.
     */
    public static void getEmoticons(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "emoticons/", listener, errorListener);
    }

    /**
     * emoticonId is an Object, so an Integer or a String both go into the JSON as they are.
     */
    public static void buyEmoticonBadge(Context context, Object emoticonId,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // A null id posts "{}".
        post(context, "emoticons/buy/", body("emoticon_id", emoticonId), listener, errorListener);
    }

    /** The talk channels, each with favorite set when it is among the user's talk favorites. */
    public static void getTalkChannels(Context context, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, "talks/", listener, errorListener);
    }

    /** Removes a talk channel from the user's talk favorites. */
    public static void purchaseItemBurningDay(Context context, int channelId,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        // Posts channel_id to talks/favorites/remove/; the method name does not follow the path.
        post(context, "talks/favorites/remove/", body("channel_id", channelId), listener, errorListener);
    }

    /** Adds a talk channel to the user's talk favorites. */
    public static void purchaseItemCommunityPush(Context context, int channelId,
                                                 Response.Listener<JSONObject> listener,
                                                 Response.ErrorListener errorListener) {
        // Posts channel_id to talks/favorites/.
        post(context, "talks/favorites/", body("channel_id", channelId), listener, errorListener);
    }

    /**
     * A plain GET of stores/.
     */
    public static void getStoreList(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "stores/", listener, errorListener);
    }

    /** Hands a store purchase (its JSON and signature) to the server to be checked and paid out. */
    public static void paymentsGoogle(Context context, String purchaseJson, String signature,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // The purchase JSON is sent as one string under "receipt", not as a nested object.
        post(context, "payments/google/", body("receipt", purchaseJson, "signature", signature),
                listener, errorListener);
    }

    /**
     * A plain GET of coupons/.
     */
    public static void getCoupons(Context context, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, "coupons/", listener, errorListener);
    }

    /**
     * A plain GET of stores/billing_key/.
     */
    public static void getBillingKey(Context context, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, "stores/billing_key/", listener, errorListener);
    }

    /**
     * A plain GET of coinsplayer/check/.
     */
    public static void checkCoinsPlayer(Context context, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        get(context, "coinsplayer/check/", listener, errorListener);
    }

    /**
     * The password goes under "passwd".
     */
    public static void sendCoinsPlayerPassword(Context context, String password,
                                               Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        // Sent as typed, with no hashing in this method.
        post(context, "coinsplayer/password/", body("passwd", password), listener, errorListener);
    }

    /**
     * A plain GET of coinsplayer/info/.
     */
    public static void getCoinplusInfo(Context context, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, "coinsplayer/info/", listener, errorListener);
    }

    /**
     * Links by email and password.
     */
    public static void linkCoinplusAccount(Context context, String email, String password,
                                           Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
        // Both values are sent as given; a null one is left out.
        post(context, "coinsplayer/link/", body("email", email, "passwd", password),
                listener, errorListener);
    }

    // ---------------------------------------------------------------- quiz

    public static void getQuizStatus(Context context, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, "quiz/status/", listener, errorListener);
    }

    /** url: the quiz resource URI the screen built ("/api/v1/quiz/show/?idol=..."). */
    public static void getQuizzes(Context context, String url,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, url, listener, errorListener);
    }

    /** solvedIds, failedIds: comma separated quiz ids. */
    public static void submitQuizAnswers(Context context, String solvedIds, String failedIds,
                                         int idolId, int session,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        // The id lists are strings such as "3,8,15"; idolId and session are always sent, even as
        // 0.
        post(context, "quiz/answer/", body("solved", solvedIds, "failed", failedIds,
                "idol", idolId, "session", session), listener, errorListener);
    }

    /**
     * Reports one quiz with the user's text.
     */
    public static void reportQuiz(Context context, int quizId, String content,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        // A null content leaves only the quiz id.
        post(context, "quiz/report/", body("quiz_id", quizId, "content", content),
                listener, errorListener);
    }

    /**
     * answer is the right choice's number as the writer picked it.
     */
    public static void writeQuiz(Context context, String content, String choice1, String choice2,
                                 String choice3, String choice4, int answer, String description,
                                 int idolId, int difficulty, byte[] image,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        // The picture bytes go out as Base64; a null image is left out.
        post(context, "quiz/", body("content", content, "choice1", choice1, "choice2", choice2,
                "choice3", choice3, "choice4", choice4, "answer", answer,
                "description", description, "idol", idolId, "difficulty", difficulty,
                "image", image), listener, errorListener);
    }

    /** The user's quizzes whose reward is not claimed yet. */
    public static void getMyQuizzes(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "quiz/mine/", listener, errorListener);
    }

    /**
     * Claims the rewards of the user's quizzes.
     */
    public static void claimQuizRewards(Context context, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // An empty body, "{}".
        post(context, "quiz/rewards/", body(), listener, errorListener);
    }

    /** tab 0: today, 1: yesterday, 2: all time; idolId 0: every idol. */
    public static void getQuizRanking(Context context, int tab, int idolId,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        get(context, query("quiz/ranking/", "type", tab, "idol", idolId), listener, errorListener);
    }

    // ---------------------------------------------------------------- hall of fame, gaon

    /** historyParam: a month button's tag, query parts ("&" + param + "&" + next param) put into the query as is. */
    public static void getHofs(Context context, String type, String category, String historyParam,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        get(context, query("hofs/", "type", type, "category", category)
                + (historyParam == null ? "" : historyParam), listener, errorListener);
    }

    /** The daily hall of fame records of one idol, with its pictures. */
    public static void getGallery(Context context, IdolModel idol,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, query("hofs/gallery/", "idol", idol.getId()), listener, errorListener);
    }

    /** The daily hall of fame records of one idol. */
    public static void getHofHistory(Context context, IdolModel idol,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, query("hofs/history/", "idol", idol.getId()), listener, errorListener);
    }

    /** The hall of fame of one day (date as the server gave it, "yyyy-MM-dd..."). */
    public static void getHofTop(Context context, String type, String category, String date,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        get(context, query("hofs/top/", "type", type, "category", category, "date", date),
                listener, errorListener);
    }

    /**
     * Nulls in type or category are dropped, so asking for all gives "hofs/aggregated/".
     */
    public static void getAggregatedHofs(Context context, String type, String category,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        get(context, query("hofs/aggregated/", "type", type, "category", category),
                listener, errorListener);
    }

    /**
     * A plain GET of hofs/top100/.
     */
    public static void getMostVotesTop100(Context context, Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        get(context, "hofs/top100/", listener, errorListener);
    }

    /**
     * A plain GET of hofs/top1_count/.
     */
    public static void getTop1Count(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "hofs/top1_count/", listener, errorListener);
    }

    /**
     * A plain GET of hofs/charity/.
     */
    public static void getCharityCount(Context context, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        get(context, "hofs/charity/", listener, errorListener);
    }

    /**
     * filter is passed as given and left out when null.
     */
    public static void getIdolsGaon(Context context, String type, String category, String filter,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, query("gaon/", "type", type, "category", category, "filter", filter),
                listener, errorListener);
    }

    /**
     * event limits the aggregation when it is not null.
     */
    public static void getGaonAggregated(Context context, String type, String category,
                                         String event, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        get(context, query("gaon/aggregated/", "type", type, "category", category, "event", event),
                listener, errorListener);
    }

    /**
     * idolId is a String here, put in the query as it is.
     */
    public static void getGaonHistory(Context context, String idolId, String type, String category,
                                      String event, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        get(context, query("gaon/history/", "idol", idolId, "type", type, "category", category,
                "event", event), listener, errorListener);
    }

    // ---------------------------------------------------------------- notices, events, help

    public static void getNotices(Context context, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        get(context, "notices/", listener, errorListener);
    }

    /**
     * Only the notice ids, used for marking rows read.
     */
    public static void getNoticesIdList(Context context, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        get(context, "notices/ids/", listener, errorListener);
    }

    /**
     * A plain GET of events/.
     */
    public static void getEventList(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "events/", listener, errorListener);
    }

    /**
     * Only the event ids.
     */
    public static void getEventIdList(Context context, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        get(context, "events/ids/", listener, errorListener);
    }

    /**
     * A plain GET of faqs/.
     */
    public static void getFaqs(Context context, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        get(context, "faqs/", listener, errorListener);
    }

    /**
     * The user's 1:1 inquiries.
     */
    public static void getInquiries(Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, "inquiries/", listener, errorListener);
    }

    /**
     * Sends a new inquiry.
     */
    public static void doInquiry(Context context, String content,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        // The text is the only field sent.
        post(context, "inquiries/", body("content", content), listener, errorListener);
    }

    /**
     * lgcode is the idol's code and offset pages through the results.
     */
    public static void getLgUplusVod(Context context, String lgcode, int offset,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        get(context, query("lguplus/", "code", lgcode, "offset", offset), listener, errorListener);
    }

    // ---------------------------------------------------------------- schedules

    /** yearMonth "yyyyMM". */
    public static void getSchedules(Context context, int idolId, String yearMonth,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        get(context, query("schedules/", "idol", idolId, "yearmonth", yearMonth),
                listener, errorListener);
    }

    /**
     * idolIds is one string, not a list, so it is sent as text and not as a JSON array.
     */
    public static void writeSchedule(Context context, int groupId, String idolIds, String title,
                                     String category, String location, String lat, String lng,
                                     String url, String dtstart, int reminders, int allday,
                                     String extra, String keyword,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // The int fields (group, reminders, allday) are always present; the text fields are left
        // out when null.
        post(context, "schedules/", body("group_id", groupId, "idol_ids", idolIds,
                "title", title, "category", category, "location", location, "lat", lat,
                "lng", lng, "url", url, "dtstart", dtstart, "reminders", reminders,
                "allday", allday, "extra", extra, "keyword", keyword), listener, errorListener);
    }

    /**
     * The same fields as writeSchedule except keyword, sent as a PUT on the schedule's own path.
     */
    public static void editSchedule(Context context, int scheduleId, int groupId, String idolIds,
                                    String title, String category, String location, String lat,
                                    String lng, String url, String dtstart, int reminders,
                                    int allday, String extra,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // The path is built from the id, e.g. "schedules/42/".
        put(context, "schedules/" + scheduleId + "/", body("group_id", groupId,
                "idol_ids", idolIds, "title", title, "category", category,
                "location", location, "lat", lat, "lng", lng, "url", url, "dtstart", dtstart,
                "reminders", reminders, "allday", allday, "extra", extra),
                listener, errorListener);
    }

    /**
     * Deletes one schedule by id.
     */
    public static void deleteSchedule(Context context, int scheduleId,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // A DELETE with no body.
        delete(context, "schedules/" + scheduleId + "/", listener, errorListener);
    }

    /** vote: the user's answer to "going?" ("Y" or "N"). */
    public static void voteSchedule(Context context, int scheduleId, String vote,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // The vote goes to "schedules/" + id + "/vote/", e.g. "schedules/42/vote/".
        post(context, "schedules/" + scheduleId + "/vote/", body("vote", vote), listener, errorListener);
    }
}
