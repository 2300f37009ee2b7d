/*
 * Once the video is prepared, sets the seek bar's maximum to the clip duration in milliseconds,
 * selects scale-to-fit scaling and starts playback at once.
 */
package app.notepad.listeners;

import android.media.MediaPlayer;

import ru.mivevan.notepad.VideoViewActivity;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoViewActivity activity;

    public VideoPreparedListener(VideoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.duration = activity.mediaPlayer.getDuration();
        activity.mediaPlayer.getVideoHeight();
        activity.mediaPlayer.getVideoWidth();
        activity.seekBar.setMax(activity.duration);
        activity.mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        activity.mediaPlayer.start();
    }
}
