/*
 * Shared base for the app's screens. onCreate applies the configuration, builds three muted
 * ExoPlayer instances on API 19 and up, styles the action bar and status bar, starts Crashlytics
 * and reports the screen to Firebase Analytics. Each player's first rendered frame is announced as
 * a local "start_rendering" broadcast carrying its index, and onDestroy releases the players.
 * onResume registers the activity with CurrentActivityTracker, and onPause and onDestroy clear
 * that entry. onStop closes the Util dialog unless the static shouldCloseOnStop flag was cleared
 * for that one stop. Subclasses also inherit alert helpers, a back-press relay to fragments and a
 * custom action bar title view.
 */
package net.ib.mn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionBarContainer;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.activity.tracker.CurrentActivityTracker;
import com.crashlytics.android.Crashlytics;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;

public class BaseActivity extends AppCompatActivity {

	/**
	 * True from onStart until onStop; read through isStarted() to tell whether the activity is
	 * currently between those two callbacks.
	 */
	private boolean isStarted;
	/**
	 * Created in onCreate only on API 19 and above, so they stay null on older devices; onDestroy
	 * null-checks each one before releasing it.
	 */
	public SimpleExoPlayer firstVideoPlayer, secondVideoPlayer, thirdVideoPlayer;
	/**
	 * Filled by createPlayer for indexes 0, 1 and 2 respectively, each holding the listener
	 * attached to the matching player.
	 */
	public VideoListener firstVideoListener, secondVideoListener, thirdVideoListener;
	/**
	 * Static, so one value is shared by every activity in the process: clearing it makes the next
	 * onStop of any BaseActivity skip closing the Util dialog, and that onStop sets it back to
	 * true.
	 */
	public static boolean shouldCloseOnStop = true;

	/**
	 * Set by setAnalyticsScreen during onCreate and reassigned in logUiEvent.
	 */
	public FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Called again in onConfigurationChanged so the same adjustment is redone after rotation
        // and other configuration changes.
        Util.applyConfiguration(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			firstVideoPlayer = createPlayer(0);
			secondVideoPlayer = createPlayer(1);
			thirdVideoPlayer = createPlayer(2);
		}

