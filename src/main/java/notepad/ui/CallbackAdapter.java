/*
 * Serves as one object for several listener interfaces: folder selection, file choice in a dialog,
 * menu item clicks and content committed by an input method. Each callback casts owner to the type
 * it needs, so owner has to match whichever callback is actually invoked, or a ClassCastException
 * is thrown.
 */
package notepad.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import storage.Note;
import util.FileUtils;
import app.notepad.listeners.WidgetUtils;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.NotepadContentProvider;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.SingleTaskActivity;
import ru.mivevan.notepad.StoragePathClickListener;
import ru.mivevan.notepad.WidgetConfigFragment;

/**
 * Shared callback: each interface method casts {@link #owner} to the type it
 * works on.
 */
public final class CallbackAdapter
        implements InputConnectionCompat.OnCommitContentListener,
                   androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener,
                   ru.mivevan.notepad.FilePickerDialog.FolderSelectListener,
                   ru.mivevan.notepad.UiUtils.DialogActionCallback {

    public final Object owner;

    public CallbackAdapter(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onFolderSelected(Note folder) {
        // The owner must be a StoragePathClickListener. The preference text is set first so that
        // updateBackupPath runs after the new path is in place.
        StoragePathClickListener listener = (StoragePathClickListener) owner;
        String path = folder.getUri().getPath();
        listener.fragment.backupPathPref.setText(path);
        listener.fragment.updateBackupPath();
    }

    @Override
    public void onFileChosen(androidx.appcompat.app.AlertDialog dialog, Note note) {
        // The owner must be a WidgetConfigFragment.
        WidgetConfigFragment fragment = (WidgetConfigFragment) owner;
        String name = note.getName();
        // only .md and .txt notes are accepted
        if (!name.endsWith(".md") && !name.endsWith(".txt")) {
            // The dialog is not dismissed on this branch, so another note can be chosen.
            UiUtils.showMessage(fragment.requireActivity(), R.string.check_note_warning);
        } else {
            // widget id NONE means a shortcut is being created
            if (fragment.appWidgetId == WidgetConfigFragment.NONE) {
                // The shortcut launches SingleTaskActivity, named by class, with the note's
                // provider URI as data.
                Intent intent = new Intent("OpenNoteUri");
                intent.setData(NotepadContentProvider.buildUri(fragment.requireContext(), note));
                intent.setClassName(fragment.requireActivity(), SingleTaskActivity.class.getName());
                Intent result = new Intent();
                result.putExtra("android.intent.extra.shortcut.INTENT", intent);
                // The shortcut label is the first element returned by getNameParts.
                result.putExtra("android.intent.extra.shortcut.NAME", FileUtils.getNameParts(note)[0]);
                result.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                        Intent.ShortcutIconResource.fromContext(fragment.requireActivity(), R.mipmap.ic_launcher));
                // The caller receives the launch intent, the name and the
                // launcher icon.
                fragment.requireActivity().setResult(Activity.RESULT_OK, result);
                fragment.requireActivity().finish();
            } else {
                String notePath = FileUtils.getRelativePath(note, fragment.baseNote);
                // The key is per widget, e.g. "WIDGET_NOTE_7", and the path is relative to
                // baseNote. The in-memory value changes at once, before the widget update below
                // reads it.
                fragment.prefs.edit().putString("WIDGET_NOTE_" + fragment.appWidgetId, notePath)
                        .apply();
                fragment.bindNoteText();
                fragment.bindColor();
                WidgetUtils.updateWidget(fragment.requireContext(), fragment.appWidgetId);
            }
            // Both the shortcut path and the widget path close the dialog.
            dialog.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu clicks go to the fragment's own options handler.
        return ((NoteFragment) owner).onOptionsItemSelected(item);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat content, int flags, Bundle opts) {
        // The owner must be the View that receives the content.
        View view = (View) owner;
        // On API 25 and above a read-permission grant is requested first, and
        // if that fails the content is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                content.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) content.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // The bundle is copied so that the caller's opts bundle is not changed when the
                // info is added.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        // The clip holds one item with the content URI and takes its description from the content.
        ClipData clip = new ClipData(content.getDescription(), new ClipData.Item(content.getContentUri()));
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(content.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns the part it did not consume, so null means all of it was
        // taken, which is reported as true.
        return ViewCompat.performReceiveContent(view, builder.build()) == null;
    }
}
