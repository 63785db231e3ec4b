/*
 * Turns Firebase data messages into system notifications. onMessageReceived takes the "message"
 * entry and hands it to showNotification. That method parses it as JSON and picks an id and
 * channel, first from receiver_email and then from type. It also builds the title and text and
 * chooses the activity opened on tap. A JSONException stops parsing, but a notification is still
 * posted with whatever was set before it.
 */
package net.ib.mn.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kakao.friends.R;

import java.util.Map;
import java.util.Random;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.MainActivity;
import net.ib.mn.activity.PushStartActivity;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ArticleModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Fixed ids per category; notifying again with the same id replaces the earlier notification,
     * so each category keeps one on screen, and uncategorized pushes share id 1.
     */
    private final int noticeId = 999;
    private final int commentId = 10;
    private final int friendId = 20;
    private final int couponId = 30;
    private final int scheduleId = 40;
    private final int heartId = 50;

    /**
     * Drops messages whose data map is empty or has no message key.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if(data.size() == 0
                || data.get("message") == null) {
            return;
        }
        String push = data.get("message").toString();
        showNotification(push);
    }

    /**
     * Synchronized on the service, so overlapping messages build and post one at a time.
     */
    private synchronized void showNotification(String pushMessage) {

        IdolAccount account = IdolAccount.getAccount(getApplicationContext());
        if(account == null ) {
            return;
        }

        // Defaults that survive an early parse failure: a non-JSON payload shows as raw text with
        // a null title, id 1, and no tap action.
        int id = 1;
        String channel = "myloveidol_service";
        String title = null;
        // falls back to the raw push payload if parsing fails
        String message = pushMessage;
        PendingIntent pendingIntent = null;

        try {

            JSONObject jsonObject = new JSONObject(pushMessage);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The type branch below may overwrite this id and channel, so a coupon push sent from
            // the notice address still uses couponId.
            if( jsonObject.optString("receiver_email").equals("notice@service.example") ){
                id = noticeId;
                channel = "myloveidol_notice";
            }else if( jsonObject.optString("receiver_email").equals("heart@service.example") ){
                id = heartId;
                channel = "myloveidol_heart";
            }

            title = jsonObject.optString("title");
            if(TextUtils.isEmpty(title))  {
                title = getString(R.string.app_name);
            }

            // getString throws if type, a nickname, or message is missing, which jumps to the
            // catch with the title already set.
            if(jsonObject.getString("type").equals("f")) {
                String nickname = jsonObject.getString("user_nickname");
                message = String.format(getString(com.exodus.myloveidol.R.string.friend_request_format), nickname);
            } else if(jsonObject.getString("type").equals("c")) {
                String nickname = jsonObject.getString("nickname");
                message = String.format(getString(com.exodus.myloveidol.R.string.comment_push_format), nickname);
            } else {
                message = jsonObject.getString("message");
            }

            Intent notificationIntent = null;
            // 푸시 클릭했을 때 이동할 액티비티 지정
            // 푸시 종류(type)에 따라 이동하는 화면을 다르게 함

            if(jsonObject.getString("type").equals("reply")) { //답변 푸시
                notificationIntent = PushStartActivity.createReplyIntent(getApplicationContext());
            } else if(jsonObject.getString("type").equals("c")) { //article comment

                // Set before the article is parsed, so a missing article key still leaves the
                // comment id and channel.
                id = commentId;
                channel = "myloveidol_comment";

                JSONObject articleJson = jsonObject.getJSONObject("article");

                //created_at을 없앤 뒤 파싱
                articleJson.remove("created_at");

                ArticleModel articleModel = IdolGson.getInstance(true)
                        .fromJson(articleJson.toString(), ArticleModel.class);

                notificationIntent = PushStartActivity.createArticleIntent(getApplicationContext(), articleModel);

            } else if(jsonObject.getString("type").equals("heart")){ //친구 하트 관련

                id = friendId;
                channel = "myloveidol_friend";
                notificationIntent = PushStartActivity.createFriendIntent(getApplicationContext());

            } else if(jsonObject.getString("type").equals("coupon")){ //쿠폰 관련

                id = couponId;
                channel = "myloveidol_coupon";
                notificationIntent = PushStartActivity.createCouponIntent(getApplicationContext());

            } else if(jsonObject.getString("type").equals("schedule")){
                id = scheduleId;
                channel = "myloveidol_schedule";
                int idolId = jsonObject.getInt("idol_id");
                notificationIntent = PushStartActivity.createScheduleIntent(getApplicationContext(), idolId);
            } else {
                //(default) 메인으로 이동
                notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            }
            // Type f has no branch here and opens MainActivity; CLEAR_TOP with SINGLE_TOP reuses
            // an existing instance and closes activities above it.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationIntent.putExtra("push", true);
            // A random request code keeps each notification's PendingIntent distinct, so one
            // push's extras are not reused by another.
            Random r= new Random();
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), r.nextInt(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } catch (JSONException e ) {
        }

        // Reached after a JSONException too, so title and pendingIntent may still be null here.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Only Android O and later take the channel id; older releases use the builder without
        // one.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ){
            builder = new NotificationCompat.Builder(this, channel);
        } else {
            builder = new NotificationCompat.Builder( this );
        }

        builder.setContentIntent(pendingIntent).setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? com.exodus.myloveidol.R.drawable.ic_shadow : com.exodus.myloveidol.R.mipmap.ic_launcher)
                .setColor(ContextCompat.getColor(this, com.exodus.myloveidol.R.color.default_red))
                .setAutoCancel(true);

        // BigTextStyle repeats title and text so long messages can expand.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        notificationManager.notify(id, builder.build());
    }

}
