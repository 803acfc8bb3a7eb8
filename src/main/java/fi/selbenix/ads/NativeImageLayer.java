/*
 * An ImageView layer for native ads that loads its bitmap from a file path on the ad manager's
 * executor and shows it fitted or cropped to fill. When a required orientation is set, the layer
 * turns fully transparent whenever its own size has the other orientation. dispose only sets a
 * flag that the background load checks before decoding and again before showing the result, so a
 * disposed layer does not receive a late bitmap.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends ImageView implements NativeContentLayer {

    private boolean mDisposed;
    private final int mRequiredOrientation;

    public NativeImageLayer(Context context, final String imagePath, int scaleType, int requiredOrientation, AdManager adManager) {
        super(context);
        mRequiredOrientation = requiredOrientation;

        setAdjustViewBounds(true);

        // Any value other than ASPECT_FILL, ASPECT_FIT included, uses FIT_CENTER.
        if (scaleType == ASPECT_FILL) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        loadImage(imagePath, adManager);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mRequiredOrientation != BOTH) {
            // A square size counts as portrait; 1920x1080 is landscape, so a PORTRAIT-only layer
            // gets alpha 0 while still taking part in layout.
            int orientation = (w > h) ? LANDSCAPE : PORTRAIT;
            if (orientation == mRequiredOrientation) {
                setAlpha(1.0f);
            } else {
                setAlpha(0.0f);
            }
        }
    }

    @Override
    public void dispose() {
        mDisposed = true;
    }

    private void loadImage(final String imagePath, AdManager adManager) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... v) {
                Bitmap bitmap = null;
                if (!mDisposed) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    final File imageFile = new File(imagePath);
                    // A missing file leaves the bitmap null, and onPostExecute then leaves the
                    // view empty.
                    if (imageFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    }
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (!mDisposed && result != null) {
                    setImageBitmap(result);
                }
            }
        }.executeOnExecutor(adManager.getExecutor());
    }
}
