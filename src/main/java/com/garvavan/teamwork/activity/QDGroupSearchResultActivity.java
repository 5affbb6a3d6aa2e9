/*
 * Browses one chat's stored history by kind, reading from the local message and member DAOs.
 * onCreate picks the title, layout manager and query filter from mode, then calls show with either
 * the group's members (mode 0) or the image or file messages. items is a List<Object> that show,
 * onItemClick and ResultAdapter share; it holds either members or messages. A member tap replaces
 * items with that member's messages in the same list, and a message tap opens the chat screen at
 * that message's time. mode never changes after creation, so the cell type follows mode rather
 * than each item.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.ImageLoaderUtil;

/**
 * Chat history of one chat ("chatId", "isGroup") by kind ("mode"): 0 a member's messages (pick
 * the member first; groups only), 1 pictures (4-column grid), 2 files. A message opens the chat at
 * its time.
 */
public class QDGroupSearchResultActivity extends QDBaseActivity {
    public String chatId;
    public boolean isGroup;
    public int mode;
    public RecyclerView recyclerView;
    /**
     * Starts empty so getItemCount is 0 before show runs; show swaps in a new list rather than
     * copying into this one.
     */
    public List<Object> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search_result);
        initTitleView();
        initEmptyView(R.mipmap.ic_empty_search, R.string.empty_search_result);
        chatId = getIntent().getStringExtra("chatId");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        // A missing extra falls back to 1, the picture mode.
        mode = getIntent().getIntExtra("mode", 1);
        tvTitleBack.setText(mode == 0 ? R.string.search_self : mode == 1 ? R.string.search_pic : R.string.search_file);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mode == 1 ? new GridLayoutManager(context, 4) : new LinearLayoutManager(context));
        recyclerView.setAdapter(new ResultAdapter());
        String where = isGroup ? QDMessageDao.GROUP : QDMessageDao.SINGLE;
        // The argument count must match the chosen where clause: one chatId for a group, the same
        // chatId twice for a single chat.
        String[] args = isGroup ? new String[]{chatId} : new String[]{chatId, chatId};
        if (mode == 0) {
            // Mode 0 starts with the group's members; messages appear only after one is tapped.
            show(new ArrayList<Object>(QDGroupMemberDao.getInstance().getMembersByGroupId(chatId)));
        } else {
            // Picture and file modes add a type condition to the chat filter and load the matching
            // messages straight away.
            show(new ArrayList<Object>(QDMessageDao.getInstance().after(where + (mode == 1 ? " AND type='image'" : " AND type='file'"), 0, -1, args)));
        }
    }

    /**
     * Swaps in the new list, redraws the whole adapter and shows the empty view when the list is
     * empty, so no result shows the empty-search picture instead of a blank list.
     */
    public final void show(List<Object> list) {
        items = list;
        recyclerView.getAdapter().notifyDataSetChanged();
        viewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void onItemClick(Object item) {
        if (item instanceof QDGroupMember) {
            // A member tap drills down in place: the title becomes the member's name, and items
            // switches from members to that member's messages. These bind as text rows because
            // mode stays 0.
            tvTitleBack.setText(((QDGroupMember) item).getName());
            // chatId fills the group placeholder and the member's account fills the sender
            // placeholder.
            show(new ArrayList<Object>(QDMessageDao.getInstance().after(QDMessageDao.GROUP + " AND senderAccount=?", 0, -1,
                    chatId, ((QDGroupMember) item).getAccount())));
            return;
        }
        QDMessage message = (QDMessage) item;
        Intent intent = new Intent(context, isGroup ? QDGroupChatActivity.class : QDPersonChatActivity.class);
        intent.putExtra("chatId", chatId);
        // For a single chat, direction 0 takes the receiver's name and any other value takes the
        // sender's, so the title names the other side of the chat.
        intent.putExtra("chatName", isGroup ? message.getGroupName()
                : message.getDirection() == 0 ? message.getReceiverName() : message.getSenderName());
        // The raw createTime is passed on unchanged, so the chat screen gets the stored unit.
        intent.putExtra("messageTime", message.getCreateTime());
        startActivity(intent);
    }

    public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (mode == 1) {
                view = new ImageView(context);
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cell height is a quarter of the parent width, matching the four grid columns: a
                // list 1080 pixels wide gives cells 270 pixels high, close to square.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 4));
            } else {
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough;
            // binding casts itemView directly.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Captured as final so each click acts on the item bound in that pass; a rebind
            // installs a new listener for the new item.
            final Object item = items.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            if (item instanceof QDGroupMember) {
                ((TextView) holder.itemView).setText(((QDGroupMember) item).getName());
                return;
            }
            QDMessage message = (QDMessage) item;
            // A message without file info gets an empty QDFileBody, so body is never null below.
            QDFileBody body = TextUtils.isEmpty(message.getFileInfo()) ? new QDFileBody()
                    : QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
            // Mode 1 loads a picture. Otherwise the row has two lines: the time and sender, then
            // the file name in mode 2, or else the text, falling back to the subject when the text
            // is empty.
            if (mode == 1) {
                // The local copy when it is still there, else the uploaded picture.
                String path = message.getFilePath();
                ImageLoaderUtil.getInstance().loadImage(context, !TextUtils.isEmpty(path) && new File(path).exists() ? path
                        : AppUtil.toAbsoluteUrl(body.getUrl()), (ImageView) holder.itemView);
            } else {
                // createTime is in microseconds.
                ((TextView) holder.itemView).setText(DateFormatUtil.formatChatTime(context, message.getCreateTime() / 1000) + "  "
                        + message.getSenderName() + "\n" + (mode == 2 ? body.getName() : TextUtils.isEmpty(message.getText())
                        ? message.getSubject() : message.getText()));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
