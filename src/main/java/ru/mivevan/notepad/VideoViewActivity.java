/*
 * Plays a video note full screen, resolving the file from the intent's URI. The player reads
 * locked notes through CachedSourceStream and other notes through FileMediaDataSource. It draws on
 * a SurfaceView, and once the surface exists a PositionTicker keeps the seek bar and time label
 * current. Seeking comes from the seek bar, the play button at the end of the video, and
 * horizontal drags on the content view. These share the seeking, seekImmediate and seekTarget
 * fields with the player's listeners. The surface is resized by fitVideoToScreen whenever the zoom
 * mode or the configuration changes.
 */
package ru.mivevan.notepad;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import app.notepad.listeners.CachedSourceStream;
import app.notepad.listeners.FileMediaDataSource;
import app.notepad.listeners.FullscreenActivity;
import app.notepad.listeners.VideoCompletionListener;
import app.notepad.listeners.VideoMetadata;
import app.notepad.listeners.VideoPreparedListener;
import app.notepad.listeners.VideoSeekCompleteListener;
import storage.Note;
import tasks.PositionTicker;

public class VideoViewActivity extends FullscreenActivity implements View.OnClickListener
{
	/**
	 * Zero marks an unknown screen side or an unusable ratio in fitVideoToScreen.
	 */
	private static final int UNSET = 0;

	public SurfaceView videoView;
	public TextView positionText;
	public SeekBar seekBar;
	public PositionTicker positionTicker;
	public MediaPlayer mediaPlayer;
	public FileMediaDataSource mediaSource;
	public Note note;
	/**
	 * True while the user drags the seek bar, so updateSeekBar does not move the thumb under the
	 * finger.
	 */
	public boolean seeking;
	/**
	 * When true, the next seek goes straight to the player and clears this flag. While it is
	 * false, later requests only record seekTarget.
	 */
	public boolean seekImmediate = true;
	public int seekTarget;
	/**
	 * Length in ms, used to detect the end of the video, to bound touch seeking and to fill the
	 * time label and the buffered bar.
	 */
	public int duration;
	public VideoMetadata videoSize;
	public MenuItem zoomItem, rotateItem;
	/**
	 * True makes fitVideoToScreen use the larger ratio, so the whole frame shows. False uses the
	 * smaller ratio, which fills the screen and cuts the edges.
	 */
	public boolean zoomToFill = true;
	/**
	 * Set to false when the video and screen ratios are equal, because both modes then give the
	 * same size; the zoom item is hidden in that case.
	 */
	public boolean canZoom = true;

