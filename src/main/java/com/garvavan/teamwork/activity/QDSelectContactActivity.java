/*
 * Lets the user pick users and departments from a contact list and either returns the picks to the
 * caller or acts on a single tap. In modes other than 1003 it keeps a multi-selection with a
 * limit, a ban list and an optional email check, and returns it as result extras; when a message
 * or message list is present, confirming opens a forward dialog instead. In mode 1003 a tap sends
 * the shared stream, forwards, shares a file or returns the contact. The id and contact lists
 * travel to the search, group, member, friend and department screens and are read back in
 * onActivityResult. When started by ACTION_SEND it checks login, keeps the shared stream, and if
 * the client is offline waits for the service on a thread and then logs in on the main thread.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDContactAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.fragment.QDSelectedDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactFactory;
import unnamed.AppUtil;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;

/**用于选择联系人的列表*/
public class QDSelectContactActivity extends QDBaseActivity implements QDLoginCallBack {
    /**此页模式*/
    public int selectMode;
    /**
     * Maximum number of selected users plus departments; the default -1 means no cap, and any
     * negative value also lets an empty selection be confirmed.
     */
    public int limit;
    public ListView listView;
    public View countView;
    public TextView countText;
    public Button sureButton;
    /**
     * When this or messageList is set, the confirm button opens a forward dialog instead of
     * returning a result, and an OK result from a request 100 screen finishes this screen.
     */
    public QDMessage message;
    public List<QDMessage> messageList;
    /**
     * Set only on the ACTION_SEND path, from EXTRA_STREAM and the intent's type; in mode 1003 a
     * non-null value makes a tap send it directly.
     */
    public Uri streamUri;
    public String mimeType;
    /**此页已经选中的用户列表*/
    public List<String> selectedIds;
    /**
     * Kept index-aligned with selectedIds, because deselection removes the same index from both
     * lists.
     */
    public List<QDContact> selectedUsers;
    /**此页已选中部门列表*/
    public List<String> selectedDeptIds;
    /**
     * Kept index-aligned with selectedDeptIds; both lists are passed on and returned as a pair.
     */
    public List<QDContact> selectedDepts;
    public QDContactAdapter contactAdapter;
    /**此页禁用的列表*/
    public List<String> banIds;
    /**已选择的用户/部门数目TIPS*/
    public String selectedUserTipFormat;
    public String selectedDeptAndUserTipFormat;
    /**已选择部门*/
    public String selectedDeptTipFormat;
    /**
     * Created on the main thread only on the ACTION_SEND path; ServiceWaitThread posts the login
     * through it.
     */
    public Handler handler;
    public String filePath;
    /**是否能选取上级*/
    public boolean selectLeader;
    /**是否允许发送为空*/
    public boolean allowEmpty;
    /**第一次要选取人或部门的提示*/
    public String selectFirstWarning;
    public String groupId;
    /**是否展示邮箱*/
    public boolean showEmail;

