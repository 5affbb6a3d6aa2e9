/*
 * Base fragment that other screens extend. It holds the host context, lazily created warn and
 * waiting dialogs, and the title-bar and empty-state views, and it keeps its hidden state across
 * recreation. It also runs group creation as a chain: createGroupFromSelection loads member
 * avatars one at a time through a Handler and merges them into one PNG, uploadAvatar sends that
 * file to the file service, and createGroup4 creates the group and opens its chat. showAddMenu
 * builds the add popup from fixed items plus items read from the login config, and each item's
 * click starts the matching screen. The context field is set only in onActivityCreated, so the
 * dialog, menu and group helpers depend on running after it.
 */
package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDAddFriendOrGroupActivity;
import com.garvavan.teamwork.activity.QDBaseActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.activity.QDMassMessageSendActivity;
import com.garvavan.teamwork.activity.QDPersonChatActivity;
import com.garvavan.teamwork.activity.QDScanActivity;
import com.garvavan.teamwork.activity.QDSearchRemoteActivity;
import com.garvavan.teamwork.activity.QDSelectContactActivity;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.view.QDWaitingDialog;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.BitmapSaver;
import androidx.fragment.app.FragmentTransaction;
import unnamed.ImageLoaderUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.PopupMenuItemHolder;
import unnamed.StoragePaths;

/**
 * Subclasses are expected to fill the public view fields; here only the title fields are set, by
 * bindTitleViews, and emptyView must be assigned before showEmptyView is called.
 */
public class QDBaseFragment extends Fragment {
    public View secondaryTitleView;
    public View commonTitleView;
    public View emptyView;
    public TextView emptyText;
    public ImageView emptyImage;
    public TextView titleBackText;
    public TextView titleRightText;
    public TextView titlePointText;
    public TextView titleFuncText;
    public TextView titleCloseText;
    public ImageView titleRightImage;
    public ImageView titleFuncImage;
    public ImageView titleSearchImage;
    public ImageView titlePointImage;
    /**
     * Null until onActivityCreated runs, yet the dialogs, menu inflation and group flow all use
     * it.
     */
    public Context context;
    /**
     * Both dialogs are built on first use by their getters and the same instance is reused after
     * that.
     */
    public QDWarnDialog warnDialog;
    public QDWaitingDialog waitingDialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than on attach, so any helper that reads context must not run before
        // this point.
        this.context = this.getContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation: the flag saved in onSaveInstanceState is reapplied, so a
        // fragment that was hidden comes back hidden rather than visible.
        if (savedInstanceState != null) {
            // 重建时还原隐藏状态
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (isHidden) {
                transaction.hide(this);
            } else {
                transaction.show(this);
            }
            transaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", this.isHidden());
    }

    /**
     * Looks up the shared title-bar views in the given layout; any id the layout lacks leaves its
     * field null, so subclasses should null-check the optional title views.
     */
    public void bindTitleViews(View view) {
        this.titleBackText = view.findViewById(R.id.tv_title_back);
        this.titleCloseText = view.findViewById(R.id.tv_title_close);
        TextView title = view.findViewById(R.id.tv_title_name);
        TextView status = view.findViewById(R.id.tv_title_status);
        this.titleRightText = view.findViewById(R.id.tv_title_right);
        this.titleRightImage = view.findViewById(R.id.iv_title_right);
        this.titleFuncText = view.findViewById(R.id.tv_title_func);
        this.titleFuncImage = view.findViewById(R.id.iv_title_func);
        this.titlePointText = view.findViewById(R.id.tv_title_point);
        this.titleSearchImage = view.findViewById(R.id.iv_title_search);
        this.titlePointImage = view.findViewById(R.id.iv_title_point);
    }

    /**
     * Despite the parameter order, res is the image resource and emptyResId is the text resource;
     * emptyView must already be set, otherwise the lookups throw NullPointerException.
     */
    public void showEmptyView(int res, int emptyResId) {
        this.emptyText = this.emptyView.findViewById(R.id.tv_empty);
        this.emptyImage = this.emptyView.findViewById(R.id.iv_empty);
        this.emptyText.setText(emptyResId);
        this.emptyImage.setImageResource(res);
    }

    /**
     * Builds one dialog with the current context and returns the same instance on later calls.
     */
    public QDWarnDialog getWarnDialog() {
        if (this.warnDialog == null) {
            this.warnDialog = new QDWarnDialog(context);
        }
        return this.warnDialog;
    }

