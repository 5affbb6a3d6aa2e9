/*
 * Builds the Android views for chat message bubbles and handles the actions taken on them. Each
 * create*View method turns one message into an inflated or code-built view. The input is the
 * message itself or JSON parsed from its content, ext data or file info. Text is styled through
 * applyTextStyleFlags with the font, color and size from the SDK config. Click listeners open
 * activities, download files or send replies. File, image and voice views share download callbacks
 * that write the new file status or path back through the message DAO. Many handlers cast the
 * Context to QDChatActivity, so those views only work inside that activity. showMessageMenu builds
 * the long-press popup, whose entries depend on message type, direction, ctype and permission
 * flags.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDEmojiDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.http.QDFileManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDAtClickSpan;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDChatActivity;
import com.garvavan.teamwork.activity.QDGaodeInfoActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.activity.QDMergeMessageActivity;
import com.garvavan.teamwork.activity.QDPlayVideoActivity;
import com.garvavan.teamwork.activity.QDPreviewImgActivity;
import com.garvavan.teamwork.activity.QDTextActivity;
import com.garvavan.teamwork.activity.QDUserDetailActivity;
import com.garvavan.teamwork.entity.QDAppItem;
import com.garvavan.teamwork.utils.QDRecorderUtil;
import com.garvavan.teamwork.view.QDImageView;
import com.garvavan.teamwork.view.round.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Holds no instance state: every field and method is static, so callers use the class name
 * directly and any change to the shared fields affects every bubble built afterwards.
 */
public class ChatItemViews {
    /**
     * LinearLayout中Chat布局的布局参数，宽高均为包裹内容
     */
    public static LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * 设置不同文字色彩的数组
     */
    public static final String[] textColors = new String[]{"#333333", "#FF0000", "#FF7700", "#FFC400", "#54FF00"};


    /**
     * 预览图片
     */
    public static void previewMessageImages(Context context, QDMessage message) {
        openImagePreview(context, message);
    }

    /**
     * 收藏消息,长按弹出的收藏
     */
    public static void collectMessageFromMenu(Context context, QDMessage message) {
        collectMessage2(context, message);
    }

