package unnamed;

import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Once the text view is laid out, cuts it to maxLines lines ending in "..." and stops listening.
 */
public class MaxLinesLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public TextView textView;
    public int maxLines;

    public MaxLinesLayoutListener(TextView textView, int maxLines) {
        this.textView = textView;
        this.maxLines = maxLines;
    }

    @Override
    public void onGlobalLayout() {
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (textView.getLineCount() > maxLines) {
            textView.setMaxLines(maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
