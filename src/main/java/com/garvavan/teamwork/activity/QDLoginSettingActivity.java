package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;

/**
 * Server settings before login: IM server, its port and the web API server (empty = port 8002 of
 * the IM server). Saving rebuilds the HTTP client and the managers' services for the new address.
 */
public class QDLoginSettingActivity extends QDBaseActivity {
    public EditText serverEdit, portEdit, webApiEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_setting);
        initTitleView();
        tvTitleBack.setText(R.string.login_setting);
        serverEdit = findViewById(R.id.et_server);
        portEdit = findViewById(R.id.et_port);
        webApiEdit = findViewById(R.id.et_web_api);
        QDLoginInfo info = QDLoginInfo.getInstance();
        serverEdit.setText(info.getLoginServer());
        if (info.getLoginPort() != 0) {
            portEdit.setText(String.valueOf(info.getLoginPort()));
        }
        webApiEdit.setText(info.getWebApiServer());
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    public final void save() {
        String server = serverEdit.getText().toString().trim();
        String port = portEdit.getText().toString().trim();
        // Without a server there is no address to build the HTTP client on.
        if (TextUtils.isEmpty(server)) {
            return;
        }
        int loginPort;
        try {
            loginPort = TextUtils.isEmpty(port) ? 0 : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return;
        }
        QDLoginInfo info = QDLoginInfo.getInstance();
        info.setLoginServer(server);
        info.setLoginPort(loginPort);
        info.setWebApiServer(webApiEdit.getText().toString().trim());
        info.save();
        QDHttpUtil.getInstance().reset();
        finish();
    }
}
