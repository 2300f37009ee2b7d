/*
 * Renames a label. It rewrites the label in the stored files under the app's database folder,
 * swaps it in the in-memory label set, saves that set and refreshes the label list.
 */
package ru.mivevan.notepad;

public final class LabelRenameListener implements UiUtils.InputCallback {

	public final LabelsFragment fragment;
	public final String oldLabel;

	public LabelRenameListener(LabelsFragment fragment, String oldLabel) {
		this.fragment = fragment;
		this.oldLabel = oldLabel;
	}

	@Override
	public final void onResult(String newLabel) {
		// An empty name would end the stored l<i> list (see LabelsFragment.readLabels).
		if (newLabel.isEmpty()) return;
		// The files are rewritten before the label set changes, so the set is only updated after
		// the rename has run over the files.
		fragment.renameLabelInFiles(oldLabel, newLabel, fragment.app.dbFolder);

		fragment.app.labels.remove(oldLabel);
		fragment.app.labels.add(newLabel);
		LabelsFragment.saveLabels(fragment.app);
		fragment.refreshLabelList();
	}
}
