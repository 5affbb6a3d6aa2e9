/*
 * Builds a new PopupWindow on each long press. open() stores the anchor, listener and selectText
 * in fields, stacks a coloured row of items over a downward triangle, measures the result and
 * places it centred just above the anchor. attach() and show() only install long-press handlers
 * that call open(); they differ in the index they leave for the listener and in whether a dismiss
 * listener and selectText are passed. Item clicks read anchorView, index and selectText from the
 * fields at click time, so a later open() changes what an older popup's items would report. Colour
 * and indicator size are read in open(), so set them before the long press.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Dark popup menu over an anchor view: a row of icon + text items with a triangle under it
 * pointing at the anchor. attach() opens it on long press (on an AdapterView, for the pressed row);
 * show() opens it on long press of the anchor, with a listener for a close without a choice.
 */
public class ActionPopup {
    /**
     * Pixel size of the triangle under the items, taken from the system display density.
     */
    public int indicatorWidth = dp2px(16);
    public int indicatorHeight = dp2px(8);
    /**
     * Used both as the item row's background and as the triangle's fill, so the two read as one
     * shape.
     */
    public int color = 0xFF444444;
    public Context context;
    public PopupWindow popupWindow;
    public LinearLayout itemsLayout;
    public View anchorView;
    /**
     * Row position from attach() on an AdapterView, or -1 after show(); passed to the listener as
     * its index.
     */
    public int index;
    public boolean selectText;
    public OnActionSelectedListener selectedListener;
    public OnPopupDismissListener dismissListener;

    public int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5; 16 dp at density 2.75 is 44.0, plus 0.5 gives 44.5, which
        // casts to 44.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the indicator size and returns the colour to pass to setStyle.
     */
    public int makeStyle(int width, int height, int color) {
        // The colour is returned unchanged and not stored; pass it on to setStyle to apply it.
        indicatorWidth = width;
        indicatorHeight = height;
        return color;
    }

    public void setStyle(int color) {
        this.color = color;
    }

    public void attach(final Context context, View view, final List<String> titles, final List<Integer> icons,
                       final OnActionSelectedListener listener) {
        if (view instanceof AdapterView) {
            ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                    // Only this branch sets index. For a plain view, index keeps whatever an
                    // earlier attach() or show() left, starting at 0.
                    index = position;
                    open(context, row, titles, icons, listener, null, false);
                    return true;
                }
            });
        } else {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    open(context, v, titles, icons, listener, null, false);
                    return true;
                }
            });
        }
    }

    /**
     * With selectText and a TextView anchor, the listener gets the anchor's selected text, otherwise "".
     */
    public void show(final Context context, View anchor, final List<String> titles, final List<Integer> icons,
                     final OnActionSelectedListener listener, final OnPopupDismissListener dismissListener, final boolean selectText) {
        // index is reset when show() is called, not on the long press, so a later attach() on an
        // AdapterView can overwrite it before this popup opens.
        index = -1;
        anchor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                open(context, v, titles, icons, listener, dismissListener, selectText);
                return true;
            }
        });
    }

    public void open(Context context, View anchor, List<String> titles, List<Integer> icons,
                     OnActionSelectedListener listener, final OnPopupDismissListener dismissListener, boolean selectText) {
        this.context = context;
        this.anchorView = anchor;
        this.selectedListener = listener;
        this.selectText = selectText;
        // A vertical stack with the item row first and the triangle centred under it, so the
        // triangle points down at the anchor below the popup.
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setBackgroundColor(color);
        contentView.addView(itemsLayout);
        // The triangle's base runs along the top edge and its tip sits at the middle of the bottom
        // edge. PathShape takes the same width and height as its standard size, so the path fills
        // the indicator view without scaling.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(indicatorWidth, 0);
        path.lineTo(indicatorWidth / 2f, indicatorHeight);
        path.close();
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, indicatorWidth, indicatorHeight));
        triangle.getPaint().setColor(color);
        View indicator = new View(context);
        indicator.setBackground(triangle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        contentView.addView(indicator, params);
        // Items are built only after itemsLayout and context are set, because updateItems uses
        // both.
        updateItems(titles, icons);

        // The true flag makes the window focusable. A new window is created on every open and
        // replaces popupWindow.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The transparent background means only the item row's colour and the triangle show.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onPopupDismiss();
                }
            }
        });
        // The content is measured before showing so that its width and height are known for
        // placing it.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centres the popup over the anchor. An anchor at x 100 that is 200 wide, with a 300-wide
        // popup, gives 100 + 100 - 150 = 50.
        int x = location[0] + anchor.getWidth() / 2 - contentView.getMeasuredWidth() / 2;
        // Puts the popup's bottom, the triangle tip, at the anchor's top. Near the top of the
        // screen y is clamped to 0 and the popup covers the anchor. Only the left and top edges
        // are clamped.
        int y = Math.max(0, location[1] - contentView.getMeasuredHeight());
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), y);
    }

    public void updateItems(final List<String> titles, List<Integer> icons) {
        itemsLayout.removeAllViews();
        int padding = dp2px(10);
        // icons needs at least as many entries as titles. Each entry is a drawable resource shown
        // above its title, and itemId is the title's position in the list.
        for (int i = 0; i < titles.size(); i++) {
            final int itemId = i;
            TextView itemView = new TextView(context);
            itemView.setText(titles.get(i));
            itemView.setTextColor(0xFFFFFFFF);
            itemView.setTextSize(12);
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setCompoundDrawablesWithIntrinsicBounds(0, icons.get(i), 0, 0);
            itemView.setCompoundDrawablePadding(dp2px(4));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = "";
                    if (selectText && anchorView instanceof TextView && ((TextView) anchorView).hasSelection()) {
                        TextView textView = (TextView) anchorView;
                        text = textView.getText().subSequence(textView.getSelectionStart(), textView.getSelectionEnd()).toString();
                    }
                    // A choice closes the menu without the dismiss listener, which is for a close without one.
                    popupWindow.setOnDismissListener(null);
                    popupWindow.dismiss();
                    // The listener runs only after the popup has closed.
                    selectedListener.onActionSelected(anchorView, index, itemId, text);
                }
            });
            itemsLayout.addView(itemView);
        }
    }

    public interface OnActionSelectedListener {
        void onActionSelected(View anchorView, int index, int itemId, String itemText);
    }

    public interface OnPopupDismissListener {
        void onPopupDismiss();
    }
}