	public final void fitVideoToScreen()
	{
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(screenSize);

		int screenHeight = screenSize.y;
		int screenWidth = screenSize.x;

		if (screenHeight == UNSET || screenWidth == UNSET)
			return;

		// Example on a 1080x1920 screen: for a 1920x1080 video, wRatio is 1.778 and hRatio is
		// 0.5625. Using the larger ratio gives a 1080x608 surface, and using the smaller gives
		// 3413x1920.
		int videoWidth = videoSize.width;
		int videoHeight = videoSize.height;

		// Swap the sides if necessary
		final int rot = videoSize.rotation;
		// A stream rotated by a quarter turn shows with its sides exchanged, so the width and
		// height are swapped before the ratios are taken.
		if(rot == 90 || rot == -90)
		{
			videoWidth = videoHeight;
			videoHeight = videoSize.width;
		}

		float wRatio = (float) videoWidth / screenWidth;
		float hRatio = (float) videoHeight / screenHeight;

		float videoAspectRatio = zoomToFill ? Math.max(wRatio, hRatio) : Math.min(wRatio, hRatio);

		canZoom = wRatio != hRatio;
		if(zoomItem != null)
			zoomItem.setVisible(canZoom);

		// A zero ratio cannot be used for scaling
		if (videoAspectRatio == UNSET)
			return;

		// Both sides are divided by the same ratio, which keeps the video's shape while one side
		// matches the screen.
		int newSurfaceHeight = Math.round(videoHeight / videoAspectRatio);
		int newSurfaceWidth = Math.round(videoWidth / videoAspectRatio);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(newSurfaceWidth, newSurfaceHeight, Gravity.CENTER);
		videoView.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.play)
		{
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				((ImageButton) view).setImageResource(R.drawable.ic_media_play);
			}
			else
			{
				// At the end of the video, play only seeks back to 0. It does not start playback
				// and leaves the play icon in place.
				if (mediaPlayer.getCurrentPosition() == duration)
				{
					if (seekImmediate)
						mediaPlayer.seekTo(0);
					else
						seekTarget = 0;
					seekImmediate = false;
				}
				else
				{
					mediaPlayer.start();
					((ImageButton) view).setImageResource(R.drawable.ic_media_pause);
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);

		setupToggleButton(R.id.content_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.play).setOnClickListener(this);
		positionText = findViewById(R.id.txtPosition);

		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Recorded when a touch starts, so that playback resumes after the drag only if it was
			// playing before.
			boolean wasPlayingBeforeSeek;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					// Follows the same rule as the play button: the first seek is immediate, and
					// further ones only update seekTarget.
					if (seekImmediate)
						mediaPlayer.seekTo(progress);
					else
						seekTarget = progress;
					seekImmediate = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				wasPlayingBeforeSeek = mediaPlayer.isPlaying();
				seeking = true;
				mediaPlayer.pause();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seeking = false;
				if (wasPlayingBeforeSeek)
					mediaPlayer.start();
			}
		});

		Intent intent = getIntent();
		Uri uri = intent.getData();
		note = NotepadContentProvider.resolveNoteFile(this, uri);

		setTitle(FileCrypto.decodeName(note.getName(), false));

		// Without video support the activity stays open showing only the title. mediaPlayer then
		// stays null, which onPause and onDestroy check.
		if (!UiUtils.isVideoSupported())
		{
			UiUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
			return;
		}

		videoSize = new VideoMetadata(this, note);
		try {
			// For the cached stream, updateSeekBar compares the size of its cache file with the
			// note's size to show how much is buffered.
			mediaSource = App.isLocked(note) ? new CachedSourceStream(this, note, true) : new FileMediaDataSource(this, note);
		} catch (IOException e) {
			e.printStackTrace();
			UiUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		videoView = findViewById(R.id.video_view);
		videoView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				fitVideoToScreen();
				mediaPlayer.setDisplay(videoView.getHolder());

				Handler handler = new Handler();
				// Position updates begin 500 ms after the surface appears, and the ticker is kept
				// in positionTicker.
				handler.postDelayed(positionTicker = new PositionTicker(VideoViewActivity.this, handler), 500);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// The surface goes whenever the activity leaves the screen and comes back with it,
				// so the player only loses its display here; onDestroy releases it.
				if (mediaPlayer != null)
					mediaPlayer.setDisplay(null);
			}
		});

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(mediaSource);
		mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
		mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
		mediaPlayer.setOnSeekCompleteListener(new VideoSeekCompleteListener(this));

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				UiUtils.logError("Error in MediaPlayer: what = " + what + ", extra = " + extra);
				UiUtils.showToast(VideoViewActivity.this, R.string.operation_failed);
				finish();
				// Returning false makes MediaPlayer also call the completion listener.
				return false;
			}
		});

		contentView.setOnTouchListener(new View.OnTouchListener()
		{
			/**
			 * Last touch X position
			 */
			int lastX;

			/**
			 * Screen size
			 */
			Point dimensions = new Point();

			/**
			 * Whether user is seeking using touch
			 */
			boolean dragging;

			/**
			 * Whether the player was playing
			 */
			boolean wasPlaying;

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// The screen size is read on each touch-down, so the seek rate follows the
						// current orientation.
						lastX = (int) event.getX();
						getWindowManager().getDefaultDisplay().getRealSize(dimensions);
						wasPlaying = mediaPlayer.isPlaying();
						// Returning false on DOWN leaves the event to other handlers, so a plain
						// tap is not consumed here.
						return false;
					case MotionEvent.ACTION_MOVE:
						int x = (int) event.getX(), diff = x - lastX;
						if (Math.abs(diff) <= 2)
							return false;
						// A drag across the full screen width covers about 60 s. On a 1080 px wide
						// screen, integer division gives 55 ms per pixel, so a 10 px move seeks
						// 550 ms.
						int delta = 60 * 1000 / dimensions.x * diff;
						int pos = mediaPlayer.getCurrentPosition() + delta;
						// A drag that would go before the start or past the end is ignored rather
						// than clamped.
						if (pos < 0 || pos > duration)
							return false;
						dragging = true;
						if (mediaPlayer.isPlaying())
							mediaPlayer.pause();
						mediaPlayer.seekTo(pos);
						controlsView.setVisibility(View.VISIBLE);
						updateSeekBar();
						lastX = x;
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (dragging)
						{
							dragging = false;
							// After a drag, the controls shown for it are hidden again unless they
							// were already visible, and playback resumes if it was running at
							// touch-down.
							if (!controlsVisible)
								controlsView.setVisibility(View.GONE);
							if (wasPlaying)
								mediaPlayer.start();
							return true;
						}
						return false;
				}
				return false;
			}
		});

		try {
			// Preparation finishes through VideoPreparedListener. If it cannot be started, the
			// activity closes.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			UiUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_zoom:
				// Changing the mode refits the surface at once and switches the icon and title to
				// match.
				zoomToFill = !zoomToFill;
				int zoomIcon = zoomToFill ? R.drawable.ic_enlarge : R.drawable.ic_shrink;
				int zoomDescription = zoomToFill ? R.string.enlarge : R.string.shrink;
				zoomItem.setIcon(zoomIcon);
				zoomItem.setTitle(zoomDescription);
				fitVideoToScreen();
				return true;

			case R.id.action_rotate:
				// Alternates between locking the current orientation and following the sensor
				// again.
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				updateRotateIcon();
		}
		// Every item, including rotate, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public final String formatTime(int position)
	{
		// Example: 3725000 ms is 3725 s, giving hour 1, minute 2 and second 5, so "01:02:05".
		// 65000 ms gives "01:05". Hours wrap at 24.
		long seconds = position / 1000;
		long second = seconds % 60;
		long minute = (seconds / 60) % 60;
		long hour = (seconds / 3600) % 24;

		return hour == 0 ?
			String.format("%02d:%02d", minute, second) :
			String.format("%02d:%02d:%02d", hour, minute, second);
	}

	public final void updateTimeLabel()
	{
		positionText.setText(formatTime(mediaPlayer.getCurrentPosition()) + "/" + formatTime(duration));
	}

	public final void updateSeekBar()
	{
		if (mediaPlayer == null)
			return;

		int pos = mediaPlayer.getCurrentPosition();
		if (!seeking)
			seekBar.setProgress(pos);

		if (mediaSource instanceof CachedSourceStream)
		{
			// Example: with 30 MB cached of a 60 MB note and a duration of 120000 ms, the buffered
			// mark sits at 60000. The mark is capped at the full duration.
			float cachedLength = mediaSource.file.length();
			float fileLength = note.length();
			seekBar.setSecondaryProgress((int)(duration * Math.min(1d, cachedLength / fileLength)));
		}

		updateTimeLabel();
	}

	public final void updateRotateIcon()
	{
		// A locked orientation shows the auto-rotate icon and title, and an unlocked one shows the
		// lock icon and title.
		final boolean locked = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		int rotateIcon = locked ? R.drawable.ic_screen_rotation : R.drawable.ic_screen_lock_rotation;
		rotateItem.setIcon(rotateIcon);
		int rotateDescription = locked ? R.string.auto_rotate : R.string.auto_rotate_lock;
		rotateItem.setTitle(rotateDescription);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A rotation or resize changes the screen sides, so the surface is refitted.
		fitVideoToScreen();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_video_view, menu);
		// The menu can be built after fitVideoToScreen has already run, so the zoom item's
		// visibility is taken from canZoom here as well.
		zoomItem = menu.findItem(R.id.action_zoom);
		zoomItem.setVisible(canZoom);
		rotateItem = menu.findItem(R.id.action_rotate);
		updateRotateIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// The player is released here rather than when the surface goes, and the field is set to
		// null so later null checks skip it.
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// Paused, not stopped, so that play works again after a return; the player is null when
		// video is unsupported or its source failed to open.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}
}
