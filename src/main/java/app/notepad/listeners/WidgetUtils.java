package app.notepad.listeners;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.mivevan.notepad.NoteWidget;

import files.Note;
import utils.FileUtils;

public final class WidgetUtils {
    /** Gets color for content of the widget with specified id.
     * Returns color for user selection, if it is available */
    public static int getWidgetColor(Context context, int appWidgetId, Note file, SharedPreferences prefs) {
        // Lookup order: per-widget color, then folder color, then the app primary color. A
        // negative value means unset at each step, so -1 can still be returned.
        int color = prefs.getInt("WIDGET_THEME_COLOR_" + appWidgetId, -1);
        if(color < 0) {
            // get from folder properties
            color = FileUtils.getFolderColor(context, file);
            // else get from application global settings
            if(color < 0) color = prefs.getInt("ThemePrimaryColor", -1);;
        }
        return color;
    }

    /** Updates all "Notepad" widgets */
    public static void requestWidgetUpdate(Context context) {
        ComponentName cn = new ComponentName(context, NoteWidget.class);
        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

        // No broadcast is sent when no widgets are placed.
        if (widgetIds.length == 0) {
            return;
        }

        Intent updateIntent = new Intent();
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids go under this custom key, not EXTRA_APPWIDGET_IDS, so only a receiver reading
        // this key sees them.
        updateIntent.putExtra("com.example.notepad.appWidgetIds", widgetIds);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);

        context.sendBroadcast(updateIntent);
    }

    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Unknown or removed ids are ignored, and only widgets belonging to NoteWidget are
        // updated.
        if(awm == null || awm.getAppWidgetInfo(appWidgetId) == null) return;

        ComponentName cn = awm.getAppWidgetInfo(appWidgetId).provider;
        if(new ComponentName(context, NoteWidget.class).equals(cn)) {
            NoteWidget.updateWidget(context, awm, appWidgetId);
        }
    }
}
