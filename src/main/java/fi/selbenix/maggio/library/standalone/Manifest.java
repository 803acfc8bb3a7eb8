/*
 * Holds one custom permission name, built from the application id, as a constant.
 */
package fi.selbenix.maggio.library.standalone;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "fi.selbenix.maggio.droidmondtemplate.permission.C2D_MESSAGE";
	}
}
