/*
 * Shows the user's friends as a pickable contact list and hands the choice back to the caller.
 * onCreate reads the caller's extras (filters, preselected entries, limit, forwarding payload),
 * replaces missing lists with empty ones, builds the adapter and calls initData, which fills the
 * shared contacts list that item clicks index by position. In mode 1003 a tap acts on one contact
 * at once. In other modes taps toggle entries in the selected lists, and the confirm button either
 * forwards to the selected users or returns the four selection lists.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDContactAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.fragment.QDSelectedDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.AppUtil;
import unnamed.ContactFactory;
import unnamed.MultiItemClickListener;

public class QDSelectFriendActivity extends QDBaseActivity {

    /**
     * Rows in adapter order; the click handler looks a row up by its list position, so this must
     * be the same list passed to adapter.setData.
     */
    public List<QDContact> contacts;

    public View countView;
    public TextView countText;
    public Button sureButton;
    public RecyclerView recyclerView;
    public ListView listView;
    public String filePath;

    /**
     * 1003 means a tap finishes the pick at once; any other value toggles contacts into a
     * multi-selection, and only 1000 and 1001 change the count text.
     */
    public int selectMode;
    /**
     * -1, the default, means no cap; otherwise the cap counts selected users and selected
     * departments together.
     */
    public int limit;
    public boolean isShowEmail;

    /**
     * Ids that can't be picked: they are skipped on toggle and when a contact would be returned in
     * mode 1003.
     */
    public List<String> banIdList;
    /**
     * Friends whose account is here are left out, but only while showIdList is empty.
     */
    public List<String> hideIdList;
    /**
     * When non-empty, only friends whose account is listed are shown and hideIdList is ignored.
     */
    public List<String> showIdList;

    /**
     * Kept index-aligned with selectedUserList: entry i in both lists is the same contact, and
     * deselection removes the same index from each.
     */
    public List<String> selectedIdList;
    //当前已选择的User集合
    public List<QDContact> selectedUserList;
    //当前已选择的部门ID集合
    public List<String> selectedDeptIdList;
    //当前已选择的Dept集合
    public List<QDContact> selectedDeptList;

    //转发使用的消息实体
    public QDMessage message;
    //转发使用的消息实体
    public List<QDMessage> messageList;

    public QDContactAdapter adapter;

    /**
     * Format strings: the user text takes one count; the dept-and-user text takes the department
     * count first, then the user count.
     */
    public String hadSelectedUserText;
    public String hadSelectedDeptAndUserText;

    /**
     * Runs from onCreate after adapter and contacts exist. Example: friends a, b and c with
     * showIdList [a] and hideIdList [a, b] give only a; with an empty showIdList they give only c.
     * If no friend passes, a toast is shown and the screen closes without setting data.
     */
    public void initData() {
        //获取所有好友
        Collection<QDFriend> friends = QDFriendDao.getInstance().getAllFriends();
        for (QDFriend friend : friends) {
            if (showIdList.size() != 0) {
                if (showIdList.contains(friend.getAccount())) {
                    QDContact friendContact = ContactFactory.friendContactWithEmail(friend, isShowEmail);
                    friendContact.setType(5);
                    contacts.add(friendContact);
                }
            } else {
                if (!hideIdList.contains(friend.getAccount())) {
                    QDContact friendContact = ContactFactory.friendContactWithEmail(friend, isShowEmail);
                    friendContact.setType(5);
                    contacts.add(friendContact);
                }
            }
        }
        if (contacts.size() == 0) {
            QDUtil.showToast(context, R.string.friend_selected_empty);
            finish();
            return;
        }
        adapter.setData(contacts);
    }

    /**
     * Must run before any code that uses countView, countText or listView; onCreate calls it
     * first. The list is shown in listView, and the RecyclerView stays hidden.
     */
    public final void initView() {
        viewSearch = findViewById(R.id.view_search);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        listView = (ListView) findViewById(R.id.lv_list);
        countView = findViewById(R.id.view_count);
        countText = (TextView) countView.findViewById(R.id.tv_count);
        sureButton = (Button) countView.findViewById(R.id.btn_sure);
        recyclerView.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });
        //跳转到已选择列表
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when at least one user id is selected; a selection of
                // departments alone does not open it.
                if (selectedIdList.size() != 0) {
                    QDSelectedDialogFragment dialogFragment = QDSelectedDialogFragment.newInstance(
                            selectedUserList,selectedIdList,selectedDeptList,selectedDeptIdList);
                    // On dismiss the count text and the adapter's checked ids are reloaded from
                    // the current selection lists.
                    dialogFragment.setDismissListener(new QDSelectedDialogFragment.DismissListener() {
                        @Override
                        public void onDismiss() {
                            refreshCountText();
                            adapter.setSelectedIdList(selectedIdList);
                        }
                    });
                    dialogFragment.showNow(getSupportFragmentManager(),"QDSelectedDialogFragment");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled. In multi-select modes the four returned lists replace
        // the current selection; in mode 1003 the result is passed straight back and this screen
        // closes.
        if (resultCode == RESULT_OK && requestCode == 100) {
            if (selectMode != 1003) {
                selectedIdList = data.getStringArrayListExtra("selectedIdList");
                selectedUserList = data.getParcelableArrayListExtra("selectedUserList");
                selectedDeptIdList = data.getStringArrayListExtra("selectedDeptIdList");
                selectedDeptList = data.getParcelableArrayListExtra("selectedDeptList");
                refreshCountText();
                adapter.setSelectedIdList(selectedIdList);
            } else {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initView();
        initTitleView();
        tvTitleBack.setText(R.string.select_contact);
        selectMode = getIntent().getIntExtra("selectMode", 0);
        message = getIntent().getParcelableExtra("message");
        messageList = getIntent().getParcelableArrayListExtra("messageList");
        filePath = getIntent().getStringExtra("filePath");
        banIdList = getIntent().getStringArrayListExtra("banIdList");
        hideIdList = getIntent().getStringArrayListExtra("hideIdList");
        showIdList = getIntent().getStringArrayListExtra("showIdList");
        selectedIdList = getIntent().getStringArrayListExtra("selectedIdList");
        selectedUserList = getIntent().getParcelableArrayListExtra("selectedUserList");
        selectedDeptIdList = getIntent().getStringArrayListExtra("selectedDeptIdList");
        selectedDeptList = getIntent().getParcelableArrayListExtra("selectedDeptList");
        limit = getIntent().getIntExtra("limit", -1);
        isShowEmail = getIntent().getBooleanExtra("isShowEmail", false);
        if (banIdList == null) {
            banIdList = new ArrayList<>();
        }
        if (hideIdList == null) {
            hideIdList = new ArrayList<>();
        }
        if (showIdList == null) {
            showIdList = new ArrayList<>();
        }
        if (selectedIdList == null) {
            selectedIdList = new ArrayList<>();
        }
        if (selectedUserList == null) {
            selectedUserList = new ArrayList<>();
        }
        if (selectedDeptIdList == null) {
            selectedDeptIdList = new ArrayList<>();
        }
        if (selectedDeptList == null) {
            selectedDeptList = new ArrayList<>();
        }
        // In single-pick mode a tap completes the action, so the count bar and confirm button are
        // hidden.
        if (selectMode == 1003) {
            countView.setVisibility(View.GONE);
        }
        hadSelectedUserText = context.getResources().getString(R.string.had_selected_user);
        hadSelectedDeptAndUserText = context.getResources().getString(R.string.had_selected_dept_and_user);
        refreshCountText();
        adapter = new QDContactAdapter(context);
        listView.setAdapter(adapter);
        adapter.setSelectMode(selectMode);
        adapter.setBanIdList(banIdList);
        adapter.setSelectedIdList(selectedIdList);
        contacts = new ArrayList<>();
        initData();
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                QDContact contact = contacts.get(position);
                // Checked in order: a Uri to send, then a message list, then a single message,
                // then a file path; the first one present is acted on with this contact. If none
                // are present the contact itself is returned, unless it is banned.
                if (selectMode == 1003) {
                    //发送Uri消息
                    Uri uri = getIntent().getParcelableExtra("uri");
                    if (uri != null) {
                        sendUriMessage(uri, getIntent().getStringExtra("type"), contact.getId(), contact.getName(), contact.getIcon(), false);
                        return;
                    }
                    //转发分享文字/图片/文件
                    if (messageList != null) {
                        showForwardDialog(messageList, contact.getId(), contact.getName(), contact.getIcon(), false);
                        return;
                    }
                    //转发分享文字/图片/文件
                    if (message != null) {
                        showForwardDialog(message, contact.getId(), contact.getName(), contact.getIcon(), false);
                        return;
                    }
                    //分享文件
                    if (!TextUtils.isEmpty(filePath)) {
                        showShareDialog(filePath, contact.getId(), contact.getName(), contact.getIcon(), false);
                        return;
                    }
                    if (banIdList.contains(contact.getId())) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("contact", contact);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (banIdList.contains(contact.getId())) {
                        return;
                    }
                    // Deselect: the id's index removes the matching entry from both aligned lists.
                    if (selectedIdList.contains(contact.getId())) {
                        int index = selectedIdList.indexOf(contact.getId());
                        selectedIdList.remove(index);
                        selectedUserList.remove(index);
                    } else {
                        // Example: limit 3 with 1 department and 2 users selected gives 3 >= 3, so
                        // a toast is shown and nothing is added. Deselecting is never blocked by
                        // the limit.
                        if (limit != -1 && selectedIdList.size() + selectedDeptIdList.size() >= limit) {
                            QDUtil.showToast(context, getString(R.string.over_person_limit, String.valueOf(limit)));
                            return;
                        }
                        // When emails are shown, a contact is added only if it has a non-empty
                        // email that AppUtil.isEmail accepts.
                        if (isShowEmail && TextUtils.isEmpty(contact.getEmail())) {
                            QDUtil.showToast(QDSelectFriendActivity.this.context, R.string.user_no_have_email);
                            return;
                        }
                        if (isShowEmail && !AppUtil.isEmail(contact.getEmail())) {
                            QDUtil.showToast(QDSelectFriendActivity.this.context, R.string.user_no_match_email);
                            return;
                        }
                        selectedIdList.add(contact.getId());
                        selectedUserList.add(contact);
                    }
                    adapter.setSelectedIdList(selectedIdList);
                    refreshCountText();
                }
            }
        });
    }

    /**
     * messageList takes precedence over message; either way the selected users get the forward and
     * departments are not passed. Otherwise the four lists go back in the result; the ArrayList
     * casts hold for the empty lists made in onCreate and for lists read from intent extras.
     */
    public final void submitSelection() {
        if (messageList != null) {
            showForwardDialog(messageList, selectedUserList);
        } else if (message != null) {
            showForwardDialog(message, selectedUserList);
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIdList);
            intent.putParcelableArrayListExtra("selectedUserList", (ArrayList<QDContact>) selectedUserList);
            intent.putStringArrayListExtra("selectedDeptIdList", (ArrayList<String>) selectedDeptIdList);
            intent.putParcelableArrayListExtra("selectedDeptList", (ArrayList<QDContact>) selectedDeptList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Only modes 1000 and 1001 update the text. Mode 1000 also reports the selected departments.
     */
    public final void refreshCountText() {
        // Example: mode 1000 with 2 departments and 3 users formats the text with (2, 3); other
        // modes keep the text unchanged.
        if (selectMode == 1001) {
            countText.setText(String.format(hadSelectedUserText, selectedIdList.size()));
        } else if (selectMode == 1000) {
            countText.setText(String.format(hadSelectedDeptAndUserText, selectedDeptIdList.size(), selectedIdList.size()));
        }
    }
}
