package app.notepad.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.R;

import storage.Note;

/**
 * One page per entry in items. Each page is inflated from layoutId and holds a ListView.
 */
public final class NotePagerAdapter extends PagerAdapter {

    public int layoutId = 0;
    public ArrayList<Note> items;
    public FolderPagerFragment fragment;

    public NotePagerAdapter(FolderPagerFragment fragment, ArrayList<Note> items, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Required for updating the page */
    @Override
    public int getItemPosition(Object object) {
        // Returns POSITION_NONE for an object not found in items, otherwise its index.
        int index = this.items.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The first page always has an empty title.
        return (position == 0) ? "" : this.fragment.getTitleAt(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View layout = inflater.inflate(this.layoutId, null);

        ListView lv = layout.findViewById(R.id.listView);
        // Each page's list gets a distinct tag, e.g. "lv2" for position 2.
        lv.setTag("lv" + position);
        // The page is attached before the fragment sets it up. The returned layout is the page
        // key, and isViewFromObject() matches keys by identity.
        container.addView(layout);

        fragment.updateRoot();
        fragment.setEmptyView(layout, lv);
        fragment.refreshTab(position);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
