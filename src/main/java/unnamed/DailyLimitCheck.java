/*
 * Counts uses per calendar day in preferences, under keyName, as "yyyyMMdd|count". recordUsage
 * adds to today's count and starts again from the new amount on a later day. isLimitReached
 * returns true when the debug flag is 1, when no record or a malformed one exists (a malformed
 * record is also removed), when the record is from another day, or when today's count is below
 * dailyLimit. It returns false when checking is disabled or when today's count has reached
 * dailyLimit.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * 按天限制次数的检查
 *
 */
public final class DailyLimitCheck extends LimitStrategy {
    public Context context;

    public boolean checkEnabled;

    public int maxCount;

    public int dailyLimit;

    /**
     * The constructor always overwrites this default, including with null.
     */
    public String keyName = "iKey";

    public DailyLimitCheck(Context context, boolean checkEnabled, int maxCount, int dailyLimit, String keyName) {
        this.context = context;
        this.checkEnabled = checkEnabled;
        this.maxCount = maxCount;
        this.dailyLimit = dailyLimit;
        this.keyName = keyName;
    }

    @Override
    public final boolean isLimitReached() {
        if (DeviceUtils.getDebugFlag(this.context) == 1) {
            return true;
        }
        if (!checkEnabled) {
            return false;
        }
        String value = PreferenceStore.getString(this.context, keyName);
        String currentDate = TimeFormatter.format(System.currentTimeMillis(), "yyyyMMdd");
        if (TextUtils.isEmpty(value)) {
            return true;
        } else {
            String[] values = value.split("\\|");
            if (values == null || values.length < 2) {
                PreferenceStore.remove(this.context, keyName);
                return true;
            }
            // For a record "D|3" where D is today and dailyLimit is 5, this returns true; once the
            // count reaches 5 it returns false. A non-numeric count throws NumberFormatException.
            return !currentDate.equals(values[0]) || Integer.parseInt(values[1]) < this.dailyLimit;
        }
    }

    @Override
    public final int getRemaining() {
        // Starts from maxCount when it is positive and from Integer.MAX_VALUE otherwise, then
        // takes the larger of that and the next strategy in the chain.
        int count = Integer.MAX_VALUE;
        if (DeviceUtils.getDebugFlag(this.context) == 1) {
            count = Integer.MAX_VALUE;
        } else if (this.maxCount > 0) {
            count = this.maxCount;
        }
        if (this.next != null) {
            count = Math.max(count, this.next.getRemaining());
        }

        return count;
    }

    @Override
    public final void recordUsage(int count) {
        if (DeviceUtils.getDebugFlag(this.context) == 1) {
            return;
        }
        String today = TimeFormatter.format(System.currentTimeMillis(), "yyyyMMdd");
        String value = PreferenceStore.getString(this.context, keyName);
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split("\\|");
            if (values == null || values.length < 2) {
                PreferenceStore.remove(this.context, keyName);
            } else if (today.equals(values[0])) {
                // Adds only to a record from today. A stale or malformed record is replaced by the
                // new amount alone, so recording 2 onto "D|3" stores "D|5".
                count += Integer.parseInt(values[1]);
            }
        }

        PreferenceStore.putString(this.context, keyName, today + "|" + count);
    }
}
