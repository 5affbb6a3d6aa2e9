/*
 * Holds a crop aspect ratio together with a scale type, crop type and rotation. The nested Builder
 * takes the ratio and crop type up front, gives defaults for the other two, and checks the ratio
 * only when build is called.
 */
package unnamed;

import android.util.Rational;
import androidx.core.util.Preconditions;

public final class CropAspect {
    public int scaleType;
    public Rational aspectRatio;
    public int cropType;
    public int rotation;

    public CropAspect(int scaleType, Rational aspectRatio, int cropType, int rotation) {
        this.scaleType = scaleType;
        this.aspectRatio = aspectRatio;
        this.cropType = cropType;
        this.rotation = rotation;
    }

    public Rational getAspectRatio() {
        return this.aspectRatio;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getCropType() {
        return this.cropType;
    }

    public int getScaleType() {
        return this.scaleType;
    }

    public static final class Builder {
        /**
         * Unless the setters are called, build passes scale type 1 and rotation 0.
         */
        public int scaleType = 1;
        public int rotation = 0;
        public final Rational aspectRatio;
        public final int cropType;

        public Builder(Rational aspectRatio, int cropType) {
            this.aspectRatio = aspectRatio;
            this.cropType = cropType;
        }

        /**
         * Setters return this so calls can chain, e.g. new Builder(ratio,
         * type).setRotation(90).build().
         */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setScaleType(int scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        /**
         * A null ratio is accepted by the constructor and only rejected here, where
         * Preconditions.checkNotNull throws a NullPointerException with this message; the crop
         * type is not checked.
         */
        public CropAspect build() {
            Preconditions.checkNotNull(this.aspectRatio, "The crop aspect ratio must be set.");
            return new CropAspect(this.scaleType, this.aspectRatio, this.cropType, this.rotation);
        }
    }
}
