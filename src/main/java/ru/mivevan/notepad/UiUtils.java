/*
 * Builds the dialogs, toasts and menu states the screens share, all as static helpers. Every
 * free-text prompt goes through the private showTextPrompt, so the input and password dialogs
 * differ only in title, message and input type. The progress dialog lives in the static
 * progressDialog: showProgressDialog sets it and hideProgress dismisses and clears it, so both
 * must run on the UI thread. The search helpers read and flip App's static search flags, store
 * them in app.prefs under fixed keys, and re-run the query so the new option takes effect at once.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.notepad.listeners.MultiChoiceDialogListener;
import app.notepad.listeners.ShowDialogRunnable;
import app.notepad.listeners.WaitProgressDialog;

import storage.Note;

/**
 * Toasts, message, question and input dialogs, the progress dialog, the file chooser, search
 * option menu items, dp conversion and SDK checks shared by the screens.
 */
public final class UiUtils {

    /** Text entered in an input dialog, or null from callers that only signal completion. */
    public interface InputCallback {
        void onResult(String text);
    }

    /** A file (or, with the select button, the listed folder) chosen in the file chooser. */
    public interface DialogActionCallback {
        void onFileChosen(AlertDialog dialog, Note file);
    }

    /** The table dialog's callback: NoteFragmentListener, whose fragment gets the table. */
    public interface NoteCallback {
    }

    /** The shown progress dialog, null while none is shown. */
    public static Dialog progressDialog;

    /**
     * Short toast from a string resource id; the String overload further down takes literal text
     * instead.
     */
    public static void showToast(Context context, int messageId) {
        showToast(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int messageId, int duration) {
        Toast.makeText(context, messageId, duration).show();
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * A long toast, for hints that need more reading time than a short toast gives.
     */
    public static void showHint(Context context, int messageId) {
        showToast(context, messageId, Toast.LENGTH_LONG);
    }

    /**
     * Resolves the message here and passes titleId 0, which the next overload turns into a null
     * title.
     */
    public static void showMessage(Context context, int messageId) {
        showMessage(context, context.getString(messageId), 0);
    }

    /** titleId 0 shows no title. */
    public static void showMessage(Context context, String message, int titleId) {
        // The conditional is typed String, so even a null title picks the (Context, String,
        // String) overload and not this one again.
        showMessage(context, titleId != 0 ? context.getString(titleId) : null, message);
    }

    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new NoOpClickListener())
                .show();
    }

