/*
 * Keeps the app's label list and each note's labels in a Properties object as consecutive keys l0,
 * l1, l2 and so on, where reading stops at the first missing or empty key. The static helpers
 * convert between that key layout and a sorted TreeSet, and saveLabels writes app.labels into
 * app.iniProperties, saves it, and rereads it. The fragment lists the labels from
 * app.iniProperties in a multi-choice ListView whose action mode deletes checked labels or renames
 * a single one. The recursive file walkers rewrite the label keys of every .ini note file under a
 * folder after a rename or a delete.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import storage.Note;
import app.notepad.listeners.LabelDeleteListener;
import util.FileUtils;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

public class LabelsFragment extends androidx.fragment.app.Fragment {
    /**
     * Assigned in onCreateView; refreshLabelList and the action-mode callbacks read it afterwards.
     */
    public ListView listView;
    /**
     * Also assigned in onCreateView, so refreshLabelList, which reads app.iniProperties, must not
     * run before the view exists.
     */
    public App app;
  
  /**
   * Writes labels in the TreeSet's sorted order to l0..l(n-1), overwriting keys that already
   * exist.
   */
  public static void writeLabels(Properties iniProperties, TreeSet<String> labels) {
    int i = 0;
    for(String label : labels) {
      iniProperties.setProperty("l" + i, label);
      i++;
    }
    // Drops the key just past the new end so a list that shrank by one is not extended by a stale
    // entry; for example, going from 3 labels to 2 removes l2. If the list shrinks by more, for
    // example from 4 to 2, l3 stays but readLabels stops at the missing l2.
    iniProperties.remove("l" + labels.size());
  }
  
  /**
   * After writing and saving, app.labels is replaced by a new set reread from the properties, so
   * it holds exactly what readLabels returns; code that kept the old set object still sees the old
   * one.
   */
  public static void saveLabels(App app) {
    writeLabels(app.iniProperties, app.labels);
    app.saveIni();
    TreeSet<String> labels = new TreeSet<>();
    readLabels(app.iniProperties, labels);
    app.labels = labels;
  }
  
  /**
   * The target set is cleared first, so null properties leave it empty; duplicate values collapse
   * in the set.
   */
  public static void readLabels(Properties iniProperties, TreeSet<String> labels) {
    labels.clear();
    if(iniProperties == null) return;
    for(int i = 0; i < Integer.MAX_VALUE; i++) {
      String label = iniProperties.getProperty("l" + i, "");
      // The "" default makes a missing key and an empty value both end the list.
      if(label.isEmpty()) break;
      labels.add(label);
    }
  }
  
  /**
   * The new label is added to app.labels and persisted only if it was not already there.
   * inputCallback runs when the label was inserted, or when it was a duplicate and
   * showExistsMessage is false; a duplicate with showExistsMessage true shows a toast instead.
   */
  public static void showAddLabelDialog(final Context context, final boolean showExistsMessage, final UiUtils.InputCallback inputCallback) {
    UiUtils.showInputDialog(context, R.string.add_label, "", new UiUtils.InputCallback() {
        @Override
        public void onResult(final String inputLabel) {
          // A null result skips the whole add.
          if(inputLabel == null) return;
          // An empty label would be stored as an empty l<i>, which ends the stored list there.
          if(inputLabel.isEmpty()) return;
          App app = (App)context.getApplicationContext();
          boolean labelInserted = false;
          // TreeSet.add returns false for a label that already exists, which drives both the save
          // and the message below.
          labelInserted = app.labels.add(inputLabel);
          if(labelInserted) {
            saveLabels(app);
          }
          if(!labelInserted && showExistsMessage) {
            UiUtils.showToast(app, app.getString(R.string.label_already_exists), Toast.LENGTH_SHORT);
          } else {
            if(inputCallback != null) {
              inputCallback.onResult(inputLabel);
            }
          }
        }

      });
  }
  
  /**
   * The result is empty when FileUtils.getNoteProperties returns null, because readLabels clears
   * the set first.
   */
  public static void readLabelsFromFile(Context context, Note f, TreeSet<String> labels) {
    readLabels(FileUtils.getNoteProperties(context, f), labels);
  }
  
  // Rename label in all files containing this label
  public final void renameLabelInFiles(String oldLabel, String newLabel, Note dir) {
    // Recurses into subfolders and only touches files ending in ".ini". A file is rewritten only
    // if it holds oldLabel; if it already had newLabel too, the set merges them and the list
    // shrinks by one. requireContext() means the fragment must be attached.
    for(Note f : dir.listFiles()) {
      if(f.isDirectory()) {
        renameLabelInFiles(oldLabel, newLabel, f);
        continue;
      }
      if(!f.getName().endsWith(".ini")) continue;
      Properties iniProperties = FileUtils.readProperties(requireContext(), f);
      TreeSet<String> labels = new TreeSet<>();
      readLabels(iniProperties, labels);
      if(labels.contains(oldLabel)) {
        labels.remove(oldLabel);
        labels.add(newLabel);
        writeLabels(iniProperties, labels);
        FileUtils.writeProperties(requireContext(), f, iniProperties);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  
  @Override
  public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // Called only because onCreateView sets setHasOptionsMenu(true).
    inflater.inflate(R.menu.fragment_labels_menu, menu);
  }
  
  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    switch(item.getItemId()) {
      case R.id.addLabel:
        // Passing true means a duplicate shows the "already exists" toast and skips the refresh
        // callback.
        showAddLabelDialog(requireActivity(), true, new UiUtils.InputCallback() {
            @Override
            public void onResult(final String inputLabel) {
              refreshLabelList();
            }
          });
        return true;
    }
    // Unhandled items return false so other menu handlers can process them.
    return false;
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_labes, container, false);
    setHasOptionsMenu(true);
    app = (App)requireActivity().getApplication();
    listView = v.findViewById(R.id.listView);
    listView.setEmptyView(v.findViewById(android.R.id.empty));
    
    listView.setOnItemClickListener(new LabelItemClickListener());
    // Multi-choice modal mode starts the action mode below when items are checked.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, 
                                          Menu menu) {
          MenuInflater inflater = mode.getMenuInflater();
          inflater.inflate(R.menu.fragment_labels_context_menu, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          // Returns false because the menu is not changed here; rename visibility is set in
          // onItemCheckedStateChanged.
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          switch(item.getItemId()) {
            case R.id.delete: {
              int messageRes;
              // Chooses the singular or plural confirmation text from the number of checked
              // labels.
              if(listView.getCheckedItemCount() == 1) {
                messageRes = R.string.query_delete_file;
              } else {
                messageRes = R.string.query_delete_multiple_files;
              }
              UiUtils.showConfirmDialog(requireActivity(), messageRes, new LabelDeleteListener(LabelsFragment.this));
              break;  
            }
            case R.id.rename: {
              // Stays 0 if nothing is found checked.
              int position = 0;
              // Find the first checked label
              SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
              for(int i = 0; i < checkedItemPositions.size(); i++) {
                if(checkedItemPositions.valueAt(i)) {
                  position = checkedItemPositions.keyAt(i);
                  break;
                }
              }
              // Looks the label up by its key, which works because refreshLabelList builds the
              // rows from the same l<i> keys in the same order; a checked row at position 2 reads
              // key "l2".
              final String oldLabel = app.iniProperties.getProperty("l" + position);
              UiUtils.showInputDialog(requireActivity(), R.string.change_label, oldLabel, 
                                  new LabelRenameListener(LabelsFragment.this, oldLabel));
            }
          }
          // Returns true for every item, and the action mode is not finished here.
          return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
          
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, 
                                              long id, boolean checked) {
          int count = listView.getCheckedItemCount();
          // The action-mode title shows the checked count, for example "3".
          mode.setTitle(count + "");
          Menu menu = mode.getMenu();
          MenuItem menuItem = menu.findItem(R.id.rename);
          // Rename is only offered for a single label
          menuItem.setVisible(count == 1);
        }
        
      });
    // Fills the list once the view and app are set up.
    refreshLabelList();
    return v;
  }

    public final void removeLabelsFromFiles(Note dir, ArrayList<String> removedLabels) {
    // Recurses the same way as renameLabelInFiles. A file is rewritten only when at least one
    // removed label was present; for example, {a, b, c} minus [b] becomes l0=a, l1=c, and l2 is
    // removed.
    for(Note f : dir.listFiles()) {
      if(f.isDirectory()) {
        removeLabelsFromFiles(f, removedLabels);
        continue;
      }
      if(!f.getName().endsWith(".ini")) continue;
      Properties iniProperties = FileUtils.readProperties(requireContext(), f);
      TreeSet<String> labels = new TreeSet<>();
      readLabels(iniProperties, labels);
      boolean changed = false;
      for(String removedLabel : removedLabels) {
        if(labels.remove(removedLabel)) {
          changed = true;
        }
      }
      if(changed) {
        writeLabels(iniProperties, labels);
        FileUtils.writeProperties(requireContext(), f, iniProperties);
      }
    }
  }


    /**
     * Rebuilds the adapter from app.iniProperties keys rather than from app.labels. It stops at
     * the first missing or empty key, so row positions match key indexes.
     */
    public final void refreshLabelList() {
    ArrayList<String> labels = new ArrayList<String>();
    Properties iniProperties = app.iniProperties;
    // Clears the old selection before the adapter is replaced.
    FolderPagerFragment.resetChoices(listView);
    for(int i = 0; i < Integer.MAX_VALUE; i++) {
      String label = iniProperties.getProperty("l" + i);
      if(label == null || label.isEmpty()) break;
      labels.add(label);
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), 
                                                   R.layout.list_item_label, android.R.id.text1,
                                                   labels) {
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {

        // Let's recycle a very common AdapterView implementation pattern.
        View view = super.getView(position, convertView, parent);
        if(view == null) {
          final LayoutInflater inflater = LayoutInflater.from(getContext());
          view = inflater.inflate(R.layout.list_item_label, parent, false);
        }
        // The row icon toggles its row's check state. The row position is captured from getView,
        // and the list is switched to plain multiple choice first if choice mode is off.
        final ImageView imageView = view.findViewById(R.id.imageView);
        if(imageView != null && listView != null) {
          // When the the image view is clicked, toggle the associated checkbox.
          imageView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                if(listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                  listView.clearChoices();
                  listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
                listView.setItemChecked(position, !listView.isItemChecked(position));
              }
            });
        }
         
        return view;
      }
    };
    listView.setAdapter(adapter);
  }
}
