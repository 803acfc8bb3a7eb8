/*
 * Loads a page image from disk by joining the issue's base directory with the orientation's page
 * file path and decoding that file at reduced size, returning null when it cannot be opened or
 * decoded. getScaledSize passes the given size through unchanged.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.richiekit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PageBitmapProvider implements BitmapProvider {

	private final PageOrientation mPageOrientation;

	public PageBitmapProvider(PageOrientation pageOrientation) {
		mPageOrientation = pageOrientation;
	}

	@Override
	public Bitmap getBitmap() {
		Bitmap bitmap = null;

		String bitmapFilePath = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath()
				+ File.separator + mPageOrientation.getPageFileReference().getFilePath();

		Log.info("Getting bitmap for '" + bitmapFilePath + "'.");

		FileInputStream fileInputStream = null;
		BufferedInputStream in = null;
		try {
			try {
				// A missing file is logged and answered with null rather than thrown.
				fileInputStream = new FileInputStream(bitmapFilePath);
			} catch (FileNotFoundException e) {
				Log.error(e);
				return bitmap;
			}
			in = new BufferedInputStream(fileInputStream);

			// Decode at half resolution with 16-bit colour
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// decodeStream itself returns null if the data is not a readable image.
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				// Closing happens in finally so the file handle is released on every exit path,
				// including the early return above; a close failure is only logged.
				if (in != null) {
					in.close();
				}

				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.error(e);
			}
		}
		return bitmap;
	}

	@Override
	public Size getScaledSize(Bitmap bitmap, Size size) {
		return size;
	}
}
