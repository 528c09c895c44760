/*
 * End-to-end checks of the app's screens under Robolectric on a 360x640 dp screen. setUp writes a
 * face picture to storage and opens a fresh home screen. Each test walks forward with AppRun
 * helpers and reads the intents each screen started and the static state the screens share:
 * CropActivity.sharedBitmap, BeautyActivity.savedImagePath and cachedBitmap. The app's picture
 * folder is checked for the files the editor writes.
 */
package beauty.plus.beautycamplus;

import static beauty.plus.beautycamplus.AppRun.click;
import static beauty.plus.beautycamplus.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import beauty.plus.beautycamplus.ShareImage.ShareActivity;
import beauty.plus.beautycamplus.activity.CropActivity;
import beauty.plus.beautycamplus.activity.MyCreationActivity;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;

import com.elvalia.beautylib.BeautyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppData;

/** The app's flow from the home screen: pick, crop, editor, save, share, exit dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlowTest {

    /**
     * The folder the editor saves into; tests count its files, and a null listing means it was
     * never created.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), AppData.appName);
    private File photo;
    private SelectBeautyImage home;

    @Before
    public void setUp() throws Exception {
        AppRun.prepare();
        photo = AppRun.facePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/face.jpg"), true);
        home = Robolectric.buildActivity(SelectBeautyImage.class).setup().get();
    }

    /** Choose a photo: the picker's answer is a file Uri. */
    private Intent pick() {
        // pick leaves the crop intent queued, so the caller must consume it with next or
        // getNextStartedActivity.
        click(home, R.id.buttonSelectImage);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return pick;
    }

    private BeautyActivity editor() {
        return AppRun.openEditor(photo);
    }

    private ShareActivity share() {
        BeautyActivity editor = editor();
        click(editor, R.id.beauty_button_save_image);
        return next(editor, ShareActivity.class);
    }

    @Test
    public void homePicksAPhotoForCropAndOpensMyCreation() {
        Intent pick = pick();
        // The picker is asked for any image type.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getPath(), crop.getStringExtra("selectedImagePath"));
        // The crop screen is told to cap the picture at 1280 pixels.
        assertEquals(1280, crop.getIntExtra("MAX_SIZE", 0));

        click(home, R.id.buttonMyCreation);
        next(home, MyCreationActivity.class);
    }

    @Test
    public void rotateAndRatioShapeTheCropThatDoneHandsToTheEditor() {
        pick();
        CropActivity crop = next(home, CropActivity.class);
        click(crop, R.id.buttonRotateRight);
        click(crop, R.id.buttonDone);
        // The upright 480x640 picture turned a quarter clockwise becomes 640 wide and 480 tall.
        assertEquals(640, CropActivity.sharedBitmap.getWidth());
        assertEquals(480, CropActivity.sharedBitmap.getHeight());
        // Turned clockwise, the lips (centre 240, 400 of the upright 480x640) lie at 239, 240.
        int lips = CropActivity.sharedBitmap.getPixel(239, 240);
        // Lips (190, 80, 90) have red 110 above green, while skin (224, 172, 140) has only 52, so
        // a margin of 60 tells them apart.
        assertTrue(Color.red(lips) > Color.green(lips) + 60);
        // Discards the editor intent this Done queued, so the next call to next sees the second
        // one.
        shadowOf(crop).getNextStartedActivity();

        // Turning back left restores the upright 480x640; the 1:1 ratio then crops a square as
        // wide as the picture, 480.
        click(crop, R.id.buttonRotateLeft);
        click(crop, R.id.lll_1_1);
        click(crop, R.id.buttonDone);
        assertEquals(480, CropActivity.sharedBitmap.getWidth());
        assertEquals(480, CropActivity.sharedBitmap.getHeight());
        // The editor takes the cropped bitmap and stays open.
        assertFalse(next(crop, BeautyActivity.class).isFinishing());

        click(crop, R.id.buttonCancel);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void aFileThatIsNoPictureClosesTheCropScreenWithAToast() throws Exception {
        // The name ends in .jpg but the content is text, so only decoding can reject it.
        photo = new File(photo.getParentFile(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("not a picture".getBytes());
        }
        pick();
        CropActivity crop = next(home, CropActivity.class);
        assertTrue(crop.isFinishing());
        // Nothing was decoded, so no bitmap is shared onward.
        assertNull(CropActivity.sharedBitmap);
        assertEquals(crop.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesAJpegThatTheShareScreenShows() {
        ShareActivity share = share();
        File[] saved = folder.listFiles();
        // A single save writes a single file, whose path the editor also records.
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), BeautyActivity.savedImagePath);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.main_share_image)).getDrawable()).getBitmap();
        // The share screen shows the editor's cached bitmap itself, not a decode of the file, so
        // the sizes are compared to tie what is shown to what was saved.
        assertSame(BeautyActivity.cachedBitmap, shown);
        assertEquals(shown.getWidth(), jpeg.getWidth());
        assertEquals(shown.getHeight(), jpeg.getHeight());
    }

    @Test
    public void shareToAbsentAppsToastsMoreOffersAChooserHomeAndBackGoHome() {
        ShareActivity share = share();
        // With activity checking on, starting an intent that nothing handles throws, so each share
        // button takes its not-installed path and toasts.
        shadowOf(share.getApplication()).checkActivities(true);
        int[] ids = {R.id.ivFacebook, R.id.ivInsta, R.id.ivTwitter, R.id.ivWhatsapp};
        String[] names = {"Facebook", "Instagram", "Twitter", "WhatsApp"};
        for (int i = 0; i < ids.length; i++) {
            click(share, ids[i]);
            assertEquals(names[i] + " doesn't installed", ShadowToast.getTextOfLatestToast());
        }
        // Checking is turned off again so the chooser below starts even with no app to resolve it.
        shadowOf(share.getApplication()).checkActivities(false);

        click(share, R.id.ivMore);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream extra carries the saved picture.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Both the home button and back lead to a new home screen.
        click(share, R.id.icHome);
        next(share, SelectBeautyImage.class);
        share.onBackPressed();
        next(share, SelectBeautyImage.class);
    }

    @Test
    public void exitDialogCancelStaysNoGoesHomeYesSavesAndGoesHome() {
        BeautyActivity editor = editor();
        // Back opens the exit dialog; answer then presses one of its buttons.
        editor.onBackPressed();
        // Negative cancels: the dialog closes and the editor stays open.
        AlertDialog dialog = answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        click(editor, R.id.beauty_button_cancel_image);
        // Neutral leaves without saving, so the folder is never created and its listing is null.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
        assertEquals(SelectBeautyImage.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertNull(folder.listFiles());

        editor = editor();
        editor.onBackPressed();
        // Positive saves and goes home, leaving exactly one file.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(SelectBeautyImage.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void yesWhenTheSaveFailsToastsAndStaysInTheEditor() throws Exception {
        BeautyActivity editor = editor();
        // A file where the pictures' folder goes, so no picture can be written.
        assertTrue(folder.createNewFile());
        editor.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A failed save keeps the editor open and shows the failure message.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.saveFailed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses a button of the latest dialog and drains the looper, returning the dialog so the
     * caller can check that it closed.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        AppRun.idle();
        return dialog;
    }
}
