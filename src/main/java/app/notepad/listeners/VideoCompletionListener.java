package app.notepad.listeners;

import android.media.MediaPlayer;
import android.widget.ImageButton;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.VideoViewActivity;

/**
 * Resets the video screen when playback ends: the play button shows the play icon again, and the
 * seek bar is updated.
 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoViewActivity activity;

    public VideoCompletionListener(VideoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        ((ImageButton) activity.findViewById(R.id.play)).setImageResource(R.drawable.ic_media_play);
        // Called after the icon change, so the seek bar shows the end-of-playback position.
        activity.updateSeekBar();
    }
}