    /**
     * Builds the collect request in two layers. The outer JSON carries type, msgid, source,
     * senderid, sendername and fileid. Its "data" property is a second JSON object (text, extdata,
     * content, file) turned into a string and passed through QDUtil.encoderString. Both callbacks
     * cast the context to Activity, so this must be called with an Activity context.
     */
    public static void collectMessage2(final Context context, QDMessage message) {
        JsonObject collectJson = new JsonObject();

        String groupId = message.getGroupId();
        // The source label is the sender name for one-to-one messages. For group messages it is
        // "群-" followed by the group name, which depends on the group DAO returning a group for
        // this id.
        String name = TextUtils.isEmpty(groupId)? message.getSenderName() : "群-" + QDGroupDao.getInstance().getGroupById(groupId).getName();

        collectJson.addProperty("type", message.getType());
        collectJson.addProperty("msgid", message.getMsgId());
        collectJson.addProperty("source", name);
        collectJson.addProperty("senderid", message.getSenderAccount());
        collectJson.addProperty("sendername", message.getSenderName());

        JsonObject dataJson = new JsonObject();
        dataJson.addProperty("text", message.getText());
        dataJson.addProperty("extdata", message.getExtData());
        dataJson.addProperty("content", message.getContent());
        // Every request carries a fileid key and a data.file object. With file info, the fileid is
        // copied from it when present, otherwise "". Without file info, both default to "" and an
        // empty object.
        if (!TextUtils.isEmpty(message.getFileInfo())) {
            JsonObject fileJson = QDGson.getGson().fromJson(message.getFileInfo(), JsonObject.class);
            dataJson.add("file", fileJson);
            if (fileJson.has("fileid")) {
                collectJson.addProperty("fileid", fileJson.get("fileid").getAsString());
            } else {
                collectJson.addProperty("fileid", "");
            }
        } else {
            dataJson.add("file", new JsonObject());
            collectJson.addProperty("fileid", "");
        }

        // The data part is sent as an encoded string, not as a nested JSON object, so the server
        // side must decode it before reading text or file.
        collectJson.addProperty("data", QDUtil.encoderString(dataJson.toString()));

        QDClient.getInstance().collectMessage(collectJson.toString(), new QDResultCallBack() {
            @Override
            public void onSuccess(Object str) {
                final Context activity = context;
                ((Activity)activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QDUtil.showToast(activity, activity.getResources().getString(R.string.collect_success));
                    }
                });
            }

            @Override
            public void onError(String code) {
                final Context activity = context;
                ((Activity)activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error code string is converted with Integer.valueOf before it is
                        // looked up, so a non-numeric code throws NumberFormatException inside the
                        // callback.
                        QDUtil.showToast(activity, AppUtil.getErrorMessage(activity, Integer.valueOf(code)));
                    }
                });
            }
        });
    }

    /**
     * Picks the bubble by the ext data "type", compared without regard to case: personcard,
     * grouppoptip, link, jielong or robot. Any other type returns null, so the caller must handle
     * a missing view. Each branch reads its keys with get(...).getAsString(), so a missing key
     * throws NullPointerException instead of leaving a field blank.
     */
    public static View createCustomView(final Context context, QDMessage message) {
        JsonObject extJson = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class);
        // The data object is parsed again from its string form to get a JsonObject. A
        // missing or non-object "data" throws.
        JsonObject dataJson = QDGson.getGson().fromJson(extJson.get("data").getAsJsonObject().toString(), JsonObject.class);

        if (extJson.get("type").getAsString().equalsIgnoreCase("personcard")) {
            //名片的布局
            View personCardView = LayoutInflater.from(context).inflate(R.layout.item_chat_card, null);
            ImageView iconView = personCardView.findViewById(R.id.iv_chat_card_icon);
            TextView titleView = personCardView.findViewById(R.id.iv_chat_card_title);
            TextView descView = personCardView.findViewById(R.id.tv_chat_card_desc);
            TextView nameView = personCardView.findViewById(R.id.tv_chat_card_info);

            // userid, title, icon, desc and name are all required. The title also serves as the
            // name passed to the avatar loader together with the user id.
            final String userId = dataJson.get("userid").getAsString();
            String title = dataJson.get("title").getAsString();
            String imageUrl = dataJson.get("icon").getAsString();
            ImageLoaderUtil.getInstance().loadAvatar(context, userId, title, imageUrl, iconView);
            titleView.setText(title);
            descView.setText(dataJson.get("desc").getAsString());
            nameView.setText(dataJson.get("name").getAsString());

            // The title gets the full chat style, including the configured message size. The desc
            // and name lines keep their layout size and only take the configured typeface and
            // color.
            applyChatTextStyle(context, titleView);
            applyDefaultTextStyle(context, descView, false);
            applyDefaultTextStyle(context, nameView, false);

            personCardView.setLayoutParams(wrapContentParams);

            // Tapping the card opens the user detail screen for the card's userid, not for the
            // message sender.
            personCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    intent = new Intent(context, QDUserDetailActivity.class);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });

            return personCardView;
        } else if (extJson.get("type").getAsString().equalsIgnoreCase("grouppoptip")) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_group_tip, null);
            TextView name_text =  itemView.findViewById(R.id.tv_name);
            TextView content_text =  itemView.findViewById(R.id.tv_content);
            TextView title_text =  itemView.findViewById(R.id.tv_title);

            // The title switches to the group-file tip text only when msgtype is present and
            // equals "file". In every other case the layout's own title text stays.
            if (dataJson.has("msgtype") && dataJson.get("msgtype").getAsString().equals("file")) {
                title_text.setText(R.string.group_file_tip_title);
            }

            String groupid = dataJson.get("groupid").getAsString();
            final String groupname = dataJson.get("groupname").getAsString();
            // date is read as a long and forwarded unchanged as the messageTime extra of the group
            // chat intent. chatAvatar is always sent as an empty string.
            final long date = dataJson.get("date").getAsLong();
            String content = dataJson.get("content").getAsString();
            name_text.setText(groupname);
            content_text.setText(content);

            applyDefaultTextStyle(context, name_text, false);
            applyChatTextStyle(context, content_text);

            // Copied into a final local so the anonymous click listener can capture it.
            final String grouid = groupid;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent groupIntent = new Intent(context, QDGroupChatActivity.class);
                    groupIntent.putExtra("chatId", grouid);
                    groupIntent.putExtra("chatName", groupname);
                    groupIntent.putExtra("chatAvatar", "");
                    groupIntent.putExtra("messageTime", date);

                    context.startActivity(groupIntent);
                }
            });

            return itemView;
        } else if (extJson.get("type").getAsString().equalsIgnoreCase("link")) {
            View linkView = LayoutInflater.from(context).inflate(R.layout.item_chat_custom, null);
            TextView titleView =  linkView.findViewById(R.id.tv_title);
            TextView descView =  linkView.findViewById(R.id.tv_desc);
            TextView detailView =  linkView.findViewById(R.id.tv_detail);
            ImageView iconView =  linkView.findViewById(R.id.iv_icon);
            View lineView =  linkView.findViewById(R.id.view_line);

            applyChatTextStyle(context, titleView);
            applyDefaultTextStyle(context, descView, false);
            applyDefaultTextStyle(context, detailView, false);

            String title = dataJson.get("title").getAsString();
            String desc = dataJson.get("desc").getAsString();
            String imageUrl = dataJson.get("icon").getAsString();
            // url_mobile is the click target, and target_type chooses how it opens. openLinkByType
            // sends type 2 to the external browser and every other value through AppUtil.openUrl.
            final String url = dataJson.get("url_mobile").getAsString();
            final int target_type = dataJson.get("target_type").getAsInt();
            String foots = dataJson.get("foot_title").getAsString();

            titleView.setText(title);
            descView.setText(desc);
            // With no icon URL the icon is removed from layout (GONE), so the text takes its space
            // instead of leaving a blank square.
            if (TextUtils.isEmpty(imageUrl)) {
                iconView.setVisibility(View.GONE);
            } else {
                ImageLoaderUtil.getInstance().loadImage(context, imageUrl, iconView);
            }

            // With an empty foot_title the divider becomes INVISIBLE, which keeps its height,
            // while the footer text becomes GONE. The card therefore keeps a gap where the line
            // was.
            if (TextUtils.isEmpty(foots)) {
                lineView.setVisibility(View.INVISIBLE);
                detailView.setVisibility(View.GONE);
            } else {
                detailView.setText(foots);
            }

            // No click listener is attached when url_mobile is empty, so tapping such a link card
            // does nothing.
            if (!TextUtils.isEmpty(url)) {
                linkView.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        openLink(context, url, target_type);
                    }
                });
            }
            return linkView;
        } else if (extJson.get("type").getAsString().equalsIgnoreCase("jielong")) {
            // The jielong and robot builders receive the parsed "data" object, not the whole ext
            // data, so their key lookups are relative to it.
            return createSuccessionView(context, dataJson);
        } else if (extJson.get("type").getAsString().equalsIgnoreCase("robot")) {
            return createRobotView(context, dataJson, message.getDirection());
        } else {
            return null;
        }
    }

    /**
     * Shows an image from a URL held in the content JSON and returns null when there is no "url"
     * key. A URL whose lowercase form ends in "gif", such as ".../a.GIF", goes through loadGif;
     * anything else goes through loadImage. The view is bounded to 80–200 dp and center-cropped.
     */
    public static View createRemoteImageView(Context context, QDMessage message) {
        String content = message.getContent();
        JsonObject jsonObject = QDGson.getGson().fromJson(content, JsonObject.class);

        if (!jsonObject.has("url")) {
            return null;
        }

        String imageUrl = jsonObject.get("url").getAsString();
        String imageLowerUrl = imageUrl.toLowerCase();
        boolean isGif = imageLowerUrl.endsWith("gif");

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        imageView.setMaxHeight(AppUtil.dpToPx(context, 200));
        imageView.setMaxWidth(AppUtil.dpToPx(context, 200));
        imageView.setMinimumHeight(AppUtil.dpToPx(context, 80));
        imageView.setMinimumWidth(AppUtil.dpToPx(context, 80));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (isGif) {
            ImageLoaderUtil.getInstance().loadGif(context, imageUrl, imageView);
        } else {
            ImageLoaderUtil.getInstance().loadImage(context, imageUrl, imageView);
        }

        return imageView;
    }

    /**
     * Builds a file bubble whose status text follows message.getFileStatus(). Its progress comes
     * from an upload callback registered under the message id and a download callback created
     * here. Both callbacks are tied to this view's widgets, so a rebuilt bubble registers a fresh
     * upload callback.
     */
    public static View createFileView(final Context context, final QDMessage message) {
        View fileView;
        // Direction 1 selects the left layout, and every other value selects the right layout.
        if (message.getDirection() == 1) {//left
            fileView = LayoutInflater.from(context).inflate(R.layout.item_chat_file_left, null);
        } else {
            fileView = LayoutInflater.from(context).inflate(R.layout.item_chat_file_right, null);
        }
        ImageView iconView = fileView.findViewById(R.id.iv_icon);
        TextView nameView = fileView.findViewById(R.id.tv_name);
        TextView sizeView = fileView.findViewById(R.id.tv_size);

        final ImageView cancelView = fileView.findViewById(R.id.iv_cancel);
        final TextView statusView = fileView.findViewById(R.id.tv_status);
        final ProgressBar progressBar = fileView.findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        if (message.getDirection() == 0) {
            fileView.findViewById(R.id.layout_content).setBackgroundResource(R.drawable.ic_chat_file_right);
        } else {
            fileView.findViewById(R.id.layout_content).setBackgroundResource(R.drawable.ic_chat_left);
        }

        applyChatTextStyle(context, nameView);

        // Upload progress is shown as 0–100 on the progress bar, matching setMax(100) above.
        // Success and failure hide the bar and switch the status text. This callback is only
        // registered below when file info is present.
        QDFileCallBack callBack = new QDFileCallBack<QDFileBody>() {
            @Override
            public void onUploadSuccess(QDFileBody fileBody) {
                progressBar.setVisibility(View.GONE);
                statusView.setText(R.string.file_uploaded);
            }

            @Override
            public void onUploadFailed(String msg) {
                progressBar.setVisibility(View.GONE);
                statusView.setText(R.string.file_upload_failed);
            }

            @Override
            public void onUploading(String msg, int progress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        };

        //用于监听文件下载状态
        QDFileDownLoadCallBack downLoadCallBack = new QDFileDownLoadCallBack() {
            // Download progress shows "downloaded/total". File info is parsed again on every
            // progress call because the callback holds only the message, not the parsed body.
            @Override
            public void onDownLoading(int progress) {
                cancelView.setVisibility(View.VISIBLE);

                QDFileBody fileBody = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
                // Multiplies before dividing so integer division does not round the partial size
                // down to zero. For example, a size of 2000 at progress 45 gives 2000*45/100 = 900
                // bytes.
                long downSize = fileBody.getSize() * progress / 100;
                statusView.setText("");
                sizeView.setText(AppUtil.formatFileSize(downSize) + "/" + AppUtil.formatFileSize(fileBody.getSize()));
            }

            @Override
            public void onDownLoadFailed(String path) {
                cancelView.setVisibility(View.GONE);
                QDFileBody fileBody = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
                sizeView.setText(AppUtil.formatFileSize(fileBody.getSize()));
                // Status 5 matches the download-failed text in the switch below. The message is
                // saved so a rebuilt bubble shows the same state.
                message.setFileStatus(5);
                statusView.setText(R.string.file_download_failed);

                QDMessageDao.getInstance().updateMessage(message);
            }

            @Override
            public void onDownLoadSuccess(String path) {
                cancelView.setVisibility(View.GONE);
                QDFileBody fileBody = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
                sizeView.setText(AppUtil.formatFileSize(fileBody.getSize()));
                // Stores status 4 and the local path before opening the file. Later taps then take
                // the local-file branch instead of downloading again. For group messages the
                // file's id is also reported to the group manager.
                message.setFileStatus(4);
                message.setFilePath(path);
                QDMessageDao.getInstance().updateMessage(message);
                statusView.setText(R.string.file_downloaded);
                AppUtil.openFileWithTitle(context, path, new File(path).getName());

                if (!TextUtils.isEmpty(message.getGroupId())) {
                    QDClient.getInstance().getGroupManager().saveFileViewId(message.getGroupId(), message.getMsgId(), fileBody.getId());
                }
            }
        };

        // Everything below, including the click handlers, only applies when file info is present.
        // Without it the bubble keeps the layout's default texts and does nothing when tapped.
        final String fileInfo = message.getFileInfo();
        if (!TextUtils.isEmpty(fileInfo)) {
            final QDFileBody body = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
            iconView.setImageResource(AppUtil.getFileIconRes(context, body.getName()));

            nameView.setText(body.getName());
            sizeView.setText(AppUtil.formatFileSize(body.getSize()));
            QDFileManager.getInstance().addUploadCallBack(message.getMsgId(), callBack);

            //根据文件状态显示对应的状态信息
            switch (message.getFileStatus()) {
                // Status codes map as follows: 0 uploading, 1 uploaded, 2 upload failed, 3 not
                // downloaded, 4 downloaded, 5 download failed, 6 cancelled. Any other value leaves
                // the layout's default status text.
                case 0:
                    statusView.setText(R.string.file_uploading);
                    break;
                case 1:
                    statusView.setText(R.string.file_uploaded);
                    break;
                case 2:
                    statusView.setText(R.string.file_upload_failed);
                    break;
                case 3:
                    statusView.setText(R.string.file_undownload);
                    break;
                case 4:
                    statusView.setText(R.string.file_downloaded);
                    break;
                case 5:
                    statusView.setText(R.string.file_download_failed);
                    break;
                case 6:
                    statusView.setText(R.string.file_download_cancel);
                    break;
                default:
                    break;
            }

            // The cancel listener keeps the parsed body, the widgets and the message. It cancels
            // by the same server URL that is built below for downloadFile, so both must use
            // getWebFileServer2() + body.getUrl().
            cancelView.setOnClickListener(new FileCancelListener(body, cancelView, sizeView, message, statusView));

            fileView.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // There are three paths. With no local path, the file is previewed remotely or
                    // downloaded. With a local file whose length matches, it is opened. Otherwise
                    // the stale file is deleted and the same preview-or-download choice is made
                    // again.
                    String filePath = message.getFilePath();
                    if (TextUtils.isEmpty(filePath)) {
                        // Remote preview is used only when all three hold: the name is a document
                        // type, cflag 1024*1024 is set, and the size is within the online preview
                        // limit. The context must then be a QDChatActivity.
                        if (AppUtil.isDocumentFile(body.getName()) && AppUtil.hasCflag(1024 * 1024) && body.getSize() <= AppUtil.getOfficeOnlineSizeLimit()) {
                            QDChatActivity activity = (QDChatActivity) context;
                            activity.remotePreviewFile(body.getId());
                        } else {
                            // localFileName strips directory parts from the file's name. For
                            // example, "a/b/report.pdf" is saved as FILE_DIR + "report.pdf".
                            String saveFilePath = StoragePaths.FILE_DIR + localFileName(body.getName());
                            String webPath = AppUtil.getWebFileServer2() + body.getUrl();
                            // 如果禁用了手机端
                            if (AppUtil.isMsgAceEnabled(16)) {
                                QDUtil.showToast(context, R.string.ban_mobile_download_file);
                                return;
                            }
                            // 如果大于1G
                            if (body.getSize() >= 1024 * 1024 * 1024) {
                                QDUtil.showToast(context, R.string.over_file_size);
                                return;
                            }
                            QDFileManager.getInstance().downloadFile(saveFilePath, webPath, downLoadCallBack);
                        }
                    } else {
                        File file = new File(filePath);
                        // A local file counts as complete only if its length equals the size in
                        // the file info. A partial file, such as 500 of 1000 bytes, fails the
                        // check and is deleted before a new fetch.
                        if (file.exists() && file.length() == body.getSize()) {
                            QDLog.e("1111", "the file length: " + file.length() + ", the body size: " + body.getSize());
                            // 文件已经下载
                            boolean isSnapChat = false;
                            // Messages with ctype 4 are opened with the isSnapChat flag set.
                            if (message.getCtype() == 4) {
                                isSnapChat = true;
                            }
                            AppUtil.openFileInApp(context, filePath, body.getName(), isSnapChat);
                        } else {
                            file.delete();
                            if (AppUtil.isDocumentFile(body.getName()) && AppUtil.hasCflag(1024 * 1024) && body.getSize() <= AppUtil.getOfficeOnlineSizeLimit()) {
                                QDChatActivity activity = (QDChatActivity) context;
                                activity.remotePreviewFile(body.getId());
                            } else {
                                String saveFilePath = StoragePaths.FILE_DIR + localFileName(body.getName());
                                String webPath = AppUtil.getWebFileServer2() + body.getUrl();
                                if (AppUtil.isMsgAceEnabled(16)) {
                                    QDUtil.showToast(context, R.string.ban_mobile_download_file);
                                    return;
                                }
                                // 如果大于1G
                                if (body.getSize() >= 1024 * 1024 * 1024) {
                                    QDUtil.showToast(context, R.string.over_file_size);
                                    return;
                                }
                                QDFileManager.getInstance().downloadFile(saveFilePath, webPath, downLoadCallBack);
                            }
                        }
                    }
                }
            });
        }
        return fileView;
    }

    /**
     * Builds a form card from ext data parsed into a QDAppItem. Header rows come first, then body
     * rows, then a 1 dp line. The footer follows, or failing that the action buttons. Tapping
     * opens the item's target URL and does nothing when there is no target.
     */
    public static View createFormView(Context context, QDMessage message) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_chat_formview, null);

        LinearLayout contentL = contentView.findViewById(R.id.ll_container);
        LinearLayout footL = contentView.findViewById(R.id.ll_footer);

        final QDAppItem item = QDGson.getGson().fromJson(message.getExtData(), QDAppItem.class);

        List<QDAppItem.LabelBean> headers = item.getHeader();
        List<QDAppItem.LabelBean> bodys = item.getBody();

        if (headers != null) {
            for (QDAppItem.LabelBean bean : headers) {
                contentL.addView(createFormLabelView(context, bean, true));
            }
        }

        if (bodys != null) {
            for (QDAppItem.LabelBean bean : bodys) {
                contentL.addView(createFormLabelView(context, bean, false));
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            AppUtil.dpToPx(context, 1));
        params.setMargins(0, AppUtil.dpToPx(context, 10), 0, 0);
        // The line is always added, with a 10 dp top margin. It only gets a color when a footer or
        // an action exists; otherwise it has no background and acts as spacing.
        View line = new View(context);
        line.setLayoutParams(params);
        contentL.addView(line);

        QDAppItem.LabelBean footer = item.getFooter();
        QDAppItem.ActionBean action = item.getAction();

        if (footer != null || action != null) {
            line.setBackgroundColor(context.getResources().getColor(R.color.colorLine));
        }

        if (footer != null) {
            View footView = createFormLabelView(context, footer, false);
            footView.setPadding(0, AppUtil.dpToPx(context, 10), 0, AppUtil.dpToPx(context, 10));
            footL.addView(footView);
        } else if (action != null && TextUtils.isEmpty(action.getValue())) {//当footer存在时则不需要解析action，以footer为准
            // Width 0 with weight 1 makes the buttons share the footer width equally; for example,
            // three buttons each take one third.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            List<QDAppItem.LabelBean> btns = action.getBtns();
            for (QDAppItem.LabelBean bean : btns) {
                // The cast requires button beans to have no image, because createFormLabelView
                // returns a RoundedImageView for beans with an image.
                TextView textView = (TextView) createFormLabelView(context, bean, false);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, AppUtil.dpToPx(context, 10), 0, AppUtil.dpToPx(context, 10));
                footL.addView(textView);
            }

        }

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getTarget() == null) {
                    return;
                }
                AppUtil.openUrl(context, item.getTarget().getUrl());
            }
        });

        return contentView;
    }

    /**
     * Decides GIF or static image. An existing local file is checked first, using its name;
     * otherwise the name and URL come from the file info. GIFs get a GifImageView built in code.
     * Other images use the inflated layout with a progress bar. Both open the conversation's image
     * preview when tapped.
     */
    public static View createImageMessageView(final Context context, final QDMessage message) {
        // An empty path is turned into "" so that new File never receives null.
        String filePath = TextUtils.isEmpty(message.getFilePath())? "" : message.getFilePath();
        File file = new File(filePath);
        String url = "";
        boolean isGif = false;
        if (!TextUtils.isEmpty(filePath) && file.exists()) {
            String fileName = file.getName();
            isGif = fileName.toLowerCase().endsWith("gif");
        } else if (!TextUtils.isEmpty(message.getFileInfo())) {
            QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
            isGif = body.getName().toLowerCase().endsWith("gif");
            url = body.getUrl();
        }

        if (isGif) {
            final GifImageView gifImageView = new GifImageView(context);
            gifImageView.setMinimumWidth(AppUtil.dpToPx(context, 45));
            gifImageView.setMinimumHeight(AppUtil.dpToPx(context, 45));
            gifImageView.setLayoutParams(wrapContentParams);
            gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (!TextUtils.isEmpty(filePath) && file.exists()) {
                try {
                    GifDrawable gifDrawable = new GifDrawable(filePath);
                    gifImageView.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                    // The grey #EEEEEE background marks a GIF that could not be decoded or is not
                    // loaded yet. It is reset to transparent right before a drawable is set.
                    gifImageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                    e.printStackTrace();
                }
            } else {
                gifImageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                if (!TextUtils.isEmpty(url)) {
                    // Remote GIFs are cached under IMAGE_DIR using the last path segment of the
                    // URL. For example, ".../img/abc.gif" maps to IMAGE_DIR + "abc.gif". An
                    // existing copy is decoded directly; otherwise the file is downloaded to that
                    // same path, so later builds find it.
                    String localFilePath = StoragePaths.IMAGE_DIR + url.substring(url.lastIndexOf("/") + 1);
                    File localFile = new File(localFilePath);
                    if (localFile.exists()) {
                        try {
                            gifImageView.setBackgroundColor(Color.TRANSPARENT);
                            GifDrawable gifDrawable = new GifDrawable(localFilePath);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A failed download leaves the grey placeholder, and progress is not shown
                        // for GIFs.
                        downloadMessageFile(message, localFilePath, new QDFileDownLoadCallBack() {
                            @Override
                            public void onDownLoadSuccess(String path) {
                                try {
                                    gifImageView.setBackgroundColor(Color.TRANSPARENT);
                                    GifDrawable drawable = new GifDrawable(path);
                                    gifImageView.setImageDrawable(drawable);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onDownLoadFailed(String path) {

                            }

                            @Override
                            public void onDownLoading(int progress) {

                            }
                        });
                    }
                }
            }

            gifImageView.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    ChatItemViews.previewMessageImages(context, message);
                }
            });

            return gifImageView;
        }

        View imageMessageView = LayoutInflater.from(context).inflate(R.layout.item_chat_imageview, null);
        QDImageView imageView = imageMessageView.findViewById(R.id.iv_img);

        ProgressBar progressBar = imageMessageView.findViewById(R.id.progress_bar);

        // A local file is loaded directly and the progress bar is hidden. Otherwise the URL from
        // the file info is loaded with progress; this URL stays "" when there is neither a local
        // file nor file info.
        if (!TextUtils.isEmpty(filePath) && file.exists()) {
            progressBar.setVisibility(View.GONE);
            ImageLoaderUtil.getInstance().loadLocalImage(context, filePath, imageView);
        } else {
            ImageLoaderUtil.getInstance().loadImageWithProgress(context, url, imageView, progressBar);
        }

        imageView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ChatItemViews.previewMessageImages(context, message);
            }
        });

        return imageMessageView;
    }

    /**
     * The content JSON must contain "title" and "addr". The unparsed content string is passed as
     * the "info" extra to the location screen, which parses it again itself.
     */
    public static View createLocationView(Context context, final QDMessage message) {
        View locationView = LayoutInflater.from(context).inflate(R.layout.item_chat_location, null);
        TextView titleView = locationView.findViewById(R.id.tv_title);
        TextView descView = locationView.findViewById(R.id.tv_desc);

        JsonObject dataJson = QDGson.getGson().fromJson(message.getContent(), JsonObject.class);
        titleView.setText(dataJson.get("title").getAsString());
        descView.setText(dataJson.get("addr").getAsString());

        applyChatTextStyle(context, titleView);
        applyDefaultTextStyle(context, descView, false);

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, QDGaodeInfoActivity.class);
                intent.putExtra("info", message.getContent());
                context.startActivity(intent);
            }
        });
        return locationView;
    }

    public static View createMergeView(Context context, final QDMessage message) {
        View mergeView = LayoutInflater.from(context).inflate(R.layout.item_chat_merge, null);
        final TextView titleView = mergeView.findViewById(R.id.tv_title);
        final TextView contentView = mergeView.findViewById(R.id.tv_content);
        TextView bottomView = mergeView.findViewById(R.id.tv_bottom);

        // The text must contain a newline. The part before the first newline is the title and the
        // rest is the body; for example, "History\nA: hi\nB: ok" gives the title "History". With
        // no newline, indexOf returns -1 and substring(0, -1) throws.
        String text = message.getText();
        int index = text.indexOf("\n");
        String title = text.substring(0, index);
        String content = text.substring(index + 1);
        titleView.setText(title);
        contentView.setText(content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new MaxLinesLayoutListener(contentView, 4));

        if (message.getDirection() == 1) {
            mergeView.setBackgroundResource(R.drawable.ic_chat_left);
            titleView.setTextColor(context.getResources().getColor(R.color.colorTextNormal));
            contentView.setTextColor(context.getResources().getColor(R.color.colorTextTitle));
            bottomView.setTextColor(context.getResources().getColor(R.color.colorTextTitle));
        } else {
            mergeView.setBackgroundResource(R.drawable.ic_chat_right);
            titleView.setTextColor(Color.WHITE);
            contentView.setTextColor(Color.WHITE);
            bottomView.setTextColor(Color.WHITE);
        }

        applyDefaultTextStyle(context, titleView, false);
        applyDefaultTextStyle(context, contentView, false);
        applyDefaultTextStyle(context, bottomView, false);

        mergeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, QDMergeMessageActivity.class);
                // The title shown in the bubble is passed as searchTitle, together with the whole
                // message.
                intent.putExtra("searchTitle", titleView.getText().toString());
                intent.putExtra("message", message);
                context.startActivity(intent);
            }
        });
        return mergeView;
    }

    /**
     * Builds a plain text bubble for network audio or video. Incoming messages (direction 1) get
     * black text with the icon on the left; all others get white text with the icon on the right.
     * "netaudio" uses the same audio icon on both sides, and other types use the side-specific
     * video icon.
     */
    public static View createMediaTextView(final Context context, final QDMessage message) {
        TextView contentView = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setTextSize(QDSDKConfig.getInstance().getMsgTextSize());
        contentView.setMaxWidth(AppUtil.dpToPx(context, 250));

        // Runs before the explicit black or white color below, so the fixed bubble color wins over
        // the configured text color.
        applyChatTextStyle(context, contentView);

        int dir = message.getDirection();
        String type = message.getType();
        if (dir == 1) {
            contentView.setTextColor(Color.BLACK); // 保持黑色字体不变
            Drawable drawable;
            if (type.equalsIgnoreCase("netaudio")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_audio, null);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.ic_video_left, null);
            }
            // setCompoundDrawables draws using the drawable's own bounds, unlike
            // setCompoundDrawablesWithIntrinsicBounds. Without setBounds the icon would have zero
            // size and not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            contentView.setCompoundDrawables(drawable, null, null, null);
            contentView.setBackgroundResource(R.drawable.ic_chat_left);
        } else {
            contentView.setTextColor(Color.WHITE); // 保持白色字体不变
            Drawable drawable;
            if (type.equalsIgnoreCase("netaudio")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_audio, null);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.ic_video_right, null);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            contentView.setCompoundDrawables(null, null, drawable, null);
            contentView.setBackgroundResource(R.drawable.ic_chat_right);
        }
        contentView.setCompoundDrawablePadding(AppUtil.dpToPx(context, 5));
        contentView.setText(message.getContent());
        contentView.setLayoutParams(params);

        return contentView;
    }

    /**
     * Builds a sign-receipt bubble with three states. Type "confirmed" shows "already signed" with
     * the button disabled. An outgoing unconfirmed message shows "not signed" with no action. An
     * incoming unconfirmed message shows a confirm button that sends a msg_confirmed message back
     * to the sender.
     */
    public static View createSignView(Context context, final QDMessage message) {
        View signView = LayoutInflater.from(context).inflate(R.layout.item_chat_sign, null);
        TextView contentView = signView.findViewById(R.id.tv_sign_content);
        final TextView stateView = signView.findViewById(R.id.tv_sign_state);

        if (message.getDirection() == 1) {
            signView.setBackgroundResource(R.drawable.ic_chat_left);
        } else {
            signView.setBackgroundResource(R.drawable.ic_chat_right);
        }
        contentView.setText(message.getText());

        applyChatTextStyle(context, contentView);
        applyDefaultTextStyle(context, stateView, false);

        //如果消息已确认则不用显示了，且不再对stateView添加点击事件
        if (message.getType().equalsIgnoreCase("confirmed")) {
            stateView.setText(R.string.already_signed);
            stateView.setEnabled(false);
        } else {
            if (message.getDirection() == 0) { //right
                stateView.setText(R.string.no_sign);
            } else {
                stateView.setText(R.string.confirm_sign);

                // The confirmation payload is built when the view is built, not when tapped. It
                // carries the original msgid and the sender's msg number under "data".
                JsonObject confirmJson = new JsonObject();
                confirmJson.addProperty("type", "msg_confirmed");
                confirmJson.addProperty("style", "");

                JsonObject dataJson = new JsonObject();
                dataJson.addProperty("msgid", message.getMsgId());
                dataJson.addProperty("sendermsgnum", message.getMsgNum());
                confirmJson.add("data", dataJson);

                if (stateView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.confirm_sign))) {
                    stateView.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            QDMessage confirmMsg = QDClient.getInstance().createConfirmedMessage(message.getSenderAccount(), message.getSenderName(), confirmJson.toString());
                            QDClient.getInstance().sendMessage(confirmMsg, new QDResultCallBack() {
                                @Override
                                public void onSuccess(Object response) {
                                    // On success the local copy becomes type "confirmed" with flag
                                    // 0 and is saved with insertMessage, so a rebuilt bubble takes
                                    // the confirmed branch. On error nothing changes and the
                                    // button can be tapped again.
                                    message.setFlag(0);
                                    message.setType("confirmed");
                                    QDMessageDao.getInstance().insertMessage(message);
                                    stateView.setText(R.string.already_signed);
                                    stateView.setEnabled(false);
                                }

                                @Override
                                public void onError(String error) {
                                }
                            });
                        }
                    });
                }
            }
        }
        return signView;
    }

    public static View createTextView(final Context context, final QDMessage message) {
        View chatText = LayoutInflater.from(context).inflate(R.layout.item_chat_text, null);
        final TextView citeView = chatText.findViewById(R.id.tv_cite_content);
        final TextView contentView = chatText.findViewById(R.id.tv_content);

        if (TextUtils.isEmpty(message.getSourceMsgId())) {
            citeView.setVisibility(View.GONE);
        } else {
            citeView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(message.getExtData())) {
                citeView.setVisibility(View.GONE);
                citeView.setText(R.string.cite_content_revoke);//引用的消息已被撤回
            } else {
                citeView.setVisibility(View.VISIBLE);
                JsonObject ext = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class);
                // The quote reads "sender: subject", with emoji in the subject parsed the same way
                // as in the main text.
                citeView.setText(ext.get("sendername").getAsString() + ": ");

                CharSequence charSequence = EmojiHelper.getInstance().parseEmoji(ext.get("subject").getAsString());
                citeView.append(charSequence);
            }
        }

        if (message.getDirection() == 1) { //left
            contentView.setBackgroundResource(R.drawable.ic_chat_left);
            contentView.setPadding(AppUtil.dpToPx(context, 20), AppUtil.dpToPx(context, 6), AppUtil.dpToPx(context, 18), AppUtil.dpToPx(context, 8));
        } else {
            ((LinearLayout) chatText).setGravity(Gravity.END);
            contentView.setBackgroundResource(R.drawable.ic_chat_right);
            contentView.setPadding(AppUtil.dpToPx(context, 17), AppUtil.dpToPx(context, 6), AppUtil.dpToPx(context, 20), AppUtil.dpToPx(context, 6));
        }

        //可能文字中有超级链接,加入可点击的urlSpan
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setAutoLinkMask(Linkify.ALL);
        CharSequence charSequence = EmojiHelper.getInstance().parseEmoji(message.getText());
        contentView.setText(charSequence);

        if (!TextUtils.isEmpty(message.getContent())) {
            JsonObject jsonObject = QDGson.getGson().fromJson(message.getContent(), JsonObject.class);
            if (jsonObject.has("at") && jsonObject.get("at").isJsonArray()) {
                // Mention spans are placed on a copy of the emoji-parsed text, so start_position
                // and length count characters in that sequence. For example, start 3 and length 5
                // covers characters 3 to 7. A bad range makes setSpan throw; that throw is caught
                // for that entry, and the other mentions are still applied.
                SpannableString spannableString = new SpannableString(charSequence);
                JsonArray atArray = jsonObject.getAsJsonArray("at");
                int size = atArray.size();
                for (int i = 0; i < size; i++) {
                    JsonObject atJson = atArray.get(i).getAsJsonObject();
                    String userId = atJson.get("userid").getAsString();
                    String userName = atJson.get("username").getAsString();
                    int position = atJson.get("start_position").getAsInt();
                    int length = atJson.get("length").getAsInt();
                    try {
                        spannableString.setSpan(new QDAtClickSpan(context.getResources().getColor(R.color.colorBlue), userId, userName),
                            position, position + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                contentView.setText(spannableString);
            }
        }
        contentView.setTextSize(16);
        applyChatTextStyle(context, contentView);
        // The quote line takes the configured typeface and color but keeps its layout text size.
        applyTextStyleFlags(context, citeView, true, false);

        citeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the quote scrolls the chat to the quoted message. Nothing happens when
                // ext data is empty, which is the case the revoked-quote text is for.
                if (TextUtils.isEmpty(message.getExtData())) return;
                ((QDChatActivity) context).scrollToMessage(message.getSourceMsgId());
            }
        });
        return chatText;
    }

    /**
     * Builds a video thumbnail bubble that only shows content and reacts to taps when file info is
     * present. It uses the local thumbnail when thumbPath is set, and the remote thumbnail URL
     * otherwise.
     */
    public static View createVideoView(Context context, final QDMessage message) {
        View videoView = LayoutInflater.from(context).inflate(R.layout.item_chat_video, null);
        QDImageView iconView = videoView.findViewById(R.id.iv_icon);
        TextView timeView = videoView.findViewById(R.id.tv_time);

        String fileInfo = message.getFileInfo();
        if (!TextUtils.isEmpty(fileInfo)) {
            final QDFileBody body = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
            String thumbPath = message.getThumbPath();
            if (TextUtils.isEmpty(thumbPath)) { // 快照没来得及生成或者没有下载至本地
                ImageLoaderUtil.getInstance().loadImage(context, body.getThumbUrl(), iconView);
            } else {
                ImageLoaderUtil.getInstance().loadLocalImage(context, thumbPath, iconView);
            }
            timeView.setText(AppUtil.formatDuration(body.getDuration()));

            videoView.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    Intent intent = new Intent(context, QDPlayVideoActivity.class);
                    intent.putExtra("message", message);
                    if (message.getCtype() == 4) {
                        intent.putExtra("isSecret", true);
                    }
                    // The player gets the local path only when the file still exists on disk;
                    // otherwise it gets the server URL built from the file info. ctype 4 messages
                    // also carry isSecret=true.
                    String filePath = message.getFilePath();
                    if (TextUtils.isEmpty(filePath)) {
                        intent.putExtra("filePath", AppUtil.getWebFileServer2() + body.getUrl());
                    } else {
                        File file = new File(filePath);
                        if (file.exists()) {
                            intent.putExtra("filePath", message.getFilePath());
                        } else {
                            intent.putExtra("filePath", AppUtil.getWebFileServer2() + body.getUrl());
                        }
                    }
                    context.startActivity(intent);
                }
            });
        }
        return videoView;
    }

    /**
     * Builds a voice bubble. Outgoing messages (direction 0) use the right layout and all others
     * the left. A red dot shows when an incoming voice has never been played. The bubble width
     * grows with duration, the audio is downloaded at build time if it is missing, and tapping
     * plays it.
     */
    public static View createVoiceView(Context context, final QDMessage message) {
        final View voiceView;
        int direction = message.getDirection();
        if (direction == 0) {//right
            voiceView = LayoutInflater.from(context).inflate(R.layout.item_chat_voice_right, null);
        } else {
            voiceView = LayoutInflater.from(context).inflate(R.layout.item_chat_voice_left, null);
        }
        final ImageView iconView = voiceView.findViewById(R.id.iv_voice);
        final TextView textView = voiceView.findViewById(R.id.tv_time);

        if (direction == 0) {
            iconView.setImageResource(R.mipmap.im_chat_to_voice_playing_f3_right);
        } else {
            iconView.setImageResource(R.mipmap.im_chat_to_voice_playing_f3_left);
        }

        //用于监听文件下载状态
        QDFileDownLoadCallBack downLoadCallBack = new QDFileDownLoadCallBack() {
            @Override
            public void onDownLoading(int progress) {
            }

            @Override
            public void onDownLoadFailed(String msg) {
            }

            @Override
            public void onDownLoadSuccess(String path) {
                message.setFilePath(path);
                QDMessageDao.getInstance().updateMessage(message);
            }
        };

        String filePath = message.getFilePath();
        // File info is required here: it is parsed and used without an emptiness check.
        QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
        //如果播放时间为0,说明还没有播放过, 显示红点
        //但是自己发的肯定是已读的,不会显示红点
        if (direction == 1 && body.getPlayTime() == 0) {
            voiceView.findViewById(R.id.iv_read_point).setVisibility(View.VISIBLE);
        }

        // Duration is in milliseconds, and the integer division drops the fraction. For example,
        // 2500 ms gives 2 s, so the growing side gets 2*3 = 6 dp of padding.
        long duration = body.getDuration() / 1000;
        if (message.getDirection() == 1) {
            textView.setPadding(AppUtil.dpToPx(context, duration * 3), 0, AppUtil.dpToPx(context, 10), 0);
        } else {
            textView.setPadding(AppUtil.dpToPx(context, 10), 0, AppUtil.dpToPx(context, duration * 3), 0);
        }

        textView.setText(AppUtil.msToSeconds(body.getDuration()) + "\"");

        // With no path, the audio is saved as VOICE_DIR + the base file name. With a path whose
        // file is missing, it is fetched again to that same path. Success stores the path; failure
        // changes nothing, so the next build tries again.
        if (TextUtils.isEmpty(filePath)) {
            String saveFilePath = StoragePaths.VOICE_DIR + localFileName(body.getName());
            downloadMessageFile(message, saveFilePath, downLoadCallBack);
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                downloadMessageFile(message, filePath, downLoadCallBack);
            }
        }

        applyChatTextStyle(context, textView);

        final View cView = voiceView;
        voiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVoice(context, message, cView);
            }
        });

        return voiceView;
    }


    /**
     * 预览图片
     */
    public static void openImagePreview(Context context, QDMessage message) {
        // Does nothing for status 2 or file status 2. In the file view's mapping, file status 2 is
        // the upload-failed state.
        if (message.getStatus() == 2 || message.getFileStatus() == 2) {
            return;
        }

        List<String> messageList = new ArrayList<>();
        List<String> messageInfoList = new ArrayList<>();

        boolean hasPreview = false; //是否有可预览的图片
        int position = 0; // 点击的图片在list中的位置

        // ctype 4 messages preview only themselves. All other messages preview every image message
        // of the same conversation, with position set to the tapped one.
        if (message.getCtype() == 4) {
            String fileInfo = message.getFileInfo();
            if (!TextUtils.isEmpty(fileInfo)) {
                QDFileBody body = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
                if (!TextUtils.isEmpty(body.getUrl())) {
                    messageList.add(AppUtil.toAbsoluteUrl(body.getUrl()));
                    messageInfoList.add(fileInfo);
                    hasPreview = true;
                }
            }
        } else { // 取出所有的图片消息进行预览
            String account = "";
            // The conversation partner depends on direction: the receiver for outgoing messages
            // (direction 0) and the sender for all others.
            if (message.getDirection() == 0) { // 发送的消息
                account = message.getReceiverAccount();
            } else { // 接收的消息
                account = message.getSenderAccount();
            }

            List<QDMessage> messages = null;

            if (TextUtils.isEmpty(message.getGroupId())) { // 一对一
                messages = QDMessageDao.getInstance().getImageMessageByAccount(account);
            } else { // 群聊
                messages = QDMessageDao.getInstance().getImageMessageByGroupId(message.getGroupId());
            }

            for (int i = 0, size = messages.size(); i < size; i++) {
                String fileInfo = messages.get(i).getFileInfo();
                if (!TextUtils.isEmpty(fileInfo)) {
                    QDFileBody body = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
                    if (!TextUtils.isEmpty(body.getUrl())) {
                        messageList.add(AppUtil.toAbsoluteUrl(body.getUrl()));
                        messageInfoList.add(fileInfo);
                        // 记录当前点击的图片的position
                        if (messages.get(i).getMsgId().equalsIgnoreCase(message.getMsgId())) {
                            // position counts only messages that added a URL, so skipped entries
                            // do not shift it. For example, with A (no URL), B and C (tapped), the
                            // list is [B, C] and position is 1. If the tapped message is not
                            // found, position stays 0.
                            position = messageList.size() - 1;
                        }
                        hasPreview = true;
                    }
                }
            }
        }

        // The preview opens only when at least one URL was collected; otherwise the tap is
        // silently ignored.
        if (hasPreview) {
            Intent intent = new Intent(context, QDPreviewImgActivity.class);
            // The casts hold because both lists were created as ArrayList above.
            intent.putStringArrayListExtra("imgList", (ArrayList<String>) messageList);
            intent.putStringArrayListExtra("info", (ArrayList<String>) messageInfoList);
            intent.putExtra("position", position);

            if (message.getCtype() == 4) {
                intent.putExtra("isSecret", true);
            }
            context.startActivity(intent);
        }
    }

    /**
     * 播放声音
     */
    public static void playVoice(final Context context, final QDMessage message, final View view) {
        startVoicePlayback(context, message, view);
    }

    /**
     * Does nothing until the audio has a local path, so taps before the download finishes are
     * ignored. isHaveHook chooses the argument to setSpeakerMode: true also shows the ear-voice
     * dialog, false does not.
     */
    public static void startVoicePlayback(final Context context, final QDMessage message, final View view) {
        if (TextUtils.isEmpty(message.getFilePath())) {
            return;
        }

        if (QDSDKConfig.getInstance().isHaveHook()) {
            AppUtil.setSpeakerMode(context, true);
            ((QDChatActivity) context).showEarVoiceDialog();
        } else {
            AppUtil.setSpeakerMode(context, false);
        }

        final ImageView imageView = view.findViewById(R.id.iv_voice);

        final int direction = message.getDirection();
        QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
        //红点设置为已读
        if (direction == 1 && body.getPlayTime() == 0) {
            // Stamps the play time and writes the file info back, so the red dot stays hidden
            // after a rebuild because createVoiceView's playTime == 0 test now fails.
            body.setPlayTime(System.currentTimeMillis());
            message.setFileInfo(QDGson.getGson().toJson(body));
            QDMessageDao.getInstance().updateMessage(message);
            //隐藏红点
            View atView = view.findViewById(R.id.iv_read_point);
            atView.setVisibility(View.GONE);
        }
        // Disabled so repeated taps cannot start playback again while this clip plays. onComplete
        // enables it again.
        view.setEnabled(false);

        if (direction == 0) {//right
            imageView.setImageResource(R.drawable.im_chat_record_play_anim_right);
        } else {
            imageView.setImageResource(R.drawable.im_chat_record_play_anim_left);
        }

        // The cast requires both animation resources to be AnimationDrawable. It must run after
        // setImageResource so it gets the new drawable.
        final AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();

        //播放语音,结束后停止动画并恢复图标
        QDRecorderUtil.playAudio(context, message.getFilePath(), new QDRecorderUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                ((QDChatActivity) context).dismissEarVoiceDialog();
                view.setEnabled(true);
                animationDrawable.stop();
                if (direction == 0) {//right
                    imageView.setImageResource(R.mipmap.im_chat_to_voice_playing_f3_right);
                } else {
                    imageView.setImageResource(R.mipmap.im_chat_to_voice_playing_f3_left);
                }
            }
        });
    }

    public static void copyText(Context context, String text) {
        copyToClipboard(context, text);
    }

    /**
     * 为content设置聊天字体样式，包括聊天字号、字体、颜色
     */
    public static void applyChatTextStyle(Context context, TextView content) {
        applyTextStyleFlags(context, content, true, true);
    }

    /**
     * 为content设置字体样式，包括字体、颜色，保留原有字号
     */
    public static void applyDefaultTextStyle(Context context, TextView content, boolean isDark) {
        applyTextStyleFlags(context, content, true, false);
    }

    /**
     * Typeface config 0 selects the system default, 1 the "work.ttf" asset and 2 the other bundled
     * font. Any other value leaves the current typeface. The color comes from textColors indexed
     * by the configured color number, and the size from the configured message size, each only
     * when its flag is set. createFromAsset runs on every call, so each styled view loads the font
     * again.
     */
    public static void applyTextStyleFlags(Context context, TextView content, boolean applyColor, boolean applySize) {
        int typeface = QDSDKConfig.getInstance().getConfigTypeface();
        if (typeface == 0) { // 系统默认字体
            content.setTypeface(Typeface.DEFAULT);
        } else if (typeface == 1) {
            Typeface workFont = Typeface.createFromAsset(context.getAssets(), "work.ttf");
            content.setTypeface(workFont);
        } else if (typeface == 2) {
            Typeface sysFont = Typeface.createFromAsset(context.getAssets(), "WenQuanWeiMiHei-1.ttf");
            content.setTypeface(sysFont);
        }
        if (applyColor) {
            content.setTextColor(Color.parseColor(textColors[QDSDKConfig.getInstance().getConfigTextColor()]));
        }

        if (applySize) {
            content.setTextSize(QDSDKConfig.getInstance().getMsgTextSize());
        }
    }

    /**
     * 取文件名的最后一段，去掉其中的目录部分
     */
    private static String localFileName(String name) {
        // Keeps only the last path segment: "docs/a.txt" gives "a.txt", and null returns null.
        return name == null ? null : new File(name).getName();
    }

    /**
     * Does nothing when the message has no file info, in which case the callback is never called.
     * The source URL is the web file server followed by the relative URL from the file info.
     */
    public static void downloadMessageFile(QDMessage message, String path, QDFileDownLoadCallBack callBack) {
        if (!TextUtils.isEmpty(message.getFileInfo())) {
            QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
            String webPath = AppUtil.getWebFileServer2() + body.getUrl();
            QDClient.getInstance().getFileManager().downloadFile(path, webPath, callBack);
        }
    }

    /**
     * Renders answer.content as HTML and adds each option's title as a tappable line below it.
     * Parsing runs inside a try block, so any missing key stops the rest and the partly built
     * container is still returned. For example, a missing "answer" gives an empty container with
     * no bubble background.
     */
    public static View createRobotView(Context context, JsonObject jsonObject, int direction) {
        LinearLayout container = new LinearLayout(context);
        container.setMinimumWidth(AppUtil.dpToPx(context, 200));
        container.setOrientation(LinearLayout.VERTICAL);

        TextView contentView = new TextView(context);
        contentView.setTextColor(context.getColor(R.color.colorTextNormal));
        try {
            JsonObject answerJson = jsonObject.get("answer").getAsJsonObject();
            contentView.setText(Html.fromHtml(answerJson.get("content").getAsString()));
            if (direction == 1) {
                container.setBackgroundResource(R.drawable.ic_chat_left);
                container.setPadding(AppUtil.dpToPx(context, 20), AppUtil.dpToPx(context, 6), AppUtil.dpToPx(context, 18), AppUtil.dpToPx(context, 8));
            } else {
                container.setBackgroundResource(R.drawable.ic_chat_right);
                container.setPadding(AppUtil.dpToPx(context, 17), AppUtil.dpToPx(context, 6), AppUtil.dpToPx(context, 20), AppUtil.dpToPx(context, 6));
            }
            container.addView(contentView);

            if (answerJson.has("options") && answerJson.get("options").isJsonArray()) {
                JsonArray jsonArray = answerJson.get("options").getAsJsonArray();
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    JsonObject json = jsonArray.get(i).getAsJsonObject();
                    String text = json.get("title").getAsString();
                    // Only the first option gets the larger 15 dp top gap (set in createLinkText),
                    // which separates the options from the answer text.
                    container.addView(createLinkText(context, text, i == 0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return container;
    }


    /**
     * 通过剪切板复制文本
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip always carries the fixed label "Label". A toast confirms the copy on every
        // call.
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
        QDUtil.showToast(context, "已复制到剪切板");
    }

    /**
     * 通过type打开不同的界面
     */
    public static void openLinkByType(Context context, String url, int target_type) {
        // Only target_type 2 opens the external browser; every other value, including 0 and 1,
        // goes through AppUtil.openUrl.
        if (target_type != 2) {
            AppUtil.openUrl(context, url);
        } else {
            AppUtil.openInBrowser(context, url);
        }
    }

    /**
     * 点击文本打开链接
     */
    public static void openLink(Context context, String url, int target_type) {
        openLinkByType(context, url, target_type);
    }

    /**
     * Makes the whole text one clickable span. Tapping it sends the same text as a new robot
     * message through QDChatActivity. LinkMovementMethod is required for the span to receive taps,
     * and updateDrawState drops the underline and paints it blue.
     */
    public static TextView createLinkText(Context context, final String text, boolean first) {
        TextView textView = new TextView(context);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (first) {
            params.setMargins(0, AppUtil.dpToPx(context, 15), 0, 0);
        } else {
            params.setMargins(0, AppUtil.dpToPx(context, 5), 0, 0);
        }
        textView.setLayoutParams(params);
        SpannableString spannableString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                QDChatActivity activity = (QDChatActivity) context;
                activity.sendRobotMessage(text);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(R.color.colorBlue));
            }
        };
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        return textView;
    }

    /**
     * Builds a succession bubble. It shows the subject, the creator and post count, the deadline,
     * a preview of the posts, and the current user's status. All field reads are inside the try
     * block, so a bad payload leaves the remaining widgets at their layout defaults.
     */
    public static View createSuccessionView(final Context context, final JsonObject json) {
        View successionView = LayoutInflater.from(context).inflate(R.layout.item_chat_succession, null);

        TextView subjectView = successionView.findViewById(R.id.tv_subject);
        TextView infoView = successionView.findViewById(R.id.tv_info);
        TextView timeView = successionView.findViewById(R.id.tv_time);
        LinearLayout postContainerView = successionView.findViewById(R.id.container_layout);
        TextView successionStatusView = successionView.findViewById(R.id.tv_succession);

        try {
            subjectView.setText(json.get("subject").getAsString());
            infoView.setText(context.getString(R.string.succession_creator_info, json.get("create_uname").getAsString(), json.get("post_user_count").getAsString()));
            long stamp = json.get("expire_time").getAsLong();
            if (stamp == 0) {
                timeView.setText(R.string.no_deadline);
            } else {
                // expire_time is in seconds; 1000L turns it into milliseconds with long
                // arithmetic, so 60 becomes 60000. A value of 0 means no deadline.
                timeView.setText(DateFormatUtil.format(stamp * 1000L, "MM-dd HH:mm截止"));
            }

            addSuccessionPosts(context, json, postContainerView);
            updateSuccessionStatus(context, successionStatusView, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        successionView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                //跳转至H5的接龙详情界面
                String lonHtml = AppUtil.getWebApiUrl() + "/addon_jielong/index/detail?token=[token]&id=" + json.get("gid").getAsString();
                AppUtil.openUrl(context, lonHtml);
            }
        });

        return successionView;
    }

    /**
     * Refreshes an existing succession bubble in place. The post rows are removed and rebuilt, and
     * the info and status are recomputed. The subject and deadline are not touched, so they keep
     * their earlier values.
     */
    public static void updateSuccessionView(Context context, View bubbleView, JsonObject json) {
        LinearLayout postContainerView = bubbleView.findViewById(R.id.container_layout);
        TextView statusView = bubbleView.findViewById(R.id.tv_succession);
        TextView infoView = bubbleView.findViewById(R.id.tv_info);

        postContainerView.removeAllViews();

        try {
            //须先更新才添加接龙新增成员信息
            infoView.setText(context.getString(R.string.succession_creator_info, json.get("create_uname").getAsString(), json.get("post_user_count").getAsString()));
            addSuccessionPosts(context, json, postContainerView);
            updateSuccessionStatus(context, statusView, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 shows "ended". Otherwise, for single-post successions (is_mult 0), it shows
     * "already joined" if the current user's id appears in post_list. In every other case the text
     * is left unchanged.
     */
    public static void updateSuccessionStatus(Context context, TextView statusView, JsonObject json) {
        try {
            int state = json.get("status").getAsInt();
            if (state == 1) {
                statusView.setText(context.getString(R.string.self_succession_has_ended));
            } else {
                int is_mult = json.get("is_mult").getAsInt();
                if (is_mult == 0) {
                    boolean hasSucceed = false;
                    JsonArray array = json.get("post_list").getAsJsonArray();
                    for (JsonElement element : array) {
                        JsonObject subJson = element.getAsJsonObject();
                        if (subJson.get("id").getAsString().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                            hasSucceed = true;
                            break;
                        }
                    }
                    if (hasSucceed) {
                        statusView.setText(context.getString(R.string.had_succession));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加接龙的post栏目;总数超过3条时最后一条显示总序号,并在其前添加三个间距点
     *
     * @param postsView   post栏目的容器
     */
    public static void addSuccessionPosts(Context context, JsonObject object, LinearLayout postsView) {
        // post_count is the total number of posts, while post_list holds only the rows shown. When
        // the total exceeds 3, three dots go before the last row and that row is numbered with the
        // total. For example, total 10 with 4 rows shows 1, 2, 3, dots, 10. With a total of 3 or
        // less the rows are numbered 1 to size.
        int count = object.get("post_count").getAsInt();
        JsonArray array = object.getAsJsonArray("post_list");
        int size = array.size();
        for (int i = 0; i < size; i++) {
            int index = i + 1; //条序从1开始
            boolean greatThanFive = count > 3 && i == size - 1;
            if (greatThanFive) { //最后一条显示总数量
                index = count;
            }
            View postView = createSuccessionPostView(context, index, array.get(i).getAsJsonObject());
            postsView.addView(postView);
            if (count > 3 && i == size - 2) { //倒数第2条之后添加三个间距点
                postsView.addView(createSpacerView(context));
                postsView.addView(createSpacerView(context));
                postsView.addView(createSpacerView(context));
            }
        }
    }

    public static View createSuccessionPostView(Context context, int index, JsonObject postJson) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_succession_text, null);
        TextView indexView = itemView.findViewById(R.id.tv_index);
        ImageView iconView = itemView.findViewById(R.id.iv_icon);
        TextView name_text = itemView.findViewById(R.id.tv_name);
        TextView blackText = itemView.findViewById(R.id.tv_info);

        // The index is shown as "n." even when the later fields fail to parse.
        indexView.setText(index + ".");
        try {
            //显示头像
            String userId = postJson.get("id").getAsString();
            String name = postJson.get("name").getAsString();
            String icon = postJson.get("avatar").getAsString();
            ImageLoaderUtil.getInstance().loadAvatar(context, userId, name, icon, iconView);
            name_text.setText(postJson.get("name").getAsString());
            blackText.setText(postJson.get("post_value").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    /**
     * Each spacer is a 5 dp grey oval centred with a 2 dp top margin; addSuccessionPosts stacks
     * three of them.
     */
    public static View createSpacerView(Context context) {
        ImageView spacerView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtil.dpToPx(context, 5), AppUtil.dpToPx(context, 5));
        params.topMargin = AppUtil.dpToPx(context, 2);
        spacerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        spacerView.setLayoutParams(params);
        spacerView.setImageResource(R.drawable.bg_gray_oval);

        return spacerView;
    }

    /**
     * A bean with an image becomes a rounded image with 5 dp corners, and its text fields are
     * ignored. Otherwise the text is "label" + four spaces + title, or just the title when the
     * label is empty.
     */
    public static View createFormLabelView(Context context, QDAppItem.LabelBean labelItem, boolean isHeader) {
        if (!TextUtils.isEmpty(labelItem.getImage())) {
            RoundedImageView imageView = new RoundedImageView(context);
            imageView.setCornerRadius(AppUtil.dpToPx(context, 5));
            ImageLoaderUtil.getInstance().loadImage(context, labelItem.getImage(), imageView);
            return imageView;
        }

        String label = labelItem.getLabel();
        String value = labelItem.getTitle();
        if (!TextUtils.isEmpty(label)) {
            value = label + "    " + value;
        }
        TextView textView = new TextView(context);
        textView.setPadding(0, AppUtil.dpToPx(context, 5), 0, 0);
        textView.setText(value);

        if (!TextUtils.isEmpty(labelItem.getColor())) {
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse,
            // so form colors must use formats it accepts, such as "#RRGGBB".
            textView.setTextColor(Color.parseColor(labelItem.getColor()));
        } else {
            if (isHeader) {
                textView.setTextColor(context.getResources().getColor(R.color.colorTextNormal));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.colorTextGray));
            }
        }

        // Size codes: "s" gives 12 sp, "l" gives 16 sp, and "m" or an empty value gives 14 sp. Any
        // other code keeps the TextView's default size.
        if (!TextUtils.isEmpty(labelItem.getSize()) && !labelItem.getSize().equalsIgnoreCase("m")) {
            if (labelItem.getSize().equalsIgnoreCase("s")) {
                textView.setTextSize(12);
            } else if (labelItem.getSize().equalsIgnoreCase("l")) {
                textView.setTextSize(16);
            }
        } else {
            textView.setTextSize(14);
        }

        applyDefaultTextStyle(context, textView, false);
        return textView;
    }

    /**
     * 弹出消息菜单
     */
    public static void applyMessageStyle(final Context context, final View view, final QDMessage message) {
        // Opens the menu for the whole message: allRole is false, so forward and cite never use a
        // partial selection.
        showMessageMenu(context, view, message, false);
    }

    /**
     * 弹出消息菜单
     *
     * @param allRole 是否按选中的部分文字转发或引用
     */
    public static void showMessageMenu(final Context context, final View v, final QDMessage message, boolean allRole) {
        // ctype 4 messages get only delete, plus copy for text. Every other entry is inside the
        // !isAtList block.
        boolean isAtList = message.getCtype() == 4;
        List<String> titles = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();

        final String copy = context.getResources().getString(R.string.str_copy);
        final String del = context.getResources().getString(R.string.str_del);
        final String forward = context.getResources().getString(R.string.str_forward);
        final String revoke = context.getResources().getString(R.string.str_revoke);
        final String collect = context.getResources().getString(R.string.str_collection);
        final String drop = context.getResources().getString(R.string.str_drop_msg);
        final String cite = context.getResources().getString(R.string.str_cite);
        final String multi = context.getResources().getString(R.string.str_multi);
        final String cloud = context.getResources().getString(R.string.save_to_cloud);
        final String share = context.getResources().getString(R.string.str_share);
        final String top = context.getResources().getString(R.string.top_or_untop);
        final String emoji = context.getResources().getString(R.string.add_to_emoji);

        final String toArd = context.getResources().getString(R.string.earpiece_play);
        final String toMp3 = context.getResources().getString(R.string.horn_play);

        // Copy is offered for text messages that are not ctype 4 and do not have flag 4.
        if (message.getType().equalsIgnoreCase("text") && !isAtList && message.getFlag() != 4) { //不是阅后即焚
            titles.add(copy);
            icons.add(R.mipmap.ic_popup_copy);
        }

        titles.add(del);
        icons.add(R.mipmap.ic_popup_del);

        // 阅后即焚无法转发
        if (!isAtList) {
            titles.add(forward);
            icons.add(R.mipmap.ic_popup_forward);
            if (message.getDirection() == 0) {
                long time = message.getCreateTime() / 1000;
                long currentTime = System.currentTimeMillis() + QDLoginInfo.getInstance().getOffsetTime();

                // The revoke window defaults to 2 minutes (120000 ms). Config client_ext is itself
                // a JSON string and is parsed again. A cancel_message_time of -1 removes the
                // limit, and a positive value is taken as seconds: 300 gives 300000 ms. A value of
                // 0 or another negative keeps the default.
                long limitation = 2 * 60 * 1000;
                // 撤回时限默认2分钟,可由配置项覆盖
                String configString = QDLoginInfo.getInstance().getConfig();
                if (!TextUtils.isEmpty(configString)) {
                    JsonObject jsonObject = QDGson.getGson().fromJson(configString, JsonObject.class);
                    if (jsonObject.has("client_ext")) {
                        JsonObject dataJson = QDGson.getGson().fromJson(jsonObject.get("client_ext").getAsString(), JsonObject.class);
                        if (dataJson.has("cancel_message_time")) {
                            long cancel_time = dataJson.get("cancel_message_time").getAsLong();
                            if (cancel_time == -1) { // 没有时间限制
                                limitation = -1;
                            } else if (cancel_time > 0) { // 自定义时间，单位秒
                                limitation = dataJson.get("cancel_message_time").getAsLong() * 1000L;
                            }
                        }
                    }
                }
                if (limitation == -1 || currentTime - time < limitation) { //时限以内可以撤回
                    titles.add(revoke);
                    icons.add(R.mipmap.ic_popup_revoke);
                }
            }

            //只有非自定义的消息才可以收藏
            if (!message.getType().equalsIgnoreCase("custom") && !message.getType().equalsIgnoreCase("emots")) {
                titles.add(collect);
                icons.add(R.mipmap.ic_popup_collection);
            }

            //仅授权过的人显示
            if (!TextUtils.isEmpty(message.getGroupId())) {
                QDGroupMember member =
                    QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(message.getGroupId(), QDLoginInfo.getInstance().getUserId());
                // Dropping a group message needs a local member record for the current user with a
                // nonzero role, and cflag 8192 set.
                if (member != null && member.getRole() != 0 && AppUtil.hasCflag(8192)) {
                    titles.add(drop);
                    icons.add(R.mipmap.ic_popup_drop);
                }
            }


            if (message.getType().equalsIgnoreCase("text")
                || message.getType().equalsIgnoreCase("image")
                || message.getType().equalsIgnoreCase("file")
                || message.getType().equalsIgnoreCase("video")
                || message.getType().equalsIgnoreCase("location")) {
                titles.add(cite);
                icons.add(R.mipmap.ic_popup_cite);
            }

            if ((message.getType().equalsIgnoreCase("file") || message.getType().equalsIgnoreCase("image")) && AppUtil.hasCflag(2097152)) {
                titles.add(cloud);
                icons.add(R.mipmap.ic_popup_cloud);
            }

            if (message.getType().equalsIgnoreCase("file")) {
                // Sharing a file is hidden when message flag 128 is enabled.
                if (!AppUtil.isMsgAceEnabled(128)) {
                    titles.add(share);
                    icons.add(R.mipmap.ic_popup_share);
                }
            }

            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("text")) {
                //仅授权过的人显示
                if (!TextUtils.isEmpty(message.getGroupId())) {
                    QDGroupMember member =
                        QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(message.getGroupId(), QDLoginInfo.getInstance().getUserId());
                    if (member != null && member.getRole() != 0) {
                        titles.add(top);
                        icons.add(R.mipmap.ic_popup_top);
                    }
                }
            }

            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("emots")) {
                titles.add(emoji);
                icons.add(R.mipmap.ic_popup_emoji);
            }

            titles.add(multi);
            icons.add(R.mipmap.ic_popup_multi);

            // The audio output toggle is added last, and only for audio messages. The handlers
            // below rely on it being the last entry when they swap it.
            if (message.getType().equalsIgnoreCase("audio")) {
                if (QDSDKConfig.getInstance().isHaveHook()) {
                    titles.add(toMp3);
                    icons.add(R.drawable.ic_voice_speaker);
                } else {
                    titles.add(toArd);
                    icons.add(R.drawable.ic_voice_earphone);
                }
            }
        }

        // titles and icons are parallel lists: the entry at index i pairs titles.get(i) with
        // icons.get(i), so every add or remove must touch both.
        final List<Integer> iconList = icons;
        ActionPopup popup = new ActionPopup();

        popup.show(context, v, titles, iconList, new ActionPopup.OnActionSelectedListener() {
            @Override
            public void onActionSelected(View view, int groupPosition, int position, String content) {
                // The chosen entry is found by position and then matched by its localized text. If
                // two of these resource strings were equal, the first matching branch would always
                // win.
                String title = titles.get(position);
                if (title.equalsIgnoreCase(copy)) {
                    if (TextUtils.isEmpty(content)) {
                        ChatItemViews.copyText(context, message.getText());
                    } else {
                        ChatItemViews.copyText(context, content);
                    }
                } else if (title.equalsIgnoreCase(del)) {
                    QDChatActivity activity = (QDChatActivity) context;
                    activity.removeMessage(message.getMsgId());
                } else if (title.equalsIgnoreCase(forward)) {
                    // 允许部分选择且选中的内容非空并且不为该文字的所有内容时,只转发选中的内容
                    if (allRole && !TextUtils.equals(message.getText(), content) && !TextUtils.isEmpty(content)) {
                        // A partial forward swaps the text for the selection during the call and
                        // then restores it. forwardMessage must therefore read the text before
                        // returning. citeMessage uses the same pattern.
                        String tempText = message.getText();
                        message.setText(content);
                        ((QDChatActivity) context).forwardMessage(message);
                        message.setText(tempText);
                    } else {
                        ((QDChatActivity) context).forwardMessage(message);
                    }
                } else if (title.equalsIgnoreCase(revoke)) {
                    ((QDChatActivity) context).revokeMessage(message);
                } else if (title.equalsIgnoreCase(collect)) {
                    ChatItemViews.collectMessageFromMenu(context, message);
                } else if (title.equalsIgnoreCase(drop)) {
                    ((QDChatActivity) context).dropGroupMessage(message);
                } else if (title.equalsIgnoreCase(cite)) {
                    if (allRole && !TextUtils.equals(message.getText(), content) && !TextUtils.isEmpty(content)) {
                        String tempText = message.getText();
                        message.setText(content);
                        ((QDChatActivity) context).citeMessage(message);
                        message.setText(tempText);
                    } else {
                        ((QDChatActivity) context).citeMessage(message);
                    }
                } else if (title.equalsIgnoreCase(multi)) {
                    ((QDChatActivity) context).addLocalMessage(message);
                } else if (title.equalsIgnoreCase(cloud)) {
                    ((QDChatActivity) context).shareToCloud(message);
                } else if (title.equalsIgnoreCase(share)) {
                    ((QDChatActivity) context).shareToWeChat(message);
                } else if (title.equalsIgnoreCase(top)) {
                    ((QDChatActivity) context).toggleTopMessage(message);
                } else if (title.equalsIgnoreCase(emoji)) {
                    QDEmojiDao.getInstance().insertEmoji(message);
                    QDUtil.showToast(context, R.string.add_success);
                    ((QDChatActivity) context).refreshFacePanel();
                } else if (title.equalsIgnoreCase(toArd)) { //设置为听筒模式
                    // Toggles the stored output mode and swaps the last menu entry to the opposite
                    // choice. icons.remove(len - 1) uses the index overload because len is an int,
                    // while titles.remove(toArd) removes by value. The voice is then replayed with
                    // the new mode.
                    QDSDKConfig.getInstance().setConfigHook(true);

                    int len = titles.size();
                    titles.remove(toArd);
                    icons.remove(len - 1);
                    titles.add(toMp3);
                    icons.add(R.drawable.ic_voice_speaker);
                    popup.updateItems(titles, icons);

                    ChatItemViews.playVoice(context, message, v);
                } else if (title.equalsIgnoreCase(toMp3)) {
                    QDSDKConfig.getInstance().setConfigHook(false);

                    int len = titles.size();
                    titles.remove(toMp3);
                    icons.remove(len - 1);
                    titles.add(toArd);
                    icons.add(R.drawable.ic_voice_earphone);
                    popup.updateItems(titles, icons);

                    ChatItemViews.playVoice(context, message, v);
                }
            }
        }, new ActionPopup.OnPopupDismissListener() {
            @Override
            public void onPopupDismiss() {
                // Whenever the popup reports dismissal, a text message opens its full text in
                // QDTextActivity.
                if (message.getType().equalsIgnoreCase("text")) {
                    // show the text message in another page
                    Intent intent = new Intent(context, QDTextActivity.class);
                    intent.putExtra("content", message.getText());
                    context.startActivity(intent);
                }
            }
        }, false);
    }
}
