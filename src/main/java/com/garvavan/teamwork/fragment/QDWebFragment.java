/*
 * Hosts an X5 WebView page, either as a root page (isMain) or as a page that finishes its
 * activity, and lets that page drive native screens and dialogs through a JavaScript object named
 * IMClient. A bridge call names a function and a JavaScript callback. The callback name is kept in
 * jsCallback and the request is dispatched on the UI thread. The answer comes back later through
 * callWebJs, often after a startActivityForResult round trip whose request code is matched in
 * onActivityResult. File choosing works separately: the chrome client parks the WebView's chooser
 * callbacks in fileCallback and multiFileCallback, and setFileResult, onPhotosSelected or
 * clearFileCallbacks answer them and drop them. The lifecycle order matters: onAttach reads the
 * arguments, onCreateView binds the views, onActivityCreated loads the page and wires the clients,
 * and onDestroy tears down the WebView and the location client.
 */
package com.garvavan.teamwork.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDAccHistoryModel;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDAccDetailActivity;
import com.garvavan.teamwork.activity.QDFilesActivity;
import com.garvavan.teamwork.activity.QDGaodeInfoActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.activity.QDGroupSettingActivity;
import com.garvavan.teamwork.activity.QDLoginActivity;
import com.garvavan.teamwork.activity.QDMainActivity;
import com.garvavan.teamwork.activity.QDPersonChatActivity;
import com.garvavan.teamwork.activity.QDPhotosActivity;
import com.garvavan.teamwork.activity.QDPlayVideoActivity;
import com.garvavan.teamwork.activity.QDPreviewImgActivity;
import com.garvavan.teamwork.activity.QDScanActivity;
import com.garvavan.teamwork.activity.QDSearchRemoteActivity;
import com.garvavan.teamwork.activity.QDSelectContactActivity;
import com.garvavan.teamwork.activity.QDUserDetailActivity;
import com.garvavan.teamwork.activity.QDWebActivity;
import com.garvavan.teamwork.entity.Photo;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.utils.QDWXShare;
import com.garvavan.teamwork.view.QDBottomPushPopupWindow;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.garvavan.teamwork.view.X5WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.BitmapSaver;
import unnamed.BottomActionSheet;
import unnamed.PhotoHelper;
import unnamed.DateFormatUtil;
import com.yanzhenjie.permission.AndPermission;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;
import unnamed.MultiClickListener;
import com.yanzhenjie.permission.Action;
import unnamed.StoragePaths;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.google.gson.reflect.TypeToken;

/**
 * Listens for command messages through QDMessageCallBack from onActivityCreated until onDestroy.
 * Of these callbacks only onCmdMessageRead does anything; the rest are empty.
 */
