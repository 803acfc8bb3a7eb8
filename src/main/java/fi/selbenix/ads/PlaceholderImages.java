/*
 * Finds and decodes a per-ad fallback image and computes where to draw it. getPlaceholderImage
 * looks in the ad's subdirectory of containerDir for a file named default-portrait or
 * default-landscape with a png, jpg or jpeg extension in any letter case, then decodes it as
 * RGB_565. It returns null when no such file exists or the file cannot be opened.
 * getRectForDrawingPlaceholderImage scales the bitmap to cover an ad rectangle while keeping its
 * aspect ratio and centres it, so the result can extend past the rectangle.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.richiekit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class PlaceholderImages {
    static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean isPortrait) {
        Bitmap bitmap = null;

        File imageFile = getPlaceholderImageFile(adIdentifier, containerDir, isPortrait);

        if (imageFile != null) {
            String imagePath = imageFile.getAbsolutePath();
            Log.info("Getting bitmap for '" + imagePath + "'.");

            // Both streams are tracked so the finally block can close whichever ones were opened.
            FileInputStream fis = null;
            InputStream is = null;
            try {
                fis = new FileInputStream(imagePath);
                is = new BufferedInputStream(fis);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel with no alpha, half the default ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeStream returns null for data it cannot decode, which reaches the caller as
                // a missing placeholder.
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
            catch (FileNotFoundException e) {
                Log.error(e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.error(e);
                }
            }
        } else {
            Log.warn("No placeholder image file found.");
        }

        return bitmap;
    }

    private static File getPlaceholderImageFile(String adIdentifier, File containerDir, boolean isPortrait) {
        File imageFile = null;

        // just look for image files in the ad directory that match placeholder file name

        String imageBaseName = isPortrait ? "default-portrait" : "default-landscape";
        String extensions[] = {"png", "jpg", "jpeg"};
        String imageFileName = null;

        File targetDirectory = new File(containerDir, adIdentifier);
        if (targetDirectory.exists()) {
            for (File listing : targetDirectory.listFiles()) {

                // Lowercasing with Locale.US lets DEFAULT-PORTRAIT.PNG match, while the file's
                // real name is kept for building the path.
                String fileName = listing.getName().toLowerCase(Locale.US);
                for (String extension : extensions) {
                    String baseNameAndExtension = imageBaseName + "." + extension;

                    if (fileName.equals(baseNameAndExtension)) {
                        imageFileName = listing.getName();
                        break;
                    }
                }

                // The first matching file in listing order wins, and listFiles promises no
                // particular order.
                if (imageFileName != null) break;
            }

            if (imageFileName != null) {
                imageFile = new File(targetDirectory, imageFileName);
            }
        } else {
            Log.warn("Ad directory does not exist: " + targetDirectory.getAbsolutePath());
        }

        return imageFile;
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect adRect) {
        double xScale = (double) adRect.width() / placeholderImage.getWidth();
        double yScale = (double) adRect.height() / placeholderImage.getHeight();
        // Taking the larger scale makes the image cover the rect on both axes, cropping the
        // overflowing one.
        double scale = Math.max(xScale, yScale);
        double scaledWidth;
        double scaledHeight;
        // A 100x50 bitmap in rect 0,0,200,200 gives xScale 2 and yScale 4, so scale 4, size
        // 400x200 and result -100,0,300,200.
        if (xScale > yScale) {
            scaledWidth = adRect.width();
            scaledHeight = placeholderImage.getHeight() * scale;
        } else {
            scaledWidth = placeholderImage.getWidth() * scale;
            scaledHeight = adRect.height();
        }
        // center the scaled image in the ad rect
        int x0 = (int)(adRect.left + (adRect.width() - scaledWidth) / 2.0);
        int y0 = (int)(adRect.top + (adRect.height() - scaledHeight) / 2.0);
        // The int casts truncate fractional positions and sizes, so an edge can shift by up to a
        // pixel.
        int x1 = (int)(x0 + scaledWidth);
        int y1 = (int)(y0 + scaledHeight);
        return new Rect(x0, y0, x1, y1);
    }
}
