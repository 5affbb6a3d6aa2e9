/*
 * Shows a grid of smileys in one of three modes taken from the fragment arguments: mode 0 shows
 * built-in emoji resources, mode 1 shows the user's saved stickers from QDEmojiDao behind a
 * leading add cell, and mode 2 shows remote icons for a parent id, each prefixed with a base URL.
 * onAttach reads the arguments, onCreateView finds the grid and the delete icon, and
 * onActivityCreated loads both lists, sets the column count and wires the clicks. Every click is
 * reported to the shared SmileListenerHolder.smileListener. A long press on a saved sticker opens
 * a popup to move it to the front or delete it, and refreshEmojis then reloads the grid. Create
 * the fragment through newInstance, because onAttach calls getArguments() without a null check.
 */
package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.eldanix.base.bean.QDEmoji;
import com.eldanix.base.bean.QDEmotsPath;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.database.QDEmojiDao;
import com.eldanix.base.database.QDEmotsPathDao;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import unnamed.EmojiHelper;
import pl.droidsonroids.gif.GifDrawable;
import unnamed.ImageLoaderUtil;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;
import unnamed.SmileListenerHolder;

public class QDSmileFragment extends QDBaseFragment {
    /**
     * Selects the data source: 0 for built-in emoji, 1 for saved stickers, 2 for remote icons; any
     * other value gives an empty grid and clicks do nothing.
     */
    private int mode;
    /**
     * When true, hides the delete icon in mode 0 and disables the long-press menu in mode 1.
     */
    private boolean haveClose;
    /**
     * Used only in mode 2: parentId selects the icon rows, and baseUrl is prepended to each icon
     * path.
     */
    private String parentId;
    private String baseUrl;
    private ImageView deleteIcon;
    private GridView gridView;
    private SmileAdapter adapter;
    /**
     * Mode 1 data; grid position p maps to emojis.get(p - 1), because position 0 is the add cell.
     */
    private List<QDEmoji> emojis;
    private List<QDEmotsPath> emotsPaths;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The delete icon appears only in mode 0 without close; built-in emoji use 8 columns,
        // while stickers and icons use 5.
        if (mode == 0) {
            if (!haveClose) {
                deleteIcon.setVisibility(View.VISIBLE);
            } else {
                deleteIcon.setVisibility(View.GONE);
            }
            gridView.setNumColumns(8);
        } else {
            deleteIcon.setVisibility(View.GONE);
            gridView.setNumColumns(5);
        }
        // Both lists are loaded whatever the mode, and the adapter picks one by mode, so they must
        // be set before the adapter is attached.
        emojis = QDEmojiDao.getInstance().getAllEmoji();
        emotsPaths = QDEmotsPathDao.getInstance().getPathListByParentId(parentId);
        adapter = new SmileAdapter();
        gridView.setAdapter(adapter);

