/*
 * Renders the small note home-screen widget. On each update request it keeps only the widget ids
 * whose registered provider is this class, then draws each through NoteWidget with the small
 * layout. When widgets are deleted, it passes their ids to NoteWidget.removeWidgetSettings.
 */
package ru.mivevan.notepad;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * Implementation of App Widget functionality.
 */
public class NoteWidgetSmall extends AppWidgetProvider{

    /**
     * The shared NoteWidget code does the drawing, and the small layout is passed in as the one to
     * draw into.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        NoteWidget.updateWidget(context, appWidgetManager, appWidgetId, R.layout.note_widget_small);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        ComponentName provider = new ComponentName(context, NoteWidgetSmall.class);
        for (int i : appWidgetIds) {
            // only update widgets that belong to this provider
            if(provider.equals(appWidgetManager.getAppWidgetInfo(i).provider)) {
                updateAppWidget(context, appWidgetManager, i);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {}

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Settings are removed for every deleted id, before the base class handles the deletion.
        NoteWidget.removeWidgetSettings(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }
}
