/*
 * Scores candidate camera preview sizes against a target size, and stretches the chosen preview to
 * fill the target.
 */
package unnamed;

import android.graphics.Rect;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

public class ScaleCalculator extends PreviewScalingStrategy {
    /**
     * Turns a ratio below 1 into its inverse, so that 0.5 and 2 both give 2 and the direction of
     * the difference does not matter.
     */
    public static float normalizeScale(float scale) {
        return scale < 1 ? (1 / scale) : scale;
    }

    @Override
    public float getScore(Size src, Size dest) {
        // Worked example: a 1280x720 source against a 1920x1080 target gives width and height
        // factors of 1.5 each, so scale1 = 1 / 2.25 ≈ 0.444. Both sizes are 16:9, so rScale = 1
        // and the score is about 0.444. An exact match scores 1.
        int srcWidth = src.width, srcHeight = src.height;
        int dstWidth = dest.width, dstHeight = dest.height;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return 0.0f;
        }

        // 宽、高的缩放倍数以及宽高比与目标的偏差越大，得分越低
        float scaleWidth = normalizeScale((float) srcWidth * 1.0f / (float) dstWidth);
        float scaleHeight = normalizeScale((float) srcHeight * 1.0f / (float) dstHeight);
        float scale1 = 1 / scaleWidth / scaleHeight;

        float rScale = normalizeScale((float) srcWidth * 1.0f / srcHeight / ((float) dstWidth * 1.0f / dstHeight));
        // The aspect ratio mismatch is cubed, so a wrong aspect ratio lowers the score much more
        // than a wrong size does.
        float scale2 = 1 / rScale / rScale / rScale;

        return scale1 * scale2;
    }

    @Override
    public Rect scalePreview(Size src, Size dest) {
        // 直接铺满目标尺寸，不保持宽高比
        return new Rect(0, 0, dest.width, dest.height);
    }
}