        // Mode 0 reports only mode and position, with empty strings. In mode 1, position 0 is the
        // add cell and is reported the same way. Mode 2 reports baseUrl plus the icon path,
        // together with the icon text.
        gridView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                if (SmileListenerHolder.smileListener != null) {
                    if (mode == 0) {
                        SmileListenerHolder.smileListener.onSmileClick(mode, position, false, "", "");
                    } else if (mode == 1) {
                        if (position == 0) {
                            SmileListenerHolder.smileListener.onSmileClick(mode, position, false, "", "");
                        } else {
                            // Type 2 stickers are reported as mode 2, using the url and text from
                            // their JSON ext data: ext data {"url":"u","text":"t"} gives
                            // onSmileClick(2, pos, false, "u", "t"). Other stickers pass their
                            // path and their raw ext data.
                            if (adapter.getItem(position).getType() == 2) {
                                JsonObject objectWrapper = QDGson.getGson().fromJson(adapter.getItem(position).getExtData(), JsonObject.class);
                                SmileListenerHolder.smileListener.onSmileClick(2, position, false, objectWrapper.get("url").getAsString(), objectWrapper.get("text").getAsString());
                            } else {
                                SmileListenerHolder.smileListener.onSmileClick(mode, position, false, adapter.getItem(position).getPath(), adapter.getItem(position).getExtData());
                            }
                        }
                    } else if (mode == 2) {
                        SmileListenerHolder.smileListener.onSmileClick(mode, position, false, baseUrl + emotsPaths.get(position).getIcon(), emotsPaths.get(position).getText());
                    }
                }

            }
        });

        // Only saved stickers get the menu: mode 1, not the add cell, and only while haveClose is
        // false; otherwise the event is left unconsumed.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == 1 && position != 0 && !haveClose) {
                    showEmojiMenu(view, adapter.getItem(position));
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The delete button reports position -1 with the delete flag true, so listeners can tell
        // it apart from any grid cell.
        deleteIcon.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (SmileListenerHolder.smileListener != null) {
                    SmileListenerHolder.smileListener.onSmileClick(mode, -1, true, "", "");
                }
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The keys must match newInstance; isHaveClose defaults to false, and parentId and baseUrl
        // are whatever the bundle holds.
        mode = getArguments().getInt("mode");
        haveClose = getArguments().getBoolean("isHaveClose", false);
        parentId = getArguments().getString("parentId");
        baseUrl = getArguments().getString("baseUrl");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_chat_smile, container, false);
        gridView = view.findViewById(R.id.grid_view);
        deleteIcon = view.findViewById(R.id.iv_del);
        return view;
    }

    /**
     * Reads the fragment's mode and lists each time it is asked, so reassigning emojis and
     * notifying the adapter is enough to redraw.
     */
    private class SmileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mode == 0) {
                // Adds 16 filler cells after the resource emoji: 100 resource ids give 116 cells,
                // and positions 100 to 115 are loaded with resource id 0.
                return EmojiHelper.getInstance().getEmojiResIds().size() + 16;
            } else if (mode == 1) {
                // Always one more than the list to make room for the add cell, so a null list
                // still shows the add cell alone.
                if (emojis == null) {
                    return 1;
                } else {
                    return emojis.size() + 1;
                }
            } else if (mode == 2) {
                if (emotsPaths == null) {
                    return 0;
                } else {
                    return emotsPaths.size();
                }
            }
            return 0;
        }

        @Override
        public QDEmoji getItem(int position) {
            if (mode == 1) {
                return emojis.get(position - 1);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // The inflated cell stores its ImageView as its tag, so a recycled view skips
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_smile, parent, false);
                imageView = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(imageView);
            } else {
                imageView = (ImageView) convertView.getTag();
            }
            if (mode == 0) {
                if (position < EmojiHelper.getInstance().getEmojiResIds().size()) {
                    ImageLoaderUtil.getInstance().loadResource(context, EmojiHelper.getInstance().getEmojiResIds().get(position), imageView);
                } else {
                    ImageLoaderUtil.getInstance().loadResource(context, 0, imageView);
                }
            } else if (mode == 1) {
                if (position == 0) {
                    ImageLoaderUtil.getInstance().loadResource(context, R.mipmap.ic_chat_add, imageView);
                } else {
                    // If the sticker has no path but has ext data, it is remote: type 2 ext data
                    // is a JSON object with "url", and other types parse as QDFileBody. If it has
                    // a path, type 2 loads the path as a URL and other types load it as a local
                    // file.
                    String extData = emojis.get(position - 1).getExtData();
                    if (TextUtils.isEmpty(emojis.get(position - 1).getPath()) && !TextUtils.isEmpty(extData)) {
                        if (emojis.get(position - 1).getType() == 2) {
                            JsonObject objectWrapper = QDGson.getGson().fromJson(extData, JsonObject.class);
                            ImageLoaderUtil.getInstance().loadImage(context, objectWrapper.get("url").getAsString(), imageView);
                        } else {
                            QDFileBody fileBody = QDGson.getGson().fromJson(extData, QDFileBody.class);
                            ImageLoaderUtil.getInstance().loadImage(context, fileBody.getUrl(), imageView);
                        }
                    } else {
                        if (emojis.get(position - 1).getType() == 2) {
                            ImageLoaderUtil.getInstance().loadImage(context, emojis.get(position - 1).getPath(), imageView);
                        } else {
                            ImageLoaderUtil.getInstance().loadLocalImage(context, emojis.get(position - 1).getPath(), imageView);
                        }
                    }
                }
            } else if (mode == 2) {
                // Each icon URL is baseUrl + icon, with no separator added, so baseUrl must end
                // where the icon path starts.
                String icon = emotsPaths.get(position).getIcon();
                ImageLoaderUtil.getInstance().loadImage(context, baseUrl + icon, imageView);
            }
            return convertView;
        }
    }

    /**
     * Passes empty parentId and baseUrl, which fits modes 0 and 1; mode 2 needs the four-argument
     * form.
     */
    public static QDSmileFragment newInstance(int mode, boolean isHaveClose) {
        return newInstance(mode, isHaveClose, "", "");
    }

    public static QDSmileFragment newInstance(int mode, boolean isHaveClose, String parentId, String baseUrl) {
        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);
        arguments.putBoolean("isHaveClose", isHaveClose);
        arguments.putString("parentId", parentId);
        arguments.putString("baseUrl", baseUrl);
        QDSmileFragment fragment = new QDSmileFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The preview follows the same source rules as the grid. For type 2, the url comes from ext
     * data or the path; for ext-data stickers it comes from QDFileBody, and both use a "gif"
     * suffix to choose loadGif over loadImage. Local GIFs are decoded into the separate
     * GifImageView, which turns grey if the file cannot be read. The name is captured for the DAO
     * calls.
     */
    private void showEmojiMenu(View view, QDEmoji emoji) {
        final String name = emoji.getName();
        View popupView = LayoutInflater.from(context).inflate(R.layout.item_smile_window, null);
        ImageView imgView = popupView.findViewById(R.id.iv_img);
        GifImageView gifImageView = popupView.findViewById(R.id.iv_gif);
        Group group = popupView.findViewById(R.id.group);
        TextView tvMoveToFront = popupView.findViewById(R.id.tv_move_to_front);
        TextView tvDel = popupView.findViewById(R.id.tv_del);
        TextView tvSureDel = popupView.findViewById(R.id.tv_sure_del);
        if (emoji.getType() == 2) {
            String url = TextUtils.isEmpty(emoji.getExtData()) ? emoji.getPath() : QDGson.getGson().fromJson(emoji.getExtData(), JsonObject.class).get("url").getAsString();
            gifImageView.setVisibility(View.GONE);
            if (url.toLowerCase().endsWith("gif")) {
                ImageLoaderUtil.getInstance().loadGif(context, url, imgView);
            } else {
                ImageLoaderUtil.getInstance().loadImage(context, url, imgView);
            }
        } else if (!TextUtils.isEmpty(emoji.getExtData())) {
            QDFileBody fileBody = QDGson.getGson().fromJson(emoji.getExtData(), QDFileBody.class);
            if (fileBody.getName().toLowerCase().endsWith("gif")) {
                ImageLoaderUtil.getInstance().loadGif(context, fileBody.getUrl(), imgView);
            } else {
                ImageLoaderUtil.getInstance().loadImage(context, fileBody.getUrl(), imgView);
            }
        } else {
            String path = emoji.getPath();
            if (!path.toLowerCase().endsWith("gif")) {
                gifImageView.setVisibility(View.GONE);
                ImageLoaderUtil.getInstance().loadLocalImage(context, path, imgView);
            } else {
                imgView.setVisibility(View.GONE);
                try {
                    GifDrawable gifFromFile = new GifDrawable(path);
                    gifImageView.setImageDrawable(gifFromFile);
                } catch (IOException e) {
                    gifImageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                    e.printStackTrace();
                }
            }
        }

        // The popup is focusable; the touch interceptor returns false, so it consumes no touches.
        PopupWindow popUp = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popUp.setTouchable(true);
        popUp.setTouchInterceptor(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popUp.setBackgroundDrawable(new BitmapDrawable());

        // 设置好参数之后再show
        // 需要先测量PopupWindow的View的宽高，因为要计算它显示的位置
        popupView.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED for both sides, giving the content's natural size. That
        // size centres the popup over the cell, 10 px above it: a cell at x=200, y=500 with width
        // 100 and a 160x80 popup gives x=200+50-80=170 and y=500-80-10=410.
        int popWidth = popupView.getMeasuredWidth();
        int popHeight = popupView.getMeasuredHeight();
        int[] location = new int[2];
        // 获取需要在其上方显示的控件的位置信息
        view.getLocationOnScreen(location);

        //在控件上方显示
        popUp.showAtLocation(view, Gravity.NO_GRAVITY, (location[0] + view.getWidth() / 2) - (popWidth / 2), location[1] - popHeight - 10);

        tvMoveToFront.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Updates the sticker's time by name, then reloads the list so the grid shows the
                // order QDEmojiDao now returns.
                QDEmojiDao.getInstance().updateEmojiTime(name);
                refreshEmojis();
                popUp.dismiss();
            }
        });

        tvDel.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Deleting takes two steps: the first tap swaps the option group for the confirm
                // button, and only that button deletes.
                group.setVisibility(View.GONE);
                tvSureDel.setVisibility(View.VISIBLE);
            }
        });

        tvSureDel.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                QDEmojiDao.getInstance().deleteEmoji(name);
                refreshEmojis();
                popUp.dismiss();
            }
        });
    }

    /**
     * Re-reads all stickers and redraws; it needs the adapter, so call it only after
     * onActivityCreated.
     */
    public void refreshEmojis() {
        emojis = QDEmojiDao.getInstance().getAllEmoji();
        adapter.notifyDataSetChanged();
    }
}
