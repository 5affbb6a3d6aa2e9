package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * To-do items found by an inbox search. Each item's "msg" is the message JSON as a string; the row
 * shows its body's subject and a button that completes the item.
 */
public class InboxAdapter extends BaseAdapter {
    public Context context;
    public InboxCompleteListener completeListener;
    public JsonArray list = new JsonArray();

    public InboxAdapter(Context context, InboxCompleteListener completeListener) {
        this.context = context;
        this.completeListener = completeListener;
    }

    public void setList(JsonArray list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public JsonObject getItem(int position) {
        return list.get(position).getAsJsonObject();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_inbox, null);
        }
        JsonObject msg = QDGson.getGson().fromJson(getItem(position).get("msg").getAsString(), JsonObject.class);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(msg.getAsJsonObject("body").get("subject").getAsString());
        convertView.findViewById(R.id.tv_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeListener.onComplete(position);
            }
        });
        return convertView;
    }

    public interface InboxCompleteListener {
        void onComplete(int position);
    }
}
