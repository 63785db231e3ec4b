/*
 * Listens to player events and writes only two of them to the log: playback state changes, with
 * their raw state number, and repeat mode changes, with no details. All other callbacks have empty
 * bodies, so timeline, track, loading, shuffle, error, discontinuity, parameter and seek events
 * are received but ignored.
 */
package net.ib.mn.adapter

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import net.ib.mn.utils.Util

class SearchedAdapterExoPlayerListener : Player.EventListener {

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The playbackState value is the player's integer state constant, logged as a number and
        // not as a name.
        Util.log("onPlayerStateChanged " + playbackState)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        Util.log("onRepeatModeChanged")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onSeekProcessed() {
    }
}
