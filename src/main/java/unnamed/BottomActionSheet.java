/*
 * Builds a bottom-anchored dialog from a BottomActionSheetBuilder. The constructor copies the
 * builder's context and listeners, inflates dialog_action_sheet, and fills in the title and item
 * rows. It then wraps the view in a Dialog pinned to the bottom at full width. Choosing an item
 * dismisses the dialog and reports the item's text and position. The cancel row, or the back key
 * when the sheet is cancelable, cancels it and runs the cancel listener. The builder is not read
 * after construction, so changing it later does not affect a built sheet.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Dialog at the bottom of the screen with an optional title, one row per item and a cancel row.
 * Built with BottomActionSheetBuilder; show(), showSheet() and showActionSheet() all show it.
 */
public class BottomActionSheet {
    public Context context;
    public Dialog dialog;
    public TextView titleView;
    public LinearLayout itemsLayout;
    public OnActionSheetItemClickListener itemClickListener;
    public OnActionSheetCancelListener cancelListener;

    public BottomActionSheet(BottomActionSheetBuilder builder) {
        context = builder.context;
        itemClickListener = builder.itemClickListener;
        cancelListener = builder.cancelListener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_action_sheet, null);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        itemsLayout = (LinearLayout) view.findViewById(R.id.ll_items);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        // With showCancel false the cancel row is hidden, but a cancelable dialog can still be
        // cancelled with back.
        cancelView.setVisibility(builder.showCancel ? View.VISIBLE : View.GONE);
        // A null or empty cancelText keeps the text from the layout.
        if (!TextUtils.isEmpty(builder.cancelText)) {
            cancelView.setText(builder.cancelText);
        }
        // The handler reads the dialog field only when tapped, by which time the constructor has
        // assigned it below.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() rather than dismiss() so the OnCancelListener set below runs and
                // forwards to cancelListener.
                dialog.cancel();
            }
        });
        setTitleText(builder.message);
        setItems(builder.items);

        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setContentView(view);
        // When false, the back key no longer closes the sheet; only an item, the cancel row or
        // code can.
        dialog.setCancelable(builder.cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        Window window = dialog.getWindow();
        // Bottom gravity with full width and content height makes the sheet span the bottom edge
        // of the screen.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        // The title row is hidden when the text is null or empty, for example when the builder had
        // no message.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setItems(String[] items) {
        // Replaces any existing rows, so calling it again on a shown sheet updates its items.
        itemsLayout.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            final String item = items[i];
            final int position = i;
            // Inflated with itemsLayout as parent but not attached, so the row layout's parameters
            // apply before addView.
            TextView itemView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_action_sheet, itemsLayout, false);
            itemView.setText(item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() does not run the cancel listener, so a choice and a cancel are
                    // never both reported.
                    dialog.dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, position);
                    }
                }
            });
            itemsLayout.addView(itemView);
        }
    }

    public void show() {
        dialog.show();
    }

    public void showSheet() {
        show();
    }

    public void showActionSheet() {
        show();
    }

    public interface OnActionSheetItemClickListener {
        void onItemClick(String itemTitle, int position);
    }

    public interface OnActionSheetCancelListener {
        void onCancel();
    }

    public static class BottomActionSheetBuilder {
        public Context context;
        /**
         * The empty default gives a sheet with no item rows when setItems is never called.
         */
        public String[] items = new String[0];
        public String message;
        public String cancelText;
        /**
         * Both default to true: a cancel row is shown and the back key closes the sheet.
         */
        public boolean showCancel = true;
        public boolean cancelable = true;
        public OnActionSheetItemClickListener itemClickListener;
        public OnActionSheetCancelListener cancelListener;

        public BottomActionSheetBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public BottomActionSheetBuilder setItems(String... items) {
            this.items = items;
            return this;
        }

        public BottomActionSheetBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public BottomActionSheetBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public BottomActionSheetBuilder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        public BottomActionSheetBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public BottomActionSheetBuilder setOnItemClickListener(OnActionSheetItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        public BottomActionSheetBuilder setOnCancelListener(OnActionSheetCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public BottomActionSheet build() {
            return new BottomActionSheet(this);
        }
    }
}
