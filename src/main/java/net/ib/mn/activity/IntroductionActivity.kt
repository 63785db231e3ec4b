/*
 * Shows an introduction screen: it asks the server for an intro message and a video id, puts the
 * message in the text view, then starts the embedded YouTube player on that video. Data flows from
 * loadIntroduction's success callback into the videoId field and then into initPlayer, whose init
 * callback reads videoId, so the field must be set before initPlayer runs. Every exit path (close
 * button, server reply without success, request error, video end) goes through
 * unregisterCurrentActivity, so the caller always gets RESULT_OK.
 */
package net.ib.mn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.volley.VolleyError
import com.exodus.myloveidol.R
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import net.ib.mn.remote.ApiResources
import net.ib.mn.remote.RobustErrorListener
import net.ib.mn.remote.RobustListener
import net.ib.mn.utils.Util
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

class IntroductionActivity : BaseActivity() {
    private var playerFragment: YouTubePlayerSupportFragment? = null
    private var videoId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        Util.initialize(this)

        val actionBar = supportActionBar
        actionBar!!.hide()

        val btnClose = findViewById<Button>(R.id.btnClose)
        btnClose!!.setOnClickListener { unregisterCurrentActivity() }

        loadIntroduction(this)
    }


    /**
     * Runs only when the activity handles orientation changes itself instead of being recreated,
     * which lets the player keep playing across rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Hide the intro text in landscape so the player gets the full screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val tvMessaeg = findViewById<TextView>(R.id.message)
            tvMessaeg!!.visibility = View.GONE
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val tvMessfage = findViewById<TextView>(R.id.message)
            tvMessfage!!.visibility = View.VISIBLE
        }
    }

    /**
     * Shared exit for every way the screen can end, so callers cannot tell a finished video from a
     * failed load by the result code.
     */
    private fun unregisterCurrentActivity() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun loadIntroduction(context: Context) {
        // The cast needs a BaseActivity as context; onCreate passes the activity itself.
        ApiResources.getIntroduction(context, object : RobustListener(context as BaseActivity) {
            override fun onSuccess(response: JSONObject) {
                // A reply without a true success flag closes the screen at once instead of showing
                // an empty intro.
                if (response.optBoolean("success")) {
                    try {
                        val intro_message_args = response.optJSONArray("intro_message_args")
                        if (intro_message_args != null && intro_message_args.length() > 0) {
                            val message = findViewById<TextView>(R.id.message)
                            // Only the first argument fills the template: with intro_message "Join
                            // %s fans" and args [1234567] in a US locale, the number is grouped to
                            // "1,234,567" and the text reads "Join 1,234,567 fans".
                            message!!.text = String.format(
                                response.optString("intro_message"),
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(
                                    (intro_message_args.get(0).toString() + "").toLong()
                                )
                            )
                        } else {
                            val message = findViewById<TextView>(R.id.message)
                            message!!.text = response.optString("intro_message")
                        }
                        // Stored in a field because the player's init callback reads it later;
                        // initPlayer is called only after this assignment.
                        videoId = response.optString("video_id")
                        initPlayer()
                    } catch (e: JSONException) {
                    }

                } else {
                    unregisterCurrentActivity()
                }
            }
        }, object : RobustErrorListener(this) {
            override fun onErrorResponse(error: VolleyError, msg: String) {
                unregisterCurrentActivity()
            }
        })
    }

    private fun initPlayer() {
        // Uses the fragment already declared in the layout rather than adding a new one.
        playerFragment =
            supportFragmentManager.findFragmentById(R.id.playerView) as YouTubePlayerSupportFragment
        playerFragment?.initialize(
            "YOUR_YOUTUBE_API_KEY",
            object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(
                    provider: YouTubePlayer.Provider,
                    player: YouTubePlayer,
                    wasRestored: Boolean
                ) {
                    // A restored player keeps its earlier video and position, so loading and the
                    // state listener are set only on a fresh start.
                    if (!wasRestored) {
                        player.loadVideo(videoId)
                        // Chromeless style hides the player controls, so the viewer cannot seek or
                        // skip and the end of the video is what closes the screen.
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)

                        player.setPlayerStateChangeListener(object :
                            YouTubePlayer.PlayerStateChangeListener {
                            override fun onAdStarted() {
                            }

                            override fun onLoaded(videoId: String) {
                            }

                            override fun onVideoStarted() {
                            }

                            override fun onLoading() {
                            }

                            // The only player event that ends the activity; other events are
                            // ignored.
                            override fun onVideoEnded() {
                                unregisterCurrentActivity()
                            }

                            override fun onError(error: YouTubePlayer.ErrorReason) {
                                Util.log("ERORORORORO: $error")
                            }
                        })
                    }
                }

                // A failed init is only logged, so the screen stays open with the message until
                // the user presses close.
                override fun onInitializationFailure(
                    provider: YouTubePlayer.Provider,
                    youTubeInitializationResult: YouTubeInitializationResult
                ) {
                    Util.log("Youtube Player View initialization failed")
                }
            })
    }

    companion object {
        /**
         * JvmStatic lets Java callers use IntroductionActivity.createIntent directly rather than
         * going through Companion.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, IntroductionActivity::class.java)
        }
    }
}
