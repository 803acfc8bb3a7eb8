// Stand-in for Chromium's command line of the Crosswalk web runtime (a renderer, not rebuilt here):
// it only remembers that it was initialised; the switches would be read by the renderer.
package org.chromium.base;

public class CommandLine {
    private static boolean sInitialized;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void init(String[] args) {
        sInitialized = true;
    }
}
