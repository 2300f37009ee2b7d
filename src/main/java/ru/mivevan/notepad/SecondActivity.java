/*
 * Hosts secondary screens picked by the launching intent's action string: settings, theme
 * settings, about, widget and shortcut setup, bookmarks, labels, queries and a note editor. A
 * CloseNotification action only cancels a notification and finishes. onCreate applies the theme
 * before super.onCreate, lets setupFromIntent choose the layout and title, then binds the toolbar
 * from that layout. The theme values captured there are compared in onResume to decide whether to
 * recreate. onActivityResult hands Drive sign-in and folder-picker results from the settings
 * screen back to settingsFragment.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.notepad.listeners.ClearNoteClickListener;

/**
 * Activity used for subscreens like settings, about, bookmarks, labels, queries and single notes
 */
public class SecondActivity extends AppCompatActivity
{
    /**
     * Set only by the ShowSettings action. onActivityResult ignores every result while it is null.
     */
    public NotepadPrefsFragment settingsFragment;
    public App app;
    /**
     * Together with themeVariant, this records the night-mode and high-contrast state at creation,
     * which onResume compares against the current state.
     */
    public boolean darkThemeEnabled = false;
    public boolean themeVariant = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate so views inflated later use it. The returned
        // popup theme is later applied to the toolbar.
        popupTheme = ThemeHelper.applyTheme(this);
        darkThemeEnabled = ThemeHelper.isNightMode(this);
        themeVariant = ThemeHelper.highContrast;
        ThemeHelper.applyNavigationBarStyle(getWindow(), darkThemeEnabled);
        super.onCreate(savedInstanceState);
        // app must be assigned before setupFromIntent, because applyKeepScreenOn reads app.prefs.
        app = (App) getApplication();
        ThemeHelper.applyStatusBar(this,themeVariant);
        setupFromIntent(getIntent(), savedInstanceState);
        setupActionBar();
    }

    /** Binds the action bar to the toolbar of the layout set now. */
    public void setupActionBar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar, or a screen that finished without setting content, skip
        // action bar setup.
        if (toolbar == null) {return;}
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }
    public int popupTheme = 0;
    @Override
    public void onResume()
    {
        super.onResume();
        // Recreates the activity when the popup theme, night mode or contrast variant changed
        // while it was in the background.
        ThemeHelper.recreateIfChanged(this, popupTheme,darkThemeEnabled,themeVariant);
    }
    /**
     * Non-null only for the note-editor actions. The options menu and its handlers depend on it.
     */
    public NoteFragment noteFragment = null;
    public void setupFromIntent(Intent intent, Bundle savedInstanceState)
    {
        String action = intent.getAction();
        // Assigned in every branch that reaches setTitle at the end. Branches that return early
        // set their title themselves or need none.
        final int titleRes;
        if (action.equals("ShowSettings"))
        {
            setContentView(R.layout.activity_second_prefs);
            settingsFragment = new NotepadPrefsFragment();
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction trans = fragManager.beginTransaction();
            trans.replace(R.id.frame_layout, settingsFragment);
            trans.commit();
            titleRes = R.string.action_settings;
        }
        else if (action.equals("ShowThemeSettings"))
        {
            setContentView(R.layout.activity_second_prefs);
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction trans = fragManager.beginTransaction();
            trans.replace(R.id.frame_layout, new ThemeSettingsFragment());
            trans.commit();
            titleRes = R.string.color_theme_summary;
        }
        else if (action.equals("ShowAbout"))
        {
            setContentView(R.layout.activity_second_about);
            titleRes = R.string.action_about;
        }
        else if (action.equals(Intent.ACTION_CREATE_SHORTCUT) ||
                action.equals("WidgetConfigure"))
        {
            // Shortcut creation and widget configuration share one layout and set their title
            // directly.
            setContentView(R.layout.activity_second_widget_config);
            setTitle(R.string.widget_config_title);
            return;
        }
        else if (action.equals("CloseNotification"))
        {
            // If the intent has no NotificationId extra, id 0 is cancelled.
            int id = intent.getIntExtra("NotificationId",0);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
            finish();
            return;
        }
        else if (action.equals("EditBookmarks"))
        {
            setContentView(R.layout.activity_second_bookmarks);
            titleRes = R.string.bookmarks;
        }
        else if (action.equals("EditLabels"))
        {
            setContentView(R.layout.activity_second_labels);
            titleRes = R.string.labels;
        }
        else if (action.equals("EditQueries"))
        {
            setContentView(R.layout.activity_second_queries);
            titleRes = R.string.queries;
        }
        else
        {
            // Any unmatched action opens the note editor. The keep-screen-on flag is added before
            // the content view is set.
            applyKeepScreenOn();
            setContentView(R.layout.activity_second_note);
            noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
            // Skipped when the activity is recreated from saved state, so the note is not cleared
            // or reopened a second time.
            if (savedInstanceState==null)
            {
                if (action.equals("NewNote"))
                {
                    // Saves any pending edits first, then starts an empty note in the app's
                    // current directory and refreshes its title and label chips.
                    noteFragment.saveIfDirty();
                    noteFragment.parentDir = noteFragment.app.getCurrentDir();
                    noteFragment.clearNote();
                    noteFragment.updateTitle();
                    noteFragment.refreshLabelChips();
                }
                else if (action.equals("OpenNote"))
                {
                    noteFragment.openFileUtf8(app.openedNote);
                }
                else if (action.equals("OpenNoteReadOnle"))
                {
                    noteFragment.openFileUtf8(app.openedNote);
                    noteFragment.setReadOnly(true);
                }
            }
            return;
        }
        setTitle(titleRes);
    }
    public void applyKeepScreenOn()
    {
        // Defaults to keeping the screen on when the preference was never set.
        boolean keepOn = app.prefs.getBoolean("keepNoteScreenOn", true);
        if (keepOn) {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The note menu is inflated only for an editable note, so read-only notes get no delete or
        // info actions.
        if (noteFragment!=null && !noteFragment.readOnly)
        {
            getMenuInflater().inflate(R.menu.menu_note_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                // The deletion itself is left to ClearNoteClickListener once the user confirms.
                app.confirmDelete(this, noteFragment.currentFile,
                        R.string.query_delete_note, new ClearNoteClickListener(this));
                return true;
            case R.id.action_info:
                // Pending edits are saved first so the properties reflect the latest content.
                if (noteFragment!=null) {noteFragment.saveIfDirty();}
                app.showProperties(this, noteFragment.currentFile);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void recreate()
    {
        // Below Android N, recreate is deferred by posting it to the main looper instead of
        // running inside the current call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {super.recreate();}
        else
        {
            Runnable cb = ()->{SecondActivity.super.recreate();};
            new Handler().post(cb);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (settingsFragment==null) {return;}
        if (resultCode != Activity.RESULT_OK) {return;}
        ContentResolver resolver;
        // Both read and write grants are persisted, so the chosen folder stays usable after a
        // restart.
        int permsToTake = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        switch (requestCode)
        {
            // A successful sign-in goes to DriveSignInListener with a SyncCallback for the
            // settings screen. Failures are passed to IgnoreErrorListener.
            case 1001:
            {
                androidx.fragment.app.FragmentActivity activity = settingsFragment.requireActivity();
                SyncCallback callback = new SyncCallback(settingsFragment);
                if (requestCode != 1001 || resultCode != Activity.RESULT_OK || data == null) {return;}
                GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(new DriveSignInListener(activity, callback))
                        .addOnFailureListener(new IgnoreErrorListener());
                break;
            }
            case 1041:
            {
                // The picked URI is saved to the preference and applied before its permission is
                // persisted. If persisting fails, the user only gets a toast and the new path
                // stays saved.
                settingsFragment.databasePathPref.setText(data.getDataString());
                settingsFragment.updateDatabasePath();
                resolver = settingsFragment.requireActivity().getContentResolver();
                try
                {
                    Uri uri = data.getData();
                    resolver.takePersistableUriPermission(uri, permsToTake);
                }
                catch (Exception err)
                {
                    UiUtils.showToast(settingsFragment.requireActivity(), R.string.new_db_path_error);
                }
                break;
            }
            case 1042:
            {
                // Same steps as the database path, applied to the backup location with its own
                // error message.
                settingsFragment.backupPathPref.setText(data.getDataString());
                settingsFragment.updateBackupPath();
                resolver = settingsFragment.requireActivity().getContentResolver();
                try
                {
                    Uri uri = data.getData();
                    resolver.takePersistableUriPermission(uri, permsToTake);
                }
                catch (Exception err)
                {
                    UiUtils.showToast(settingsFragment.requireActivity(), R.string.new_backup_path_error);
                }
                break;
            }
        }
    }
    @Override
    public void setTitle(CharSequence title)
    {
        // Also updates the task label, so the recent-apps entry shows the same title.
        super.setTitle(title);
        ThemeHelper.setTaskLabel(this, title);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {super.onRestoreInstanceState(savedInstanceState);}
    @Override
    public void onSaveInstanceState(Bundle outState)
    {super.onSaveInstanceState(outState);}
}
