/*
 * Shows a browsable contact directory: a horizontal breadcrumb of the organisation path above a
 * list of the current level's departments and people. The "selectMode" extra can turn it into a
 * picker or a forwarding target. Each level is read first from the local relation DAO and, only
 * when that yields nothing, fetched through QDClient into relationCallback; buildContacts turns
 * relations into rows with section headers. Picks live in two pairs of parallel lists (ids and
 * objects, for users and for departments) that the click handlers, selectAll and onDeptCheck
 * change together by index, then push to the adapter, count text and select-all title. Results go
 * back by setResult on confirm or on back at the root, or through forward and share dialogs in
 * forward mode.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDRelation;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDRelationDao;
import com.eldanix.base.util.QDStringUtil;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDContactAdapter;
import com.garvavan.teamwork.adapter.QDContactNavigationAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.fragment.QDSelectedDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.ContactFactory;
import unnamed.ListUtil;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;

/**
 * 描述: 通讯录界面
 */
public class QDContactActivity extends QDBaseActivity implements QDContactAdapter.OnDeptCheckListener {

    /**
     * 用于联系人列表的展示、横向的联系人结构展示
     */
    private LinearLayout parentView;
    /**
     * Horizontal breadcrumb of the levels entered so far; its item count tells onBackPressed
     * whether to pop a level or leave the screen.
     */
    private RecyclerView navigationRecyclerView;
    private ListView contactListView;
    private QDContactNavigationAdapter navigationAdapter;
    /**
     * Receives the selection lists after every change, so it can render the checked state of each
     * row.
     */
    private QDContactAdapter contactAdapter;

    //用于选择联系人
    private View countView;
    /**
     * Shows the running selection count and opens the selected-items dialog when tapped; its
     * parent countView is made visible only in modes 1000 to 1002.
     */
    private TextView countTextView;
    private Button sureButton;

    /** 选择联系人界面显示普遍模式*/
    private static final int SELECT_USER_MODE = 1000;
    /** 选择联系人界面显示选择人员模式*/
    private static final int SELECT_SINGLE_USER_MODE = 1001;
    /** 选择联系人界面显示选择部门模式*/
    private static final int SELECT_DEPT_MODE = 1002;
    /** 选择联系人界面显示转发模式*/
    private static final int SELECT_FORWARD_MODE = 1003;
    /**
     * 选择联系人界面模式，0为不带选择联系人功能，1000为选择部门或者用户，1001为选择用户，1002为选择部门，1003为转发
     */
    private int selectMode;
    /**
     * Whichever of message, messages or filePath is set decides what finishWithResult or a
     * forward-mode tap sends; messages is checked before message.
     */
    private QDMessage message;
    private List<QDMessage> messages;
    private String filePath;
    private String contactId;
    private String contactName;
    private int contactType;
    /**
     * Cap on users plus departments picked together; -1 (the default) means no cap.
     */
    private int limit;
    /**
     * When true, a user pick skips the AppUtil.canMessageByGrade permission check.
     */
    private boolean selectLeader;
    /**
     * Ids that can never be picked; banned users are skipped by selectAll and ignored on tap.
     */
    private List<String> banIds;
    /**
     * selectedIds[i] and selectedUsers[i] describe the same person, and every removal goes through
     * indexOf on the id list so both lists lose the same index; selectedDeptIds and selectedDepts
     * follow the same rule.
     */
    private List<String> selectedIds;
    private List<QDContact> selectedUsers;
    private List<String> selectedDeptIds;
    private List<QDContact> selectedDepts;

