/*
 * Runs the app's main screen. It themes the window, sets up the toolbar, tab strip, floating add
 * button and navigation drawer, then inflates the screen layout stored in App.mainLayoutRes into
 * the container. The folder list fragment reports itself through onFolderOpened, and from then on
 * search text, page moves, label filters, titles and file opening go to it through
 * currentFragment. The drawer's recent, bookmarks, labels and queries groups are rebuilt from
 * preferences in onResume and redrawn later through postMenuRefresh. onResume also reloads
 * settings, keeps periodic sync scheduled and may ask for an in-app review, while recent files are
 * kept as preference keys r0, r1 and onward, capped by recentCount.
 */
package ru.mivevan.notepad;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import storage.Note;
import app.notepad.listeners.DefaultSettings;
import app.notepad.listeners.DispatchClickListener;
import app.notepad.listeners.FileActionCallbacks;
import app.notepad.listeners.MainClickListener;
import app.notepad.listeners.MainLongClickListener;
import app.notepad.listeners.MainActivityTask;
import app.notepad.listeners.MultiActionClickListener;
import app.notepad.listeners.RemoveShortcutListener;
import app.notepad.listeners.ReviewAndMoveListener;
import app.notepad.listeners.ViewClickHandler;
import util.FileUtils;

public class MainActivity extends AppCompatActivity
        implements FileActionCallbacks, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Theme state captured in onCreate before the activity is built; onResume compares these three
     * values against the current theme to decide whether the activity must be recreated.
     */
    public int popupTheme = 0;
    public boolean darkThemeEnabled = false;
    public boolean themeVariant = false;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public Menu optionsMenu = null; // menu for current activity
    public FloatingActionButton fab;
    public SearchView searchView;

    public MenuItem searchItem, hideTabsItem, prevDirItem, nextDirItem; // search, tabs and folder navigation items
    /**
     * Expansion state of the four drawer groups. They start false, so every group starts
     * collapsed, and the rebuild methods reapply them through toggleX(false) without flipping
     * them.
     */
    public boolean recentExpanded, bookmarksExpanded, labelsExpanded, queriesExpanded;
    /**
     * Visibility the FAB should have outside search, computed by updateFloatingButton. Collapsing
     * the search view restores the FAB to this value.
     */
    public int fabVisibility;
    public int fabMode = 0; // 0: the lists hide the FAB while they are dragged
    public TabLayout tabLayout;
    /**
     * The list fragment shown in the container, set by onFolderOpened and cleared by switchLayout.
     * Many methods cast it to FolderPagerFragment, so while it is non-null it is expected to be
     * one.
     */
    public SelectionActions currentFragment = null;
    public LinearLayout container;
    public App app;

    /**
     * Builds the screen once per activity instance; the theme must be applied before
     * super.onCreate and setContentView so the inflated views pick it up.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The theme values are captured before super.onCreate. onResume passes these same fields
        // to ThemeHelper.recreateIfChanged to detect a changed theme.
        app = ((App) getApplication());
        // Determine theme for popup windows and for FolderPagerFragment
        popupTheme = ThemeHelper.applyTheme(this);
        // The night mode and contrast flags also style the navigation bar here, before any view
        // exists.
        darkThemeEnabled = ThemeHelper.isNightMode(this);
        themeVariant = ThemeHelper.highContrast;
        ThemeHelper.applyNavigationBarStyle(getWindow(), darkThemeEnabled);

        // Called only after the theme is applied; applying it afterwards would leave already
        // created views in the old theme.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_view_activity);
        // The status bar styling needs the content view in place, so it follows setContentView.
        ThemeHelper.applyStatusBar(this, themeVariant);

        // Manually set toolbar as ActionBar in NavigationView
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The popup theme is set before the toolbar becomes the action bar, so overflow menus open
        // with the chosen theme.
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Start setup of tab layout
        tabLayout = findViewById(R.id.tabs);
        // The tab strip is read as the first child of the TabLayout. Dividers and text colors are
        // only styled when that child is a LinearLayout; the icon tint after the block is set in
        // every case.
        View tabLayoutChild = tabLayout.getChildAt(0);
        if (tabLayoutChild instanceof LinearLayout) {
            LinearLayout layout = ((LinearLayout) tabLayoutChild);
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            // mutate() gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            Drawable middleDrawable = ContextCompat.getDrawable(this, R.drawable.ic_goto_right).mutate();

            int onPrimaryColor = ThemeHelper.resolveColorAttr(this, R.attr.colorOnPrimary);
            // Clearing the top bit of the ARGB value halves the alpha: an opaque 0xFFFFFFFF
            // becomes 0x7FFFFFFF, alpha 255 down to 127, while the RGB part stays the same.
            int translucentColor = onPrimaryColor & 0x7FFFFFFF; // half-transparent color

            middleDrawable.setTint(translucentColor);
            layout.setDividerPadding(24);
            layout.setDividerDrawable(middleDrawable);

            // Unselected tabs use the half-transparent color, the selected tab the full
            // colorOnPrimary.
            tabLayout.setTabTextColors(translucentColor, onPrimaryColor);
        }
        // Icons reuse the text color list, so tab icons fade and highlight exactly like tab
        // titles.
        tabLayout.setTabIconTint(tabLayout.getTabTextColors());
        // End setup of tab layout

        // Setup FAB
        fab = findViewById(R.id.fab);

        fab.setContentDescription(getString(R.string.add));
        // A tap on the FAB goes to MainClickListener with mode 0, a long press to
        // MainLongClickListener.
        fab.setOnClickListener(new MainClickListener(this, 0));
        fab.setOnLongClickListener(new MainLongClickListener(this));

        // Setup drawer view
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer and needs to be registered
        // as a drawer listener to follow slides.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Register the toggle as drawer listener
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the navigation icon to match whether the drawer is currently open or
        // closed.
        drawerToggle.syncState();


        ///////////////NAVIGATION////////////////////////////
        navigationView = findViewById(R.id.nav_view);
        // Raises the drawer above its siblings in z-order, so its rows receive touches instead of
        // the content below.
        navigationView.bringToFront();
        navigationView.setNavigationItemSelectedListener(this);

        container = findViewById(R.id.container);
        // The layout id lives in the application object, so a recreated activity inflates the same
        // screen (notes, restore or trash) it showed before. updateViews must follow each inflate
        // to wire up the new views.
        getLayoutInflater().inflate(app.mainLayoutRes, container);
        updateViews();
        // END setup views
        ///////////////////////////////////////////////////

        if (app.dbFolder == null || app.dbFolders == null) App.requestStoragePermission(this);

        // The Drive scope is requested only when notes or backup sync is on and an account is
        // signed in; without a signed-in account nothing is asked. The request uses request code
        // 0.
        if (SyncWorker2.backupSyncEnabled || SyncWorker2.notesSyncEnabled) {
            GoogleSignInAccount account = DriveHelper.signedInAccount;
            if (account != null) {

                Scope driveScope = new Scope("https://www.googleapis.com/auth/drive");
                if (!GoogleSignIn.hasPermissions(account, driveScope)) {
                    GoogleSignIn.requestPermissions(this, 0, account, driveScope);
                }
            }
        }
    } //End of onCreate

//////////////////////////   END OF onCreate ///////////////////////////////////////

    public static int recentCount = 3;

    /**
     * Runs each time the options menu is built, including after invalidateOptionsMenu, so it
     * rereads App.hideTabs, the fragment and the search view state every time.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu; // Save reference for controlling view visibility
        // The drawer text colors are rebuilt so a checked row keeps the default color instead of a
        // highlight. The states are matched in order: a disabled row gets the disabled color,
        // otherwise checked and plain rows both get the default.
        if (navigationView != null) { // set color for drawer text
            ColorStateList csl = navigationView.getItemTextColor();
            int defaultColor = csl.getDefaultColor();
            // A negative attribute means the state is absent, so this reads the color used when
            // the row is not enabled.
            int disabledColor = csl.getColorForState(new int[]{-android.R.attr.state_enabled}, defaultColor);
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{} // default
            };
            int[] colors = new int[]{
                    disabledColor,           // disabled
                    defaultColor,            // checked
                    defaultColor             // default
            };
            ColorStateList newCsl = new ColorStateList(states, colors);
            navigationView.setItemTextColor(newCsl);
            navigationView.setItemIconTintList(newCsl);
        }

        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuCompat.setGroupDividerEnabled(menu, true);

        // Define the SearchView in menu
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.action_search);
        hideTabsItem = menu.findItem(R.id.action_hide_tabs);
        // With tabs hidden the toggle item offers to show them, so its icon and title are switched
        // to the show variant.
        if (App.hideTabs) {
            hideTabsItem.setIcon(R.drawable.ic_down);
            hideTabsItem.setTitle(R.string.show_tabs);
        }

        prevDirItem = menu.findItem(R.id.action_prev_dir);
        nextDirItem = menu.findItem(R.id.action_next_dir);
        // The previous and next folder arrows replace the tabs, so they are only visible while the
        // tabs are hidden.
        prevDirItem.setVisible(App.hideTabs);
        nextDirItem.setVisible(App.hideTabs);
        if (currentFragment != null) {
            ((FolderPagerFragment) currentFragment).updateNavigationArrows();
        }

        // The search view comes from the menu's action view and is tied to this activity's
        // searchable configuration.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Search options are shown only while the search view is open, which covers a menu rebuilt
        // during an active search.
        UiUtils.setSearchItemsVisible(menu, !searchView.isIconified());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String query) {
                // With immediate search on, each keystroke filters the list; otherwise only submit
                // does. An empty query is applied in both modes, so clearing the field resets the
                // filter.
                if (App.searchImmediate || query.isEmpty()) {
                    // Case is folded only when both case-sensitive and regular expression search
                    // are off. For example "Note" is passed as "note" then, and left as typed when
                    // either option is on.
                    if (!App.searchCaseSensitive && !App.searchUseRegexp) query = query.toLowerCase();
                    // Filtering is skipped while the app is not ready.
                    if (!MainActivity.this.app.isNotReady()) {
                        currentFragment.setFilter(query);
                    }
                }
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String query) {
                if (!App.searchCaseSensitive && !App.searchUseRegexp) query = query.toLowerCase();
                currentFragment.setFilter(query);
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public final boolean onMenuItemActionExpand(MenuItem item) {
                // Empty query on search view open
                searchView.setQuery("", false);
                // The FAB is hidden for the whole search session and restored from fabVisibility
                // on collapse.
                fab.setVisibility(View.INVISIBLE);

                // All regular items are hidden and the search options shown; the tabs toggle stays
                // pinned to the toolbar and the search item hides, as the open search field takes
                // its place.
                UiUtils.setMenuItemsVisible(menu, false);
                UiUtils.setSearchItemsVisible(menu, true);
                hideTabsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchItem.setVisible(false);

                return true; // Return true to expand action view
            }

            @Override
            public final boolean onMenuItemActionCollapse(MenuItem item) {

                // On collapse the FAB returns to its saved visibility, the regular items come back
                // and the whole options menu is rebuilt, so onCreateOptionsMenu recomputes icons
                // and visibilities.
                fab.setVisibility(fabVisibility);

                UiUtils.setMenuItemsVisible(menu, true);
                UiUtils.setSearchItemsVisible(menu, false);

                // Invalidate options menu
                invalidateOptionsMenu();

                return true;  // Return true to collapse action view
            }
        });

        // Hide search if there is no fragment or the restore fragment is shown
        if (currentFragment != null &&
                !(currentFragment instanceof RestoreFragment)) searchItem.setVisible(true);
        else searchItem.setVisible(false);

        // Menu icons are tinted after every item is configured, so later visibility changes do not
        // need another tint pass.
        ThemeHelper.tintMenuIcons(this, menu, null);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // While the app is not ready, every options item, including ones the base class would
        // handle, only shows the permissions message and reports the event as handled.
        if (app.isNotReady()) {
            UiUtils.showMessage(this, getString(R.string.permissions_error_title), 0);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_hide_tabs:
                // XOR with true flips the flag, false to true and back. The new value is saved
                // under "hideTabs" so it survives restarts.
                App.hideTabs ^= true;
                app.prefs.edit().putBoolean("hideTabs", App.hideTabs).apply();
                updateTabsVisibility();
                return true;

            case R.id.action_next_dir:
                if (currentFragment != null) {
                    // The fragment moves one page forward; the previous folder arrow moves one
                    // page back.
                    currentFragment.movePage(1);
                }
                return true;

            case R.id.action_prev_dir:
                if (currentFragment != null) {
                    currentFragment.movePage(-1);
                }
                return true;

            case R.id.action_search_caseSensitive:
            case R.id.action_search_fileName_only:
            case R.id.action_search_immediate:
            case R.id.action_search_useRegExp:
                // All four search options share one handler that toggles the chosen option and
                // uses the search view.
                UiUtils.toggleSearchOption(app, item, searchView);
                return true;

            case R.id.action_sync:
                // Manual sync request; the same call is made by pull-to-refresh.
                SyncWorker2.startSyncWork(app, this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true for handled rows and false for unknown ids. Rows that reach the end of the
     * switch schedule a drawer refresh and close the drawer; group headers return early to keep it
     * open.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_notes:
                switchLayout(R.layout.activity_main);
                break;
            case R.id.action_restore:
                switchLayout(R.layout.activity_main_restore);
                break;
            case R.id.action_trash:
                switchLayout(R.layout.activity_main_trash);
                break;
            case R.id.action_lock:
                // Clearing the keys locks protected notes again, and refreshFileList updates both
                // the list and the lock, bookmark and recent items in the drawer.
                FileCrypto.clearKeys();
                refreshFileList();
                break;
            case R.id.action_lock_open:
                UiUtils.showPasswordDialog(this, R.string.enter_password, 0, new PasswordListener(this));
                break;
            case R.id.action_settings:
                // Settings and About are both shown by SecondActivity, chosen by the intent
                // action.
                startActivity(new Intent(this, SecondActivity.class).setAction("ShowSettings"));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, SecondActivity.class).setAction("ShowAbout"));
                break;
            case R.id.action_exit:
                finish();
                break;
            // The group headers expand or collapse their group and keep the drawer open.
            case R.id.recent:
                toggleRecent(true);
                return true;
            case R.id.bookmarks:
                toggleBookmarks(true);
                return true;
            case R.id.labels:
                toggleLabels(true);
                return true;
            case R.id.queries:
                toggleQueries(true);
                return true;
            // Recent files and bookmarks carry their path below the db folder as the intent action.
            case R.id.grp_recent:
                // findByPath may return null or a deleted note; onFileSelected then shows a
                // message and rebuilds the recent group, so stale entries drop out.
                onFileSelected(FileUtils.findByPath(app.dbFolder, item.getIntent().getAction()));
                break;
            case R.id.grp_bookmarks: {
                Note note = FileUtils.findByPath(app.dbFolder, item.getIntent().getAction());
                // A bookmark whose file is gone only shows a message; the bookmark itself is kept.
                if (note == null || !note.exists()) {
                    UiUtils.showMessage(this, getString(R.string.file_does_not_exists), 0);
                } else {
                    BookmarksFragment.openBookmark(this, app, note);
                }
                break;
            }
            // A saved query is run as a search in the current list.
            case R.id.grp_queries:
                // The action view is expanded before the query is set, because the expand listener
                // clears the query; in the opposite order the saved query would be wiped. Setting
                // it with submit true runs onQueryTextSubmit, which applies the filter.
                if (searchItem != null && currentFragment != null) {
                    searchItem.expandActionView();
                    searchView.setQuery(item.getIntent().getAction(), true);
                }
                break;
            case R.id.addBookmark:
                // The new bookmark is offered for the folder the app currently shows.
                BookmarksFragment.showAddBookmarkDialog(this, app, app.getCurrentDir());
                break;
            case R.id.addQuery:
                UiUtils.showInputDialog(this, R.string.add_query, "", new AddQueryListener(app, this));
                break;
            case R.id.addLabel:
                // A label added here reports back through MainActivityCallback.
                LabelsFragment.showAddLabelDialog(this, true, new MainActivityCallback(this));
                break;
            default:
                // Returning false tells the drawer the row was not handled.
                return false;
        }
        // Lock and a missing recent note change the menu during the tap.
        postMenuRefresh();
        // The drawer closes after the refresh is posted, so the refresh runs once the tap is
        // finished.
        drawerLayout.close();
        return true;
    }

    /**
     * Replaces the container's content with another screen layout. Asking for the layout already
     * shown does nothing; any exception is printed and swallowed, by which time App.mainLayoutRes
     * may already hold the new id.
     */
    public final void switchLayout(int layoutID) {
        try {
            if (app.mainLayoutRes != layoutID) {
                app.mainLayoutRes = layoutID;
                // The old views are dropped before the new layout is inflated into the same
                // container.
                container.removeAllViewsInLayout();

                // Clean up FolderPagerFragment if we are moving to different layout
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                try {
                    if (currentFragment != null) {
                        // The old list fragment is removed and the reference cleared, so nothing
                        // routes to it until the new screen reports its own fragment through
                        // onFolderOpened.
                        ft.remove((Fragment) currentFragment);
                    }
                    currentFragment = null;
                } finally {
                    // The transaction is committed in finally, so it is committed even when the
                    // removal throws.
                    ft.commit();
                }

                // Inflate new layout
                getLayoutInflater().inflate(app.mainLayoutRes, container);
                // Wires pull-to-refresh, title and FAB for the views just inflated.
                updateViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the small transparent buttons used as action views on drawer rows, tinted with
     * colorOnBackground to match the drawer text.
     */
    public final ImageButton createIconButton(int drawableRes, int contentDescription) {
        int tintColorInt = ThemeHelper.resolveColorAttr(this, R.attr.colorOnBackground);
        ImageButton iconButton = new ImageButton(this);
        iconButton.setImageResource(drawableRes);
        iconButton.setContentDescription(getString(contentDescription));

        // Horizontal padding is kept while vertical padding is zeroed, so the button fits a
        // navigation menu row.
        int paddingLeft = iconButton.getPaddingLeft();
        int paddingRight = iconButton.getPaddingRight();
        iconButton.setBackgroundColor(Color.TRANSPARENT);
        iconButton.setPadding(paddingLeft, 0, paddingRight, 0);
        // The tint goes on the drawable set just before, so the icon has the theme color whatever
        // color the resource has.
        iconButton.getDrawable().setTint(tintColorInt);
        return iconButton;
    }

    /**
     * Wires the parts of the current screen layout that exist; it runs after every inflate and is
     * safe on layouts without a swipe layout or a fragment.
     */
    public final void updateViews() {
        // Setup pull-to-refresh
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeRefreshLayout);
        if (swipeLayout != null) {
            // The swipe layout is first enabled with a sync refresh action and then disabled again
            // when the user turned swipe off, so the setting always wins.
            swipeLayout.setEnabled(true);
            swipeLayout.setOnRefreshListener(() -> SyncWorker2.startSyncWork(app, this));
            if (App.disableSwipe) {
                swipeLayout.setEnabled(false);
            }
        }
        if (currentFragment != null) {
            // The title comes from the fragment once one is attached; before that it stays
            // unchanged.
            setTitle(((FolderPagerFragment) currentFragment).buildTitle());
        }
        updateFloatingButton();
    }

    /**
     * Rebuilds the bookmarks group from stored entries. The group is removed first, so repeated
     * calls never duplicate rows. Orders 200, 210 and 230 keep the header first, entries next and
     * the add row last.
     */
    public final void rebuildBookmarksMenu() {
        Menu menuNav = navigationView.getMenu();
        menuNav.removeGroup(R.id.grp_bookmarks);
        // With display_bookmarks off the group stays removed, header included.
        if (!app.prefs.getBoolean("display_bookmarks", true)) {
            return;
        }

        MenuItem bookmarksMenu = menuNav
                .add(R.id.grp_bookmarks, R.id.bookmarks, 200, R.string.bookmarks);
        ImageButton editButton = createIconButton(R.drawable.ic_edit, R.string.edit);
        // The header's edit button is handled by ViewClickHandler with mode 1.
        editButton.setOnClickListener(new ViewClickHandler(this, 1));
        bookmarksMenu.setActionView(editButton);

        // Each loaded entry has a path and a title; the two key strings are passed on to
        // BookmarkEntry.loadList.
        ArrayList<BookmarkEntry> bookmarks = BookmarkEntry.loadList(app, "bt", "b");
        for (int index = 0; index < bookmarks.size(); ++index) {

            String bookmarkValue = bookmarks.get(index).path;
            // Doesn't show protected files as bookmarks if user not entered locking password
            if (FileCrypto.isLocked() && bookmarkValue.endsWith(".locked")) {
                continue;
            }

            // Bookmark label
            String labelValue = bookmarks.get(index).title;
            // An empty title falls back to a display name built from the path.
            if (labelValue.isEmpty()) {
                labelValue = BookmarkEntry.displayName(MainActivity.this, bookmarkValue);
            }
            // The path is stored as the intent action; onNavigationItemSelected reads it back for
            // rows with id grp_bookmarks, the id every entry shares.
            Intent myIntent = new Intent(bookmarkValue);
            // Adding bookmark to Menu
            menuNav.add(
                    R.id.grp_bookmarks,
                    R.id.grp_bookmarks,
                    210,
                    labelValue
            ).setIcon(R.drawable.ic_bookmark).setIntent(myIntent);
        }

        menuNav.add(
                R.id.grp_bookmarks,
                R.id.addBookmark,
                230,
                R.string.add_bookmark
        ).setIcon(R.drawable.ic_add);

        // Applies the current expanded state to the new rows without flipping it or posting a
        // refresh.
        toggleBookmarks(false);
    }

    /**
     * Shows or hides the bookmarks rows; with true it first flips the expanded state and then
     * refreshes the drawer, with false it only reapplies the state.
     */
    public final void toggleBookmarks(boolean reverseGroupVisibility) {

        if (reverseGroupVisibility) { // Expand / Collapse of bookmarks group
            bookmarksExpanded = !bookmarksExpanded;
        }

        Menu menuNav = navigationView.getMenu();
        // The header belongs to the same group, so hiding the group hides the header too.
        menuNav.setGroupVisible(R.id.grp_bookmarks, bookmarksExpanded);

        int drawableRes = bookmarksExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        MenuItem bigBookmarks = menuNav.findItem(R.id.bookmarks); // Bookmarks title

        // The header is made visible again after the group call, so only the entries collapse. The
        // icon points up when expanded and down when collapsed.
        bigBookmarks.setIcon(drawableRes).setVisible(true);

        if (reverseGroupVisibility) { // Refresh menu only on Expand / Collapse actions
            postMenuRefresh();
        }
    }

    /**
     * Leaves the item checked exactly when checked is true; the first call always clears it first.
     */
    public final void setItemChecked(MenuItem item, boolean checked) {
        item.setChecked(false);
        if (checked) {
            item.setChecked(true);
        }
    }

    /**
     * Marks each label chip checked when its text is among the current tab's labels. It does
     * nothing unless labels are shown and their group is expanded, and with no fragment or no
     * labels every chip is unchecked.
     */
    public final void updateLabelChips() {
        if (!App.displayLabels || !labelsExpanded) {
            return;
        }
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.grp_labels);
        if (menuItem == null) {
            return;
        }
        ChipGroup chipGroup = (ChipGroup) menuItem.getActionView();
        if (chipGroup == null) {
            return;
        }

        ArrayList<String> labelValues = currentFragment == null ? null :
                ((FolderPagerFragment) currentFragment).getCurrentLabels();
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip chip = (Chip) chipGroup.getChildAt(i);
            chip.setChecked(labelValues != null && labelValues.contains(chip.getText()));
        }
    }

    /**
     * Rebuilds the saved-queries group the same way as bookmarks, with orders 300, 310 and 330,
     * and gated by display_queries.
     */
    public final void rebuildQueriesMenu() {
        Menu menuNav = navigationView.getMenu();
        menuNav.removeGroup(R.id.grp_queries);
        if (!app.prefs.getBoolean("display_queries", true)) {
            return;
        }

        MenuItem queriesMenu = menuNav.add(R.id.grp_queries, R.id.queries, 300, R.string.queries);
        ImageButton editQueries = createIconButton(R.drawable.ic_edit, R.string.edit);
        // The header's edit button is handled by DispatchClickListener with mode 1.
        editQueries.setOnClickListener(new DispatchClickListener(this, 1));
        queriesMenu.setActionView(editQueries);

        ArrayList<BookmarkEntry> queries = BookmarkEntry.loadList(app, "qt", "q");
        for (int index = 0; index < queries.size(); ++index) {

            String queryValue = queries.get(index).path;

            String labelValue = queries.get(index).title;
            // An untitled query shows its own text as the row title.
            if (labelValue.isEmpty()) {
                labelValue = queryValue;
            }
            // The query text travels as the intent action; the grp_queries case runs it as a
            // search.
            Intent myIntent = new Intent(queryValue);
            menuNav.add(R.id.grp_queries, R.id.grp_queries, 310, labelValue)
                    .setIcon(R.drawable.ic_search).setIntent(myIntent);
        }

        menuNav.add(R.id.grp_queries, R.id.addQuery, 330, R.string.add_query)
                .setIcon(R.drawable.ic_add);
        toggleQueries(false);
    }

    /**
     * Same rules as toggleBookmarks for the queries group: flip and refresh only when asked, and
     * the header stays visible after the group call.
     */
    public final void toggleQueries(boolean reverseGroupVisibility) {
        if (reverseGroupVisibility) {
            queriesExpanded = !queriesExpanded;
        }

        Menu menuNav = navigationView.getMenu();
        menuNav.setGroupVisible(R.id.grp_queries, queriesExpanded);

        int drawableRes = queriesExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        menuNav.findItem(R.id.queries).setIcon(drawableRes).setVisible(true);

        if (reverseGroupVisibility) {
            postMenuRefresh();
        }
    }

    /**
     * Rebuilds the labels group, with orders 250, 260 and 280, when App.displayLabels is on. The
     * label chips sit in a single row, and only when the app has at least one label.
     */
    public final void rebuildLabelsMenu() {
        Menu menuNav = navigationView.getMenu();
        menuNav.removeGroup(R.id.grp_labels);
        if (!App.displayLabels) {
            return;
        }

        MenuItem labelsMenu = menuNav
                .add(R.id.grp_labels, R.id.labels, 250, R.string.labels);
        ImageButton editButton = createIconButton(R.drawable.ic_edit, R.string.edit);
        // The header's edit button is handled by MainClickListener with mode 1.
        editButton.setOnClickListener(new MainClickListener(this, 1));
        labelsMenu.setActionView(editButton);

        // Chip group not appears on menu without creation of MenuItem
        if (app.labels.size() > 0) {
            // Every chip toggles its label on the current tab only, not on other tabs.
            ChipGroup cg = new ChipGroup(this, null);
            for (String s : app.labels) {
                Chip chip = new Chip(this, null);
                chip.setText(s);
                chip.setCheckable(true);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (currentFragment == null) {
                            return; // If we cant obtain current fragment
                        }
                        String label = chip.getText().toString();
                        FolderPagerFragment folderFragment = (FolderPagerFragment) currentFragment;
                        ArrayList<String> labelValues = folderFragment.getCurrentLabels();
                        // A label already set on the current tab is removed, otherwise it is
                        // added.
                        if (labelValues != null && labelValues.contains(label)) {
                            // Remove label from the current tab
                            int currentItem = folderFragment.viewPager.getCurrentItem();
                            ArrayList<String> tabLabels = folderFragment.getLabelsAt(currentItem);
                            if (tabLabels != null) {
                                tabLabels.remove(label);
                                // An emptied list is replaced by null, the same value a tab
                                // without labels holds, so code that checks for null labels treats
                                // the tab as unfiltered.
                                if (tabLabels.isEmpty()) {
                                    folderFragment.tabLabels.set(currentItem, null);
                                }
                                folderFragment.refreshCurrentTab();
                            }
                        } else {
                            // Add label to the current tab
                            int currentItem = folderFragment.viewPager.getCurrentItem();
                            // Pads the per-tab list with nulls so the current index is valid. For
                            // example with size 1 and current item 2, two nulls are added, giving
                            // size 3.
                            while (folderFragment.tabLabels.size() <= currentItem) {
                                folderFragment.tabLabels.add(null);
                            }
                            ArrayList<String> tabLabels = folderFragment.getLabelsAt(currentItem);
                            if (tabLabels == null) {
                                tabLabels = new ArrayList<>();
                                folderFragment.tabLabels.set(currentItem, tabLabels);
                            }
                            tabLabels.add(label);
                            folderFragment.refreshCurrentTab();
                        }
                        // After a chip tap the drawer closes, the chips are resynced and the title
                        // rebuilt to show the new filter.
                        drawerLayout.close();
                        updateLabelChips();
                        if (currentFragment != null) {
                            setTitle(((FolderPagerFragment) currentFragment).buildTitle());
                        }
                    }
                });
                cg.addView(chip);
            }

            MenuItem labelGroupMenu =
                    menuNav.add(R.id.grp_labels, R.id.grp_labels, 260, "");
            // The chip row is disabled so only the chips react to taps, not the row itself.
            labelGroupMenu.setEnabled(false);
            labelGroupMenu.setActionView(cg);
        }

        menuNav.add(R.id.grp_labels, R.id.addLabel, 280, R.string.add_label)
                .setIcon(R.drawable.ic_add);
        toggleLabels(false);
    }

    /**
     * Same flip and refresh rules as the other toggles; additionally the chips are synced to the
     * current tab whenever the group is expanded.
     */
    public final void toggleLabels(boolean reverseGroupVisibility) {

        if (reverseGroupVisibility) { // Expand / Collapse of labels group
            labelsExpanded = !labelsExpanded;
        }

        Menu menuNav = navigationView.getMenu();
        menuNav.setGroupVisible(R.id.grp_labels, labelsExpanded);

        int drawableRes = labelsExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        MenuItem bigLabels = menuNav.findItem(R.id.labels); // Labels title

        bigLabels.setIcon(drawableRes).setVisible(true);

        // Sync chip states with labels of the current tab after expanding
        if (labelsExpanded) {
            updateLabelChips();
        }

        if (reverseGroupVisibility) { // Refresh menu only on Expand / Collapse actions
            postMenuRefresh();
        }
    }

    /**
     * Posts a full redraw of the drawer menu to the main thread's queue, so it runs after the
     * current tap is handled.
     */
    public final void postMenuRefresh() {
        final Menu menu = navigationView.getMenu();
        final Handler handler = new Handler();

        // Refresh menu after main thread UI settles down
        // (the drawer drops menu changes made during a row tap, except for checkable rows)
        handler.post(() -> ((MenuBuilder) menu).onItemsChanged(true));
    }

    /**
     * Rebuilds the recent group with orders 150 and 151, gated by display_recent. recentCount is
     * read from the string preference first, so the load here and later saves use the new count.
     */
    public final void rebuildRecentMenu() {
        Menu menuNav = navigationView.getMenu();
        recentCount = Integer.parseInt(app.prefs.getString("recent_count", "3"));
        menuNav.removeGroup(R.id.grp_recent);
        if (!app.prefs.getBoolean("display_recent", true)) {
            return;
        }
        MenuItem titleMenuItem = menuNav.add(R.id.grp_recent, R.id.recent, 150, R.string.recent);
        ImageButton clearBtn = createIconButton(R.drawable.ic_clear, R.string.clear);
        // The header's clear button is handled by MultiActionClickListener with mode 1.
        clearBtn.setOnClickListener(new MultiActionClickListener(this, 1));
        titleMenuItem.setActionView(clearBtn);

        boolean zeroRecentFiles = true;
        ArrayList<String> recentEntries = loadRecentList(app);
        if (recentEntries.size() > 0) {
            // Locked entries are skipped but still use up a slot. For example with recentCount 3
            // and the first entry locked, only two rows are shown.
            for (int i = 0; i < recentCount && i < recentEntries.size(); ++i) {
                String recentValue = recentEntries.get(i);
                // Doesn't show protected files as recents if user not entered locking password
                if (FileCrypto.isLocked() && recentValue.endsWith(".locked")) {
                    continue;
                }
                String labelValue = BookmarkEntry.displayName(MainActivity.this, recentValue);
                Intent myIntent = new Intent(recentValue);

                // Add new menu item to group
                MenuItem newMenuItem = menuNav
                        .add(R.id.grp_recent, R.id.grp_recent, 151, labelValue)
                        .setIcon(R.drawable.ic_recent_files).setIntent(myIntent);

                ImageButton clearChildButton = createIconButton(R.drawable.ic_clear, R.string.clear);
                // Each row gets its own clear button, handed the row so it can remove that entry.
                clearChildButton.setOnClickListener(new RemoveShortcutListener(this, newMenuItem));
                newMenuItem.setActionView(clearChildButton);
                zeroRecentFiles = false;
            }
        }
        // When nothing was added, from an empty list or only locked entries, a disabled
        // placeholder row is shown instead.
        if (zeroRecentFiles) {
            menuNav.add(R.id.grp_recent, Menu.NONE, 151, R.string.no_files)
                    .setEnabled(false);
        }

        toggleRecent(false);
    }

    public final void toggleRecent(boolean reverseGroupVisibility) {

        if (reverseGroupVisibility) {
            recentExpanded = !recentExpanded;
        }

        Menu menuNav = navigationView.getMenu();
        menuNav.setGroupVisible(R.id.grp_recent, recentExpanded);

        int drawableRes = recentExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        menuNav.findItem(R.id.recent).setIcon(drawableRes).setVisible(true);

        if (reverseGroupVisibility) {
            postMenuRefresh();
        }
    }

    /**
     * Updates the lock rows and the file-dependent drawer groups after a lock, unlock or settings
     * change. Exactly one of lock and unlock is visible when a password is set: lock while keys
     * are open, unlock while locked; with no password neither shows.
     */
    public final void refreshNavigation() {
        Menu navMenu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();

        // Show or hide password lock on preference change
        boolean isPasswordSet = !app.encryptedPassword.isEmpty();
        navMenu.findItem(R.id.action_lock).setVisible(isPasswordSet && !FileCrypto.isLocked());
        navMenu.findItem(R.id.action_lock_open).setVisible(isPasswordSet && FileCrypto.isLocked());

        // Refresh views
        if (currentFragment != null) {
            ((FolderPagerFragment) currentFragment).removeHiddenFiles();
        }
        // The bookmark and recent groups are rebuilt because their visible entries depend on the
        // lock state.
        rebuildBookmarksMenu();

        // With tabs hidden the title is the only place the current folder shows, so it is rebuilt
        // here.
        if (App.hideTabs && currentFragment != null) {
            setTitle(((FolderPagerFragment) currentFragment).buildTitle());
        }
        rebuildRecentMenu();
    }

    /**
     * The FAB is visible only when the hideFloatingButton preference is off, a fragment is
     * attached and that fragment asks for it; otherwise it is invisible, not gone. The result is
     * kept in fabVisibility.
     */
    public final void updateFloatingButton() {
        if (!app.prefs.getBoolean("hideFloatingButton", false) && currentFragment != null) {
            fabVisibility = currentFragment.showsFloatingButton() ? View.VISIBLE : View.INVISIBLE;
        } else {
            fabVisibility = View.INVISIBLE;
        }
        fab.setVisibility(fabVisibility);
    }

    /**
     * Applies App.hideTabs to the tab strip. The toggle item and the title are updated only when
     * the visibility actually changes; the arrow items may still be null before the options menu
     * exists.
     */
    public final void updateTabsVisibility() {
        // Switch visibility of tabs.
        int visibility = App.hideTabs ? View.GONE : View.VISIBLE;
        if (tabLayout.getVisibility() != visibility) {
            tabLayout.setVisibility(visibility);

            int iconId = App.hideTabs ? R.drawable.ic_down : R.drawable.ic_up;
            if (hideTabsItem != null) {
                hideTabsItem.setIcon(iconId);
                int titleId = App.hideTabs ?
                        R.string.show_tabs : R.string.hide_tabs;
                hideTabsItem.setTitle(titleId);
            }
            if (currentFragment != null) {
                setTitle(((FolderPagerFragment) currentFragment).buildTitle());
            }
        }
        if (prevDirItem != null && nextDirItem != null) {
            prevDirItem.setVisible(App.hideTabs);
            nextDirItem.setVisible(App.hideTabs);
        }
    }

    /**
     * Sets the icon of the first tab, if the tab strip has one.
     */
    public final void setFirstTabIcon(int iconId) {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setIcon(iconId);
        }
    }

    /** Lists the current folder again, e.g. after notes were locked or unlocked. */
    public final void refreshFileList() {
        // Without a fragment only the drawer is refreshed.
        if (currentFragment != null) {
            ((FolderPagerFragment) currentFragment).refreshCurrentTab();
        }
        // The lock items, bookmarks and recent files depend on the lock state and on the files.
        refreshNavigation();
    }

    /**
     * Called by the fragment when its folder view is ready; from then on searches, filters and
     * titles go to it.
     */
    @Override
    public final void onFolderOpened(SelectionActions currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * The title shows the fragment's title when both a fragment and a folder exist, otherwise the
     * app title. The label chips follow the new folder's labels.
     */
    @Override
    public final void onFolderChanged(Note f) {
        if (currentFragment != null && f != null) {
            setTitle(((FolderPagerFragment) currentFragment).buildTitle());
        } else {
            setTitle(R.string.app_title);
        }
        updateLabelChips();
    }

    /**
     * Opens a tapped file by type, checked in order: text notes, locked notes while keys are
     * locked, images, videos, then any other app. A null or missing file only rebuilds the recent
     * group and shows a message.
     */
    @Override
    public final void onFileSelected(Note f) {
        if (f == null || !f.exists()) {
            rebuildRecentMenu();
            UiUtils.showMessage(this, getString(R.string.file_does_not_exists), 0);
        } else {
            if (searchView != null) {
                searchView.clearFocus();
            }
            // Files become recent only from the notes screen, not from restore or trash.
            if (app.mainLayoutRes == R.layout.activity_main) {
                addRecent(app, f);
            }
            // The extension is lowercased with Locale.ROOT, so for example "JPG" becomes "jpg"
            // whatever the device language is.
            String extension = FileCrypto.splitName(f.getName(), f.isDirectory())[1].toLowerCase(Locale.ROOT);
            if (App.isTextFile(f)) {
                // The fragment's filter query is passed along, and the note opens read-only when
                // the fragment does not open notes for editing.
                app.openNote(this,
                        f, ((FolderPagerFragment) currentFragment).filterQuery,
                        !currentFragment.opensNotesEditable());
            } else if (App.isLocked(f) && FileCrypto.isLocked()) {
                UiUtils.showPasswordDialog(this, R.string.enter_password, 0, new PasswordListener(this));
            } else if (FileUtils.isImageExtension(extension)) {
                Intent intent = new Intent(this, PhotoViewActivity.class);
                intent.setData(NotepadContentProvider.buildUri(this, f));
                startActivity(intent);
            } else if (FileUtils.isVideoExtension(extension)) {
                Intent intent = new Intent(this, VideoViewActivity.class);
                intent.setData(NotepadContentProvider.buildUri(this, f));
                startActivity(intent);
            } else {
                App.openExternally(this, f);
            }
        }
    }

    /**
     * Starts a new note in the folder the fragment shows; a missing folder only shows a message.
     */
    @Override
    public final void addNote() {
        Note folder = ((FolderPagerFragment) currentFragment).currentFile;
        if (folder == null || !folder.exists()) {
            UiUtils.showMessage(this, getString(R.string.directory_does_not_exists), 0);
        } else {
            // Nothing is opened when checkAccessDenied returns true.
            if (FileCrypto.checkAccessDenied(this, folder)) return;
            Intent intent = new Intent(this, SecondActivity.class);
            // Adding a note opens SecondActivity with the "NewNote" action.
            intent.setAction("NewNote");
            startActivity(intent);
        }
    }

    /**
     * Moves a note to the front of the recent list. For example [a, b, c] with b opened becomes
     * [b, a, c], and a new d gives [d, a, b, c], which the save trims to recentCount. With a null
     * note the list is only reloaded and saved, which drops entries whose files are gone.
     */
    public static void addRecent(App app, Note note) {
        // Make sure that recent is on
        if (!app.prefs.getBoolean("display_recent", true)) {
            return;
        }
        ArrayList<String> recentList = loadRecentList(app);
        if (note != null) {
            // Entries are stored relative to the db folder, matching how findByPath reads them
            // back.
            String recentEntry = FileUtils.getRelativePath(note, app.dbFolder);
            recentList.remove(recentEntry); // It's okay to remove nonexistent value
            recentList.add(0, recentEntry);
        }
        saveRecentList(app, recentList);
    }

    /**
     * Writes keys r0 to r(recentCount - 1) and removes unused ones, plus r(recentCount). For
     * example with recentCount 3 and four entries, r0 to r2 get the first three and r3 is removed,
     * so a lowered count does not leave its first surplus key behind.
     */
    public static void saveRecentList(App app, ArrayList<String> recentList) {
        for (int index = 0; index < recentCount; ++index) {
            if (index < recentList.size()) {
                app.prefs.edit().putString("r" + index, recentList.get(index)).apply();
            } else {
                app.prefs.edit().remove("r" + index).apply();
            }
        }
        app.prefs.edit().remove("r" + recentCount).apply();
    }

    /**
     * Reads keys from r0 upward and stops at the first empty one. Entries whose file is missing or
     * is a folder are skipped without stopping: with r0 valid, r1 deleted and r2 valid, the result
     * is [r0, r2].
     */
    public static ArrayList<String> loadRecentList(App app) {
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < recentCount; ++index) {
            String recentFileStr = app.prefs.getString("r" + index, "");
            if (!recentFileStr.isEmpty()) {
                Note note = FileUtils.findByPath(app.dbFolder, recentFileStr);
                if (note != null && note.exists() && !note.isDirectory()) {
                    result.add(recentFileStr);
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Only request code 101 on Android 11 or later is handled here, and only once storage
     * permission is actually granted; the default backup folder is then created and reread.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (app.hasStoragePermission()) {
                app.backupPathPending = app.createDefaultBackupFolder();
                app.refreshBackupFolder(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same backup folder setup as onActivityResult runs when the first permission in a request
     * 101 is granted.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        if (requestCode == 101 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (app.hasStoragePermission()) {
                app.backupPathPending = app.createDefaultBackupFolder();
                app.refreshBackupFolder(null);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back handling goes through these steps in order: close the drawer, return from restore or
     * trash to the notes screen, clear an active label filter, move one page back. Only when none
     * applies, or movePage(-1) returns false, does the default back action run.
     */
    @Override
    public final void onBackPressed() {
        if (drawerLayout.isOpen()) {
            drawerLayout.close();
        } else if (app.mainLayoutRes != R.layout.activity_main) {
            switchLayout(R.layout.activity_main);
            MenuItem item = navigationView.getMenu().findItem(R.id.action_notes);
            item.setChecked(true);
            if (currentFragment != null) {
                ((FolderPagerFragment) currentFragment).refreshCurrentTab();
            }
        } else if (currentFragment != null && ((FolderPagerFragment) currentFragment).getCurrentLabels() != null) {
            ((FolderPagerFragment) currentFragment).clearLabels();
            setTitle(((FolderPagerFragment) currentFragment).buildTitle());
            // An expanded labels group is collapsed with a refresh once the filter is cleared.
            if (labelsExpanded) toggleLabels(true);
        } else if (currentFragment == null || !currentFragment.movePage(-1)) {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Every title change also becomes the task label, keeping the recent-apps entry in step with
     * the title.
     */
    @Override
    public final void setTitle(CharSequence title) {
        super.setTitle(title);
        ThemeHelper.setTaskLabel(this, title);
    }

    @Override
    public final void recreate() {
        // From Android 7.0 the base recreate runs directly; on older versions it is posted as
        // MainActivityTask with mode 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.recreate();
        } else {
            new Handler().post(new MainActivityTask(this, 0));
        }
    }

    /**
     * Lets other classes call the base recreate directly, skipping the version check in the
     * override.
     */
    public static void superRecreate(MainActivity activity) {
        activity.callSuperRecreate();
    }

    private void callSuperRecreate() {
        super.recreate();
    }

    /**
     * Chooses one of three paths: a changed theme, a pending restart, or the normal refresh of
     * settings, sync, drawer and review.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // When the theme changed, a pending restart is dropped, so the activity is not recreated a
        // second time.
        if (ThemeHelper.recreateIfChanged(this, popupTheme, darkThemeEnabled, themeVariant)) {
            app.needsRestart = false; // Don't recreate if theme was changed
        } else if (app.needsRestart) {
            app.needsRestart = false;
            recreate();
        } else {
            if (App.disableSwipe) {
                // Refresh pull-to-refresh visibility
                SwipeRefreshLayout swipeLayout =
                        findViewById(R.id.swipeRefreshLayout);
                if (swipeLayout != null) {
                    swipeLayout.setEnabled(false);
                }
            }
            // The labels preference is read into App.displayLabels before the labels group is
            // rebuilt, so the rebuild sees the current value.
            App.displayLabels = app.prefs.getBoolean("display_labels", true);

            // Update preferences.
            app.reloadSettings();
            app.refreshDbFolder(null, false);
            app.refreshBackupFolder(null);
            App.scheduleAutoBackup(app, false);
            app.applyLocale(this, null);
            App.checkPermissions(this, false);

            // After an account change all WorkManager work is cancelled and periodic sync
            // rescheduled if enabled; the flag is cleared so this runs once per change.
            if (SyncWorker2.accountChanged) {
                // Cancel scheduled work before rescheduling
                WorkManager.getInstance(this.app).cancelAllWork();
                if (SyncWorker2.notesSyncEnabled || SyncWorker2.backupSyncEnabled) {
                    SyncWorker2.schedulePeriodicSync(this.app);
                }
                SyncWorker2.accountChanged = false;
            } else if (SyncWorker2.notesSyncEnabled || SyncWorker2.backupSyncEnabled) {
                // Schedule sync if no work is running or enqueued
                ListenableFuture<List<WorkInfo>> statusesByTag =
                        WorkManager.getInstance(this.app).getWorkInfosByTag("PeriodicSyncWorker");

                boolean syncExists = false;
                try {
                    // get() waits for the result of the tag query; periodic sync is scheduled only
                    // when no work with that tag is running or enqueued, so resuming never
                    // duplicates it. Errors are printed and skip scheduling.
                    List<WorkInfo> workStatuses = statusesByTag.get();
                    for (WorkInfo stat : workStatuses) {
                        WorkInfo.State s = stat.getState();
                        if (s == WorkInfo.State.RUNNING || s == WorkInfo.State.ENQUEUED) {
                            syncExists = true;
                        }
                    }
                    if (!syncExists) {
                        SyncWorker2.schedulePeriodicSync(this.app);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Menu menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
            // Drawer titles are set again after the locale is applied, so a changed language shows
            // at once; the video and exit rows also follow their preferences.
            menu.findItem(R.id.action_notes).setTitle(R.string.app_title);
            menu.findItem(R.id.action_restore).setTitle(R.string.backup_and_restore);
            menu.findItem(R.id.action_trash).setTitle(R.string.trash);
            menu.findItem(R.id.action_lock).setTitle(R.string.action_lock);
            menu.findItem(R.id.action_lock_open).setTitle(R.string.action_lock_open);
            menu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
            MenuItem videoInstructionsItem = menu.findItem(R.id.action_video_instructions);
            videoInstructionsItem.setTitle(R.string.video_instructions);
            videoInstructionsItem.setVisible(app.prefs.getBoolean("display_menu_video", true));
            menu.findItem(R.id.action_about).setTitle(R.string.action_about);
            MenuItem exitItem = menu.findItem(R.id.action_exit);
            exitItem.setTitle(R.string.exit);
            exitItem.setVisible(app.prefs.getBoolean("display_menu_exit", true));

            // The drawer groups are only rebuilt when the app is ready; otherwise the permissions
            // message is shown.
            if (app.isNotReady()) {
                UiUtils.showMessage(this,
                        getString(R.string.permissions_error_title), 0);
            } else {
                rebuildBookmarksMenu();
                rebuildLabelsMenu();
                rebuildQueriesMenu();
                rebuildRecentMenu();
            }

            // A fragment with no current folder while the app is ready makes the activity recreate
            // itself; otherwise the FAB, drawer and tabs are refreshed.
            if (!app.isNotReady() && currentFragment != null &&
                    ((FolderPagerFragment) currentFragment).currentFile == null) {
                recreate();
            } else {
                updateFloatingButton();
                refreshNavigation();
                updateTabsVisibility();
            }
            // An open search keeps its option items visible after the refresh above.
            if (searchView != null && !searchView.isIconified()) {
                UiUtils.setSearchItemsVisible(optionsMenu, true);
            }
            // The review countdown drops by one on each resume while it is zero or more, and fires
            // only when it reaches zero. For example, 3 fires on the third resume. A negative
            // start never reaches zero. DefaultSettings.reviewRequested stops a second request in the same
            // process.
            if (!DefaultSettings.reviewRequested) {
                if (DefaultSettings.playServicesAvailable) {
                    if (DefaultSettings.reviewCountdown >= 0) DefaultSettings.reviewCountdown--;
                    if (DefaultSettings.reviewCountdown == 0) {
                        // Save time of the review request.
                        app.prefs.edit().putLong("LastReviewQuery", System.currentTimeMillis()).apply();
                        DefaultSettings.reviewRequested = true;
                        Context applicationContext = getApplicationContext();
                        // The application context is used when available, with the activity as
                        // fallback.
                        Context context = applicationContext == null ? this : applicationContext;
                        ReviewManager reviewManager = ReviewManagerFactory.create(context);
                        // Without the Play Store the request fails, and the listener then does
                        // nothing.
                        reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewAndMoveListener(reviewManager, this));
                    }
                }
            }
        }
    }
}