public class QDWebFragment extends QDBaseFragment implements QDMessageCallBack {
    /**
     * Bound in onCreateView; destroyed and set to null in onDestroy.
     */
    public X5WebView webView;
    /**
     * Shown when a page starts, hidden when it finishes, and fed the load progress in between.
     */
    public ProgressBar progressBar;
    /**
     * Raw JSON string of entry parameters from the arguments. When it is non-empty it configures
     * the title bar once, and page titles from the WebView no longer overwrite titleBackText.
     */
    public String info;
    /**
     * Address loaded first. Its host is one of the two hosts isTrustedPage accepts; the other is
     * the host of AppUtil.getWebApiUrl().
     */
    public String webUrl;
    //当前页面地址
    public String pageUrl;
    /**
     * When true the page is treated as a root screen. The back arrow shows only while there is
     * history, and backing out at the root moves the task to the background instead of finishing.
     * updateBackButton also leaves the close button alone.
     */
    public boolean isMain;
    /**
     * Share payload. It may come in through the arguments; otherwise showShareMenu builds it from
     * the page's parameters on first use. onActivityResult reads it again when a contact share
     * returns.
     */
    public QDAccHistoryModel accArticle;
    //记录当前的回调js
    public String jsCallback;
    //文件选择回调
    public ValueCallback<Uri> fileCallback;
    /**
     * Pending multi-file chooser answer from onShowFileChooser. Whichever of setFileResult,
     * onPhotosSelected or clearFileCallbacks runs first answers it and sets it back to null, so it
     * is answered once.
     */
    public ValueCallback<Uri[]> multiFileCallback;
    //加载对话框
    public AlertDialog loadingDialog;
    /**
     * Text view inside the lazily built loading dialog. It is created together with loadingDialog
     * on the first showLoading and reused for every later message.
     */
    public TextView loadingText;
    //视频全屏参数
    public static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Black full-window holder that wraps the video view; it is non-null only between
     * showCustomView and exitFullscreen.
     */
    public FrameLayout fullscreenContainer;
    /**
     * Video view handed over by the WebView. Its being non-null is the fullscreen flag that
     * showCustomView, exitFullscreen and handleBackPress test.
     */
    public View customView;
    /**
     * Stored so that exitFullscreen can tell the WebView the custom view is gone.
     */
    public IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Camera-or-album sheet built once in initActionSheet and shown when a page's file input has
     * no usable accept type.
     */
    public BottomActionSheet actionSheet;
    /**
     * Runs after onAttach has read the arguments and onCreateView has bound webView, so webUrl and
     * the views are both ready here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindTitleViews(commonTitleView);

        //加载首页
        pageUrl = webUrl;
        // pageUrl is seeded with the start address so that the bridge host check has a value even
        // before onPageStarted reports the first page.
        webView.loadUrl(webUrl);

        //添加JS接口对象
        webView.addJavascriptInterface(new JsBridge(), "IMClient");

        // info is parsed with Gson as a JSON object; a malformed string makes fromJson throw here,
        // before the clients are set.
        if (!TextUtils.isEmpty(info)) {
            //设置进入参数设置标题栏
            setTitleBar(QDGson.getGson().fromJson(info, JsonObject.class));
        }

        //设置WebChromeClient
        webView.setWebChromeClient(new WebChromeHandler());
        //设置WebPageClient
        webView.setWebViewClient(new WebPageClient());
        //添加打开照相选项框
        initActionSheet();
        // A root page starts without the back arrow drawable; onPageFinished puts it back once the
        // WebView has history.
        if (isMain) {
            titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The back text routes through goBack, so an open fullscreen video closes first and page
        // history is walked before the screen is left.
        titleBackText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                goBack();
            }
        });
        // The close text finishes the activity straight away, skipping page history and without
        // setting a result.
        titleCloseText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                getActivity().finish();
            }
        });
        // Registers for command messages. onDestroy removes the same instance, so the two calls
        // must stay paired.
        QDMessageCallBackManager.getInstance().addCallBack(this);
    }

    /**
     * Acts only when from equals "closewinview", ignoring case: the activity then finishes with
     * RESULT_OK and an empty intent. Any other value is ignored, and a null from throws on
     * equalsIgnoreCase.
     */
    @Override
    public void onCmdMessageRead(String from, String msgId) {
        if (from.equalsIgnoreCase("closewinview")) {
            //关闭当前活动
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * This and the following message callbacks are required by QDMessageCallBack and do nothing
     * here.
     */
    @Override
    public void onMessageConfirmed(String messageId) {

    }

    @Override
    public void onReceiveMsg(List<QDMessage> list, String s) {

    }

    @Override
    public void onMessageRead(String msgIds, long timestamp) {

    }

    @Override
    public void onSecretMessageRead(String msgIds, long timestamp) {

    }

    @Override
    public void onMessageCanceled(String msgId, String targetId) {

    }

    @Override
    public void onDeleteMessage(String msgId, String targetId) {

    }

    @Override
    public void onMessageClear() {

    }

    @Override
    public void onMessageSetTopOrUnTop(String targetId) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments come from newInstance. A fragment built without them has a null bundle, and
        // this line throws. The keys must match the ones newInstance writes.
        Bundle bundle = getArguments();
        info = bundle.getString("info");
        webUrl = bundle.getString("webUrl");
        isMain = bundle.getBoolean("isMain");
        accArticle = (QDAccHistoryModel) bundle.getSerializable("accArticle");
    }

    /**
     * Binds the three views that onActivityCreated relies on. commonTitleView is the bar that
     * setTitleBar shows, hides and recolors.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.web_view);
        progressBar = view.findViewById(R.id.progress_bar);
        commonTitleView = view.findViewById(R.id.view_title);
        return view;
    }

    //开启全屏播放视图
    public final void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view exists at a time. A second request while one is shown is
        // refused by telling its callback that it is already hidden.
        if(customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The holder goes into the window's decor view, so it covers the whole window, title bar
        // included, rather than only the fragment's layout.
        FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(context);
        fullscreenContainer.addView(view, FULL_SCREEN_PARAMS);
        decorView.addView(fullscreenContainer, FULL_SCREEN_PARAMS);
        customView = view;
        // The flag argument is inverted: false means enter fullscreen, so this call sets
        // FLAG_FULLSCREEN on the window.
        setFullscreenFlag(false);
        customViewCallback = callback;
    }

    //退出视频全屏
    public final void exitFullscreen() {
        // Returns when nothing is fullscreen, so handleBackPress and onHideCustomView may call it
        // at any time.
        if(customView == null) {
            return;
        }
        // Clears the window fullscreen flag first, then removes the holder. Both fields are nulled
        // before the WebView is told at the end, so customView already reads as not fullscreen by
        // then.
        setFullscreenFlag(true);
        FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    //设置窗口全屏标志，exitFullscreen为true时取消全屏
    public final void setFullscreenFlag(boolean exitFullscreen) {
        // The mask limits the change to FLAG_FULLSCREEN. true gives flags 0, which clears that
        // bit; false gives FLAG_FULLSCREEN, which sets it. Other window flags are untouched.
        int flags = exitFullscreen ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //自定义全屏布局
    public static class FullscreenHolder extends FrameLayout {

        /**
         * Black background so that the area around the video is dark.
         */
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Consumes every touch that reaches the holder, so taps during fullscreen playback never
         * fall through to the page beneath it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    //点击返回键处理
    public void goBack() {
        // Used by the title back button. Passing false means that on a root page with no history
        // the tap does nothing.
        handleBackPress(false);
    }

    //网页点击返回健处理
    public void handleBackPress(boolean executeSystemBack) {
        if (customView != null) { //如果是全屏播放视频情况下，第一次按返回键,退出全屏播放
            exitFullscreen();
        } else if (webView.canGoBack()) {
            webView.goBack();
            updateBackButton();
        } else {
            // At the start of history a non-root page finishes with RESULT_OK and no data. A root
            // page only moves the task to the background, and only when executeSystemBack is true,
            // so the activity stays alive.
            if (!isMain) {
                //关闭当前活动
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                if (executeSystemBack) {
                    getActivity().moveTaskToBack(true);
                }
            }
        }
    }

    /**
     * 实例化WebFragment
     * @param webUrl 加载的网页地址
     * @param info 传入参数
     * @return QDWebFragment
     */
    public static QDWebFragment newInstance(String webUrl, String info, boolean isMain, QDAccHistoryModel accHistoryModel) {
        // The four keys written here are exactly the ones onAttach reads back, so renaming one
        // side breaks the other.
        Bundle bundle = new Bundle();
        bundle.putString("webUrl", webUrl);
        bundle.putString("info", info);
        bundle.putBoolean("isMain", isMain);
        bundle.putSerializable("accArticle", accHistoryModel);
        QDWebFragment fragment = new QDWebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Overload for callers without a share article; accArticle stays null until showShareMenu
     * builds one.
     */
    public static QDWebFragment newInstance(String webUrl, String info, boolean isMain) {
        return newInstance(webUrl, info, isMain, null);
    }

    /**
     * Overload for non-root pages that carry a share article.
     */
    public static QDWebFragment newInstance(String weburl, String info, QDAccHistoryModel accHistoryModel) {
        return newInstance(weburl, info, false, accHistoryModel);
    }

    //设置标题内容 hidden 是否隐藏标题栏(0-隐藏，1-显示，不传为1) title 标题内容 bgcolor 标题背景色 没有icon显示text
    //rightMenu 右上角菜单按钮
    public final void setTitleBar(JsonObject jsonObject) {
        // hidden defaults to 1, and only the value 0 hides the bar: {"hidden":0} hides it, while
        // {"hidden":2} keeps it shown. A non-numeric hidden makes getAsInt throw.
        int hiddenTitle = 1;
        if (jsonObject.has("hidden")) {
            hiddenTitle = jsonObject.get("hidden").getAsInt();
        }
        if (hiddenTitle == 0) {
            commonTitleView.setVisibility(View.GONE);
        } else {
            //先隐藏标题栏按钮
            titleRightImage.setVisibility(View.GONE);
            titleRightText.setVisibility(View.GONE);
            titleFuncImage.setVisibility(View.GONE);
            titleFuncText.setVisibility(View.GONE);
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". Anything it cannot
            // parse throws IllegalArgumentException, and the rest of the bar setup is skipped.
            if (jsonObject.has("bgcolor")) {
                String bgColor = jsonObject.get("bgcolor").getAsString();
                commonTitleView.setBackgroundColor(Color.parseColor(bgColor));
            }
            if (jsonObject.has("title")) {
                String title = jsonObject.get("title").getAsString();
                // The title is written into titleBackText, the same view that carries the back
                // arrow.
                titleBackText.setText(title);
            }
            if (jsonObject.has("rightMenu")) {
                // A rightMenu that is not an array is ignored.
                boolean isShowRightMenu = jsonObject.get("rightMenu").isJsonArray();
                if (isShowRightMenu) {
                    JsonArray rightArray = jsonObject.getAsJsonArray("rightMenu");
                    // With two or more entries, the first fills the function slot (pos 0) and the
                    // second the right slot (pos 1); entries past the second are ignored. A single
                    // entry goes to the right slot and leaves the function slot hidden.
                    if (rightArray.size() >= 2) {
                        JsonObject buttonFunc = rightArray.get(0).getAsJsonObject();
                        setTitleButton(buttonFunc, 0);
                        JsonObject buttonRight = rightArray.get(1).getAsJsonObject();
                        setTitleButton(buttonRight, 1);
                    } else if (rightArray.size() == 1) {
                        //右边显示菜单
                        JsonObject buttonRight = rightArray.get(0).getAsJsonObject();
                        setTitleButton(buttonRight, 1);
                    }
                }
            }
        }
    }

    //设置标题栏按钮 0-左按钮 1-右按钮
    public final void setTitleButton(final JsonObject object, int pos) {
        // A non-empty icon takes precedence, and text is then not consulted. "more" and "add", in
        // any case, map to bundled images. Any other value is treated as an address, resolved with
        // AppUtil.resolveUrl and loaded by Glide with the add image as placeholder.
        if (object.has("icon") && !TextUtils.isEmpty(object.get("icon").getAsString())) {
            //有注册ICON
            String icon = object.get("icon").getAsString();
            if(pos == 0) {
                titleFuncImage.setVisibility(View.VISIBLE);
                if (icon.equalsIgnoreCase("more")) {
                    titleFuncImage.setImageResource(R.mipmap.ic_title_more);
                } else if(icon.equalsIgnoreCase("add")) {
                    titleFuncImage.setImageResource(R.mipmap.ic_add);
                } else {
                    //网络获取
                    Glide.with(context)
                            .load(AppUtil.resolveUrl(icon))
                            .placeholder(R.mipmap.ic_add)
                            .into(titleFuncImage);
                }
            } else {
                titleRightImage.setVisibility(View.VISIBLE);
                if (icon.equalsIgnoreCase("more")) {
                    titleRightImage.setImageResource(R.mipmap.ic_title_more);
                } else if(icon.equalsIgnoreCase("add")) {
                    titleRightImage.setImageResource(R.mipmap.ic_add);
                } else {
                    //网络获取
                    Glide.with(context)
                            .load(AppUtil.resolveUrl(icon))
                            .placeholder(R.mipmap.ic_add)
                            .into(titleRightImage);
                }
            }
            // submenu wins over event. With a submenu, the click opens showPopupMenu under this
            // button; otherwise an event string runs as JavaScript in the page.
            if(object.has("submenu")) {
                final JsonArray submenu = object.getAsJsonArray("submenu");
                if (pos == 0) {
                    titleFuncImage.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            showPopupMenu(titleFuncImage, submenu);
                        }
                    });
                } else {
                    titleRightImage.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            showPopupMenu(titleRightImage, submenu);
                        }
                    });
                }
            } else if(object.has("event")) {
                if (pos == 0) {
                    titleFuncImage.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            // The event text is read from the JSON at click time and run through a
                            // javascript: URL, so it must be a valid script expression such as
                            // "onMore()".
                            webView.loadUrl("javascript:" + object.get("event").getAsString());
                        }
                    });
                } else {
                    titleRightImage.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            webView.loadUrl("javascript:" + object.get("event").getAsString());
                        }
                    });
                }
            }
        } else if (object.has("text")) {
            // With an empty text the text button stays hidden, as setTitleBar left it, and no
            // listener is attached.
            String text = object.get("text").getAsString();
            if (!TextUtils.isEmpty(text)) {
                //使用文字按钮
                if (pos == 0) {
                    titleFuncText.setVisibility(View.VISIBLE);
                    titleFuncText.setText(text);
                } else {
                    titleRightText.setVisibility(View.VISIBLE);
                    titleRightText.setText(text);
                }
                if(object.has("submenu")) {
                    final JsonArray submenu = object.getAsJsonArray("submenu");
                    if (pos == 0) {
                        titleFuncText.setOnClickListener(new MultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                showPopupMenu(titleFuncText, submenu);
                            }
                        });
                    } else {
                        titleRightText.setOnClickListener(new MultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                showPopupMenu(titleRightText, submenu);
                            }
                        });
                    }
                } else if(object.has("event")) {
                    if (pos == 0) {
                        titleFuncText.setOnClickListener(new MultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                webView.loadUrl("javascript:" + object.get("event").getAsString());
                            }
                        });
                    } else {
                        titleRightText.setOnClickListener(new MultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                webView.loadUrl("javascript:" + object.get("event").getAsString());
                            }
                        });
                    }
                }
            }
        }
    }

    //根据网页历史更新关闭按钮状态
    public final void updateBackButton() {
        // Root pages never toggle the close button here. Other pages show it exactly while the
        // WebView can go back.
        if (isMain) {
            return;
        }
        if (webView.canGoBack()) {
            titleCloseText.setVisibility(View.VISIBLE);
        } else {
            titleCloseText.setVisibility(View.GONE);
        }
    }

    /**
     * WebChrome item对象
     */
    public class WebChromeHandler extends WebChromeClient {

        //更新加载进度
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Progress runs from 0 to 100; the bar's visibility is handled by the page client, not
            // here.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(webView, newProgress);
        }

        //获取网页标题信息
        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            if (!TextUtils.isEmpty(s)) {
                if (!s.contains("404") && !webView.getUrl().contains(s)) {
                    //没有传入参数时显示网页标题
                    if (TextUtils.isEmpty(info)) {
                        titleBackText.setText(s);
                    }
                }
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            showCustomView(view, customViewCallback);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }

        /**
         * 当有新的界面打开时
         *
         * @param view        browser view object
         * @param dialog      true for dialog, false for new window
         * @param userGesture user gesture flag
         * @param result      webview transport
         * @return boolean
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, Message result) {
            // 创建子容器webview来显示新窗口
            WebView childWebView = new WebView(view.getContext());
            // 指定自定义实现的WebViewClient，复写shouldOverrideUrlLoading 接口
            childWebView.setWebViewClient(new WebViewClient() {
                // The child WebView is not added to any layout here. Its only job is to catch the
                // first navigation of a new window and load that address in the parent view
                // instead, so window.open and target _blank links stay in this page.
                @Override
                public boolean shouldOverrideUrlLoading(WebView childView, String url) {
                    // 当子窗口内链接打开时，在父窗口中加载
                    view.loadUrl(url);
                    return true;
                }
            });
            // 将webview与传递的结果消息绑定
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) result.obj;
            // Hands the child to the transport and sends the message so the engine can continue;
            // returning true reports that a window was supplied.
            webViewTransport.setWebView(childWebView); // 新窗体WebView
            result.sendToTarget(); // 通知传递结束
            return true;
        }

        /**
         * 网页请求选择文件
         *
         * @param webView
         * @param valueCallback
         * @param fileChooserParams
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> valueCallback,
                                         FileChooserParams fileChooserParams) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes == null) {
                actionSheet.show();
            } else {
                //音频的筛选格式有: audio/*
                //视频的有:         video/*
                //图片有:          image/*
                String type = acceptTypes[0];
                if (type.equalsIgnoreCase("audio/*")) {
                    //录音
                    Intent audioIntent = new Intent();
                    audioIntent.setAction("android.provider.MediaStore.RECORD_SOUND");
                    // The recording target is the voice directory plus the current time in
                    // milliseconds and ".m4a". It is wrapped in a file Uri by
                    // AndPermission.getFileUri before being passed as EXTRA_OUTPUT.
                    String fileName = StoragePaths.voiceDir + System.currentTimeMillis() + ".m4a";
                    audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri audioUri = AndPermission.getFileUri(context, new File(fileName));
                    audioIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
                    // Request code 135 is read back in onActivityResult, where the recorded file's
                    // path is looked up from the returned content Uri.
                    startActivityForResult(audioIntent, 135);
                } else if (type.equalsIgnoreCase("video/*")) {
                    //录制视频
                    openCamera(30);
                } else if (type.equalsIgnoreCase("multiple/*")) {
                    //多图片选择
                    Intent photoIntent = new Intent(context, QDPhotosActivity.class);
                    // Limit 9, images only. The picked photos come back through
                    // PhotoHelper.selectedPhotos under request code 103.
                    photoIntent.putExtra("limit", 9);
                    photoIntent.putExtra("isOnlyImg", true);
                    startActivityForResult(photoIntent, 103);
                } else {
                    actionSheet.show();
                }
            }
            // Stored after the picker is launched. startActivityForResult returns at once, so this
            // is in place before any result arrives. Returning true promises the WebView that the
            // callback will be answered.
            multiFileCallback = valueCallback;
            return true;
        }

        //记录单文件选择回调
        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // Only records the callback. Nothing is launched here, so it waits for the next
            // setFileResult, onPhotosSelected or clearFileCallbacks.
            fileCallback = valueCallback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Supplies an empty full-size frame as the loading view for video.
            FrameLayout loadingLayout = new FrameLayout(context);
            loadingLayout.setLayoutParams(FULL_SCREEN_PARAMS);
            return loadingLayout;
        }
    }

    /**
     * WebPage item对象
     */
    public class WebPageClient extends WebViewClient {

        //开启新界面
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On Lollipop and later the address comes from the request's Uri; on older versions
            // the request's toString() is used.
            String url;
            //判断版本号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            QDLog.e("QDWebFragment", "The url is: " + url);

            //如果是网络地址则直接打开
            if (!TextUtils.isEmpty(url)) {
                // http and https addresses load in this same WebView. Other schemes, such as tel:
                // or mailto:, are handed to the system with ACTION_VIEW. If no app handles one it
                // is only logged, but it is still reported as handled, so the WebView does not try
                // to load it.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        QDLog.e("QDWebFragment", "No activity for url: " + url);
                    }
                    return true;
                }
            }
            // An empty address returns false, letting the WebView load it itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            QDLog.e("QDWebFragment", "The page is: " + url);
            // Tracks the address of each page that starts loading; the bridge compares this host
            // before running any command.
            pageUrl = url;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            QDLog.e("QDWebFragment", "The page finish ");
            // On a root page the back arrow is shown exactly when there is history. On other pages
            // the close button is shown once history exists; hiding it again is left to
            // updateBackButton.
            if (isMain) {
                if (view.canGoBack()) {
                    titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_title_white_back, 0, 0, 0);
                } else {
                    titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                //显示关闭按钮
                if (view.canGoBack()) {
                    titleCloseText.setVisibility(View.VISIBLE);
                }
            }
            progressBar.setVisibility(View.GONE);
            // Same title rule as onReceivedTitle: skip empty, "404" and address-like titles, and
            // keep an entry title from info.
            if (!TextUtils.isEmpty(view.getTitle())
                    && !view.getTitle().contains("404")
                    && !view.getUrl().contains(view.getTitle())) {
                if (TextUtils.isEmpty(info)) {
                    titleBackText.setText(view.getTitle());
                }
            }
        }
    }

    //判断当前页面是否与初始页面或应用服务器同源
    private boolean isTrustedPage() {
        String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        return pageUrl != null && (TextUtils.equals(host, Uri.parse(webUrl).getHost())
                || TextUtils.equals(host, Uri.parse(AppUtil.getWebApiUrl()).getHost()));
    }

    //处理Js调用
    public class JsBridge {

        /**
         * Called by page script as IMClient.function(jsonString). The dispatch is posted with
         * runOnUiThread because the handlers build dialogs and touch views. The string must be a
         * JSON object with string fields "fun" and "callback", plus "params" for most functions.
         */
        @JavascriptInterface
        public void function(final String params) {
            QDLog.e("QDWebFragment", "============= web params ===========\n" + params);
            // A missing "fun" or "callback" makes get() return null, and the call throws before
            // anything is dispatched.
            final JsonObject jsonObject = QDGson.getGson().fromJson(params, JsonObject.class);
            final String fun = jsonObject.get("fun").getAsString();
            // The callback name is stored before the page check and before the UI post, so each
            // call replaces it. Any reply sent later, even for an earlier call, goes to the most
            // recent name.
            jsCallback = jsonObject.get("callback").getAsString();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Commands run only while the current page's host matches; otherwise the call
                    // is dropped without a reply.
                    if (!isTrustedPage()) {
                        return;
                    }
                    // Unknown function names fall to the default case and get no reply.
                    switch (fun) {
                        case "alert":
                        // alert and confirm share the non-input dialog; its buttons answer through
                        // sureListener and cancelListener.
                        case "confirm":
                            //对话框提示
                            showConfirmDialog(jsonObject.get("params").getAsJsonObject(), false);
                            break;
                        case "vibrate":
                            //手机振动
                            vibrate2(jsonObject.get("params").getAsJsonObject());
                            break;
                        // toast sends no reply.
                        case "toast":
                            showAlertToast(jsonObject.get("params").getAsJsonObject());
                            break;
                        // actionSheet replies with the index of the tapped button.
                        case "actionSheet":
                            showActionSheet(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "multiSelect":
                            showMultiSelect(jsonObject.get("params").getAsJsonObject());
                            break;
                        // showLoading replies with an empty object right away; hideLoading sends
                        // nothing.
                        case "showLoading":
                            showLoading(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "hideLoading":
                            dismissLoading();
                            break;
                        case "prompt":
                            showConfirmDialog(jsonObject.get("params").getAsJsonObject(), true);
                            break;
                        // Replies at once with the logged-in user's id, name and avatar.
                        case "getLoginInfo":
                            //获取用户信息
                            sendLoginInfo();
                            break;
                        // The scanner returns its text under request code 160, and sendTextResult
                        // sends it back to the page.
                        case "scan":
                            //获取扫描数据
                            Intent scanIntent = new Intent(context, QDScanActivity.class);
                            scanIntent.putExtra("isFromWeb", true);
                            startActivityForResult(scanIntent, 160);
                            break;
                        // All three pickers share one handler; the function name decides which
                        // wheels are shown.
                        case "datetimepicker":
                        case "datepicker":
                        case "timepicker":
                            //时间选择器
                            showDatePicker(fun, jsonObject.get("params").getAsJsonObject());
                            break;
                        // open jumps to a native screen named by params.url; no reply is sent.
                        case "open": //打开IM客户端页面
                            openNativePage(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "selectContacts": //选择通讯录成员
                            openContactSelector(jsonObject.get("params").getAsJsonObject());
                            break;
                        // The chosen file returns under request code 104 and goes both to any
                        // pending chooser and to the callback.
                        case "chooseFile":  //选择文件
                            startActivityForResult(new Intent(context, QDFilesActivity.class), 104);
                            break;
                        // previewFile and downloadFile behave the same: download the file if
                        // needed, then open it locally.
                        case "previewFile":
                        case "downloadFile":
                            downloadFile6(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "previewPhoto":
                            previewImages(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "setPosition":
                            //打开地图查看位置信息
                            openMapActivity(jsonObject.get("params").getAsJsonObject());
                            break;
                        // Without location permission, the request goes through
                        // requestLocationPermission, which starts locating only if permission is
                        // granted. The reply comes from locationListener.
                        case "getPosition":
                            if (!AndPermission.hasPermissions(context, Permission.Group.LOCATION)) {
                                requestLocationPermission();
                            } else {
                                startLocation();
                            }
                            break;
                        // setWindow reconfigures the title bar at run time, with the same rules as
                        // the entry parameters.
                        case "setWindow":  //动态设置标题栏参数
                            setTitleBar(jsonObject.get("params").getAsJsonObject());
                            break;
                        // The new window's result comes back under request code 133 and is passed
                        // to this page's callback.
                        case "openWindow": //打开新web窗口
                            openWebActivity(jsonObject.get("params").getAsJsonObject());
                            break;
                        // closeWindow returns params to the opener and finishes; nothing is sent
                        // to the page.
                        case "closeWindow": //关闭当前窗口，可携带数据
                            finishWithResult(jsonObject.get("params").getAsJsonObject());
                            break;
                        case "startLocalApp": //打开本地应用参数 appcode-应用标识，对文章来说为：addon_acc targetId-应用来源ID
                            JsonObject appObject = jsonObject.get("params").getAsJsonObject();
                            if (appObject.has("appcode")) {
                                String appcode = appObject.get("appcode").getAsString();
                                // Only the appcode "addon_acc" is handled, and it then requires a
                                // targetId; other codes are ignored.
                                if (appcode.equalsIgnoreCase("addon_acc")) {
                                    Intent accIntent = new Intent(context, QDAccDetailActivity.class);
                                    accIntent.putExtra("accId", appObject.get("targetId").getAsString());
                                    startActivity(accIntent);
                                }
                            }
                            break;
                        case "startShareMenu":  //启动分享菜单
                            JsonObject shareObject = jsonObject.get("params").getAsJsonObject();
                            // The share menu opens only when params carries a url.
                            if (shareObject.has("url")) {
                                showShareMenu(jsonObject.get("params").getAsJsonObject());
                            }
                            break;
                        // For login, params is a string, not an object; handleLogin decodes and
                        // parses it.
                        case "login": //登录跳转
                            handleLogin(jsonObject.get("params").getAsString());
                            break;
                        case "playVideo": //播放视频
                            JsonObject videoObject = jsonObject.get("params").getAsJsonObject();
                            playVideo(videoObject.get("file").getAsString());
                            break;
                        case "startVideo": //录制视频
                            JsonObject videoInfo = jsonObject.get("params").getAsJsonObject();
                            // max_duration is required. When camera or microphone permission is
                            // missing, checkVideoPermission asks first and records only if
                            // permission is granted.
                            int duration = videoInfo.get("max_duration").getAsInt();
                            if (!AndPermission.hasPermissions(context,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA)) {
                                checkVideoPermission(duration);
                            } else {
                                openCamera(duration);
                            }
                            break;
                        case "getVersion": //获取版本号
                            sendAppVersion();
                            break;
                        case "recordCamera":  //录制视频或拍照
                            JsonObject typeObject = jsonObject.get("params").getAsJsonObject();
                            // A type of "video", in any case, records a clip with duration 30; any
                            // other type takes a photo through PhotoHelper.
                            if (typeObject.get("type").getAsString().equalsIgnoreCase("video")) {
                                openCamera(30);
                            } else {
                                PhotoHelper.openCamera(QDWebFragment.this);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    //选择文件结束
    public final void onFileSelected(Intent data) {
        // The picker's filePath answers a pending file chooser and is also sent to the callback,
        // e.g. {"status":1,"data":{"file":"/path/x.pdf"}}.
        String path = data.getStringExtra("filePath");
        setFileResult(path);
        JsonObject object = new JsonObject();
        object.addProperty("status", 1);
        JsonObject data2 = new JsonObject();
        data2.addProperty("file", path);
        object.add("data", data2);
        callWebJs(object.toString());
    }

    //开始选择通讯录成员
    public final void openContactSelector(JsonObject params) {
        // limit, type and selected are required. Each selected entry goes to the user lists when
        // its own type is "user" (any case) and to the department lists otherwise. A missing name
        // or avatar is stored as "".
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<QDContact> users = new ArrayList<>();
        ArrayList<String> deptIds = new ArrayList<>();
        ArrayList<QDContact> depts = new ArrayList<>();
        int limit = params.get("limit").getAsInt();
        String selectType = params.get("type").getAsString();
        String groupId = "";
        if (params.has("group_id")) {
            //是特别群组编辑或创建
            groupId = params.get("group_id").getAsString();
        }
        JsonArray selectMembers = params.getAsJsonArray("selected");
        //遍历成员用户或部门信息
        for (JsonElement parent : selectMembers) {
            String id = parent.getAsJsonObject().get("id").getAsString();
            QDContact contact = new QDContact();
            contact.setId(id);
            if (parent.getAsJsonObject().has("name")) {
                contact.setName(parent.getAsJsonObject().get("name").getAsString());
            } else {
                contact.setName("");
            }
            if (parent.getAsJsonObject().has("avatar")) {
                contact.setIcon(parent.getAsJsonObject().get("avatar").getAsString());
            } else {
                contact.setIcon("");
            }
            if (parent.getAsJsonObject().get("type").getAsString().equalsIgnoreCase("user")) {
                userIds.add(id);
                users.add(contact);
            } else {
                deptIds.add(id);
                depts.add(contact);
            }
        }
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        //需要判断选择类型
        if (selectType.equals("user")) {
            intent.putExtra("selectMode", 1001);
            intent.putStringArrayListExtra("selectedIdList", userIds);
            intent.putParcelableArrayListExtra("selectedUserList", users);
        } else if (selectType.equals("dept")) {
            intent.putExtra("selectMode", 1002);
            intent.putStringArrayListExtra("selectedDeptIdList", deptIds);
            intent.putParcelableArrayListExtra("selectedDeptList", depts);
        } else {
            intent.putExtra("selectMode", 1000);
            intent.putStringArrayListExtra("selectedIdList", userIds);
            intent.putParcelableArrayListExtra("selectedUserList", users);
            intent.putStringArrayListExtra("selectedDeptIdList", deptIds);
            intent.putParcelableArrayListExtra("selectedDeptList", depts);
        }
        // groupId is sent only when group_id was given and is non-empty.
        if (!TextUtils.isEmpty(groupId)) {
            intent.putExtra("groupId", groupId);
        }
        intent.putExtra("limit", limit);
        // The result comes back under request code 100, and buildSelectedContacts turns it into
        // the reply.
        startActivityForResult(intent, 100);
    }

    //创建群组
    private void createGroup6(String groupName, String url, List<String> members) {
        // Sends name, owner (the current user), avatar address and members to the group manager.
        // Nothing is reported to the page; the outcome is shown only as a toast.
        Map<String, String> params = new HashMap<>();
        params.put("name", groupName);
        params.put("owner", QDLoginInfo.getInstance().getUserId());
        // members travels as a JSON array string, e.g. ["u1","u2"], not as a list.
        String str = QDGson.getGson().toJson(members);
        params.put("members", str);
        params.put("avatar", url);
        QDClient.getInstance().getGroupManager()
                .createGroup(params, new QDResultCallBack<QDGroup>() {
                    @Override
                    public void onSuccess(QDGroup data) {
                        //创建成功
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, R.string.create_group_success);
                    }

                    @Override
                    public void onError(String msg) {
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, msg);
                    }
                });
    }

    /**
     * Rebuilds the page-facing member list from the selector's result: departments first, then
     * users, each as type, id, name and avatar. Both list extras must be present, because each
     * loop reads its list directly.
     */
    public final void buildSelectedContacts(Intent data) {
        List<String> ids = data.getStringArrayListExtra("selectedIdList");
        List<QDContact> users = data.getParcelableArrayListExtra("selectedUserList");
        List<QDContact> depts = data.getParcelableArrayListExtra("selectedDeptList");
        JsonObject retObject = new JsonObject();
        retObject.addProperty("status", 1);

        List<Map<String, Object>> membersList = new ArrayList<>();

        //添加部门信息
        for (QDContact department : depts) {
            Map<String, Object> members = new HashMap<>();
            members.put("type", "dept");
            members.put("id", department.getId());
            members.put("name", department.getName());
            members.put("avatar", department.getIcon());
            membersList.add(members);
        }
        //添加用户信息
        for (QDContact user : users) {
            Map<String, Object> members = new HashMap<>();
            members.put("type", "user");
            members.put("id", user.getId());
            members.put("name", user.getName());
            members.put("avatar", user.getIcon());
            membersList.add(members);
        }
        // Reply shape, e.g.
        // {"status":1,"data":[{"type":"dept","id":"d1","name":"Sales","avatar":""},{"type":"user",...}]}.
        // The key order inside each entry may vary, since the entries are HashMaps.
        retObject.add("data", QDGson.getGson().toJsonTree(membersList));
        callWebJs(retObject.toString());
    }

    /**
     * 跳转到对应的页面
     *
     * @param params url-页面指针  query-参数
     */
    public final void openNativePage(JsonObject params) {
        // params.url picks the screen and params.query carries its arguments. Unknown names are
        // ignored, and none of these screens sends a reply.
        String url = params.get("url").getAsString();
        switch (url) {
            case "groupInfo": //跳转到群信息界面
                final String groupId = params.getAsJsonObject("query").get("id").getAsString();
                final Intent groupIntent = new Intent(context, QDGroupSettingActivity.class);
                groupIntent.putExtra("groupId", groupId);
                // When no members are cached for the group, group info is fetched first, and the
                // settings screen opens only on success; a failure shows the error as a toast.
                if (QDGroupMemberDao.getInstance().getMembersByGroupId(groupId).size() == 0) {
                    //更新群信息
                    QDClient.getInstance().getGroupManager()
                            .getGroupInfo(groupId, new QDResultCallBack() {
                                @Override
                                public void onSuccess(Object data) {
                                    startActivity(groupIntent);
                                }

                                @Override
                                public void onError(String msg) {
                                    QDUtil.showToast(context, msg);
                                }
                            });
                } else {
                    startActivity(groupIntent);
                }
                break;
            case "userInfo": //跳转到用户详情界面
                String userId = params.getAsJsonObject("query").get("id").getAsString();
                Intent userIntent = new Intent(context, QDUserDetailActivity.class);
                userIntent.putExtra("userId", userId);
                startActivity(userIntent);
                break;
            case "dialogue": //跳转到对话界面
                String targetType = params.getAsJsonObject("query").get("targetType").getAsString();
                String targetId = params.getAsJsonObject("query").get("targetId").getAsString();
                Intent chatIntent;
                // A target type of "user", in any case, opens a person chat; every other type
                // opens a group chat. Both are keyed by chatId.
                if (targetType.equalsIgnoreCase("user")) {
                    chatIntent = new Intent(context, QDPersonChatActivity.class);
                } else {
                    chatIntent = new Intent(context, QDGroupChatActivity.class);
                }
                chatIntent.putExtra("chatId", targetId);
                startActivity(chatIntent);
                break;
            // Both names open the main activity and pass the name on as "info".
            case "addressList":
            case "conversationList":
                //返回主页面
                Intent mainIntent = new Intent(this.context, QDMainActivity.class);
                mainIntent.putExtra("info", url);
                startActivity(mainIntent);
                break;
            case "friendSearch":
                //搜索界面
                Intent intent3 = new Intent(context, QDSearchRemoteActivity.class);
                startActivity(intent3);
                break;
            case "createGroup":
                //打开选择成员界面
                Intent intent2 = new Intent(context, QDSelectContactActivity.class);
                // Opens the selector in user mode with the current user listed in banIdList. The
                // result returns under request code 101, where createGroupWithAvatar adds the
                // current user's own name and avatar first.
                intent2.putExtra("selectMode", 1001);
                ArrayList<String> ids = new ArrayList<>(1);
                ids.add(QDLoginInfo.getInstance().getUserId());
                intent2.putStringArrayListExtra("banIdList", ids);
                startActivityForResult(intent2, 101);
                break;
            default:
                break;
        }
    }

    //打开Web活动
    public final void openWebActivity(JsonObject params) {
        // The whole params object becomes the new page's info, so title keys such as title,
        // bgcolor or hidden set its bar; url is required. The result returns under request code
        // 133.
        Intent intent = new Intent(context, QDWebActivity.class);
        intent.putExtra("info", params.toString());
        intent.putExtra("webUrl", params.get("url").getAsString());
        startActivityForResult(intent, 133);
    }

    /**
     * 退出界面，并将参数作为结果数据返回
     *
     * @param params 传过来的携带数据
     */
    public final void finishWithResult(JsonObject params) {
        // params is returned as JSON text in the "info" extra, the same extra that case 133 of
        // onActivityResult reads.
        Intent intent = new Intent();
        intent.putExtra("info", params.toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    //预览图片
    public final void previewImages(JsonObject jsonObject) {
        // Each entry is passed through AppUtil.resolveUrl. index is handed to the preview screen
        // as the starting position, with no range check here.
        JsonArray files = jsonObject.getAsJsonArray("files");
        int index = jsonObject.get("index").getAsInt();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            list.add(AppUtil.resolveUrl(files.get(i).getAsString()));
        }
        Intent intent = new Intent(context, QDPreviewImgActivity.class);
        intent.putStringArrayListExtra("imgList", list);
        intent.putExtra("position", index);
        startActivity(intent);
    }

    //开始下载文件
    public final void downloadFile6(JsonObject params) {
        // url is required; name is optional.
        String url = params.get("url").getAsString();
        String fileName = "";
        if (params.has("name")) {
            fileName = params.get("name").getAsString();
        }
        // Only addresses starting with "http" are handled; others return without a reply or a
        // message.
        if (url.startsWith("http")) {
            // Without a name, the file is named after the last path segment:
            // ".../files/report.pdf" saves as downloadDir + "report.pdf". A non-empty name
            // replaces that segment.
            String target = StoragePaths.downloadDir + url.substring(url.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(fileName)) {
                target = StoragePaths.downloadDir + fileName;
            }
            // Targets that resolve outside the download directory, for instance a name such as
            // "../x", are dropped here.
            if (!isInDownloadDir(StoragePaths.downloadDir, target)) {
                return;
            }
            File file = new File(target);
            // An existing file at the target is opened as it is, with no new download.
            if (file.exists()) {
                //打开文件
                AppUtil.openFile(context, target);
            } else {
                // The waiting dialog covers the download and is dismissed on either outcome;
                // progress updates are ignored.
                getWaitingDialog().show();
                QDClient.getInstance().getFileManager()
                        .downloadFile(target, url, new QDFileDownLoadCallBack() {
                            @Override
                            public void onDownLoadSuccess(String filePath) {
                                getWaitingDialog().dismiss();
                                AppUtil.openFile(context, filePath);
                            }

                            @Override
                            public void onDownLoading(int progress) {

                            }

                            @Override
                            public void onDownLoadFailed(String msg) {
                                getWaitingDialog().dismiss();
                                QDUtil.showToast(context, msg);
                            }
                        });
            }
        }
    }

    //判断目标路径是否位于下载目录内
    private static boolean isInDownloadDir(String dir, String target) {
        // Appending "_" and taking the parent resolves the directory itself, e.g. "/data/dl/"
        // gives "/data/dl". Canonical paths resolve "..", "." and links before the prefix test.
        try {
            File base = new File(dir + "_").getAbsoluteFile().getParentFile();
            String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/dl2/x" from matching the
            // prefix "/data/dl".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(target).getCanonicalPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            // Any failure to resolve either path counts as outside the directory.
            return false;
        }
    }

    //打开地图查看位置信息
    public final void openMapActivity(JsonObject param) {
        // The position data is passed on as JSON text under "info".
        Intent intent = new Intent(context, QDGaodeInfoActivity.class);
        intent.putExtra("info", param.toString());
        startActivity(intent);
    }

    /**
     * Recreated on every startLocation call and destroyed in onDestroy.
     */
    public AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption locationOption = null;

    //开启定位
    public final void startLocation() {
        // The waiting dialog stays up until locationListener receives a result.
        getWaitingDialog().show();

        // Any previous client is stopped and destroyed first, so only one location client is
        // active at a time.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        //初始化定位
        locationClient = new AMapLocationClient(context);
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
        //设置定位回调监听
        locationClient.setLocationListener(locationListener);
        //设置定位场景
        locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //单次定位取最新结果
        locationOption.setOnceLocationLatest(true);
        // Address lookup is needed because the reply includes the address and the POI name.
        locationOption.setNeedAddress(true);
        if (null != locationClient) {
            locationClient.setLocationOption(locationOption);
            //启动定位
            locationClient.stopLocation();
            locationClient.startLocation();
        }
    }

    //定位监听
    public AMapLocationListener locationListener = new AMapLocationListener() {
        // Each result dismisses the waiting dialog.
        @Override
        public void onLocationChanged(AMapLocation location) {
            getWaitingDialog().dismiss();
            // Error code 0 means success. The reply is then {latitude, longitude, address, title},
            // with no "status" wrapper, unlike the other replies. A failure only shows a toast
            // with the code and text, and the page's callback is not called.
            if (location.getErrorCode() == 0) {
                JsonObject object = new JsonObject();
                object.addProperty("latitude", location.getLatitude());
                object.addProperty("longitude", location.getLongitude());
                object.addProperty("address", location.getAddress());
                object.addProperty("title", location.getPoiName());
                callWebJs(object.toString());
            } else {
                //定位失败:
                QDUtil.showToast(context, "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
            }
        }
    };

    @Override
    public void onDestroy() {
        // Loads a blank page, detaches the view, stops loading, turns off JavaScript, clears
        // history and destroys the view; webView is nulled afterwards.
        if (webView != null) {
            //退后时释放资源
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            if ((ViewGroup) webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // The location client is shut down if one was ever started.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Pairs with the registration in onActivityCreated.
        QDMessageCallBackManager.getInstance().removeCallBack(this);
        super.onDestroy();
    }

    //手机振动
    public final void vibrate2(JsonObject jsonObject) {
        // Duration in milliseconds, 400 when absent.
        long milliseconds = 400;
        if (jsonObject.has("duration")) {
            milliseconds = jsonObject.get("duration").getAsLong();
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * message is required. duration is compared with 2: absent or at most 2 gives LENGTH_SHORT,
     * while 3 gives LENGTH_LONG.
     */
    public final void showAlertToast(JsonObject jsonObject) {
        View alertView = LayoutInflater.from(context)
                .inflate(R.layout.view_alert, null);
        TextView content = alertView.findViewById(R.id.tv_content);
        content.setText(jsonObject.get("message")
                .getAsString());
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 70);
        //需要控制显示时间
        if (!jsonObject.has("duration") || jsonObject.get("duration").getAsInt() <= 2) {
            toast.setDuration(Toast.LENGTH_SHORT);
        } else {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.setView(alertView);
        // This later setGravity replaces the earlier bottom setting, so the toast appears
        // centered.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    //显示ActionSheet提示框
    public final void showActionSheet(JsonObject jsonObject) {
        // message, cancelButtonText and buttons are optional and default to empty; buttons must be
        // strings.
        String message = "";
        String cancelText = "";
        String[] arrays = new String[0];
        if (jsonObject.has("message")) {
            message = jsonObject.get("message").getAsString();
        }
        if (jsonObject.has("cancelButtonText")) {
            cancelText = jsonObject.get("cancelButtonText").getAsString();
        }
        if (jsonObject.has("buttons")) {
            JsonArray array = jsonObject.getAsJsonArray("buttons");
            arrays = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                arrays[i] = array.get(i).getAsString();
            }
        }
        BottomActionSheet.BottomActionSheetBuilder builder
                = new BottomActionSheet.BottomActionSheetBuilder();
        builder.setContext(context);
        builder.setCancelText(cancelText);
        builder.setItems(arrays);
        builder.setMessage(message);
        // Replies with the zero-based position, e.g. {"status":1,"data":{"buttonindex":1}} for the
        // second button. No cancel listener is set, so dismissing the sheet sends nothing.
        builder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
            @Override
            public void onItemClick(String item, int position) {
                JsonObject retObject = new JsonObject();
                retObject.addProperty("status", 1);
                JsonObject data = new JsonObject();
                data.addProperty("buttonindex", position);
                retObject.add("data", data);
                callWebJs(retObject.toString());

            }
        });
        builder.build().show();
    }

    //动态显示分享菜单
    public final void showShareMenu(final JsonObject jsonObject) {
        // The share address is resolved once and used by the direct share buttons, whatever
        // accArticle holds.
        final String url = AppUtil.resolveUrl(jsonObject.get("url").getAsString());
        //分享确定Url
        if (accArticle == null) {
            // Built only when no article came with the arguments. Title, intro and image are then
            // copied when present, and url is used as both the mobile and the PC address. An
            // existing article keeps its own fields.
            accArticle = new QDAccHistoryModel();
            if (jsonObject.has("title")) {
                String title = jsonObject.get("title").getAsString();
                accArticle.setTitle(title);
            }
            accArticle.setMobileUrl(url);
            if (jsonObject.has("intro")) {
                accArticle.setIntro(jsonObject.get("intro").getAsString());
            }
            if (jsonObject.has("image")) {
                accArticle.setCover(jsonObject.get("image").getAsString());
            }
            accArticle.setPcUrl(url);
        }
        // The sheet offers four targets plus cancel, and each target dismisses the sheet after
        // acting.
        final QDBottomPushPopupWindow popupMenu = new QDBottomPushPopupWindow(context);
        final View view = popupMenu.createContentView(R.layout.im_popup_menu_share_select_item);
        TextView tvContact = view.findViewById(R.id.tv_share_contact);
        TextView tvWechat = view.findViewById(R.id.tv_share_wechat);
        TextView tvWechatFriend = view.findViewById(R.id.tv_share_wechat_friend);
        TextView tvWork = view.findViewById(R.id.tv_share_work);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_item);

        tvCancel.setTextSize(18);
        tvCancel.setText(R.string.str_cancel);
        tvCancel.setTextColor(context.getResources().getColor(R.color.colorTextRed));

        // Contact share opens the selector in mode 1003; the chosen contact returns under request
        // code 126 and is sent a custom message.
        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                intent.putExtra("selectMode", 1003);
                startActivityForResult(intent, 126);
                popupMenu.dismiss();
            }
        });
        //微信聊天
        tvWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two share buttons differ only in the last argument of shareWebpage: true for
                // tvWechat, false for tvWechatFriend. Both check that the app is installed first.
                if (!QDWXShare.getInstance().getWxApi().isWXAppInstalled()) {
                    QDUtil.showToast(context, R.string.install_wechat);
                } else {
                    //进行分享
                    QDWXShare.getInstance().shareWebpage(url, accArticle, true);
                }
                popupMenu.dismiss();
            }
        });
        //微信朋友圈
        tvWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!QDWXShare.getInstance().getWxApi().isWXAppInstalled()) {
                    QDUtil.showToast(context, R.string.install_wechat);
                } else {
                    //进行分享
                    QDWXShare.getInstance().shareWebpage(url, accArticle, false);
                }
                popupMenu.dismiss();
            }
        });
        //分享内容到工作圈
        tvWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a link from fixed template text plus the article fields, each passed
                // through Uri.encode (a title "A B" becomes "A%20B"), and opens it with
                // AppUtil.openUrl.
                String text = "[webserver]/appzone/#/friend/publish?type=link&token=[token]" +
                        "&title=" + Uri.encode(accArticle.getTitle()) +
                        "&desc=" + Uri.encode(accArticle.getIntro()) +
                        "&icon=" + Uri.encode(accArticle.getCover()) +
                        "&url=" + Uri.encode(accArticle.getMobileUrl());
                AppUtil.openUrl(context, text);
                popupMenu.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.dismiss();
            }
        });
        popupMenu.show(getActivity());
    }

    //开启录制短视频
    public final void openCamera(int duration) {
        // duration is passed through unchanged to PhotoHelper.captureVideo.
        PhotoHelper.captureVideo(this, duration);
    }

    //申请定位权限，授权后开始定位，拒绝后不再申请
    public final void requestLocationPermission() {
        // Rationale dialogs are delegated to PhotoHelper.permissionHandler. On denial nothing
        // happens, so the page's callback receives no reply.
        AndPermission.with(context).runtime().permission(Permission.Group.LOCATION)
                .rationale(PhotoHelper.permissionHandler)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> list) {
                        startLocation();
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> list) {
                        //用户拒绝授权，不再重复申请
                    }
                }).start();
    }

    //申请录音和相机权限，授权后开始录制视频，拒绝后不再申请
    public final void checkVideoPermission(final int duration) {
        // Same pattern for microphone and camera; the duration is captured for the granted path.
        AndPermission.with(context).runtime().permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .rationale(PhotoHelper.permissionHandler)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> list) {
                        openCamera(duration);
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> list) {
                        //用户拒绝授权，不再重复申请
                    }
                }).start();
    }

    public final void showPopupMenu(View anchor, JsonArray menus) {
        // Builds the menu as a vertical list of equal-weight items with 15dp margins, with a 1dp
        // gray divider inset 50dp from the start between neighbouring items.
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_popup_menu_web, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout container = contentView.findViewById(R.id.ll_container);
        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        layoutParams.setMargins(AppUtil.dpToPx(context, 15), AppUtil.dpToPx(context, 15),
                AppUtil.dpToPx(context, 15), AppUtil.dpToPx(context, 15));
        LinearLayout.LayoutParams lineParams
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(context, 1));
        lineParams.setMarginStart(AppUtil.dpToPx(context, 50));
        // Dividers go only between items, so 3 items give 2 dividers.
        int size = menus.size();
        for (int i = 0; i < size; i++) {
            final JsonObject item = menus.get(i).getAsJsonObject();
            View menuItem = LayoutInflater.from(context).inflate(R.layout.layout_popup_menu, null);
            ImageView menuIcon = menuItem.findViewById(R.id.iv_icon);
            TextView menuContent = menuItem.findViewById(R.id.tv_content);
            if (item.has("icon") && !TextUtils.isEmpty(item.get("icon").getAsString())) {
                Glide.with(context)
                        .load(AppUtil.resolveUrl(item.get("icon").getAsString()))
                        .placeholder(R.mipmap.ic_add_public_group)
                        .into(menuIcon);
            } else {
                menuIcon.setImageResource(R.mipmap.ic_add_public_group);
            }
            if (item.has("text")) {
                menuContent.setText(item.get("text").getAsString());
            }
            // Items without an event are shown but do nothing when tapped. Tapped items with an
            // event run it as JavaScript and close the menu.
            if (item.has("event")) {
                menuItem.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        //需要隐藏菜单
                        webView.loadUrl("javascript:" + item.get("event").getAsString());
                        popupWindow.dismiss();
                    }
                });
            }
            container.addView(menuItem, layoutParams);
            if (i != size - 1) {
                ImageView ivLine = new ImageView(context);
                ivLine.setBackgroundColor(Color.parseColor("#CCCCCC"));
                container.addView(ivLine, lineParams);
            }
        }
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The window behind is dimmed to 0.8 alpha while the menu is shown and restored to 1.0 on
        // any dismissal.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        int[] rightLocation = new int[2];
        anchor.getLocationOnScreen(rightLocation);
        int[] funcLocation = new int[2];
        titleFuncText.getLocationOnScreen(funcLocation);

        // The content is measured with an unspecified size because it has not been laid out yet;
        // this makes getMeasuredWidth valid for positioning.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The menu's right edge lines up with the anchor's right edge and sits 20 pixels below it.
        // An anchor at x 900 with width 100 and content 300 wide gives x 700.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                rightLocation[0] + anchor.getWidth() - contentView.getMeasuredWidth(),
                rightLocation[1] + anchor.getHeight() + 20);
        setBackgroundAlpha(0.8f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK clears pending file choosers so the page can open
        // another; unknown request codes with RESULT_OK do the same.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    buildSelectedContacts(data);
                    break;
                case 101:
                    //创建群并发送头像
                    createGroupWithAvatar(data);
                    break;
                // Photos come from the shared PhotoHelper.selectedPhotos, not from data. One photo
                // is answered as a single file, more as a list.
                case 103:
                    //图片选择返回
                    List<Photo> photoList = PhotoHelper.selectedPhotos;
                    if (photoList.size() == 1) {
                        setFileResult(photoList.get(0).getPath());
                    } else {
                        onPhotosSelected(photoList);
                    }
                    break;
                case 104:
                    onFileSelected(data);
                    break;
                case 102:
                    //启动相机拍摄结束，返回图片路径
                    //返回选择的图片数据
                    String path;
                    // On API levels above P the camera path comes from
                    // PhotoHelper.getCameraFilePath, otherwise from getOutputPath.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        path = PhotoHelper.getCameraFilePath(context);
                    } else {
                        path = PhotoHelper.getOutputPath();
                    }
                    setFileResult(path);
                    break;
                case 160:
                    //扫描结果返回
                    String text = data.getStringExtra("info");
                    sendTextResult(text);
                    break;
                // Sends the shared article to one chosen contact as a custom message; recver is a
                // JSON array string with one {id, name} entry.
                case 126: //点击分享按钮后，发送信息
                    QDContact contact = data.getParcelableExtra("contact");

                    List<Map<String, String>> recver = new ArrayList<>();
                    Map<String, String> map = new HashMap<>();
                    map.put("id", contact.getId());
                    map.put("name", contact.getName());
                    recver.add(map);

                    Map<String, Object> params = new HashMap<>();
                    String value = QDGson.getGson().toJson(recver);
                    params.put("recver", value);
                    String url = AppUtil.resolveUrl(accArticle.getPcUrl());
                    params.put("url", (url));
                    params.put("title", accArticle.getTitle());
                    params.put("desc", accArticle.getIntro());
                    params.put("icon", AppUtil.resolveUrl(accArticle.getCover()));
                    String mobileUrl;
                    // The mobile address falls back to the PC address when it is empty.
                    if (TextUtils.isEmpty(accArticle.getMobileUrl())) {
                        mobileUrl = AppUtil.resolveUrl(accArticle.getPcUrl());
                    } else {
                        mobileUrl = AppUtil.resolveUrl(accArticle.getMobileUrl());
                    }
                    //移动端地址
                    if (!mobileUrl.startsWith("http")) {
                        // A relative mobile address is prefixed with the web API base, so "/a/1"
                        // becomes getWebApiUrl() + "/a/1".
                        String baseUrl = AppUtil.getWebApiUrl();
                        mobileUrl = baseUrl + mobileUrl;
                    }
                    params.put("url_mobile", mobileUrl);
                    QDClient.getInstance().getSelfManager()
                            .sendCustomMessage(params, new QDResultCallBack() {
                                @Override
                                public void onSuccess(Object data) {
                                    QDUtil.showToast(context, R.string.send_success);
                                }

                                @Override
                                public void onError(String msg) {
                                    QDUtil.showToast(context, R.string.send_failed);
                                }
                            });
                    break;
                // The recording comes back as a content Uri. Its file path is looked up with
                // queryFilePath, and any failure is rethrown unchecked.
                case 135: //发送录制的音频路径
                    try {
                        String audioPath = queryFilePath(data.getData());
                        setFileResult(audioPath);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    break;
                // Passes the closed window's info JSON to this page's callback, or "{}" when there
                // is no data.
                case 133: //web返回数据进行Js回调
                    if (data != null) {
                        String weatherInfo = data.getStringExtra("info");
                        callWebJs(weatherInfo);
                    } else {
                        callWebJs("{}");
                    }
                    break;
                // The returned Uri's path is used directly as the file path.
                case 136:
                    setFileResult(data.getData().getPath()); //路径字符串
                    break;
                default:
                    clearFileCallbacks();
                    break;
            }
        } else {
            //清空文件回调
            clearFileCallbacks();
        }
    }

    //清理文件选择回调
    public final void clearFileCallbacks() {
        // Answering null tells the WebView the chooser was cancelled. Each callback is nulled
        // after use, so it is not answered twice.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(null);
            multiFileCallback = null;
        }
    }

    public final void setFileResult(String path) {
        // One path answers both kinds: the single callback gets the Uri, the multiple one a
        // one-element array.
        Uri uri = Uri.fromFile(new File(path));
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        }
        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(new Uri[]{uri});
            multiFileCallback = null;
        }
    }

    //播放对应视频
    public final void playVideo(String url) {
        //播放视频
        Intent intent = new Intent(context, QDPlayVideoActivity.class);
        intent.putExtra("isFromChat", false);
        intent.putExtra("filePath", url);
        startActivity(intent);
    }

    /**
     * The single callback receives only the first photo; the multiple one receives all of them.
     * Both are nulled afterwards.
     */
    public final void onPhotosSelected(List<Photo> data) {
        int length = data.size();
        Uri[] uris = new Uri[length];
        for (int i = 0; i < length; i++) {
            Photo photo = data.get(i);
            String path = photo.getPath();
            uris[i] = Uri.fromFile(new File(path));
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uris[0]);
            fileCallback = null;
        }
        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(uris);
            multiFileCallback = null;
        }
    }

    /**
     * Item 0 opens the camera, and item 1 opens the album picker limited to one image under
     * request code 103. Cancelling the sheet clears pending choosers.
     */
    public final void initActionSheet() {
        BottomActionSheet.BottomActionSheetBuilder builder = new BottomActionSheet.BottomActionSheetBuilder();
        builder.setContext(context);
        builder.setItems(
                getResources().getString(R.string.str_camera),
                getResources().getString(R.string.str_album));
        builder.setCancelable(true);

        builder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
            @Override
            public void onItemClick(String item, int pos) {
                if(pos == 0) {
                    PhotoHelper.openCamera(QDWebFragment.this);
                } else {
                    //启动图片选择界面
                    Intent photoIntent = new Intent(context, QDPhotosActivity.class);
                    photoIntent.putExtra("limit", 1);
                    photoIntent.putExtra("isOnlyImg", true);
                    startActivityForResult(photoIntent, 103);
                }
            }
        });
        builder.setOnCancelListener(new BottomActionSheet.OnActionSheetCancelListener() {
            @Override
            public void onCancel() {
                clearFileCallbacks();
            }
        });
        actionSheet = builder.build();
    }

    /**
     * Reads the DATA column of the first row for the given Uri; the cursor is closed before
     * returning.
     */
    public final String queryFilePath(Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
        cursor.close();
        return path;
    }

    //多选需要用户选择内容
    public final void showMultiSelect(JsonObject jsonObject) {
        // options is required. selectOptions is optional, and its values are matched against
        // options by exact text.
        if (jsonObject.has("options")) {
            String optionsStr = jsonObject.getAsJsonArray("options").toString();
            final List<String> options = QDGson.getGson().fromJson(optionsStr, new TypeToken<List<String>>() {
            }.getType());
            String selectedStr;
            List<String> selectedOptions = null;
            if (jsonObject.has("selectOptions")) {
                selectedStr = jsonObject.getAsJsonArray("selectOptions").toString();
                selectedOptions = QDGson.getGson()
                        .fromJson(selectedStr, new TypeToken<List<String>>() {
                        }.getType());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final boolean[] checked = new boolean[options.size()];
            for (int i = 0; i < options.size(); i++) {
                checked[i] = false;
            }
            // For example, options ["a","b","c"] with selectOptions ["c"] starts with only
            // checked[2] true.
            if (selectedOptions != null && selectedOptions.size() != 0) {
                for (String item : selectedOptions) {
                    checked[options.indexOf(item)] = true;
                }
            }
            // The dialog writes ticks straight into checked, which the confirm handler reads.
            builder.setMultiChoiceItems(options.toArray(new String[options.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Replies with the ticked options in option order, so ticking c and then a
                    // gives ["a","c"]. Dismissing without confirming sends nothing.
                    final int len = checked.length;
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        if (checked[i]) {
                            list.add(options.get(i));
                        }
                    }
                    JsonObject res = new JsonObject();
                    res.addProperty("status", 1);
                    new JsonObject();
                    res.add("data", QDGson.getGson().toJsonTree(list));
                    callWebJs(res.toString());
                }
            });
            builder.show();
        } else {
            QDUtil.showToast(context, "请先填写options数据");
        }
    }

    //显示加载对话框
    public final void showLoading(JsonObject jsonObject) {
        // The dialog is built once: not cancelable by the user, with a transparent window and a
        // running frame animation. Later calls only change the text.
        if (loadingDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            View dialogView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.view_alert, null);
            loadingText = dialogView.findViewById(R.id.tv_content);
            ImageView ivLoading = dialogView.findViewById(R.id.iv_loading);
            ivLoading.setVisibility(View.VISIBLE);
            Drawable drawable = ivLoading.getBackground();
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();

            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            loadingDialog = dialogBuilder.create();
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // message replaces the default loading text.
        String loadStr = getResources().getString(R.string.str_loading);
        String content = loadStr;
        if (jsonObject.has("message")) {
            content = jsonObject.get("message").getAsString();
        }
        loadingText.setText(content);
        loadingDialog.show();
        // The page's callback is answered with {} as soon as the dialog is shown.
        callWebJs(new JsonObject().toString());
    }


    //取消加载对话框
    public final void dismissLoading() {
        // Nothing is sent to the page on hide.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    //给网页发送扫描结果
    public final void sendTextResult(String text) {
        // Reply shape, e.g. {"status":1,"data":{"text":"scanned text"}}.
        JsonObject retObject = new JsonObject();
        retObject.addProperty("status", 1);
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        retObject.add("data", data);
        callWebJs(retObject.toString());
    }

    //给网页发送版本号
    public final void sendAppVersion() {
        // Takes the version name from AppUtil.getVersionName and replies as
        // {"status":1,"data":{"version":<version name>}}.
        JsonObject retObject = new JsonObject();
        retObject.addProperty("status", 1);
        JsonObject data = new JsonObject();
        data.addProperty("version", AppUtil.getVersionName(context));
        retObject.add("data", data);
        callWebJs(retObject.toString());

    }

    //显示对话框，有无需要输入文字按钮
    public final void showConfirmDialog(JsonObject jsonObject, boolean isPrompt) {
        // All fields default to empty strings. The shared warn dialog from getWarnDialog is
        // reconfigured on each call, and its buttons reply through sureListener and
        // cancelListener.
        String title = "";
        if (jsonObject.has("title")) {
            title = jsonObject.get("title").getAsString();
        }
        String message = "";
        if (jsonObject.has("message")) {
            message = jsonObject.get("message").getAsString();
        }
        String sureText = "";
        if (jsonObject.has("confirmButtonText")) {
            sureText = jsonObject.get("confirmButtonText").getAsString();
        }
        String cancelText = "";
        if (jsonObject.has("cancelButtonText")) {
            cancelText = jsonObject.get("cancelButtonText").getAsString();
        }
        String defaultValue = "";
        if (jsonObject.has("defaultValue")) {
            defaultValue = jsonObject.get("defaultValue").getAsString();
        }
        getWarnDialog().setTitle(title);
        getWarnDialog().setMessage(message);
        // Without cancelButtonText the cancel button is hidden, so the dialog has only a confirm
        // button.
        if (TextUtils.isEmpty(cancelText)) {
            getWarnDialog().setCancelVisible(false);
        } else {
            getWarnDialog().setCancelVisible(true);
            getWarnDialog().setCancelText(cancelText);
        }
        // prompt turns on the input field, prefilled with defaultValue.
        getWarnDialog().setInputMode(isPrompt);
        getWarnDialog().setDefaultValue(defaultValue);
        getWarnDialog().setSureText(sureText);
        getWarnDialog().setSureListener(sureListener);
        getWarnDialog().setCancelListener(cancelListener);
        getWarnDialog().show();
    }

    //确定按钮监听
    public QDWarnDialog.DeleteConfirmListener sureListener = new QDWarnDialog.DeleteConfirmListener() {
        // Replies {"status":1,"data":{"isSure":1}} and adds "value" only when the input is
        // non-empty, e.g. {"isSure":1,"value":"abc"}.
        @Override
        public void onSure() {
            String value = getWarnDialog().getInputText();
            JsonObject retObject = new JsonObject();
            retObject.addProperty("status", 1);
            JsonObject data = new JsonObject();
            data.addProperty("isSure", 1);
            if (!TextUtils.isEmpty(value)) {
                data.addProperty("value", value);
            }
            retObject.add("data", data);
            callWebJs(retObject.toString());
        }
    };

    //取消按钮监听
    public QDWarnDialog.CancelListener cancelListener = new QDWarnDialog.CancelListener() {
        // Replies {"status":1,"data":{"isSure":0}}. data is added before it is filled, which works
        // because the JsonObject is held by reference.
        @Override
        public void onCancel() {
            JsonObject retObject = new JsonObject();
            retObject.addProperty("status", 1);
            JsonObject data = new JsonObject();
            retObject.add("data", data);
            data.addProperty("isSure", 0);
            callWebJs(retObject.toString());
        }
    };

    //显示时间选择器
    public final void showDatePicker(String funName, JsonObject jsonObject) {
        // value is required and is parsed with the format that matches the function name.
        String inputTime = jsonObject.get("value").getAsString();
        // Flags for the six wheels in year, month, day, hour, minute, second order. datetimepicker
        // shows the first five, datepicker the first three, and timepicker hour and minute.
        boolean[] type = new boolean[6];
        Calendar calendar = Calendar.getInstance();
        if (funName.equalsIgnoreCase("datetimepicker")) {
            type[0] = true;
            type[1] = true;
            type[2] = true;
            type[3] = true;
            type[4] = true;
            type[5] = false;
            calendar.setTimeInMillis(DateFormatUtil.parseTime(inputTime, "yyyy-MM-dd HH:mm"));
        } else if (funName.equalsIgnoreCase("datepicker")) {
            type[0] = true;
            type[1] = true;
            type[2] = true;
            type[3] = false;
            type[4] = false;
            type[5] = false;
            calendar.setTimeInMillis(DateFormatUtil.parseTime(inputTime, "yyyy-MM-dd"));

        } else {
            type[0] = false;
            type[1] = false;
            type[2] = false;
            type[3] = true;
            type[4] = true;
            type[5] = false;
            // For time only, the parsed value is added to today's midnight (hour, minute and
            // second set to 0) to give the starting selection.
            long fixTime = DateFormatUtil.parseTime(inputTime, "HH:mm");
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            fixTime = calendar.getTimeInMillis() + fixTime;
            calendar.setTimeInMillis(fixTime);
        }
        TimePickerBuilder builder = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View view) {
                //返回选择的时间
                JsonObject retObject = new JsonObject();
                retObject.addProperty("status", 1);
                JsonObject data = new JsonObject();
                // The reply always uses "yyyy-MM-dd HH:mm", so a datepicker answer still carries a
                // time part and a timepicker answer a date part.
                data.addProperty("value", DateFormatUtil.formatDate(date, "yyyy-MM-dd HH:mm"));
                retObject.add("data", data);
                callWebJs(retObject.toString());
            }
        });
        builder.setType(type);
        builder.setCancelText(getResources().getString(R.string.str_cancel));//取消按钮文字
        builder.setSubmitText(getResources().getString(R.string.str_sure));//确认按钮文字
        builder.setSubmitColor(0);//确定按钮文字颜色
        builder.setContentTextSize(15);//滚轮文字大小
        builder.setTextColorOut(getResources().getColor(R.color.colorTextNormal));
        builder.setTextColorCenter(getResources().getColor(R.color.colorTextTitle));
        builder.setLineSpacingMultiplier(2.5f);//设置两横线之间的间隔倍数
        // Six labels for the six wheels; the seconds label is empty.
        builder.setLabel(getResources().getString(R.string.str_year), getResources().getString(R.string.str_month),
                getResources().getString(R.string.str_day), getResources().getString(R.string.str_hour),
                getResources().getString(R.string.str_minute), "");
        // Tapping outside closes the picker without a reply.
        builder.setOutSideCancelable(true);
        builder.setDate(calendar);
        builder.build().show();
    }

    /**
     * Values come from QDLoginInfo, e.g. {"status":1,"data":{"id":...,"name":...,"avatar":...}}.
     */
    public final void sendLoginInfo() {
        JsonObject object = new JsonObject();
        object.addProperty("status", 1);
        JsonObject data = new JsonObject();
        object.add("data", data);
        data.addProperty("id", QDLoginInfo.getInstance().getUserId());
        data.addProperty("name", QDLoginInfo.getInstance().getUserName());
        data.addProperty("avatar", QDLoginInfo.getInstance().getUserIcon());
        callWebJs(object.toString());
    }


    /**
     * Builds the group name from the current user and the first two selected names (me with A, B
     * and C gives "me、A、B"). It then loads avatars one at a time through a Handler, composes them
     * into one image, saves it, and passes it on to uploadAvatar2.
     */
    @SuppressLint("HandlerLeak")
    public final void createGroupWithAvatar(Intent data) {
        final List<String> ids = data.getStringArrayListExtra("selectedIdList");
        final List<QDContact> users = data.getParcelableArrayListExtra("selectedUserList");
        int size = users.size();
        final StringBuilder names = new StringBuilder();
        final List<Bitmap> bitmaps = new ArrayList<>();
        names.append(QDLoginInfo.getInstance().getUserName());
        names.append("、");
        for (int i = 0; i < size; i++) {
            if (i < 2) {
                names.append(users.get(i).getName());
                names.append("、");
            }
        }
        // The Handler is created on the calling thread's looper. Each message carries one loaded
        // Bitmap and triggers the next load, so avatars arrive in order: the current user first,
        // then users[0], users[1] and so on.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                bitmaps.add(bitmap);
                int position = bitmaps.size() - 1;
                // position is the number of loaded bitmaps minus one. With 3 users, bitmaps reach
                // 4 and position 3 equals users.size(), so composing starts. With 12 users it
                // stops at position 8, that is nine bitmaps.
                if (position == users.size() || position == 8) {
                    Bitmap target = BitmapSaver.createGroupAvatar(context,
                            AppUtil.dpToPx(context, 3), bitmaps);
                    //保存后进行上传
                    String targetStr = StoragePaths.imageDir
                            + System.currentTimeMillis() + ".png";
                    String nameAll = names.toString();
                    AppUtil.saveBitmapAsPng(target, targetStr);
                    // substring drops the trailing "、" left by the loop.
                    uploadAvatar2(targetStr, nameAll.substring(0, nameAll.length() - 1), ids);
                } else {
                    //加载下个头像
                    AppUtil.loadAvatarAsync(context, users.get(position).getId(),
                            users.get(position).getName(), users.get(position)
                                    .getIcon(), this);
                }
            }
        };
        //先加载第一个
        AppUtil.loadAvatarAsync(context, QDLoginInfo.getInstance().getUserId(),
                QDLoginInfo.getInstance().getUserName(),
                QDLoginInfo.getInstance().getUserIcon(), handler);
    }

    private void uploadAvatar2(String target, final String name, final List<String> members) {
        // An empty path, a missing file or a failed upload still creates the group, just with an
        // empty avatar address.
        if (TextUtils.isEmpty(target)) {
            //创建群
            createGroup6(name, "", members);
            return;
        }
        File file = new File(target);
        if (!file.exists()) {
            //按默认创建群
            createGroup6(name, "", members);
            return;
        }
        // Uploaded with type "avatar"; on success the returned URL becomes the group avatar.
        Map<String, String> map = new HashMap<>();
        map.put("type", "avatar");
        QDClient.getInstance().getFileManager()
                .uploadFile(file, map, new QDFileCallBack<QDFileModel>() {
                    @Override
                    public void onUploadSuccess(QDFileModel data) {
                        //进行创建群
                        createGroup6(name, data.getUrl(), members);
                    }

                    @Override
                    public void onUploading(String filePath, int progress) {
                    }

                    @Override
                    public void onUploadFailed(String msg) {
                        //进行创建群
                        createGroup6(name, "", members);
                    }
                });
    }

    //扫描二维码后登录跳转信息发送
    public final void handleLogin(String info) {
        // The string is passed through QDUtil.decodeString and parsed as JSON. account and token
        // are required, and they are returned to the opener with RESULT_OK before the activity
        // finishes.
        String decoded = QDUtil.decodeString(info);
        JsonObject jsonObject = QDGson.getGson().fromJson(decoded, JsonObject.class);
        Intent loginIntent = new Intent(context, QDLoginActivity.class);
        loginIntent.putExtra("account", jsonObject.get("account").getAsString());
        loginIntent.putExtra("token", jsonObject.get("token").getAsString());
        getActivity().setResult(Activity.RESULT_OK, loginIntent);
        getActivity().finish();
    }

    //执行js回调
    public final void callWebJs(String data) {
        // Returns quietly when the fragment has no context, so replies that arrive after it
        // detaches do nothing.
        if (context == null) {
            return;
        }
        //安卓中执行js回调
        String loadUrl = "javascript:" + jsCallback + "(" + data + ")";
        // The reply is spliced in as a JavaScript argument: jsCallback "cb1" and data {"status":1}
        // give javascript:cb1({"status":1}). data must therefore be a valid script expression,
        // such as JSON text.
        webView.loadUrl(loadUrl);
    }
}
