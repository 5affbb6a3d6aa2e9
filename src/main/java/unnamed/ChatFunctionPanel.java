/*
 * Shows the chat input's "more functions" icons as a paged grid, hidden at first. Each pager page
 * is a GridView of COLUMNS columns showing a pageSize slice of the icons and names lists.
 * PageAdapter turns a cell position into an index in those lists by adding page * pageSize. A tap
 * reports the page and that index to the listener, which is read at tap time, so it can be set
 * after construction. names must have an entry for each icon index.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "More functions" panel of the chat input (hidden at first): pages of COLUMNS x rows icon cells.
 * A tap reports the page and the item's index in the whole list.
 */
public class ChatFunctionPanel {
    public static final int COLUMNS = 4;
    public Context context;
    public View view;
    public ArrayList<Integer> icons;
    public List<String> names;
    public int pageSize;
    public OnFunctionClickListener onFunctionClickListener;

    public ChatFunctionPanel(Context context, int rows, ArrayList<Integer> icons, List<String> names) {
        this.context = context;
        this.icons = icons;
        this.names = names;
        // Cells per page; for example, 2 rows give 8 cells.
        pageSize = rows * COLUMNS;
        view = LayoutInflater.from(context).inflate(R.layout.layout_chat_function_panel, null);
        view.setVisibility(View.GONE);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vp_function);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Ceiling division, so a partly filled last page still counts: 10 icons with
                // pageSize 8 give (10 + 7) / 8 = 2 pages, and no icons give 0 pages.
                return (ChatFunctionPanel.this.icons.size() + pageSize - 1) / pageSize;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int page) {
                GridView gridView = new GridView(ChatFunctionPanel.this.context);
                gridView.setNumColumns(COLUMNS);
                gridView.setAdapter(new PageAdapter(page));
                // Start of this page's slice in the whole list. For example, page 1 with pageSize
                // 8 starts at 8, so its cell 3 reports index 11.
                final int firstIndex = page * pageSize;
                final int currentPage = page;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // A null listener means taps are ignored; the third argument is always
                        // false from here.
                        if (onFunctionClickListener != null) {
                            onFunctionClickListener.onFunctionClick(currentPage, firstIndex + position, false);
                        }
                    }
                });
                // The GridView is both added to the container and returned as the page key, which
                // isViewFromObject compares by identity and destroyItem removes.
                container.addView(gridView);
                return gridView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View v, Object object) {
                return v == object;
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setOnFunctionClickListener(OnFunctionClickListener listener) {
        this.onFunctionClickListener = listener;
    }

    public interface OnFunctionClickListener {
        void onFunctionClick(int page, int position, boolean selected);
    }

    /**
     * Cells of one page.
     */
    public class PageAdapter extends BaseAdapter {
        public int firstIndex;

        public PageAdapter(int page) {
            firstIndex = page * pageSize;
        }

        @Override
        public int getCount() {
            // The last page holds only what remains: 10 icons on page 1 of size 8 give min(8, 10 -
            // 8) = 2 cells.
            return Math.min(pageSize, icons.size() - firstIndex);
        }

        @Override
        public Object getItem(int position) {
            return icons.get(firstIndex + position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused; icon and name are set on every call, so no stale
            // content stays.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_function, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(icons.get(firstIndex + position));
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(names.get(firstIndex + position));
            return convertView;
        }
    }
}
