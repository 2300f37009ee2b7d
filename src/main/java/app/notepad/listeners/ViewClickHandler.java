/*
 * Handles clicks for several screens through one listener, where the kind code chosen at
 * construction decides both how target is cast and what runs. Kind 0 toggles a
 * FullscreenActivity's controls, 1 opens bookmark editing from MainActivity, 2 shows the keyboard
 * in an editable note, and 3 saves what a ReceiveFragment received and then closes its activity.
 * Any other kind opens the widget color picker. Target and kind must agree, because every cast is
 * unchecked.
 */
package app.notepad.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.SecondActivity;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.WidgetConfigFragment;

import storage.Note;

/** Click listener shared by several screens; kind selects the target and its action */
public final class ViewClickHandler implements View.OnClickListener {
    /**
     * Its type depends on kind: FullscreenActivity, MainActivity, NoteFragment, ReceiveFragment or
     * WidgetConfigFragment.
     */
    public final Object target;
    public final int kind;
    
    public ViewClickHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    
    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0: {// FullscreenActivity - toggle controls
                FullscreenActivity activity = (FullscreenActivity) this.target;
                // Hiding goes through hideControls. Showing first restores a layout that still
                // extends under the bars, then cancels any pending bar hide and shows the controls
                // after 300 ms.
                if (activity.controlsVisible) {
                    activity.hideControls();
                } else {
                    activity.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    activity.controlsVisible = true;
                    // Removing the pending hide stops an earlier hideControls call from hiding the
                    // bars again right after they are restored.
                    activity.handler.removeCallbacks(activity.hideSystemUiRunnable);
                    activity.handler.postDelayed(activity.showControlsRunnable, 300L);
                }
                return;
            }
            case 1: // opens Bookmarks editing activity
                final MainActivity mainActivity = ((MainActivity) this.target);
                final Intent intent = new Intent(mainActivity, SecondActivity.class);
                intent.setAction("EditBookmarks");
                mainActivity.startActivity(intent);
                mainActivity.drawerLayout.close();
                return;
            case 2: {// NoteFragment
                NoteFragment note = (NoteFragment) this.target;
                // A null key listener means the editor is read-only, and in that case the click
                // does nothing.
                if (note.noteEdit.getKeyListener() != null)
                    note.toggleKeyboard(true);
                return;
            }
            case 3: {// ReceiveFragment
                ReceiveFragment receive = (ReceiveFragment) this.target;
                // Only one branch runs: a single file takes priority over a file list, which takes
                // priority over shared text. The activity is finished whichever branch runs.
                if (receive.singleFile != null) {
                    ReceiveFragment.showSaveResult(receive.requireContext(), receive.singleFile, receive.folder);
                } else if (receive.selectedFiles != null) {
                    Context context = receive.requireContext();
                    ArrayList<Note> selectedFiles = receive.selectedFiles;
                    Note folder = receive.folder;
                    boolean error = false;
                    Iterator<Note> it = selectedFiles.iterator();
                    // Every file is tried even after a failure, and any single failure makes the
                    // toast report that the operation failed.
                    while (it.hasNext()) {
                        Note f = it.next();
                        if (!ReceiveFragment.saveFileToFolder(context, f, folder)) {
                            error = true;
                        }
                    }
                    UiUtils.showToast(context, context.getString(error ? R.string.operation_failed : R.string.operation_complete), Toast.LENGTH_SHORT);
                } else if (receive.text != null) {
                    Context context = receive.requireContext();
                    String subject = receive.subject;
                    String text = receive.text;
                    Note folder = receive.folder;
                    // This check is always true here, since the branch is entered only with
                    // non-null text.
                    if (text != null) {
                        String name, content;
                        // If sanitizing changes the subject, the full subject is kept by making it
                        // the first line of the content. Otherwise the subject serves as the name
                        // and the content is the text alone. Without a subject, the name is
                        // derived from the text itself.
                        if (subject != null && !subject.isEmpty()) {
                            String sanitized = NoteFragment.sanitizeFileName(subject);
                            if (!sanitized.equals(subject)) {
                                name = sanitized;
                                content = subject + "\n" + text;
                            } else {
                                content = text;
                                name = sanitized;
                            }
                        } else {
                            name = NoteFragment.sanitizeFileName(text);
                            content = text;
                        }
                        // Builds a .txt file name from name that is made unique within folder.
                        String fileName = FileUtils.uniqueFileName(folder, name, ".txt", false);
                        Note newFile = folder.createFile("*/*", fileName);
                        // A null result and a file that does not exist are both reported as a
                        // failure to create the file.
                        if (newFile == null || !newFile.exists()) {
                            UiUtils.showToast(context, context.getString(R.string.unable_to_create_file), Toast.LENGTH_SHORT);
                        } else {
                            try (OutputStream os = FileUtils.openOutputStream(context, newFile)) {
                                // getBytes uses the platform default charset, which on Android is
                                // UTF-8.
                                os.write(content.getBytes());
                                os.close();
                                // The backup flag and the success toast come only after the write
                                // finishes without an IOException.
                                App.markBackupNeeded(context);
                                String msg = String.format(context.getString(R.string.file_received), newFile.getName());
                                UiUtils.showToast(context, msg, Toast.LENGTH_SHORT);
                            } catch (IOException e) {
                                UiUtils.showToast(context, context.getString(R.string.operation_failed), Toast.LENGTH_SHORT);
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // close activity
                receive.requireActivity().finish();
                return;
            }
            default: {// WidgetConfigFragment
                WidgetConfigFragment widget = (WidgetConfigFragment) this.target;
                ColorPickerDialog fgColorPicker = new ColorPickerDialog();
                Context context = widget.requireContext();
                Note note = widget.note;
                SharedPreferences prefs = widget.prefs;
                int defFolderColor = FileUtils.getColorIndex(context, note);
                // If getColorIndex returns zero or more, that value is the default. Otherwise the
                // saved ThemePrimaryColor is used, or white if none is saved.
                int defaultColor = defFolderColor >= 0 ? defFolderColor : prefs.getInt("ThemePrimaryColor", Color.WHITE);
                fgColorPicker.selectedIndex = WidgetUtils.getWidgetColor(widget.requireContext(), widget.appWidgetId, widget.note, widget.prefs);
                // The system night default is checked first and selects palette 8, app night mode
                // selects 9, and any other case uses 5.
                int scheme = 5;
                if (ThemeHelper.isSystemNightDefault()) {
                    scheme = 8;
                } else if (ThemeHelper.isNightMode(widget.requireContext())) {
                    scheme = 9;
                }
                fgColorPicker.setColors(FileUtils.getPalette(scheme));
                fgColorPicker.title = widget.getString(R.string.select_color);
                // The dialog's message and button listener are set together, and a pick goes to a
                // ColorPickedListener that holds defaultColor.
                DialogClickListener buttonListener = new DialogClickListener(widget, 1);
                fgColorPicker.message = widget.getString(R.string.default_color);
                fgColorPicker.buttonListener = buttonListener;
                fgColorPicker.selectListener = new ColorPickedListener(widget, defaultColor);
                fgColorPicker.show(widget.requireContext());
                return;
            }
        }
    }
}
