/*
 * Shows one group's members from the local database and runs in one of five modes read from the
 * launching intent's selectMode: 0 browses (tap opens a profile, the add button invites contacts),
 * 1 multi-selects ids, 2 picks one member, 3 picks a new owner, and 4 builds an @ mention
 * selection. onCreate reads the intent, loads the robot config in mode 4, then calls loadMembers,
 * which queries, sorts and feeds the adapter behind a single list header. Row taps, side-bar drags
 * and results from the search and contact screens all update the shared selectedIds and
 * selectedMembers lists. The activity registers as a group callback so that membership and role
 * changes from elsewhere trigger reloadMembers.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDGroupCallBack;
import com.eldanix.base.callback.QDGroupCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDGroupMemberIconAdapter;
import com.garvavan.teamwork.view.QDSideBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import org.greenrobot.eventbus.EventBus;
import unnamed.EventMessage;
import unnamed.GroupMemberAdapter;
import com.google.gson.JsonObject;
import unnamed.ListUtil;
import unnamed.MultiItemClickListener;

public class QDGroupMemberListActivity extends QDBaseActivity implements View.OnClickListener, QDGroupCallBack {
    /**
     * Sorted rows returned by queryMembers; outside mode 4 this is the adapter's data, so list
     * position p maps to members.get(p - 1).
     */
    public List<QDGroupMember> members;
    public String groupId;
    /**
     * The current user's role in this group; 0 is treated as an ordinary member who cannot add
     * people and gets no identity row in the @ list.
     */
    public int myRole;
    public ListView listView;
    public GroupMemberAdapter memberAdapter;
    public View searchView;
    public View countView;
    public TextView countText;
    public String warnSelectFirst;
    public String selectedHintFormat;
    /**
     * 0 browse, 1 multi-select, 2 single pick, 3 owner transfer, 4 @ selection; any other value
     * falls through to browse on row taps.
     */
    public int selectMode;
    public Button sureButton;
    /**
     * Accounts chosen in modes 1 and 4, capped at 50 by row taps; it is replaced wholesale when
     * the search screen returns.
     */
    public List<String> selectedIds;
    /**
     * Accounts shown but not selectable; passed in by the caller, and in mode 4 the current user
     * is added to it.
     */
    public List<String> banIdList;
    /**
     * Member objects matching selectedIds, used for the icon strip and the mode 4 result.
     */
    public List<QDGroupMember> selectedMembers;
    public QDSideBar sideBar;
    public Dialog letterDialog;
    public TextView letterText;
    /**
     * Letter currently shown in the popup, so dragging within one letter does not reshow the
     * dialog.
     */
    public String currentLetter;

    // 选择群成员@功能
    public RecyclerView recyclerView;
    public QDGroupMemberIconAdapter iconAdapter;
    public Button atSureButton;

    // 智能群
    public int robotEnabled;

    // 群信息
    public QDGroup group;

    /**
     * Order matters: views and the letter dialog must exist before modes adjust visibility, and
     * robotEnabled and group must be set before loadMembers queries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);
        initTitleView();
        initView();
        initLetterDialog();
        tvTitleBack.setText(R.string.group_member);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_add);

        // 用于群成员@
        selectedMembers = new ArrayList<>();

        groupId = getIntent().getStringExtra("groupId");
        selectMode = getIntent().getIntExtra("selectMode", 0);
        banIdList = getIntent().getStringArrayListExtra("banIdList");

        // 获取群信息
        group = QDGroupDao.getInstance().getGroupById(groupId);

        selectedHintFormat = context.getResources().getString(R.string.had_selected_user);
        warnSelectFirst = context.getResources().getString(R.string.warn_select_member_first);
        if (null == banIdList) {
            banIdList = new ArrayList<>();
        }
        selectedIds = new ArrayList<>();

        // Multi-select shows the count bar with its confirm button and hides the add button.
        if (selectMode == 1) {
            countView.setVisibility(View.VISIBLE);
            ivTitleRight.setVisibility(View.GONE);
        }

        // 群成员@功能
        if (selectMode == 4) {
            // 自己不能@自己
            banIdList.add(QDLoginInfo.getInstance().getUserId());
            // The icon strip and @ confirm button are created only in this mode, so
            // refreshSelectedCount must not touch iconAdapter otherwise.
            initIconList();

            // 加载机器人开关配置
            loadRobotConfig();
        }

        if (selectMode == 2 || selectMode == 3 || selectMode == 4) {
            ivTitleRight.setVisibility(View.GONE);
        }

        // Builds members, the header row and the adapter; everything that reads members or
        // memberAdapter depends on this having run.
        loadMembers();

        // Paired with removal in onDestroy so that group events stop reaching a destroyed
        // activity.
        QDGroupCallBackManager.getInstance().addCallBack(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QDGroupCallBackManager.getInstance().removeCallBack(this);
    }

    public final void initView() {
        listView = findViewById(R.id.lv_list);
        searchView = findViewById(R.id.view_search);
        countView = findViewById(R.id.view_count);
        countText = countView.findViewById(R.id.tv_count);
        sureButton = countView.findViewById(R.id.btn_sure);
        sideBar = findViewById(R.id.side_bar);
        ivTitleRight.setOnClickListener(this);
        searchView.setOnClickListener(this);
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view added in loadMembers, so adapter items start at
                // position 1.
                if (position == 0) {
                    return;
                }
                // In mode 4 the adapter holds buildAtListData rows, so the clicked item is read
                // from the adapter rather than from members.
                if (selectMode == 1 || selectMode == 4 ) {
                    // 多选或群成员@
                    String chatId = memberAdapter.getItem(position - 1).getAccount();

                    // 身份标识点击，直接返回
                    if (TextUtils.isEmpty(chatId)) {
                        // Letter headers and the identity row both have an empty account; only
                        // view type 0 ends the selection, passing extend true so that an empty
                        // selection is still returned.
                        if (memberAdapter.getItemViewType(position-1) == 0) {
                            finishWithSelection(true);
                        }
                        return;
                    }

                    // Banned accounts, including the user's own in mode 4, are ignored silently.
                    if (banIdList.contains(chatId)) {
                        return;
                    }

                    // Once 50 ids are held, a click on an unselected member only shows the limit
                    // warning; selected members can still be deselected.
                    if (selectedIds.size() >= 50 && !selectedIds.contains(chatId)) {
                        QDUtil.showToast(context, R.string.at_limit_warn);
                    } else {
                        if (selectedIds.contains(chatId)) {
                            selectedIds.remove(chatId);
                            selectedMembers.remove(memberAdapter.getItem(position-1));
                        } else {
                            selectedIds.add(chatId);
                            selectedMembers.add(memberAdapter.getItem(position-1));
                        }
                        // The adapter gets the whole list again to redraw check marks, and
                        // refreshSelectedCount updates the count text or the @ bar.
                        memberAdapter.setSelectedIds(selectedIds);
                        refreshSelectedCount();
                    }
                } else if (selectMode == 2) {
                    // In modes 2 and 3 adapter data is members itself, so position - 1 indexes it
                    // directly.
                    QDGroupMember member = members.get(position - 1);
                    finishWithMember(member);
                } else if (selectMode == 3) {
                    // 选中转让群主
                    String userId = members.get(position - 1).getAccount();
                    // Comparison ignores case to match how account ids are compared elsewhere in
                    // this class.
                    if (userId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                        // 不能给自己转让
                        QDUtil.showToast(context, R.string.owner_can_not_trans_self);
                    } else {
                        transferOwner(userId);
                    }
                } else {
                    Intent intent = new Intent(context, QDUserDetailActivity.class);
                    intent.putExtra("userId", members.get(position - 1).getAccount());
                    startActivity(intent);
                }
            }
        });

        sideBar.setOnSelectIndexItemListener(new QDSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(int index, String letter, int action) {
                // Lifting the finger hides the popup and clears currentLetter, so touching the
                // same letter again shows it once more.
                if (action == MotionEvent.ACTION_UP) {
                    letterDialog.dismiss();
                    currentLetter = null;
                } else {
                    // For example, dragging across B several times shows the dialog once; moving
                    // to C swaps the text and resizes the window to 200 by 200 pixels.
                    if (!letter.equals(currentLetter)) {
                        currentLetter = letter;
                        letterText.setText(currentLetter.toUpperCase());
                        letterDialog.show();
                        // The content view and size are applied after show, once the dialog window
                        // exists.
                        letterDialog.getWindow().setContentView(letterText);
                        letterDialog.getWindow().setGravity(Gravity.CENTER);
                        WindowManager.LayoutParams layoutParams = letterDialog.getWindow().getAttributes();
                        layoutParams.width = 200;
                        layoutParams.height = 200;
                        letterDialog.getWindow().setAttributes(layoutParams);
                    }

                }

                // Index 0 jumps to the top; other letters search for the header row built by
                // buildAtListData, an entry with no account whose name is that letter.
                if (index == 0) {
                    listView.smoothScrollToPosition(0);
                } else {
                    for (int i = 0; i < memberAdapter.getCount(); i++) {
                        QDGroupMember member = memberAdapter.getItem(i);
                        if (TextUtils.isEmpty(member.getAccount()) && !TextUtils.isEmpty(member.getName())
                                && member.getName().equalsIgnoreCase(letter)) {
                            // i + 1 accounts for the list header view; the row is scrolled to the
                            // top edge over 200 milliseconds.
                            listView.smoothScrollToPositionFromTop(i + 1, 0, 200);
                            break;
                        }
                    }
                }
            }
        });

        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_right:
                openContactSelector();
                break;
            case R.id.view_search:
                Intent intent = new Intent(context, QDSearchActivity.class);
                // Search mode 5 is scoped to this group through chatId; its result returns under
                // request code 100.
                intent.putExtra("mode", 5);
                intent.putExtra("chatId", groupId);
                // Single-pick modes get a single-choice search; selection modes pass current
                // selections and bans so the search can show and return the full updated list.
                if (selectMode == 2 || selectMode == 3) {
                    intent.putExtra("isSingle", true);
                } else if (selectMode == 1 || selectMode == 4) {
                    intent.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIds);
                    intent.putStringArrayListExtra("banIdList", (ArrayList<String>) banIdList);
                    intent.putExtra("isSelectLeader", true);
                }
                startActivityForResult(intent, 100);
                break;
            case R.id.btn_sure:
                // Confirm for mode 1 returns account ids only, while mode 4 returns member objects
                // through finishWithSelection.
                if (selectedIds.size() == 0) {
                    QDUtil.showToast(context, warnSelectFirst);
                } else {
                    Intent intent2 = new Intent();
                    intent2.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIds);
                    setResult(RESULT_OK, intent2);
                    finish();
                }
                break;
            case R.id.btn_at_sure:
                finishWithSelection(false);
                break;
            default:
                break;
        }
    }

    /**
     * 打开通讯录选择人员
     **/
    public final void openContactSelector() {
        // 这里把所有群员ID放到banList里,避免显示该群所有人
        ArrayList<String> banIdList = new ArrayList<>();
        // The local list shadows the field: it lists every current member, so the contact picker
        // hides people already in the group.
        for (QDGroupMember member : members) {
            banIdList.add(member.getAccount());
        }
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        // The picker returns its choice as selectedIdList under request code 109.
        intent.putExtra("selectMode", 1001);
        intent.putStringArrayListExtra("banIdList", banIdList);
        startActivityForResult(intent, 109);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or missing data are ignored in all modes.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 109) {
                ArrayList<String> userIdList = data.getStringArrayListExtra("selectedIdList");
                getWaitingDialog().show();
                // The chosen ids are sent as one JSON array; on success the returned members are
                // appended without re-sorting and an event of type 4 announces them with the group
                // id.
                QDClient.getInstance().getGroupManager().addMember(groupId, QDGson.getGson().toJson(userIdList), new QDResultCallBack<List<QDGroupMember>>() {
                    @Override
                    public void onSuccess(List<QDGroupMember> t) {
                        getWaitingDialog().dismiss();
                        members.addAll(t);
                        memberAdapter.setData(members);
                        EventMessage message = new EventMessage();
                        message.setType(4);
                        message.setGroupId(groupId);
                        message.setMembers(t);
                        EventBus.getDefault().post(message);
                    }

                    @Override
                    public void onError(String message) {
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, message);
                    }
                });
                // Returns so the request 100 handling below is not evaluated for an add result.
                return;
            }
            if (requestCode == 100) {
                // Mode 2 looks the returned id up in this group's stored members and finishes with
                // it if found; mode 3 transfers ownership unless the id is the user's own.
                if (selectMode == 3 || selectMode == 2) {
                    String userId = data.getStringExtra("chatId");
                    if (selectMode == 4 || selectMode == 2) {
                        QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(groupId, userId);
                        if (member != null) {
                            finishWithMember(member);
                        }
                    } else if (userId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                        QDUtil.showToast(context, R.string.owner_can_not_trans_self);
                    } else {
                        transferOwner(userId);
                    }
                } else if (selectMode == 1 || selectMode == 4) {
                    // The search returns the complete selection, so selectedMembers is rebuilt
                    // from members, in list order rather than click order.
                    selectedIds = data.getStringArrayListExtra("selectedIdList");
                    // 需要在selectedMembers列表中移除取消选择的项
                    selectedMembers.clear();
                    for (QDGroupMember member : members) {
                        if (selectedIds.contains(member.getAccount())) {
                            selectedMembers.add(member);
                        }
                    }
                    memberAdapter.setSelectedIds(selectedIds);
                    refreshSelectedCount();
                }
            }
        }
    }

    /**
     * 转让群主
     **/
    public final void transferOwner(final String userId) {
        // The waiting dialog stays up until the server answers; success posts an event of type 7
        // carrying the new owner and group, then closes the screen.
        getWaitingDialog().show();
        QDClient.getInstance().getGroupManager().setOwner(groupId, userId, new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                getWaitingDialog().dismiss();
                EventMessage message = new EventMessage();
                message.setType(7);
                message.setUserId(userId);
                message.setGroupId(groupId);
                EventBus.getDefault().post(message);
                finish();
            }

            @Override
            public void onError(String message) {
                getWaitingDialog().dismiss();
                QDUtil.showToast(context, message);
            }
        });
    }

    /**
     * 完成群成员@操作并返回
     * extend为false指点击"确定"的调用，为true时指点击列表中的身份标识项。
     **/
    public final void finishWithSelection(boolean extend) {
        // An empty selection is refused only for the confirm button; the identity row returns even
        // with nothing selected.
        if (selectedIds.size() == 0 && !extend) {
            QDUtil.showToast(context, warnSelectFirst);
        } else {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("selectedList", (ArrayList<QDGroupMember>) selectedMembers);
            // isWithoutSymbol is echoed back unchanged from the launching intent.
            intent.putExtra("isWithoutSymbol", getIntent().getBooleanExtra("isWithoutSymbol", false));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public final void finishWithMember(QDGroupMember member) {
        // In mode 2, members with role 1 or 2 cannot be chosen and only a toast is shown.
        if (selectMode == 2 && (member.getRole() == 2 || member.getRole() == 1)) {
            QDUtil.showToast(context, R.string.group_mute_unable);
        } else {
            Intent intent = new Intent();
            intent.putExtra("userId", member.getAccount());
            // The result name prefers the group nickname and falls back to the member's name when
            // the nickname is empty.
            if (TextUtils.isEmpty(member.getNickName())) {
                intent.putExtra("userName", member.getName());
            } else {
                intent.putExtra("userName", member.getNickName());
            }
            intent.putExtra("userAvatar", member.getIcon());
            intent.putExtra("isWithoutSymbol", getIntent().getBooleanExtra("isWithoutSymbol", false));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 加载机器人开启关闭状态
     **/
    public final void loadRobotConfig() {
        // client_ext holds a JSON string nested inside the config JSON, so it is parsed a second
        // time; if enable_imrobot is absent the flag is 0, and if client_ext is missing or empty
        // the flag keeps its current value.
        String configText = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(configText)) {
            JsonObject object2 = QDGson.getGson().fromJson(configText, JsonObject.class);
            if (object2.has("client_ext")
                    && !TextUtils.isEmpty(object2.get("client_ext").getAsString())) {
                JsonObject object1 = QDGson.getGson().fromJson(object2.get("client_ext").getAsString(),
                        JsonObject.class);
                if (object1.has("enable_imrobot")) {
                    robotEnabled = object1.get("enable_imrobot").getAsInt();
                } else {
                    robotEnabled = 0;
                }
            }
        }
    }

    public final void initLetterDialog() {
        // The dialog's text view is reused for every letter; the side-bar listener sets its text
        // and sizes the window.
        letterDialog = new Dialog(context, R.style.DialogStyle);
        letterText = new TextView(context);
        letterText.setGravity(Gravity.CENTER);
        letterText.setTextColor(Color.WHITE);
        letterText.setTextSize(AppUtil.spToPx(context, 16));
        letterText.setBackground(context.getResources().getDrawable(R.drawable.im_text_dialog, null));
    }

    @Override
    public void memberRemoved(String id, List<String> accounts) {
        // Membership, owner and manager changes for this group all lead to a full re-query and
        // refresh.
        if (id.equalsIgnoreCase(groupId)) {
            reloadMembers();
        }
    }

    @Override
    public void memberJoined(String id, List<QDGroupMember> members) {
        if (id.equalsIgnoreCase(groupId)) {
            reloadMembers();
        }
    }

    @Override
    public void ownerChange(String id, String ownerId) {
        if (id.equalsIgnoreCase(groupId)) {
            reloadMembers();
        }
    }

    @Override
    public void managerChange(String id, String adminId, int role) {
        if (id.equalsIgnoreCase(groupId)) {
            reloadMembers();
        }
    }

    @Override
    public void muteChange(String groupId, int mute) {

    }

    @Override
    public void updateNickName(String groupId, String account, String nickName) {

    }

    @Override
    public void updateGroupInfo(String id, QDGroup groupMember) {
        // Only the stored group is replaced; the robot row reflects it on the next reload.
        if (id.equalsIgnoreCase(groupId)) {
            this.group = groupMember;
        }
    }

    @Override
    public void memberMuteChange(String groupId, List<String> account, int mute) {

    }

    /**
     * 加载群成员
     **/
    public final void loadMembers() {
        // Members are read before the role scan and the adapter setup, both of which iterate
        // members.
        queryMembers();

        // 群成员@需要显示字母导航
        if (selectMode == 4) {
            sideBar.setVisibility(View.VISIBLE);
        }

        // Role 0 for the user hides the add button; if the user's row is absent, the button keeps
        // its earlier state.
        for (QDGroupMember member : members) {
            // The user's own row sets myRole, and role 0 hides the add button.
            if (member.getAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                myRole = member.getRole();
                if (myRole == 0) {
                    ivTitleRight.setVisibility(View.GONE);
                }
                break;
            }
        }

        // The title row is added as a list header before setAdapter, which keeps every item click
        // offset by one.
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
        TextView textView = view.findViewById(R.id.tv_name);
        View line = view.findViewById(R.id.iv_line);
        line.setVisibility(View.INVISIBLE);
        textView.setText(R.string.personnel_list);
        listView.addHeaderView(view);

        // The adapter receives the mode and ban list before its data so it can render checks and
        // disabled rows.
        memberAdapter = new GroupMemberAdapter(context, false);
        memberAdapter.setSelectMode(selectMode);
        memberAdapter.setBanIdList(banIdList);
        listView.setAdapter(memberAdapter);
        memberAdapter.setData(selectMode == 4 ? buildAtListData() : members);
    }

    /**
     * Reads members for the mode, sorted; used by the first load and by every reload.
     **/
    public final void queryMembers() {
        // Browse and @ modes read every member; the other modes exclude role 3 through the DAO's
        // role filter.
        if (selectMode == 0 || selectMode == 4) {
            members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);

            // 群成员@时，如果智能群开关已打开，且当前群为智能群，则添加群机器人成员
            if (selectMode == 4 && robotEnabled == 1 && group.getIsRobot() == 1) {
                QDGroupMember member = new QDGroupMember();
                member.setAccount("ID_FOR_ROBOT");
                member.setRole(3);
                member.setName(getString(R.string.group_robot));
                members.add(member);
            }
        } else {
            members = QDGroupMemberDao.getInstance().getMembersByGroupIdWithoutRole(groupId, 3);
        }
        // Sorting comes last so that both the browse list and the letter headers in
        // buildAtListData follow one order.
        ListUtil.sortMembers(members);
    }

    /**
     * 初始化群成员@icon列表
     **/
    public final void initIconList() {
        recyclerView = findViewById(R.id.recycler_view);
        atSureButton = findViewById(R.id.btn_at_sure);
        // The button starts with a count of 0 until the first selection updates it.
        atSureButton.setText(getResources().getString(R.string.sure_of_at, "0"));

        LinearLayoutManager manager = new LinearLayoutManager(context);
        // A horizontal layout manager shows the selected member icons as a single scrolling row.
        manager.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(manager);
        iconAdapter = new QDGroupMemberIconAdapter(context);
        recyclerView.setAdapter(iconAdapter);

        atSureButton.setOnClickListener(this);
    }

    /**
     * 刷新selectedIds的个数展示
     **/
    @SuppressLint("StringFormatMatches")
    public final void refreshSelectedCount() {
        // Mode 4 shows its bottom bar only while at least one member is selected and rewrites the
        // button with the count; other modes format the count into the had_selected_user text.
        if (selectMode == 4) {
            if (selectedIds.size() == 0) {
                findViewById(R.id.layout_at_bottom).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_at_bottom).setVisibility(View.VISIBLE);
            }
            iconAdapter.setMembers(selectedMembers);
            atSureButton.setText(getResources().getString(R.string.sure_of_at, Integer.valueOf(selectedIds.size())));
        } else {
            countText.setText(String.format(selectedHintFormat, selectedIds.size()));
        }
    }

    /**
     * The @ list: members with a letter header before each new initial among role 0 members, and
     * the identity row at the very top when the user's role is not 0.
     **/
    public final List<QDGroupMember> buildAtListData() {
        // For example, role 0 members with initials A, A, B give A-header, member, member,
        // B-header, member; members of other roles are added without headers.
        List<QDGroupMember> listData = new ArrayList<>();
        String firstLetter = "";
        for (QDGroupMember member : members) {
            // myRole is set here as well, since this also runs on reload and the identity row
            // depends on it.
            if (member.getAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                myRole = member.getRole();
            }
            // 群成员@插入字母
            if (member.getRole() == 0) {
                String letter = AppUtil.getInitial(member.getNameSp());
                // A header is inserted whenever the initial differs from the previous header's;
                // this relies on members being sorted first.
                if (!TextUtils.equals(firstLetter, letter)) {
                    QDGroupMember leader = new QDGroupMember();
                    leader.setName(letter);
                    listData.add(leader);
                    firstLetter = letter;
                }
            }
            listData.add(member);
        }
        // 非普通成员在列表顶部显示身份标识项
        if (myRole != 0) {
            // The identity row is an empty member at index 0, seen by the click handler as an
            // entry without an account.
            listData.add(0, new QDGroupMember());
        }
        return listData;
    }

    public final void reloadMembers() {
        // The same query path as the first load is reused, so the robot row and role filter stay
        // consistent; the header view and adapter are kept as they are.
        queryMembers();
        memberAdapter.setData(selectMode == 4 ? buildAtListData() : members);
        // The add button is shown or hidden by the user's current role, so promotions or demotions
        // take effect without reopening the screen.
        for (QDGroupMember member : members) {
            if (member.getAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                if (member.getRole() == 0) {
                    ivTitleRight.setVisibility(View.GONE);
                } else {
                    ivTitleRight.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

}
