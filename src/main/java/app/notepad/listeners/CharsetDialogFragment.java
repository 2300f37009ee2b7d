package app.notepad.listeners;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.l_2;

import java.nio.charset.Charset;
import java.util.ArrayList;

import ru.mivevan.notepad.R;

public class CharsetDialogFragment extends l_2 {
    @Override
    public final Dialog x0() {
        androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(s());
        builder.f(R.string.action_chage_charset);

        for (String next : Charset.availableCharsets().keySet()) {
            // && binds tighter than ||: every windows- charset is kept, and every UTF- one except
            // UTF-8, so UTF-16 is listed but UTF-8 is not.
            if (next.startsWith("windows-") || next.startsWith("UTF-") && !next.equals("UTF-8"))
                charsetNames.add(next);
        }
        ArrayList<CharSequence> arrayList = charsetNames;
        builder.a.o = arrayList.toArray(new CharSequence[arrayList.size()]);
        CharsetDialogClickListener listener = new CharsetDialogClickListener(this);
        AlertController.b_2 params = builder.a;
        // A click goes through CharsetDialogClickListener, which forwards the index into
        // charsetNames.
        params.q = listener;

        builder.b(android.R.string.cancel, null);
        return builder.a();
    }

    public ArrayList<CharSequence> charsetNames = new ArrayList<>();
    public DialogInterface.OnClickListener clickListener;
}
