/*
 * Orders image variant names by how well they fit the display, best first. The Context entry point
 * reads the default display's portrait width and height and passes them to the numeric overload.
 * That overload builds a fresh variant table sorted by descending size and finds the primary,
 * best-fitting entry. It then orders the list so the primary and smaller variants come first and
 * the larger ones follow, nearest first. Each call builds its own list, so the in-place reversals
 * change no shared state.
 */
package fi.selbenix.maggio.reader.model;

import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantConfigurator {
    private VariantConfigurator() {
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayResolution displayResolution = new DisplayResolution(windowManager.getDefaultDisplay(), context);

        return buildPrioritizedSupportedVariantsList(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight);
    }

    static String[] buildPrioritizedSupportedVariantsList(int displayPortraitWidth, int displayPortraitHeight) {
        ArrayList<VariantConfig> defaultVariantConfigs = getDefaultVariantConfigs();
        ArrayList<VariantConfig> variants = buildVariantList(displayPortraitWidth, displayPortraitHeight, defaultVariantConfigs);
        return getVariantNamesFromConfigs(variants);
    }

    private static String[] getVariantNamesFromConfigs(ArrayList<VariantConfig> configs) {
        String[] names = new String[configs.size()];

        for (int i = 0, size = configs.size(); i < size; i++) {
            VariantConfig config = configs.get(i);
            names[i] = config.name;
        }

        return names;
    }

    /**
     * For a 1080x1920 display, index 1 (1200x1654) is primary, which gives 1200, 1080, 800, 720,
     * 600, 540, 480, then 1600.
     */
    private static ArrayList<VariantConfig> buildVariantList(int width, int height, ArrayList<VariantConfig> variantConfigs) {
        ArrayList<VariantConfig> variants = new ArrayList<>();

        int primaryVariantIndex = getPrimaryVariantIndex(width, height, variantConfigs);

        if (primaryVariantIndex == -1) {
            // Every variant is bigger than current display, sort by descending size
            Collections.reverse(variantConfigs);
            // Returns the input list itself, reversed into ascending order, so the smallest
            // variant comes first.
            return variantConfigs;
        }

        // First add all variants lower than and including primary variant
        List<VariantConfig> list = variantConfigs.subList(primaryVariantIndex, variantConfigs.size());
        variants.addAll(list);

        if (primaryVariantIndex > 0) {
            // At least 1 variant is bigger than primary variant.
            // Reverse the variants to add them after smaller variants or correctly sized variant to make sure primary variant is first in list
            list = variantConfigs.subList(0, primaryVariantIndex);
            // Reverses in place inside the backing list; the elements already copied into variants
            // are not affected.
            Collections.reverse(list);
            variants.addAll(list);
        }

        return variants;
    }

    /**
     * Scans from largest to smallest and returns the first variant that matches exactly or is at
     * least as large in exactly one dimension. At the first variant smaller in both dimensions, it
     * steps back to the previous, larger one. For example, 1000x1500 reaches 800x1147 at index 3
     * and returns 2 (1080x1665), while index 0 is returned as it is.
     */
    private static int getPrimaryVariantIndex(int width, int height, ArrayList<VariantConfig> variantConfigs) {
        int size = variantConfigs.size();

        for (int i = 0; i < size; i++) {
            VariantConfig vc = variantConfigs.get(i);

            boolean isSameAsDisplay = vc.width == width && vc.height == height;
            // XOR is true only when one dimension reaches the display size and the other falls
            // short, so a variant at least as large in both dimensions is skipped.
            boolean isOneDimensionBiggerThanDisplay = (vc.width >= width) ^ (vc.height >= height);
            boolean isLowerThanDisplayInBothDimensions = vc.width < width && vc.height < height;

            if (isSameAsDisplay || isOneDimensionBiggerThanDisplay) {
                // Found the best size
                return i;
            } else if (isLowerThanDisplayInBothDimensions) {
                // Lowered size found, this is either the best size or one size greater the best size
                return i > 0 ? i - 1 : i;
            }
        }
        // The current display is smaller than any of the variants
        return -1;
    }

    /**
     * Must stay sorted by descending size, since the search steps back to the previous entry as
     * the next larger one and the reversals rely on that order.
     */
    private static ArrayList<VariantConfig> getDefaultVariantConfigs() {
        ArrayList<VariantConfig> configs = new ArrayList<>();
        configs.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        configs.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        configs.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        configs.add(new VariantConfig(800, 1147, "android_webp_800"));
        configs.add(new VariantConfig(720, 1110, "android_webp_720"));
        configs.add(new VariantConfig(600, 891, "android_webp_600"));
        configs.add(new VariantConfig(540, 832, "android_webp_540"));
        configs.add(new VariantConfig(480, 672, "android_webp_480"));
        return configs;
    }

    private static class VariantConfig {
        final int width;
        final int height;
        final String name;

        VariantConfig(int width, int height, String name) {
            this.width = width;
            this.height = height;
            this.name = name;
        }
    }
}
