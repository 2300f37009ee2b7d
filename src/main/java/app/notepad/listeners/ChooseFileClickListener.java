/*
 * Opens a file chooser that is rooted at and starts in the app's dbFolder. The picked file goes to
 * a FileNameChooserCallback built from the same fragment, input field and button, which checks the
 * file and stores its path in preferences.
 */
package app.notepad.listeners;

import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;

public final class ChooseFileClickListener implements View.OnClickListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText input;
    public final Button button;

    public ChooseFileClickListener(ReceiveFragment fragment, TextInputEditText input, Button button) {
        this.fragment = fragment;
        this.input = input;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        UiUtils.showFileChooser(
                fragment.requireActivity(),
                R.string.select_file,
                fragment.app.dbFolder,
                fragment.app.dbFolder,
                false,
                new FileNameChooserCallback(fragment, input, button)
        );
    }
}
