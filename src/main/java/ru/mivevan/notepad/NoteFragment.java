/*
 * Hosts the editor for one note: a title field and a body field inside a scroll view, with the
 * options menu handled in onOptionsItemSelected and a bottom edit toolbar built by updateEditMenu.
 * openFile reads a note through FileCrypto, derives baseName and extension from the on-disk name,
 * loads labels and resets undo. saveNote writes the body back, creating or renaming the file as
 * the title or extension requires, and saveIfDirty calls it from onPause, onSaveInstanceState,
 * sharing and before another file is opened. The dirty flag, the UndoManager cursor, editMode,
 * autoEdit, readOnly and the extension (".md" or not) are shared state that decide whether text is
 * rendered as markdown, which menu items show and whether links are clickable. loadingDepth counts
 * nested loads so that linkify runs only once the outermost load has finished, and search marks
 * matches in both fields with SearchHighlighter spans.
 */
package ru.mivevan.notepad;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.commonmark.node.Image;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.FileUtils;
import notepad.ui.CallbackAdapter;
import app.notepad.listeners.CharsetDialogFragment;
import app.notepad.listeners.ColorSpanApplier;
import app.notepad.listeners.DateFormatDialogFragment;
import app.notepad.listeners.EditorFocusListener;
import app.notepad.listeners.EditorTouchListener;
import app.notepad.listeners.FolderNameConfirmCallback;
import app.notepad.listeners.InsertTextClickListener;
import app.notepad.listeners.LinkOrFolderListener;
import app.notepad.listeners.LinkTouchMovementMethod;
import app.notepad.listeners.MarkdownToggleListener;
import app.notepad.listeners.MultiChoiceDialogListener;
import app.notepad.listeners.DecryptOrLinkListener;
import app.notepad.listeners.NoteButtonClickListener;
import app.notepad.listeners.NoteFocusListener;
import app.notepad.listeners.NoteFragmentTask;
import app.notepad.listeners.NoteSaveWatcher;
import app.notepad.listeners.FileThumbnailProvider;
import app.notepad.listeners.NoteTextWatcher;
import app.notepad.listeners.PreferenceAndImageListener;
import app.notepad.listeners.PrintWebViewClient;
import app.notepad.listeners.ScrollToPositionTask;
import app.notepad.listeners.MultiActionClickListener;
import app.notepad.listeners.ShortcutHelper;
import app.notepad.listeners.UndoManager;
import app.notepad.listeners.ViewClickHandler;
import app.notepad.listeners.LinkSpanConverter;
import style.SpanStyleTagHandler;

/**
 * Fields are public, and the fragment itself is the first constructor argument of many listener
 * and task objects created below (NoteTextWatcher, NoteFragmentTask, ViewClickHandler and others),
 * so a field's meaning is shared with those classes.
 */
public class NoteFragment extends Fragment {

    /**
     * Linkify bit flags that onCreateView combines into linkifyMask according to the autoURLDetect
     * preference.
     */
    private static final int phoneLinkify = Linkify.PHONE_NUMBERS;
    private static final int emailLinkify = Linkify.EMAIL_ADDRESSES;
    private static final int webURLLinkify = Linkify.WEB_URLS;

    /**
     * Number of leading body characters that checkTitleMatches compares with the title;
     * sanitizeFileName then shortens that text to at most 44 characters.
     */
    private static final int MAX_LENGTH = 45;
    /**
     * Padding in dp around the link dialog layout, also used as the height of its spacer views;
     * converted to pixels with UiUtils.dpToPx.
     */
    private static final int PADDING = 16;

    /**
     * Static, so it is shared by every instance; when true, updateEditMenu uses the markdown edit
     * toolbar even for non-.md notes, and setEditMode skips the plain-text hint.
     */
    public static boolean richTextEnabled;

    // if autoEdit is TRUE, edit mode is always enabled
    public boolean dblClickEdit = true, autoEdit = true, editMode = false, dirty = false,
            labelsChanged = false, readOnly, titleHidden = false, showMdHint = true,
            showTxtHint = true, pendingDoubleTap = false,
            renderScheduled = false;

    /**
     * A cursorPosition of -1 means no cursor was restored: onActivityCreated then scrolls to the
     * end (cursorToEnd preference) or uses 0. linkify returns at once while loadingDepth is above
     * zero.
     */
    public int cursorPosition = -1, linkifyMask = 0, loadingDepth = 0;
    /**
     * Modification time recorded in onPause after saving. onResume reloads the text when the
     * file's time differs; while it is still null, onResume never reloads.
     */
    public Long lastModified;
    /**
     * saveItem stays null until onCreateOptionsMenu runs and is null-checked in updateSaveIcon.
     * undoItem and redoItem come from the bottom menu in updateEditMenu and are null-checked in
     * updateUndoRedo.
     */
    public MenuItem undoItem, redoItem, undoAllItem, saveItem = null,
            searchItem, searchNextItem, searchPrevItem, searchPositionItem,
            markdownItem, showToolbarItem;
    public Menu menu;
    public SearchView searchView;
    /**
     * noteText is the body as last read or saved, and it is what renderMarkdown displays.
     * savedTitle is the base name at the last open or save, which updateUndoRedo compares with the
     * title field. applySearch lower-cases searchQuery when search is neither case-sensitive nor
     * regex.
     */
    public String defaultName = "", extension = "", baseName = "", noteText = "", savedTitle = "",
            searchQuery = "", lastSearchQuery = "";
    /**
     * Labels of this note in sorted order; refreshLabelChips turns only those also present in
     * app.labels into chips.
     */
    public TreeSet<String> labels = new TreeSet<>();
    public App app;
    /**
     * Built over noteEdit in onCreateView; history.cursor counts applied changes and
     * history.changes holds them in order.
     */
    public UndoManager undoHistory;
    /**
     * Non-null only while the search action view is expanded; highlightMatches and the search
     * navigation items read it.
     */
    public SearchHighlighter searchHighlighter;
    /**
     * Rebuilt by renderMarkdown each time a markdown note is shown in view mode.
     */
    public Markwon markdownRenderer = null;
    public ScrollView scrollView;
    /**
     * lastFocusedView is the field that toggleKeyboard focuses when it shows the keyboard; while
     * it is null, noteEdit is used and then remembered.
     */
    public EditText titleEdit, noteEdit, lastFocusedView = null;
    public ChipGroup labelsGroup;
    /**
     * currentFile is null for a note that has no file yet; saveNote then creates one in parentDir.
     * updateTitle dereferences parentDir, so parentDir must be set before updateTitle runs.
     */
    public storage.Note parentDir, currentFile;
    /**
     * Drives DoubleTapListener; a double tap enters edit mode when dblClickEdit is set.
     */
    public GestureDetector gestureDetector;
    /**
     * Holds the print WebView while its page loads, as the comment in the print branch explains.
     */
    public WebView printWebView;
    /**
     * Static side outputs of countWords, overwritten by every call and shared across instances.
     */
    public static int charCount, lineCount;

    /**
     * Counts the words of a text note by splitting each line on runs of \W, which are characters
     * outside [a-zA-Z_0-9], and skipping empty pieces: "  hello, world" splits to "", "hello" and
     * "world" and counts 2. charCount gets the total of the line lengths without line breaks, and
     * lineCount gets the number of lines. A non-text note or a null stream returns 0; an
     * IOException partway through returns the counts reached so far.
     */
    public static int countWords(final Context context, final storage.Note note) {
        int cnt = 0;
        // Reset before the type check, so a non-text note leaves both at 0 rather than at a
        // previous call's values.
        charCount = 0;
        lineCount = 0;

        if (App.isTextFile(note)) {
            // The try-with-resources closes the stream even when reading fails.
            try (InputStream is = FileCrypto.openInputStream(context, note)) {
                if (is == null) return 0;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                String[] words;
                while ((line = reader.readLine()) != null) {
                    int numWordsLine = 0;
                    words = line.split("\\W+");
                    for (int i = 0; i < words.length; i++) {
                        if (!words[i].isEmpty()) {
                            numWordsLine++;
                        }
                    }
                    cnt += numWordsLine;
                    charCount += line.length();
                    lineCount++;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cnt;
    }

    /**
     * Builds a markdown renderer for workingDir: the core plugin that Markwon.builder adds, soft breaks
     * as new lines, strikethrough, linkify with linkifyMask, tables, headings without a break line,
     * images whose file: links resolve from workingDir, HTML with the span colour handler, and images
     * that are links too. Each hook runs once per plugin in that order, so a later plugin can
     * override what an earlier one set.
     */
    public static Markwon createRenderer(final Context context, final int linkifyMask,
                                         final storage.Note workingDir) {
        // Cell padding 4dp and border width 1dp (rounded to the nearest pixel: 4dp at density
        // 2.625 is 10.5 and becomes 11); odd rows are not shaded.
        final TableTheme.Builder tableTheme = TableTheme.buildWithDefaults(context);
        // A colour with alpha 0, so odd rows show the table's normal background.
        tableTheme.tableOddRowBackgroundColor(0x00FFFFFF);

        final ImagesPlugin imagesPlugin = ImagesPlugin.create();
        final FileThumbnailProvider schemeHandler = new FileThumbnailProvider(context, workingDir);
        imagesPlugin.addSchemeHandler(schemeHandler);

        final HtmlPlugin htmlPlugin = HtmlPlugin.create();
        htmlPlugin.addHandler(new SpanStyleTagHandler());

        return Markwon.builder(context)
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(LinkifyPlugin.create(linkifyMask))
                .usePlugin(TablePlugin.create(tableTheme.build()))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public final void configureTheme(MarkwonTheme.Builder theme) {
                        theme.headingBreakHeight(0);
                    }
                })
                .usePlugin(imagesPlugin)
                .usePlugin(htmlPlugin)
                .usePlugin(
                        new AbstractMarkwonPlugin() {
                            @Override
                            public final void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                                // Only wraps a span factory that is already registered in a
                                // LinkSpanConverter; when none is registered, nothing is added.
                                final SpanFactory factory = builder.getFactory(Image.class);
                                if (factory != null) {
                                    builder.setFactory(Image.class, new LinkSpanConverter(factory));
                                }
                            }
                        })
                .build();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Raised for the whole setup so that linkify calls made meanwhile return early; lowered at
        // the end, where linkify runs once.
        loadingDepth++;

        if (currentFile == null) {
            editMode = true;
        }
        if (!editMode) {
            // setEditable's second argument is isReadOnly, so true makes both fields read-only.
            setEditable(noteEdit, true);
            setEditable(titleEdit, true);
        }

        if (currentFile == null) toggleKeyboard(true);

        // adjust cursor position if beyond end of text
        final int location = noteEdit.getText().length();
        // Example: a restored cursor of 120 in a note that is now 80 characters long becomes 80.
        if (cursorPosition > location) {
            cursorPosition = location;
        }
        // The preference defaults to true; a restored cursor (0 or more) takes the else branch and
        // is kept.
        if (app.prefs.getBoolean("cursorToEnd", true) && cursorPosition < 0) {
            // position cursor at end of text on opening note
            scrollView.post(new ScrollToPositionTask(this, location));
        } else {
            if (cursorPosition < 0) {
                cursorPosition = 0;
            }
            scrollView.post(new NoteFragmentTask(this, 1));
        }

        loadingDepth--;
        if (loadingDepth == 0) {
            linkify(noteEdit.getText());
        }
    }

