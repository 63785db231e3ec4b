/*
 * Runs a full-screen lock screen with three thumbnails (still images or looping muted videos), a
 * clock, rotating local backgrounds and a slide-to-unlock control. onCreate binds views, puts the
 * window over the keyguard and asks the server for thumbnail URLs. When that fails, it uses copies
 * saved under filesDir/lockscreen. The member unregisterCurrentActivity restarts the clock,
 * playback and background rotation, and handleScreenOff pauses them; handleScreenOff is driven by
 * a SCREEN_OFF receiver and by onStop. clockHandler ticks every second, backgroundHandler advances
 * backgrounds, and finishAndRelease clears both and releases the players before finishing.
 */
package net.ib.mn.activity

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.felipecsl.gifimageview.library.GifImageView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.nostra13.universalimageloader.cache.disc.DiskCache
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar

import net.ib.mn.account.IdolAccount
import net.ib.mn.model.ConfigModel
import net.ib.mn.remote.ApiResources
import net.ib.mn.remote.InputStreamVolleyRequest
import net.ib.mn.utils.LockScreenManager
import net.ib.mn.utils.Util
import net.ib.mn.view.SquareCircleImageView
import net.ib.mn.view.SquareImageView

import org.json.JSONException
import org.json.JSONObject

import com.exodus.myloveidol.R

class LockScreenActivity : BaseActivity() {

    /**
     * Created in onStart and unregistered in onStop, so each start/stop pair registers exactly one
     * receiver instance.
     */
    private lateinit var onOffReceiver: BroadcastReceiver
    /**
     * Set by handleScreenOff and cleared by the resume path. showThumbnail checks it, so a video
     * that finishes downloading while the screen is off is prepared but not started.
     */
    private var screenOff: Boolean = false
    /**
     * Ever-growing counter. The shown background is backgrounds[bgCount % size]; for example,
     * bgCount 4 with 3 backgrounds shows index 1.
     */
    private var bgCount: Int = 0
    /**
     * Carries the delayed call that advances to the next background. It also carries the empty
     * message 0, which the resume path checks with hasMessages(0) before starting another
     * rotation.
     */
    private var backgroundHandler: Handler? = null
    /**
     * How long each still background stays up before the next one, used only when more than one
     * background exists.
     */
    private val backgroundDelay = 4000L // ms
    private var resumed: Boolean = false
    private lateinit var imageLoader: ImageLoader // ImageLoader with file cache

