/*
 * Cuts a bitmap area into tiles row by row, left to right, each at most tileWidth by tileHeight,
 * with edge tiles clipped to the bitmap. nextTile uses the current row bounds and right edge as a
 * cursor, and allTiles drains that cursor into a list, so an instance can be walked only once.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class BitmapTiler {

	private int mLeft, mRight, mTop, mBottom;
	private Rect mRect = new Rect();
	private int mTileWidth;
	private int mTileHeight;
	private int mBitmapWidth;
	private int mBitmapHeight;

	public BitmapTiler(int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
		mBitmapWidth = bitmapWidth;
		mBitmapHeight = bitmapHeight;

		mTileWidth = tileWidth;
		mTileHeight = tileHeight;

		mTop = 0;
		mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);

		if (mTileWidth <= 0 || mTileHeight <= 0) {
			throw new IllegalArgumentException("cannot create tiles with tile size: " + mTileWidth + "x" + mTileHeight);
		}
		if (mBitmapWidth <= 0 || mBitmapHeight <= 0) {
			throw new IllegalArgumentException("cannot create tiles with bitmap size: " + mBitmapWidth + "x" + mBitmapHeight);
		}
	}

	/**
	 * Returns the same Rect instance each time, overwritten by the next call, so callers must copy
	 * it to keep it. Example: 250x100 with 100x100 tiles gives left/right 0-100, 100-200, 200-250,
	 * then null.
	 */
	public Rect nextTile() {
		if (mRight == mBitmapWidth && mBottom == mBitmapHeight) {
			return null;
		}
		if (mRight == mBitmapWidth) {
			mRight = 0;
			mTop += mTileHeight;
			mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);
		}

		mLeft = mRight;
		mRight = Math.min(mLeft + mTileWidth, mBitmapWidth);

		mRect.top = mTop;
		mRect.bottom = mBottom;
		mRect.left = mLeft;
		mRect.right = mRight;

		return mRect;
	}

	public ArrayList<Rect> allTiles() {
		ArrayList<Rect> tiles = new ArrayList<Rect>();

		while (true) {
			Rect rect = nextTile();
			if (rect == null) {
				break;
			}

			Log.debug("adding new tile, now: " + tiles.size() + " size: " + mBitmapWidth + "x" + mBitmapHeight +
					", rect: " + rect + ", tile size: " + mTileWidth + "x" + mTileHeight);
			tiles.add(new Rect(rect));
		}

		return tiles;
	}
}