    /**
     * Format strings loaded only in selection modes and filled by String.format in
     * updateCountText; the dept-and-user format takes the department count first, then the user
     * count.
     */
    private String selectedUserFormat;
    private String selectedDeptAndUserFormat;
    private String warnSelectFirst;
    private String selectedDeptFormat;
    /**
     * When true, users without a usable email cannot be picked and buildContacts keeps emails on
     * rows.
     */
    private boolean showEmail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must run before the extras are read because it looks up countView, which the
        // selection branch below shows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initTitleView();
        initView();
        selectMode = getIntent().getIntExtra("selectMode", 0);
        message = getIntent().getParcelableExtra("message");
        messages = getIntent().getParcelableArrayListExtra("messageList");
        filePath = getIntent().getStringExtra("filePath");
        showEmail = getIntent().getBooleanExtra("isShowEmail", false);
        // The selection lists are only created in this branch, so in mode 0 they stay null and the
        // code paths that touch them are guarded or unreachable.
        if (selectMode != 0) {
            // Forward mode picks one contact per tap, so it gets neither the count bar nor the
            // select-all toggle.
            if (selectMode != SELECT_FORWARD_MODE) {
                countView.setVisibility(View.VISIBLE);
                tvTitleRight.setVisibility(View.VISIBLE);
                tvTitleRight.setText(R.string.all_selected);
            }
            banIds = getIntent().getStringArrayListExtra("banIdList");
            selectedIds = getIntent().getStringArrayListExtra("selectedIdList");
            selectedUsers = getIntent().getParcelableArrayListExtra("selectedUserList");
            selectedDeptIds = getIntent().getStringArrayListExtra("selectedDeptIdList");
            selectedDepts = getIntent().getParcelableArrayListExtra("selectedDeptList");
            limit = getIntent().getIntExtra("limit", -1);
            selectLeader = getIntent().getBooleanExtra("isSelectLeader", false);
            // Missing extras become empty lists, so later size, contains and indexOf calls never
            // see null.
            if (banIds == null) { banIds = new ArrayList<>();}
            if (selectedIds == null) { selectedIds = new ArrayList<>();}
            if (selectedUsers == null) { selectedUsers = new ArrayList<>();}
            if (selectedDeptIds == null) { selectedDeptIds = new ArrayList<>();}
            if (selectedDepts == null) { selectedDepts = new ArrayList<>();}
            selectedUserFormat = context.getResources().getString(R.string.had_selected_user);
            selectedDeptAndUserFormat = context.getResources().getString(R.string.had_selected_dept_and_user);
            warnSelectFirst = context.getResources().getString(R.string.warn_select_user_or_dept_first);
            selectedDeptFormat = getResources().getString(R.string.had_selected_dept);
            // Runs only after the format strings above are loaded, because updateCountText formats
            // with them.
            updateCountText();
        }
        tvTitleBack.setVisibility(View.VISIBLE);
        tvTitleBack.setText(R.string.main_tab_contact);
        // setupContactList reads contactId, contactName and contactType from the intent, and
        // setupNavigation then uses them to seed the breadcrumb, so this order is required.
        setupContactList();
        setupNavigation();
        // The watermark background is added only when AppUtil reports this flag as set.
        if (AppUtil.hasCflag(128)) {
            parentView.setBackground(AppUtil.createWatermark(context, Color.WHITE));
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        parentView = findViewById(R.id.view_parent);
        navigationRecyclerView = findViewById(R.id.recycler_view);
        contactListView = findViewById(R.id.lv_list);
        countView = findViewById(R.id.view_count);
        countTextView = countView.findViewById(R.id.tv_count);
        sureButton = countView.findViewById(R.id.btn_sure);
        // Confirms only when at least one user or department is picked; otherwise a toast asks the
        // user to pick something first.
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.size() + selectedDeptIds.size() != 0) {
                    finishWithResult(false);
                } else {
                    QDUtil.showToast(context, warnSelectFirst);
                }
            }
        });
        countTextView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The dialog gets the same list objects this screen holds. On dismiss, the count,
                // the adapter's checked ids and the select-all title are all rebuilt from those
                // lists.
                if (selectedIds.size() + selectedDeptIds.size() != 0) {
                    QDSelectedDialogFragment fragment = QDSelectedDialogFragment.newInstance(selectedUsers, selectedIds, selectedDepts, selectedDeptIds);
                    fragment.setOnDismissListener(new QDSelectedDialogFragment.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            updateCountText();
                            contactAdapter.setSelectedDeptIds(selectedDeptIds);
                            contactAdapter.setSelectedIds(selectedIds);
                            updateSelectAllTitle(contactAdapter.getContacts());
                        }
                    });
                    fragment.showNow(getSupportFragmentManager(), "QDSelectedDialogFragment");
                }
            }
        });

        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The title's own text holds the toggle state: showing the all_selected label
                // means the next tap selects everything, and any other text clears it.
                if (tvTitleRight.getText().toString().equals(getResources().getString(R.string.all_selected))) {
                    selectAll(true);
                } else {
                    selectAll(false);
                }
            }
        });
    }

    /**
     * 根据关联关系的联系人id获取联系人信息列表
     * @param id 联系人id
     * @param type 联系人type
     * @return 联系人列表集合
     */
    private List<QDContact> queryRelations(String id, int type) {
        List<QDRelation> relations;
        // Types 0 and 8 are looked up by company id and all others by department id. An empty
        // result makes loadContacts fall back to a network request.
        if (type == 0 || type == 8) {
            relations = QDRelationDao.getInstance().getRelationByCompanyId(id);
        } else {
            relations = QDRelationDao.getInstance().getRelationByDeptId(id);
        }
        return buildContacts(relations);
    }

    private void setupContactList() {
        contactId = getIntent().getStringExtra("contactId");
        contactName = getIntent().getStringExtra("contactName");
        contactType = getIntent().getIntExtra("contactType", 0);
        contactAdapter = new QDContactAdapter(context);
        contactListView.setAdapter(contactAdapter);
        // The adapter is told the mode before any lists or contacts, so rows can be drawn with or
        // without check boxes.
        contactAdapter.setSelectMode(selectMode);
        // In mode 0 the lists are null and these calls are skipped; the department list is set
        // under the banIds check, and both are non-null together because onCreate fills them in
        // the same branch.
        if (banIds != null) {
            contactAdapter.setBanIds(banIds);
        }
        if (banIds != null) {
            contactAdapter.setSelectedDeptIds(selectedDeptIds);
        }
        if (selectedIds != null) {
            contactAdapter.setSelectedIds(selectedIds);
        }
        // Department check-box taps come back to onDeptCheck, separate from the row click handled
        // by itemClickListener.
        contactAdapter.setOnDeptCheckListener(this);
        loadContacts(contactId, contactType);
        contactListView.setOnItemClickListener(itemClickListener);
        // The title back button goes through onBackPressed, so it climbs one breadcrumb level
        // instead of closing the screen at once.
        tvTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupNavigation() {
        navigationAdapter = new QDContactNavigationAdapter(context);
        navigationAdapter.setListener(navigationListener);
        LinearLayoutManager  linearLayoutManager = new LinearLayoutManager(this);
        navigationRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        navigationRecyclerView.setAdapter(navigationAdapter);
        // For a company root the breadcrumb starts with just that company.
        if (contactType == 0 || contactType == 8) {
            QDContact contact = new QDContact();
            contact.setId(contactId);
            contact.setName(contactName);
            contact.setType(contactType);
            navigationAdapter.addContact(contact);
        } else if (contactType == 2){
            // For type 2 the full path arrives as semicolon-separated "id,name" segments. For
            // example "c1,Acme;d1,Sales;d2,East" gives three entries: c1 as type 0 (company) and
            // d1 and d2 as type 7 (departments). The list then shows the last segment's level,
            // because loadContacts was already called with contactId.
            String contactPath = getIntent().getStringExtra("contactPath");
            if (!TextUtils.isEmpty(contactPath)) {
                String[] path = contactPath.split(";");
                List<QDContact> contacts = new ArrayList<>();
                for (int i=0, len =path.length; i<len; i++) {
                    String item = path[i];
                    QDContact contact = new QDContact();
                    if (i == 0) {
                        contact.setType(0);
                    } else {
                        contact.setType(7);
                    }
                    contact.setId(item.split(",")[0]);
                    contact.setName(item.split(",")[1]);
                    contacts.add(contact);
                }
                // The close button appears once there is more than one level, so the user can jump
                // out of a deep path.
                if (contacts.size() > 1) {
                    tvTitleClose.setVisibility(View.VISIBLE);
                }
                navigationAdapter.addContacts(contacts);
                // Scrolls so the deepest level, at the end of the horizontal list, is visible.
                navigationRecyclerView.scrollToPosition(navigationAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * 更新count图标上显示文字的内容
     */
    private void updateCountText() {
        // Picks the format by mode. Modes 0 and 1003 leave the text alone, because their count bar
        // is never shown.
        if (selectMode == SELECT_SINGLE_USER_MODE) {
            countTextView.setText(String.format(selectedUserFormat, selectedIds.size()));
        } else if (selectMode == SELECT_DEPT_MODE) {
            countTextView.setText(String.format(selectedDeptFormat, selectedDeptIds.size()));
        } else if (selectMode == SELECT_USER_MODE) {
            countTextView.setText(String.format(selectedDeptAndUserFormat, selectedDeptIds.size(), selectedIds.size()));
        }
    }

    private void finishWithResult(boolean isBack) {
        // When picking is confirmed (isBack false) and there is something to forward, the selected
        // users go to a forward dialog; messages win over a single message. Otherwise the four
        // lists go back with isBack. The ArrayList casts hold because each list came either from
        // getXArrayListExtra or from new ArrayList in onCreate.
        if (messages != null && !isBack) {
            showForwardDialog(messages, selectedUsers);
        } else if (message != null && !isBack) {
            showForwardDialog(message, selectedUsers);
        } else {
            Intent intent = new Intent();
            intent.putExtra("isBack", isBack);
            intent.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIds);
            intent.putParcelableArrayListExtra("selectedUserList", (ArrayList<? extends Parcelable>) selectedUsers);
            intent.putStringArrayListExtra("selectedDeptIdList", (ArrayList<String>) selectedDeptIds);
            intent.putParcelableArrayListExtra("selectedDeptList", (ArrayList<? extends Parcelable>) selectedDepts);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 全选或取消全选当前列表中的联系人
     * @param isSelect true为全选，false为取消全选
     */
    private void selectAll(boolean isSelect) {
        // Stays true unless the limit check below stops the loop; that value decides the final
        // title.
        boolean isUnderLimit = true;
        for (QDContact contact : contactAdapter.getContacts()) {
            int type = contact.getType();
            String id = contact.getId();
            // Checked before each contact while selecting, so the loop stops as soon as users plus
            // departments reach the limit. isUnderLimit then stays false and the title stays at
            // select-all.
            if (isSelect && limit != -1 && selectedIds.size() + selectedDeptIds.size() >= limit) {
                isUnderLimit = false;
                break;
            }
            // Mode 1000 toggles both departments (type 7) and non-banned users (type 5) on the
            // current page.
            if (selectMode == SELECT_USER_MODE) {
                if (type == 7) {
                    if (isSelect && !selectedDeptIds.contains(id)) {
                        selectedDeptIds.add(id);
                        selectedDepts.add(contact);
                    } else if (!isSelect && selectedDeptIds.contains(id)) {
                        // Removing at the id's index from both lists keeps the id and object lists
                        // aligned.
                        int index = selectedDeptIds.indexOf(id);
                        selectedDeptIds.remove(index);
                        selectedDepts.remove(index);
                    }
                } else if (type == 5 && !banIds.contains(id)) {
                    if (isSelect && !selectedIds.contains(id)) {
                        selectedIds.add(id);
                        selectedUsers.add(contact);
                    } else if (!isSelect && selectedIds.contains(id)) {
                        int index = selectedIds.indexOf(id);
                        selectedIds.remove(index);
                        selectedUsers.remove(index);
                    }
                }
            } else if (selectMode == SELECT_DEPT_MODE) {
                if (type == 7) {
                    if (isSelect && !selectedDeptIds.contains(id)) {
                        selectedDeptIds.add(id);
                        selectedDepts.add(contact);
                    } else if (!isSelect && selectedDeptIds.contains(id)) {
                        int index = selectedDeptIds.indexOf(id);
                        selectedDeptIds.remove(index);
                        selectedDepts.remove(index);
                    }
                }
            } else if (selectMode == SELECT_SINGLE_USER_MODE && type == 5 && !banIds.contains(id)) {
                if (isSelect && !selectedIds.contains(id)) {
                    // 需要邮箱时跳过没有邮箱的人员
                    if (!(showEmail && TextUtils.isEmpty(contact.getEmail()))) {
                        selectedIds.add(id);
                        selectedUsers.add(contact);
                    }
                } else if (!isSelect && selectedIds.contains(id)) {
                    int index = selectedIds.indexOf(id);
                    selectedIds.remove(index);
                    selectedUsers.remove(index);
                }
            }
        }
        // The title flips to all_unselected only if selecting finished without hitting the limit.
        // Example: limit 3, two already picked, four users listed: the first user brings the total
        // to 3, the next pass sees 3 >= 3 and breaks, and the title stays all_selected.
        if (isSelect && isUnderLimit) {
            tvTitleRight.setText(R.string.all_unselected);
        } else {
            tvTitleRight.setText(R.string.all_selected);
        }
        // The updated lists are pushed to the adapter so the check marks match, then the count
        // text is refreshed.
        contactAdapter.setSelectedDeptIds(selectedDeptIds);
        contactAdapter.setSelectedIds(selectedIds);
        updateCountText();
    }

    private void updateSelectAllTitle(List<QDContact> contacts) {
        // Starts true and turns false at the first selectable row that is not picked. An empty
        // list therefore leaves it true, and the title reads all_unselected.
        boolean isSelectAll = true;
        // Stays true in mode 1001 only while no non-banned user has been seen; the first such user
        // sets it false.
        boolean isAllEditSelected = true;
        for (QDContact contact : contacts) {
            int type = contact.getType();
            String id = contact.getId();
            if (selectMode == SELECT_USER_MODE) {
                if (type == 7) {
                    if (!selectedDeptIds.contains(id)) {
                        isSelectAll = false;
                        break;
                    }
                } else if (type == 5) {
                    if (!selectedIds.contains(id)) {
                        isSelectAll = false;
                        break;
                    }
                }
            } else if (selectMode == SELECT_SINGLE_USER_MODE) {
                // Only mode 1001 skips banned ids here, matching selectAll, which never picks them
                // in that mode.
                if (!banIds.contains(id)) {
                    if (type == 5) {
                        isAllEditSelected = false;
                        if (!selectedIds.contains(id)) {
                            isSelectAll = false;
                            break;
                        }
                    }
                }
            } else if (selectMode == SELECT_DEPT_MODE){
                if (type == 7) {
                    if (!selectedDeptIds.contains(id)) {
                        isSelectAll = false;
                        break;
                    }
                }
            }
        }
        // Rows that are neither type 7 nor type 5, such as section headers, never change the
        // result.
        if (isSelectAll) {
            tvTitleRight.setText(R.string.all_unselected);
        } else {
            tvTitleRight.setText(R.string.all_selected);
        }
        // 没有可选择的人员时不显示全选
        if (selectMode == SELECT_SINGLE_USER_MODE && isAllEditSelected) {
            tvTitleRight.setText("");
        }
    }

    /**
     * 将关联关系的联系人转换成联系人实体
     * @param relations 关联关系的联系人集合
     * @return 联系人实体集合
     */
    private List<QDContact> buildContacts(List<QDRelation> relations) {
        // Headers assume relations of the same type are next to each other. Example with types
        // [0,0,2,2]: a department header, two type 7 rows, a people header, then two type 5 rows.
        List<QDContact> contacts = new ArrayList<>();
        if (relations != null) {
            for (int i = 0, len =relations.size(); i<len; i++) {
                QDRelation relation = relations.get(i);
                int type = relation.getType();
                // In department mode, people rows are dropped before any header logic runs, so no
                // people header is added for them.
                if (selectMode==SELECT_DEPT_MODE && (type==2 || type==3)) {
                    continue;
                }
                // The first relation picks the heading: the department label for types 0 and 1,
                // the people label for types 2 and 3.
                if (i == 0) {
                    if (type == 0 || type == 1) {
                        contacts.add(ContactFactory.sectionContact(context.getResources().getString(R.string.str_dept)));
                    } else if (type == 2 || type == 3) {
                        contacts.add(ContactFactory.sectionContact(context.getResources().getString(R.string.str_people)));
                    }
                } else {
                    QDRelation relationBefore = relations.get(i-1);
                    int typeBefore = relationBefore.getType();
                    // After the first row, a people header is added whenever the type changes from
                    // the previous relation's type.
                    if (type != typeBefore) {
                        contacts.add(ContactFactory.sectionContact(context.getResources().getString(R.string.str_people)));
                    }
                }
                QDContact contact = new QDContact();
                contact.setId(relation.getChildId());
                contact.setName(relation.getChildName());
                contact.setIcon(relation.getChildIcon());
                contact.setDeptInfo(relation.getChildDeptInfo());
                contact.setSecLevelInfo(relation.getChildSecLevelInfo());
                // An email is kept only when showEmail is set and the value is non-empty and
                // contains "@". Otherwise the row has no email, and picking checks then reject it
                // in email mode.
                if (showEmail && !TextUtils.isEmpty(relation.getChildEmail()) && relation.getChildEmail().contains("@")) {
                    contact.setEmail(relation.getChildEmail());
                }
                // Relation types 0 and 1 become type 7 department rows carrying a child count;
                // types 2 and 3 become type 5 person rows.
                if (relation.getType() == 0 || relation.getType() == 1) {
                    contact.setType(7);
                    contact.setCount(relation.getChildCount());
                } else if (relation.getType() == 2 || relation.getType() == 3) {
                    contact.setType(5);
                }
                contacts.add(contact);
            }
        }
        return contacts;
    }

    QDResultCallBack relationCallback = new QDResultCallBack<List<QDRelation>>() {
        @Override
        public void onSuccess(final List<QDRelation> relations) {
            // The loading indicator started in requestRelations is hidden on both success and
            // error.
            getWaitingDialog().hideLoading();
            // Sorting, building and adapter updates touch views, so they are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fetched relations are sorted before buildContacts, which groups section
                    // headers by comparing neighbouring types.
                    ListUtil.sortRelations(relations);
                    List<QDContact> contacts = buildContacts(relations);
                    contactAdapter.setContacts(contacts);
                    updateSelectAllTitle(contacts);
                }
            });
        }
        @Override
        public void onError(String code) {
            getWaitingDialog().hideLoading();
            // The error code arrives as a string and is converted to an int to look up a readable
            // message.
            QDUtil.showToast(context, AppUtil.getErrorMessage(context, QDStringUtil.strToInt(code)));
        }
    };

    /**
     * Mirrors queryRelations: types 0 and 8 ask for company info and all others for department
     * info, both answered by relationCallback.
     */
    private void requestRelations(String contactId, int type) {
        getWaitingDialog().showLoading();
        if (type == 0 || type == 8) {
            QDClient.getInstance().getCompanyInfo(contactId, relationCallback);
        } else {
            QDClient.getInstance().getDeptInfo(contactId, relationCallback);
        }
    }

    @Override
    public void onDeptCheck(final int position, final QDContact contact) {
        // The check box toggles. Unchecking a department means the page can no longer be fully
        // selected, so the title goes straight back to all_selected.
        if (selectedDeptIds.contains(contact.getId())) {
            int index = selectedDeptIds.indexOf(contact.getId());
            selectedDeptIds.remove(index);
            selectedDepts.remove(index);
            tvTitleRight.setText(R.string.all_selected);
        } else {
            // At the limit a new department is ignored without a toast, unlike a user tap.
            if (limit != -1 && selectedIds.size() + selectedDeptIds.size() >= limit) {
                return;
            }
            selectedDepts.add(contact);
            selectedDeptIds.add(contact.getId());
            updateSelectAllTitle(contactAdapter.getContacts());
        }
        contactAdapter.setSelectedDeptIds(selectedDeptIds);
        // notifyDataSetChanged redraws the rows after the new department list is set.
        contactAdapter.notifyDataSetChanged();
        updateCountText();
    }

    /**
     * 根据Id和对应的Type获取联系人集合
     * @param contactId 联系人id
     * @param contactType 联系人type
     */
    private void loadContacts(String contactId, int contactType) {
        // Reads locally first. Only an empty result triggers the network request, and then the
        // adapter and title are filled later by relationCallback.
        List<QDContact> contacts = queryRelations(contactId, contactType);
        if (contacts.size() == 0) {
            requestRelations(contactId, contactType);
        }  else {
            contactAdapter.setContacts(contacts);
           updateSelectAllTitle(contacts);
        }
    }

    @Override
    public void onBackPressed() {
        // A single breadcrumb entry means the user is at the starting level. Modes 0 and 1003 just
        // close, while picking modes return the current lists with isBack true.
        if (navigationAdapter.getItemCount() == 1) {
            if (selectMode == 0 || selectMode == SELECT_FORWARD_MODE) {
                super.onBackPressed();
            } else {
                finishWithResult(true);
            }
        } else {
            // Otherwise the deepest level is popped and its parent is reloaded; the close button
            // hides again once only one level is left.
            navigationAdapter.removeLastContact();
            QDContact contact = navigationAdapter.getLastContact();
            loadContacts(contact.getId(), contact.getType());
            if (navigationAdapter.getItemCount() <= 1) {
                tvTitleClose.setVisibility(View.GONE);
            }
        }
    }

    private QDContactNavigationAdapter.ContactClickListener navigationListener = new QDContactNavigationAdapter.ContactClickListener() {
        @Override
        public void onContactClick(String contactId, int type) {
            // Tapping a breadcrumb entry reloads the list for that level.
            loadContacts(contactId, type);
        }
    };

    private MultiItemClickListener itemClickListener = new MultiItemClickListener() {
        @Override
        public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
            // Department rows drill down and push a breadcrumb entry; person rows toggle
            // selection, forward, or open details, depending on the mode.
            final QDContact contact = contactAdapter.getItem(position);
            if (contact.getType() == 7) {
                // In modes 1000 and 1002 a department already picked cannot be entered, so its
                // members cannot also be picked on their own.
                if (selectMode == 1000 || selectMode == 1002) {
                    if (selectedDeptIds.contains(contact.getId())) {
                        return;
                    }
                }
                navigationAdapter.addContact(contact);
                navigationRecyclerView.scrollToPosition(navigationAdapter.getItemCount() - 1);
                if (navigationAdapter.getItemCount() > 1) {
                    tvTitleClose.setVisibility(View.VISIBLE);
                }
                loadContacts(contact.getId(), contact.getType());
            } else if (contact.getType() == 5){
                if (selectMode == SELECT_USER_MODE || selectMode == SELECT_SINGLE_USER_MODE) {
                    if (banIds.contains(contact.getId())) {
                        return;
                    }
                    // Tapping a picked user unpicks them and resets the title, since the page is
                    // no longer fully selected.
                    if (selectedIds.contains(contact.getId())) {
                        int index = selectedIds.indexOf(contact.getId());
                        selectedIds.remove(index);
                        selectedUsers.remove(index);
                        tvTitleRight.setText(R.string.all_selected);
                    } else {
                        // Checks run in order: the limit (with a toast naming it), then the grade
                        // permission unless selectLeader is set, then email presence and format
                        // when showEmail is on. The first check that fails rejects the tap.
                        if (limit != -1 && selectedIds.size() + selectedDeptIds.size() >= limit) {
                            QDUtil.showToast(context, getString(R.string.over_person_limit, String.valueOf(limit)));
                            return;
                        } else if (!selectLeader && !AppUtil.canMessageByGrade(contact.getId(), contact.getSecLevelInfo(), contact.getDeptInfo())) {
                            QDUtil.showToast(context, R.string.user_select_no_permission_chat);
                            return;
                        } else if (showEmail && TextUtils.isEmpty(contact.getEmail())) {
                            QDUtil.showToast(context, R.string.user_no_have_email);
                            return;
                        } else if (showEmail && !AppUtil.isEmail(contact.getEmail())) {
                            QDUtil.showToast(context, R.string.user_no_match_email);
                            return;
                        }
                        selectedIds.add(contact.getId());
                        selectedUsers.add(contact);
                        updateSelectAllTitle(contactAdapter.getContacts());
                    }
                    contactAdapter.setSelectedIds(selectedIds);
                    updateCountText();
                } else if (selectMode == SELECT_FORWARD_MODE){
                    // In forward mode a user the grade check rejects is ignored without feedback.
                    if (!AppUtil.canMessageByGrade(contact.getId(), contact.getSecLevelInfo(), contact.getDeptInfo())) {
                        return;
                    }
                    // The forward target is chosen in this order: a shared uri, a message list, a
                    // single message, a file path; with none of these, the tapped contact is
                    // returned as the result unless it is banned.
                    Uri uri = getIntent().getParcelableExtra("uri");
                    if (uri != null) {
                        sendUriMessage(uri, getIntent().getStringExtra("type"),contact.getId(), contact.getName(), contact.getIcon(), false);
                    } else if (messages != null) {
                        showForwardDialog(messages, contact.getId(), contact.getName(), contact.getIcon(), false);
                    } else if (message != null) {
                        showForwardDialog(message, contact.getId(), contact.getName(), contact.getIcon(), false);
                    } else if (!TextUtils.isEmpty(filePath)) {
                        showShareDialog(filePath, contact.getId(), contact.getName(), contact.getIcon(), false);
                    } else {
                        if (!banIds.contains(contact.getId())) {
                            Intent intent = new Intent();
                            intent.putExtra("contact", contact);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                } else {
                    // Outside selection and forward modes, tapping a person opens their detail
                    // screen.
                    Intent intent = new Intent(context, QDUserDetailActivity.class);
                    intent.putExtra("userId", contact.getId());
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // With request code 100 in forward mode, the returned data is passed straight to this
            // screen's caller and the screen closes.
            if (requestCode == 100 && selectMode == SELECT_FORWARD_MODE) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
