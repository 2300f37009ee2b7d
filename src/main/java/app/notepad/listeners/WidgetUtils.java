package app.notepad.listeners;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.mivevan.notepad.NoteWidget;
import ru.mivevan.notepad.NoteWidgetSmall;

import storage.Note;
import util.FileUtils;

public final class WidgetUtils {
    /** Gets color for content of the widget with specified id.
     * Returns color for user selection, if it is available */
    public static int getWidgetColor(Context context, int appWidgetId, Note file, SharedPreferences prefs) {
        // Lookup order: per-widget color, then folder color, then the app primary color. A
        // negative value means unset at each step, so -1 can still be returned.
        int color = prefs.getInt("WIDGET_THEME_COLOR_" + appWidgetId, -1);
        if(color < 0) {
            // get from folder properties
            color = FileUtils.getColorIndex(context, file);
            // else get from application global settings
            if(color < 0) color = prefs.getInt("ThemePrimaryColor", -1);
        }
        return color;
    }

    /** Updates all "Notepad" widgets, large and small */
    public static void requestWidgetUpdate(Context context) {
        requestWidgetUpdate(context, NoteWidget.class, "ru.mivevan.notepad.appWidgetIds");
        requestWidgetUpdate(context, NoteWidgetSmall.class, AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }

    private static void requestWidgetUpdate(Context context, Class<?> provider, String idsKey) {
        ComponentName cn = new ComponentName(context, provider);
        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

        // No broadcast is sent when no widgets are placed.
        if (widgetIds.length == 0) {
            return;
        }

        // Addressed to the receiver: an implicit broadcast does not reach it from Android 8 on.
        Intent updateIntent = new Intent(context, provider);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // NoteWidget reads its ids under its own key (see NoteWidget.onReceive); the small widget
        // under the standard EXTRA_APPWIDGET_IDS.
        updateIntent.putExtra(idsKey, widgetIds);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);

        context.sendBroadcast(updateIntent);
    }

    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Unknown or removed ids are ignored, and only widgets belonging to NoteWidget or
        // NoteWidgetSmall are updated.
        if(awm == null || awm.getAppWidgetInfo(appWidgetId) == null) return;

        ComponentName cn = awm.getAppWidgetInfo(appWidgetId).provider;
        if(new ComponentName(context, NoteWidget.class).equals(cn)) {
            NoteWidget.updateWidget(context, awm, appWidgetId);
        } else if(new ComponentName(context, NoteWidgetSmall.class).equals(cn)) {
            NoteWidgetSmall.updateAppWidget(context, awm, appWidgetId);
        }
    }
}
