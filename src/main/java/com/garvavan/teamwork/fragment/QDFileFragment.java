/*
 * Presents files the user can pick, in a ViewPager with tabs. The first page lists file messages
 * read from QDMessageDao, the second lists files found under the WECHAT_DIRS folders, and any
 * later page lists files under the QQ_DIRS folders, all relative to external storage. onCreateView
 * binds the pager, tabs and empty stub. onActivityCreated then loads all three lists through
 * loadFiles before building the titles and the FilePagerAdapter, since the adapter reads those
 * lists as it creates each page. A tap on any row is passed to the hosting QDFilesActivity, and a
 * page listener toggles the empty stub to match the selected page's list.
 */
package com.garvavan.teamwork.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDMessageDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDFilesActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;
import unnamed.FileListAdapter;
import unnamed.ListUtil;
import unnamed.MultiItemClickListener;

public class QDFileFragment extends QDBaseFragment {
    /**
     * Builds each page on demand as a fresh ListView added to the pager container. The ListView
     * itself is the key object, which is why isViewFromObject compares by identity.
     */
    public class FilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ListView view = new ListView(context);
            view.setDivider(null);
            view.setVerticalScrollBarEnabled(false);

            FileListAdapter adapter = new FileListAdapter(context, position == 0);
            view.setAdapter(adapter);

            // Page 0 shows message records, page 1 the WECHAT_DIRS files, and every page from 2 up
            // the qqFiles list. Titles beyond three would therefore all repeat the same list.
            if (position == 0) {
                adapter.setMessageList(fileMessages);
            } else if (position == 1) {
                adapter.setFileList(wechatFiles);
            } else {
                adapter.setFileList(qqFiles);
            }
            container.addView(view, params);

            // The row object is forwarded unchanged. getActivity is cast to QDFilesActivity, so
            // this fragment only works when hosted by that activity.
            view.setOnItemClickListener(new MultiItemClickListener() {
                @Override
                public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int i, long l) {
                    Object object = adapter.getItem(i);
                    QDFilesActivity filesActivity = (QDFilesActivity) getActivity();
                    filesActivity.handleSelection(object);
                }
            });

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Each entry is appended to rootPath as it stands, which is why every one starts with a slash.
     */
    public static final String[] QQ_DIRS = new String[] {
            "/tencent/QQ_Images",
            "/tencent/QQfile_recv",
            "/tencent/TencentVideo",
            "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv",
            "/Android/data/com.tencent.mobileqq/Tencent/MobileQQ/photo"};

    public static final String[] WECHAT_DIRS = new String[] {
            "/tencent/MicroMsg/WeiXin",
            "/Android/data/com.tencent.mm/MicroMsg/Download"
    };

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ViewStub emptyStub;

    public String[] titles;
    public FilePagerAdapter pagerAdapter;

    public String rootPath;
    public List<QDMessage> fileMessages;
    public List<File> wechatFiles;
    public List<File> qqFiles;

    /**
     * Accepts only non-empty, visible regular files whose name contains a dot. For example,
     * "photo.jpg" of 2048 bytes passes, while "README" or a zero-byte "a.txt" is skipped.
     */
    public FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.exists() && !file.isHidden() && file.length() > 0 && file.getName().contains(".") &&
                    !file.isDirectory();
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        super.onActivityCreated(state);

        // The lists must exist before the adapter is set, because setting it leads to
        // instantiateItem, which reads them.
        loadFiles();

        String[] adapterTitles = context.getResources().getStringArray(R.array.file_tabs);
        int length = adapterTitles.length;
        // Leaves one extra slot in front for the app name. With a two-entry file_tabs array,
        // titles becomes [app name, tab1, tab2] and the pager has three pages.
        titles = new String[length + 1];
        titles[0] = getString(R.string.app_name);
        for (int i = 0; i < length; i ++) {
            titles[i + 1] = adapterTitles[i];
        }
        pagerAdapter = new FilePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // With a limit of 2, all three pages stay attached from any position, so none is rebuilt
        // while swiping.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The stub is hidden first and shown again only when the newly selected page has
                // no items.
                emptyStub.setVisibility(View.GONE);
                switch (position) {
                    case 0: {
                        if (fileMessages.size() == 0) {
                            emptyStub.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 1: {
                        if (null == wechatFiles || wechatFiles.size() == 0) {
                            emptyStub.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        if (null == qqFiles || qqFiles.size() == 0) {
                            emptyStub.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixel) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_file, container, false);

        this.viewPager = rootView.findViewById(R.id.view_pager);
        this.tabLayout = rootView.findViewById(R.id.tab_layout);
        this.emptyStub = rootView.findViewById(R.id.view_stub);
        // Stays visible until loadFiles finds at least one file message for the first page.
        this.emptyStub.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Collects only the direct children of each folder and never enters subfolders. Folders that
     * are missing or are not directories are skipped, and a null from listFiles, returned when a
     * folder can't be read, adds nothing.
     */
    public final List<File> collectFiles(String[] paths) {
        List<File> list = new ArrayList<>();
        for (int i = 0, size = paths.length; i < size; i ++) {
            // rootPath must already be set by loadFiles; string concatenation with a null rootPath
            // would produce a path beginning with "null".
            File file = new File(this.rootPath + paths[i]);
            if (!file.exists() || !file.isDirectory()) {
                continue;
            }
            File[] files = file.listFiles(fileFilter);
            if (null != files) {
                list.addAll(Arrays.asList(files));
            }
        }

        return list;
    }

    public final void loadFiles() {
        // Set before collectFiles runs, since every scanned folder is resolved against it.
        this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.fileMessages = QDMessageDao.getInstance().getFileMessageListIn();

        List<File> list = collectFiles(WECHAT_DIRS);
        ListUtil.sortFiles(list);
        this.wechatFiles = list;
        list = collectFiles(QQ_DIRS);
        ListUtil.sortFiles(list);
        this.qqFiles = list;

        // Only the first page's list decides the stub here, because that page is shown first. The
        // other pages are checked when they are selected.
        if (fileMessages.size() != 0) {
            this.emptyStub.setVisibility(View.GONE);
        }
    }

    public static QDFileFragment newInstance() {
        QDFileFragment fragment = new QDFileFragment();
        return fragment;
    }
}
