package tasks;

import android.os.Handler;

import ru.mivevan.notepad.VideoViewActivity;

/**
 * Moves the video viewer's seek bar and time label along while it plays. It posts itself again
 * every TICK_MS until the player is released or a newer ticker replaces it.
 */
public final class PositionTicker implements Runnable {
    public static final int TICK_MS = 500;

    public final VideoViewActivity activity;
    public final Handler handler;

    public PositionTicker(VideoViewActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (activity.mediaPlayer == null || activity.positionTicker != this)
            return;
        activity.updateSeekBar();
        handler.postDelayed(this, TICK_MS);
    }
}