    /**
     * Removes the old highlight spans from both fields and resets the highlighter, then, for a
     * non-empty query, marks every match in the title and the body and posts NoteFragmentTask 0.
     * It is called again after query changes, edit mode changes and delayed renders, because
     * replacing the field text removes the spans.
     */
    public final void applySearch() {
        final Editable eText = titleEdit.getText();
        final Editable nText = noteEdit.getText();
        clearSearchSpans(eText);
        clearSearchSpans(nText);
        if (searchHighlighter != null) {
            searchHighlighter.currentIndex = -1;
            searchHighlighter.highlights.clear();
        }
        if (searchQuery == null) return;
        if (searchQuery.isEmpty()) return;

        // Lower-casing the query pairs with highlightMatches lower-casing the field text under the
        // same condition, so "Note" finds "NOTE"; searchQuery keeps the lowered value afterwards.
        if (!App.searchCaseSensitive && !App.searchUseRegexp) {
            searchQuery = searchQuery.toLowerCase();
        }

        // A null pattern makes highlightMatches fall back to plain indexOf matching.
        final Pattern pattern = UiUtils.buildSearchPattern(requireActivity(), searchQuery);
        highlightMatches(titleEdit, searchQuery, pattern);
        highlightMatches(noteEdit, searchQuery, pattern);
        new Handler().post(new NoteFragmentTask(this, 0));
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        this.menu = menu;
        if (!readOnly) {
            inflater.inflate(R.menu.fragment_note_menu, menu);

            // enable menu group dividers.
            MenuCompat.setGroupDividerEnabled(menu, true);

            final SearchManager searchManager =
                    (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
            searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(requireActivity().getComponentName()));

            // The search navigation items show only while the search view is open.
            UiUtils.setSearchItemsVisible(menu, !searchView.isIconified());

            markdownItem = menu.findItem(R.id.action_markdown);
            saveItem = menu.findItem(R.id.action_save);
            // With autoEdit there is no view mode to switch to, so the save/edit item is hidden.
            if (autoEdit) {
                saveItem.setVisible(false);
            }

            // The shortcut item is offered only from Android O (API 26) on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                menu.findItem(R.id.action_addShortcut).setVisible(false);
            }

            showToolbarItem = menu.findItem(R.id.action_show_toolbar);

            searchPrevItem = menu.findItem(R.id.action_search_prev);
            searchPositionItem = menu.findItem(R.id.search_position);
            searchNextItem = menu.findItem(R.id.action_search_next);
            MenuItem.OnActionExpandListener handleSearchViewListener
                    = new MenuItem.OnActionExpandListener() {
                @Override
                public final boolean onMenuItemActionCollapse(MenuItem item) {
                    searchNextItem.setVisible(false);
                    searchPrevItem.setVisible(false);
                    searchPositionItem.setVisible(false);

                    UiUtils.setMenuItemsVisible(menu, true);
                    UiUtils.setSearchItemsVisible(menu, false);
                    searchHighlighter = null;
                    requireActivity().invalidateOptionsMenu();
                    return true;
                }

                @Override
                public final boolean onMenuItemActionExpand(MenuItem item) {

                    UiUtils.setMenuItemsVisible(menu, false);
                    UiUtils.setSearchItemsVisible(menu, true);
                    searchNextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchPrevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // On normal-size screens below 400 dpi the position counter may move to the
                    // overflow menu to leave room; otherwise it is always shown in the bar.
                    if (App.screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL
                            && App.screenDensityDpi < 400) {
                        searchPositionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    } else {
                        searchPositionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    searchNextItem.setVisible(true);
                    searchPrevItem.setVisible(true);
                    searchPositionItem.setVisible(true);
                    // A new highlighter for each expansion, so matches from an earlier search are
                    // not carried over.
                    searchHighlighter = new SearchHighlighter(scrollView);
                    return true; // Return true to expand action view
                }
            };
            searchItem.setOnActionExpandListener(handleSearchViewListener);

            searchView.setOnSearchClickListener(new MultiActionClickListener(this, 2));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextChange(final String query) {
                    // With search_immediate off, typing searches only when the query is cleared,
                    // which removes the highlights; otherwise the search runs on submit.
                    if (app.prefs.getBoolean("search_immediate", true) || query.isEmpty()) {
                        searchQuery = query;
                        applySearch();
                    }
                    // Reads the field rather than query, so with immediate search off
                    // lastSearchQuery only changes after a submit.
                    if (!searchQuery.isEmpty()) {
                        lastSearchQuery = searchQuery;
                    }
                    return false;
                }

                @Override
                public final boolean onQueryTextSubmit(final String query) {
                    searchQuery = query;
                    applySearch();
                    // Returning false lets SearchView run its default submit action as well.
                    return false;
                }
            });

