/*
 * Builds a workspace home screen. It fetches the portal list through QDClient's self manager,
 * picks one portal, fetches that portal's detail as a JSON string, and renders it by appending
 * views to a vertical container. renderPage reads a title, an optional cover under "avatar" and a
 * "showcase" array, then hands each entry to a section builder chosen by its integer "type",
 * adding a 10dp spacer after each. The fields portals and selectedIndex are shared by everything
 * after loading: refresh, the title popup, the app list and every "[org_id]" substitution in click
 * targets read the portal at selectedIndex. Custom app sections round-trip through
 * QDAppListActivity with request code 129, and the returned JSON replaces the custom grid's data.
 */
package com.garvavan.teamwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDPortal;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDAppListActivity;
import com.garvavan.teamwork.view.QDAdaptiveGridView;
import com.garvavan.teamwork.view.marqueeview.MarqueeView;
import com.garvavan.teamwork.view.round.RoundedImageView;
import com.garvavan.teamwork.widget.GlideImageLoader;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.RemoteFileFetcher;
import unnamed.CustomAppAdapter;
import com.youth.banner.listener.OnBannerListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import unnamed.FoldableAppAdapter;
import unnamed.AppAdapter;
import unnamed.AppUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.OrgListAdapter;
import unnamed.ImageLoaderUtil;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import unnamed.MultiItemClickListener;

/**
 * 工作台首页视图
 */
public class QDWorkFragment extends QDBaseFragment implements View.OnClickListener {
    /**
     * 数据是否已经加载
     */
    private boolean detailLoaded;
    /**
     * 是否从登录页跳转过来
     */
    private boolean fromLogin;
    /**
     * Pull-to-refresh host. Its listener, set in onActivityCreated, reloads either the current
     * portal's detail or the whole portal list.
     */
    private SmartRefreshLayout refreshLayout;
    /**
     * Vertical layout filled by renderPage. It is emptied with removeAllViews before each
     * successful detail render, so every load rebuilds the page from scratch.
     */
    private LinearLayout container;
    /**
     * Adapter of the most recently built type 6 section. openAppList reads its codes and
     * onActivityResult replaces its data; if a page has several type 6 sections, only the last one
     * is kept here.
     */
    private CustomAppAdapter customAdapter;
    /**
     * Static, so every block section of every instance shares this one object. renderPage sets its
     * 15dp start and end margins before the showcase loop adds blocks with it.
     */
    private static final LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Index into portals of the portal on screen. It is set from the configured work id in
     * loadPortals and from the popup choice, and it is not reset when the list is reloaded.
     */
    private int selectedIndex = 0;
    /**
     * 全部工作台
     */
    private List<QDPortal> portals;
    /**
     * Shown when the portal list comes back empty and hidden when it has entries.
     */
    private ViewStub viewStub;

    /**
     * Becomes true on the first successful detail load; the code shown never sets it back to
     * false.
     */
    public boolean getDetailLoaded() {
        return detailLoaded;
    }

    /**
     * 创建fragment对象
     *
     * @param fromLogin 是否是从登录页跳过来
     */
    public static QDWorkFragment newInstance(boolean fromLogin) {
        // The "isFromLogin" key must match the one read in onAttach.
        Bundle args = new Bundle();
        args.putBoolean("isFromLogin", fromLogin);
        QDWorkFragment fragment = new QDWorkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reads the argument stored by newInstance.
        fromLogin = getArguments().getBoolean("isFromLogin");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_work, container, false);

//        初始化视图
        commonTitleView = view.findViewById(R.id.view_title);
        // this.container is the field; the bare container here is the parent ViewGroup parameter.
        this.container = view.findViewById(R.id.ll_container);
        viewStub = view.findViewById(R.id.view_stub);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //        绑定基础视图
        bindTitleViews(commonTitleView);
        // This tab title shows until renderPage replaces it with the portal title. The drawables
        // are cleared here, and loadPortals adds the down arrow only when there are several
        // portals.
        titleBackText.setText(R.string.main_tab_work);
        titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
//        从登录页进入时直接加载数据
        if (!AppUtil.hasCflag(262144) || fromLogin) {
            loadPortals();
        }

