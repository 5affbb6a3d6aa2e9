/*
 * Lists the user's groups in two tabs, self-created and joined, and either creates a new group or
 * forwards messages to a chosen group. When the intent carries "message" or "messageList", the
 * activity is in forwarding mode: the create button stays hidden and both fragments are told so.
 * Creating a group starts with a contact picker under request code 101. A Handler then collects
 * the avatars of the user and up to eight members one at a time and merges them into a PNG. That
 * PNG is uploaded before the group is created through the group manager, and the new group is then
 * added to the self-created tab. addGroupTitles inserts a header item before each run of groups
 * that share a type.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.fragment.QDJoinedGroupFragment;
import com.garvavan.teamwork.fragment.QDSelfGroupFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.BitmapSaver;
import unnamed.GroupPagerAdapter;
import unnamed.MultiClickListener;
import unnamed.StoragePaths;

/**
 * 群列表页面，包括自建群、所有群。
 */
public class QDGroupActivity extends QDBaseActivity{

    public List<Fragment> fragments;
    public String personGroupName;
    public String fixedGroupName;
    public String eventGroupName;
    public String deptGroupName;
    /**
     * The tab titles, read from the self_group_type array and shown in the tab order used by the
     * pager adapter.
     */
    public String[] groupTypeNames;

    public TabLayout tabLayout;
    public ViewPager viewPager;

    public GroupPagerAdapter pagerAdapter;
    /**
     * At most one of these is acted on. When both are set, the list wins in onGroupSelected.
     */
    public QDMessage forwardMessage;
    public List<QDMessage> forwardMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        initTitleView();

        initView();

        forwardMessage = getIntent().getParcelableExtra("message");
        forwardMessages = getIntent().getParcelableArrayListExtra("messageList");


        tvTitleBack.setText(R.string.self_group);
        tvTitleRight.setText(R.string.create_group);

        if (forwardMessage == null && forwardMessages == null){
            // The create button is shown only outside forwarding mode.
            tvTitleRight.setVisibility(View.VISIBLE);
        }

        personGroupName = context.getResources().getString(R.string.person_group);
        fixedGroupName = context.getResources().getString(R.string.fixed_group);
        eventGroupName = getResources().getString(R.string.event_group);
        deptGroupName = context.getResources().getString(R.string.dept_group);
        groupTypeNames = context.getResources().getStringArray(R.array.self_group_type);

