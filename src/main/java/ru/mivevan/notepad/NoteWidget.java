/*
 * Shows one note in a home-screen widget. The note path is stored per widget id in the default
 * shared preferences and resolved against the notes folder, and its title and text go into
 * RemoteViews. The text is rendered as Markdown for ".md" files. The layout and colours come from
 * the theme state and a per-widget colour index, which indexes both the FileUtils palette and the
 * brightness tables. Update broadcasts carrying ids under the package-prefixed extra go straight
 * to onUpdate, and deleting a widget removes its preference keys.
 */
package ru.mivevan.notepad;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import util.FileUtils;
import storage.Note;
import app.notepad.listeners.WidgetUtils;

/** Implementation of App Widget functionality. */
public class NoteWidget extends AppWidgetProvider {
	/**
	 * Passes layoutRes 0, so the layout is chosen from the theme and the colour index.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		updateWidget(context, appWidgetManager, appWidgetId, 0);
	}

	/** layoutRes 0 picks the layout by theme and colour; the small widget passes its own layout. */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutRes) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		Note baseDir = App.resolveDbFolder(context, App.getDbPath(context, sp));
		// Each widget has its own key, for example widget 42 reads "WIDGET_NOTE_42".
		// removeWidgetSettings clears the same key.
		String path = sp.getString("WIDGET_NOTE_" + appWidgetId, "");
		Note noteFile = FileUtils.findByPath(baseDir, path);

		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// This flag selects one of two styling paths. When false, this method sets the background
		// and title text colours itself. When true, the day/night layouts supply them and only the
		// title background may be set.
		boolean colorfulWidgetTitle = ThemeHelper.isSystemNightDefault();
		int selectedColor = WidgetUtils.getWidgetColor(context, appWidgetId, noteFile, sp);
		int layoutID;
		if (!colorfulWidgetTitle) {
			layoutID = R.layout.note_widget;
		} else if (selectedColor == 19) {
			layoutID = R.layout.note_widget_day_night_white;
		} else {
			// selectedColor indexes both COLOR_BRIGHTNESS and the getPalette arrays, so it
			// must be in range for each.
			if (FileUtils.COLOR_BRIGHTNESS[selectedColor] <= 5) {
				layoutID = R.layout.note_widget_day_night_dark_title;
			} else {
				layoutID = R.layout.note_widget_day_night_light_title;
			}
		}
		// A nonzero layoutRes overrides every layout choice made above.
		if (layoutRes != 0)
			layoutID = layoutRes;
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);

		boolean isAppInDarkMode = ThemeHelper.isNightMode(context.getApplicationContext());
		// Stays 0 in colourful mode. In that mode the title background call below never picks it.
		int backgroundColor = 0;
		if (!colorfulWidgetTitle) {
			int titleColor;
			if (isAppInDarkMode) {
				// With "RichTheme" the dark background is pure black instead of the material dark
				// colour.
				if (sp.getBoolean("RichTheme", false))
					backgroundColor = Color.BLACK;
				else
					backgroundColor = context.getResources().getColor(R.color.background_material_dark);
				titleColor = context.getResources().getColor(R.color.foreground_material_dark);
			} else {
				backgroundColor = context.getResources().getColor(R.color.background_material_light);
				titleColor = context.getResources().getColor(R.color.foreground_material_light);
			}
			views.setInt(R.id.widget_note_layout, "setBackgroundColor", backgroundColor);
			views.setTextColor(R.id.widget_note, titleColor);
		}

		// Picks the palette row for the title colour. In non-colourful mode it also serves as the
		// brightness threshold for the title text. For example, in light mode (6) a colour of
		// brightness 6 gets white text and one of brightness 7 gets black text.
		int colorTheme;
		if (colorfulWidgetTitle)
			colorTheme = 8;
		else if (isAppInDarkMode)
			colorTheme = 9;
		else
			colorTheme = 6;

		int titleBackgroundColor = FileUtils.getPalette(colorTheme)[selectedColor];
		if (colorfulWidgetTitle)
			titleBackgroundColor &= 0xefffffff;

		// In non-colourful mode, index 19 gets the plain widget background instead of a palette
		// colour.
		if (!colorfulWidgetTitle || selectedColor != 19)
			views.setInt(R.id.widget_title, "setBackgroundColor", selectedColor != 19 ? titleBackgroundColor : backgroundColor);

		if (!colorfulWidgetTitle) {
			int titleColor;
			if (FileUtils.COLOR_BRIGHTNESS[selectedColor] <= colorTheme)
				titleColor = Color.WHITE;
			else
				titleColor = Color.BLACK;
			// The settings icon goes in the right-hand drawable slot, dark on light titles so it
			// stays visible.
			views.setTextViewCompoundDrawables(R.id.widget_title, 0, 0,
					titleColor == Color.BLACK ? R.drawable.ic_settings_black : R.drawable.ic_settings, 0);
			views.setTextColor(R.id.widget_title, titleColor);
		}

		String fileTitle = context.getString(R.string.app_name);
		if (noteFile != null && !noteFile.isDirectory()) {
			fileTitle = FileUtils.getDisplayTitle(baseDir, noteFile);
		}
		views.setTextViewText(R.id.widget_title, fileTitle);

		// A stored note that no longer exists, or no note (the notes folder itself), shows no text.
		String noteText = noteFile == null || noteFile.isDirectory() ? "" : NoteFragment.readFileUtf8(context, noteFile);
		CharSequence noteContents = noteText;
		// Element 1 of getNameParts is compared to the ".md" extension without regard to case.
		if (noteFile != null && FileUtils.getNameParts(noteFile)[1].equalsIgnoreCase(".md")) {
			noteContents = NoteFragment.createRenderer(context, 0, noteFile.parent).toMarkdown(noteText);
		}
		views.setTextViewText(R.id.widget_note, noteContents);

		Intent configureIntent = new Intent(context, SecondActivity.class);
		configureIntent.setAction("WidgetConfigure");
		configureIntent.putExtra("appWidgetID", appWidgetId);
		// The widget id is the request code, so each widget keeps its own PendingIntent. Intents
		// that differ only in extras would otherwise share one.
		PendingIntent configurePendingIntent = PendingIntent.getActivity(context, appWidgetId, configureIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_title, configurePendingIntent);

		if (noteFile == null || noteFile.isDirectory()) {
			views.setOnClickPendingIntent(R.id.widget_note_layout, configurePendingIntent);
		} else {
			Intent openNoteIntent = new Intent(context, SingleTaskActivity.class);
			openNoteIntent.setAction("WidgetOpenNote");
			openNoteIntent.putExtra("appWidgetID", appWidgetId);
			PendingIntent openNotePendingIntent = PendingIntent.getActivity(context, appWidgetId, openNoteIntent, PendingIntent.FLAG_IMMUTABLE);

			views.setOnClickPendingIntent(R.id.widget_note_layout, openNotePendingIntent);
		}

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, NoteWidget.class);
		for (int appWidgetId : appWidgetIds) {
			// Only ids whose provider is this class are refreshed, because ids also arrive through
			// the custom update broadcast.
			if (thisWidget.equals(appWidgetManager.getAppWidgetInfo(appWidgetId).provider)) {
				updateWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Preference keys are removed before the base class handles the deletion.
		removeWidgetSettings(context, appWidgetIds);
		super.onDeleted(context, appWidgetIds);
	}

	/** Also used by the small widget, which keeps its settings under the same keys. */
	public static void removeWidgetSettings(Context context, int[] appWidgetIds) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		for (int appWidgetId : appWidgetIds) {
			sp.edit().remove(("WIDGET_NOTE_" + Integer.toString(appWidgetId))).apply();
			sp.edit().remove(("WIDGET_THEME_COLOR_" + Integer.toString(appWidgetId))).apply();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean handled = false;
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			BaseBundle extras = intent.getExtras();
			if (extras != null) {
				// Only a non-empty id array under this package-prefixed key is handled here. Other
				// update broadcasts with extras fall through to the base class.
				int[] appWidgetIds = extras.getIntArray("ru.mivevan.notepad.appWidgetIds");
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
					handled = true;
				}
			} else
				handled = true;
		}
		if (!handled) {
			super.onReceive(context, intent);

			UiUtils.log("onReceive");
		}
	}
}
