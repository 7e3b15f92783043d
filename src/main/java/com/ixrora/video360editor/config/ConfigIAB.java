package com.ixrora.video360editor.config;

/**
 * Configuration class for in-app billing items
 */
public class ConfigIAB {

    /**
     * Returns an array with all non-bundle items or if given a non-bundle, the item itself
     * @param bundleOrItem The item or bundle element
     * @return Array of elements in bundle or the single element
     */
    public static String[] expandBundle(String bundleOrItem) {
        // Anything without "bundle" in its name counts as a single item. A null argument throws.
        if(!bundleOrItem.contains("bundle"))return new String[]{ bundleOrItem };
        // A bundle name not listed here expands to an empty array.
        switch (bundleOrItem) {
            case "permanent.bundle.feature_pack":
                return new String[]{ "permanent.feature.unbranding", "permanent.feature.transitions" };
        }
        return new String[0];
    }



    /**
     * Checks whether the item is included in the bundle, even if the item itself is a bundle.
     * @param bundle Bundle to analyse
     * @param itemOrBundle Item or bundle to check whether it is included
     * @return True if bundle includes item, false otherwise.
     */
    public static boolean includesItem(String bundle, String itemOrBundle) {
        // A listed bundle does not contain its own name, so includesItem(b, b) is false. For a
        // plain item x, includesItem(x, x) is true.
        String[] subItems = expandBundle(bundle);
        for(String item : subItems) {
            if(item.equals(itemOrBundle))return true;
        }
        return false;
    }

}
