package notepad.ui;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import k0.a0_2;

import note.Note;
import util.FileUtils;
import app.notepad.listeners.WidgetUtils;

import ru.mivevan.notepad.DialogUtils;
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
        implements n0.e_2,
                   androidx.swiperefreshlayout.widget.SwipeRefreshLayout.h_2,
                   androidx.appcompat.widget.ActionMenuView.e_2,
                   ru.mivevan.notepad.FolderPickerDialog.FolderSelectListener,
                   ru.mivevan.notepad.DialogUtils.DialogCallback {

    /**
     * Its runtime type must match the callback being invoked; otherwise the cast in that method
     * throws ClassCastException.
     */
    public final Object owner;

    public CallbackAdapter(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onFolderSelected(Note folder) {
        StoragePathClickListener listener = (StoragePathClickListener) owner;
        String path = folder.getUri().getPath();
        // Only the path part of the folder URI is stored.
        listener.fragment.pathSetting.setValue(path);
        listener.fragment.refresh();
    }

    @Override
    public void onDialogAction(androidx.appcompat.app.d dialog, Note note) {
        WidgetConfigFragment fragment = (WidgetConfigFragment) owner;
        String name = note.getName();
        // only .md and .txt notes are accepted
        if (!name.endsWith(".md") && !name.endsWith(".txt")) {
            DialogUtils.showMessage(fragment.s(), R.string.check_note_warning);
        } else {
            // widget id 0 means a shortcut is being created
            if (fragment.widgetId == 0) {
                Intent intent = new Intent("OpenNoteUri");
                intent.setData(NotepadContentProvider.getNoteUri(fragment.v(), note));
                intent.setClassName(fragment.s(), SingleTaskActivity.class.getName());
                Intent result = new Intent();
                result.putExtra("android.intent.extra.shortcut.INTENT", intent);
                result.putExtra("android.intent.extra.shortcut.NAME", FileUtils.splitFileName(note)[0]);
                result.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                        Intent.ShortcutIconResource.fromContext(fragment.s(), R.mipmap.ic_launcher));
                // -1 is RESULT_OK. The caller receives the launch intent, the name and the
                // launcher icon.
                fragment.s().setResult(-1, result);
                fragment.s().finish();
            } else {
                String notePath = FileUtils.getRelativePath(note, fragment.rootDir);
                // The key is per widget, e.g. "WIDGET_NOTE_7", and the path is relative to
                // rootDir. The in-memory value changes at once, before the widget update below
                // reads it.
                fragment.preferences.edit().putString("WIDGET_NOTE_" + fragment.widgetId, notePath)
                        .apply();
                fragment.showSelectedNote();
                fragment.updatePreview();
                WidgetUtils.updateWidget(fragment.v(), fragment.widgetId);
            }
            dialog.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return ((NoteFragment) owner).V(item);
    }

    public boolean c(n0.f_2 content, int flags, Bundle opts) {
        View view = (View) owner;
        int sdk = Build.VERSION.SDK_INT;
        // Bit 1 asks for a read-permission grant. On API 25 and above it is requested first, and
        // if that fails the content is refused.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                content.a.a();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) content.a.d();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copied so the caller's bundle is left unchanged.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clip = new ClipData(content.a.c(), new ClipData.Item(content.a.e()));
        k0.c_2.b_2 builder;
        // API 31 and above use a different builder class; both take the same arguments.
        if (sdk >= 31) {
            builder = new k0.c_2.a_2(clip, 2);
        } else {
            builder = new k0.c_2.c_3(clip, 2);
        }
        builder.c(content.a.b());
        builder.b(opts);
        return a0_2.q(view, builder.a()) == null;
    }
}
