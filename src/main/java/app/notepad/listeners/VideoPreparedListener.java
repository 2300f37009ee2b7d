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
        VideoViewActivity act = this.activity;
        act.duration = act.mediaPlayer.getDuration();
        act.mediaPlayer.getVideoHeight();
        act.mediaPlayer.getVideoWidth();
        // The seek bar range equals the duration in milliseconds, so bar positions map directly to
        // player positions. Playback starts as soon as the player is prepared.
        act.seekBar.setMax(act.duration);
        act.mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        act.mediaPlayer.start();
    }
}