        // Both title controls go to this fragment's onClick, which tells them apart by view id.
        titleBackText.setOnClickListener(this);
        titleRightImage.setOnClickListener(this);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.mipmap.ic_all_app);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // With a known portal list, only the selected portal's detail is refetched; with
                // none, the whole list is fetched. finishRefresh(1000) ends the refresh indicator
                // after a fixed delay whether or not the load succeeds.
                if (null != portals && portals.size() != 0) {
                    refreshLayout.finishRefresh(1000);
                    loadPortalDetail(portals.get(selectedIndex).getOrgId(), portals.get(selectedIndex).getId());
                } else {
                    loadPortals();
                    refreshLayout.finishRefresh(1000);
                }
            }
        });
    }

    /**
     * 加载工作台列表
     */
    public void loadPortals() {
        // The dialog shown here is hidden on an empty list or an error. Otherwise it stays up
        // through loadPortalDetail, which does not show it again and hides it when the detail call
        // ends.
        getWaitingDialog().showLoading();
        QDClient.getInstance().getSelfManager().getPortalList(new QDResultCallBack<List<QDPortal>>() {
            @Override
            public void onSuccess(List<QDPortal> result) {
                // The list is replaced wholesale. selectedIndex keeps its old value unless the
                // configured work id matches an entry below.
                portals = result;

                // With no portals, the stub is shown. The container is not cleared here, so views
                // from an earlier render stay.
                if (portals.size() == 0) {
                    getWaitingDialog().hideLoading();
//                    暂无工作台显示
                    viewStub.setVisibility(View.VISIBLE);
                } else {
                    viewStub.setVisibility(View.GONE);
                    // The arrow appears under the same condition (more than one portal) that
                    // onClick uses to open the portal popup.
                    if (portals.size() > 1) {
//                    有多个workspace
                        titleBackText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down, 0);
                        titleBackText.setCompoundDrawablePadding(AppUtil.dpToPx(context, 5));
                    }

//                    如果指定了id，那么就确定要显示哪个
                    String id = QDSDKConfig.getInstance().getWorkId();
                    if (!TextUtils.isEmpty(id)) {
                        int size = portals.size();
                        for (int i = 0; i < size; i++) {
                            if (portals.get(i).getId().equalsIgnoreCase(id)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                    // Starts the detail load while the loading dialog is still showing.
                    loadPortalDetail(portals.get(selectedIndex).getOrgId(), portals.get(selectedIndex).getId());
                }
            }

            @Override
            public void onError(String err) {
                getWaitingDialog().hideLoading();
                QDUtil.showToast(context, err);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results with request code 129, the code openAppList starts QDAppListActivity
        // with, are handled.
        if (resultCode == Activity.RESULT_OK) {
//            更新自定义应用
            if (requestCode == 129) {
                if (null != data) {
                    // The "info" extra is parsed with Gson as a JSON array and replaces the custom
                    // grid's data wholesale.
                    String jsonStr = data.getStringExtra("info");
                    JsonArray array = QDGson.getGson().fromJson(jsonStr, JsonArray.class);
                    customAdapter.setData(array);
                }
            }
        }
    }

    //    加载工作台详情
    private void loadPortalDetail(String orgId, String id) {
        // Avoids showing the dialog a second time when this is called from loadPortals.
        if (!getWaitingDialog().isLoadingShown()) {
            getWaitingDialog().showLoading();
        }
        QDClient.getInstance().getSelfManager().getPortalDetail(orgId, id, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Set before rendering, so it is already true even if renderPage later fails on
                // the JSON.
                detailLoaded = true;
                getWaitingDialog().hideLoading();

//                清除已有内容
                container.removeAllViews();

//                渲染页面
                renderPage(result);
            }

            @Override
            public void onError(String err) {
                getWaitingDialog().hideLoading();
                QDUtil.showToast(context, err);
            }
        });
    }

    /**
     * 渲染工作台详情布局
     */
    private void renderPage(String pageStr) {
        // The whole detail string must be a JSON object, and the code expects "title", "avatar"
        // and "showcase" members to be present.
        JsonObject wrapper = QDGson.getGson().fromJson(pageStr, JsonObject.class);

//        设置标题
        String title = wrapper.get("title").getAsString();
        // Replaces the tab name with the portal's own title.
        titleBackText.setText(title);

//        设置封面
        JsonElement element = wrapper.get("avatar");
        // A cover is added only when "avatar" is an object with a non-empty "url"; any other
        // avatar value skips it.
        if (element.isJsonObject() && !TextUtils.isEmpty(element.getAsJsonObject().get("url").getAsString())) {
            addCoverImage(element.getAsJsonObject());
        }

//        插入一排空白
        addSpacer();

//        内容设置
        if (!wrapper.get("showcase").isJsonArray()) {
            return;
        }

        // The margins are applied again on every render because blockParams is the shared static
        // object the blocks are added with.
        blockParams.setMarginStart(AppUtil.dpToPx(context, 15));
        blockParams.setMarginEnd(AppUtil.dpToPx(context, 15));

        JsonArray array = wrapper.getAsJsonArray("showcase");
        int size = array.size();
        if (size == 0) {
            return;
        }

        // Each entry adds its section, then a spacer. For example, types [2, 9, 4] give a banner,
        // a spacer, nothing for 9, then a notice and a spacer. A builder that returns early, such
        // as an app section with an empty list, still gets its spacer.
        for (int i = 0; i < size; i++) {
            JsonObject item = array.get(i).getAsJsonObject();
            int type = item.get("type").getAsInt();
            switch (type) {
                case 1:

                    addAppSection(item);

                    break;
                case 2:

                    addBannerSection(item);

                    break;
                case 3:
//                    新闻列表
                    addListSection(item);
                    break;
                case 4:
//                    通知公告
                    addNoticeSection(item);

                    break;
                case 5:

                    addAppGridSection(item);

                    break;
                case 6:

                    addCustomSection(item);

                    break;
                default:
//                    未知类型不添加间距
                    continue;
            }

//            添加间距
            addSpacer();
        }
    }


    /**
     * 添加一排应用
     */
    public void addCustomSection(final JsonObject item) {
        // Unlike the other grid sections, this block is added even when "list" is missing or
        // empty, so the settings entry stays reachable.
        final LinearLayout tempView = new LinearLayout(context);
        tempView.setBackgroundResource(R.drawable.bg_round_5dp_white);
        tempView.setOrientation(LinearLayout.VERTICAL);
        container.addView(tempView, blockParams);

//        添加标题布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_title, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView status = view.findViewById(R.id.tv_status);
        title.setText(item.get("title").getAsString());

        // The status text acts as a settings link and opens the app list for this showcase.
        status.setText(R.string.str_setting);

        tempView.addView(view);

//        添加应用布局
        JsonArray jsonArray = item.getAsJsonArray("list");
        // A missing list becomes an empty array, so the adapter always has data to count.
        if (null == jsonArray) {
            jsonArray = new JsonArray();
        }
        LinearLayout.LayoutParams appParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        GridView appView = new QDAdaptiveGridView(context);
        appView.setVerticalSpacing(AppUtil.dpToPx(context, 10));
        appView.setNumColumns(4);
        appView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        appView.setLayoutParams(appParam);
        // The margins are set on the same params object passed to setLayoutParams, so they still
        // take effect when the grid is added below.
        appParam.setMargins(0, 0, 0, AppUtil.dpToPx(context, 15));

        // Kept in the field so openAppList can send the current codes and onActivityResult can
        // swap in the edited list.
        customAdapter = new CustomAppAdapter(context, jsonArray);
//        点击设置打开应用列表
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppList(item);
            }
        });
        appView.setAdapter(customAdapter);

        tempView.addView(appView);

        appView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
//                点击到最后一个，也就是自定义应用管理按钮
                if (position >= customAdapter.getData().size()) {
                    openAppList(item);
                } else {
                    JsonObject object = customAdapter.getItem(position);
                    // Apps in this section use the "mobile_target_url" and "mobile_target_type"
                    // keys. "[org_id]" is replaced with the current portal's org id, so
                    // "x?o=[org_id]" with org id "42" becomes "x?o=42".
                    String target = object.get("mobile_target_url").getAsString();
                    int type = object.get("mobile_target_type").getAsInt();
                    // The visit is reported before the app is opened; reportVisit swallows its own
                    // failures.
                    reportVisit(object);
                    AppUtil.openUri(context, target.replace("[org_id]", portals.get(selectedIndex).getOrgId()), type);
                }
            }
        });
    }


    //    打开app列表
