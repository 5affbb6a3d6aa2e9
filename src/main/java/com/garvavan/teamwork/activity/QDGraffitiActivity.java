/*
 * Lets the user draw over the image passed in the "filePath" extra and returns the edited image.
 * The drawing surface is QDGraffitiView, which displays that image and offers undo and a settable
 * pen colour. A palette of round colour buttons is built from penColors, and tapping one rebuilds
 * the palette with the new selection ringed and sets the pen colour. Save and Send both capture
 * the view's drawing cache and write it through BitmapSaver. Send returns the written path with
 * RESULT_OK, while Back asks for confirmation and returns the original path with RESULT_CANCELED.
 */
package com.garvavan.teamwork.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDGraffitiView;

import unnamed.BitmapSaver;
import unnamed.ImageLoaderUtil;

public class QDGraffitiActivity extends QDBaseActivity{

    /**
     * Seven opaque pen colours; the index into this array is the selectedPenIndex used by the
     * palette and the view.
     */
    public static final int[] penColors = {
            Color.argb(255, 221, 42, 28),
            Color.argb(255, 255, 255, 255),
            Color.argb(255, 239, 207, 5),
            Color.argb(255, 27, 166, 26),
            Color.argb(255, 21, 75, 229),
            Color.argb(255, 166, 26, 158),
            Color.argb(255, 26, 128, 166)};

    public QDGraffitiView graffitiView;

    public Button saveButton;
    public Button undoButton;
    public Button colorButton;
    public Button sendButton;
    public LinearLayout colorPickerLayout;

    /**
     * Defaults to 0, so the palette first rings the first colour.
     */
    public int selectedPenIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graffiti);
        initTitleView();

        colorPickerLayout = (LinearLayout) findViewById(R.id.layout);
        graffitiView = (QDGraffitiView) findViewById(R.id.view_graffiti);
        saveButton = (Button) findViewById(R.id.btn_gra_save);
        undoButton = (Button) findViewById(R.id.btn_gra_undo);
        colorButton = (Button) findViewById(R.id.btn_gra_color);
        sendButton = (Button) findViewById(R.id.btn_gra_send);

        tvTitleName.setText(R.string.str_edit);

        String filePath = getIntent().getStringExtra("filePath");
        // The source image is loaded into the graffiti view itself, so it renders underneath the
        // strokes.
        ImageLoaderUtil.getInstance().displayImage(context, filePath, graffitiView);

        // CENTER_CROP fills the view with the image, cropping the edges that overflow.
        graffitiView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        buildColorPalette();
        setListener();
    }

    public final void setListener(){
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graffitiView.undo();
            }
        });
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleColorPicker();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImage();
            }
        });
    }

    // 显示和隐藏涂鸦蜡笔细节的视图
    public void toggleColorPicker() {
        // Switches between VISIBLE and GONE and sets the pen button image to match. If the layout
        // were INVISIBLE, neither branch runs.
        if (colorPickerLayout.getVisibility() == View.VISIBLE) {
            colorPickerLayout.setVisibility(View.GONE);
            colorButton.setBackgroundResource(R.mipmap.im_pen_btn_normal);
        } else if (colorPickerLayout.getVisibility() == View.GONE) {
            colorPickerLayout.setVisibility(View.VISIBLE);
            colorButton.setBackgroundResource(R.mipmap.im_pen_btn_pressed);
        }
    }

    /**
     * 动态创建 涂鸦蜡笔细节
     */
    @SuppressWarnings("deprecation")
    public final void buildColorPalette() {
        // One button per entry in penColors, added in array order.
        int len = penColors.length;
        for (int i = 0; i < len; i++) {
            ImageButton colorImageButton = new ImageButton(this);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Each swatch is drawn on a 60x60 bitmap centred at (30,30).
            Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            // Only the selected colour gets an outer ring: semi-transparent green, stroke 2,
            // radius 28. The filled circle below has radius 25, which leaves a small gap inside
            // the ring.
            if (selectedPenIndex == i) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(128, 0, 253, 77));
                paint.setStrokeWidth(2);
                canvas.drawCircle(30, 30, 30 - 2, paint);
            }

            paint.setColor(penColors[i]);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(30, 30, 30 - 5, paint);
            // A weight of 1.0 on every button makes them share the layout's space equally.
            colorImageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            colorImageButton.setImageBitmap(bitmap);
            colorImageButton.setBackgroundColor(0xFF525252);
            colorPickerLayout.addView(colorImageButton);
            // Captured in a final copy so each listener remembers its own index.
            final int penIndex = i;
            colorImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedPenIndex = penIndex;
                    // The old buttons are removed before rebuilding. Otherwise a second full set
                    // would be appended and the ring would not move.
                    colorPickerLayout.removeAllViews();
                    buildColorPalette();
                    // The pen colour is taken from the same array, so the view and the ringed
                    // swatch always agree.
                    graffitiView.setPanitColor(penColors[selectedPenIndex]);
                }

            });
        }
    }

    public void saveImage() {
        // Enabling the drawing cache lets getDrawingCache return the view as rendered: the image
        // plus all strokes.
        graffitiView.setDrawingCacheEnabled(true);
        Bitmap bitmap = graffitiView.getDrawingCache();
        // The returned path is not used here; Save only writes the file and the activity stays
        // open.
        BitmapSaver.saveBitmap(bitmap, "save", getApplicationContext(), false);
    }


    public void sendImage(){
        graffitiView.setDrawingCacheEnabled(true);
        Bitmap bitmap = graffitiView.getDrawingCache();
        // Unlike Save, this call passes true and keeps the returned path, which becomes the result
        // the caller receives.
        String path = BitmapSaver.saveBitmap(bitmap, "send", getApplicationContext(), true);

        Intent intent = new Intent();
        intent.putExtra("filePath", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(QDGraffitiActivity.this)
                .setTitle(R.string.str_warn)
                .setMessage(R.string.sure_loginout)
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.str_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // On confirmation, the caller gets its original path back with RESULT_CANCELED, so
                // it can fall back to the unedited image.
                intent.putExtra("filePath", getIntent().getStringExtra("filePath"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }).show();
    }
}