    /**
     * Like showMessage, but with the alert icon and the fixed attention title.
     */
    public static void showWarning(Context context, int messageId) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new NoOpClickListener())
                .show();
    }

    /** The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void showConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        // A null title leaves only the message and the Yes/No buttons.
        showConfirmDialog(context, null, context.getString(messageId), listener);
    }

    public static void showConfirmDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, context.getString(titleId), context.getString(messageId), listener);
    }

    /**
     * Both buttons share one listener, so it must tell them apart by its which argument; closing
     * the dialog with back or an outside touch calls neither button.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .show();
    }

    /**
     * Single-line text prompt with no message, prefilled with initial.
     */
    public static void showInputDialog(Context context, int titleId, String initial, InputCallback callback) {
        showTextPrompt(context, context.getString(titleId), null, initial, InputType.TYPE_CLASS_TEXT, callback);
    }

    public static void showInputDialog(Context context, String title, String message, String initial, InputCallback callback) {
        showTextPrompt(context, title, message, initial, InputType.TYPE_CLASS_TEXT, callback);
    }

    /** A number from 1 to maxValue; OK passes it on as decimal text. */
    public static void showInputDialog(Context context, int titleId, int messageId, int maxValue, int value, InputCallback callback) {
        // The order min, max, then value matters: setValue is limited to the range already set, so
        // setting the value before the maximum would lose it.
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(1);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new MultiChoiceDialogListener(callback, picker, 2))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener())
                .show();
    }

    /** messageId 0 shows no message. */
    public static void showPasswordDialog(Context context, int titleId, int messageId, InputCallback callback) {
        // The password variation masks the typed characters, and the field always starts empty.
        showTextPrompt(context, context.getString(titleId), messageId != 0 ? context.getString(messageId) : null, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, callback);
    }

    /** OK passes the text on; cancel closes the dialog without calling back. */
    private static void showTextPrompt(Context context, String title, String message, String initial, int inputType,
                                       final InputCallback callback) {
        // setInputType comes after setSingleLine so the given type, such as the password
        // variation, is the one that stays.
        final EditText edit = new EditText(context);
        edit.setSingleLine();
        edit.setInputType(inputType);
        edit.setText(initial);
        // Selecting the prefilled text lets the first keystroke replace it, e.g. an initial "Note
        // 1" is overwritten by typing.
        edit.selectAll();
        FrameLayout frame = new FrameLayout(context);
        // The frame keeps a 20dp gap left and right of the field, e.g. 40px at density 2.0.
        int padding = dpToPx(context, 20);
        frame.setPadding(padding, 0, padding, 0);
        frame.addView(edit);
        // The OK lambda reads the field when the button is pressed, not when the dialog is built.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(frame)
                .setPositiveButton(android.R.string.ok,
                        (d, which) -> callback.onResult(edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener())
                .create();
        // Set between create() and show(): the window exists once create() has run, and the
        // keyboard then opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Asks for the body rows and the columns of a new table and inserts it (an empty header row, the
     * separator row and the body rows) at the cursor of the note.
     */
    public static void showTableDialog(Context context, final NoteCallback callback) {
        // Body rows range from 1 to 50 and columns from 1 to 10, both starting at 2.
        final NumberPicker rows = new NumberPicker(context);
        rows.setMinValue(1);
        rows.setMaxValue(50);
        rows.setValue(2);
        final NumberPicker columns = new NumberPicker(context);
        columns.setMinValue(1);
        columns.setMaxValue(10);
        columns.setValue(2);
        TextView times = new TextView(context);
        times.setText("\u00d7");
        int padding = dpToPx(context, 16);
        times.setPadding(padding, 0, padding, 0);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(rows);
        layout.addView(times);
        layout.addView(columns);
        new AlertDialog.Builder(context)
                .setTitle(R.string.insert_table)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        (d, which) -> {
                            // The callback is cast to NoteFragmentListener, so any other
                            // NoteCallback would throw ClassCastException when OK is pressed.
                            EditText noteEdit = ((NoteFragmentListener) callback).fragment.noteEdit;
                            // The leading newline puts the header row on a line of its own, even
                            // when the cursor is in the middle of text.
                            StringBuilder table = new StringBuilder("\n");
                            for (int line = 0; line < rows.getValue() + 2; line++) {
                                for (int column = 0; column < columns.getValue(); column++)
                                    table.append(line == 1 ? "|---" : "|   ");
                                table.append("|\n");
                            }
                            // The table goes in at the selection start; selected text is kept and
                            // ends up after the table.
                            noteEdit.getText().insert(noteEdit.getSelectionStart(), table);
                        })
                .setNegativeButton(android.R.string.cancel, new CancelClickListener())
                .show();
    }

    /** Call on the UI thread. */
    public static void showProgressDialog(Activity activity) {
        // The new dialog is stored in the static field before ShowDialogRunnable, which gets no
        // arguments, is posted.
        progressDialog = new WaitProgressDialog(activity, activity);
        activity.runOnUiThread(new ShowDialogRunnable());
    }

    public static void hideProgress() {
        // With no dialog shown this does nothing, so calling it twice is harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Lists startFolder (no ".." link above rootFolder). A folder click opens the folder, a file
     * click goes to the callback; with selectFolder, the select button passes the listed folder.
     * The callback dismisses the dialog when it accepts the choice.
     */
    public static void showFileChooser(Context context, int titleId, Note rootFolder, Note startFolder,
                                       boolean selectFolder, DialogActionCallback callback) {
        ListView listView = new ListView(context);
        // The same comparator is handed both to the first list and to the click listener below.
        Comparator comparator = new FileListFactory.FoldersFirstByNameAsc();
        listView.setAdapter(FileListFactory.buildSimpleList(context, rootFolder, startFolder, comparator, 0));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, new CancelClickListener())
                .create();
        // Set after create(), since the listener needs the dialog to pass on to the callback.
        listView.setOnItemClickListener(
                new FileItemClickListener(listView, context, rootFolder, comparator, callback, dialog));
        if (selectFolder) {
            // The select button is added after create() but before show(), while the dialog can
            // still take new buttons.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.select_btn_caption),
                    new ProtectedNoteClickListener(listView, context, callback, dialog));
        }
        dialog.show();
    }

    /** A pattern only while regular expressions are on; a bad expression shows a toast and gives null. */
    public static Pattern buildSearchPattern(Context context, String text) {
        // Null covers three cases: regular expressions off, no text, or a bad expression.
        if (!App.searchUseRegexp || text == null || text.isEmpty()) return null;
        try {
            // Flags 0 keep matching case-sensitive; otherwise e.g. "a.c" also matches "ABC".
            return Pattern.compile(text, App.searchCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            showToast(context, e.getDescription(), Toast.LENGTH_SHORT);
            return null;
        }
    }

    public static boolean isSearchOption(int id) {
        // These four ids are the search options; every other helper here checks against this list.
        return id == R.id.action_search_caseSensitive || id == R.id.action_search_fileName_only
                || id == R.id.action_search_immediate || id == R.id.action_search_useRegExp;
    }

    public static boolean isSearchOptionOn(int id) {
        // Any id that is not one of the first three falls through to searchUseRegexp, so pass only
        // search option ids.
        if (id == R.id.action_search_caseSensitive) return App.searchCaseSensitive;
        if (id == R.id.action_search_fileName_only) return App.searchInFileNameOnly;
        if (id == R.id.action_search_immediate) return App.searchImmediate;
        return App.searchUseRegexp;
    }

    /** Every item but the search options and action views (the search field). */
    public static void setMenuItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Skipping items with an action view keeps the search field itself shown while the
            // other items hide.
            if (item.getActionView() == null && !isSearchOption(item.getItemId()))
                item.setVisible(visible);
        }
    }

    /** The search options present in the menu, checked from the App flags. */
    public static void setSearchItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (isSearchOption(item.getItemId())) {
                item.setVisible(visible);
                // The check mark is taken from the App flag each time, so it matches an option
                // changed elsewhere.
                item.setChecked(isSearchOptionOn(item.getItemId()));
            }
        }
    }

    /** Flips and stores the option of the item, then runs the query again. */
    public static void toggleSearchOption(App app, MenuItem item, SearchView searchView) {
        int id = item.getItemId();
        // The new state is the inverse of the current flag, not of the item's check mark.
        boolean on = !isSearchOptionOn(id);
        String key;
        if (id == R.id.action_search_caseSensitive) {
            App.searchCaseSensitive = on;
            key = "search_caseSensitive";
        } else if (id == R.id.action_search_fileName_only) {
            App.searchInFileNameOnly = on;
            key = "search_InFileNameOnly";
        } else if (id == R.id.action_search_immediate) {
            App.searchImmediate = on;
            key = "search_immediate";
        } else {
            App.searchUseRegexp = on;
            key = "search_useRegexp";
        }
        // apply() writes the preference in the background; the static flag above already holds the
        // new state for this session.
        app.prefs.edit().putBoolean(key, on).apply();
        item.setChecked(on);
        // Submitting the unchanged query runs the search again under the new option.
        searchView.setQuery(searchView.getQuery(), true);
    }

    /** A disabled item's icon is drawn faded. */
    public static void setMenuItemEnabled(MenuItem item, boolean enabled) {
        // The items are null until the options menu is created.
        if (item == null) return;
        item.setEnabled(enabled);
        // mutate() gives this item its own drawable state, so fading it does not fade other users
        // of the same icon; 96 of 255 is about 38% opacity.
        if (item.getIcon() != null)
            item.getIcon().mutate().setAlpha(enabled ? 255 : 96);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds dp times the screen density, e.g. 48dp at density 1.5 gives 72px and 20dp at 2.0
        // gives 40px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static CharSequence fromHtml(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** MediaDataSource needs API 23. */
    public static boolean isVideoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR needs API 26. */
    public static boolean supportsLightNavigationBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** MenuItem icon tints need API 26. */
    public static boolean canTintIcons() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Local time as "yyyy-MM-dd HH:mm:ss", so the texts sort by time. */
    public static String currentDateTime() {
        // Locale.US keeps ASCII digits whatever the device locale is; a fresh formatter per call
        // means none is shared between the threads that call it.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void log(String message) {
        // All log lines use the tag "Notepad", so one filter shows both debug and error output.
        Log.d("Notepad", message);
    }

    public static void logError(String message) {
        Log.e("Notepad", message);
    }
}