//    当为：自定义工作台时，要跳转到自定义应用管理页，否则就只是展示
    private void openAppList(JsonObject item) {
        // Without a loaded portal there is no org id to pass, so nothing opens.
        if (null == portals || portals.size() == 0) {
            return;
        }
//        打开全部应用列表
        Intent intent = new Intent(context, QDAppListActivity.class);
        intent.putExtra("orgId", portals.get(selectedIndex).getOrgId());
        // A null item comes from the title-bar button and opens a non-custom list. A section item
        // adds its "gid" as showcaseId and the codes currently in the custom grid.
        if (null == item) {
            intent.putExtra("isCustom", false);
        } else {
            intent.putExtra("showcaseId", item.get("gid").getAsString());

//            传递身份标识字符串list过去
            ArrayList<String> customCodeList = new ArrayList<>();
            // Reads the adapter of the last built custom section, not necessarily the one whose
            // item was passed in.
            JsonArray jsonArray = customAdapter.getData();
            for (JsonElement element : jsonArray) {
                String code = element.getAsJsonObject().get("code").getAsString();
                customCodeList.add(code);
            }
            intent.putStringArrayListExtra("customCodeList", customCodeList);
        }
        // The result comes back through onActivityResult under this same code.
        startActivityForResult(intent, 129);
    }

    /**
     * Any exception here is caught and printed, so a failed visit report never stops the app from
     * opening. It runs before openUri.
     */
    private void reportVisit(JsonObject wrapper) {
        try {
            String code = wrapper.get("code").getAsString();
            String name = wrapper.get("name").getAsString();

            // A missing "code" or "name" throws inside the try, so no report is sent and the app
            // still opens.
            QDClient.getInstance().getSelfManager().reportAppVisit(code, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    添加app分组布局
    public void addAppGridSection(final JsonObject item) {
        // A missing or empty list adds no block, although renderPage still adds the following
        // spacer.
        JsonArray jsonArray = item.getAsJsonArray("list");
        if (null == jsonArray || jsonArray.size() == 0) {
            return;
        }
        LinearLayout tempView = new LinearLayout(context);
        tempView.setBackgroundResource(R.drawable.bg_round_5dp_white);
        tempView.setOrientation(LinearLayout.VERTICAL);
        container.addView(tempView, blockParams);

//        添加标题布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_title, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView status = view.findViewById(R.id.tv_status);
        title.setText(item.get("title").getAsString());

        // This section has no status action, so its text is blank.
        status.setText("");

        tempView.addView(view);

//        添加应用布局
        LinearLayout.LayoutParams appParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        GridView appView = new QDAdaptiveGridView(context);
        appView.setVerticalSpacing(AppUtil.dpToPx(context, 10));
        appView.setNumColumns(4);
        appView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        appView.setLayoutParams(appParam);
        appParam.setMargins(0, 0, 0, AppUtil.dpToPx(context, 15));

        // Items here use "target" and "target_type" rather than the mobile_* keys of types 1 and
        // 6, and their clicks send no visit report.
        AppAdapter adapter = new AppAdapter(context, jsonArray);
        appView.setAdapter(adapter);

        tempView.addView(appView);

        appView.setOnItemClickListener(new MultiItemClickListener() {

            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                JsonObject object = adapter.getItem(position);
                // An entry without a non-empty target does nothing. With target_type it goes
                // through openUri, and otherwise the target is opened as a URL.
                if (!object.has("target") || TextUtils.isEmpty(object.get("target").getAsString())) {
                    return;
                }
                if (object.has("target_type")) {
                    AppUtil.openUri(context, object.get("target").getAsString().replace("[org_id]", portals.get(selectedIndex).getOrgId()),
                            object.get("target_type").getAsInt());
                } else {
                    AppUtil.openUrl(context, object.get("target").getAsString().replace("[org_id]", portals.get(selectedIndex).getOrgId()));
                }
            }
        });
    }


    //    添加一排应用布局
    private void addAppSection(final JsonObject item) {
        // A missing or empty list adds nothing to the page.
        JsonArray jsonArray = item.getAsJsonArray("list");
        if (null == jsonArray || jsonArray.size() == 0) {
            return;
        }
        LinearLayout tempView = new LinearLayout(context);
        tempView.setBackgroundResource(R.drawable.bg_round_5dp_white);
        tempView.setOrientation(LinearLayout.VERTICAL);
        container.addView(tempView, blockParams);

//        添加标题布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_title, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView status = view.findViewById(R.id.tv_status);
        title.setText(item.get("title").getAsString());

        // Up to 4 apps fit one row of the 4-column grid, so no toggle text is shown. Above that,
        // layout 1 shows app_open and any other value shows app_close; for example, 6 apps with
        // layout 2 show app_close.
        int layout = item.get("layout").getAsInt();
        if (jsonArray.size() <= 4) {
            status.setText("");
        } else if (layout == 1) {
            status.setText(R.string.app_open);
        } else {
            status.setText(R.string.app_close);
        }

//        添加应用布局
        LinearLayout.LayoutParams appParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        GridView appView = new QDAdaptiveGridView(context);
        appView.setVerticalSpacing(AppUtil.dpToPx(context, 10));
        appView.setNumColumns(4);
        appView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        appView.setLayoutParams(appParam);
        appParam.setMargins(0, 0, 0, AppUtil.dpToPx(context, 15));

        // The adapter receives the starting mode and is switched later through setLayoutMode.
        final FoldableAppAdapter adapter = new FoldableAppAdapter(context, jsonArray, layout);
        appView.setAdapter(adapter);

        tempView.addView(view);
        tempView.addView(appView);

//        切换展开/收起
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 goes to 2 with the app_close text, and any other mode goes to 1 with
                // app_open. This keeps the same text-to-mode pairing as the initial setup. The
                // listener is attached even when the text is blank.
                if (adapter.getLayoutMode() == 1) {
                    adapter.setLayoutMode(2);
                    status.setText(R.string.app_close);
                } else {
                    adapter.setLayoutMode(1);
                    status.setText(R.string.app_open);
                }
            }
        });

        appView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                JsonObject object = adapter.getItem(position);