    public QDWaitingDialog getWaitingDialog() {
        if (this.waitingDialog == null) {
            this.waitingDialog = new QDWaitingDialog(context);
        }
        return waitingDialog;
    }

    /**
     * Dims or restores the host window through QDBaseActivity; nothing happens when the fragment
     * is detached or the host is another activity type.
     */
    public void setBackgroundAlpha(float alpha) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof QDBaseActivity) {
            ((QDBaseActivity) getActivity()).backgroundAlpha(alpha);
        }
    }

    @SuppressLint("HandlerLeak")
    public void createGroupFromSelection(Intent intent) {
        // Both extras come from the selection result intent: the ids are sent to the server, and
        // the contacts supply names and avatars.
        final List<String> selectedIdList = intent.getStringArrayListExtra("selectedIdList");
        final List<QDContact> selectedUserList = intent.getParcelableArrayListExtra("selectedUserList");
        int userSize = selectedUserList.size();
        final StringBuilder nameBuilder = new StringBuilder();
        final List<Bitmap> bitmaps = new ArrayList<>();
        // The group name is the current user plus at most the first two selected names, each
        // followed by 、. For example, user A with B, C and D selected gives A、B、C、, and the
        // trailing mark is cut off before upload, giving A、B、C.
        nameBuilder.append(QDLoginInfo.getInstance().getUserName()).append("、");
        for (int i = 0; i < userSize; i++) {
            if (i < 2) nameBuilder.append(selectedUserList.get(i).getName()).append("、");
        }
        // The dialog stays up through upload and creation; createGroup4 hides it in both of its
        // callbacks.
        getWaitingDialog().showLoading();
        // 依次加载成员头像，全部加载完或满9个后合成群头像
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                bitmaps.add(bitmap);
                int img = bitmaps.size() - 1;
                // bitmaps[0] is the current user, so img is the index of the next contact to load.
                // The chain stops when every contact is in (img equals the list size) or when nine
                // avatars are held (img is 8). With two contacts: self gives img 0 and loads
                // contact 0, then img 1 loads contact 1, then img 2 equals 2 and three avatars are
                // merged. With no contacts, the first message merges only the user's own avatar.
                if (img == selectedUserList.size() || img == 8) {
                    // The tiles are merged with a 3dp gap, saved as a timestamp-named PNG in the
                    // image directory, and the path is passed on to the upload step.
                    final Bitmap newBitmap = BitmapSaver.combineBitmaps(context, AppUtil.dpToPx(context, 3), bitmaps);
                    final String imgPath = StoragePaths.imageDir + System.currentTimeMillis() + ".png";
                    String groupName = nameBuilder.toString();
                    AppUtil.saveBitmapAsPng(newBitmap, imgPath);
                    QDBaseFragment.callUploadAvatar(QDBaseFragment.this, imgPath, groupName.substring(0, groupName.length() - 1), selectedIdList);
                } else {
                    // Requests the next contact's avatar with this same handler as the target,
                    // which keeps the chain going.
                    AppUtil.loadAvatarAsync(context, selectedUserList.get(img).getId(), selectedUserList.get(img).getName(), selectedUserList.get(img).getIcon(), this);
                }
            }
        };
        // Starts the chain with the current user's avatar, which becomes the first tile.
        AppUtil.loadAvatarAsync(context, QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(), QDLoginInfo.getInstance().getUserIcon(), handler);
    }

    /**
     * A missing image (empty path or no file on disk) or a failed upload still creates the group,
     * only with an empty avatar URL; just a successful upload passes the returned URL on.
     */
    public final void uploadAvatar(String imgPath, String groupName, List<String> selectedIdList) {
        if (TextUtils.isEmpty(imgPath)) {
            createGroup4(groupName, "", selectedIdList);
        } else {
            File file = new File(imgPath);
            if (!file.exists()) {
                createGroup4(groupName, "", selectedIdList);
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("type", "avatar");
                QDClient.getInstance().getFileManager().uploadFile(file, map, new QDFileCallBack<QDFileModel>() {
                    // Upload progress is ignored.
                    @Override
                    public void onUploading(String path, int pr) {
                    }

                    @Override
                    public void onUploadSuccess(QDFileModel fileId) {
                        //创建群
                        QDBaseFragment.callCreateGroup(QDBaseFragment.this, groupName, fileId.getUrl(), selectedIdList);
                    }

                    @Override
                    public void onUploadFailed(String error) {
                        //上传文件失败，仍不带头像继续建群
                        QDBaseFragment.callCreateGroup(QDBaseFragment.this, groupName, "", selectedIdList);
                    }
                });
            }
        }
    }

    /**
     * Sends the create request with the current user as owner and the members as a JSON array
     * string of the selected ids, such as ["u1","u2"]; the avatar may be empty.
     */
    public final void createGroup4(String groupName, String url, List<String> selectedIdList) {
        Map<String, String> map = new HashMap<>();
        map.put("name", groupName);
        map.put("owner", QDLoginInfo.getInstance().getUserId());
        map.put("members", QDGson.getGson().toJson(selectedIdList));
        map.put("avatar", url);
        QDClient.getInstance().getGroupManager().createGroup(map, new QDResultCallBack<QDGroup>() {
            @Override
            public void onSuccess(QDGroup data) {
                // Both outcomes hide the loading dialog shown in createGroupFromSelection; on
                // success the new group's chat opens with the id, name and icon returned by the
                // server.
                getWaitingDialog().hideLoading();
                //跳转群聊
                Intent intent = new Intent(context, QDGroupChatActivity.class);
                intent.putExtra("chatId", data.getId());
                intent.putExtra("chatName", data.getName());
                intent.putExtra("chatAvatar", data.getIcon());
                startActivity(intent);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().hideLoading();
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * When isCheckNull is true, only the create-group and add-friend items are shown, with the
     * last divider hidden. When it is false, scan, self chat, mass message and any items
     * configured for the account are added as well. Type 0 is never added here.
     */
    public void showAddMenu(View anchorView, boolean isCheckNull) {
        View added = LayoutInflater.from(context).inflate(R.layout.view_popup_menu_add, null);
        // The last argument makes the popup focusable; it is sized to its content.
        final PopupWindow popupWindow = new PopupWindow(added, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT, true);
        LinearLayout container = added.findViewById(R.id.layout_container);
        addMenuItem(popupWindow, container, 1, isCheckNull);
        addMenuItem(popupWindow, container, 2, isCheckNull);
        if (!isCheckNull) {
            addMenuItem(popupWindow, container, 3, false);
            addMenuItem(popupWindow, container, 4, false);
            addMenuItem(popupWindow, container, 5, false);
            // client_ext holds JSON stored as a string, so it is parsed a second time; extra items
            // are added only when its ui_mainmenu_mobile entry is an array.
            JsonObject temp = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
            if (temp.has("client_ext")) {
                JsonObject ext = QDGson.getGson().fromJson(temp.get("client_ext").getAsString(), JsonObject.class);
                if (ext.has("ui_mainmenu_mobile") && ext.get("ui_mainmenu_mobile").isJsonArray()) {
                    JsonArray array = ext.get("ui_mainmenu_mobile").getAsJsonArray();
                    int size = array.size();
                    for (int i = 0; i < size; i++) {
                        // Every config item except the last keeps its divider, so the list ends
                        // without one.
                        if (i == size - 1) {
                            addConfigMenuItem(popupWindow, container, array.get(i).getAsJsonObject(), false);
                        } else {
                            addConfigMenuItem(popupWindow, container, array.get(i).getAsJsonObject(), true);
                        }
                    }
                }
            }
        }
        popupWindow.setTouchable(true);
        // Returning false consumes no touches and leaves them to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the 0.8 dim applied after showing, however the popup was dismissed.
                setBackgroundAlpha(1f);
            }

        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(anchorView);
        setBackgroundAlpha(0.8f);
    }

    /**
     * Each item object must have name, target and target_type; icon is optional. A click opens
     * target through AppUtil.openUri with the given type and then closes the popup. When isLine is
     * false the divider is made invisible but still takes up its space.
     */
    public final void addConfigMenuItem(PopupWindow popupWindow, LinearLayout container, JsonObject item, boolean isLine) {
        View actionItem = LayoutInflater.from(context).inflate(R.layout.item_popup_menu, null);
        PopupMenuItemHolder holder = new PopupMenuItemHolder(actionItem);
        holder.nameText.setText(item.get("name").getAsString());
        if (!isLine) holder.lineView.setVisibility(View.INVISIBLE);
        if (item.has("icon")) ImageLoaderUtil.getInstance().loadImage(context, item.get("icon").getAsString(), holder.iconView);
        container.addView(actionItem);
        actionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = item.get("target_type").getAsInt();
                AppUtil.openUri(context, item.get("target").getAsString(), type);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * menuType selects the icon, label and action: 0 remote search, 1 create group, 2 add friend
     * or group, 3 scan, 4 chat with self, 5 mass message. Any other value adds the plain item
     * layout, and its click only dismisses the popup.
     */
    public final void addMenuItem(PopupWindow popupWindow, LinearLayout container, int menuType, boolean isCheckNull) {
        View actionItem = LayoutInflater.from(context).inflate(R.layout.item_popup_menu, null);
        PopupMenuItemHolder holder = new PopupMenuItemHolder(actionItem);
        if (menuType == 0) {
            holder.iconView.setImageResource(R.mipmap.ic_add_public_group);
            holder.nameText.setText(R.string.add_public_group);
        } else if (menuType == 1) {
            holder.iconView.setImageResource(R.mipmap.ic_add_group);
            holder.nameText.setText(R.string.add_group);
        } else if (menuType == 2) {
            holder.iconView.setImageResource(R.mipmap.ic_add_friend);
            holder.nameText.setText(R.string.add_friend_or_group);
            // When the menu holds only items 1 and 2, item 2 is last, so its divider is hidden.
            if (isCheckNull) {
                holder.lineView.setVisibility(View.INVISIBLE);
            }
        } else if (menuType == 3) {
            holder.iconView.setImageResource(R.mipmap.ic_add_scan);
            holder.nameText.setText(R.string.str_scan);
        } else if (menuType == 4) {
            holder.iconView.setImageResource(R.mipmap.ic_add_self_pc);
            holder.nameText.setText(R.string.self_pc);
        } else if (menuType == 5) {
            holder.iconView.setImageResource(R.mipmap.ic_add_mass);
            holder.nameText.setText(R.string.mass_messages);
            // Item 5 ends the fixed list, so its divider becomes visible only when config items
            // will follow; this repeats the config check in showAddMenu.
            holder.lineView.setVisibility(View.INVISIBLE);
            JsonObject temp = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
            if (temp.has("client_ext")) {
                JsonObject ext = QDGson.getGson().fromJson(temp.get("client_ext").getAsString(), JsonObject.class);
                if (ext.has("ui_mainmenu_mobile") && ext.get("ui_mainmenu_mobile").isJsonArray()) {
                    holder.lineView.setVisibility(View.VISIBLE);
                }
            }
        }
        container.addView(actionItem);
        actionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuType == 0) {
                    Intent intent = new Intent(context, QDSearchRemoteActivity.class);
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                } else if (menuType == 1) {
                    Intent intent = new Intent(context, QDSelectContactActivity.class);
                    // Opens contact selection for a result under request code 101, with the
                    // current user's id passed in banIdList.
                    intent.putExtra("selectMode", 1001);
                    intent.putExtra("isEmpty", true);
                    List<String> banList = new ArrayList<>(1);
                    banList.add(QDLoginInfo.getInstance().getUserId());
                    // The cast holds because banList was created as an ArrayList, which
                    // putStringArrayListExtra requires.
                    intent.putStringArrayListExtra("banIdList", (ArrayList<String>) banList);
                    startActivityForResult(intent, 101);
                } else if (menuType == 2) {
                    startActivity(new Intent(context, QDAddFriendOrGroupActivity.class));
                } else if (menuType == 3) {
                    startActivity(new Intent(context, QDScanActivity.class));
                } else if (menuType == 4) {
                    // Opens a person chat whose chat id, name and avatar are the user's own.
                    Intent intent = new Intent(context, QDPersonChatActivity.class);
                    intent.putExtra("chatId", QDLoginInfo.getInstance().getUserId());
                    intent.putExtra("chatName", QDLoginInfo.getInstance().getUserName());
                    intent.putExtra("chatAvatar", QDLoginInfo.getInstance().getUserIcon());
                    startActivity(intent);
                } else if (menuType == 5) {
                    startActivity(new Intent(context, QDMassMessageSendActivity.class));
                }
                // The popup is closed after any branch has started its screen.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Static forwarders, called from the avatar handler and the upload callbacks with
     * QDBaseFragment.this.
     */
    public static void callUploadAvatar(QDBaseFragment fragment, String imgPath, String groupName, List<String> selectedIdList) {
        fragment.uploadAvatar(imgPath, groupName, selectedIdList);
    }

    public static void callCreateGroup(QDBaseFragment fragment, String groupName, String url, List<String> selectedIdList) {
        fragment.createGroup4(groupName, url, selectedIdList);
    }
}
