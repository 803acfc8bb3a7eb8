/*
 * Packs an image's purpose into one int: a target bit (grid or page) and a size bit (thumbnail or
 * normal). The with methods set one bit of a pair and clear its partner, so values built through
 * them carry at most one of each; the is methods test bits and toString renders them.
 */
package fi.selbenix.maggio.reader.util;

public class ImagePurpose {
	public static final int FLAG_TARGET_GRID = 1;
	public static final int FLAG_TARGET_PAGE = 2;
	public static final int FLAG_SIZE_THUMBNAIL = 4096;
	public static final int FLAG_SIZE_NORMAL = 8192;

	public static boolean hasTarget(int purpose, int target) {
		return (purpose & target) == target;
	}

	public static boolean hasSize(int purpose, int target) {
		return (purpose & target) == target;
	}

	public static boolean isSizeThumbnail(int purpose) {
		return hasSize(purpose, FLAG_SIZE_THUMBNAIL);
	}

	public static boolean isSizeNormal(int purpose) {
		return hasSize(purpose, FLAG_SIZE_NORMAL);
	}

	public static boolean isTargetGrid(int purpose) {
		return hasTarget(purpose, FLAG_TARGET_GRID);
	}

	public static boolean isTargetPage(int purpose) {
		return hasTarget(purpose, FLAG_TARGET_PAGE);
	}

	/**
	 * Example: withSizeThumbnail(FLAG_TARGET_PAGE | FLAG_SIZE_NORMAL), i.e. 2 | 8192, becomes 2 |
	 * 4096 = 4098, keeping the target bit.
	 */
	public static int withSizeThumbnail(int purpose) {
		purpose |= FLAG_SIZE_THUMBNAIL;
		purpose &= ~FLAG_SIZE_NORMAL;
		return purpose;
	}

	public static int withSizeNormal(int purpose) {
		purpose |= FLAG_SIZE_NORMAL;
		purpose &= ~FLAG_SIZE_THUMBNAIL;
		return purpose;
	}

	public static int withTargetGrid(int purpose) {
		purpose |= FLAG_TARGET_GRID;
		purpose &= ~FLAG_TARGET_PAGE;
		return purpose;
	}

	public static int withTargetPage(int purpose) {
		purpose |= FLAG_TARGET_PAGE;
		purpose &= ~FLAG_TARGET_GRID;
		return purpose;
	}

	public static String toString(int purpose) {
		StringBuilder builder = new StringBuilder();
		builder.append("{target: ");
		// If both bits of a pair are set the first branch wins; if neither is set the field stays
		// empty, e.g. 0 gives {target: , size: }.
		if (ImagePurpose.isTargetPage(purpose)) {
			builder.append("page");
		} else if (ImagePurpose.isTargetGrid(purpose)) {
			builder.append("grid");
		}
		builder.append(", size: ");
		if (ImagePurpose.isSizeThumbnail(purpose)) {
			builder.append("thumbnail");
		} else if (ImagePurpose.isSizeNormal(purpose)) {
			builder.append("normal");
		}
		builder.append("}");
		return builder.toString();
	}
}
