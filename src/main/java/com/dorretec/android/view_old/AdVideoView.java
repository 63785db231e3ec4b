/*
 * Plays a streamed video ad inside a RelativeLayout that it adds to its ManVideoPlayer parent, and
 * reports playback and clicks by requesting tracking URLs. setData copies the ad JSON into fields
 * and sends the second-0 qsec ping. setupViews builds the surface, icons, skip badge and spinner,
 * then arms a five-second load timeout. Creating the surface calls prepare, and playback starts
 * only after both onPrepared and onVideoSizeChanged have fired. A progress Runnable, reposted
 * every 150 ms, then pings every fifth second, reveals the overlays and counts down the skip
 * badge. Completion, error, skip and timeout all end in dismiss, which detaches the view and
 * releases the player and bitmaps.
 */
package com.dorretec.android.view_old;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretec.android.listener.ManVideoPlayerErrorListener;
import com.dorretec.android.listener.ManVideoPlayerListener;
import com.dorretec.android.listener.ManVideoPlayerStartListener;
import com.dorretec.android.view.ManVideoPlayer;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class AdVideoView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
	private String logTag = "ManVideoPlayer";
    private final String moviePath = com.dorretec.android.device.AdRequestParams.serverUrl + "/movie.vod";

    // last action: 1 completed, 3 clicked, 4 incoming call
    private int actionState = -1;
    
    private boolean prepared = false;
    private MediaPlayer mediaPlayer = null;
    
    /**
     * Together with playerPrepared, this forms a two-part gate: playback starts only once both the
     * prepared callback and a non-zero video size have arrived. resetState clears both flags.
     */
    private boolean videoSizeReceived = false;
    private boolean playerPrepared = false;
    
    private com.dorretec.android.sensors.NetworkStatus adHelper = null;
    
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

	private Context context;
	private ManVideoPlayer player;

	private String adVersion = ""; // 광고 버전정보
	private String cmpNo = ""; // 단가 코드
	private String adsNo = ""; // 광고 곡 번호
	private String imgNo = ""; // 이미지 번호
	
	private String movieApi = "";  // 스트리밍동영상url
	private String clickApi = "";  // 클릭 측정 url
	private String randingUrl = ""; // 랜딩 URL
	private String impsApi = ""; // 임프레션 url
	private String spareText1 = "";
	private String spareText2 = "";
	
	private String tntApi = "";  // 테이크레이트 url
	private String qsecApi = "";  // 초당 재생 url
	private String csecApi = "";  // 초당 클릭 url
	private String clickActionType = ""; // 액션 방식
	private String iconUrl = ""; // 광고 썸네일 URL
	
	private String skipSecondsText = ""; // 몇초 후에 skip을 할 수 있는지 텍스트
	private boolean skipEnabled = false; // skip 버튼 활성화여부
	
	/**
	 * Recorded by onVideoSizeChanged. updateVideoSize reads the size from the MediaPlayer itself
	 * rather than from these fields.
	 */
	private int videoWidth;
	private int videoHeight;
	private boolean spareFlag1 = false;
	
	private int densityDpi = 0;
	/**
	 * Layout mode read by updateVideoSize: 0 is 4:3 letterbox, 1 is 16:9 letterbox, 2 is full
	 * view, 3 is native size, and any other value gives a 0x0 surface. startPlayback applies the
	 * current value.
	 */
	private int videoMode = 1;
	
	private int orientation = 1;
	/**
	 * Set by startPlayback. It stops a later size-change callback from calling start a second
	 * time.
	 */
	private boolean videoStarted = false;
	private ImageView iconImageView = null;
	private Drawable iconDrawable = null;
	private TextView spareTextView1 = null;	
	private boolean spareFlag2 = false;
	private ImageView spareImageView1 = null;
	private ImageView spareImageView2 = null;
	
	private ProgressBar loadingBar = null;
	
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the view. That
	 * means the view must be created on a thread with a Looper, normally the main thread, and the
	 * posted size updates run there.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Posts only the first progress tick. Later ticks are posted on surfaceView, which is why
	 * resetState removes progressTask from both queues.
	 */
	private Handler videoHandler = new Handler();
	
	//eventListener
	private ManVideoPlayerListener playerListener = null;
	private ManVideoPlayerErrorListener errorListener = null;
	private ManVideoPlayerStartListener startListener = null;
	private PhoneCallListener phoneListener = null;
	private TelephonyManager telephonyManager = null;
	
	// profile params
	private final String osType = "3";
	private String clickOption = "";
	private String spareText3 = "";
	private String spareText4 = "";
	private int spareInt1 = -1;
	private LinearLayout skipLayout = null;
	/**
	 * Set anew by each startPlayback. Only one copy stays queued because each tick removes pending
	 * callbacks before reposting itself.
	 */
	private Runnable progressTask = null;
	
	/**
	 * Parsed from skipSecondsText when playback starts. Zero selects the progress loop without a
	 * skip badge, and a positive value chooses the countdown loop.
	 */
	public int skipSeconds = 0;
	public int spareInt2 = -1;
	/**
	 * Holds the last second whose qsec ping was sent. The loop runs about six times a second, so
	 * without this check second 5 would be pinged several times.
	 */
	public int playedSeconds = 0;
	private String spareText5 = null;
	private String cachedUrl = null;
	private String spareText6 = "";
	private String spareText7 = "";
	private String appVersion = "";
	private String appName = "";
	private String osName = "Android OS";
	private String spareText8 = "";
	private String spareText9 = "";
	/**
	 * The duration rounded up to whole seconds, used for the final qsec ping on completion. For
	 * example, 15400 ms gives 16.
	 */
	private int durationSeconds = 0;
	/**
	 * Last buffering percentage reported by MediaPlayer. The load timeout reads it.
	 */
	private int bufferPercent = 0;
	/**
	 * Once true, event 7 and the duration callback are not sent again for this instance.
	 * resetState leaves it unchanged.
	 */
	boolean rewardSent = false;
	
	private Handler timeoutHandler = new Handler();
	
	boolean sampleMode = false;
	private String[] sampleVideoUrls = new String[]{"http://media.example/vod/20150520191821/1000/1000/",
			"http://media.example/vod/20150529134825/1000/1000/",
			"http://media.example/vod/20150615145529/1000/1000/"};
	int sampleIndex = 0;
	
	/**
	 * Only stores the context and player and parses the data; no child views exist until
	 * setupViews is called. setData reads the listeners from player, so player must be non-null.
	 */
	public AdVideoView(Context context, ManVideoPlayer player, JSONObject data) {
		super(context);
		this.context = context;
		this.player = player;
		
		this.adHelper = new com.dorretec.android.sensors.NetworkStatus(context);
		this.setData(data);
	}

	@Override
	protected void finalize() {
		releasePlayer();
		resetState();

		if(this.telephonyManager != null && this.phoneListener != null){
			this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE); 
		}
	}
	
	/**
	 * json data parsing 
	 * @param data
	 */
	public void setData(JSONObject data){
		try {
			// The listeners are copied from the player before parsing starts, so a parse failure
			// further down can still be reported as event -400.
			this.playerListener = this.player.gettManVideoPlayerListner();
			this.errorListener = this.player.getManVideoPlayerErrorListner();
			this.startListener = this.player.getManVideoPlayerStartListner();
			
			// getString throws JSONException when a key is missing. That jumps to the catch block,
			// leaving every later field at its previous value.
			this.adVersion = data.getString("version");
			this.cmpNo = data.getString("cmp_no");
			this.adsNo = data.getString("ads_no");
			this.imgNo = data.getString("img_no");
			this.movieApi = data.getString("movie_api");
			this.clickApi = data.getString("click_api");
			this.randingUrl = data.getString("randing_url");
			this.impsApi = data.getString("imps_api");
			this.tntApi = data.getString("tnt_api");
			this.qsecApi = data.getString("qsec_api");
			// Adds "&s_key=" plus a random UUID, so all qsec pings from this instance share one
			// key. For example, a base "Q" becomes "Q&s_key=<uuid>", and buildQsecUrl(0) then
			// gives "Q&s_key=<uuid>&sec=0". That second-0 ping is sent here, on a background
			// thread, before any view exists.
			this.qsecApi = this.qsecApi + this.getUniqueKey();
			if(this.qsecApi != null && this.qsecApi.length() > 0){
				String temp0 = buildQsecUrl(0);
				sendTrackingRequest(temp0, true);
			}
			this.csecApi = data.getString("csec_api");
			this.clickActionType = data.getString("click_action_type");
			this.skipSecondsText = data.getString("skip");
			
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			this.densityDpi = displayMetrics.densityDpi;
			
			this.clickOption = data.getString("click_option");
			// The icon size follows the screen density. Low, medium and high use small_icon,
			// exactly 320 uses big_icon, and 480, 640 and every unlisted density fall to hd_icon,
			// including in-between values such as 213 or 400.
			switch (this.densityDpi) {
	        case DisplayMetrics.DENSITY_LOW:
	        	this.iconUrl = data.getString("small_icon");
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	this.iconUrl = data.getString("small_icon");
	            break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	this.iconUrl = data.getString("small_icon");
	            break;
	        case 320: //DisplayMetrics.DENSITY_XHIGH:
	        	this.iconUrl = data.getString("big_icon");
	            break;
	        case DisplayMetrics.DENSITY_XXHIGH:
	        	this.iconUrl = data.getString("hd_icon");
	            break;
	        case DisplayMetrics.DENSITY_XXXHIGH:
	        	this.iconUrl = data.getString("hd_icon");
	            break;
	        default:
	        	this.iconUrl = data.getString("hd_icon");
			}
			
			// Appends the display size in pixels to the stream URL. For example, a 1080x1920
			// portrait display adds "1080/1920", so the URL from the server is expected to end
			// with a slash.
			if(this.movieApi != null && this.movieApi.length() > 0){
				Display display = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if(display != null){
					int width = display.getWidth();
					int height = display.getHeight();
					
					this.movieApi = this.movieApi + width + "/" + height;
				}
			}
		}catch (Exception e) {
			if(this.playerListener != null){
				// -400 reports failed ad data parsing.
				this.playerListener.onEvent(this.player, -400);
			}
		}
	}

	/**
	 * A null argument is ignored, so the listener taken from the player in setData stays in place.
	 */
	public void setManVideoPlayerListner(ManVideoPlayerListener listener){
		if(listener != null){
			this.playerListener = listener;
		}
	}
	
	public void setManVideoPlayerErrorListner(ManVideoPlayerErrorListener listener){
		if(listener != null){
			this.errorListener = listener;
		}
	}
	
	/**
	 * Unlike the other two setters, this one accepts null, which switches off the onStart
	 * callback.
	 */
	public void setManVideoPlayerStartListner(ManVideoPlayerStartListener listener){
		this.startListener = listener;
	}
	
	/**
	 * create ad vidoe view ui
	 */
	@SuppressWarnings("deprecation")
	public void setupViews(){
		// Order matters. Views are built first, then attached to the player, which lets the
		// surface be created and triggers prepare. After that come the click handlers, the
		// call-state listener, the icon download and finally the 5-second timeout. setData must
		// already have set movieApi.
		try {
			RelativeLayout videoLayout = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			videoLayout.setLayoutParams(videoLayoutParams);
			videoLayout.setBackgroundColor(Color.BLACK);
			
			if(this.surfaceView != null){
				this.surfaceView = null;
			}
			this.surfaceView = new SurfaceView(this.context);
			RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			if(this.surfaceHolder != null){
				this.surfaceHolder = null;
			}
	        this.surfaceHolder = this.surfaceView.getHolder();
	        this.surfaceHolder.addCallback(AdVideoView.this);
	        // PUSH_BUFFERS was needed for MediaPlayer output on early platform versions. Newer
	        // versions ignore this setting.
	        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        this.surfaceView.setFocusable(true);
	        this.surfaceView.setFocusableInTouchMode(true);
	        this.surfaceView.requestFocus();

	        this.loadingBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyle);
	        RelativeLayout.LayoutParams loadingBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			loadingBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			RelativeLayout.LayoutParams adImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// getGapDensty returns raw pixels, not dp. The same margin is used for all three
			// overlays.
			adImageViewLayoutParams.bottomMargin = this.getGapDensty();
			
			this.iconImageView = new ImageView(this.context);
			this.iconImageView.setImageDrawable(this.getDefaultImage());
			// Hidden until the progress loop sees the playback position move past zero.
			this.iconImageView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams thumbnailImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			thumbnailImageLayoutParams.topMargin = this.getGapDensty();
			thumbnailImageLayoutParams.rightMargin = this.getGapDensty();
			
			this.spareImageView1 = new ImageView(this.context);
			this.spareImageView1.setImageDrawable(null);
			this.spareImageView1.setVisibility(View.GONE);
			this.spareImageView1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// iconDrawable is set only after loadImage has downloaded the icon, so taps
					// before that do nothing.
					if(iconDrawable != null){
						AdVideoView.this.handleClick();
						actionState = 3;
					}
				}
			});
		
			LinearLayout.LayoutParams countSkipLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			this.skipLayout = new LinearLayout(this.context);
			this.skipLayout.setLayoutParams(countSkipLayoutParams);
			// The badge starts with the count-5 image and stays hidden. The countdown loop
			// replaces the image on every tick.
			this.skipLayout.setBackgroundDrawable(this.getCountImage(5));
			this.skipLayout.setGravity(Gravity.CENTER);
			this.skipLayout.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams countSkipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			countSkipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			countSkipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			countSkipParams.bottomMargin = this.getGapDensty();
			countSkipParams.rightMargin = this.getGapDensty();
			
			RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			videoLayout.setGravity(Gravity.CENTER);
			// In a RelativeLayout, later children draw on top. The surface is at the bottom and
			// the loading spinner is above everything.
			this.addView(videoLayout);
			videoLayout.addView(this.surfaceView, surfaceViewLayoutParams);
			videoLayout.addView(this.iconImageView, adImageViewLayoutParams);
			videoLayout.addView(this.spareImageView1, thumbnailImageLayoutParams);
			videoLayout.addView(this.skipLayout, countSkipParams);
			videoLayout.addView(this.loadingBar, loadingBarLayoutParams);
			
			// Attaching to the player is what lets the SurfaceView's surface be created.
			// surfaceCreated then calls prepare.
			this.player.addView(this);
			
			this.iconImageView.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					AdVideoView.this.handleClick();
					player.actionState = 3;
				}
			});
			
			this.skipLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// skipEnabled is set only by the countdown loop once the current second
					// reaches skipSeconds. Taps before that are ignored. After that, event 2 is
					// sent before the view is dismissed.
					if(skipEnabled){
						if(playerListener != null && player != null){
							playerListener.onEvent(player, 2);
						}				
						AdVideoView.this.dismiss();
					}
				}
			});
			
			this.phoneListener = new PhoneCallListener();
			// Any exception during registration is swallowed. The ad then plays without call-state
			// tracking.
			try {
				telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
			}
			
			if(this.iconUrl != null && this.iconUrl.length() > 0){
				this.loadImage(this.iconUrl);
			}
			
			// 로딩 타임아웃 핸들러
			timeoutHandler.postDelayed(new Runnable() {
				public void run() {
					if(mediaPlayer != null && player != null){
						if(!mediaPlayer.isPlaying() && bufferPercent != 100){
							if(playerListener != null && player != null){
								playerListener.onEvent(player, -900);
							}
							dismiss();
						}
					}
				}
			}, 5000);			
		} catch (Exception e) {
			if(this.playerListener != null && this.player != null){
				// -1 reports a failure while building the views. The partly built view is then
				// dismissed.
				this.playerListener.onEvent(this.player, -1);
			}
			this.dismiss();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// dismiss removes the view, which triggers this callback, and then calls release itself.
		// So release runs twice on that path, and it relies on releasePlayer's null check.
		release();
		super.onDetachedFromWindow();
	}
	
   public void release() {
	  finalize();
	  recycleBitmaps();
    }
    
    /**
     * Recycled bitmaps cannot be drawn again. Only call this once the view is going away, since
     * the views still hold these drawables.
     */
    public void recycleBitmaps(){
		if(this.skipLayout != null){
			Drawable drawable = this.skipLayout.getBackground();
			if(drawable != null){
				if(drawable instanceof BitmapDrawable){
			        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			        if(bitmap != null){
			        	bitmap.recycle();
			        }
				}
				drawable.setCallback(null);
			}
		}
		
		if(this.iconImageView != null){
			this.recycleImage(this.iconImageView);
		}
		if(this.spareImageView1 != null){
			this.recycleImage(this.spareImageView1);
		}
    }
	
	private String getCachedUrl(){
		return cachedUrl;
	}
	
    @Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        if (surfaceHolder != null && mediaPlayer != null) {
        	mainHandler.post(new Runnable() {
                public void run() {
                    updateVideoSize();
                }
            });
        }
    }
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// A player is created only if none exists yet, so a surface that is recreated while a
    	// player is alive does not start a second prepare.
    	if(holder != null){
	    	if(mediaPlayer == null){
				prepare();
			}
    	}
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
    
	/*******************************************************************/
	/***** MediaPlayer.OnVideoSizeChangedListener Implementation *****/
	/*******************************************************************/
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	// MediaPlayer reports 0x0 when the size is not yet known or there is no video. Ignoring
    	// that keeps playback waiting for a real size.
    	if(width == 0 || height == 0){
            return;
    	}
    	
    	videoSizeReceived = true;
    	videoWidth = width;
    	videoHeight = height;
    	
    	// The two callbacks can arrive in either order. Whichever comes second starts playback,
    	// and videoStarted blocks any later size change from starting it again.
    	if(playerPrepared && videoSizeReceived){
    		if(!videoStarted){
    			startPlayback();
    		}
    	}
    }
    
	/*******************************************************************/
	/*********** MediaPlayer.OnPreparedListener Implementation *********/
	/*******************************************************************/
    @Override
    public void onPrepared(MediaPlayer mp) {
    	prepared = true;
    	playerPrepared = true;

    	// Same gate as in onVideoSizeChanged, for the case where the size arrived first.
    	if(playerPrepared && videoSizeReceived){
    		if(!videoStarted){
    			startPlayback();
    		}
    	}
    }

	/*******************************************************************/
	/******* MediaPlayer.OnCompletionListener Implementation ***********/
	/*******************************************************************/
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// Final sequence: mark the action as completed, send the last qsec ping at the rounded-up
    	// duration, report event 1, then tear the view down.
    	actionState = 1;
    	
    	sendTrackingRequest(buildQsecUrl(durationSeconds), true);
    	
		if(playerListener != null){
			playerListener.onEvent(player, 1);
		}
    	
    	dismiss();
	}
    
	/*******************************************************************/
	/******* MediaPlayer.OnErrorListener Implementation ***********/
	/*******************************************************************/
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// Returning false makes MediaPlayer also call onCompletion. So an error is followed by the
    	// completion ping, event 1 and a second dismiss.
    	if(errorListener != null){
    		errorListener.onError(mp, what, extra);
        }
    	
    	dismiss();
    	return false;
    }

    
	/*******************************************************************/
	/** MediaPlayer.OnBufferingUpdateListener Implementation ***/
	/*******************************************************************/
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercent = percent;

	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so none reach views beneath the ad. Clicks on the child image views
		// are still delivered to their own listeners.
		return true;
	}
	
	//프로세스를 종료하거나 다른 편집 작업을 할 때 호출해 주어야 함. 미디어 플레이어가 시스템 자원을 잡고 있다가 끝나면 다시 반납함.
    private void releasePlayer() {
        try {
           if (mediaPlayer != null) {
               mediaPlayer.reset();
               mediaPlayer.release();
               mediaPlayer = null;
           }
       }
       catch (Exception e) {
           e.printStackTrace();
       }
   }
    
    /**
     * On API 19 and above, this builds a hidden SubtitleController by reflection, with a null time
     * provider and listener. It sets the controller's private mHandler field to a Handler on the
     * calling thread and passes it to setSubtitleAnchor with a null anchor. Below 19, or if any
     * reflective step throws, a plain MediaPlayer is returned.
     */
    static MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT < 19) {
            return mp;
        }
        try {
            Class<?> cMediaTimeProvider = Class.forName( "android.media.MediaTimeProvider" );
            Class<?> cSubtitleController = Class.forName( "android.media.SubtitleController" );
            Class<?> iSubtitleControllerAnchor = Class.forName( "android.media.SubtitleController$Anchor" );
            Class<?> iSubtitleControllerListener = Class.forName( "android.media.SubtitleController$Listener" );

            Constructor constructor = cSubtitleController.getConstructor(new Class[]{Context.class, cMediaTimeProvider, iSubtitleControllerListener});

            Object subtitleInstance = constructor.newInstance(context, null, null);

            Field f = cSubtitleController.getDeclaredField("mHandler");
            f.setAccessible(true);
            try {
                f.set(subtitleInstance, new Handler());
            }
            catch (IllegalAccessException e) {
                return mp;
            }
            finally {
                // The finally block restores accessibility even when the IllegalAccessException
                // branch returns early.
                f.setAccessible(false);
            }
            Method setsubtitleanchor = mp.getClass().getMethod("setSubtitleAnchor", cSubtitleController, iSubtitleControllerAnchor);

            setsubtitleanchor.invoke(mp, subtitleInstance, null);
        } catch (Exception e) {}

        return mp;
    }
    
    
    /**
     * Clears counters, the size and prepared gates, and both queued copies of the progress task.
     * videoStarted and rewardSent are left as they are.
     */
    private void resetState() {
    	playedSeconds = 0;
    	durationSeconds = 0;
    	videoWidth = 0;
        videoHeight = 0;
        playerPrepared = false;
        videoSizeReceived = false;
        
        if(surfaceView != null){
        	surfaceView.removeCallbacks(progressTask);
        }
        if(videoHandler != null){
        	videoHandler.removeCallbacks(progressTask);
        }
    }
    
	@SuppressWarnings("deprecation")
	private void startPlayback(){
		if(startListener != null){
			startListener.onStart(this, 1);
		}
		if(this.loadingBar != null){
			this.loadingBar.setVisibility(View.GONE);
		}
		
		setVideoMode(this.videoMode);
		
		mediaPlayer.start();
		
		videoStarted = true;
		
		if(impsApi != null && impsApi.length() > 0){
			// The impression ping carries device and user parameters. The tnt ping is sent bare,
			// with sendInfo false.
			sendTrackingRequest(impsApi, true);
		}
		if(tntApi != null && tntApi.length() > 0){
			sendTrackingRequest(tntApi, false);
		}
		if(this.skipSecondsText != null && this.skipSecondsText.length() > 0){
			// skipSecondsText must be a decimal integer. Otherwise parseInt throws, after playback
			// has already started.
			this.skipSeconds = Integer.parseInt(this.skipSecondsText);
		}
		
		// For example, a 15400 ms duration gives temp 15.4, playDuration 15 and durationSeconds
		// 16. Periodic pings are sent only for seconds below playDuration, so that video is pinged
		// at 5 and 10, and completion then sends sec=16.
		double temp = this.mediaPlayer.getDuration() * 0.001;
		double temp2 = Math.ceil(temp);
		int playDuration = (int)Math.floor(temp);
		durationSeconds = (int)temp2 ;
		
		// 스킵버튼이 있는 전면 광고
		if(this.skipSeconds > 0){
			// Countdown loop for ads with a skip delay: it sends the one-time reward event, the
			// periodic pings, the overlay reveal and the badge updates.
			this.progressTask = new Runnable() {
				public void run() {
					if(mediaPlayer != null){
						try {
							int currentPos = mediaPlayer.getCurrentPosition();
							int curSecond = currentPos / 1000;
							
							// The first tick with a position past zero sends event 7 and the
							// duration in milliseconds, once per instance.
							if(!rewardSent && currentPos > 0){
					    		if(playerListener != null){
					    			playerListener.onEvent(player, 7);
					    			playerListener.onVideoDuration(player, mediaPlayer.getDuration());
					    		}
					        	rewardSent = true;
					        }
							
					    	// curSecond is floored milliseconds, so 5004 ms counts as second 5.
					    	// Because of playedSeconds, repeated ticks within second 5 send only
					    	// one ping.
					    	if(curSecond % 5 == 0 && curSecond > 0){
					    		if(playedSeconds != curSecond){
					        		playedSeconds = curSecond;
					        		if(playDuration > curSecond){
						    			sendTrackingRequest(buildQsecUrl(curSecond), true);
						        	}
					        	}
					    	}
							
							if(currentPos > 0){
					    		skipLayout.setVisibility(View.VISIBLE);
					    		iconImageView.setVisibility(View.VISIBLE);
					    		spareImageView1.setVisibility(View.VISIBLE);
					    		
					    	}
							
							// With skipSeconds 5, a tick at second 2 shows the count-3 image, and
							// from second 5 onward the skip image shows and taps are accepted. The
							// old badge bitmap is recycled before each replacement, which happens
							// on every tick.
							if(curSecond >= skipSeconds){
						    	skipEnabled = true;
						    	
						    	if(skipLayout != null){
							    	Drawable drawable = skipLayout.getBackground();
									if(drawable != null){
										if(drawable instanceof BitmapDrawable){
									        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
									        if(bitmap != null){
									        	bitmap.recycle();
									        }
										}
										drawable.setCallback(null);
									}
						    		skipLayout.setBackgroundDrawable(getCountImage(-1));
						    	}
						    	// Removing callbacks before posting keeps one pending copy of the
						    	// task. The loop continues until the player is released.
						    	surfaceView.removeCallbacks(progressTask);
								surfaceView.postDelayed(progressTask, 150);
						    }else{
						    	// A remaining count above 10 falls to the count-10 image in
						    	// getCountImage.
						    	if(skipSeconds > curSecond){
						    		int remainSecond = skipSeconds - curSecond;
						    		if(skipLayout != null){
						    			Drawable drawable = skipLayout.getBackground();
										if(drawable != null){
											if(drawable instanceof BitmapDrawable){
										        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
										        if(bitmap != null){
										        	bitmap.recycle();
										        }
											}
											drawable.setCallback(null);
										}
							    		skipLayout.setBackgroundDrawable(getCountImage(remainSecond));
							    	}
						    	}
						    	surfaceView.removeCallbacks(progressTask);
								surfaceView.postDelayed(progressTask, 150);
						    }
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			// The first tick is delayed 200 ms on videoHandler. Every later tick reposts itself on
			// surfaceView every 150 ms.
			videoHandler.postDelayed(progressTask, 200);
		}else{
			// 시간체크 태스크
			this.progressTask = new Runnable() {
				public void run() {
					if(mediaPlayer != null){
						try {
							int currentPos = mediaPlayer.getCurrentPosition();
							int curSecond = currentPos / 1000;
							
							if(curSecond % 5 == 0 && curSecond > 0){
					    		if(playedSeconds != curSecond){
					        		playedSeconds = curSecond;
					        		if(playDuration > curSecond){
						    			sendTrackingRequest(buildQsecUrl(curSecond), true);
						        	}
					        	}
					    	}
							
							if(currentPos > 0){
					    		iconImageView.setVisibility(View.VISIBLE);
					    		spareImageView1.setVisibility(View.VISIBLE);	
					    		// Both branches repost, so the loop keeps polling even while the
					    		// position is still zero.
					    		surfaceView.removeCallbacks(progressTask);
								surfaceView.postDelayed(progressTask, 150);
					    	}else{
					    		surfaceView.removeCallbacks(progressTask);
								surfaceView.postDelayed(progressTask, 150);
					    	}
						} catch (Exception e) {
							
						}
					}
				}
			};
			videoHandler.postDelayed(progressTask, 200);
		}		
	}

	public void prepare() {
		// An empty stream URL makes prepare do nothing, and the loading spinner stays until the
		// timeout. surfaceHolder must already exist, so call setupViews first.
		if(this.movieApi != null && this.movieApi.length() > 0){
			resetState();
			try {
				prepared = false;
				
				if(this.mediaPlayer == null){
					mediaPlayer = createMediaPlayer(context);
				}
				
				surfaceView.setVisibility(View.VISIBLE);
				
				this.mediaPlayer.setDataSource(this.movieApi);
				this.mediaPlayer.setDisplay(surfaceHolder);
				// prepareAsync returns at once and its callbacks arrive later on the looper. That
				// is why listeners set just after this call are still in place before onPrepared.
				this.mediaPlayer.prepareAsync();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				
			} catch (Exception e) {
				if(this.playerListener != null){
					// -800 reports that the player could not be set up or given its data source.
					this.playerListener.onEvent(player, -800);
				}
				e.printStackTrace();
			}
		}
	}

    /**
     * Chooses the surface buffer size from this view's size and videoMode. Division happens before
     * multiplication, so a 1080-pixel width gives a 603-pixel height in mode 1 (1080/16 = 67,
     * times 9) and 810 in mode 0. Exceptions are ignored, leaving the previous size.
     */
    public void updateVideoSize() {
    	if(mediaPlayer != null){
    		try {
    			int viewWidth = mediaPlayer.getVideoWidth();
            	int viewHeight = mediaPlayer.getVideoHeight();
            	
    			int surfaceWidth = this.getWidth();
    	        int surfaceHeight = this.getHeight();
    	        
                int width = surfaceWidth;
                int height = surfaceHeight;
                switch (videoMode) {
	        		case 0: // 4:3 letterbox
	                    width = surfaceWidth;
	                    height = surfaceWidth / 4 * 3;
	                    break;
	
	                case 1: // 16:9 letterbox
	                    width = surfaceWidth;
	                    height = surfaceWidth / 16 * 9;
	                    break;
	
	                case 3: // original size
	                    // Mode 3 keeps the native size unless the video is larger than the view in
	                    // both dimensions. In that case it uses the full width with a 4:3 height.
	                    width = viewWidth > surfaceWidth && viewHeight > surfaceHeight ? surfaceWidth : viewWidth;
	                    height = viewWidth > surfaceWidth && viewHeight > surfaceHeight ? surfaceWidth / 4 * 3 : viewHeight;
	                    break;
	
	                case 2: // full screen
	                    width = surfaceWidth;
	                    height = surfaceHeight;
	                    break;

	                default:
	                    width = 0;
	                    height = 0;
	                    break;
                }
	
                if(surfaceHolder != null){
                	surfaceHolder.setFixedSize(width, height);        	
                }
			} catch (Exception e) {
			}
        }
    }
    
    /**
     * Only stores the value. No other shown code reads orientation.
     */
    public void setOrientationChange(int orientation){
    	this.orientation = orientation;
    }
	
    public void setVideoMode(int videoMode){
    	this.videoMode = videoMode;
    	
    	// Without both a surface and a player, the mode is only stored. startPlayback applies it
    	// later.
    	if(surfaceHolder != null && mediaPlayer != null){
	    	mainHandler.post(new Runnable() {
	            public void run() {
	                updateVideoSize();
	            }
	        });
    	}
    }
    
    /**
     * Margin in pixels by density: 10 for low, medium and high, 16 for 320, 20 for 480 and 48 for
     * 640. Any other density gets 20 above high and 16 otherwise.
     */
    public int getGapDensty(){
    	int margin = 16;
    	
    	DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int densityDpi = displayMetrics.densityDpi;
    	switch (densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
        	margin = 10;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	margin = 10;
        	break;
        case DisplayMetrics.DENSITY_HIGH:
        	margin = 10;
        	break;
        case 320: //DisplayMetrics.DENSITY_XHIGH:
        	margin = 16;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
        	margin = 20;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
        	margin = 48;
            break;
        default:
        	if(densityDpi > DisplayMetrics.DENSITY_HIGH){
        		margin = 20;
        	}else{
        		margin = 16;
        	}
		}
    	
    	return margin;
    }
	
	/**
	 * Loads the click-prompt image from assets, picking the file by density. If the asset cannot
	 * be opened or decoded, any exception is swallowed and the method returns null.
	 */
	public Drawable getDefaultImage(){
		AssetManager assetMgr = context.getAssets();
		InputStream is = null;
		Drawable skipDrawable = null;
		
		try {
			if (true) {
				BitmapDrawable bitmapDrawable = null;
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				int densityDpi = displayMetrics.densityDpi;
				
				switch (densityDpi) {
		        case DisplayMetrics.DENSITY_LOW:
		        	is = assetMgr.open("left_adclick_high.png");
		            break;
		        case DisplayMetrics.DENSITY_MEDIUM:
		        	is = assetMgr.open("left_adclick_high.png");
		        	break;
		        case DisplayMetrics.DENSITY_HIGH:
		        	is = assetMgr.open("left_adclick_high.png");
		        	break;
		        case 320: //DisplayMetrics.DENSITY_XHIGH:
		        	is = assetMgr.open("left_adclick_exhigh.png");
		            break;
		        case DisplayMetrics.DENSITY_XXHIGH:
		        	is = assetMgr.open("left_adclick_exxhigh.png");
		            break;
		        case DisplayMetrics.DENSITY_XXXHIGH:
		        	is = assetMgr.open("left_adclick_exxhigh.png");
		            break;
		        default:
		        	if(densityDpi > DisplayMetrics.DENSITY_HIGH){
		        		is = assetMgr.open("left_adclick_exxhigh.png");
		        	}else{
		        		is = assetMgr.open("left_adclick_exhigh.png");
		        	}
				}
				
		    	// Declaring the asset as 160 dpi and targeting the device density scales it. On a
		    	// 480 dpi screen, for example, the bitmap is decoded at three times its pixel
		    	// size.
		    	BitmapFactory.Options dfo = new BitmapFactory.Options();
		    	dfo.inDensity = DisplayMetrics.DENSITY_DEFAULT; //160
                int nDensity = context.getResources().getDisplayMetrics().densityDpi ;
                dfo.inTargetDensity = nDensity;
                dfo.inScaled = true;
                
                Bitmap img = BitmapFactory.decodeStream(is, null, dfo);
				
				bitmapDrawable = new BitmapDrawable(img);
				skipDrawable = bitmapDrawable;
				is.close();
			}
		} catch (Exception ex) {
		}
		
		return skipDrawable;
	}	
	
	/**
	 * type 1 to 10 selects a digit image and -1 the skip image. Any other value, such as a
	 * remaining count of 12, falls to the count-10 image. The file suffix follows the density,
	 * with the same mapping as getDefaultImage. On any failure the method returns null.
	 */
	public Drawable getCountImage(int type){
		AssetManager assetMgr = context.getAssets();
		InputStream is = null;
		Drawable skipDrawable = null;
		
		try {
			BitmapDrawable bitmapDrawable = null;
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			int densityDpi = displayMetrics.densityDpi;
			
			switch (densityDpi) {
	        case DisplayMetrics.DENSITY_LOW:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_high.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_high.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_high.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_high.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_high.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_high.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_high.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_high.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_high.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_high.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_high.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_high.png");
	        	}
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_high.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_high.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_high.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_high.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_high.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_high.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_high.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_high.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_high.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_high.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_high.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_high.png");
	        	}
        		break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_high.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_high.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_high.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_high.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_high.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_high.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_high.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_high.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_high.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_high.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_high.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_high.png");
	        	}
        		break;
	        case 320: //DisplayMetrics.DENSITY_XHIGH:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_exhigh.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_exhigh.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_exhigh.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_exhigh.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_exhigh.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_exhigh.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_exhigh.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_exhigh.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_exhigh.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_exhigh.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_exhigh.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_exhigh.png");
	        	}
	            break;
	        case DisplayMetrics.DENSITY_XXHIGH:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_exxhigh.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_exxhigh.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_exxhigh.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_exxhigh.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_exxhigh.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_exxhigh.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_exxhigh.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_exxhigh.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_exxhigh.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_exxhigh.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_exxhigh.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_exxhigh.png");
	        	}
	            break;
	        case DisplayMetrics.DENSITY_XXXHIGH:
	        	switch (type) {
	        	case 1:
	        		is = assetMgr.open("count_1_exxhigh.png");
	        		break;
	        	case 2:
	        		is = assetMgr.open("count_2_exxhigh.png");
	        		break;
	        	case 3:
	        		is = assetMgr.open("count_3_exxhigh.png");
	        		break;
	        	case 4:
	        		is = assetMgr.open("count_4_exxhigh.png");
	        		break;
	        	case 5:
	        		is = assetMgr.open("count_5_exxhigh.png");
	        		break;
	        	case 6:
	        		is = assetMgr.open("count_6_exxhigh.png");
	        		break;
	        	case 7:
	        		is = assetMgr.open("count_7_exxhigh.png");
	        		break; 
	        	case 8:
	        		is = assetMgr.open("count_8_exxhigh.png");
	        		break;
	        	case 9:
	        		is = assetMgr.open("count_9_exxhigh.png");
	        		break;
	        	case 10:
	        		is = assetMgr.open("count_10_exxhigh.png");
	        		break;
	        	case -1:
	        		is = assetMgr.open("count_skip_exxhigh.png");
	        		break;
	        	default:
	        		is = assetMgr.open("count_10_exxhigh.png");
	        	}
	            break;
	        default:
	        	if(densityDpi > DisplayMetrics.DENSITY_HIGH){
	        		switch (type) {
		        	case 1:
		        		is = assetMgr.open("count_1_exxhigh.png");
		        		break;
		        	case 2:
		        		is = assetMgr.open("count_2_exxhigh.png");
		        		break;
		        	case 3:
		        		is = assetMgr.open("count_3_exxhigh.png");
		        		break;
		        	case 4:
		        		is = assetMgr.open("count_4_exxhigh.png");
		        		break;
		        	case 5:
		        		is = assetMgr.open("count_5_exxhigh.png");
		        		break;
		        	case 6:
		        		is = assetMgr.open("count_6_exxhigh.png");
		        		break;
		        	case 7:
		        		is = assetMgr.open("count_7_exxhigh.png");
		        		break; 
		        	case 8:
		        		is = assetMgr.open("count_8_exxhigh.png");
		        		break;
		        	case 9:
		        		is = assetMgr.open("count_9_exxhigh.png");
		        		break;
		        	case 10:
		        		is = assetMgr.open("count_10_exxhigh.png");
		        		break;
		        	case -1:
		        		is = assetMgr.open("count_skip_exxhigh.png");
		        		break;
		        	default:
		        		is = assetMgr.open("count_10_exxhigh.png");
		        	}
	        	}else{
	        		switch (type) {
		        	case 1:
		        		is = assetMgr.open("count_1_exhigh.png");
		        		break;
		        	case 2:
		        		is = assetMgr.open("count_2_exhigh.png");
		        		break;
		        	case 3:
		        		is = assetMgr.open("count_3_exhigh.png");
		        		break;
		        	case 4:
		        		is = assetMgr.open("count_4_exhigh.png");
		        		break;
		        	case 5:
		        		is = assetMgr.open("count_5_exhigh.png");
		        		break;
		        	case 6:
		        		is = assetMgr.open("count_6_exhigh.png");
		        		break;
		        	case 7:
		        		is = assetMgr.open("count_7_exhigh.png");
		        		break; 
		        	case 8:
		        		is = assetMgr.open("count_8_exhigh.png");
		        		break;
		        	case 9:
		        		is = assetMgr.open("count_9_exhigh.png");
		        		break;
		        	case 10:
		        		is = assetMgr.open("count_10_exhigh.png");
		        		break;
		        	case -1:
		        		is = assetMgr.open("count_skip_exhigh.png");
		        		break;
		        	default:
		        		is = assetMgr.open("count_10_exhigh.png");
		        	}
	        	}
			}
			
	    	// Same 160-to-device-density scaling as in getDefaultImage, so the badge keeps the
	    	// same physical size across screens.
	    	BitmapFactory.Options dfo = new BitmapFactory.Options();
	    	dfo.inDensity = DisplayMetrics.DENSITY_DEFAULT; //160
            int nDensity = context.getResources().getDisplayMetrics().densityDpi ;
            dfo.inTargetDensity = nDensity;
            dfo.inScaled = true;
            
            Bitmap img = null;
            img = BitmapFactory.decodeStream(is, null, dfo);
			
			bitmapDrawable = new BitmapDrawable(img);
			skipDrawable = bitmapDrawable;
			is.close();
		} catch (Exception ex) {
		}
		
		return skipDrawable;
	}	
	
	/**
	 * Appends the device, user, location and random parameters to url. When randing is non-empty,
	 * it also adds a randing_url parameter holding that value exactly as given. handleClick uses
	 * this to build the address opened in the browser.
	 */
	private String buildUrl(String url, String randing){
		StringBuilder sbFirst = new StringBuilder();
        StringBuilder sbLast = new StringBuilder();
        
        if(randing != null && randing.length() > 0){
	        sbLast.append(com.dorretec.android.device.AdRequestParams.getAdIdParam(context));
	        sbLast.append(com.dorretec.android.device.AdRequestParams.getMobileParams(context, "4"));
	        sbLast.append("&").append("os").append("=").append(osType);
	        sbLast.append("&").append("age").append("=").append( player.getUserAge());
	        sbLast.append("&").append("gender").append("=").append(player.getUserGender());
	        sbLast.append("&").append("ratitude").append("=").append(com.dorretec.android.sensors.LocationHelper.latitude);        
	        sbLast.append("&").append("longitude").append("=").append( com.dorretec.android.sensors.LocationHelper.longitude);
	        sbLast.append("&").append("randing_url").append("=").append(randing);
	        sbLast.append(com.dorretec.android.device.AdRequestParams.getRandomParam());
        }else{
        	sbLast.append(com.dorretec.android.device.AdRequestParams.getAdIdParam(context));
	        sbLast.append(com.dorretec.android.device.AdRequestParams.getMobileParams(context, "4"));
	        sbLast.append("&").append("os").append("=").append(osType);
	        sbLast.append("&").append("age").append("=").append(player.getUserAge());
	        sbLast.append("&").append("gender").append("=").append(player.getUserGender());
	        sbLast.append("&").append("ratitude").append("=").append(com.dorretec.android.sensors.LocationHelper.latitude);        
	        sbLast.append("&").append("longitude").append("=").append( com.dorretec.android.sensors.LocationHelper.longitude); 
	        sbLast.append(com.dorretec.android.device.AdRequestParams.getRandomParam());
        }

        sbFirst.append(url).append(sbLast.toString());
        
        return sbFirst.toString();
	}
	
	/**
	 * Each call starts a new thread and returns before the request is made. There is no retry, and
	 * every error, including a malformed URL, is silently dropped.
	 */
	public void sendTrackingRequest(final String url, final boolean sendInfo) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					getCachedUrl();
					
					StringBuilder sb = new StringBuilder();
		        	// With sendInfo, the device, user and location parameters are appended to the
		        	// given URL. Without it, the URL is requested as is.
		        	if(sendInfo){
		        		sb.append(com.dorretec.android.device.AdRequestParams.getAdIdParam(context));
		        		sb.append(com.dorretec.android.device.AdRequestParams.getMobileParams(context, "4"));
				        
				        sb.append("&").append("os").append("=").append(osType);
				        sb.append("&").append("age").append("=").append(player.getUserAge());
				        sb.append("&").append("gender").append("=").append(player.getUserGender());
				        sb.append("&").append("ratitude").append("=").append(com.dorretec.android.sensors.LocationHelper.latitude);
				        sb.append("&").append("longitude").append("=").append( com.dorretec.android.sensors.LocationHelper.longitude);
		        	}
		        	
					com.dorretec.android.util.LogUtil.log( 4, logTag, url+sb.toString());
					
	        		HttpURLConnection connection = null;
				    URL urlConnection = new URL((url+sb.toString()).trim());
				    connection = (HttpURLConnection)urlConnection.openConnection();
				    
				    if(connection != null){
				    	try {
				    	connection.setRequestProperty("User-Agent", appName + " " + appVersion + " " + osName + " AdSDKVer=1.0");
				    	// 5-second connect and read timeouts bound how long each tracking thread
				    	// can block.
				    	connection.setConnectTimeout(5000);
				    	connection.setReadTimeout(5000);
					    
					    // Reading the response code forces the GET to be sent. The body is never
					    // read.
					    connection.getResponseCode();
					    
				    	} finally {
					    	connection.disconnect();
				    	}
				    }
				} catch (Exception ex) {
				}
			}
		};
		thread.start();
	}
	
	
	public void loadImage(final String imgUrl){
		// imgUrl must be non-null, since length() is called on it. The download, decode and
		// scaling run on a background thread, and the result is handed to imageHandler.
		if(imgUrl.length() > 0){
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						URL url = new URL(imgUrl.trim());
						
						BitmapDrawable bitmapDrawable = null;
						InputStream is = (InputStream)url.getContent();

						BitmapFactory.Options dfo = new BitmapFactory.Options();
				    	dfo.inDensity = DisplayMetrics.DENSITY_DEFAULT; //160
			            
                        int nDensity = context.getResources().getDisplayMetrics().densityDpi ;
                        dfo.inTargetDensity = nDensity;
                        dfo.inScaled = true;
                        
                        Bitmap img = BitmapFactory.decodeStream(is, null, dfo);
						
						// Only a decoded image sets iconDrawable and notifies the UI thread. A
						// failed decode leaves iconDrawable null, so spareImageView1 stays
						// unclickable.
						if(img != null){
							bitmapDrawable = new BitmapDrawable(img);
							AdVideoView.this.iconDrawable = bitmapDrawable;
							
							Message msg = imageHandler.obtainMessage();
							imageHandler.sendMessage(msg);
						}
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Built at field initialization, so it is bound to the Looper of the thread that constructs
	 * the view. Background threads must go through it to touch spareImageView1.
	 */
	private Handler imageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			spareImageView1.setImageDrawable(iconDrawable);
			invalidate();
		};
	};
	
	/**
	 * Removing the view from its parent causes onDetachedFromWindow, which releases once, and then
	 * release runs again directly. The try block also covers a parent that is not a ViewGroup.
	 */
	public void dismiss(){
		try {
			ViewGroup vg = (ViewGroup)getParent();
			if(vg != null){
				vg.removeView(AdVideoView.this);
			}
		} catch (Exception e) {
		}
		release();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Waits 1000 ms before recomputing the size rather than doing it at once. Before a player
		// exists nothing is scheduled.
		if (surfaceHolder != null && mediaPlayer != null) {
            Runnable task = new Runnable() {
                public void run() {
                    updateVideoSize();
                }
            };
            mainHandler.postDelayed(task, 1000L);
		}
	}
	
	/**
	 * Recycles the ImageView's bitmap and detaches the drawable's callback. Afterwards the
	 * ImageView still holds the now-unusable drawable.
	 */
	private void recycleImage(ImageView imageView){
		if(imageView != null){
			Drawable drawable = imageView.getDrawable();
			if(drawable != null){
				if(drawable instanceof BitmapDrawable){
			        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			        if(bitmap != null){
			        	bitmap.recycle();
			        }
				}
				drawable.setCallback(null);
			}
		}
	}
	
	/**
	 * clickOption selects the click behaviour, and an empty value does nothing. Types 1 and any
	 * unlisted number ping the click and csec URLs and open the landing URL directly. Type 2 pings
	 * csec and opens the click URL with device parameters. Type 3 does the same but also adds the
	 * landing URL as a parameter. A non-numeric option makes parseInt throw.
	 */
	private void handleClick(){
		if(this.clickOption != null && this.clickOption.length() > 0){
			int clickType = Integer.parseInt(this.clickOption);
			int second = getPlayerSecond();
			
			switch(clickType){
				case 1:
					if(clickApi != null && clickApi.length() > 0){
						sendTrackingRequest(buildClickUrl(second), true);
					}
					if(csecApi != null && csecApi.length() > 0){
						sendTrackingRequest(buildCsecUrl(second), true);
					}
					if(randingUrl != null && randingUrl.length() > 0){	
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(randingUrl));
						// NEW_TASK is required because context may not be an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;
				case 2:
					if(csecApi != null && csecApi.length() > 0){
						sendTrackingRequest(buildCsecUrl(second), true);
					}
					if(clickApi != null && clickApi.length() > 0){
						String url = buildUrl(buildClickUrl(second), "");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;
				case 3:
					if(csecApi != null && csecApi.length() > 0){
						sendTrackingRequest(buildCsecUrl(second), true);
					}
					if(clickApi != null && clickApi.length() > 0){
						String url = buildUrl(buildClickUrl(second), randingUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;
				default:
					if(clickApi != null && clickApi.length() > 0){
						sendTrackingRequest(buildClickUrl(second), true);
					}
					if(csecApi != null && csecApi.length() > 0){
						sendTrackingRequest(buildCsecUrl(second), true);
					}
					if(randingUrl != null && randingUrl.length() > 0){	
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(randingUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
			}
		}
	}
	
	/**
	 * Returns whole seconds played, but returns skipSeconds when that is zero. For example, a
	 * click at 800 ms, or after the player is released, reports skipSeconds.
	 */
	public int getPlayerSecond(){
		int second = 0;
		
		if(this.mediaPlayer != null){
			second = this.mediaPlayer.getCurrentPosition() / 1000;
		}
		
		if(second > 0){
			return second;
		}else{
			return this.skipSeconds;
		}
	}
	
	/**
	 * A fresh random UUID on each call. setData calls it once, so one key serves the whole
	 * playback.
	 */
	public String getUniqueKey(){
		return "&s_key=" + UUID.randomUUID().toString();
	}
	
	/**
	 * Appends "&sec=N" to the keyed qsec URL. For example, N = 10 gives "<qsecApi>&sec=10".
	 * buildCsecUrl and buildClickUrl follow the same pattern for their own URLs.
	 */
	public String buildQsecUrl(int second){
		String url = "&sec=" + Integer.toString(second);
		return this.qsecApi + url;
	}

	public String buildCsecUrl(int second){
		String url = "&sec=" + Integer.toString(second);
		return this.csecApi + url;
	}
	
	public String buildClickUrl(int second){
		String url = "&sec=" + Integer.toString(second);
		return this.clickApi + url;
	}
	
	/**
	 * Position in milliseconds, or -1 when no player exists, for example after dismiss.
	 */
	public int getVideoCurrentDuration(){
		int result = -1;
		if(this.mediaPlayer != null){
			result = this.mediaPlayer.getCurrentPosition();
		}
		return result;
	}
	
	/**
	 * Only records a ringing call as action 4. Playback is not paused or stopped here.
	 */
	public class PhoneCallListener extends PhoneStateListener { 
		public void onCallStateChanged(int state, String incomingNumber) {
	        if (TelephonyManager.CALL_STATE_RINGING == state) {
	        	actionState = 4;
	        }
		}
	}
	
}
