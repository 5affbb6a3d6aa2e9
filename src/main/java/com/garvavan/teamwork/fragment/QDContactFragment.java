package com.garvavan.teamwork.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDContactCallBack;
import com.eldanix.base.callback.QDContactCallBackManager;
import com.eldanix.base.callback.QDUserInfoCallBack;
import com.eldanix.base.callback.QDUserInfoCallBackManager;
import com.eldanix.base.database.QDApplyDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDApplicationActivity;
import com.garvavan.teamwork.activity.QDContactActivity;
import com.garvavan.teamwork.activity.QDGroupActivity;
import com.garvavan.teamwork.activity.QDLabelListActivity;
import com.garvavan.teamwork.activity.QDMainActivity;
import com.garvavan.teamwork.activity.QDSearchAllActivity;
import com.garvavan.teamwork.activity.QDUserDetailActivity;
import com.garvavan.teamwork.adapter.QDContactAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.view.QDSideBar;

import java.util.List;

import unnamed.AppUtil;
import unnamed.ContactFactory;
import unnamed.MultiItemClickListener;

/**
 * Contact tab: the contact list with an alphabetic side bar. Contact and user-info callbacks are
 * registered until onDestroy.
 */
public class QDContactFragment extends QDBaseFragment implements View.OnClickListener, QDContactCallBack,
        QDUserInfoCallBack {
    public QDContactAdapter adapter;

    public ListView listView;
    public QDSideBar sideBar;

    public Dialog letterDialog;
    public TextView letterText;
    public String currentLetter;

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        super.onActivityCreated(state);

        // Title views must be bound before the title fields below are used.
        bindTitleViews(commonTitleView);
        // The letter dialog must exist before the side bar listener can show it.
        initLetterPopup();

        titleBackText.setText(R.string.main_tab_contact);
        titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.mipmap.ic_add);
        secondaryTitleView.setVisibility(View.GONE);
        titleSearchImage.setVisibility(View.VISIBLE);

        adapter = new QDContactAdapter(context);
        listView.setAdapter(adapter);

        titleSearchImage.setOnClickListener(this);
        secondaryTitleView.setOnClickListener(this);

        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int i, long l) {
                QDContact contact = adapter.getItem(i);
                // Types 0 and 2 open the contact screen, and 5 and 10 open user details. Type 6
                // rows are fixed entries chosen by id, ignoring case. Other types do nothing.
                switch (contact.getType()) {
                    case 0:
                    case 2:
                        startContactActivity(contact);
                        break;
                    case 10:
                    case 5:
                        Intent intent = new Intent(context, QDUserDetailActivity.class);
                        intent.putExtra("userId", contact.getId());
                        startActivity(intent);
                        break;
                    case 6:
                        if (contact.getId().equalsIgnoreCase("apply")) {
                            startActivity(new Intent(context, QDApplicationActivity.class));
                        } else if (contact.getId().equalsIgnoreCase("groups")) {
                            startActivity(new Intent(context, QDGroupActivity.class));
                        } else if (contact.getId().equalsIgnoreCase("friendLabel")) {
                            startActivity(new Intent(context, QDLabelListActivity.class));
                        }
                        break;
                }
            }
        });

        titleRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddMenu(titleRightImage, true);
            }
        });

        sideBar.setOnSelectIndexItemListener(new QDSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(int index, String letter, int screenLength) {
                // A screenLength of 1 hides the popup. Otherwise the popup is set up only when the
                // letter changes, so repeated events for the same letter skip the dialog work.
                if (screenLength == 1) {
                    letterDialog.dismiss();
                    currentLetter = null;
                } else if (!letter.equals(currentLetter)) {
                    currentLetter = letter;
                    letterText.setText(currentLetter.toUpperCase());
                    letterDialog.show();
                    // Content, gravity and size are applied to the dialog's window after show().
                    // The size is 200 by 200 pixels.
                    letterDialog.getWindow().setContentView(letterText);
                    letterDialog.getWindow().setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams params = letterDialog.getWindow().getAttributes();
                    params.width = 200;
                    params.height = 200;
                    letterDialog.getWindow().setAttributes(params);
                }
                // Index 0 scrolls to the top without looking for a header.
                if (index == 0) {
                    listView.smoothScrollToPosition(0);
                    return;
                }

                // scroll to the letter header of the selected index
                for (int i = 0; i < adapter.getCount(); i++) {
                    QDContact contact = adapter.getItem(i);
                    // Only type 4 rows are compared, ignoring case. The first match wins, and with
                    // no match the list stays where it is.
                    if (contact.getType() == 4) {
                        if (contact.getName().equalsIgnoreCase(letter)) {
                            listView.smoothScrollToPositionFromTop(i, 0, 200);
                            return;
                        }
                    }
                }
            }
        });

        // Both registrations are removed in onDestroy, so callbacks keep arriving until then.
        QDContactCallBackManager.getInstance().addCallBack(this);
        QDUserInfoCallBackManager.getInstance().addCallBack(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 101 that carries data leads to group creation.
        if (resultCode != Activity.RESULT_OK || requestCode != 101 ||
                null == data) {
            return;
        }

        createGroupFromSelection(data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_search:
            case R.id.view_search:
                startActivity(new Intent(context, QDSearchAllActivity.class));
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // contentView and headerView are base-class fields. onActivityCreated uses them for title
        // binding and click listeners.
        this.commonTitleView = rootView.findViewById(R.id.view_title);
        this.secondaryTitleView = rootView.findViewById(R.id.view_search);
        this.listView = rootView.findViewById(R.id.lv_list);
        this.sideBar = rootView.findViewById(R.id.side_bar);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        QDContactCallBackManager.getInstance().removeCallBack(this);
        QDUserInfoCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onRefresh() {
        refreshContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and badge are rebuilt on every resume, so changes made on other screens show on
        // return.
        refreshContacts();
    }

    @Override
    public void onUserStatusChange(String userId, int status) {
        // When AppUtil.hasCflag(65536) is false, status changes are ignored.
        if (!AppUtil.hasCflag(65536)) {
            return;
        }

        List<QDContact> list = adapter.getContacts();
        for (QDContact contact : list) {
            // Only type 10 rows whose id matches userId, ignoring case, trigger a redraw.
            if (contact.getType() == 10 && contact.getId().equalsIgnoreCase(userId)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);

        // The custom background is set only when AppUtil.hasCflag(128) is true.
        if (!AppUtil.hasCflag(128)) {
            return;
        }

        view.setBackground(AppUtil.createWatermark(getContext(), -1));
    }

    @Override
    public void onGetUserInfo(QDUser qdUser) {

    }

    @Override
    public void onUserInfoChange(String userId) {

    }

    public static QDContactFragment newInstance() {
        QDContactFragment fragment = new QDContactFragment();
        return fragment;
    }

    /**
     * Rebuilds the list and sets the tab badge to the unread apply count. The cast requires the
     * host to be a QDMainActivity.
     */
    public final void refreshContacts() {
        List<QDContact> list = ContactFactory.buildContacts(context);
        adapter.setContacts(list);

        int unreadCount = QDApplyDao.getInstance().getUnreadApplyCount();
        ((QDMainActivity) context).setContactBadge(unreadCount);
    }

    public final void initLetterPopup() {
        letterDialog = new Dialog(getContext(), R.style.DialogStyle);
        letterText = new TextView(getContext());
        letterText.setGravity(Gravity.CENTER);
        letterText.setTextColor(Color.WHITE);
        // Text size is scaled by AppUtil.spToPx from a base of 16.
        letterText.setTextSize(AppUtil.spToPx(context, 16));
        letterText.setBackground(getContext().getResources().getDrawable(R.drawable.im_text_dialog, null));
    }

    public final void startContactActivity(QDContact contact) {
        Intent intent = new Intent(context, QDContactActivity.class);
        intent.putExtra("contactId", contact.getId());
        intent.putExtra("contactName", contact.getName());
        intent.putExtra("contactType", contact.getType());
        // Only type 2 contacts pass a path.
        if (contact.getType() == 2) {
            intent.putExtra("contactPath", contact.getPath());
        }

        startActivity(intent);
    }
}
