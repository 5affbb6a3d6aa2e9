package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.entity.QDCallMember;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;

/**
 * Picks group members for a multi-party voice call. From the call screen ("isFromCall") the picks
 * go back as "selectedUserList" (QDCallMember list); from the chat it starts the call itself.
 */
public class QDCallMultiMemberActivity extends QDSelectMemberActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The member picker reads these in its onCreate: multi-select, and never myself.
        ArrayList<String> banIdList = getIntent().getStringArrayListExtra("banIdList");
        if (banIdList == null) {
            banIdList = new ArrayList<>();
        }
        banIdList.add(QDLoginInfo.getInstance().getUserId());
        getIntent().putStringArrayListExtra("banIdList", banIdList);
        getIntent().putExtra("selectMode", 1001);
        super.onCreate(savedInstanceState);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<QDCallMember> members = new ArrayList<>();
                for (QDContact contact : selectedUserList) {
                    members.add(QDCallActivity.member(contact.getId(), contact.getName(), contact.getIcon(), 0));
                }
                Intent intent;
                if (getIntent().getBooleanExtra("isFromCall", false)) {
                    intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedUserList", members);
                    setResult(RESULT_OK, intent);
                } else {
                    intent = new Intent(context, QDCallMultiActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("isOut", true);
                    intent.putParcelableArrayListExtra("selectedUserList", members);
                    startActivity(intent);
                }
                finish();
            }
        });
    }
}
