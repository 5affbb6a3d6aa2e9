/*
 * Builds the chat input's emoji panel, which starts hidden: a ViewPager whose first two pages are
 * fixed smile pages and whose later pages each show one sticker package read from the local
 * database, with a row of tab icons in the same order. Tabs and pages stay in step both ways,
 * because a tab click moves the pager and a page change marks only the matching tab selected.
 * Clicks inside the pages travel through the static SmileListenerHolder slot, which
 * setOnFaceClickListener fills, so the listener set last receives them.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eldanix.base.bean.QDEmots;
import com.eldanix.base.bean.QDEmotsPath;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.database.QDEmotsDao;
import com.eldanix.base.database.QDEmotsPathDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDSmileFragment;

import java.util.List;

/**
 * Emoji panel of the chat input (hidden at first): pages of built-in emoji, custom emoji and one
 * per sticker package, with a tab row to switch. Clicks of the pages reach OnFaceClickListener.
 */
public class ChatFacePanel {
    public Context context;
    public View view;
    public ViewPager viewPager;
    public LinearLayout tabLayout;
    public List<QDEmots> packages;
    public PagerAdapter pagerAdapter;

    public ChatFacePanel(Context context, FragmentManager fragmentManager) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_chat_face_panel, null);
        view.setVisibility(View.GONE);
        viewPager = (ViewPager) view.findViewById(R.id.vp_face);
        tabLayout = (LinearLayout) view.findViewById(R.id.ll_tabs);
        // The package list is read once here, and both getCount and the tab loop index into it, so
        // page or tab n from 2 up belongs to packages.get(n - 2).
        packages = QDDBHelper.query(QDEmots.class, "SELECT * FROM " + QDEmotsDao.TABLE + " ORDER BY rowid");
        pagerAdapter = new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                // The two fixed pages come before the packages, so with no packages stored the
                // pager still has two pages.
                return 2 + packages.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Pages 0 and 1 pass their own position as the page mode, while every package page
                // uses mode 2 with its package id and the file server address; for example,
                // position 3 shows packages.get(1).
                if (position < 2) {
                    return QDSmileFragment.newInstance(position, false);
                }
                return QDSmileFragment.newInstance(2, false, packages.get(position - 2).getId(), AppUtil.getWebFileServer2());
            }

            @Override
            public int getItemPosition(Object object) {
                // pages are made anew on refresh
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Both fixed tabs pass a null URL, so addTab shows their local image resource.
        addTab(0, R.mipmap.ic_chat_face_close, null);
        addTab(1, R.mipmap.ic_chat_add, null);
        for (int i = 0; i < packages.size(); i++) {
            List<QDEmotsPath> paths = QDEmotsPathDao.getInstance().getPathListByParentId(packages.get(i).getId());
            // A package tab shows the icon of its first path entry, loaded from the file server; a
            // package with no path entries passes resource 0 and no URL.
            addTab(i + 2, 0, paths.isEmpty() ? null : AppUtil.getWebFileServer2() + paths.get(0).getIcon());
        }
        // Only the first tab starts selected, matching the pager's first page; the two fixed tabs
        // make sure index 0 exists.
        tabLayout.getChildAt(0).setSelected(true);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every tab is reset, so only the tab whose index equals the new page stays
                // selected.
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    tabLayout.getChildAt(i).setSelected(i == position);
                }
            }
        });
    }

    public final void addTab(final int page, int iconRes, String iconUrl) {
        // The tab is inflated with tabLayout as parent only for its layout params; it is attached
        // by the addView at the end. The final page value is captured by the click listener.
        ImageView tab = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_face_tab, tabLayout, false);
        if (iconUrl == null) {
            tab.setImageResource(iconRes);
        } else {
            ImageLoaderUtil.getInstance().loadImage(context, iconUrl, tab);
        }
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(page);
            }
        });
        tabLayout.addView(tab);
    }

    public View getView() {
        return view;
    }

    /**
     * Reloads the pages, so a custom emoji just added shows.
     */
    public void refreshCustomEmoji() {
        // Because getItemPosition returns POSITION_NONE, this makes the state pager adapter drop
        // and rebuild every page.
        pagerAdapter.notifyDataSetChanged();
    }

    public void setOnFaceClickListener(final OnFaceClickListener listener) {
        // The wrapper goes into a static field, replacing whatever listener was there before.
        SmileListenerHolder.smileListener = new SmileListenerHolder.SmileListener() {
            @Override
            public void onSmileClick(int mode, int position, boolean isDelete, String urlOrPath, String textOrExt) {
                listener.onFaceClick(mode, position, isDelete, urlOrPath, textOrExt);
            }
        };
    }

    public interface OnFaceClickListener {
        void onFaceClick(int panelType, int position, boolean isDelete, String emojiText, String path);
    }
}
