/*
 * Searches the user's inbox items on the server and shows each result as a JsonObject row. The
 * keyboard's search action trims the keyword and calls loadInbox, which replaces the list; the
 * empty view is shown when nothing matches. Tapping a row opens the target URL stored inside the
 * row's encoded message data. Completing a row through the adapter sets its status on the server
 * and removes it. Cancel posts "finish" on the default EventBus, hides the keyboard and goes back.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDAppItem;

import unnamed.InboxAdapter;
import unnamed.AppUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.greenrobot.eventbus.EventBus;
import unnamed.MultiItemClickListener;

/**
 * 搜索待办
 */
public class QDSearchInboxActivity extends QDBaseActivity{

    public EditText searchEdit;
    public TextView cancelView;
    public ImageView clearView;
    public ListView listView;
    public InboxAdapter adapter;
    /**
     * Taken from the "index" intent extra, defaulting to 0, and passed to every getInboxList call.
     */
    public int index;

    public final void initView(){
        searchEdit = (EditText)findViewById(R.id.et_search);
        cancelView = (TextView)findViewById(R.id.tv_cancel);
        clearView = (ImageView)findViewById(R.id.iv_clear);
        TextView infoView = (TextView)findViewById(R.id.tv_info);
        listView = (ListView)findViewById(R.id.lv_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_inbox);

        initView();

        initEmptyView(R.mipmap.ic_empty_search , R.string.empty_search_result);

        // completeListener is a field initializer, so it is already set when the constructor has
        // finished and is never null here.
        adapter = new InboxAdapter(context, completeListener);
        listView.setAdapter(adapter);
        listView.setEmptyView(viewEmpty);

        index = getIntent().getIntExtra("index" , 0);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Unlike the cloud file search, the keyword is trimmed before it is sent.
                    String keyword = searchEdit.getText().toString().trim();
                    loadInbox(keyword);
                }
                return false;
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any subscriber listening for the plain "finish" string on the default bus
                // receives this before the screen closes.
                EventBus.getDefault().post("finish");
                hideSoftInput();
                onBackPressed();
            }
        });

        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                // The row's "msg" is itself a JSON string, so it is parsed again; body.extdata is
                // decoded by QDUtil.decodeString and parsed as a QDAppItem. A row with no target
                // does nothing.
                JsonObject object = adapter.getItem(position);
                String extData = QDUtil.decodeString(QDGson.getGson().fromJson(object.get("msg")
                        .getAsString() , JsonObject.class).getAsJsonObject("body").get("extdata").getAsString());
                QDAppItem appItem =  QDGson.getGson().fromJson(extData , QDAppItem.class);
                if(appItem.getTarget() == null){
                    return;
                }
                AppUtil.openUrl(context , appItem.getTarget().getUrl());
            }
        });
    }

    public InboxAdapter.InboxCompleteListener completeListener = new InboxAdapter.InboxCompleteListener() {
        @Override
        public void onComplete(int position) {
            // The server identifies the item by its "gid" field, while the adapter removes it by
            // position.
            JsonObject object = adapter.getItem(position);
            completeItem(object.get("gid").getAsString() , position);
        }

    };

    public final void completeItem(String itemId , int position){
        getWaitingDialog().showDialog();
        // Status 1 is sent, and on success the row at the tapped position is removed.
        QDClient.getInstance().getWorkManager().setInboxStatus(itemId, 1, new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                getWaitingDialog().dismissDialog();
                adapter.removeItem(position);
                QDUtil.showToast(context , R.string.deal_had_completed);
            }

            @Override
            public void onError(String e) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context , e);
            }
        });
    }


    public final void loadInbox(String keyword){
        // No waiting dialog here; the reply string is parsed into a JsonArray that replaces the
        // list, and an error only shows a toast.
        QDClient.getInstance().getWorkManager().getInboxList(keyword, index, 1, 1, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                JsonArray result = QDGson.getGson().fromJson(s , JsonArray.class);
                adapter.setList(result);
            }

            @Override
            public void onError(String e) {
                QDUtil.showToast(context , e);
            }
        });
    }

}