    private lateinit var topImage1: SquareImageView
    private lateinit var topImage2: SquareImageView
    private lateinit var topImage3: SquareImageView
    private lateinit var playerView1: PlayerView
    private lateinit var playerView2: PlayerView
    private lateinit var playerView3: PlayerView
    private lateinit var bgGif1: GifImageView
    private lateinit var bgGif2: GifImageView
    private lateinit var switcher: ViewSwitcher
    private lateinit var timeText: TextView
    private lateinit var dateText: TextView
    private lateinit var slideView: View
    private lateinit var slideImage: SquareCircleImageView
    private lateinit var slideStartView: View
    private lateinit var slideEndLayout: FrameLayout
    /**
     * Raw X of the finger at ACTION_DOWN; the slider moves by the difference between the current
     * raw X and this value.
     */
    private var touchStartRawX = 0F
    /**
     * Resting X of the slider, captured only on the first touch while slideReady is true. Later
     * drags and the spring-back animation all return to this origin.
     */
    private var slideStartX = 0F
    private var touchActive = false
    private var heartIcon: ImageView? = null
    private var heartText: TextView? = null
    lateinit private var rootView: ViewGroup
    private var clockHandler: Handler? = null
    private var slideReady = true
    /**
     * File paths of the stored backgrounds, read with FileInputStream. Null or empty means none
     * are set, which lets the first server thumbnail be used as the background instead.
     */
    private var backgrounds: ArrayList<String>? = null
    /**
     * Created lazily by loadVideo on the first download and stopped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    companion object {
        /**
         * Current instance, set in onCreate and cleared in onDestroy.
         */
        private var activity: LockScreenActivity? = null
        fun getInstance(): LockScreenActivity? { return activity }
        /**
         * Returns the same value as getInstance. Unqualified calls inside the class resolve to the
         * instance method of the same name instead, because the instance receiver is closer than
         * the companion.
         */
        fun unregisterCurrentActivity() = getInstance()
        /**
         * Set true in onStart and false in onPause, onDestroy and at the end of onCreate;
         * isRunning reports it.
         */
        private var visible = false
        fun setVisible(b: Boolean) {
            visible = b
        }
        fun isRunning() : Boolean {
            return visible
        }
        private var started = false
    }

    /**
     * Registers a screen-off receiver so playback and timers pause as soon as the display turns
     * off, even while the activity stays started.
     */
    override fun onStart() {
        Util.log("************************* LockScreenActivity onStart")
        visible = true
        started = true

        onOffReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action.equals(Intent.ACTION_SCREEN_OFF)) {
                    handleScreenOff()
                }
            }
        }
        registerReceiver(onOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        super.onStart()
    }

    override fun onResume() {
        Util.log("************************* LockScreenActivity onResume")
        // Resolves to the instance method below, which restarts the clock, video playback and
        // background rotation.
        unregisterCurrentActivity()
        super.onResume()
    }

    override fun onPause() {
        started = false
        visible = false
        Util.log("************************* LockScreenActivity onPause")
        super.onPause()
    }

    override fun onStop() {
        Util.log("************************* LockScreenActivity onStop screenOn:" +  isScreenOn())
        // Pairs with the registration in onStart. handleScreenOff then pauses clock, players and
        // background timers.
        unregisterReceiver(onOffReceiver)
        handleScreenOff()
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // onUserLeaveHint fires when the user leaves by choice, for example with Home, so the lock
        // screen finishes and releases its players instead of staying behind.
        finishAndRelease()
    }

    override fun onDestroy() {
        // Clearing the static reference makes getInstance return null once this instance is gone.
        activity = null
        Util.log("************************* LockScreenActivity onDestroy")
        visible = false
        // Stops the download queue before the players are released.
        requestQueue?.stop()
        // Any exception from releasing is only printed, so super.onDestroy still runs.
        try {
            playerView1.player?.release()
            playerView2.player?.release()
            playerView3.player?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Resume path, called from onResume and from onCreate when the screen is on. It restarts the
     * one-second clock, sets all attached players to play when ready and schedules the background
     * check below. Outside preview mode it also re-applies the over-keyguard window flags.
     */
    fun unregisterCurrentActivity() {
        resumed = true
        screenOff = false
        updateClock()
        playerView1.player?.setPlayWhenReady(true)
        playerView2.player?.setPlayWhenReady(true)
        playerView3.player?.setPlayWhenReady(true)
        // Deferred with post. If a background timer is already queued it leaves that timer alone;
        // otherwise it reloads the list and starts the rotation.
        playerView1.post {
            // 이미 타이머가 실행되고 있으면 리턴한다.
            if (backgroundHandler?.hasMessages(0) == true) return@post

            // Reloaded each time, so a change to the stored list is picked up on the next resume.
            backgrounds = LockScreenManager.getBackgrounds(this)
            if (LockScreenManager.getBackgroundCount(this) > 0) {
                bgGif1.post {
                    showNextBackground2()
                }
            }
        }
        if (!intent.getBooleanExtra("preview", false)) {
            showOverLockscreen()
        }
    }

    /**
     * Pause path for screen-off and onStop. It marks screenOff, cancels clock ticks and pauses the
     * players without releasing them. It then calls c() on each GIF view, including the
     * single-background view, and drops any queued background advance, so rotation restarts only
     * through the resume path.
     */
    fun handleScreenOff() {
        Util.log("*** onScreenOff")
        screenOff = true
        stopClockUpdates()
        playerView1.player?.setPlayWhenReady(false)
        playerView2.player?.setPlayWhenReady(false)
        playerView3.player?.setPlayWhenReady(false)
        bgGif1.c()
        bgGif2.c()
        rootView.findViewById<GifImageView>(R.id.lockscreen_bg_single)?.c()
        backgroundHandler?.removeCallbacksAndMessages(null)
        backgroundHandler?.removeMessages(0)
    }

    /**
     * Empty override, so Back does not close the lock screen. The slide control and
     * onUserLeaveHint call finishAndRelease instead.
     */
    override fun onBackPressed() {
        // Prevent back button
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        ConfigModel.getInstance(this)
        super.onCreate(savedInstanceState)
        activity = this
        // Both Handlers are created on the main thread here, so the clock and background callbacks
        // run on the UI thread.
        this.clockHandler = Handler()
        this.backgroundHandler =        Handler()

        this.imageLoader = createImageLoader()

        // Inflated without a parent so views can be bound before setContentView, which runs at the
        // end of onCreate.
        this.rootView =
            View.inflate(this, R.layout.activity_lockscreen, null) as ViewGroup
        bindViews(rootView)

        // Preview mode, chosen by the "preview" extra, shows the layout at once with a help dialog
        // and skips the keyguard flags. The normal path puts the window over the lock screen.
        if (intent.getBooleanExtra("preview", false)) {
            setContentView(rootView)
            Util.showMessageDialog(
                this, getString(R.string.lockscreen_preview),
                getString(R.string.lockscreen_preview_help_slide), View.OnClickListener { })
        } else {
            showOverLockscreen()
        }

        // Starts the rotation only when at least one background path is stored; posting to bgGif1
        // defers it until after the current message.
        backgrounds = LockScreenManager.getBackgrounds(this)
        if (backgrounds?.size ?: 0 > 0) {
            bgGif1.post {
                showNextBackground2()
            }
        }

        // Runs the resume path immediately when the screen is on; onResume runs it again later.
        if (isScreenOn()) {
            unregisterCurrentActivity()
        }

        // Show clock?
        if (!Util.getPreferenceBool(this, "lockscreen_show_clock", true)) {
            hideClock()
        } else {
            updateClock() // 1초씩 타이머를 돌리면서 시계를 갱신한다
        }

        // On devices with a navigation bar, the slider's bottom margin becomes 60dp to clear the
        // bar.
        if (Util.hasNavigationBar(this)) {
            val lp = slideView.layoutParams as RelativeLayout.LayoutParams
            lp.bottomMargin = Util.convertDpToPixel(this, 60F).toInt()
            slideView.layoutParams = lp
        }

        // Captured by the touch listener. It is true only while the slider sits snapped at the end
        // target, and it decides unlock on ACTION_UP.
        var slideReached = false
        // The slider follows the finger horizontally and snaps to slideEndLayout once within 60dp
        // of it. At 3x density the tolerance is 180px, so with slideEndX 900 any position from 720
        // to 1080 snaps to 900. Returning true consumes every event so the view keeps receiving
        // MOVE and UP.
        slideStartView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchActive = true
                    touchStartRawX = motionEvent.rawX
                    // slideReady flips to false after the first touch, so slideStartX keeps the
                    // original position for every later drag.
                    if (slideReady) {
                        slideStartX = view.x
                        slideReady = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    touchActive = false
                    if (slideReached) {
                        finishAndRelease()
                    } else {
                        // Not far enough to unlock: the slider animates back to its start over
                        // 200ms.
                        view.animate().x(slideStartX).setDuration(200).withLayer()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val slideEndX = slideEndLayout.x
                    val tolerance = Util.convertDpToPixel(this, 60F)

                    // Moves the slider only while the drag offset stays below slideEndX minus the
                    // tolerance.
                    if (touchActive && slideEndX - tolerance > motionEvent.rawX - touchStartRawX) {
                        view.x = slideStartX + (motionEvent.rawX - touchStartRawX)
                    }

                    if (view.x > slideEndX - tolerance && view.x < slideEndX + tolerance) {
                        view.x = slideEndX
                        slideReached = true
                    } else {
                        slideReached = false
                    }
                }
            }
            true
        }

        // Sends the id of account.most to the server. On success the first three URLs fill the top
        // slots and the fourth becomes the slider image. An unsuccessful reply, empty list,
        // network error or thrown exception falls back to locally saved thumbnails.
        try {
            val account = IdolAccount.getAccount(this)
            val most = account.most
            ApiResources.giveRewardHeart(
                this,
                most.id,
                Response.Listener<JSONObject> {
                    if (it.optBoolean("success")) {
                        val thumbnails = it.getJSONArray("objects")
                        // Copies every URL and pads the list to 12 by repeating the first one, so
                        // indices 0 to 3 exist even with a single result. For example, [a, b]
                        // becomes [a, b, a, a, ...].
                        if (thumbnails.length() > 0) {
                            val images = ArrayList<String>()
                            var part = 0
                            val height = thumbnails.length() - 1
                            if (height >= part) {
                                do {
                                    images.add(thumbnails.optString(part))
                                    part += 1
                                } while (part <= height)
                            }
                            while (images.size < 12) {
                                images.add(thumbnails.optString(0))
                            }

                            showThumbnail(images[0], 0, topImage1, playerView1)
                            showThumbnail(images[1], 1, topImage2, playerView2)
                            showThumbnail(images[2], 2, topImage3, playerView3)

                            try {
                                // 슬라이드 버튼 이미지
                                imageLoader.loadImage(images[3], object : ImageLoadingListener {
                                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                                        saveThumbnail(3, loadedImage)
                                        if (loadedImage != null) {
                                            val bm = makeCircleBitmap(loadedImage, Util.convertDpToPixel(this@LockScreenActivity, 55F).toInt())
                                            slideImage.setImageBitmap((bm))
                                        }
                                    }

                                    override fun onLoadingStarted(imageUri: String?, view: View?) {}

                                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}

                                    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
                                })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // Without stored backgrounds, the first thumbnail becomes the
                            // background under another file name. "x_m_mv.mp4" becomes
                            // "x_s_mv.jpg", and "x_s_st.jpg" becomes "x_o_st.jpg".
                            if (backgrounds == null || backgrounds?.size == 0) {
                                // 배경화면 설정 안한 경우
                                val background =
                                    if (images[0].endsWith(".mp4")) images[0].replace("m_mv.mp4", "s_mv.jpg")
                                    else images[0].replace("_s_st.jpg", "_o_st.jpg")
                                imageLoader.displayImage(background, bgGif1)
                            }

                            // TODO: 이걸 왜하지? 테스트 해보고 확인하자.
                            if (!isScreenOn()) {
                                // If the screen went off before this reply arrived, this pauses
                                // what showThumbnail just started.
                                handleScreenOff()
                            }
                        } else {
                            showThumbnails()
                        }
                    } else {
                        showThumbnails()
                    }
                },
                Response.ErrorListener {
                    showThumbnails()
                })
        } catch (e: Exception) {
            e.printStackTrace()
            showThumbnails()
        }

        setContentView(rootView)
        // visible stays false until onStart sets it.
        visible = false
    }

    /**
     * Puts the window over the keyguard. It calls setShowWhenLocked above API 26, adds the
     * show-when-locked and dismiss-keyguard flags on all versions, and adds a translucent status
     * bar from API 19. On API 26+, when the device is not locked with a credential, it also asks
     * the keyguard to dismiss, with overlayDismissCallback handling the outcome.
     */
    fun showOverLockscreen() {
        if (Build.VERSION.SDK_INT > 26) {
            this.setShowWhenLocked(true)
        }

        val window = this.window
        var flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 19) {
            flags = flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }

        val keyguardManager = this.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= 22 && !keyguardManager.isDeviceLocked && Build.VERSION.SDK_INT >= 26) {
            keyguardManager.requestDismissKeyguard(this, overlayDismissCallback())
        }

        window.addFlags(flags or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    fun bindViews(decorView: ViewGroup) {
        topImage1 = decorView.findViewById(R.id.lockscreen_top1)
        topImage2 = decorView.findViewById(R.id.lockscreen_top2)
        topImage3 = decorView.findViewById(R.id.lockscreen_top3)
        playerView1 = decorView.findViewById(R.id.lockscreen_playerview1)
        playerView2 = decorView.findViewById(R.id.lockscreen_playerview2)
        playerView3 = decorView.findViewById(R.id.lockscreen_playerview3)
        bgGif1 = decorView.findViewById(R.id.lockscreen_bg1)
        bgGif2 = decorView.findViewById(R.id.lockscreen_bg2)
        switcher = decorView.findViewById(R.id.switcher)
        timeText = decorView.findViewById(R.id.lockscreen_time)
        dateText = decorView.findViewById(R.id.lockscreen_date)
        slideView = decorView.findViewById(R.id.lockscreen_slide)
        slideImage = decorView.findViewById(R.id.lockscreen_slide_image)
        slideStartView = decorView.findViewById(R.id.lockscreen_slide_start)
        slideEndLayout = decorView.findViewById(R.id.lockscreen_slide_end)
        heartText = decorView.findViewById(R.id.lockscreen_heart)
        heartIcon = decorView.findViewById(R.id.heart_icon)
    }

    /**
     * Grants the lock-screen heart at most once per hour, outside preview mode. The last grant
     * time lives in the "heart" preferences under "get_heart_lockscreen". A grant at 10:00 sets
     * expiry 11:00, and only a later call asks the server. With no saved value, the default -1
     * gives an expiry of 3,599,999ms, which is already past.
     */
    fun fetchHeart() {
        // 잠금화면 프리보기에서는 받지않음
        if (intent.getBooleanExtra("preview", false)) return;
        val hearMillisPrefs = getSharedPreferences("heart", MODE_PRIVATE)
        val hearBoxInterval = 60 * 60 * 1000 // 1hour
        val lastTimeSend = hearMillisPrefs.getLong("get_heart_lockscreen", -1)
        val expireTime = lastTimeSend + hearBoxInterval
        val nowTime = System.currentTimeMillis()
        if (nowTime > expireTime) {
            ApiResources.provideLockScreenHeart(this, Response.Listener<JSONObject> { response ->
                try {
                    // The time is stored and the icon and "+N" text shown only when success is
                    // true and provide is "Y". get throws JSONException for a missing key, and
                    // that exception is ignored below.
                    if (response.get("success") == true && response.get("provide") == "Y") {
                        val currentTime = System.currentTimeMillis()
                        val heartiPrefsEdit = hearMillisPrefs.edit()
                        Util.log(">>>>" + currentTime)
                        heartiPrefsEdit.putLong("get_heart_lockscreen", currentTime)
                        heartiPrefsEdit.apply()
                        heartIcon?.visibility = View.VISIBLE
                        heartText?.text = "+" + response.get("heart").toString()
                    }
                } catch (ex: JSONException) { } },
                Response.ErrorListener {})
        } else {
            Util.log("cur->$nowTime exp->$expireTime")
        }
    }

    /**
     * Only logs, except on cancel, which calls the empty onBackPressed override.
     */
    private fun overlayDismissCallback(): KeyguardManager.KeyguardDismissCallback {
        return object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissCancelled() {
                Util.log("#### onDismissCancelled")
                onBackPressed()
            }
            override fun onDismissSucceeded() {
                Util.log("#### onDismissSucceeded")
            }
            override fun onDismissError() {
                Util.log("#### onDismissError")
            }
        }
    }

    /**
     * Stops and releases all three attached players, cancels clock and background timers, then
     * finishes. Called by a completed slide and by onUserLeaveHint.
     */
    fun finishAndRelease() {
        if (playerView1.player != null) {
            playerView1.player.stop()
            playerView1.player.release()
        }
        if (playerView2.player != null) {
            playerView2.player.stop()
            playerView2.player.release()
        }
        if (playerView3.player != null) {
            playerView3.player.stop()
            playerView3.player.release()
        }
        clockHandler?.removeCallbacksAndMessages(null)
        backgroundHandler?.removeCallbacksAndMessages(null)
        backgroundHandler?.removeMessages(0)
        finish()
    }

    fun hideClock() {
        // INVISIBLE hides the clock but keeps its layout space.
        timeText.visibility = View.INVISIBLE
        dateText.visibility = View.INVISIBLE
    }

    /**
     * Redraws time and date, then schedules itself again one second later on clockHandler;
     * stopClockUpdates and finishAndRelease break this loop. With the screen off it runs the pause
     * path instead. At 13:05 the 24-hour form is "13:05" and the 12-hour form "1:05"; at 00:30 the
     * 12-hour form shows "12:30".
     */
    fun updateClock() {
        // 화면이 켜져 있지 않으면 시계 갱신 중단 (TODO: ACTION_SCREEN_ON Broadcast 등록하여 갱신 시작 )
        if (!isScreenOn()) {
            handleScreenOff()
            return
        }

        val is24 = DateFormat.is24HourFormat(this)
        val now = Calendar.getInstance()

        val hour24 = now.get(Calendar.HOUR_OF_DAY)
        val hour12 = now.get(Calendar.HOUR)
        val minute = now.get(Calendar.MINUTE)

        var time = ""
        if (is24) {
            val minuteStr = String.format("%02d", minute)
            time = "$hour24:$minuteStr"
        } else {
            val h = if (hour12 == 0) 12 else hour12
            val minuteStr = String.format("%02d", minute)
            time = "$h:$minuteStr"
        }

        // Weekday name in the default locale, placed after the medium-format date.
        var sdf = SimpleDateFormat("EEEE")
        val dayOfWeek = sdf.format(now.time)
        val date = android.text.format.DateFormat.getMediumDateFormat(this).format(now.time)
        timeText.text = time
        dateText.text = "$date $dayOfWeek"

        clockHandler?.postDelayed({ updateClock() }, 1000)
    }

    fun stopClockUpdates() {
        clockHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * 썸네일(이미지 또는 동영상)을 보여준다
     */
    fun showThumbnail(url: String, index: Int,
                      imageView: SquareImageView, playerView: PlayerView) {
        // Chooses by URL suffix. A ".mp4" URL on API 19+ plays in the given PlayerView as a muted,
        // looping source built from loadVideo's local copy. Below API 19, a still image is shown
        // from the "s_mv.jpg" name instead. Any other URL hides and detaches the player and
        // deletes that slot's cached videos. It then loads the image and saves it as
        // thumb_<index>.png for the offline fallback.
        Util.log("*** showThumbnail $url $index")
        if (url.endsWith(".mp4")) {
            if (Build.VERSION.SDK_INT < 19) {
                // 동영상은 API 19 이상에서만 ExoPlayer로 구현, 미만에서는 그냥 static 이미지로 보여준다
                val thumbnail = url.replace("m_mv.mp4", "s_mv.jpg")
                imageLoader.displayImage(thumbnail, imageView)
            } else {
                playerView.visibility = View.VISIBLE
                playerView.useController = false

                val bandwidthMeter = DefaultBandwidthMeter()
                val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
                val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
                val loadControl = DefaultLoadControl()
                val bandwidthMeter2 = DefaultBandwidthMeter()
                val dataSourceFactory = DefaultDataSourceFactory(this, "myloveidol/1.0", bandwidthMeter2)
                val extractorsFactory = DefaultExtractorsFactory()

                // A player is created only when none is attached, so repeated calls re-prepare the
                // same instance.
                if (playerView.player == null) {
                    val renderersFactory = DefaultRenderersFactory(this)

                    val player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl)
                    player.volume = 0F
                    player.addVideoListener(object : VideoListener {
                        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

                        override fun onRenderedFirstFrame() {}
                    })
                    playerView.setPlayer(player)
                }

                loadVideo(index, url) {
                    try {
                        val uri = Uri.parse("file://" + it)
                        val videoSource = ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null)
                        val loopingSource = LoopingMediaSource(videoSource)
                        (playerView.player as SimpleExoPlayer).prepare(loopingSource)
                        // With the screen off, the video stays prepared but paused until the
                        // resume path sets play-when-ready.
                        if (!screenOff) {
                            playerView.player.setPlayWhenReady(true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            playerView.visibility = View.GONE
            playerView.setPlayer(null)
            deleteVideoCache(index)
            imageLoader.loadImage(url, object : ImageLoadingListener {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    saveThumbnail(index, loadedImage)
                    imageView.setImageBitmap(loadedImage)
                }

                override fun onLoadingStarted(imageUri: String?, view: View?) {}

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}

                override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            })
        }
    }

    /**
     * Shows backgrounds[bgCount % size]. One background uses the single view; several use the
     * ViewSwitcher's next view, and showNext flips to it. The whole file is read into memory and
     * its first six bytes are compared with the GIF signatures. For still images, with several
     * backgrounds, a callback 4000ms later increments bgCount and calls this again; GIFs advance
     * through their listener instead. Returns early when the screen is off or the list is empty.
     */
    fun showNextBackground2() {
        Util.log("*** showNextBackground " + bgCount)
        if (!isScreenOn()) {
            Util.log("*** screen is off")
            handleScreenOff()
            return
        }
        if (backgrounds == null || backgrounds!!.size == 0) {
            Util.log("*** bgs is empty")
            return
        }

        // 배경이 하나면 단일 뷰, 여러 개면 ViewSwitcher 의 다음 뷰에 표시
        val view: GifImageView?
        if (backgrounds!!.size == 1) {
            switcher.visibility = View.GONE
            view = findViewById(R.id.lockscreen_bg_single)
        } else {
            findViewById<View>(R.id.lockscreen_bg_single).visibility = View.GONE
            view = switcher.nextView as GifImageView
        }

        val path = backgrounds!![bgCount % backgrounds!!.size]
        // bgGif1 reports width 0 before layout, so 480px is used as the target width then.
        var width = bgGif1.width
        if (width == 0) {
            width = 480
        }

        val stream = FileInputStream(path)
        val available = stream.available()
        val bytes = ByteArray(available)
        stream.read(bytes)
        stream.close()

        // 파일 헤더로 GIF 여부 확인
        val header = Arrays.copyOf(bytes, Math.min(6, available))
        if (!Arrays.equals(header, "GIF87a".toByteArray()) && !Arrays.equals(header, "GIF89a".toByteArray())) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            if (options.outWidth > 0) {
                options.inJustDecodeBounds = false
                // Subsamples toward the view width. A 1440px image with width 480 gives 3, which
                // BitmapFactory rounds down to 2. An image narrower than the view gives 0, which
                // is treated as 1.
                options.inSampleSize = options.outWidth / width
                val bitmap = BitmapFactory.decodeFile(path, options)
                view?.setImageBitmap(bitmap)
                if (backgrounds!!.size > 1) {
                    Util.log("--- fade out-in")
                }
                switcher.showNext()
            }
            try {
                if (backgrounds!!.size > 1) {
                    // Clears earlier callbacks so only one advance is pending. It then posts the
                    // next advance and sends message 0, which the resume path tests.
                    backgroundHandler?.removeCallbacksAndMessages(null)
                    backgroundHandler?.removeMessages(0)
                    backgroundHandler?.postDelayed({
                        bgCount += 1
                        Util.log("--- post timer fired. showNextBackground")
                        showNextBackground2()
                    }, backgroundDelay)
                    backgroundHandler?.sendEmptyMessage(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Util.log("FILE is GIF")
            if (view == null || !view.b()) {
                view?.setBytes(bytes)
                view?.a()
                // Listener body: with the screen off it runs the pause path. Otherwise, with
                // several backgrounds, it calls c() on both switcher views, increments bgCount and
                // shows the next background on the UI thread.
                view?.setOnLastFramePlayListener(object : GifImageView.d {
                    override fun a() {
                        if (!isScreenOn()) {
                            handleScreenOff()
                        } else {
                            if (backgrounds!!.size > 1) {
                                bgGif1.c()
                                bgGif2.c()
                                bgCount += 1
                                runOnUiThread {
                                    Util.log("*** GIF lastframe. showNextBackground()")
                                    showNextBackground2()
                                }
                            }
                        }
                    }
                })
            }
            if (backgrounds!!.size > 1) {
                Util.log("--- fade out-in")
                switcher.showNext()
            }
        }
    }

    /**
     * Uses the app-wide ImageLoader singleton and initializes it only if that has not happened
     * yet, so the first configuration wins. Images are cached in memory and in cacheDir, where
     * entries older than 24*60*60 = 86,400 seconds count as expired. LIFO ordering loads the
     * latest requests first.
     */
    private fun createImageLoader(): ImageLoader {
        val options = DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).resetViewBeforeLoading(true).build()
        val config = ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).diskCache(
            LimitedAgeDiskCache(this.cacheDir, 24 * 60 * 60L) as DiskCache?).tasksProcessingOrder(QueueProcessingType.LIFO).build()

        val imageLoader = ImageLoader.getInstance()
        val imageLoader2 = ImageLoader.getInstance()
        if (!imageLoader2.isInited()) {
            imageLoader.init(config)
        }
        return imageLoader
    }

    /**
     * 저장된 썸네일을 보여준다
     */
    private fun loadLocalThumbnails() {

        // Offline fallback for the three top slots. A cached video is replayed through
        // showThumbnail; otherwise the saved thumb_<n>.png is shown if present. The path loses its
        // slot prefix, so .../mp4/0_a.mp4 becomes .../mp4/a.mp4. loadVideo then rebuilds
        // "0_a.mp4", finds it and plays it without downloading.
        val file1 = getVideoPath(0)
        if (file1 != null) {
            showThumbnail("file://$file1", 0, topImage1, playerView1)
        } else {
            val thumb1 = loadThumbnail(0)
            if (thumb1 != null) topImage1.setImageBitmap(thumb1)
        }

        val file2 = getVideoPath(1)
        if (file2 != null) {
            showThumbnail("file://$file2", 1, topImage2, playerView2)
        } else {
            val thumb2 = loadThumbnail(1)
            if (thumb2 != null) topImage2.setImageBitmap(thumb2)
        }

        val file3 = getVideoPath(2)
        if (file3 != null) {
            showThumbnail("file://$file3", 2, topImage3, playerView3)
        } else {
            val thumb3 = loadThumbnail(2)
            if (thumb3 != null) topImage3.setImageBitmap(thumb3)
        }
    }

    private fun showThumbnails() {
        loadLocalThumbnails()
    }

    /**
     * Overwrites files/lockscreen/thumb_<index>.png. PNG is lossless, so the quality value 100 has
     * no effect. A null bitmap or an IOException is only logged.
     */
    private fun saveThumbnail(index: Int, bitmap: Bitmap?) {
        if (bitmap == null) {
            Util.log("==== putCache $index bitmap is null")
            return
        }
        var dir = File(this.filesDir.absolutePath + "/lockscreen")
        if (!dir.exists()) dir.mkdir()

        val path = dir.absolutePath + "/thumb_" + index + ".png"
        try {
            BufferedOutputStream(FileOutputStream(path, false)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the directory is missing; decodeFile also returns null when the file is
     * missing or cannot be decoded.
     */
    private fun loadThumbnail(index: Int): Bitmap? {
        var dir = File(this.filesDir.absolutePath + "/lockscreen")
        if (!dir.exists()) return null
        val path = dir.absolutePath + "/thumb_" + index + ".png"
        return BitmapFactory.decodeFile(path)
    }

    /**
     * Files are cached as "<index>_<last path segment>"; slot 1 with ".../abc_m_mv.mp4" gives
     * files/lockscreen/mp4/1_abc_m_mv.mp4. An existing file calls back at once. Otherwise older
     * videos for the slot are deleted and the URL is downloaded through the shared Volley queue.
     * On failure the error is printed and the callback never runs.
     */
    private fun loadVideo(index: Int, url: String, callback: (path: String) -> Unit) {
        var dirPath = this.filesDir.absolutePath + "/lockscreen/mp4"
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val filename = "${index}_" + url.substring(url.lastIndexOf('/') + 1)
        val path = dirPath + "/" + filename
        val videoFile = File(path)
        if (videoFile.exists()) {
            Util.log("Found in local storage: $path")
            callback(path)
        } else {
            deleteVideoCache(index)

            // Video 파일을 다운로드한다
            val request = InputStreamVolleyRequest(
                Request.Method.GET,
                url,
                Response.Listener<ByteArray> { source: ByteArray? ->
                    if (source != null) {
                        try {
                            // The callback runs only after the bytes are written, flushed and
                            // closed.
                            val output = BufferedOutputStream(FileOutputStream(videoFile))
                            output.write(source)
                            output.flush()
                            output.close()
                            Util.log("Downloaded to: $path")
                            callback(path)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                },
                Response.ErrorListener {
                    it?.printStackTrace()
                },
                null)

            // All downloads share one request queue.
            (requestQueue ?: Volley.newRequestQueue(this, HurlStack()).also { requestQueue = it }).add(request)
        }
    }

    /**
     * 이전 파일 캐쉬를 지운다 (일부 파일만)
     *
     */
    private fun deleteVideoCache(index: Int) {
        // Deletes each cached file whose whole name matches "<index>_*.mp4". With index 1,
        // "1_a.mp4" is removed but "11_a.mp4" is kept. A missing directory makes listFiles return
        // null, and nothing happens.
        val dirPath = this.filesDir.absolutePath + "/lockscreen/mp4"
        val list = File(dirPath).listFiles(FilenameFilter { dir, name ->
            return@FilenameFilter name.matches(Regex("${index}_.*\\.mp4"))
        })
        if (list != null) {
            for (f in list) {
                if (!f.delete()) {
                    Util.log("Can't remove " + f.absolutePath)
                } else {
                    Util.log(">>>> removed: " + f.absolutePath)
                }
            }
        }
    }

    /**
     * 저장된 동영상 파일의 경로를 인덱스 접두어를 뺀 형태로 돌려준다
     *
     */
    private fun getVideoPath(index: Int): String? {
        // Uses the same match as deleteVideoCache but takes the first listed file, whose order
        // listFiles does not define. It removes "/<index>_" from the path, which loadVideo later
        // puts back.
        val dirPath = this.filesDir.absolutePath + "/lockscreen/mp4"
        val list = File(dirPath).listFiles(FilenameFilter { dir, name ->
            return@FilenameFilter name.matches(Regex("${index}_.*\\.mp4"))
        })
        if (list != null && list.size > 0) {
            val f = list[0]
            return f.absolutePath.replace("/${index}_", "/")
        }
        return null
    }

    private fun isScreenOn(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Uses isScreenOn below API 20 and isInteractive from API 20.
        return (Build.VERSION.SDK_INT < 20 && pm.isScreenOn()
                || Build.VERSION.SDK_INT >= 20 && pm.isInteractive())
    }

    /**
     * Builds a radius-by-radius icon: the input is center-cropped to a square and scaled to
     * radius. It is then masked to a circle of radius/2 minus border and drawn over a full white
     * disc, leaving a white edge. A 200x300 input crops to 200x200 from y=50; at 3x density,
     * radius is 165 and border 7.
     */
    private fun makeCircleBitmap(input: Bitmap, radius: Int): Bitmap {
        // Create the output bitmap
        val output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888)
        val border = Util.convertDpToPixel(this, 2.5f).toInt()

        // Crop bitmap
        var source = input
        if (source.width != source.height) {
            val min = Math.min(source.width, source.height)
            // max is read from input, which here has the same size as source.
            val max = Math.max(input.width, input.height)
            val offset = (max - min) / 2
            if (source.width > source.height) {
                source = Bitmap.createBitmap(source, offset, 0, min, min)
            } else {
                source = Bitmap.createBitmap(source, 0, offset, min, min)
            }
        }
        // Convert bitmap to desired size
        source = Bitmap.createScaledBitmap(source, radius, radius, true)

        // Initialize canvas
        val canvas = Canvas(output)

        val paint = Paint()
        paint.color = Color.WHITE
        val center = (radius / 2).toFloat()
        canvas.drawCircle(center, center, center, paint)

        // Rounded bitmap
        val roundedBitmap = Bitmap.createBitmap(
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas2 = Canvas(roundedBitmap)
        val paint2 =
            Paint(Paint.ANTI_ALIAS_FLAG)
        paint2.color = Color.BLACK
        canvas2.drawCircle(
            (roundedBitmap.width / 2).toFloat(), (roundedBitmap.height / 2).toFloat(),
            (radius / 2 - border).toFloat(), paint2
        )
        // SRC_IN keeps source pixels only where the black circle was drawn, clipping the image to
        // that circle.
        paint2.setXfermode(
            PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN
            )
        )
        // The image is drawn shifted by border pixels inside its square before being composited
        // over the white disc.
        canvas2.drawBitmap(source, border.toFloat(), border.toFloat(), paint2)

        // Set color
        val paint3 =
            Paint(Paint.ANTI_ALIAS_FLAG)
        paint3.color = ContextCompat.getColor(this, R.color.white)
        paint3.alpha = 255
        // Draw
        canvas.drawBitmap(roundedBitmap, 0f, 0f, paint3)
        return output

    }

}
