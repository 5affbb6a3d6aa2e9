/*
 * Lets the user browse external storage one folder at a time, starting at its root. Tapping a
 * folder opens it in the same list; tapping a file, or a folder that could be opened, is reported
 * to the hosting QDFilesActivity. currentDir tracks the folder on screen, and scrollPositions
 * remembers, per folder path, where the list came to rest after scrolling. navigateTo switches to
 * another folder directly and restores that folder's remembered position if it has one. It needs
 * onActivityCreated to have created the adapter and the map first.
 */
package com.garvavan.teamwork.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDFilesActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.FileListAdapter;
import unnamed.ListUtil;
import unnamed.MultiItemClickListener;

public class QDFilePhoneFragment extends QDBaseFragment {
    public ListView listView;
    public ViewStub emptyStub;

    public FileListAdapter adapter;
    public File currentDir;
    /**
     * Drops hidden entries only, so folders and files of any size are kept.
     */
    public FileFilter visibleFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isHidden();
        }
    };
    // scroll position per directory path, stored as "position;top"
    public LinkedHashMap<String, String> scrollPositions;

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        super.onActivityCreated(state);

        scrollPositions = new LinkedHashMap<>();

        currentDir = Environment.getExternalStorageDirectory().getAbsoluteFile();

        adapter = new FileListAdapter(context, false);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyStub);
        emptyStub.setVisibility(View.VISIBLE);

        // A null array, returned when the folder can't be read, leaves the adapter empty so the
        // stub shows.
        File[] fileArray = currentDir.listFiles(visibleFilter);
        if (fileArray != null) {
            List<File> fileList = Arrays.asList(fileArray);
            ListUtil.sortFiles(fileList);
            adapter.setFileList(fileList);
        }

        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int i, long l) {
                Object object = adapter.getItem(i);
                File file = (File) object;
                if (file.isDirectory()) {
                    File[] list = file.listFiles(visibleFilter);
                    // An unreadable folder is ignored: currentDir and the list stay unchanged and
                    // the activity is not told.
                    if (null == list) {
                        return;
                    }

                    currentDir = file;
                    QDFilesActivity filesActivity = (QDFilesActivity) getActivity();
                    // The activity is told about the folder before the list switches to its
                    // contents.
                    filesActivity.handleSelection(object);

                    if (list.length == 0) {
                        // An empty folder clears the list, which lets the empty view show.
                        adapter.setFileList(null);
                    } else {
                        List<File> fileList = Arrays.asList(list);
                        ListUtil.sortFiles(fileList);
                        adapter.setFileList(fileList);
                    }
                } else {
                    QDFilesActivity filesActivity = (QDFilesActivity) getActivity();
                    filesActivity.handleSelection(object);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                if (state == SCROLL_STATE_IDLE) {
                    // Saved only when scrolling stops, keyed by the folder currently shown. For
                    // example, first visible row 12 with its top 35 px above the list is stored as
                    // "12;-35".
                    int firstPosition = listView.getFirstVisiblePosition();
                    View firstView = listView.getChildAt(0);
                    int top = firstView.getTop();
                    scrollPositions.put(currentDir.getAbsolutePath(), firstPosition + ";" + top);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);
        listView = rootView.findViewById(R.id.lv_list);
        emptyStub = rootView.findViewById(R.id.view_stub);
        return rootView;
    }

    public static QDFilePhoneFragment newInstance() {
        QDFilePhoneFragment fragment = new QDFilePhoneFragment();
        return fragment;
    }

    public void navigateTo(File file) {
        // The folder being left loses its saved position, so opening it again later starts at the
        // top.
        scrollPositions.remove(currentDir.getAbsolutePath());
        currentDir = file;
        List<File> fileList = Arrays.asList(file.listFiles(visibleFilter));
        ListUtil.sortFiles(fileList);
        adapter.setFileList(fileList);

        if (scrollPositions.containsKey(file.getAbsolutePath())) {
            String pos = scrollPositions.get(file.getAbsolutePath());
            // "12;-35" splits into 12 and -35, which puts row 12 back with its top 35 px above the
            // list's top edge.
            String[] posArray = pos.split(";");
            listView.setSelectionFromTop(Integer.valueOf(posArray[0]), Integer.valueOf(posArray[1]));
        }
    }
}
