/*
 * Serves as a template for editing one piece of group text. onCreate builds the shared screen and
 * save button, then calls the overridable init. The button trims the input, shows the waiting
 * dialog and hands the text to save. On success, saved updates local storage and returns the event
 * that is posted before the screen closes; on failure, the dialog closes and the error appears as
 * a toast. Subclasses override init, save and saved, and can reuse groupEvent.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import org.greenrobot.eventbus.EventBus;

import unnamed.EventMessage;

/**
 * Renames a group ("groupId", "groupName"). After the server accepts, the stored group is updated
 * and an EventMessage of type 0 tells the group settings screen. The description and nickname
 * editors extend it.
 */
public class QDGroupSetNameActivity extends QDBaseActivity {
    public EditText inputView;
    /**
     * Read from the intent before init runs, so every hook can rely on it.
     */
    public String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_set_name);
        initTitleView();
        groupId = getIntent().getStringExtra("groupId");
        inputView = findViewById(R.id.et_name);
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the callback passes the same trimmed text to saved.
                final String text = inputView.getText().toString().trim();
                getWaitingDialog().showDialog();
                save(text, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        getWaitingDialog().dismissDialog();
                        // saved writes the database before the event is posted, and the post
                        // happens before finish, so listeners see stored data.
                        EventBus.getDefault().post(saved(text));
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });
        // Called last, after the views and groupId are ready, so an overriding init can change the
        // title, hint, text and button.
        init();
    }

    /** Title and current value. */
    public void init() {
        tvTitleBack.setText(R.string.group_name);
        inputView.setText(getIntent().getStringExtra("groupName"));
        inputView.setSelection(inputView.length());
    }

    public void save(String text, QDResultCallBack callBack) {
        if (TextUtils.isEmpty(text)) {
            // An empty name is refused locally through the same onError path, so the waiting
            // dialog is dismissed and a toast shown without any request.
            callBack.onError(getString(R.string.group_name_empty));
            return;
        }
        QDClient.getInstance().getGroupManager().updateGroupName(groupId, text, callBack);
    }

    public EventMessage saved(String text) {
        QDGroup group = QDGroupDao.getInstance().getGroupById(groupId);
        group.setName(text);
        return groupEvent(0, group);
    }

    /**
     * Writes the changed group back with insertGroup before building the event, so the database
     * and the settings screen agree; the subclasses use type 0 for a rename and 1 for a
     * description.
     */
    public EventMessage groupEvent(int type, QDGroup group) {
        QDGroupDao.getInstance().insertGroup(group);
        EventMessage event = new EventMessage();
        event.setType(type);
        event.setGroupId(groupId);
        event.setGroup(group);
        return event;
    }
}
