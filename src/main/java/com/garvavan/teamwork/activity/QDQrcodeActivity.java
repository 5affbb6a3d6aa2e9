/*
 * Builds a group's QR screen. It shows the avatar and name of the QDGroup from the intent, writes
 * the group's fields into a JSON object, and renders that object's text as a 480-pixel square
 * bitmap with createQrCode.
 */
package com.garvavan.teamwork.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDGroup;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import unnamed.ImageLoaderUtil;

/**
 * The QR code of a group. It holds the app code of type 3 that a scan turns into a join request
 * (QDBaseActivity.operationData): {"app":3,"id","name","avatar","desc"}.
 */
public class QDQrcodeActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initTitleView();
        tvTitleBack.setText(R.string.qr_code);
        // The group extra must be present, because it is dereferenced straight away.
        QDGroup group = (QDGroup) getIntent().getSerializableExtra("group");
        ImageLoaderUtil.getInstance().loadGroupAvatar(context, group.getIcon(), (ImageView) findViewById(R.id.iv_icon));
        ((TextView) findViewById(R.id.tv_name)).setText(group.getName());

        JsonObject code = new JsonObject();
        code.addProperty("app", 3);
        code.addProperty("id", group.getId());
        code.addProperty("name", group.getName());
        // A null icon or description is written as an empty string, so every key is always present
        // in the code.
        code.addProperty("avatar", group.getIcon() == null ? "" : group.getIcon());
        code.addProperty("desc", group.getDescription() == null ? "" : group.getDescription());
        ((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(createQrCode(code.toString(), 480));
    }

    /**
     * Encodes the text as a UTF-8 QR matrix of size by size modules and copies it into a bitmap
     * pixel by pixel. If encoding fails with WriterException, it returns null and the ImageView is
     * left with no image.
     */
    public static Bitmap createQrCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are stored row by row. With size 480, the pixel at x=5, y=2 goes to
                    // index 2*480+5 = 965.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // RGB_565 is enough for pure black and white with no alpha.
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            return null;
        }
    }
}