    /**初始化控件*/
    public final void initView(){
        // Must run after setContentView; the click listeners read the fields when clicked, so
        // values assigned later in onCreate are the ones used.
        listView = findViewById(R.id.lv_list);
        countView = findViewById(R.id.view_count);
        countText = countView.findViewById(R.id.tv_count);
        sureButton = countView.findViewById(R.id.btn_sure);
        findViewById(R.id.view_search).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(context, QDSearchActivity.class);
                // The search screen is opened with mode 6 and the same limit, message data and
                // selection, so it can continue the selection.
                intent.putExtra("mode", 6);
                intent.putExtra("limit", limit);
                intent.putExtra("message", message);
                intent.putExtra("filePath", filePath);
                intent.putParcelableArrayListExtra("messageList", (ArrayList) messageList);
                // In mode 1003 search gets isSingle instead of the current selection and ban
                // lists.
                if (selectMode != 1003) {
                    intent.putStringArrayListExtra("selectedIdList", (ArrayList) selectedIds);
                    intent.putParcelableArrayListExtra("selectedUserList", (ArrayList) selectedUsers);
                    intent.putStringArrayListExtra("banIdList", (ArrayList) banIds);
                } else {
                    intent.putExtra("isSingle", true);
                }
                intent.putExtra("uri", streamUri);
                intent.putExtra("type", mimeType);
                intent.putExtra("isSelectLeader", selectLeader);
                // The result of request 128 goes through onActivityResult along the same path as
                // the other child screens.
                startActivityForResult(intent, 128);
            }
        });
        countText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // With nothing selected there is nothing to show, so the dialog is not opened.
                if (selectedIds.size() + selectedDeptIds.size() == 0) {
                    return;
                }
                QDSelectedDialogFragment dialogFragment = QDSelectedDialogFragment.newInstance(selectedUsers, selectedIds, selectedDepts, selectedDeptIds);
                // The dialog was given these same list objects, so on dismiss the count text and
                // the adapter's checked state are refreshed from them.
                dialogFragment.setOnDismissListener(new QDSelectedDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        updateCountText();
                        contactAdapter.setSelectedIds(selectedIds);
                    }
                });
                dialogFragment.showNow(getSupportFragmentManager(), "QDSelectedDialogFragment");
            }
        });
        sureButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // An empty selection is blocked only when allowEmpty is false and limit is not
                // negative; for example with limit -1 and nothing picked, the empty lists are
                // returned.
                if (selectedIds.size() + selectedDeptIds.size() == 0 && !allowEmpty && limit >= 0) {
                    QDUtil.showToast(context, selectFirstWarning);
                    return;
                }
                // messageList takes precedence over the single message when both are present.
                if(messageList!=null){
                    showForwardDialog(messageList, selectedUsers);
                    return;
                }
                if(message!=null){
                    showForwardDialog(message,selectedUsers);
                    return;
                }
                Intent intent = new Intent();
                // These keys match the ones onCreate reads, so a caller can start this screen
                // again with the returned extras to restore the selection.
                intent.putStringArrayListExtra("selectedIdList", (ArrayList) selectedIds);
                intent.putParcelableArrayListExtra("selectedUserList", (ArrayList) selectedUsers);
                intent.putStringArrayListExtra("selectedDeptIdList", (ArrayList) selectedDeptIds);
                intent.putParcelableArrayListExtra("selectedDeptList", (ArrayList) selectedDepts);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are bound before the extras are read, and updateCountText runs only after
        // every list has been made non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        initTitleView();
        initView();
        tvTitleBack.setText(R.string.select_contact);
        //获取Intent携带的参数
        selectMode = getIntent().getIntExtra("selectMode", 1003);
        message = getIntent().getParcelableExtra("message");
        messageList = getIntent().getParcelableArrayListExtra("messageList");
        filePath = getIntent().getStringExtra("filePath");
        banIds = getIntent().getStringArrayListExtra("banIdList");
        selectedDeptIds = getIntent().getStringArrayListExtra("selectedDeptIdList");
        selectedDepts = getIntent().getParcelableArrayListExtra("selectedDeptList");
        selectedIds = getIntent().getStringArrayListExtra("selectedIdList");
        selectedUsers = getIntent().getParcelableArrayListExtra("selectedUserList");
        limit = getIntent().getIntExtra("limit", -1);
        selectLeader = getIntent().getBooleanExtra("isSelectLeader", false);
        allowEmpty = getIntent().getBooleanExtra("isEmpty", false);
        groupId = getIntent().getStringExtra("groupId");
        showEmail = getIntent().getBooleanExtra("isShowEmail",false);
        //获取选中用户的TIPS
        selectedUserTipFormat = context.getResources().getString(R.string.had_selected_user);
        //选中部门和用户的提示
        selectedDeptAndUserTipFormat = context.getResources().getString(R.string.had_selected_dept_and_user);
        selectedDeptTipFormat = getResources().getString(R.string.had_selected_dept);
        selectFirstWarning = context.getResources().getString(R.string.warn_select_user_or_dept_first);
        //初始化空列表
        if (banIds == null) {
            banIds = new ArrayList<>();
        }
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<>();
        }
        if (selectedDepts == null) {
            selectedDepts = new ArrayList<>();
        }
        if (selectedDeptIds == null) {
            selectedDeptIds = new ArrayList<>();
        }
        updateCountText();
        String action = getIntent().getAction();
        //若动作为分享，检查服务
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase(Intent.ACTION_SEND)) {
            if (QDClient.getInstance().getService() == null) {
                // Starts the client with the application context when no service exists yet, so a
                // launch from another app can still log in.
                QDClient.getInstance().init(getApplicationContext());
            }
            handler = new Handler();
            //若未登录，则返回闪屏页
            if (!QDLoginInfo.getInstance().isLogin()) {
                Intent intent = new Intent(this, QDSplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            mimeType = getIntent().getType();
            //若链接未在线，去连接
            if (!QDClient.getInstance().isOnline()) {
                // Logging in waits until the service exists, so it runs from ServiceWaitThread
                // rather than here.
                new ServiceWaitThread().start();
            }
        }
        contactAdapter = new QDContactAdapter(context);
        listView.setAdapter(contactAdapter);
        contactAdapter.setSelectMode(selectMode);
        contactAdapter.setSelectedIds(selectedIds);
        contactAdapter.setBanIds(banIds);
        // The entries depend on the mode, the message or messages, the group id and the email
        // flag.
        contactAdapter.setContacts(ContactFactory.buildForwardContacts(context, selectMode, message, messageList, groupId,showEmail));
        if (selectMode == 1003) {
            // In mode 1003 a tap acts at once, so the count and confirm bar is hidden.
            countView.setVisibility(View.GONE);
        }
        listView.setOnItemClickListener(itemClickListener);
    }

    /**更新选中用户的数量*/
    public final void updateCountText() {
        // Mode 1000 formats with the department count first and then the user count, for example 2
        // departments and 3 users give the arguments (2, 3); mode 1003 or any other mode leaves
        // the text unchanged.
        if (selectMode == 1001) {
            countText.setText(String.format(selectedUserTipFormat, selectedIds.size()));
        } else if (selectMode == 1002) {
            countText.setText(String.format(selectedDeptTipFormat, selectedDeptIds.size()));
        } else if (selectMode == 1000) {
            countText.setText(String.format(selectedDeptAndUserTipFormat, selectedDeptIds.size(), selectedIds.size()));
        }
    }

    /**列表项点击事件*/
    public MultiItemClickListener itemClickListener = new MultiItemClickListener() {
        @Override
        public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
            QDContact contact = contactAdapter.getItem(position);
            switch (contact.getType()) {
                //可选中的用户
                case 5:
                case 12:
                    // In mode 1003 the order is stream, message list, single message, file path,
                    // and then a plain return; the ban list is checked only before that plain
                    // return.
                    if (selectMode == 1003) {
                        if (streamUri != null) {
                            sendUriMessage(streamUri, mimeType, contact.getId(), contact.getName(), contact.getIcon(), false);
                            return;
                        }
                        if(messageList!=null){
                            showForwardDialog(messageList,contact.getId(),contact.getName(),contact.getIcon(),false);
                            return;
                        }
                        if(message!=null){
                            showForwardDialog(message,contact.getId(),contact.getName(),contact.getIcon(),false);
                            return;
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            showShareDialog(filePath,contact.getId(),contact.getName(),contact.getIcon(),false);
                            return;
                        }
                        //若是禁用用户，点击拦截
                        if (banIds.contains(contact.getId())) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("contact", contact);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    //若是禁用用户，点击拦截
                    if (banIds.contains(contact.getId())) {
                        return;
                    }
                    //若是已选，就调整到未选然后更新TIPS
                    if (selectedIds.contains(contact.getId())) {
                        // The index is looked up in selectedIds and removed from both lists, which
                        // keeps the ids and contacts aligned.
                        int index = selectedIds.indexOf(contact.getId());
                        selectedIds.remove(index);
                        selectedUsers.remove(index);
                    } else {
                        //检查数量是否超过
                        if (limit != -1 && selectedDeptIds.size() + selectedIds.size() >= limit) {
                            QDUtil.showToast(context, getString(R.string.over_person_limit, String.valueOf(limit)));
                            return;
                        }
                        /*若需要邮件发送*/
                        if(showEmail) {
                            // When email is required, a contact whose address is empty or fails
                            // AppUtil.isEmail cannot be selected.
                            if (TextUtils.isEmpty(contact.getEmail())) {
                                QDUtil.showToast(context, R.string.user_no_have_email);
                                return;
                            }
                            if(!AppUtil.isEmail(contact.getEmail())){
                                QDUtil.showToast(context, R.string.user_no_match_email);
                                return;
                            }
                        }
                        //选中用户
                        selectedIds.add(contact.getId());
                        selectedUsers.add(contact);
                    }
                    // The adapter gets the list again after each change so that its checked state
                    // matches the list.
                    contactAdapter.setSelectedIds(selectedIds);
                    updateCountText();
                    break;
                //群组
                case 11:
                    // The group screen gets only the message data, not the selection; its result
                    // comes back as request 100.
                    Intent intent = new Intent(context, QDGroupActivity.class);
                    intent.putExtra("message",message);
                    intent.putParcelableArrayListExtra("messageList",(ArrayList<? extends Parcelable>) messageList);
                    startActivityForResult(intent,100);
                    break;
                //好友或群成员
                case 9:
                case 13:
                    // A group-member entry does nothing when this screen was not given a group id.
                    if (contact.getType() == 13 && TextUtils.isEmpty(groupId)) {
                        return;
                    }
                    Intent memberIntent;
                    /*根据联系人属性来选择，是群成员还是好友*/
                    if (contact.getType() == 13) {
                        memberIntent = new Intent(context, QDSelectMemberActivity.class);
                        memberIntent.putExtra("groupId", groupId);
                    } else {
                        memberIntent = new Intent(context, QDSelectFriendActivity.class);
                        memberIntent.putExtra("isShowEmail",showEmail);
                    }
                    // The child screen gets the whole selection state, so the picks made there
                    // return through onActivityResult.
                    memberIntent.putExtra("selectMode",selectMode);
                    memberIntent.putExtra("message",message);
                    memberIntent.putParcelableArrayListExtra("messageList",(ArrayList<? extends Parcelable>) messageList);
                    memberIntent.putExtra("filePath",filePath);
                    memberIntent.putExtra("limit",limit);
                    memberIntent.putExtra("uri",streamUri);
                    memberIntent.putExtra("type",mimeType);
                    memberIntent.putStringArrayListExtra("selectedIdList",(ArrayList<String>) selectedIds);
                    memberIntent.putParcelableArrayListExtra("selectedUserList",(ArrayList<? extends Parcelable>) selectedUsers);
                    memberIntent.putStringArrayListExtra("selectedDeptIdList",(ArrayList<String>) selectedDeptIds);
                    memberIntent.putParcelableArrayListExtra("selectedDeptList",(ArrayList<? extends Parcelable>)selectedDepts);
                    memberIntent.putStringArrayListExtra("banIdList",(ArrayList<String>) banIds);
                    startActivityForResult(memberIntent,100);
                    break;
                //进入下级联系人列表
                case 8:
                    // Drilling into a department passes the same state plus the department's id,
                    // name and type, with request 100.
                    Intent deptIntent = new Intent(context, QDContactActivity.class);
                    deptIntent.putExtra("contactId", contact.getId());
                    deptIntent.putExtra("contactName", contact.getName());
                    deptIntent.putExtra("contactType", contact.getType());
                    deptIntent.putExtra("limit", limit);
                    deptIntent.putExtra("selectMode", selectMode);
                    deptIntent.putExtra("message", message);
                    deptIntent.putParcelableArrayListExtra("messageList", (ArrayList) messageList);
                    deptIntent.putExtra("filePath", filePath);
                    deptIntent.putExtra("uri", streamUri);
                    deptIntent.putExtra("type", mimeType);
                    deptIntent.putExtra("isSelectLeader", selectLeader);
                    deptIntent.putStringArrayListExtra("selectedIdList", (ArrayList) selectedIds);
                    deptIntent.putParcelableArrayListExtra("selectedUserList", (ArrayList) selectedUsers);
                    deptIntent.putStringArrayListExtra("banIdList", (ArrayList) banIds);
                    deptIntent.putStringArrayListExtra("selectedDeptIdList", (ArrayList) selectedDeptIds);
                    deptIntent.putParcelableArrayListExtra("selectedDeptList", (ArrayList) selectedDepts);
                    deptIntent.putExtra("isShowEmail",showEmail);
                    startActivityForResult(deptIntent, 100);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored and the current selection is kept.
        if (resultCode == RESULT_OK) {
            if (selectMode == 1003) {
                // In mode 1003 the child's result is passed straight to this screen's caller.
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            if ((message != null || messageList != null) && requestCode == 100) {
                // While forwarding, an OK from request 100 ends this screen too, unless the child
                // set isBack, in which case its selection is taken over below.
                if (data == null || !data.getBooleanExtra("isBack", false)) {
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            }
            // The user lists are replaced outright by the child's lists; the department lists are
            // replaced only when the child sent them.
            selectedIds = data.getStringArrayListExtra("selectedIdList");
            selectedUsers = data.getParcelableArrayListExtra("selectedUserList");
            if (data.hasExtra("selectedDeptIdList")) {
                selectedDeptIds = data.getStringArrayListExtra("selectedDeptIdList");
            }
            if (data.hasExtra("selectedDeptList")) {
                selectedDepts = data.getParcelableArrayListExtra("selectedDeptList");
            }
            updateCountText();
            contactAdapter.setSelectedIds(selectedIds);
        }
    }

    /**
     * Shows the waiting dialog and logs in with the stored account and token, passing this
     * activity as the callback; onLoginFailed and onComplete dismiss the dialog.
     */
    public final void loginClient() {
        getWaitingDialog().show();
        setOption();
        QDClient.getInstance().login(QDLoginInfo.getInstance().getAccount(), QDLoginInfo.getInstance().getLoginToken(), this);
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onLoginFailed(int errorCode, String errorMessage) {
        getWaitingDialog().dismiss();
    }

    @Override
    public void onProcess(String msg) {

    }

    @Override
    public void onComplete() {
        // The waiting dialog opened by loginClient is closed once login completes.
        getWaitingDialog().dismiss();
    }

    @Override
    public void onLostConnect() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from the login callback manager when the screen is destroyed.
        QDLoginCallBackManager.getInstance().removeCallBack(this);
    }

    /**等待服务连接线程，用于等待登录*/
    public class ServiceWaitThread extends Thread{
        @Override
        public void run() {
            while (true) {
                if (QDClient.getInstance().getService() != null) {
                    break;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the polling goes on.
                    e.printStackTrace();
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loginClient();
                }
            });
        }
    }
}
