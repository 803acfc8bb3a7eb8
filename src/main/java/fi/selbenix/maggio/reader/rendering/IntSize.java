/*
 * A mutable width and height pair that can be written to a Parcel. It has value equality and a
 * helper that fits one size inside another while keeping its aspect ratio.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable {

    /**
     * Rebuilds an instance through the protected Parcel constructor.
     */
    public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
        @Override
        public final IntSize createFromParcel(Parcel source) {
            return new IntSize(source);
        }

        @Override
        public final IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };
    public int width;
    public int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IntSize intSize = (IntSize) o;

        if (width != intSize.width) {
            return false;
        }
        if (height != intSize.height) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Packs the pair as width * 100000 + height, e.g. 800x600 gives 80000600. Equal sizes
        // always hash equal.
        int result = width;
        result = 100000 * result + height;
        return result;
    }

    /**
     * Fits the width to the maximum first, scaling the height in proportion, then fits the height
     * if it still exceeds its maximum. Results truncate toward zero. E.g. 1000x2000 into 800x600
     * gives 800x1600, then 300x600. resultSize may be sourceSize itself, since the source is read
     * before setSize.
     */
    public static void scaleSizeToMaxSize(IntSize sourceSize, IntSize maxSize, IntSize resultSize) {
        int newWidth = sourceSize.width;
        int newHeight = sourceSize.height;

        if (newWidth > maxSize.width) {
            newHeight = (int)((float)(maxSize.width * sourceSize.height) / sourceSize.width);
            newWidth = maxSize.width;
        }
        if (newHeight > maxSize.height) {
            newWidth = (int)((float)(maxSize.height * newWidth) / newHeight);
            newHeight = maxSize.height;
        }

        resultSize.setSize(newWidth, newHeight);
    }

    @Override
    public String toString() {
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Reads width, then height. The order must match writeToParcel.
     */
    protected IntSize(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}
