/*
 * Chains seeks for VideoViewActivity. After a seek finishes, a pending seekTarget triggers one
 * more seek and is then cleared. Otherwise seeking is marked immediate again and the time label is
 * updated.
 */
package app.notepad.listeners;

import android.media.MediaPlayer;

import ru.mivevan.notepad.VideoViewActivity;

public final class VideoSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {

    public final VideoViewActivity activity;

    public VideoSeekCompleteListener(VideoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Zero means no pending target, so a seek to position 0 cannot be queued this way.
        if (activity.seekTarget != 0) {
            activity.mediaPlayer.seekTo(activity.seekTarget);
            activity.seekTarget = 0;
        } else {
            activity.seekImmediate = true;
            activity.updateTimeLabel();
        }
    }
}
