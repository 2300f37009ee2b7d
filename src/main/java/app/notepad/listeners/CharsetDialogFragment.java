/*
 * Builds an alert dialog that lists the JVM's available charsets named "windows-…" or "UTF-…"
 * other than UTF-8. A tap is sent through a CharsetDialogClickListener to the public clickListener
 * field, which the caller sets, with the tapped position in charsetNames.
 */
package app.notepad.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.nio.charset.Charset;
import java.util.ArrayList;

import ru.mivevan.notepad.R;

public class CharsetDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.action_chage_charset);

        for (String name : Charset.availableCharsets().keySet()) {
            // Because && binds tighter than ||, every "windows-" name passes, and a "UTF-" name
            // passes only if it is not exactly "UTF-8".
            if (name.startsWith("windows-") || name.startsWith("UTF-") && !name.equals("UTF-8"))
                charsetNames.add(name);
        }
        CharsetDialogClickListener listener = new CharsetDialogClickListener(this);
        builder.setItems(charsetNames.toArray(new CharSequence[charsetNames.size()]), listener);

        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Item positions the dialog reports index into this list, in the sorted key order of
     * Charset.availableCharsets().
     */
    public ArrayList<CharSequence> charsetNames = new ArrayList<>();
    public DialogInterface.OnClickListener clickListener;
}
