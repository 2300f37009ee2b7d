package app.notepad.listeners;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import java.util.ArrayList;
import java.util.Objects;

import storage.Note;

import util.FileUtils;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FolderChooser;
import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.R;

/**
 * One object serves two callbacks: in b, helper is the review manager and activity the Activity;
 * in onFolderSelected, helper is the ListFragment and activity the list of files to move.
 */
public final class ReviewAndMoveListener implements r4.a_2, FolderChooser.FolderSelectListener {
    // Launches the in-app review flow once the review info request has completed
    @Override
    public final void b(r4.n_2 task) {
        o4.d reviewManager = (o4.d) helper;
        Activity activity = (Activity) this.activity;

        // Nothing happens when task.c() is false.
        if (task.c()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.b();

            Objects.requireNonNull(reviewManager);
            r4.n_2 flowTask;
            // When reviewInfo.b() is true, no activity is launched and the flow task is completed
            // at once with null.
            if (reviewInfo.b()) {
                flowTask = new r4.n_2<>();
                flowTask.e(null);
            } else {
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", reviewInfo.a());
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                r4.k_2 completionSource = new r4.k_2();
                intent.putExtra("result_receiver", new o4.c_2(reviewManager.b, completionSource));
                activity.startActivity(intent);
                flowTask = completionSource.a;
            }
            flowTask.a(android.support.v4.media.e_2.d);
        }
    }

    public ReviewAndMoveListener(Object helper, Object activity) {
        this.helper = helper;
        this.activity = activity;
    }

    public final Object helper;
    public final Object activity;

    @Override
    public final void onFolderSelected(Note treeNode) {
        ListFragment listFragment = (ListFragment) helper;
        ArrayList files = (ArrayList) activity;
        int __ = ListFragment.state;
        Objects.requireNonNull(listFragment);
        // The file list must not be empty: get(0) throws on an empty list, and only the first
        // entry is checked against the target.
        if (FileUtils.isInvalidMoveTarget(treeNode, (Note) files.get(0))) {
            DialogUtils.showMessage(listFragment.s(), R.string.can_not_move_file);
        } else {
            androidx.fragment.app.p_2 hostActivity = listFragment.s();
            // When unlocking is required, nothing is moved here and no progress dialog is shown.
            if (!FileCrypto.requiresUnlock(hostActivity, treeNode)) {
                DialogUtils.showProgress(listFragment.s());
                // The progress dialog is shown first, then the move runs off the UI thread.
                new Thread(new MoveFilesTask(listFragment, files, treeNode, hostActivity)).start();
            }
        }
    }
}