//                打开对应的应用
                String target = object.get("mobile_target_url").getAsString();
                int type = object.get("mobile_target_type").getAsInt();
                reportVisit(object);
                // Same target handling as the custom section: report first, then open with
                // "[org_id]" replaced.
                AppUtil.openUri(context, target.replace("[org_id]", portals.get(selectedIndex).getOrgId()), type);
            }
        });
    }

    //    通知公告布局
    private void addNoticeSection(final JsonObject item) {
        // The notice view is added right away and removed later if the list fetch yields nothing
        // usable.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_app_notice, null);
        final MarqueeView marqueeView = view.findViewById(R.id.tv_title);
        final TextView status = view.findViewById(R.id.tv_status);
        container.addView(view, blockParams);
        // Without "more_url" the status keeps its layout default; an empty value blanks it.
        if (item.has("more_url")) {
            final String moreUrl = item.get("more_url").getAsString();
            if (TextUtils.isEmpty(moreUrl)) {
                status.setText("");
            } else {
                status.setText(R.string.str_more);
//                点击跳转到更多
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtil.openUrl(context, moreUrl);
                    }
                });
            }
        }
        // Without "list_url" no fetch runs, so the view stays with an empty marquee.
        if (!item.has("list_url")) {
            return;
        }
        final String listUrl = item.get("list_url").getAsString();

        // The fetch runs off the main thread in doInBackground; onPostExecute runs on the main
        // thread, so it may touch the views.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return RemoteFileFetcher.fetchString(AppUtil.resolveUrl(listUrl));
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                QDLog.e("111", "get news:" + s);
                // An empty body or a literal "{}" (in any case) removes the view instead of
                // parsing it.
                if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("{}")) {
                    JsonObject list = QDGson.getGson().fromJson(s, JsonObject.class);

                    bindNoticeList(list, view, marqueeView);
                } else {
//                    获取不到列表则不添加显示
                    container.removeView(view);
                }
            }
        }.execute();
    }

    /**
     * 加载通知公告列表
     */
    private void bindNoticeList(JsonObject list, View view, MarqueeView marqueeView) {
        // A response without "list", or with an empty one, also removes the notice view.
        if (!list.has("list")) {
            container.removeView(view);
            return;
        }
        final JsonArray jsonArray = list.getAsJsonArray("list");
        int size = jsonArray.size();

        if (size == 0) {
            container.removeView(view);
            return;
        }
        List<String> tempList = new ArrayList<>();
        // Titles are added in array order, so a marquee position indexes straight back into
        // jsonArray for its "target".
        for (JsonElement element : jsonArray) {
            JsonObject wrapper = element.getAsJsonObject();
            String txt = wrapper.get("title").getAsString();
            tempList.add(txt);
        }
        marqueeView.setTextList(tempList);

//        点击事件处理
        marqueeView.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, TextView textView) {
                AppUtil.openUrl(context, jsonArray.get(position).getAsJsonObject().get("target").getAsString());
            }
        });
    }

    //    添加一排异步加载的新闻列表
    private void addListSection(final JsonObject item) {
        // The block and its header are added at once; news items are appended into it later when
        // loadNewsList's fetch completes.
        LinearLayout tempView = new LinearLayout(context);
        tempView.setBackgroundResource(R.drawable.bg_round_5dp_white);
        tempView.setOrientation(LinearLayout.VERTICAL);
        container.addView(tempView, blockParams);

//        添加标题布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_title, null);
        TextView title = view.findViewById(R.id.tv_title);
        final TextView status = view.findViewById(R.id.tv_status);
        title.setText(item.get("title").getAsString());

        // The status stays blank unless a non-empty "more_url" turns it into a link.
        status.setText("");

        if (item.has("more_url")) {
            final String moreUrl = item.get("more_url").getAsString();
            if (TextUtils.isEmpty(moreUrl)) {
                status.setText("");
            } else {
//                点击跳转到更多
                status.setText(R.string.str_more);
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtil.openUrl(context, moreUrl);
                    }
                });
            }
        }

        tempView.addView(view);

        if (item.has("list_url")) {
            String listUrl = item.get("list_url").getAsString();
            loadNewsList(listUrl, tempView);
        }
    }


    //    添加图片板块
    private void addBannerSection(JsonObject item) {
        // An empty or missing list adds no banner.
        JsonArray array = item.getAsJsonArray("list");
        if (null == array || array.size() == 0) {
            return;
        }

        // The title list, the URL list and array share indexes, so a click at index i reads the
        // "target" of array item i.
        final List<String> titleList = new ArrayList<>();
        final List<String> urlList = new ArrayList<>();

        int size = array.size();
        for (int i = 0; i < size; i++) {
            JsonObject temp = array.get(i).getAsJsonObject();
            titleList.add(temp.get("title").getAsString());
            urlList.add(temp.get("url").getAsString());
        }

//        添加布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_pic, null);
        Banner banner = view.findViewById(R.id.banner);
//        设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
//        设置标题和图片地址
        banner.setBannerTitles(titleList);
        banner.setImages(urlList);
        banner.setBannerStyle(5);
        banner.setIndicatorGravity(6);
        banner.isAutoPlay(true);
        banner.setDelayTime(5000);

//        设置点击事件
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int i) {
                JsonObject temp = array.get(i).getAsJsonObject();
                String target = temp.get("target").getAsString();
                if (!TextUtils.isEmpty(target)) {
                    AppUtil.openUrl(context, target);
                }
            }
        });

        // start is called after all settings are applied.
        banner.start();

        // Added without blockParams, so the 15dp side margins used by the block sections do not
        // apply to the banner.
        container.addView(view);
    }


    //    加载一排异步加载的列表
    private void loadNewsList(final String url, final LinearLayout tempView) {
        // Only URLs beginning with "http" are fetched, which covers https; otherwise the block
        // keeps just its header.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return RemoteFileFetcher.fetchString(AppUtil.resolveUrl(url));
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                QDLog.e("111", "get news:" + s);
                // Empty or "{}" responses, and responses without "list", leave the header-only
                // block in place.
                if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("{}")) {
//                    获取不到列表则不添加显示
                    return;
                }
                JsonObject list = QDGson.getGson().fromJson(s, JsonObject.class);
                if (!list.has("list")) {
                    return;
                }
                JsonArray jsonArray = list.getAsJsonArray("list");
                int size = jsonArray.size();

                // One params object serves every gap. Gaps go only between items, so 3 items give
                // item, gap, item, gap, item.
                LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(context, 10));
                for (int i = 0; i < size; i++) {
                    JsonObject item = jsonArray.get(i).getAsJsonObject();
                    addNewsItem(item, tempView);
                    if (i != size - 1) {
//                        插入10dp的空白
                        View view = new View(context);
                        tempView.addView(view, tempParams);
                    }
                }
            }
        }.execute();
    }

    //    添加一条新闻
    private void addNewsItem(final JsonObject item, LinearLayout tempView) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_news, null);
        ImageView icon = view.findViewById(R.id.iv_icon);
        TextView title = view.findViewById(R.id.tv_title);
        TextView info = view.findViewById(R.id.tv_info);

        ImageLoaderUtil.getInstance().loadImage(context, item.get("avatar").getAsString(), icon);
        title.setText(item.get("title").getAsString());

        // The value is multiplied by 1000 before formatting, treating create_time as seconds and
        // passing milliseconds to the formatter.
        long time = item.get("create_time").getAsLong();
        String date = DateFormatUtil.format(time * 1000, "yyyy-MM-dd");
        info.setText(date);

        tempView.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openUrl(context, item.get("target").getAsString());
            }
        });
    }

    //    添加封面
    private void addCoverImage(JsonObject object) {
//        加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_app_conver, null);
        RoundedImageView imageView = view.findViewById(R.id.iv_conver);
        // The cover image loads from the same "url" that renderPage checked was non-empty.
        ImageLoaderUtil.getInstance().loadImage(context, object.get("url").getAsString(), imageView);
        container.addView(view);

        // The cover is clickable only when "target" is non-empty.
        final String target = object.get("target").getAsString();
        if (!TextUtils.isEmpty(target)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.openUrl(context, target);
                }
            });
        }
    }

    /**
     * 添加一排间距
     */
    private void addSpacer() {
        // The spacer is a plain 10dp-high view at full width, added straight into the container.
        LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtil.dpToPx(context, 10));
        View view = new View(context);
        view.setLayoutParams(tempParams);
        container.addView(view);
    }

    @Override
    public void onClick(View v) {
        // The title text opens the portal popup only when there are several portals. Any other
        // registered click, which is the right-hand image, opens the full app list.
        if (v.getId() == R.id.tv_title_back) {
            if (null != portals && portals.size() > 1) {
//                有多个workspace
                showOrgPopup();
            }
        } else {
            openAllApps();
        }
    }


    private void openAllApps() {
        // The null item makes openAppList send isCustom false with no showcase data.
        openAppList(null);
    }


    private void showOrgPopup() {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_popup_app, null);
        TextView title = view.findViewById(R.id.tv_title);
        final ListView listView = view.findViewById(R.id.lv_list);
        // The portal count is passed as a string into the title format.
        title.setText(getString(R.string.organization_portal, portals.size() + ""));

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // selectedIndex is passed so the adapter knows which portal is current.
        final OrgListAdapter adapter = new OrgListAdapter(context, portals, selectedIndex);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes on any pick; choosing the current portal reloads nothing.
                popupWindow.dismiss();
                if (selectedIndex == position) {
//                    选中了当前的工作台，所以不需要加载
                    return;
                }
                selectedIndex = position;
                // Saving the id makes a later loadPortals pick the same portal through its work-id
                // match.
                QDSDKConfig.getInstance().setWorkId(adapter.getItem(selectedIndex).getId());
                loadPortalDetail(adapter.getItem(selectedIndex).getOrgId(), adapter.getItem(selectedIndex).getId());
            }
        });

        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches to the popup's normal handling.
                return false;
            }
        });

//        设置背景透明
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAsDropDown(commonTitleView, 0, 0, Gravity.BOTTOM);
        // The 0.8 alpha set on show is undone by setBackgroundAlpha(1f) in the dismiss listener.
        setBackgroundAlpha(0.8f);
    }
}
