/*
 * Shows a JsonArray of chat messages as list rows, each with an avatar, sender name, send time and
 * a content view built from the message's "type". getView fills the shared row layout, then takes
 * the content view from viewCache by position or builds it with createMessageView and caches it.
 * attachView moves that content view into the row's frame. Clicking image, video and location
 * content opens a separate activity. Clicking a file opens it locally or downloads it first, with
 * waitingDialog shown while the download runs.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.http.QDFileManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDGaodeInfoActivity;
import com.garvavan.teamwork.activity.QDPlayVideoActivity;
import com.garvavan.teamwork.activity.QDPreviewImgActivity;
import com.garvavan.teamwork.view.QDImageView;
import com.garvavan.teamwork.view.QDWaitingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class MergeMessageAdapter extends BaseAdapter {

    public Context context;
    public JsonArray messages;
    /**
     * Keyed by list position, so each row keeps its own cached content view.
     */
    public Map<Long, View> viewCache;// 内容视图缓存
    /**
     * A single dialog for the whole adapter, reused by every startDownload call.
     */
    public QDWaitingDialog waitingDialog;// 下载loading

    public MergeMessageAdapter(Context context, JsonArray messages) {
        this.context = context;
        this.messages = messages;
        viewCache = new HashMap<>();
        waitingDialog = new QDWaitingDialog(context);
    }

    @Override
    public int getCount() {
        // A null array is shown as an empty list rather than failing.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            // The row is inflated with no parent, so the layout root's own layout params are not
            // applied against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_merge_message, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        JsonObject message = messages.get(position).getAsJsonObject();
        final String senderName = message.get("sendername").getAsString();

        // The avatar is hidden for a message whose sender matches the previous message's sender.
        // The ids are compared ignoring case, so "ab" then "AB" still hides the second avatar.
        // INVISIBLE keeps the avatar's space, so the content stays aligned. Row 0 always shows its
        // avatar.
        if (position != 0) {
            String lastSenderId = messages.get(position -1).getAsJsonObject().get("senderid").getAsString();
            String currentSenderId = message.get("senderid").getAsString();
            if (lastSenderId.equalsIgnoreCase(currentSenderId)) {
                holder.ivAvatar.setVisibility(View.INVISIBLE);
            } else {
                holder.ivAvatar.setVisibility(View.VISIBLE);
            }
        } else {
            holder.ivAvatar.setVisibility(View.VISIBLE);
        }

        ImageLoaderUtil.getInstance().loadAvatar(context, message.get("senderid").getAsString(), senderName, message.get("avatar").getAsString(), holder.ivAvatar);
        // 显示名字
        holder.tvName.setText(senderName);
        // 显示时间
        long senddate = message.get("senddate").getAsLong();
        // senddate is divided by 1000 before formatting, so 1234567890000 is passed as 1234567890.
        holder.tvTime.setText(DateFormatUtil.format(senddate / 1000, "MM月dd日 HH:mm"));

        // 设置消息内容
        View contentView = viewCache.get((long) position);
        // Building a content view only happens the first time a position is shown. If
        // createMessageView returns null for an unknown type, the frame is cleared so a recycled
        // row does not keep another message's content.
        if(contentView == null) {
            contentView = createMessageView(message);
            if(contentView == null) {
                holder.flContent.removeAllViews();
                return convertView;
            }else {
                viewCache.put((long) position, contentView);
            }
        }
        // The cached content view may still be attached to the frame of the row that showed it
        // earlier; attachView handles that move.
        attachView(holder.flContent, contentView);
        return convertView;
    }

    /**
     *
     * 创建内容视图
     *
     */
    public final View createMessageView(JsonObject message) {
        // For image, video and file the "file" field may be a JSON object or a string holding
        // JSON, and for location the "content" field works the same way. Both forms are turned
        // into one JSON string for the builder.
        String msgType = message.get("type").getAsString();
        switch (msgType) {
            case "text":
                return buildTextView(message.get("text").getAsString());
            case "image":
                if(message.get("file").isJsonObject()) {
                    return buildImageView(message.get("file").getAsJsonObject().toString());
                }else {
                    return buildImageView(message.get("file").getAsString());
                }
            case "video":
                if(message.get("file").isJsonObject()) {
                    return buildVideoView(message.get("file").getAsJsonObject().toString());
                }else {
                    return buildVideoView(message.get("file").getAsString());
                }
            case "file":
                if(message.get("file").isJsonObject()) {
                    return buildFileView(message.get("file").getAsJsonObject().toString());
                }else {
                    return buildFileView(message.get("file").getAsString());
                }
            case "location":
                if(message.get("content").isJsonObject()) {
                    return buildLocationView(message.get("content").getAsJsonObject().toString());
                }else {
                    return buildLocationView(message.get("content").getAsString());
                }
            // Unknown types yield null, and getView then shows the row with an empty content area.
            default:
                return null;
        }
    }

    public final View buildFileView(final String fileJson) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_merge_file, null);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvSize = (TextView) view.findViewById(R.id.tv_size);

        final QDFileBody fileBody = QDGson.getGson().fromJson(fileJson, QDFileBody.class);
        ivIcon.setImageResource(AppUtil.getFileIconRes(context, fileBody.getName()));
        tvName.setText(fileBody.getName());
        tvSize.setText(AppUtil.formatFileSize(fileBody.getSize()));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local path is FILE_DIR joined with the file name from the message. If the
                // canonical result lies outside FILE_DIR (for example a name containing "../"),
                // the click does nothing.
                String localPath = StoragePaths.FILE_DIR + fileBody.getName();
                File localFile = new File(localPath);
                if(!isInsideDir(StoragePaths.FILE_DIR, localFile)) {
                    return;
                }
                // A file already saved under that name is opened directly. Otherwise it is
                // downloaded to the same path and opened by startDownload's success callback.
                if(localFile.exists()) {
                    AppUtil.openFile(context, localPath);
                }else {
                    startDownload(AppUtil.toAbsoluteUrl(fileBody.getUrl()), localPath);
                }
            }
        });

        return view;
    }

    /**
     * Both paths are resolved canonically, which removes ".." parts and follows links, before the
     * prefix check. The separator is appended to the base so that "/data/files2/x" is not accepted
     * for base "/data/files". An IOException during resolution counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public View buildLocationView(final String json) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_location, null);
        view.setBackgroundColor(context.getResources().getColor(R.color.colorLine));
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);

        // The location JSON must carry "title" and "addr" strings. The whole JSON string is handed
        // unchanged to the map activity as the "info" extra.
        JsonObject jsonObject = QDGson.getGson().fromJson(json, JsonObject.class);
        tvTitle.setText(jsonObject.get("title").getAsString());
        tvDesc.setText(jsonObject.get("addr").getAsString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDGaodeInfoActivity.class);
                intent.putExtra("info", json);
                context.startActivity(intent);
            }
        });
        return view;
    }

    public final TextView buildTextView(String content) {
        // 显示聊天内容
        TextView contentView = new TextView(context);
        contentView.setTextSize(14);
        contentView.setTextColor(Color.BLACK);
        // Emoji codes in the text are replaced by EmojiHelper before display.
        contentView.setText(EmojiHelper.getInstance().replaceEmoji(content));
        return contentView;
    }

    public View buildVideoView(final String videoJson) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_video, null);
        QDImageView ivIcon = (QDImageView) view.findViewById(R.id.iv_icon);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_time);

        final QDFileBody fileBody = QDGson.getGson().fromJson(videoJson, QDFileBody.class);
        // The duration from the file body is formatted for the overlay text.
        tvTime.setText(AppUtil.formatDuration(fileBody.getDuration()));

        // Only the thumbnail is loaded here. The video itself is fetched by the player activity
        // from the absolute URL on click.
        ImageLoaderUtil.getInstance().loadImage(context, fileBody.getThumbUrl(), ivIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDPlayVideoActivity.class);
                intent.putExtra("filePath", AppUtil.toAbsoluteUrl(fileBody.getUrl()));
                context.startActivity(intent);
            }
        });
        return view;
    }

    public final ImageView buildImageView(final String imageJson) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final QDImageView ivContent = new QDImageView(context);
        ivContent.setLayoutParams(lp);
        ivContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The 5 dp corner radius is converted to pixels for the current screen density.
        ivContent.setCornerRadius(AppUtil.dpToPx(context, 5));
        //设置边框宽度
        ivContent.setBorderWidth(1);
        //设置边框颜色
        ivContent.setBorderColor(Color.LTGRAY);

        final QDFileBody fileBody = QDGson.getGson().fromJson(imageJson, QDFileBody.class);
        // The thumbnail loads the raw URL. The preview below passes it through toAbsoluteUrl first.
        ImageLoaderUtil.getInstance().loadImage(context, fileBody.getUrl(), ivContent);
        ivContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview activity takes a list of URLs; here it holds the one image.
                ArrayList<String> defImgs = new ArrayList<>(1);
                defImgs.add(AppUtil.toAbsoluteUrl(fileBody.getUrl()));
                Intent intent = new Intent(context, QDPreviewImgActivity.class);
                intent.putStringArrayListExtra("imgList", defImgs);
                context.startActivity(intent);
            }
        });
        return ivContent;
    }

    /**
     * 更换视图
     */
    public final void attachView(FrameLayout parent, View child) {
        parent.removeAllViews();
        // A View can have only one parent, and addView throws IllegalStateException for a child
        // that still has one. So the child's old parent, a frame in another row, is emptied first.
        // That frame holds only this child, because every content view is placed through this
        // method.
        ViewGroup pVG = (ViewGroup) child.getParent();
        if(pVG!= null) {
            pVG.removeAllViews();
        }
        parent.addView(child);
    }

    /**
     * 开始下载工作
     * @param url  download url
     * @param filePath file path
     */
    public final void startDownload(final String url, final String filePath) {
        // The dialog is dismissed in both the success and failure callbacks. Progress updates are
        // ignored, so the dialog stays up until one of them fires.
        waitingDialog.showWaiting();
        QDFileManager.getInstance().downloadFile(filePath, url, new QDFileDownLoadCallBack() {
            @Override
            public void onDownLoading(int progress) {

            }

            @Override
            public void onDownLoadSuccess(String savePath) {
                waitingDialog.dismissWaiting();
                // The path reported by the download manager is opened, not the requested filePath.
                AppUtil.openFile(context, savePath);
            }

            @Override
            public void onDownLoadFailed(String msg) {
                // The failure message from the download manager is shown to the user as it is.
                waitingDialog.dismissWaiting();
                QDUtil.showToast(context, msg);
            }
        });
    }
}
