package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values shared by the screens.
 */
public class AppData {

    /**
     * Bare name (no slashes) of the folder under external storage that edited pictures are saved
     * in and My Creation scans.
     */
    public static String appName = "BeautyEditor";

    /**
     * Paths of the saved pictures found by the last My Creation scan.
     */
    public static List<String> imagePaths = new ArrayList<>();
}