        fragments = new ArrayList<>();
        // Each fragment receives whether the create button is hidden, which is how it knows it is
        // serving a forward.
        fragments.add(QDSelfGroupFragment.newInstance(tvTitleRight.getVisibility() == View.GONE));
        fragments.add(QDJoinedGroupFragment.newInstance(tvTitleRight.getVisibility() == View.GONE));

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager(), fragments, groupTypeNames);
        viewPager.setAdapter(pagerAdapter);
        // The tabs take their titles and their count from the pager adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    public final void initView(){
        tabLayout = (TabLayout) findViewById(R.id.tl_group_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_group_pager);

        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                // 如果不是转发就添加群
                intent.putExtra("selectMode", 1001);

                // The current user's id is passed in banIdList. The user joins the group as owner
                // in createGroup3 rather than as a selected member.
                ArrayList<String> banIdList = new ArrayList<>(1);
                banIdList.add(QDLoginInfo.getInstance().getUserId());
                intent.putStringArrayListExtra("banIdList", banIdList);

                // The request code 101 is the one onActivityResult checks before building the
                // group.
                startActivityForResult(intent, 101);
            }
        });

        findViewById(R.id.view_search).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent intent = new Intent(QDGroupActivity.this.context, QDSearchActivity.class);
                // The forward extras are passed on unchanged, so a group found through search can
                // also receive the forward.
                intent.putExtra("mode", 0);
                intent.putExtra("message", forwardMessage);
                intent.putParcelableArrayListExtra("messageList", (ArrayList<QDMessage>) forwardMessages);
                startActivity(intent);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the contact picker with data starts group creation.
        if (resultCode == RESULT_OK && requestCode == 101 && data != null){
            final List<String> selectedIds = data.getStringArrayListExtra("selectedIdList");
            final List<QDContact> selectedUsers = data.getParcelableArrayListExtra("selectedUserList");
            final int size = selectedUsers.size();
            final StringBuilder nameBuilder = new StringBuilder();
            final List<Bitmap> bitmaps = new ArrayList<>();
            // The group name is the user's name plus at most the first two selected names, each
            // followed by "、". For example, if A selects B, C and D, the builder holds "A、B、C、",
            // which becomes "A、B、C" once the last separator is cut.
            nameBuilder.append(QDLoginInfo.getInstance().getUserName()).append("、");
            for (int i = 0; i < size; i++){
                if (i < 2){
                    nameBuilder.append(selectedUsers.get(i).getName()).append("、");
                }
            }
            // The waiting dialog stays up through avatar loading, upload and creation, and is
            // hidden only in createGroup3's callbacks.
            getWaitingDialog().showWaiting();
            // The Handler is built without a Looper argument inside onActivityResult, so it is
            // bound to the main thread. Each message it receives carries one loaded avatar, and
            // the first of those is the user's own, requested below.
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    bitmaps.add(bitmap);
                    // position is the number of member avatars collected so far, because index 0
                    // holds the user's own avatar.
                    int position = bitmaps.size() - 1;
                    // 头像最多由自己和前8位成员拼合
                    if (position == selectedUsers.size() || position == 8){
                        // The bitmaps are merged in load order, the user first, with a spacing
                        // argument of 3dp converted to pixels.
                        Bitmap target = BitmapSaver.combineBitmaps(context, AppUtil.dpToPx(context, 3), bitmaps);
                        // The file is named by the current time in milliseconds inside the image
                        // directory.
                        String avatarPath = StoragePaths.IMAGE_DIR + System.currentTimeMillis() + ".png";
                        String name = nameBuilder.toString();
                        // The builder always ends with "、", so this cut removes exactly that
                        // trailing separator.
                        name = name.substring(0, name.length() - 1);
                        AppUtil.saveBitmapAsPng(target, avatarPath);
                        uploadAvatarThenCreate(avatarPath, name, selectedIds);
                    }else {
                        // The next member is loaded with this same Handler, so the avatars arrive
                        // one after another and in member order.
                        AppUtil.loadAvatarAsync(context, selectedUsers.get(position).getId(), selectedUsers.get(position).getName(), selectedUsers.get(position).getIcon(), this);
                    }
                }
            };
            // Loading the user's own avatar sends the first message and starts the chain above.
            AppUtil.loadAvatarAsync(context, QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(), QDLoginInfo.getInstance().getUserIcon(), handler);
        }
    }

    /**
     * 群操作
     */
    public void onGroupSelected(QDGroup group){
        if (forwardMessages != null){
            // A group tap does something only in forwarding mode; with neither extra set, it is
            // ignored.
            showForwardDialog(forwardMessages, group.getId(), group.getName(), group.getIcon(), true);
        }else if (forwardMessage != null){
            showForwardDialog(forwardMessage, group.getId(), group.getName(), group.getIcon(), true);
        }
    }

    /**
     * 为群集合添加分类标题
     */
    public List<QDGroup> addGroupTitles(List<QDGroup> groupList){
        // This expects the list to be ordered by type. Each change of type from the previous
        // element starts a new run, so a list ordered [0,1,0] would get three headers.
        int size = groupList.size();
        List<Integer> titleIndexes = new ArrayList<>();
        // Starting at -1 means the first element always opens a run, unless its own type is -1.
        int lastType = -1;
        for (int i = 0;i < size; i++){
            QDGroup group = groupList.get(i);
            if (lastType != group.getType()){
                lastType = group.getType();
                titleIndexes.add(i);
            }
        }
        // Inserting at the highest index first keeps the earlier recorded indexes valid. For
        // example, types [0,0,1,4] give indexes [0,2,3], reversed to [3,2,0], and the list becomes
        // [H,0,0,H,1,H,4].
        Collections.reverse(titleIndexes);

        for (int titleIndex : titleIndexes){
            int groupType = groupList.get(titleIndex).getType();
            QDGroup group = new QDGroup();
            // A header is a fresh QDGroup with only its name set. Types 0, 1, 4 and 3 map to the
            // four loaded names, and any other type gets a header with no name.
            switch (groupType){
                case 0:
                    group.setName(personGroupName);
                    break;
                case 1:
                    group.setName(fixedGroupName);
                    break;
                case 4:
                    group.setName(eventGroupName);
                    break;
                case 3:
                    group.setName(deptGroupName);
            }
            groupList.add(titleIndex, group);
        }
        // The list passed in is changed in place and returned; an empty list comes back unchanged.
        return groupList;
    }

    /**
     * 上传头像并创建群
     */
    public final void uploadAvatarThenCreate(final String avatarPath, final String name, final List<String> memberIds){
        // 如果上传头像则先上传头像
        if (TextUtils.isEmpty(avatarPath)){
            createGroup3(name, "", memberIds);
        }else {
            File avatarFile = new File(avatarPath);
            if (!avatarFile.exists()){
                createGroup3(name, "", memberIds);
            }else {
                Map<String, String> attach = new HashMap<>();
                attach.put("type", "avatar");
                QDClient.getInstance().getFileManager().uploadFile(avatarFile, attach, new QDFileCallBack<QDFileModel>() {
                    @Override
                    public void onUploadFailed(String msg) {
                        createGroup3(name, "", memberIds);
                    }

                    @Override
                    public void onUploadSuccess(QDFileModel responseData) {
                        // The URL returned by the file upload becomes the group's avatar.
                        createGroup3(name, responseData.getUrl(), memberIds);
                    }

                    @Override
                    public void onUploading(String filePath, int progress) {
                    }
                });
            }
        }
    }

    /**
     * 创建群
     */
    public final void createGroup3(String name, String icon, List<String> memberIds){
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        // The current user is set as owner, and members holds the selected ids as a JSON array,
        // for example ["u1","u2"].
        params.put("owner", QDLoginInfo.getInstance().getUserId());
        params.put("members", QDGson.getGson().toJson(memberIds));
        params.put("avatar", icon);
        QDClient.getInstance().getGroupManager().createGroup(params, new QDResultCallBack<QDGroup>() {
            @Override
            public void onSuccess(QDGroup responseData) {
                getWaitingDialog().hideWaiting();
                ((QDSelfGroupFragment)fragments.get(0)).addGroup(responseData);
            }

            @Override
            public void onError(String msg) {
                getWaitingDialog().hideWaiting();
                // On failure, the dialog is closed and the server's message is shown as a toast.
                QDUtil.showToast(context, msg);
            }
        });
    }
}
