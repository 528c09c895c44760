/*
 * A runnable walkthrough rather than a check, with no assertions. It uses the photo named by the
 * picture property, or writes a synthetic face when none is given. The photo goes from home
 * through crop, the editor with a skin adjustment, and save to share. A numbered PNG of each
 * screen is written, and the paths of the saved picture and the screenshots are printed.
 */
package beauty.plus.beautycamplus;

import static beauty.plus.beautycamplus.AppRun.click;
import static beauty.plus.beautycamplus.AppRun.next;

import android.app.Activity;
import android.graphics.Bitmap;

import beauty.plus.beautycamplus.ShareImage.ShareActivity;
import beauty.plus.beautycamplus.activity.CropActivity;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;

import com.elvalia.beautylib.BeautyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app from its launcher on a picture, the way a user
 * does, and writes a screenshot of each screen. Not part of the test run.
 * mvn test -Dtest=StartApp -Dpicture=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The screens property overrides target/screens; the path is made absolute so the printed
     * location is usable from anywhere.
     */
    private final File screens = new File(System.getProperty("screens", "target/screens")).getAbsoluteFile();
    private int count;

    @Test
    public void start() throws Exception {
        AppRun.prepare();
        String picture = System.getProperty("picture");
        // The synthetic face lands in the screens folder beside the screenshots.
        File photo = picture != null ? new File(picture) : AppRun.facePicture(new File(screens, "sample-face.jpg"), true);

        SelectBeautyImage home = Robolectric.buildActivity(SelectBeautyImage.class).setup().get();
        shot(home, "home");
        CropActivity crop = AppRun.choose(home, photo);
        shot(crop, "crop");
        click(crop, R.id.buttonDone);

        BeautyActivity editor = next(crop, BeautyActivity.class);
        shot(editor, "editor");
        // Picks the skin tool, moves the editor's seek bar to 25 as a drag would, then applies
        // before saving.
        click(editor, R.id.beauty_button_skin);
        AppRun.slide(editor, R.id.beauty_seekbar, 25);
        shot(editor, "editor-skin");
        click(editor, R.id.beauty_action_apply);
        click(editor, R.id.beauty_button_save_image);

        ShareActivity share = next(editor, ShareActivity.class);
        shot(share, "share");
        System.out.println("Saved picture: " + BeautyActivity.savedImagePath);
        System.out.println("Screenshots: " + screens);
    }

    private void shot(Activity activity, String name) throws Exception {
        // The counter prefixes each name (1-home, 2-crop and so on), so the files sort in the
        // order the screens were visited.
        File file = new File(screens, ++count + "-" + name + ".png");
        // The folder is made before every write; mkdirs does nothing when it already exists.
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            AppRun.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
