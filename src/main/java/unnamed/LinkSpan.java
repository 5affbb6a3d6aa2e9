package unnamed;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable file link in a group notice; a click hands its file id and url to the listener.
 * startIndex and length are where it goes in the text.
 */
public class LinkSpan extends ClickableSpan {
    public int color;
    public String fileId;
    public String url;
    public int startIndex;
    public int length;
    public OnLinkClickListener listener;

    public interface OnLinkClickListener {
        void onClick(String fileId, String url);
    }

    public LinkSpan(int color, String fileId, String url, OnLinkClickListener listener) {
        this.color = color;
        this.fileId = fileId;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(fileId, url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
