package app.notepad.listeners;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.mivevan.notepad.R;

/**
 * Fullscreen activity whose controls and system bars are toggled
 * by clicking the content view.
 */
public class FullscreenActivity extends AppCompatActivity {

    /**
     * Delay between a change of the controls and a change of the
     * status and navigation bar.
     */
    protected static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * there.
     */
    public final Handler handler = new Handler();
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            FullscreenActivity.this.getWindow().setStatusBarColor(0x10000000);
        }
    };
    /**
     * The fullscreen view of the activity, set in setupToggleButton.
     */
    public View contentView;
    public View controlsView;
    /**
     * True while the controls are shown; the content click toggles on it.
     */
    public boolean controlsVisible;
    /**
     * Posted 300 ms after the click that reveals the controls.
     */
    public final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Show controls
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    public final Runnable delayedHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    public final void hideControls() {
        // Hide controls
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Drops a pending show so controls hidden now do not reappear; the bars go
        // UI_ANIMATION_DELAY ms later.
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Must run before delayedHideRunnable fires, since hideControls uses controlsView.
     */
    public final void setupToggleButton(int contentViewId) {
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(contentViewId);
        // Toggle controls when the content view is clicked
        contentView.setOnClickListener(new ViewClickHandler(this, 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Controls start visible; the first hide is posted from onPostCreate.
        controlsVisible = true;
        getWindow().setStatusBarColor(0x10000000);
        getWindow().setNavigationBarColor(0x10000000);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The screen stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Cutout mode exists from API 28; content then also extends into the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        handler.removeCallbacks(delayedHideRunnable);
        // Removing first keeps only one initial hide queued.
        handler.postDelayed(delayedHideRunnable, 100);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Bar colors are reapplied on every resume.
        getWindow().setStatusBarColor(0x10000000);
        getWindow().setNavigationBarColor(0x10000000);
    }
}
