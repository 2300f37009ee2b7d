/*
 * Full-screen viewer for one image note. The Uri from the launching Intent becomes a
 * provider-backed note when "DatabasePlace" is "contentProvider", and is otherwise resolved
 * through NotepadContentProvider. It is decoded by ThumbnailLoader into a zoomable view. The info,
 * share and delete buttons all act on that same note, and delete is given a listener that closes
 * this activity.
 */
package ru.mivevan.notepad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;

import util.FileUtils;
import storage.Note;
import storage.ProviderNoteFile;
import app.notepad.listeners.CloseActivityClickListener;
import app.notepad.listeners.FullscreenActivity;

public class PhotoViewActivity extends FullscreenActivity implements View.OnClickListener {
	public Note noteFile;
	public TouchImageView imageView;

	public App app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);

		setupToggleButton(R.id.imageView);

		imageView = findViewById(R.id.imageView);

		findViewById(R.id.show_info).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		app = (App) getApplication();
		Intent intent = getIntent();
		Uri uri = intent.getData();
		boolean isDbLocatedInContentProvider = app.prefs.getString("DatabasePlace", "").equals("contentProvider");
		if (isDbLocatedInContentProvider) {
			noteFile = new ProviderNoteFile(this, uri);
		} else {
			noteFile = NotepadContentProvider.resolveNoteFile(this, uri);
		}

		// Any exception while decoding leaves the view empty and shows a long error toast instead
		// of closing the screen.
		try {
			Bitmap bitmap = ThumbnailLoader.loadBitmap(this, noteFile);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			imageView.setImageBitmap(null);

			UiUtils.showToast(this, this.getString(R.string.error_load_image), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.show_info:
				app.showProperties(this, noteFile);
				break;

			case R.id.share:
				ArrayList<Note> fileList = new ArrayList<>();
				fileList.add(noteFile);
				FileUtils.shareFiles(this, fileList);
				break;

			case R.id.delete:
				app.confirmDelete(this, noteFile, R.string.query_delete_image, new CloseActivityClickListener(this));
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a result for request code 153 that carries data replaces the shown image, using the
		// bitmap under the "data" extra.
		if ((requestCode == 153) && (intent != null)) {
			Bitmap photo = (Bitmap) intent.getExtras().getParcelable("data");
			imageView.setImageBitmap(photo);
		}
	}

}
