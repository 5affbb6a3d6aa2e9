/*
 * Runs a multi-party group audio call screen on top of the shared Linphone SIP core. An outgoing
 * call puts the local user first in the member list and asks the server to create a room
 * (createMedia2). An incoming or direct-join call asks the server to bind a SIP id
 * (bindAndJoinMedia). Both paths store the SIP username and domain, then call connectSip, which
 * starts LinphoneService if needed and runs configureSip on the main thread; once registration
 * reports Ok, coreListener dials sipRoomId. Server commands arriving through onMeetingReceive
 * refresh the member grid or close the screen, and onDestroy ends the SIP call, leaves the room
 * and unbinds the SIP id.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDMeetingCallBack;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDAVCmd;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCallMultiAdapter;
import com.garvavan.teamwork.entity.QDCallMember;
import com.garvavan.teamwork.service.LinphoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.AccountCreator;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.LogCollectionState;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.VideoDefinition;

import unnamed.AppUtil;
import com.google.gson.reflect.TypeToken;
import unnamed.ImageLoaderUtil;
import com.google.gson.JsonObject;
import androidx.core.app.ActivityCompat;

/**
 * 群组多人通话界面
 * 启动参数：群组id、群成员列表、isOut(是否是主动呼叫别人)、isJoin(是否直接加入通话)
 *
 */
public class QDCallMultiActivity extends QDBaseActivity implements View.OnClickListener, QDMeetingCallBack {
    /**
     * Created on the thread that constructs the activity, so WaitForServiceThread can post
     * configureSip back to it.
     */
    public Handler mainHandler = new Handler();
    public GridView gridView;
    public View bottomView;
    public ImageView muteIcon, cancelIcon, acceptIcon, silenceIcon;
    public LinearLayout muteLayout, cancelLayout, acceptLayout, silenceLayout;
    public TextView cancelText, nameText;
    public Group group;
    public ImageView avatarIcon;
    /**
     * For outgoing calls, index 0 holds the local user inserted in onCreate; createMedia2 depends
     * on that and sends only the entries after it.
     */
    public List<QDCallMember> members;
    public String groupId;
    /**
     * roomId is the server room used for agree, join, reject, exit and invite; sipRoomId is the
     * SIP address dialed after registration. Outgoing calls overwrite both from the createMedia2
     * response; other modes keep the intent extras.
     */
    public String roomId, sipRoomId;
    /**
     * Filled by createMedia2 or bindAndJoinMedia before connectSip runs; configureSip reads them,
     * and onDestroy unbinds the SIP id only when sipUsername is non-empty.
     */
    public String sipUsername, sipDomain;
    public boolean isOut, isJoin;
    /**
     * Set once the server confirms create or bind; it decides what the hang-up button does and
     * whether onDestroy calls exitMedia.
     */
    public boolean isMediaReady;
    /**
     * Starts true in onCreate, is flipped by the speaker button and is passed unchanged to
     * AppUtil.setSpeakerMode.
     */
    public boolean isSilenced;

    public Core core;
    public QDCallMultiAdapter adapter;

    /**
     * Call duration shown in the title; it rises by one when the timer starts and then once per
     * timerTask run.
     */
    public int elapsedSeconds = 0;
    public Handler timerHandler = new Handler();

