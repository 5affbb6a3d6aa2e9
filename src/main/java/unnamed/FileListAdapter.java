/*
 * Lists files to pick in one of two modes fixed at construction. In message mode it shows file
 * messages, whose JSON file info is decoded for name and size. Otherwise it shows File objects
 * from the device, with folders shown by a folder icon and no size. Both lists start null and
 * count as empty until set, and each setter refreshes the list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;

import java.io.File;
import java.util.List;

/**
 * Files to pick for sending: file messages of the chats (isMessage) or files and folders of the phone.
 */
public class FileListAdapter extends BaseAdapter {
    public Context context;
    public boolean isMessage;
    public List<QDMessage> messageList;
    public List<File> fileList;

    public FileListAdapter(Context context, boolean isMessage) {
        this.context = context;
        this.isMessage = isMessage;
    }

    public void setMessageList(List<QDMessage> messageList) {
        this.messageList = messageList;
        notifyDataSetChanged();
    }

    public void setFileList(List<File> fileList) {
        this.fileList = fileList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (isMessage) {
            return messageList == null ? 0 : messageList.size();
        }
        return fileList == null ? 0 : fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return isMessage ? messageList.get(position) : fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without a parent and reused when one is passed in, so every
            // field below is set again for each row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file, null);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        TextView sizeView = (TextView) convertView.findViewById(R.id.tv_size);
        TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
        if (isMessage) {
            QDMessage message = messageList.get(position);
            // The file details are stored as JSON in the message and decoded again each time the
            // row is drawn.
            QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
            iconView.setImageResource(AppUtil.getFileIconRes(context, body.getName()));
            nameView.setText(body.getName());
            sizeView.setText(AppUtil.formatFileSize(body.getSize()));
            // createTime is in microseconds
            timeView.setText(DateFormatUtil.format(message.getCreateTime() / 1000, "yyyy-MM-dd HH:mm"));
        } else {
            File file = fileList.get(position);
            nameView.setText(file.getName());
            if (file.isDirectory()) {
                iconView.setImageResource(R.mipmap.ic_cloud_folder);
                // Folders get empty size text, so a recycled row does not keep a previous file's
                // size.
                sizeView.setText("");
            } else {
                iconView.setImageResource(AppUtil.getFileIconRes(context, file.getName()));
                sizeView.setText(AppUtil.formatFileSize(file.length()));
            }
            // lastModified is already in milliseconds, so unlike the message branch it is not
            // divided.
            timeView.setText(DateFormatUtil.format(file.lastModified(), "yyyy-MM-dd HH:mm"));
        }
        return convertView;
    }
}
