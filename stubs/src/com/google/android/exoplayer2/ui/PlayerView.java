/*
 * Stand-in for ExoPlayer 2.8's ui.PlayerView (ExoPlayer is not served here): a FrameLayout that
 * holds its player and, like the real one, a content frame with the shutter view (id exo_shutter,
 * declared in res/values/ids_stubs.xml) that covers the video until a first frame is drawn. It
 * draws no video and shows no controller.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FrameLayout contentFrame = new FrameLayout(context);
        View shutter = new View(context);
        shutter.setId(com.exodus.myloveidol.R.id.exo_shutter);
        shutter.setBackgroundColor(Color.BLACK);
        contentFrame.addView(shutter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    /** Kotlin sees {@code useController = false} (LockScreenActivity) as a property only with this getter. */
    public boolean getUseController() {
        return useController;
    }

    /** Moves the player from one view to the other. */
    public static void switchTargetView(Player player, PlayerView oldPlayerView, PlayerView newPlayerView) {
        if (oldPlayerView == newPlayerView) {
            return;
        }
        if (newPlayerView != null) {
            newPlayerView.setPlayer(player);
        }
        if (oldPlayerView != null) {
            oldPlayerView.setPlayer(null);
        }
    }
}
