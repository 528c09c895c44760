/*
 * Holds the Audience Network placement ids that the ad code reads by name; the fields are public
 * and not final, so they can be changed at run time.
 */
package unnamed;

/**
 * Audience Network placement ids. Placeholders: replace them with the app's own placement ids.
 */
public class AdIds {

    public static String cropInterstitialId = "YOUR_PLACEMENT_ID_CROP_INTERSTITIAL";

    public static String bannerId = "YOUR_PLACEMENT_ID_BANNER";

    public static String shareInterstitialId = "YOUR_PLACEMENT_ID_SHARE_INTERSTITIAL";

    public static String interstitialId = "YOUR_PLACEMENT_ID_EDITOR_INTERSTITIAL";

    public static String nativeId = "YOUR_PLACEMENT_ID_NATIVE";
}