        // Set up action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Elevation
			actionBar.setElevation(0);
			// Logo
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setLogo(R.drawable.header_logo);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_border)));
			// Back button
			if (!isTaskRoot() && !(this instanceof MainActivity)) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}

			// Reaches the support action bar's private container and toolbar by their field names
			// to set the start inset next to the navigation icon to zero; if a field is absent or
			// inaccessible the exception is printed and the bar keeps its default insets.
			try {
				/**
				 * actionbar 아이콘 양쪽 padding 제거.
				 */
				Field fieldContainerView = actionBar.getClass().getDeclaredField("mContainerView");
				fieldContainerView.setAccessible(true);

				ActionBarContainer containerView = (ActionBarContainer) fieldContainerView.get(actionBar);

				Field fieldActionbarView = containerView.getClass().getDeclaredField("mActionBarView");
				fieldActionbarView.setAccessible(true);

				Toolbar toolbar = (Toolbar) fieldActionbarView.get(containerView);
				toolbar.setContentInsetStartWithNavigation(0);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

        // Crash reporting is started on every BaseActivity creation, after the action bar has been
        // styled.
        Fabric.with(this, new Crashlytics());
        setAnalyticsScreen();

		// On API 21 and above the window is set to draw its own status bar background with the
		// translucent flag cleared, which setStatusBarColor needs in order to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.default_red));
		}
	}

	/**
	 * Builds a player with adaptive track selection and default load control, mutes it with volume
	 * 0, and attaches a first-frame listener for the given index. The listener is stored in the
	 * matching field only for indexes 0 to 2; any other index still gets a listener on the player,
	 * but no field keeps it.
	 */
	public SimpleExoPlayer createPlayer(int index) {
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DefaultBandwidthMeter bandwidthMeter1 = new DefaultBandwidthMeter();
		TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		LoadControl loadControl = new DefaultLoadControl();
		SimpleExoPlayer simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);

		simpleExoPlayer.setVolume(0f);

		VideoListener videoListener = createFrameListener(index);

		if (index == 0) {
			firstVideoListener = videoListener;
		} else if (index == 1) {
			secondVideoListener = videoListener;
		} else if (index == 2) {
			thirdVideoListener = videoListener;
		}

		simpleExoPlayer.addVideoListener(videoListener);
		return simpleExoPlayer;
	}

	/**
	 * The returned listener ignores size changes. On the first rendered frame it sends a local
	 * broadcast with action "start_rendering" and an int extra "index", so a receiver registered
	 * with LocalBroadcastManager can tell which player started, e.g. index 1 for
	 * secondVideoPlayer.
	 */
	public VideoListener createFrameListener(int index) {
		return new VideoListener() {
			@Override
			public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

			}

			@Override
			public void onRenderedFirstFrame() {
				Util.log("=== onRenderedFirstFrame " + index);
				Intent intent = new Intent("start_rendering");
				intent.putExtra("index", index);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        Util.applyConfiguration(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the tracker entry so a paused activity is not reported as the current one.
		unregisterCurrentActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Registers this activity as the current one each time it returns to the foreground.
        CurrentActivityTracker.setCurrentActivity(this);
	}

	@Override
	public void onBackPressed() {
		// The default handling runs first, so fragments implementing OnBackPressedListener are
		// notified afterwards, and only those still returned by getFragments at that point are
		// called.
		super.onBackPressed();

		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();

		// A null list is skipped, so no listener is called in that case.
		if (fragments != null) {
			for (Fragment _fragment : fragments) {
				if (_fragment instanceof OnBackPressedListener) {
					((OnBackPressedListener) _fragment).handleBackPressed();
				}
			}
		}
	}

    /**
     * Clears the tracker only while it still points at this activity; if another activity has
     * resumed and registered itself before this one is destroyed, that entry is left in place.
     */
    private void unregisterCurrentActivity() {
        Activity curr = CurrentActivityTracker.getCurrentActivity();
        if(curr != null && curr.equals(this)) {
            CurrentActivityTracker.setCurrentActivity(null);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The confirm button has no listener, so tapping it only dismisses the dialog.
	 */
	public void showAlert(String msg) {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
            .setMessage(msg)
            .setPositiveButton(R.string.confirm, null).show();
	}
	
	public void showMessage(String msg) { showAlert(msg); }

	/**
	 * Only the confirm button finishes the activity; dismissing the dialog another way leaves the
	 * activity open.
	 */
	public void showAlertAndFinish(String msg) {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
        .setMessage(msg)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isStarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.log("BaseActivity:::" + getClass().getName());

		// When the flag was cleared, this stop keeps the dialog open and resets the flag, so the
		// suppression lasts for exactly one onStop.
		if (shouldCloseOnStop) {
			Util.log("BaseActivity:::CLOSE");
			Util.closeDialog();
		} else {
			Util.log("BaseActivity:::NOT");
			shouldCloseOnStop = true;
		}

		isStarted = false;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCurrentActivity();
        // Players exist only on API 19 and above, hence the null checks; release frees the
        // resources each player holds.
        if (firstVideoPlayer != null) firstVideoPlayer.release();
        if (secondVideoPlayer != null) secondVideoPlayer.release();
        if (thirdVideoPlayer != null) thirdVideoPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1000, a short toast reports success only when exactly one result came
        // back and it is PERMISSION_GRANTED; any other outcome shows the failure message. Codes
        // other than 1000 and 100 go to the default handling.
        if(requestCode == 1000) {
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.msg_share_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.msg_share_fail), Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == 100) {

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Implemented by fragments that react after the activity's back handling; onBackPressed calls
	 * handleBackPressed on each attached fragment that implements it.
	 */
	public interface OnBackPressedListener {
		void handleBackPressed();
	}

    protected void onAccountLoaded(IdolAccount account) {
    }

	/**
	 * Firebase analytics
	 */
	protected void setAnalyticsScreen() {
		// The screen name is the runtime subclass name, so each activity reports itself, e.g.
		// ChangeInfoActivity rather than BaseActivity.
		analytics = FirebaseAnalytics.getInstance(this);
		analytics.setCurrentScreen(this, getClass().getSimpleName(), null);
	}

	/**
	 * Firebase analytics
	 */
	protected void logUiEvent(String event, String param) {
		// Logs an event named after the subclass and param: ChangePasswdActivity with param
		// "submit" logs "ChangePasswdActivity_submit" with ui_action set to event. It also
		// re-reports the current screen, and any exception is printed instead of thrown.
		try {
			analytics = FirebaseAnalytics.getInstance(this);
			analytics.setCurrentScreen(this, getClass().getSimpleName(), null);
			Bundle bundle = new Bundle();
			bundle.putString("ui_action", event);
			analytics.logEvent(getClass().getSimpleName() + "_" + param, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




    public void setTitleView(IdolModel idol, String user){
        final ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        idol.setLocalizedName(this);
        String name = idol.getName();

        View v = View.inflate(this, R.layout.view_title, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView group = (TextView) v.findViewById(R.id.group);
        TextView addtext = (TextView) v.findViewById(R.id.addtext);
        addtext.setVisibility(View.GONE); //기본은 gone
        // For type "S" in any case, the name is split at the first underscore: "Alpha_Beta_C"
        // shows "Alpha" as title and "Beta_C" as group, while a name without an underscore is
        // shown in full with the group hidden. Other types show the full name and no group.
        if (idol.getType().equalsIgnoreCase("S")){
            group.setVisibility(View.VISIBLE);
            title.setText(name.split("_")[0]);
            if (name.contains("_")) {
                group.setText(name.substring(name.indexOf("_") + 1));
            }else{
                group.setVisibility(View.GONE);
            }
        } else {
            group.setVisibility(View.GONE);
            title.setText(idol.getName());
        }

        // A non-null user is trimmed and shown before the title with " - " appended, e.g. " fan "
        // becomes "fan - "; when user is null the extra text stays hidden.
        if(user !=null) {
            addtext.setVisibility(View.VISIBLE);
            addtext.setText(user.trim() + " - ");
        }
        // The custom view is drawn in place of the standard title only once custom display is
        // enabled on the next line.
        actionBar.setCustomView(v, params);
        actionBar.setDisplayShowCustomEnabled(true);

    }
}
