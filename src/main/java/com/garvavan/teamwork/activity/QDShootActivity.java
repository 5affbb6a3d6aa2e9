/*
 * Records a short video while the record button is held and returns its file path and duration to
 * the caller. onPressStart starts recording and a progress loop on progressHandler that redraws
 * the button and the seconds label every 50 ms until recordingStopped becomes true. onPressEnd
 * keeps a clip longer than 100 ticks: it asks timeoutHandler to stop the recorder and shows the
 * send and re-record buttons. A shorter clip is stopped and deleted, and a warning dialog appears.
 * Send returns RESULT_OK with the extras, while delete and back remove the file.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDMovieRecorderView;
import com.garvavan.teamwork.view.QDRecordedButton;

/**
 * 拍视频Activity
 */
public class QDShootActivity extends QDBaseActivity implements View.OnClickListener {
    public QDMovieRecorderView recorderView;
    public QDRecordedButton recordButton;
    public ImageView deleteButton, sendButton, switchCameraButton, backButton;
    public TextView hintText, timeText;

    /**
     * 录制停止消息处理后标志为true
     */
    public boolean maxDurationReached;
    /**
     * 是否录制结束标志..只有当用户录制结束与结束录制才会标志为true
     **/
    public boolean recordingStopped;

    /**
     * Created without a Looper argument during activity construction, so its messages run on the
     * thread that builds the activity. Only message 1 is acted on.
     */
    @SuppressLint("HandlerLeak")
    public Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Message 1 arrives both from onPressEnd and from the recorder's finish callback
                // when the maximum time is hit.
                recorderView.stopRecord();// 停止录制
                maxDurationReached = true;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!recordingStopped) {// 当录制没有结束
                recordButton.setProgress(recorderView.getTimeCount());// 设置进度
                progressHandler.sendEmptyMessageDelayed(0, 50);
                // The time count is in 10 ms units. For example, 234 gives 234/100 = 2 whole
                // seconds and 234%100/10 = 3 tenths, shown as "2.3s".
                double floor = Math.floor(recorderView.getTimeCount() / 100);
                int value = (int) floor;
                int pointValue = (int) (Math.floor(recorderView.getTimeCount() % 100 / 10));
                timeText.setText(value + "." + pointValue + "s");
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_shoot_send:// 确认
                // 将文件传递回去进行处理
                Intent intent = new Intent();
                intent.putExtra("filePath", recorderView.getmRecordFile().getAbsolutePath());
                // Converts 10 ms ticks to milliseconds, for example 234 becomes 2340.
                intent.putExtra("duration", recorderView.getTimeCount() * 10);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_shoot_delete: // 删除并重新录制
                //重新录制,需要清空文件和录制时间..显示相关控件..隐藏不必要控件
                if (recorderView.getmRecordFile() != null) {
                    recorderView.getmRecordFile().delete();
                }
                recordButton.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.INVISIBLE);
                timeText.setText("0.0s");
                backButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.GONE);
                break;
            case R.id.img_shoot_switch_camera:// 切换摄像头
                recorderView.switchCamera();// 切换摄像头
                break;
            case R.id.shoot_back:
                // Finishing without setResult hands the caller RESULT_CANCELED.
                if (recorderView.getmRecordFile() != null) {
                    recorderView.getmRecordFile().delete();
                }
                finish();
                break;
            default:
                break;
        }
    }

    public final void initView() {
        recorderView = (QDMovieRecorderView) findViewById(R.id.ll_shoot_content);
        recordButton = (QDRecordedButton) findViewById(R.id.btn_shooting);
        deleteButton = (ImageView) findViewById(R.id.tv_shoot_delete);
        sendButton = (ImageView) findViewById(R.id.tv_shoot_send);
        switchCameraButton = (ImageView) findViewById(R.id.img_shoot_switch_camera);
        backButton = (ImageView) findViewById(R.id.shoot_back);
        hintText = (TextView) findViewById(R.id.shoot_hint);
        timeText = (TextView) findViewById(R.id.tv_shoot_time);
        // The button's maximum is set in the same 10 ms ticks as getTimeCount(), so progress
        // values can be passed through directly.
        recordButton.setMax(QDMovieRecorderView.RECORD_MAX_TIME);// 进度计数单位为10ms
        recordButton.setOnGestureListener(new QDRecordedButton.OnGestureListener() {

            @Override
            public void onPressEnd() {//录制结束或者最大时长结束
                switchCameraButton.setEnabled(true);
                // 100 ticks is 1 second. Only clips longer than that are kept; anything shorter
                // takes the else branch.
                if (recorderView.getTimeCount() > 100) {
                    timeoutHandler.sendEmptyMessage(1);
                    //显示发送和重新录制按钮
                    recordButton.setVisibility(View.INVISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    //录制时间过短,清除刚录的文件
                    //提示录制时间过短
                    showTimeShortDialog();
                    //延时500ms发送消息2
                    timeoutHandler.sendEmptyMessageDelayed(2, 500);
                    recorderView.stopRecord();// 停止录制
                    if (recorderView.getmRecordFile() != null) {
                        recorderView.getmRecordFile().delete();
                    }
                }
                // Setting this ends the progress loop on its next tick, in both branches.
                recordingStopped = true;
                recordButton.reset();
            }

            @Override
            public void onTap() {
            }

            @Override
            public void onPressStart() {
                recorderView.record(new QDMovieRecorderView.OnRecordFinishListener() {

                    @Override
                    public void onRecordFinish() {
                        //录制停止,发一个消息
                        timeoutHandler.sendEmptyMessage(1);
                    }
                });
                //1.按钮按下去,隐藏提示,显示进度文字,隐藏返回键
                hintText.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                //2.设置录制标志和发送消息
                recordingStopped = false;
                progressHandler.sendEmptyMessageDelayed(0, 50);// 50ms发一次，
            }
        });
        recorderView.setNoPermissionClickListener(new QDMovieRecorderView.OnNoPermissionClickListener() {
        });
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * 拍摄时间过短
     */
    public final void showTimeShortDialog() {
        // Not cancelable, so only the confirm button closes it, and that button restores the idle
        // labels and the back button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(R.string.im_toast_time_short).setCancelable(false)
                .setPositiveButton(R.string.str_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timeText.setText("0.0s");
                        timeText.setVisibility(View.INVISIBLE);
                        hintText.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(null, null);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_shoot);
        // 全屏
        Window window = getWindow();
        // Full-screen is applied after setContentView and before initView binds the views.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initView();
    }

}