    /**
     * Attached to the core in configureSip and detached in releaseCall, so it reports only while
     * this screen owns the call.
     */
    public CoreListenerStub coreListener = new CoreListenerStub() {

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            super.onCallStateChanged(core, call, state, message);
            QDLog.e("111", "22222");
        }

        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
            super.onRegistrationStateChanged(core, cfg, state, message);
            // Registration success is what triggers the dial: interpretUrl turns sipRoomId into an
            // address and inviteAddress places the call. The bottom bar then switches to hang-up,
            // mute and speaker controls.
            if (state == RegistrationState.Ok) {
                Log.e("11111", "connect success");
                Address address = QDCallMultiActivity.this.core.interpretUrl(sipRoomId);
                QDCallMultiActivity.this.core.inviteAddress(address);

                cancelText.setText(R.string.av_hang_up);
                acceptLayout.setVisibility(View.GONE);
                muteLayout.setVisibility(View.VISIBLE);
                silenceLayout.setVisibility(View.VISIBLE);

                // Applies the current isSilenced value 2500 ms after the invite. It is posted to a
                // fresh Handler, not timerHandler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.setSpeakerMode(context, isSilenced);
                    }
                }, 2500);

                // Callee and joiner start the timer here, while the caller starts it on the first
                // JoinedNotify. The hasCallbacks check keeps a repeated Ok from starting a second
                // timer. The title shows 1 at once, then 2 after 1000 ms.
                if (!isOut && !timerHandler.hasCallbacks(timerTask)) {
                    elapsedSeconds++;
                    tvTitleName.setText(AppUtil.formatSeconds(elapsedSeconds));
                    timerHandler.postDelayed(timerTask, 1000);
                }

            } else if (state == RegistrationState.Failed) {
                // Shows the failure text and closes the screen; onDestroy then does the teardown.
                QDUtil.showToast(context, "Connect Failed:"+message);
                finish();
            }
        }
    };

    /**
     * 初始化view
     */
    public final void initView() {
        gridView = (GridView) findViewById(R.id.grid_view);
        bottomView = findViewById(R.id.view_bottom);
        muteIcon = (ImageView) bottomView.findViewById(R.id.iv_mute);
        cancelIcon = (ImageView) bottomView.findViewById(R.id.iv_cancel);
        acceptIcon = (ImageView) bottomView.findViewById(R.id.iv_accept);
        silenceIcon = (ImageView) bottomView.findViewById(R.id.iv_silence);
        muteLayout = (LinearLayout) bottomView.findViewById(R.id.ll_mute);
        cancelLayout = (LinearLayout) bottomView.findViewById(R.id.ll_cancel);
        acceptLayout = (LinearLayout) bottomView.findViewById(R.id.ll_accept);
        silenceLayout = (LinearLayout) bottomView.findViewById(R.id.ll_silence);
        cancelText = (TextView) bottomView.findViewById(R.id.tv_cancel);
        nameText = (TextView) findViewById(R.id.tv_name);
        avatarIcon = (ImageView) findViewById(R.id.iv_icon);
        group = (Group) findViewById(R.id.group);

        // The speaker icon starts in the unselected look, which matches the initial isSilenced =
        // true.
        silenceIcon.setImageResource(R.mipmap.ic_silence_unselected);

        cancelLayout.setVisibility(View.VISIBLE);

        // Three modes are handled: outgoing shows Cancel; direct join shows Hang up; incoming
        // shows the caller card with Refuse and Accept.
        if (isOut || isJoin) {
            if (isOut) {// 我主动呼出
                cancelText.setText(R.string.str_cancel);
            } else {// 直接加入通话
                cancelText.setText(R.string.av_hang_up);
            }
        } else {// 我被呼叫，尚未接听
            gridView.setVisibility(View.GONE);
            group.setVisibility(View.VISIBLE);

            cancelText.setText(R.string.str_refuse);
            acceptLayout.setVisibility(View.VISIBLE);

            QDCallMember user = getIntent().getParcelableExtra("user");
            if (user != null) {
                ImageLoaderUtil.getInstance().loadAvatar(context, user.getId(), user.getName(), user.getAvatar(), avatarIcon);
                nameText.setText(user.getName());
            }else {
                gridView.setVisibility(View.VISIBLE);
                group.setVisibility(View.GONE);
            }
        }

        cancelIcon.setOnClickListener(this);
        acceptIcon.setOnClickListener(this);
        muteIcon.setOnClickListener(this);
        silenceIcon.setOnClickListener(this);


        // The title-right button opens the member picker used for inviting.
        ivTitleRight.setOnClickListener(this);

    }


    /**
     * 选择返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is the picker started from onClick. The chosen members are sent as JSON
        // with roomId to inviteMembers, and any other result is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 && data != null) {
                ArrayList<QDCallMember> selectMemberList = data.getParcelableArrayListExtra("selectedUserList");
                // 调用接口
                String param = QDGson.getGson().toJson(selectMemberList);
                QDClient.getInstance().getSelfManager().inviteMembers(roomId, param);
            }
        }
    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_mute) {// 静音
            // core stays null until configureSip runs, so mute and speaker taps do nothing before
            // SIP setup.
            if (core == null) return;
            // Toggles the microphone, then picks the icon from the state read back from the core.
            core.enableMic(!core.micEnabled());
            if (core.micEnabled()) {
                muteIcon.setImageResource(R.mipmap.ic_mute_selected);
            } else {
                muteIcon.setImageResource(R.mipmap.ic_mute_unselected);
            }
        } else if (view.getId() == R.id.iv_silence) {// 扬声器
            if (core == null) return;
            if (isSilenced) {
                isSilenced = false;
                silenceIcon.setImageResource(R.mipmap.ic_silence_selected);
            } else {
                isSilenced = true;
                silenceIcon.setImageResource(R.mipmap.ic_silence_unselected);
            }
            // Applies the new value right away; the registration callback applies it again later.
            AppUtil.setSpeakerMode(context, isSilenced);
        } else if (view.getId() == R.id.iv_accept) {// 接受
            // Switches from the caller card to the grid at once, before the server answers the
            // bind request.
            this.bindAndJoinMedia();
            group.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.iv_cancel) {// 挂断
            // Once media is ready, finishing is enough because onDestroy calls exitMedia. Before
            // that, a callee rejects with code 2 and closes, while an outgoing caller's tap does
            // nothing until createMedia succeeds.
            if (isMediaReady) {
                finish();
            } else {
                if (!isOut) {
                    QDClient.getInstance().getSelfManager().rejectMedia(roomId, 2);
                    finish();
                }
            }

        }else if (view.getId() == R.id.iv_title_right) {// 邀请
            // 获取已经选择过的人
            ArrayList<String> banIdList = new ArrayList<>();
            List<QDCallMember> banUserList = this.adapter.getMembers();
            for (QDCallMember user : banUserList) {
                banIdList.add(user.getId());
            }

            Intent intent = new Intent(context, QDCallMultiMemberActivity.class);
            intent.putExtra("groupId", groupId);
            intent.putStringArrayListExtra("banIdList", banIdList);
            intent.putExtra("isFromCall", true);

            startActivityForResult(intent, 1000);
        }
    }

    /**
     * 创建群多人房间
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call_multi);

        // Sets the speaker default before any code calls setSpeakerMode.
        isSilenced = true;

        initTitleView();
        viewTitle.setBackgroundColor(Color.TRANSPARENT);
        tvTitleBack.setVisibility(View.GONE);
        tvTitleName.setText(R.string.waiting_for_connect);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        ivTitleRight.setVisibility(View.VISIBLE);

        // For outgoing calls "selectedUserList" must be present, because the local user is
        // inserted into it below.
        members = getIntent().getParcelableArrayListExtra("selectedUserList");
        groupId = getIntent().getStringExtra("groupId");
        isOut = getIntent().getBooleanExtra("isOut", false);
        isJoin = getIntent().getBooleanExtra("isJoin", false);
        roomId = getIntent().getStringExtra("roomId");
        sipRoomId = getIntent().getStringExtra("sipRoomId");

        initView();

        adapter = new QDCallMultiAdapter(context);
        gridView.setAdapter(adapter);

        // The local user is given status 1 so filterMembers keeps them visible.
        if (isOut) {// 添加自己
            QDCallMember user = new QDCallMember();
            user.setAvatar(QDLoginInfo.getInstance().getUserIcon());
            user.setId(QDLoginInfo.getInstance().getUserId());
            user.setName(QDLoginInfo.getInstance().getUserName());
            user.setStatus(1);
            members.add(0, user);
        }

        adapter.setMembers(filterMembers(members));

        // Without permission a request is sent, and the call start moves to
        // onRequestPermissionsResult. An incoming call waits for Accept in either case.
        boolean hasPermission = this.checkAudioPermission();
        if (hasPermission) {
            if (isOut) {
                createMedia2();
            }else {
                if (isJoin) {// 直接加入
                    bindAndJoinMedia();
                }
            }
        }

        // Subscribes to server meeting commands; onDestroy unsubscribes.
        QDMeetingCallBackManager.getInstance().addCallBack(this);
    }

    /**
     * 销毁界面
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is stopped and the SIP call ended before the server is told the user left.
        timerHandler.removeCallbacks(timerTask);
        releaseCall();

        if (isMediaReady) {
            QDClient.getInstance().getSelfManager().exitMedia(roomId);
        }

        if (!TextUtils.isEmpty(sipUsername)) {
            QDClient.getInstance().getSelfManager().unbindSipId();
        }

        // Restores the speaker mode from the SDK hook setting, not from isSilenced.
        AppUtil.setSpeakerMode(context, QDSDKConfig.getInstance().isHaveHook());

        QDMeetingCallBackManager.getInstance().removeCallBack(this);
    }


    /**
     * 收到对端的消息
     *
     * @param cmd
     *            the cmd
     */
    @Override
    public void onMeetingReceive(QDAVCmd cmd) {
        String cmdS = cmd.getCmdName();
        // The body is parsed as a JSON object before the command name is checked.
        JsonObject jsonObjectWrapper = QDGson.getGson().fromJson(cmd.getBody(), JsonObject.class);
        // MeetClose ends the screen, and onDestroy does the cleanup.
        if (cmdS.equalsIgnoreCase("MeetClose")) {
            finish();
        }else if (cmdS.equalsIgnoreCase("LeavedNotify") || cmdS.equalsIgnoreCase("JoinedNotify") || cmdS.equalsIgnoreCase("RejectNotify")) {
            // These notifications carry the full "users" array, so the grid is replaced with the
            // filtered list rather than merged.
            String jsonS = jsonObjectWrapper.get("users").getAsJsonArray().toString();
            List<QDCallMember> userList = QDGson.getGson().fromJson(jsonS, new TypeToken<List<QDCallMember>>() {
            }.getType());
            adapter.setMembers(filterMembers(userList));

            // 有人加入后打开计时
            if (cmdS.equalsIgnoreCase("JoinedNotify") && isOut && !timerHandler.hasCallbacks(timerTask)) {
                elapsedSeconds++;
                tvTitleName.setText(AppUtil.formatSeconds(elapsedSeconds));
                timerHandler.postDelayed(timerTask, 1000);
            }
        }
    }

    /**
     * 权限请求回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The start path runs once for each entry in permissions, whatever its grant result.
        // checkAudioPermission requests a single permission, so one request leads to one run.
        for (int i = 0; i < permissions.length; ++i) {
            QDLog.i("QDCallActivity", "[Permission] " + permissions[i] + " is "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            if (isOut) {// 主动呼出
                createMedia2();
            } else if (isJoin) {// 直接加入; an incoming call waits for accept, as in onCreate
                bindAndJoinMedia();
            }
        }
    }

    /**
     * 检测音频权限
     *
     * @return
     */
    public final boolean checkAudioPermission() {
        List<String> needRequestList = new ArrayList<>();
        // Only RECORD_AUDIO is checked. A request with code 0 is sent and false is returned when
        // it is missing.
        if (this.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            needRequestList.add(Manifest.permission.RECORD_AUDIO);
            ActivityCompat.requestPermissions(this, needRequestList.toArray(new String[needRequestList.size()]), 0);
            return false;
        }
        return true;
    }

    /**
     * 释放linphone通话
     */
    public final void releaseCall() {
        if (core != null) {
            // Ends the current call if there is one, otherwise the conference, otherwise all
            // calls. It then detaches the listener and video windows so the core owned by
            // LinphoneService stops reaching this activity.
            Call call = core.getCurrentCall();

            if (call != null) {
                call.terminate();
            } else if (core.isInConference()) {
                core.terminateConference();
            } else {
                core.terminateAllCalls();
            }

            core.removeListener(coreListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
    }

    /**
     * 发起请求-->主动呼叫
     */
    public final void createMedia2() {
        Map<String, Object> param = new HashMap<>();
        // Request body for room creation; the numeric media_type and platform values are sent as
        // they are.
        param.put("media_type", 1);
        // Skips index 0, the local user added in onCreate. A list holding only the local user
        // sends an empty members array.
        List<QDCallMember> memberList = this.members.subList(1, this.members.size());
        param.put("members", QDGson.getGson().toJson(memberList));
        param.put("target_type", "group");
        param.put("target_id", groupId);
        param.put("platform", 5);
        param.put("create_uid", QDLoginInfo.getInstance().getUserId());
        param.put("create_uname", QDLoginInfo.getInstance().getUserName());
        param.put("create_uavatar", QDLoginInfo.getInstance().getUserIcon());

        // 发起请求
        QDClient.getInstance().getSelfManager().createMedia(param, new QDResultCallBack<String>() {

            @Override
            public void onSuccess(String string) {
                // Maps response fields to state: id to roomId, md_room_id to sipRoomId, md_server
                // to sipDomain and create_mid to sipUsername. The SIP connection starts only after
                // all four are set.
                isMediaReady = true;

                JsonObject jsonObjectWrapper = QDGson.getGson()
                        .fromJson(string, JsonObject.class);

                // room id
                roomId = jsonObjectWrapper.get("id").getAsString();
                sipRoomId = jsonObjectWrapper.get("md_room_id").getAsString();
                sipDomain = jsonObjectWrapper.get("md_server").getAsString();
                sipUsername = jsonObjectWrapper.get("create_mid").getAsString();

                connectSip();
            }

            @Override
            public void onError(String string) {
                // A failed room creation closes the screen.
                finish();
            }

        });
    }

    /**
     * 配置sip服务器
     */
    public final void configureSip() {
        // 01 获取linphone
        try {
            // If the service has no core yet, setup stops with no listener attached, so no call is
            // placed.
            core = LinphoneService.getCore();

            if (core == null) {
                return;
            }
            // 02 添加监听器
            core.addListener(coreListener);

            // 03 配置sip服务器
            LogCollectionState logCollectionState = LogCollectionState.Enabled;
            Factory.instance().enableLogCollection(logCollectionState);
            Factory.instance().setDebugMode(true, getResources().getString(R.string.app_name));


            // 验证信息是否存在
            ProxyConfig proxyConfig = core.getDefaultProxyConfig();
            // 第一次配置
            if (proxyConfig == null) {
                // First setup: the account creator builds a proxy config from the username, the
                // derived password, the domain and TCP. QVGA is preferred for video, and VP8
                // payloads are switched off.
                AccountCreator accountCreator = LinphoneService.getCore().createAccountCreator(null);
                accountCreator.setUsername(this.sipUsername);
                accountCreator.setPassword(this.buildPassword(this.sipUsername));
                accountCreator.setDomain(this.sipDomain);
                accountCreator.setTransport(TransportType.Tcp);
                ProxyConfig cfg = accountCreator.createProxyConfig();
                core.setDefaultProxyConfig(cfg);
                VideoDefinition videoDefinition = Factory.instance().createVideoDefinitionFromName("qvga");
                core.setPreferredVideoDefinition(videoDefinition);

                for (final PayloadType pt : core.getVideoPayloadTypes()) {
                    Log.e("1111", "title is:" + pt.getMimeType() + ", enable is: " + pt.enabled());
                    if (pt.getMimeType().equalsIgnoreCase("VP8")) {
                        pt.enable(false);
                    }
                }
            } else {// 更新数据
                // With a proxy config already present, the stored auth info gets the new username
                // and derived password, with ha1 and algorithm cleared, and registers are
                // refreshed. The identity username is changed between edit() and done().
                AuthInfo authInfo = proxyConfig.findAuthInfo();
                if (authInfo != null) {
                    authInfo.setUsername(this.sipUsername);
                    authInfo.setHa1(null);
                    authInfo.setPassword(this.buildPassword(this.sipUsername));
                    authInfo.setAlgorithm(null);

                    if (core != null) {
                        core.addAuthInfo(authInfo);
                        core.refreshRegisters();
                    }
                }

                proxyConfig.edit();

                Address address = proxyConfig.getIdentityAddress();
                if (address != null) {
                    address.setUsername(this.sipUsername);
                }

                proxyConfig.setIdentityAddress(address);
                proxyConfig.done();
            }
        } catch (Exception e) {
            // Any exception during setup makes the core upload its collected logs.
            core.uploadLogCollection();
        }
    }

    /**
     * Polls LinphoneService.isReady every 30 ms off the main thread, then posts configureSip to
     * mainHandler so the core is set up on the main thread. An interrupt ends the thread with a
     * RuntimeException.
     */
    public class WaitForServiceThread extends Thread {

        @Override
        public void run() {
            // 等待linphone服务就绪
            while (!LinphoneService.isReady()) {
                try {
                    Thread.sleep(30); // All 30ms
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    configureSip();
                }
            });
        }
    }

    /**
     * 建立sip链接
     */
    public final void connectSip() {
        // Starts the service and waits for it when it is not ready; otherwise configures at once.
        // Either way sipUsername and sipDomain must already be set.
        if (!LinphoneService.isReady()) {
            startService(new Intent(QDCallMultiActivity.this, LinphoneService.class));
            new QDCallMultiActivity.WaitForServiceThread().start();
        } else {
            configureSip();
        }
    }

    /**
     * Reschedules itself every 1000 ms until onDestroy removes it. Each run adds one second and
     * redraws the title through AppUtil.formatSeconds.
     */
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            tvTitleName.setText(AppUtil.formatSeconds(elapsedSeconds));
            timerHandler.postDelayed(this, 1000);
        }
    };


    /**
     * 真实加入房间
     */
    public final void bindAndJoinMedia() {
        // Asks the server for a SIP id and reads md_id and md_server. It then connects SIP, marks
        // media ready and tells the server to agree or join using roomId. onError leaves the
        // screen unchanged.
        QDClient.getInstance().getSelfManager().bindSipId(new QDResultCallBack<String>() {

            @Override
            public void onSuccess(String string) {
                JsonObject jsonObjectWrapper = QDGson.getGson().fromJson(string, JsonObject.class);
                sipUsername = jsonObjectWrapper.get("md_id").getAsString();
                sipDomain = jsonObjectWrapper.get("md_server").getAsString();
                // 建立sip链接
                connectSip();

                isMediaReady = true;

                // isJoin separates accepting an incoming call (agreeMedia) from joining a running
                // one (joinMedia).
                if (!isJoin) {// 接受呼叫
                    QDClient.getInstance().getSelfManager().agreeMedia(roomId);
                }else {// 直接加入
                    QDClient.getInstance().getSelfManager().joinMedia(roomId);
                }
            }

            @Override
            public void onError(String string) {

            }
        });
    }

    /**
     * 过滤空闲状态的人
     * @param userList
     * @return
     */
    public final List<QDCallMember> filterMembers(List<QDCallMember> userList) {
        // Keeps only members with status 0 or 1 and preserves their order. A status of 2, for
        // example, is left out of the grid.
        List<QDCallMember> displayUserList = new ArrayList<>();
        for (QDCallMember user : userList) {
            if (user.getStatus() != 0 && user.getStatus() != 1) {
                continue;
            }

            displayUserList.add(user);
        }

        return displayUserList;
    }

    /**
     * 构建password
     * @param username
     * @return
     */
    public final String buildPassword(String username) {
        // Builds "Qd" followed by four digits. Each digit is the digit-wise sum, wrapped at 10, of
        // a username character and the matching character of "1234". Username "5678" gives 6, 8, 0
        // and 2, so "Qd6802". The first four characters must be digits; otherwise parseInt throws
        // NumberFormatException, and a username shorter than four characters makes charAt throw
        // StringIndexOutOfBoundsException.
        StringBuilder password = new StringBuilder();
        password.append("Qd");
        // key码
        String passwordKey = "1234";
        for(int i = 0; i < passwordKey.length(); i++) {
            char usernameC = username.charAt(i);
            char keyC = passwordKey.charAt(i);
            int sum = Integer.parseInt(String.valueOf(usernameC)) + Integer.parseInt(String.valueOf(keyC));
            // Two digits add up to at most 18, so subtracting 10 once always leaves a single
            // digit: 18 becomes 8.
            int result = sum >= 10 ? (sum - 10) : sum;
            password.append(result);
        }
        return password.toString();
    }

}