            // The extra is replaced by "" right after it is read, so a later menu rebuild through
            // invalidateOptionsMenu does not start the same search again.
            final String searchString
                    = requireActivity().getIntent().getStringExtra("SearchString");
            // Reset SearchString
            requireActivity().getIntent().putExtra("SearchString", "");
            if (searchString != null && !searchString.isEmpty()) {
                // setQuery with submit true goes through onQueryTextSubmit and applySearch; focus
                // then moves to the title field.
                if (searchItem.expandActionView()) {
                    searchView.setQuery(searchString, true);
                    requireActivity().findViewById(R.id.edTitle)
                            .requestFocus();
                }
            }
        }

        // In manual edit mode, updateSaveIcon sets the save/edit icon and then calls
        // updateToolbarVisibility itself.
        if (autoEdit || readOnly) {
            updateToolbarVisibility();
        } else {
            updateSaveIcon();
        }

        final boolean displayBookmarks = app.prefs.getBoolean("display_bookmarks", true);
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.addBookmark);
            if (item != null) {
                item.setVisible(displayBookmarks);
            }
        }
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.addLabel);
            if (item != null) {
                item.setVisible(App.displayLabels);
            }
        }

        updateEditMenu();

        ThemeHelper.tintMenuIcons(requireActivity(), menu, null);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_note, container, false);

        // enable options menu
        setHasOptionsMenu(true);

        defaultName = getString(R.string.unnamed_note);

        app = (App) requireActivity().getApplication();

        // These preference defaults replace the values given in the field initialisers.
        autoEdit = app.prefs.getBoolean("autoEdit", false);
        dblClickEdit = app.prefs.getBoolean("dblClickEdit", true);
        final FragmentActivity activity = requireActivity();
        titleEdit = v.findViewById(R.id.edTitle);
        noteEdit = v.findViewById(R.id.edNote);
        labelsGroup = v.findViewById(R.id.labels);
        // INVISIBLE keeps the chip group's space in the layout, unlike GONE.
        if (!App.displayLabels) {
            labelsGroup.setVisibility(View.INVISIBLE);
        } else {
            labelsGroup.setOnClickListener(new NoteButtonClickListener(this));
        }

        // Only noteEdit is given to the UndoManager; the undo and redo branches replace text in
        // undo.textView.
        undoHistory = new UndoManager(noteEdit);

        scrollView = v.findViewById(R.id.scrollView);
        noteEdit.setOnFocusChangeListener(new NoteFocusListener(this));

        // set note text size and typeface
        titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.noteTextSize);
        noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.noteTextSize);
        titleEdit.setTypeface(App.noteTypeface);
        noteEdit.setTypeface(App.noteTypeface);

        noteEdit.addTextChangedListener(new NoteTextWatcher(this));
        updateMovementMethod();
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());
        noteEdit.setOnClickListener(new ViewClickHandler(this, 2));
        noteEdit.setOnTouchListener(new EditorTouchListener(this));

        titleEdit.setOnFocusChangeListener(
                new EditorFocusListener(this));
        titleEdit.addTextChangedListener(
                new NoteSaveWatcher(this));

        // Used when the preference was never set: web URLs and e-mail addresses, without phone
        // numbers.
        Set<String> linkTypes = new HashSet<>();
        linkTypes.add("www");
        linkTypes.add("email");
        Set<String> autoLinkTypes = app.prefs
                .getStringSet("autoURLDetect", linkTypes);
        // Example: "www" and "phone" give WEB_URLS | PHONE_NUMBERS. The www case assigns rather
        // than ORs.
        if (autoLinkTypes.contains("www")) {
            linkifyMask = webURLLinkify;
        }
        if (autoLinkTypes.contains("email")) {
            linkifyMask |= emailLinkify;
        }
        if (autoLinkTypes.contains("phone")) {
            linkifyMask |= phoneLinkify;
        }

        // ParentDir is relative to dbFolder and FileName is the on-disk name. These keys must
        // match the ones written in onSaveInstanceState().
        if (savedInstanceState != null) {
            final String fileName = savedInstanceState.getString("FileName");
            final String dirName = savedInstanceState.getString("ParentDir");
            // getInt returns 0 when the key is missing.
            cursorPosition = savedInstanceState.getInt("iniLastCursorPosition");
            if (dirName != null) {
                parentDir = FileUtils.findByPath(app.dbFolder, dirName);
                if (parentDir != null) {
                    storage.Note file = null;
                    if (fileName != null) {
                        file = parentDir.findFile(fileName);
                    }
                    // editMode is set before openFileUtf8, so loadContent chooses between
                    // rendering and plain text using the restored mode. It is assigned again after
                    // setReadOnly so that the saved value is what remains.
                    final boolean savedEditMode = editMode = savedInstanceState.getBoolean("EditMode");
                    if (file != null) {
                        openFileUtf8(file);
                    } else {
                        // a new note
                        clearNote();
                    }
                    setReadOnly(savedInstanceState.getBoolean("ReadOnly"));
                    editMode = savedEditMode;
                    return v;
                }
            }
            // Reached when ParentDir is missing or no longer resolves under dbFolder.
            setReadOnly(true);
            UiUtils.showToast(requireActivity(),
                    "Error read from savedInstanceState", Toast.LENGTH_SHORT);
        } else {
            editMode = autoEdit;
        }

        return v;
    }

    /**
     * Opens a colour picker for the text colour (false) or the fill colour (true), with no entry
     * preselected; ColorSpanApplier receives the choice.
     */
    public final void showColorPicker(final boolean fillOrTextColor) {
        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.title
                = getString(fillOrTextColor
                ? R.string.select_fill_color : R.string.select_text_color);
        final int[] indices = FileUtils.getPalette(ThemeHelper.isNightMode(requireContext()) ? 9 : 5);
        colorPickerDialog.setColors(indices);
        colorPickerDialog.selectedIndex = -1;
        colorPickerDialog.selectListener = new ColorSpanApplier(this, fillOrTextColor);
        colorPickerDialog.show(requireContext());
    }

    /**
     * In edit mode, shows the raw markdown of noteText; otherwise builds a fresh renderer for
     * parentDir, renders noteText into noteEdit and schedules a search refresh. Both branches
     * replace the field content with noteText, so the note is marked clean afterwards; setEditMode
     * saves a dirty note before it calls this.
     */
    public final void renderMarkdown() {
        if (editMode) {
            noteEdit.setText(noteText);
        } else {
            markdownRenderer = createRenderer(requireActivity(), linkifyMask, parentDir);
            markdownRenderer.setMarkdown(noteEdit, noteText);
            // Rendering replaces the text and its spans, so the highlights are reapplied about a
            // second later.
            scheduleRender();
        }
        setDirty(false);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == R.id.action_search_caseSensitive
                || id == R.id.action_search_immediate
                || id == R.id.action_search_useRegExp) {
            UiUtils.toggleSearchOption(app, item, searchView);
        } else if (id == R.id.action_undo) {
            // cursor counts the applied changes. Undo steps back one and restores removedText.
            // Redo applies the change at cursor and steps forward, and the redo item's enabled state
            // uses the same cursor < size test.
            if (undoHistory.canUndo()) {
                final UndoManager undo = undoHistory;
                UndoManager.TextChange change = null;
                final UndoManager.UndoStack undoStack = undo.history;
                // return the last item and move the stack pointer back
                if (undoStack.cursor != 0) {
                    undoStack.cursor--;
                    change = undoStack.changes.get(undoStack.cursor);
                }
                if (change != null) {
                    Editable s = undo.textView.getEditableText();
                    final int start = change.position;
                    // Example: a change at position 10 that inserted "abc" in place of the removed
                    // "x" replaces 10..13 with "x", and the cursor lands at 11.
                    int end = start + (change.insertedText == null ? 0 : change.insertedText.length());

                    // set this to prevent this change being added to the history
                    undo.ignoreChanges = true;
                    s.replace(start, end, change.removedText);
                    undo.ignoreChanges = false;

                    // remove underline spans
                    final UnderlineSpan[] ucSpans = s.getSpans(0, s.length(), UnderlineSpan.class);
                    for (UnderlineSpan uSpan : ucSpans) {
                        s.removeSpan(uSpan);
                    }

                    end = change.removedText == null ? start : start + change.removedText.length();
                    Selection.setSelection(s, end);
                }
                updateUndoRedo();
            } else {
                UiUtils.showMessage(requireActivity(), R.string.nothing_to_undo);
            }
        } else if (id == R.id.action_redo) {
            final UndoManager.UndoStack undoStack = undoHistory.history;
            // Redo is possible only while cursor is below the number of recorded changes.
            if (undoStack.cursor < undoStack.changes.size()) {
                final UndoManager redo = undoHistory;
                UndoManager.TextChange change = null;
                final UndoManager.UndoStack redoStack = redo.history;
                // return the next item and move the stack pointer forward
                if (redoStack.cursor < redoStack.changes.size()) {
                    change = redoStack.changes.get(redoStack.cursor);
                    redoStack.cursor++;
                }
                if (change != null) {
                    final Editable s = redo.textView.getEditableText();
                    final int start = change.position;
                    // Example: redoing the same change replaces 10..11 ("x") with "abc" and puts
                    // the cursor at 13.
                    int end = start + (change.removedText == null ? 0 : change.removedText.length());
                    // set this to prevent this change being added to the history
                    redo.ignoreChanges = true;
                    s.replace(start, end, change.insertedText);
                    redo.ignoreChanges = false;
                    // remove underline spans
                    final UnderlineSpan[] ucSpans
                            = s.getSpans(0, s.length(), UnderlineSpan.class);
                    for (UnderlineSpan uSpan : ucSpans) {
                        s.removeSpan(uSpan);
                    }

                    end = change.insertedText == null ? start : start + change.insertedText.length();
                    Selection.setSelection(s, end);
                }
                updateUndoRedo();
            } else {
                UiUtils.showMessage(requireActivity(), R.string.nothing_to_redo);
            }
        } else if (id == R.id.action_undo_all) {
            UiUtils.showConfirmDialog(
                    requireContext(),
                    R.string.cancel_query_title,
                    R.string.cancel_query_message,
                    new MarkdownToggleListener(this));
        } else if (id == R.id.action_paste) {
            // Gets a handle to the clipboard service.
            final EditText editText = titleEdit.isFocused() ? titleEdit : noteEdit;

            // Stays empty when no clip item has text, which leads to the toast below.
            String text = "";
            final Context context = requireActivity();
            final ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard contains an item, insert its text
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                // Only the first clip item with non-empty text is inserted, at the selection
                // start; a selected range is not replaced.
                for (int i = 0; i < clipboard.getPrimaryClip().getItemCount(); i++) {
                    final ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(i);
                    if (clipItem.getText() == null) continue;
                    text = clipItem.getText().toString();
                    if (text.isEmpty()) {
                        text = clipItem.coerceToText(requireActivity()).toString();
                    }
                    if (text.isEmpty()) continue;
                    editText.getText()
                            .insert(editText.getSelectionStart(), text);
                    break;
                }
            }

            if (text.isEmpty()) {
                UiUtils.showToast(
                        context,
                        context.getString(R.string.clipboard_text_empty), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.action_moveLineUp) {
            // Swaps the lines touched by the selection with the line above them. Example: in
            // "a\nbc\nd" with the cursor at 3 (inside "bc"), s=2, e=4, s2=0 and e2=1, so the range
            // 0..4 becomes "bc\na" and the cursor shifts left by so=2 to 1, still between b and c.
            final Editable et = noteEdit.getText();
            final int selStart = noteEdit.getSelectionStart();
            final int selEnd = noteEdit.getSelectionEnd();
            final int s = findLineStart(et, selStart);
            final int e = findLineEnd(et, selEnd);
            // Already on the first line: nothing to swap, but the item still counts as handled.
            if (s == 0) return true;
            // find previous line
            final int s2 = findLineStart(et, s - 1);
            final int e2 = s - 1; // end of previous line
            // swap each line
            final CharSequence ds = et.subSequence(s, e);
            final CharSequence ds2 = et.subSequence(s2, e2);
            et.replace(s2, e, ds + "\n" + ds2);
            final int so = s - s2;
            noteEdit.setSelection(selStart - so, selEnd - so);
        } else if (id == R.id.action_moveLineDown) {
            // Example: in "a\nbc\nd" with the cursor at 0, s=0, e=1, s2=2 and e2=4, so the range
            // 0..4 becomes "bc\na" and the cursor moves right by so=3, onto "a".
            final Editable et = noteEdit.getText();
            final int selStart = noteEdit.getSelectionStart();
            final int selEnd = noteEdit.getSelectionEnd();
            final int s = findLineStart(et, selStart);
            final int e = findLineEnd(et, selEnd);
            // The selection already ends on the last line.
            if (e >= et.length()) return true;
            // find next line
            final int s2 = e + 1;
            final int e2 = findLineEnd(et, s2);
            // swap each line
            final CharSequence ds = et.subSequence(s, e);
            final CharSequence ds2 = et.subSequence(s2, e2);
            et.replace(s, e2, ds2 + "\n" + ds);
            final int so = e2 - e;
            noteEdit.setSelection(selStart + so, selEnd + so);
        } else if (id == R.id.action_save) {
            // In manual edit mode this item switches between editing and viewing; setEditMode
            // saves a dirty note first.
            setEditMode(!editMode);
        } else if (id == R.id.action_insertImage) {
            final Context context = requireContext();
            final storage.Note dbFolder = app.dbFolder;
            UiUtils.showFileChooser(
                    context,
                    R.string.action_insert_image,
                    dbFolder,
                    dbFolder,
                    false,
                    new PreferenceAndImageListener(this));
        } else if (id == R.id.action_insertSpecialChar) {
            final EditText editText = titleEdit.isFocused() ? titleEdit : noteEdit;
            final SymbolDialogFragment dialog = new SymbolDialogFragment();
            dialog.symbolTarget
                    = new FolderNameConfirmCallback(editText);
            dialog.show(((AppCompatActivity) requireActivity()).getSupportFragmentManager(), "");
        } else if (id == R.id.action_insertDateTime) {
            // The value "show_choice" opens the format dialog; any other value is passed to
            // formatDate and inserted at once.
            final String defFormat = app.prefs.getString("dateFormat", "4");
            final EditText editText = titleEdit.isFocused() ? titleEdit : noteEdit;
            if (!defFormat.equals("show_choice")) {
                editText.getText()
                        .insert(editText.getSelectionStart(),
                                DateFormatDialogFragment.formatDate(defFormat));
            } else {
                final DateFormatDialogFragment dateDialog = new DateFormatDialogFragment();
                dateDialog.clickListener
                        = new InsertTextClickListener(
                        editText, dateDialog);
                dateDialog.show(getParentFragmentManager(), "");
            }
        } else if (id == R.id.action_share) {
            // Saving first keeps the file in step with the on-screen text that is shared.
            saveIfDirty();
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            final String bodyText = noteEdit.getText().toString();
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, titleEdit.getText().toString());
            sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            startActivity(
                    Intent.createChooser(
                            sendIntent, requireActivity().getString(R.string.share_via)));
        } else if (id == R.id.action_print) {
            // Kept in printWebView until printing starts, so it is not collected before the page
            // has loaded.
            final WebView webView = printWebView = new WebView(requireActivity());
            webView.setWebViewClient(new PrintWebViewClient(this));

            final StringBuilder s
                    = new StringBuilder()
                    .append(titleHidden ? "" : titleEdit.getText().toString() + "\n\n")
                    .append(noteEdit.getText().toString());

            // Loaded as text/plain, so the note is shown as written rather than parsed as HTML;
            // PrintWebViewClient receives the page load callbacks.
            webView.loadDataWithBaseURL(null, s.toString(),
                    "text/plain", "UTF-8", null);
        } else if (id == R.id.action_copy_to_clipboard) {
            App.copyToClipboard(requireActivity(), noteEdit.getText().toString());
        } else if (id == R.id.action_change_charset) {
            // The charset dialog rereads an existing file, so a note without a file only gets a
            // message.
            if (currentFile == null) {
                UiUtils.showMessage(requireActivity(), R.string.file_is_not_created);
            } else {
                final CharsetDialogFragment f = new CharsetDialogFragment();
                f.clickListener
                        = new MultiChoiceDialogListener(this, f, 1);
                f.show(getParentFragmentManager(), "");
            }
        } else if (id == R.id.action_notify) {
            // Falls back to the app name when the title field is empty. A notification needs a
            // file URI, so the note is saved first, and a note that still has no file gets a
            // message.
            String title = titleEdit.getText().toString();
            if (title.isEmpty()) {
                title = requireActivity().getString(R.string.app_name);
            }
            saveIfDirty();
            if (currentFile != null) {
                App.showNotification(
                        app,
                        title,
                        noteEdit.getText().toString(),
                        NotepadContentProvider
                                .buildUri(requireContext(), currentFile));
            } else {
                UiUtils.showMessage(requireActivity(), R.string.file_is_not_created);
            }
        } else if (id == R.id.addBookmark) {
            if (currentFile == null) {
                UiUtils.showMessage(requireActivity(), R.string.file_is_not_created);
            } else {
                BookmarksFragment.addBookmark(requireActivity(), app, currentFile);
            }
        } else if (id == R.id.action_check) {
            // Cycles through the checkbox states: lines without a box get "☐ ", lines starting
            // with "☐ " become "☑ ", and lines starting with "☑ " go back to "☐ ".
            toggleLinePrefix("\u2610 ", "\u2611 ");
        } else if (id == R.id.action_bullet) {
            // With an empty alternative, the same item adds "- " and, when the first line already
            // has it, removes it.
            toggleLinePrefix("- ", "");
        } else if (id == R.id.action_numbers) {
            toggleLinePrefix("1. ", "");
        } else if (id == R.id.action_code) {
            // Markdown formatting items first switch the note to markdown, which changes the
            // extension, marks the note dirty and rebuilds the edit menu.
            setMarkdownMode(true);
            toggleLinePrefix("    ", "");
        } else if (id == R.id.action_bold) {
            setMarkdownMode(true);
            wrapSelection("**", "**");
        } else if (id == R.id.action_italic) {
            setMarkdownMode(true);
            wrapSelection("*", "*");
        } else if (id == R.id.action_strikethrough) {
            setMarkdownMode(true);
            wrapSelection("~~", "~~");
        } else if (id == R.id.action_subscript) {
            setMarkdownMode(true);
            wrapSelection("<sub>", "</sub>");
        } else if (id == R.id.action_superscript) {
            setMarkdownMode(true);
            wrapSelection("<sup>", "</sup>");
        } else if (id == R.id.action_underline) {
            setMarkdownMode(true);
            wrapSelection("<u>", "</u>");
        } else if (id == R.id.action_h1) {
            setMarkdownMode(true);
            toggleLinePrefix("# ", "");
        } else if (id == R.id.action_h2) {
            setMarkdownMode(true);
            toggleLinePrefix("## ", "");
        } else if (id == R.id.action_h3) {
            setMarkdownMode(true);
            toggleLinePrefix("### ", "");
        } else if (id == R.id.action_h4) {
            setMarkdownMode(true);
            toggleLinePrefix("#### ", "");
        } else if (id == R.id.action_h5) {
            setMarkdownMode(true);
            toggleLinePrefix("##### ", "");
        } else if (id == R.id.action_quote) {
            setMarkdownMode(true);
            toggleLinePrefix(">", "");
        } else if (id == R.id.action_insert_link) {
            setMarkdownMode(true);
            final CharSequence text = noteEdit.getText();
            if (text.length() != 0) {

                int s = noteEdit.getSelectionStart() < noteEdit.getSelectionEnd() ?
                        noteEdit.getSelectionStart() : noteEdit.getSelectionEnd();
                // if selection is at the end of text then set it 1 before end
                if (s >= text.length() - 1 && s > 0) s--;
                int start = -1, end = -1;
                int i;

                // scan backwards from the selection point for an opening [
                for (i = s; i >= 0; i--) {
                    if (text.charAt(i) == '[') {
                        start = i;
                        break;
                    }
                }

                if (start >= 0) {
                    // scan forward from the [ for a closing )
                    for (i = start; i < text.length(); i++) {
                        if (text.charAt(i) == ')') {
                            end = i + 1;
                            break;
                        }
                    }

                    // a ) before the selection does not close this link
                    if (end < s) {
                        end = -1;
                    }
                }

                // if we have both of them select the whole link
                if (start != -1 && end != -1) {
                    s = start;
                } else {
                    // No link around: the link goes in at the cursor (s may have been moved back
                    // one for the scan above).
                    s = Math.min(noteEdit.getSelectionStart(), noteEdit.getSelectionEnd());
                    end = s;
                }

                noteEdit.setSelection(s, end);
            }

            // After the adjustment the selection is either the whole link, the original selection,
            // or an empty cursor; its text fills the dialog and tells NoteTextReplacer what to
            // replace.
            final int selectionStart = noteEdit.getSelectionStart();
            final int selectionEnd = noteEdit.getSelectionEnd();
            final String selectionText
                    = noteEdit.getText()
                    .subSequence(selectionStart, selectionEnd).toString();

            final Context context = requireContext();
            final NoteTextReplacer dialogListener
                    = new NoteTextReplacer(
                    this, selectionText, selectionStart, selectionEnd);

            String linkText = "";
            String linkUrl = "";
            if (!selectionText.isEmpty()) {
                // The groups are non-greedy, so in "[a](b) and [c](d)" only the first link is
                // read, giving the text "a" and the URL "b".
                final Pattern p = Pattern.compile("\\[(.*?)\\]\\((.*?)\\)");
                final Matcher m = p.matcher(selectionText);
                if (m.find()) {
                    linkText = m.group(1);
                    linkUrl = m.group(2);
                }
            }

            final int padding = UiUtils.dpToPx(context, PADDING);

            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);

            final View spacer = new View(context);
            // A zero-width view that is padding pixels high adds vertical space above the label.
            layout.addView(spacer, 0, padding);
            final TextView textView = new TextView(context);
            textView.setText(R.string.labelURLText);
            layout.addView(textView);

            final EditText editLinkText = new EditText(context);
            editLinkText.setSingleLine();
            editLinkText.setText(linkText);
            layout.addView(editLinkText);

            final View spacer2 = new View(context);
            layout.addView(spacer2, 0, padding);
            final TextView textView2 = new TextView(context);
            textView2.setText(R.string.labelURL);
            layout.addView(textView2);

            final EditText editLinkUrl = new EditText(context);
            editLinkUrl.setSingleLine();
            editLinkUrl.setText(linkUrl);
            layout.addView(editLinkUrl);

            final AlertDialog.Builder alertDialogBuilder
                    = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(
                    selectionText.isEmpty()
                            ? R.string.link_insert : R.string.link_properties);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder
                    .setPositiveButton(
                            android.R.string.ok,
                            new DecryptOrLinkListener(
                                    dialogListener,
                                    editLinkText,
                                    editLinkUrl,
                                    1
                            ));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

            // Focus and SOFT_INPUT_STATE_VISIBLE are set before show, so the keyboard opens on the
            // link text field.
            final Dialog dialog = alertDialogBuilder.create();
            editLinkText.requestFocus();
            dialog.getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } else if (id == R.id.action_insert_link_to_file) {
            setMarkdownMode(true);
            final App application = (App) requireActivity().getApplicationContext();
            final Context context = requireContext();

            UiUtils.showFileChooser(
                    context,
                    R.string.select_file,
                    application.dbFolder,
                    application.dbFolder,
                    false,
                    new LinkOrFolderListener(this, application));
        } else if (id == R.id.action_insert_table) {
            setMarkdownMode(true);
            UiUtils.showTableDialog(requireActivity(), new NoteFragmentListener(this));
        } else if (id == R.id.action_insert_line_break) {
            setMarkdownMode(true);
            noteEdit.getText().insert(noteEdit.getSelectionStart(), "<br/>\n");
        } else if (id == R.id.action_color_text) {
            setMarkdownMode(true);
            showColorPicker(false);
        } else if (id == R.id.action_color_fill) {
            setMarkdownMode(true);
            showColorPicker(true);
        } else if (id == R.id.action_markdown) {
            // Acts as a toggle: a .md note goes back to its on-disk extension (or .txt), and any
            // other note becomes .md.
            setMarkdownMode(!extension.equalsIgnoreCase(".md"));
        } else if (id == R.id.action_show_toolbar) {
            // Flips the stored preference and applies it at once.
            final boolean showEditToolbar = app.prefs
                    .getBoolean("show_edit_toolbar", true);
            app.prefs.edit()
                    .putBoolean("show_edit_toolbar", !showEditToolbar)
                    .apply();
            updateToolbarVisibility();
        } else if (id == R.id.action_addShortcut) {
            saveIfDirty();
            ShortcutHelper.createShortcut(requireActivity(), currentFile);
        } else if (id == R.id.addLabel) {
            showLabelDialog();
        } else if (id == R.id.action_search_next) {
            // Next stops at the last match. currentIndex is -1 after applySearch, so the first
            // Next moves to match 0.
            if (searchHighlighter.currentIndex < searchHighlighter.highlights.size() - 1) {
                searchHighlighter.highlightCurrent();
                searchHighlighter.currentIndex++;
                searchHighlighter.scrollToCurrent();
            }
            updateSearchNav();
        } else if (id == R.id.action_search_prev) {
            if (searchHighlighter.currentIndex > 0) {
                searchHighlighter.highlightCurrent();
                searchHighlighter.currentIndex--;
                searchHighlighter.scrollToCurrent();
            }
            updateSearchNav();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens file with the given charset, first saving any pending edits of the note shown before.
     * It sets parentDir and currentFile, the title from the decoded base name, the body through
     * loadContent, and the labels, then resets undo and dirty. loadingDepth is raised for the
     * whole call, so linkify runs once at the end on the final text.
     */
    public final void openFile(storage.Note file, final String charset) {
        ++loadingDepth;
        saveIfDirty();

        parentDir = file.parent;
        // A file with no known parent gets one from its URI: the decoded URI minus the last path
        // segment, so ".../notes/a.txt" with segment "a.txt" gives ".../notes/". The file is
        // looked up again in that folder only when parentRoot.isDirectory() is true.
        if (parentDir == null) {
            final String fileName
                    = file.getUri().getLastPathSegment();
            final String dirName
                    = Uri.decode(file.getUri().toString());
            final String parentName
                    = dirName.substring(
                    0, dirName.length() - fileName.length());
            final storage.Note parentRoot
                    = FileUtils.fromPath(requireActivity(), parentName);
            // When the derived folder is not a directory, parentDir stays null and currentFile is
            // the file as given.
            if (parentRoot.isDirectory()) {
                parentDir = parentRoot;
                file = parentRoot.findFile(fileName);
            }
        }
        currentFile = file;

        // Sets baseName and extension; the title field and savedTitle both get the base name, so
        // the title does not count as changed.
        parseFileName(currentFile.getName());
        titleEdit.setText(savedTitle = baseName);
        loadContent(charset);

        if (App.displayLabels) {
            LabelsFragment.readLabelsFromFile(requireContext(), currentFile, labels);
            labelsChanged = false;
        }
        refreshLabelChips();

        // Runs after the body is loaded, because it compares the title with the start of the body;
        // updateTitleVisibility then hides the title if they match and hideTitle is on.
        checkTitleMatches();
        updateTitleVisibility();
        clearUndoHistory();
        // Cleared after all loading, so the text changes made while filling the fields do not
        // leave the note dirty.
        setDirty(false);
        updateTitle();
        if (--loadingDepth == 0) linkify(noteEdit.getText());
    }

    @Override
    public final void onPause() {
        super.onPause();

        saveIfDirty();
        if (currentFile != null) {
            lastModified = currentFile.lastModified();
        }
    }

    /**
     * Writes the labels into the note's property file only when they changed and the note has a
     * file. Existing properties are read first and updated; when none can be read, a new set is
     * started.
     */
    public final void saveLabels() {
        if (!App.displayLabels) {
            return;
        }
        if (labelsChanged && currentFile != null) {
            final Context context = requireContext();
            Properties properties = FileUtils.getNoteProperties(context, currentFile);
            if (properties == null) {
                properties = new Properties();
            }
            LabelsFragment.writeLabels(properties, labels);
            FileUtils.saveProperties(context, currentFile, properties);
        }
        // The flag is cleared in every case that gets past the displayLabels check, including
        // when no file exists yet.
        labelsChanged = false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (extension.equalsIgnoreCase(".locked")
                && FileCrypto.isLocked()) {
            requireActivity().finish();
            return;
        }

        if (currentFile != null) {
            // check if the file has changed
            if (currentFile.exists()) {
                final long newLastModified = currentFile.lastModified();
                if (lastModified != null
                        && newLastModified != lastModified) {
                    // The reload uses UTF-8 whatever charset the note was opened with.
                    loadContent("UTF-8");
                }
            } else {
                // When currentFile.exists() is false the host is finished and nothing below runs.
                requireActivity().finish();
                return;
            }
        }
        // Cleared even without a reload, since pending edits were saved in onPause.
        setDirty(false);

        if (searchView != null && !searchView.isIconified()) {
            UiUtils.setSearchItemsVisible(menu, true);
        }
    }

    /**
     * Splits the decoded on-disk name into baseName and extension, removing a trash suffix from
     * the base name. An empty name (a new note) keeps the current extension, or sets ".txt" when
     * there is none, and empties baseName.
     */
    public final void parseFileName(final String fileName) {
        if (fileName.isEmpty()) {
            if (extension.isEmpty()) {
                extension = ".txt";
            }
            baseName = "";
            return;
        }

        final String[] v
                = FileUtils.splitFileName(FileCrypto.decodeName(fileName, false), false);

        baseName = TrashFragment.stripDeletedSuffix(v[0]);
        extension = v[1];
    }

    /**
     * When readOnly is set or the mode is already the requested one, only the search is refreshed.
     * Otherwise a dirty note is saved first. In manual mode it flips editMode, swaps field
     * editability and the keyboard, and re-renders a .md note to switch between source and
     * formatted text; with autoEdit, editMode itself is not changed. Entering edit mode shows a
     * one-time hint: the markdown hint for .md notes, or the text hint unless rich text is on.
     */
    public final void setEditMode(final boolean enabled) {
        if (!readOnly && editMode != enabled) {
            if (dirty) {
                saveNote();
            }

            if (!autoEdit) {
                editMode = enabled;

                updateSaveIcon();
                // setEditable's flag means read-only, hence the negation.
                setEditable(noteEdit, !editMode);
                setEditable(titleEdit, !editMode);
                toggleKeyboard(editMode);
                if (extension.equalsIgnoreCase(".md")) {
                    if (!autoEdit) renderMarkdown();
                }
            }
            if (editMode) {
                if (extension.equalsIgnoreCase(".md")) {
                    if (showMdHint) {
                        UiUtils.showHint(requireContext(), R.string.markdown_edit_hint);
                        showMdHint = false;
                    }
                } else if (showTxtHint) {
                    if (!richTextEnabled) {
                        UiUtils.showHint(requireContext(), R.string.markdown_edit_hint2);
                        showTxtHint = false;
                    }
                }
            }
        }

        // Runs in every case, because rendering or setting the text again removes the highlight
        // spans.
        applySearch();
    }

    /**
     * Rebuilds the bottom edit toolbar from the markdown or plain-text menu, chosen by the
     * extension and richTextEnabled. When colorOnPrimary differs from colorOnSurface, the toolbar
     * takes the main toolbar's popup theme and submenu icons are tinted with colorOnSurface. It
     * caches undoItem, redoItem and undoAllItem from the new menu again, so it must run whenever
     * the menu changes, as setMarkdownMode does.
     */
    public final void updateEditMenu() {
        if (readOnly) return;
        final boolean markdownMode = extension.equalsIgnoreCase(".md");
        markdownItem.setChecked(markdownMode);

        final int id = (markdownMode || richTextEnabled) ?
                R.menu.fragment_note_menu_edit_md :
                R.menu.fragment_note_menu_edit_txt;

        final ActionMenuView menuBottom = requireActivity().findViewById(R.id.toolbarEdit2);
        final int color = ThemeHelper
                .resolveColorAttr(requireContext(), R.attr.colorOnSurface);
        final boolean colorsDiffer = ThemeHelper
                .resolveColorAttr(requireContext(), R.attr.colorOnPrimary) != color;
        if (colorsDiffer) {
            final Toolbar toolBar = requireActivity().findViewById(R.id.toolbar);
            menuBottom.setPopupTheme(toolBar.getPopupTheme());
        }
        final Menu setupMenu = menuBottom.getMenu();
        // Cleared before inflating, so calling this again does not duplicate the items.
        if (setupMenu.size() > 0) {
            setupMenu.clear();
        }
        requireActivity().getMenuInflater().inflate(id, setupMenu);

        if (colorsDiffer) {
            for (int i = 0; i < setupMenu.size(); i++) {
                final MenuItem outerItem = setupMenu.getItem(i);
                if (outerItem.hasSubMenu()) {
                    final Menu submenu = outerItem.getSubMenu();
                    for (int q = 0; q < submenu.size(); q++) {
                        final MenuItem subItem = submenu.getItem(q);
                        final Drawable icon = subItem.getIcon();
                        if (icon != null) icon.setTint(color);
                    }
                }
            }
        }

        undoItem = setupMenu.findItem(R.id.action_undo);
        redoItem = setupMenu.findItem(R.id.action_redo);
        updateUndoRedo();

        undoAllItem = setupMenu.findItem(R.id.action_undo_all);

        // Set the toolbar's click listener
        menuBottom.setOnMenuItemClickListener(new CallbackAdapter(this));
        ThemeHelper.tintMenuIcons(requireContext(), setupMenu, menuBottom.getOverflowIcon());
    }

    /**
     * Adds a chip for each label of this note that also exists in the app's label set, in sorted
     * order; other labels are skipped. The group is hidden (INVISIBLE) when no chip was added.
     */
    public final void refreshLabelChips() {
        labelsGroup.removeAllViews();
        if (App.displayLabels) {
            if (!labels.isEmpty()) {
                final TreeSet<String> allLabels = app.labels;
                for (final String item : labels) {
                    if (allLabels.contains(item)) {
                        final Chip chip = new Chip(requireActivity(), null);
                        chip.setText(item);
                        chip.setClickable(false);
                        labelsGroup.addView(chip);
                    }
                }
            }
            labelsGroup.setVisibility(
                    labelsGroup.getChildCount() == 0
                            ? View.INVISIBLE : View.VISIBLE);
        } else {
            labelsGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In view mode, and in every mode with autoEdit, links are clickable through a
     * LinkTouchMovementMethod instance that is created on first use and shared. In manual edit
     * mode, the arrow-key method lets taps place the cursor instead of opening links.
     */
    public final void updateMovementMethod() {
        boolean autoLinkify
                = autoEdit
                || !this.editMode;
        noteEdit.setLinksClickable(autoLinkify);
        if (autoLinkify) {
            if (LinkTouchMovementMethod.instance == null) {
                LinkTouchMovementMethod.instance = new LinkTouchMovementMethod();
            }
            noteEdit.setMovementMethod(LinkTouchMovementMethod.instance);
        } else {
            noteEdit.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
    }

    /**
     * Sets the activity title by folder: the app title for dbFolder, the trash name for the trash
     * folder, the backup name for folders under files/tmp_backup, and otherwise a path label built
     * by FileCrypto for the file or folder. It also stores parentDir in the static
     * LinkTouchMovementMethod.currentFolder.
     */
    public final void updateTitle() {
        String title;
        if (parentDir.equals(app.dbFolder)) {
            title = getString(R.string.app_title);
        } else if (parentDir.equals(app.trashFolder)) {
            title = getString(R.string.trash);
        } else if (parentDir.getUri().getPath().startsWith(
                app.getFilesDir().getPath() + "/tmp_backup")) {
            title = getString(R.string.backup_and_restore);
        } else {
            requireActivity();
            title = FileCrypto.buildPathLabel(
                    app.dbFolder,
                    currentFile == null ? parentDir : currentFile, true);
        }
        LinkTouchMovementMethod.currentFolder = parentDir;

        requireActivity().setTitle(title);
    }

    /**
     * Enables undo and redo from the undo cursor. It also clears dirty when no undo is left and
     * the extension and title equal those on disk, so undoing every edit makes the note clean
     * again.
     */
    public final void updateUndoRedo() {
        if (undoItem == null || redoItem == null) return;

        UiUtils.setMenuItemEnabled(undoItem, undoHistory.canUndo());
        final UndoManager undo = undoHistory;
        UiUtils.setMenuItemEnabled(
                redoItem, (undo.history.cursor < undo.history.changes.size()));
        // Example: type one character and undo it; no undo is left, and with the title and
        // extension unchanged, dirty becomes false.
        if (dirty && !undo.canUndo()
                && extension.equalsIgnoreCase(getCurrentExtension())
                && savedTitle.equals(titleEdit.getText().toString())) {
            dirty = false;
        }
    }

    /**
     * Drops every recorded change; called after a load or save and when editability changes, so
     * undo cannot reach back past those points.
     */
    public final void clearUndoHistory() {
        if (undoHistory != null) {
            undoHistory.history.cursor = 0;
            undoHistory.history.changes.clear();
            updateUndoRedo();
        }
    }

    public final void clearSearchSpans(final Spannable spannable) {
        for (SearchHighlighter.HighlightSpan span
                : spannable
                .getSpans(
                        0,
                        spannable.length(),
                        SearchHighlighter.HighlightSpan.class)) {
            spannable.removeSpan(span);
        }
    }

    /**
     * When the app has no labels yet, goes straight to the add-label dialog instead of the
     * chooser. The listener copies the checked labels into labels and marks them changed;
     * saveLabels writes them on the next save or pause.
     */
    public final void showLabelDialog() {
        if (!App.displayLabels) {
            return;
        }

        final LabelsDialog dialog = new LabelsDialog(requireActivity());
        dialog.restoreCheckedLabels(labels);
        dialog.listener
                = new LabelsDialog.LabelsChangeListener() {
            @Override
            public final void onLabelsChanged() {
                labelsChanged = true;
                dialog.collectCheckedLabels(labels);
                refreshLabelChips();
            }
        };
        if (app.labels.isEmpty()) {
            dialog.showAddLabelDialog();
        } else {
            dialog.show(getParentFragmentManager(), "");
        }
    }

    public static storage.Note resolveFileUri(
            final Context context,
            storage.Note workingDir, final String file) {
        final String filePath = file.substring(7).replaceAll("%20", " ");
        // absolute reference
        if (filePath.startsWith("/")) {
            // An absolute path starts from dbFolder or the temporary backup folder when workingDir
            // is in one of them, otherwise from workingDir itself.
            final App app = (App) context.getApplicationContext();
            if (FileUtils.isInside(workingDir, app.dbFolder)) {
                workingDir = app.dbFolder;
            } else {
                final storage.Note backupDir = RestoreFragment.getTempBackup(app, false);
                if (FileUtils.isInside(workingDir, backupDir)) {
                    workingDir = backupDir;
                }
            }
        }
        return FileUtils.findByPath(workingDir, filePath);
    }

    /**
     * The extension as stored on disk, or ".txt" when there is no file; updateUndoRedo and
     * setMarkdownMode compare it with the extension field.
     */
    public final String getCurrentExtension() {
        return currentFile != null
                ? FileCrypto.splitName(
                currentFile.getName(), false)[1] : ".txt";
    }

    /**
     * Returns the index of the next '\n' at or after end, or the text length; end itself is
     * returned when it is a '\n'.
     */
    public final int findLineEnd(final Editable et, int end) {
        while (end < et.length()) {
            if (et.charAt(end) == '\n') break;
            end++;
        }
        return end;
    }

    /**
     * Returns the index just after the nearest '\n' before start, or 0.
     */
    public final int findLineStart(final Editable et, int start) {
        while (start > 0) {
            if (et.charAt(start - 1) == '\n') break;
            start--;
        }
        return start;
    }

    /**
     * Adds a highlight for each match in editText. With a pattern, each search restarts at the end
     * of the previous match, and an empty match adds nothing and moves on by one character, so a
     * pattern such as "a*" cannot loop. Without a pattern, indexOf continues from each match end,
     * so matches never overlap: "aa" in "aaaa" gives 0 and 2.
     */
    public final void highlightMatches(final EditText editText,
                                       final String processedQuery, final Pattern pattern) {
        String originalString = editText.getText().toString();
        if (pattern != null) {
            int i = 0;
            final Matcher m = pattern.matcher(originalString);
            while (i < originalString.length() && m.find(i)) {
                if (m.start() != m.end()) {
                    final SearchHighlighter.Highlight match
                            = new SearchHighlighter.Highlight(m.start(), m.end(), editText);
                    searchHighlighter.highlights.add(match);
                    searchHighlighter.applyHighlight(match, searchHighlighter.highlightColor);
                    i = m.end();
                    continue;
                }
                // a match of length zero: advance the search by one character
                i++;
            }
        } else {
            // Ignore case
            if (!App.searchCaseSensitive && !App.searchUseRegexp) {
                originalString = originalString.toLowerCase();
            }
            int index = originalString.indexOf(processedQuery);
            while (index >= 0) {
                final SearchHighlighter.Highlight match
                        = new SearchHighlighter.Highlight(
                        index, index + processedQuery.length(), editText);
                searchHighlighter.highlights.add(match);
                searchHighlighter.applyHighlight(
                        match, searchHighlighter.highlightColor);
                index = originalString.indexOf(processedQuery, match.end);
            }
        }
    }

    /**
     * Adds link spans in place unless a load is in progress. A .md note in view mode is skipped,
     * because the renderer's LinkifyPlugin adds the links there.
     */
    public final void linkify(final Editable s) {
        if (loadingDepth != 0) return;

        if (!extension.equalsIgnoreCase(".md")
                || editMode || autoEdit) {
            Linkify.addLinks(s, linkifyMask);
        }
    }

    /**
     * Resets the fragment to a new note in the same parentDir: no file, empty fields, the
     * extension kept (or ".txt" when none), and titleHidden set so updateTitleVisibility can hide
     * the title.
     */
    public final void clearNote() {
        currentFile = null;
        noteText = "";
        savedTitle = "";
        parseFileName("");
        noteEdit.setText("");
        titleEdit.setText("");
        titleHidden = true;
        setDirty(false);
        clearUndoHistory();
        updateTitleVisibility();
    }

    /**
     * The suffix is inserted first so that selectionStart still points to the right place for the
     * prefix. Example: "word" selected as 0..4 with "**" gives "**word**" and the selection 0..8.
     */
    public final void wrapSelection(final String prefix, final String suffix) {
        final int selectionStart = noteEdit.getSelectionStart();
        final int selectionEnd = noteEdit.getSelectionEnd();
        final Editable text = noteEdit.getText();
        text.insert(selectionEnd, suffix);
        text.insert(selectionStart, prefix);
        noteEdit.setSelection(
                selectionStart,
                selectionEnd + prefix.length() + suffix.length());
    }

    /**
     * Writes the body to currentFile, creating the file in parentDir for a new note or renaming it
     * when the title or extension changed. Without a title, the name comes from sanitizeFileName
     * of the body, or defaultName when the body is empty. When App.isLocked is true for the folder
     * or file, names come from FileCrypto. A renamed file has its references updated and is added
     * to the recent list. After a successful write, labels are saved, noteText and savedTitle
     * follow the saved state and undo is cleared.
     */
    public final void saveNote() {
        // The dirty flag is cleared first, even on the paths that return without writing.
        // A note that could not be created or written is marked dirty again.
        setDirty(false);

        if (currentFile != null) {
            // A file that was removed from disk is not recreated.
            if (!currentFile.exists()) {
                return;
            }
        }

        // Without an attached activity nothing is written.
        if (getActivity() == null) {
            return;
        }

        String name;

        try {
            name = titleEdit.getText().toString();
            final String bodyText = noteEdit.getText().toString();
            if (name.isEmpty() && bodyText.isEmpty()
                    && currentFile == null) {
                return; // nothing to save for an empty new note
            }

            if (name.isEmpty()) {
                if (bodyText.isEmpty()) {
                    name = defaultName;
                } else {
                    // Example: the body "# Shopping list\nmilk" gives the name "Shopping list".
                    name = sanitizeFileName(bodyText);
                }
            }

            if (currentFile == null) {// a new file

                final String diskName;
                if (App.isLocked(parentDir) && !FileCrypto.isLocked()) {
                    diskName
                            = FileCrypto.uniqueLockedName(parentDir, name + extension, false);
                } else {
                    diskName
                            = FileUtils.uniqueFileName(
                            parentDir, name, extension, false);
                }
                currentFile
                        = parentDir.createFile("*/*", diskName);
                MainActivity.addRecent(app, currentFile);
            } else {// an existing file
                final String newName = name + extension;
                final String diskName;
                if (App.isLocked(currentFile)) {
                    // The encrypted name is compared with the current on-disk name to decide
                    // whether a rename is needed.
                    diskName = FileCrypto.encrypt(newName) + ".locked";
                } else {
                    diskName = newName;
                }
                if (!currentFile.getName().equals(diskName)) {
                    // we need to rename it
                    final String oldName
                            = FileUtils.getRelativePath(currentFile, app.dbFolder);
                    String fileName;
                    if (App.isLocked(currentFile)) {
                        // A .locked note is not renamed while FileCrypto is locked, and the save
                        // stops here without writing the body.
                        if (FileCrypto.isLocked()) {
                            return;
                        }
                        fileName
                                = FileCrypto.uniqueLockedName(parentDir, name + extension, false);
                    } else {
                        // Its own name is not taken, so the note keeps a numbered name it has.
                        fileName
                                = FileUtils.uniqueFileName(
                                parentDir, name, extension, currentFile);
                    }
                    // When uniqueFileName gives back the current name, no rename happens; when the
                    // rename fails, currentFile is kept and the body is written under the old
                    // name.
                    if (!fileName.equals(currentFile.getName()) && FileUtils.renameFile(
                            requireActivity(), currentFile, fileName)) {
                        currentFile = parentDir.findFile(fileName);
                        app.updateReferences(requireActivity(), currentFile, oldName);
                        MainActivity.addRecent(app, currentFile);
                    }
                }
            }
            // Catches both a new file that could not be created and a file that no longer passes
            // exists().
            if (currentFile == null || !currentFile.exists()) {
                UiUtils.showMessage(requireActivity(), R.string.unable_to_create_file);
                setDirty(true);
                return;
            }
            try (OutputStream os
                         = FileCrypto.openOutputStream(requireActivity(), currentFile)) {
                // A stream that could not be opened is null; it fails as a write would.
                if (os == null) throw new IOException("Cannot write " + currentFile.getName());
                // getBytes uses the platform default charset, which is UTF-8 on Android, whatever
                // charset the note was read with.
                os.write(bodyText.getBytes());
            }
            saveLabels();

            UiUtils.showToast(requireActivity(), R.string.save_success, Toast.LENGTH_SHORT);
            App.markBackupNeeded(requireActivity());

            noteText = bodyText;
            // Parsed again from the final on-disk name, so baseName includes any number that
            // uniqueFileName added.
            parseFileName(currentFile.getName());
            savedTitle = baseName;
            clearUndoHistory();
        } catch (IOException e) {
            e.printStackTrace();
            // The edits are not on disk, so they stay unsaved and the user is told.
            setDirty(true);
            UiUtils.showToast(requireActivity(), R.string.operation_failed);
        }
    }

    /**
     * Reads the whole file in the given charset into noteText and shows it: rendered for a .md
     * note in manual view mode, raw otherwise. Does nothing when there is no file.
     */
    public final void loadContent(final String charset) {
        if (currentFile == null) return;
        noteText = readFile(requireActivity(), currentFile, charset);
        if (this.extension.equalsIgnoreCase(".md")
                && !editMode && !autoEdit) {
            renderMarkdown();
        } else {
            noteEdit.setText(this.noteText);
        }
    }

    public final void openFileUtf8(final storage.Note file) {
        openFile(file, "UTF-8");
    }

    /**
     * Label changes are saved even when the text is clean; for a dirty note, saveNote saves them
     * after the body.
     */
    public final void saveIfDirty() {
        if (!dirty) {
            saveLabels();
            return; // nothing to save
        }
        saveNote();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        saveIfDirty();
        outState.putBoolean("ReadOnly", readOnly);
        outState.putString("ParentDir", FileUtils.getRelativePath(parentDir, app.dbFolder));
        if (currentFile != null) {
            outState.putString("FileName", currentFile.getName());
        }
        outState.putBoolean("EditMode", editMode);
        outState.putInt("iniLastCursorPosition", cursorPosition);
    }

    public static String readFileUtf8(final Context context, final storage.Note currentFile) {
        return readFile(context, currentFile, "UTF-8");
    }

    /**
     * Joins lines with '\n', so CRLF and CR endings become LF and a trailing line break is
     * dropped: "a\r\nb\n" reads as "a\nb". A null stream, an unsupported charset or a read error
     * returns whatever was read so far, possibly "".
     */
    public static String readFile(
            final Context context, final storage.Note currentFile,
            final String charset) {
        Objects.requireNonNull(currentFile);
        StringBuilder buf = new StringBuilder();
        try (InputStream is = FileCrypto.openInputStream(context, currentFile)) {
            if (is != null) {
                final BufferedReader br
                        = new BufferedReader(
                        new InputStreamReader(is, charset));
                String line = br.readLine();
                if (line != null) {
                    buf.append(line);
                }
                while ((line = br.readLine()) != null) {
                    buf.append('\n');
                    buf.append(line);
                }
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Derives a file name from note text: the first line only, shortened to at most 44 characters,
     * a leading heading of one to five '#' and a space removed, and characters not allowed in file
     * names replaced by '_'. Control characters in \x00-\x1F are included in the replacement.
     */
    public static String sanitizeFileName(String inputName) {
        // cut off at first linebreak
        int lineBreak = inputName.indexOf('\n');
        // A break at index 0 does not cut, so text that starts with '\n' keeps all its lines until
        // the length limit, and its line breaks become '_'.
        if (lineBreak > 0) {
            inputName = inputName.substring(0, lineBreak);
        }

        // limit filename length, cutting at the last '.' or ' '
        int length = inputName.length();
        // Cuts at the last '.' (or, when there is none, the last ' ') while the text is longer
        // than 44 characters, and hard-cuts when no cut point is left. Example: a 50-character
        // line with its last '.' at index 30 becomes its first 30 characters.
        while (length > 44) {
            lineBreak = inputName.lastIndexOf('.');
            if (lineBreak < 0) {
                lineBreak = inputName.lastIndexOf(' ');
            }
            if (lineBreak < 0) {
                break;
            }
            inputName = inputName.substring(0, lineBreak);
            length = inputName.length();
        }
        if (length > 44) {
            inputName = inputName.substring(0, 44);
        }

        // remove markdown heading level
        inputName = inputName.replaceFirst("^#{1,5} ", "");

        // replace characters not allowed in file names
        return inputName.replaceAll(
                "\"|\\*|/|:|<|>|\\||\\+|;|[|]|[\\x00-\\x1F]", "_");
    }

    /**
     * Each change goes through updateUndoRedo, which may clear the flag again at once when no undo
     * is left and the title and extension are unchanged.
     */
    public final void setDirty(final boolean dirty) {
        NoteFragment.this.dirty = dirty;
        updateUndoRedo();
    }

    /**
     * The second argument means read-only. Making a field read-only stores its KeyListener in the
     * view tag and removes it; making it editable restores the listener from the tag, so that
     * works only after a read-only call. Restoring noteEdit with a saved cursor also posts a task
     * that places the cursor after layout and clears undo.
     */
    public final void setEditable(final EditText view, final boolean isReadOnly) {
        if (isReadOnly) {
            final KeyListener kl = view.getKeyListener();
            if (kl != null) {
                view.setTag(kl);
                if (view == noteEdit && cursorPosition < 0) {
                    clearUndoHistory();
                }
            }
            view.setKeyListener(null);
            view.setTextIsSelectable(true);
        } else if (view.getTag() != null) {
            view.setKeyListener((KeyListener) view.getTag());
            view.setTag(null);
            if (view == noteEdit && cursorPosition >= 0) {
                scrollView.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                // adjust cursor position if beyond end of text
                                final int location = noteEdit.getText().length();
                                if (cursorPosition > location) {
                                    cursorPosition = location;
                                }
                                setCursor(cursorPosition);
                                // scroll fully to the top or bottom when the cursor is at an end
                                if (cursorPosition == 0) {
                                    scrollView.fullScroll(0);
                                } else if (cursorPosition == location) {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                                clearUndoHistory();
                            }
                        });
            }
        }
        view.setCursorVisible(!isReadOnly);
        // When this field has no selection (-1), noteEdit's cursor is set to 0.
        if (view.getSelectionStart() < 0) setCursor(0);
    }

    /**
     * readOnly is stored after both fields have been switched.
     */
    public final void setReadOnly(final boolean isReadOnly) {
        setEditable(titleEdit, isReadOnly);
        setEditable(noteEdit, isReadOnly);
        NoteFragment.this.readOnly = isReadOnly;
    }

    /**
     * An out-of-range position makes setSelection throw; the exception is ignored and the
     * selection stays unchanged.
     */
    public final void setCursor(final int location) {
        if (noteEdit == null) {
            return;
        }

        try {
            noteEdit.setSelection(location);
        } catch (Exception ignore) {
        }
    }

    /**
     * Showing focuses the last focused field (noteEdit the first time). Hiding needs a window
     * token; when nothing has focus, a new View stands in, whose token is null.
     */
    public final void toggleKeyboard(final boolean show) {
        final InputMethodManager im = (InputMethodManager)
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (lastFocusedView == null) {
                noteEdit.requestFocus();
                lastFocusedView = noteEdit;
            } else {
                lastFocusedView.requestFocus();
            }
            im.showSoftInput(lastFocusedView, 0);
        } else {
            View currentView = requireActivity().getCurrentFocus();
            if (currentView == null) {
                currentView = new View(requireActivity());
            }
            im.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * Applies a prefix to each line from the start of the selection's first line to the selection
     * end. Whether the first line already starts with startChars decides the direction: then every
     * line gets altChars, otherwise startChars, and a line starting with the prefix being replaced
     * loses it first. Example with "- " and "": lines "a" and "b" become "- a" and "- b", and
     * applying it again gives "a" and "b".
     */
    public final void toggleLinePrefix(final String startChars, final String altChars) {
        final int selectionStart = noteEdit.getSelectionStart();
        final int selectionEnd = noteEdit.getSelectionEnd();
        final Layout layout = noteEdit.getLayout();
        final int line = layout.getLineForOffset(selectionStart);
        final int start = findLineStart(noteEdit.getText(), selectionStart);
        layout.getLineEnd(line);
        final String selText
                = noteEdit.getText()
                .subSequence(start, selectionEnd).toString();
        final String[] splitStrings = selText.split("\n");
        final boolean isAltOrder = splitStrings[0].startsWith(startChars);
        final String doStartChars = isAltOrder ? altChars : startChars;
        final String undoStartChars = isAltOrder ? startChars : altChars;

        final StringBuilder out = new StringBuilder();
        for (String entry : splitStrings) {
            out.append(doStartChars);
            if (entry.startsWith(undoStartChars)) {
                entry = entry.substring(undoStartChars.length());
            } else if (entry.startsWith(doStartChars)) {
                entry = entry.substring(doStartChars.length());
            }
            out.append(entry).append('\n');
        }
        // remove the new line added to the end
        out.deleteCharAt(out.length() - 1);
        final String text = out.toString();
        noteEdit.getText()
                .replace(
                        start, noteEdit.getSelectionEnd(), text);
        // A collapsed cursor is left where the replace put it; a real selection is widened to
        // cover the changed lines.
        if (selectionStart != selectionEnd) {
            noteEdit.setSelection(start, start + text.length());
        }
    }

    /**
     * The top edit panel shows only in edit mode with the show_edit_toolbar preference on, and its
     * height is reset to wrap content each time. For editable notes, the show-toolbar and markdown
     * items show only in edit mode, and the toggle icon is ic_up while the toolbar is on and
     * ic_down while it is off.
     */
    public final void updateToolbarVisibility() {
        final boolean toolbarEnabled
                = app.prefs.getBoolean("show_edit_toolbar", true);
        final int visibility = editMode && toolbarEnabled ? View.VISIBLE : View.GONE;
        final View topPanel = requireActivity().findViewById(R.id.topPanel);
        final ViewGroup.LayoutParams params
                = topPanel.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        topPanel.setLayoutParams(params);
        topPanel.setVisibility(visibility);
        if (readOnly) {
            return;
        }

        showToolbarItem.setVisible(editMode);
        showToolbarItem
                .setChecked(toolbarEnabled);
        markdownItem.setVisible(editMode);
        if (editMode) {
            final int icon = toolbarEnabled
                    ? R.drawable.ic_up : R.drawable.ic_down;
            showToolbarItem.setIcon(icon);
        }
    }

    /**
     * When saveItem exists, edit mode shows the save icon and scrolls so that the line of a
     * collapsed cursor is at the top; view mode shows the edit icon, with the tint list read
     * before setIcon and applied again afterwards where icons can be tinted. Toolbar visibility is
     * updated in both cases.
     */
    public final void updateSaveIcon() {
        if (saveItem != null) {
            if (editMode) {
                // we have just gone into edit mode
                saveItem.setIcon(R.drawable.ic_save);
                saveItem
                        .setTitle(R.string.action_save);
                final int start = noteEdit.getSelectionStart();
                final int end = noteEdit.getSelectionEnd();

                // scroll to cursor
                if (start == end) {
                    final Layout layout = noteEdit.getLayout();
                    if (layout != null) {
                        final int position
                                = layout.getLineTop(
                                layout.getLineForOffset(start));

                        scrollView.scrollTo(0, position);
                    }
                }
            } else {
                ColorStateList tint = null;
                if (UiUtils.canTintIcons()) {
                    tint = saveItem.getIconTintList();
                }

                saveItem.setIcon(R.drawable.ic_edit);
                saveItem
                        .setTitle(R.string.action_edit);
                if (UiUtils.canTintIcons()) {
                    saveItem.setIconTintList(tint);
                }
            }
            updateUndoRedo();
            updateMovementMethod();
        }

        updateToolbarVisibility();
    }

    /**
     * While renderScheduled is set, further calls do nothing, so at most one delayed task is
     * pending; it runs one second later.
     */
    public final void scheduleRender() {
        if (renderScheduled) return;
        renderScheduled = true;
        // The Handler uses the calling thread's looper, so the task runs on the thread that called
        // scheduleRender.
        new Handler().postDelayed(() -> {
            renderScheduled = false;
            applySearch();
        }, 1000L);
    }

    /**
     * The counter reads 0/N before any navigation, because currentIndex is -1 after applySearch;
     * with 3 matches at index 1 it reads 2/3 and both arrows are enabled.
     */
    public final void updateSearchNav() {
        searchPositionItem.setTitle((searchHighlighter.currentIndex + 1)
                + "/" + searchHighlighter.highlights.size());
        UiUtils.setMenuItemEnabled(
                searchPrevItem, searchHighlighter.currentIndex > 0);
        UiUtils.setMenuItemEnabled(
                searchNextItem,
                searchHighlighter.currentIndex < searchHighlighter.highlights.size() - 1);
    }

    /**
     * Turning markdown on sets ".md"; turning it off restores the on-disk extension, or ".txt"
     * when the file is itself .md or there is no file. The note becomes dirty so that saveNote
     * renames the file, and updateUndoRedo, reached through updateEditMenu, keeps it dirty because
     * the extension now differs from the file's.
     */
    public final void setMarkdownMode(final boolean markdownMode) {
        if (extension.equalsIgnoreCase(".md") == markdownMode) return;
        if (markdownMode) {
            extension = ".md";
        } else {
            extension = getCurrentExtension();
            if (extension.equalsIgnoreCase(".md")) {
                extension = ".txt";
            }
        }
        dirty = true;
        updateEditMenu();
    }

    /**
     * Hides the title only when titleHidden and the hideTitle setting are both set; nothing here
     * shows it again.
     */
    public final void updateTitleVisibility() {
        if (titleHidden && App.hideTitle) {
            titleEdit.setVisibility(View.GONE);
            final LinearLayout parent = (LinearLayout) noteEdit.getParent();
            parent.setPadding(parent.getPaddingLeft(), parent.getPaddingBottom(),
                    parent.getPaddingRight(), parent.getPaddingBottom());
        }
    }

    /**
     * Sets titleHidden when the title adds nothing: it equals the sanitized first 45 body
     * characters, or both fields are empty, or the body is empty and the title begins with the
     * default name. Example: the body "Groceries\nmilk" with the title "Groceries" is hidden,
     * because sanitizing keeps only the first line.
     */
    public final boolean checkTitleMatches() {

        if (noteEdit.length() > 0) {
            final int editLength = Math.min(MAX_LENGTH, noteEdit.length());
            final String testString
                    = sanitizeFileName(
                    noteEdit.getText()
                            .subSequence(0, editLength).toString());
            titleHidden = titleEdit.getText().toString().equals(testString);
        } else if (noteEdit.length() == titleEdit.length()) {
            titleHidden = true;
        } else {
            titleHidden = titleEdit.getText().toString().startsWith(defaultName);
        }

        return titleHidden;
    }

    /**
     * onDown returns true so the detector keeps following the gesture and can report a double tap.
     */
    public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            if (dblClickEdit) {
                pendingDoubleTap = true;
                new Handler().postDelayed(() -> {
                    pendingDoubleTap = false;
                    setEditMode(true);
                }, 500L);
            }
            return false;
        }
    }

}
