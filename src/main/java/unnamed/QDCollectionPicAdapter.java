/*
 * Feeds a RecyclerView from one flat list in which header rows and media rows lie in the order the
 * caller gives. getItemViewType splits them into type 0, bound as a title text, and type 1, whose
 * encoded data is decoded into JSON whose file object gives the image URL. Selection is a separate
 * list of gids that setItems leaves as it is. selectMode shows or hides the check marks. Clicks
 * and long clicks go to the screen's listener with the position and the item.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDCollectionPicActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of collected pictures/videos. Items without a msgId are month headers whose data is the title.
 */
public class QDCollectionPicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public QDCollectionPicActivity.ItemListener listener;
    public List<QDCollectMessage> items = new ArrayList<>();
    /**
     * Gids of the selected media rows; select keeps them free of duplicates, and setItems does not
     * clear them.
     */
    public List<String> selectedIds = new ArrayList<>();
    public boolean selectMode;

    public QDCollectionPicAdapter(Context context, QDCollectionPicActivity.ItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show after
     * the next notify.
     */
    public void setItems(List<QDCollectMessage> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<QDCollectMessage> getItems() {
        return items;
    }

    public QDCollectMessage getItem(int position) {
        return items.get(position);
    }

    /**
     * Rebinds every row so the check marks appear or disappear at once.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Only changes the list; a row's check mark changes when the caller next notifies the adapter.
     */
    public void select(String gid) {
        if (!selectedIds.contains(gid)) {
            selectedIds.add(gid);
        }
    }

    /**
     * Removes the gid if present; an absent gid changes nothing.
     */
    public void deselect(String gid) {
        selectedIds.remove(gid);
    }

    public void clearSelection() {
        selectedIds.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty msgId gives type 0; e.g. a month title item with no msgId is inflated
        // from item_collection_pic_title and shows its data as text.
        return TextUtils.isEmpty(items.get(position).getMsgId()) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.item_collection_pic_title : R.layout.item_collection_pic;
        // Anonymous subclass because RecyclerView.ViewHolder is abstract; the children are looked
        // up again on each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final QDCollectMessage item = items.get(position);
        View view = holder.itemView;
        if (getItemViewType(position) == 0) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(item.getData());
            // Header rows get no click handlers.
            return;
        }
        // After decoding, the data must be a JSON object holding a file object, which carries url
        // and, for videos, thumb_url.
        JsonObject file = QDGson.getGson().fromJson(QDUtil.decodeString(item.getData()), JsonObject.class).getAsJsonObject("file");
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        boolean isVideo = "video".equalsIgnoreCase(item.getType());
        // pictures show themselves, videos their thumbnail
        if (isVideo && file.has("thumb_url")) {
            ImageLoaderUtil.getInstance().loadImage(context, file.get("thumb_url").getAsString(), iconView);
        } else if (file.has("url")) {
            // The relative url is prefixed with the file server address; a video without thumb_url
            // also falls back to this url.
            ImageLoaderUtil.getInstance().loadImage(context, AppUtil.getWebFileServer2() + file.get("url").getAsString(), iconView);
        }
        view.findViewById(R.id.iv_play).setVisibility(isVideo ? View.VISIBLE : View.GONE);
        ImageView checkView = (ImageView) view.findViewById(R.id.iv_check);
        checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The check state is read from selectedIds on every bind, so it shows the selection as of
        // the last notify.
        checkView.setImageResource(selectedIds.contains(item.getGid()) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the position captured at this bind together with the item.
                listener.onItemClick(position, item);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(position, item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }
}
