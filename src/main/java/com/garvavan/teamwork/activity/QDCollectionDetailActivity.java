/*
 * Shows one collected text, image or voice message, with the sender and the collection date
 * (yyyy/MM/dd) in the title bar. The message arrives as a Parcelable extra, and its encoded data
 * is decoded and parsed as JSON. Only the view group for that type is made visible: emoji-parsed
 * text, a Glide-loaded image that opens a full preview on tap, or a voice row showing the
 * duration. The voice row plays the clip only when a file with the stored name already exists in
 * voiceDir.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.utils.QDRecorderUtil;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.RequestBuilder;
import unnamed.DateFormatUtil;
import unnamed.EmojiHelper;
import unnamed.StoragePaths;
import unnamed.AppUtil;
import com.google.gson.JsonObject;
import com.bumptech.glide.Glide;
import unnamed.MultiClickListener;

public class QDCollectionDetailActivity extends QDBaseActivity {

    public QDCollectMessage message;
    public TextView contentText;
    public ImageView imageView;
    public TextView timeText;
    public ImageView voiceView;
    public Group group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_detail);

        initTitleView();
        contentText = findViewById(R.id.tv_content);
        imageView = findViewById(R.id.iv_img);
        timeText = findViewById(R.id.tv_time);
        voiceView = findViewById(R.id.iv_voice);
        group = findViewById(R.id.group);

        tvTitleName.setText(R.string.acc_detail);
        tvTitleStatus.setVisibility(View.VISIBLE);

        // The extra is required. Every later line reads from this message without a null check.
        message = getIntent().getParcelableExtra("message");
        tvTitleStatus.setText(getString(R.string.collection_from, message.getSenderName(), DateFormatUtil.format(message.getCreateDate() * 1000L, "yyyy/MM/dd")));
        String data = QDUtil.decodeString(message.getData());
        JsonObject jsonObject = QDGson.getGson().fromJson(data, JsonObject.class);
        if (message.getType().equalsIgnoreCase("text")) {
            contentText.setVisibility(View.VISIBLE);
            CharSequence ss = EmojiHelper.getInstance().parseEmoji(jsonObject.get("text").getAsString());
            contentText.setText(ss);
        } else if (message.getType().equalsIgnoreCase("image")) {
            imageView.setVisibility(View.VISIBLE);
            JsonObject jsonObject1 = jsonObject.getAsJsonObject("file");
            String url = AppUtil.getWebFileServer2() + jsonObject1.get("url").getAsString();
            // Loaded as a bitmap with the colorLine color shown until the image arrives.
            RequestBuilder builder = Glide.with(context).asBitmap();
            builder.load(AppUtil.toAbsoluteUrl(url));
            ((RequestBuilder) builder.placeholder(R.color.colorLine)).into(imageView);
            imageView.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // Capacity 1 because the preview always gets exactly this one image.
                    ArrayList<String> list = new ArrayList<>(1);
                    Intent intent = new Intent(context, QDPreviewImgActivity.class);
                    // The preview gets the plain file URL, while the inline image loads the
                    // toAbsoluteUrl form.
                    list.add(url);
                    intent.putStringArrayListExtra("imgList", list);
                    startActivity(intent);
                }
            });
        } else if (message.getType().equalsIgnoreCase("audio")) {
            group.setVisibility(View.VISIBLE);
            JsonObject fileWrapper = jsonObject.getAsJsonObject("file");
            timeText.setText(AppUtil.formatDuration(fileWrapper.get("duration").getAsLong()));

            findViewById(R.id.iv_back).setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // Nothing is downloaded here. If the voice file is not already stored locally,
                    // the tap does nothing.
                    String filePath = StoragePaths.voiceDir + fileWrapper.get("name").getAsString();
                    File file1 = new File(filePath);
                    if (file1.exists()) {
                        // The button is disabled while playing so a second tap cannot start
                        // overlapping playback. It is re-enabled only from onComplete, which also
                        // stops the animation and restores the still frame.
                        findViewById(R.id.iv_back).setEnabled(false);

                        voiceView.setImageResource(R.drawable.im_chat_record_play_anim_left);
                        AnimationDrawable drawable = (AnimationDrawable) voiceView.getDrawable();
                        drawable.start();
                        QDRecorderUtil.playAudio(context, file1.getPath(), new QDRecorderUtil.OnCompleteListener() {

                            @Override
                            public void onComplete() {
                                findViewById(R.id.iv_back).setEnabled(true);
                                drawable.stop();
                                voiceView.setImageResource(R.mipmap.im_chat_to_voice_playing_f3_left);

                            }
                        });
                    }
                }
            });
        }
    }
}
