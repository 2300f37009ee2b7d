/*
 * Prints a note once its WebView finishes loading. The adapter is created under the note's title,
 * and the job is sent to the system print service.
 */
package app.notepad.listeners;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.R;

public final class PrintWebViewClient extends WebViewClient {
    public final NoteFragment fragment;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) { return false; }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        try {
            PrintManager printManager = (PrintManager)fragment.requireActivity().getSystemService(Context.PRINT_SERVICE);
            String jobName = fragment.titleEdit.getText().toString();
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
            // The job name falls back to defaultName when the title is empty, while the adapter
            // still gets the empty title.
            printManager.print(jobName.isEmpty() ? fragment.defaultName : jobName, printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showMessage(fragment.requireContext(), R.string.operation_failed);
        }
    }

    public PrintWebViewClient(NoteFragment noteFragment) { fragment = noteFragment; }
}
