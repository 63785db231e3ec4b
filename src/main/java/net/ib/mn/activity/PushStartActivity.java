/*
 * Each create*Intent factory tags the intent with a target string, and some also attach the extras
 * that target needs. onCreate requires a signed-in account, starts MainActivity when none is
 * registered with IdolApplication, then maps the target to one screen and finishes. The schedule
 * target is the only one that waits on a server call: it returns early and finishes from
 * openSchedule's callbacks instead.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.idol.app.IdolApplication;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened from a push notification: puts the main screen below (when it is not there yet) and opens
 * the screen the push is about. Without a sign-in it goes to StartupActivity instead.
 */
public class PushStartActivity extends BaseActivity {

    /**
     * Key of the target extra. onCreate compares the TARGET_ values with equals, and a missing or
     * unknown target opens nothing beyond the main screen.
     */
    private static final String EXTRA_TARGET = "push_target";
    private static final String TARGET_REPLY = "reply";
    private static final String TARGET_ARTICLE = "article";
    private static final String TARGET_FRIEND = "friend";
    private static final String TARGET_COUPON = "coupon";
    private static final String TARGET_SCHEDULE = "schedule";

    /**
     * Private, so that each intent is built by a public factory that adds its target's extras.
     */
    private static Intent createIntent(Context context, String target) {
        Intent intent = new Intent(context, PushStartActivity.class);
        intent.putExtra(EXTRA_TARGET, target);
        return intent;
    }

    /** An answer to the user's inquiry. */
    public static Intent createReplyIntent(Context context) {
        return createIntent(context, TARGET_REPLY);
    }

    /** A comment on an article. */
    public static Intent createArticleIntent(Context context, ArticleModel article) {
        Intent intent = createIntent(context, TARGET_ARTICLE);
        intent.putExtra("article", article);
        return intent;
    }

    /** Hearts or a request from a friend. */
    public static Intent createFriendIntent(Context context) {
        return createIntent(context, TARGET_FRIEND);
    }

    public static Intent createCouponIntent(Context context) {
        return createIntent(context, TARGET_COUPON);
    }

    /** A new schedule of an idol. */
    public static Intent createScheduleIntent(Context context, int idolId) {
        Intent intent = createIntent(context, TARGET_SCHEDULE);
        intent.putExtra("idol_id", idolId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an account the push is dropped: StartupActivity opens instead of the target, and
        // MainActivity is not started.
        if (IdolAccount.getAccount(this) == null) {
            startActivity(new Intent(this, StartupActivity.class));
            finish();
            return;
        }
        if (IdolApplication.getInstance(this).getMainActivity() == null) {
            // Started before the target screen, so the target opens on top of the main screen.
            startActivity(MainActivity.createIntent(this, true));
        }

        String target = getIntent().getStringExtra(EXTRA_TARGET);
        if (TARGET_SCHEDULE.equals(target)) {
            // The id defaults to 0 when the extra is absent.
            openSchedule(getIntent().getIntExtra("idol_id", 0));
            // No finish here: openSchedule finishes once its request completes.
            return;
        }
        Intent intent = null;
        if (TARGET_REPLY.equals(target)) {
            intent = InquiryActivity.createIntent(this);
        } else if (TARGET_ARTICLE.equals(target)) {
            ArticleModel article = (ArticleModel) getIntent().getSerializableExtra("article");
            // An article push without its article opens no screen but still finishes.
            if (article != null) {
                intent = CommentActivity.createIntent(this, article, 0);
            }
        } else if (TARGET_FRIEND.equals(target)) {
            intent = new Intent(this, FriendsActivity.class);
        } else if (TARGET_COUPON.equals(target)) {
            intent = new Intent(this, MyCouponActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Every path except the schedule one ends here, so this screen does not stay in the back
        // stack.
        finish();
    }

    /**
     * The idol's community screen, on its schedule tab.
     */
    private void openSchedule(final int idolId) {
        // Fetches the idol list and searches it for idolId. If no idol matches, nothing opens, but
        // the screen still finishes.
        ApiResources.getIdols(this, null, null, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = IdolGson.createGson();
                JSONArray objects = response.optJSONArray("objects");
                // A reply without "objects" skips the loop and just finishes.
                for (int i = 0; objects != null && i < objects.length(); i++) {
                    IdolModel idol = gson.fromJson(objects.optJSONObject(i).toString(), IdolModel.class);
                    if (idol.getId() == idolId) {
                        startActivity(CommunityActivity.createPushIntent(PushStartActivity.this, idol, true));
                        break;
                    }
                }
                finish();
            }

            @Override
            protected void onSkipped(JSONObject response) {
                finish();
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                // Shows a generic message rather than the listener's error text, then finishes.
                Toast.makeText(PushStartActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
