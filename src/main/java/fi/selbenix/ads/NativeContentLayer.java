/*
 * Disposal contract plus scale-type and orientation codes shared by native content layers.
 */
package fi.selbenix.ads;

interface NativeContentLayer {

    int ASPECT_FIT = 0;
    int ASPECT_FILL = 1;
    int BOTH = 0;
    int PORTRAIT = 1;
    int LANDSCAPE = 2;

    void dispose();
}
