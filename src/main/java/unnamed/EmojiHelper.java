package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.eldanix.base.QDClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in emoji set. Emoji are Unicode characters in the message text; the panel shows each
 * with the image "emoji_<code point in hex>" (e.g. emoji_1f600), 0 when the app has none.
 */
public class EmojiHelper {
    public static EmojiHelper instance;
    public static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F61A, 0x1F642,
            0x1F917, 0x1F914, 0x1F610, 0x1F611, 0x1F636, 0x1F644, 0x1F60F, 0x1F623,
            0x1F625, 0x1F62E, 0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B, 0x1F61C,
            0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F622, 0x1F62D, 0x1F620, 0x1F44D};
    public List<Integer> emojiResIds;

    public static EmojiHelper getInstance() {
        if (instance == null) {
            instance = new EmojiHelper();
        }
        return instance;
    }

    /**
     * "" for the panel's padding cells after the set.
     */
    public CharSequence getEmoji(int position) {
        if (position >= CODE_POINTS.length) {
            return "";
        }
        return new String(Character.toChars(CODE_POINTS[position]));
    }

    public List<Integer> getEmojiResIds() {
        if (emojiResIds == null) {
            Context context = QDClient.getInstance().getContext();
            emojiResIds = new ArrayList<>();
            for (int codePoint : CODE_POINTS) {
                emojiResIds.add(ResourceUtil.getResId(context, "emoji_" + Integer.toHexString(codePoint)));
            }
        }
        return emojiResIds;
    }

    /**
     * The text with each built-in emoji shown as its panel image (20 dp), where there is one.
     */
    public CharSequence parseEmoji(CharSequence text) {
        Context context = QDClient.getInstance().getContext();
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        for (int i = 0; i < CODE_POINTS.length; i++) {
            int resId = getEmojiResIds().get(i);
            if (resId == 0) {
                continue;
            }
            String emoji = getEmoji(i).toString();
            for (int at = plain.indexOf(emoji); at >= 0; at = plain.indexOf(emoji, at + emoji.length())) {
                Drawable drawable = context.getResources().getDrawable(resId, null);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable), at, at + emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public CharSequence replaceEmoji(CharSequence text) {
        return parseEmoji(text);
    }

    /**
     * Plain text of a message for notifications and word checks: the emoji are already Unicode
     * characters, so the text stays as it is.
     */
    public String convertText(String text) {
        return text;
    }

    public String convertEmojiText(String text) {
        return text;
    }
}
