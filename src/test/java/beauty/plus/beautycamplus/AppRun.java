/*
 * Test helpers that drive the app's screens under Robolectric as a user would. prepare sets up the
 * environment, then choose, cropDone and openEditor chain home to crop to editor through next,
 * which launches whatever the previous activity asked for. Each helper that touches the UI drains
 * the main looper so posted work runs before the caller checks state. facePicture writes a
 * synthetic photo, and screen renders a window for screenshots.
 */
package beauty.plus.beautycamplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import beauty.plus.beautycamplus.activity.CropActivity;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;

import com.elvalia.beautylib.BeautyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Drives the app as a user does, for the tests and the start command. */
public final class AppRun {

    private AppRun() {
    }

    /** Storage granted, background tasks run in order, and sounds known to the media player. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted up front so the app's permission checks pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTasks then run on the calling thread, so their work finishes inside the click that
        // started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source gets a default media entry, so the shadow player accepts whatever
        // sound the app loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // consumed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing or different activity fails with the intent that was actually started.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Chooses the photo on the home screen: the picker answers with its file Uri. */
    public static CropActivity choose(SelectBeautyImage home, File photo) {
        click(home, R.id.buttonSelectImage);
        // The picker never really runs: its queued intent is answered directly with the photo's
        // file Uri, which reaches the home screen's result handler.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return next(home, CropActivity.class);
    }

    /** From the launcher: chooses the photo and presses Done on the crop screen, which starts the editor. */
    public static CropActivity cropDone(File photo) {
        // A fresh home screen is built on each call.
        CropActivity crop = choose(Robolectric.buildActivity(SelectBeautyImage.class).setup().get(), photo);
        click(crop, R.id.buttonDone);
        return crop;
    }

    public static BeautyActivity openEditor(File photo) {
        return next(cropDone(photo), BeautyActivity.class);
    }

    public static void click(Activity activity, int id) {
        // performClick runs the listener at once; idle then runs what it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Moves a seek bar and lets go of it. */
    public static void slide(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // The callbacks are called by hand in the order a real drag makes them (start, change with
        // fromUser true, stop), so code that reacts only to user changes or on release still runs.
        SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /** A picture of a face: a skin-coloured oval with eyes, brows and lips on a blue ground. */
    public static File facePicture(File file, boolean face) throws IOException {
        // The picture is 480x640 portrait. The oval spans x 120 to 360 and y 140 to 480, the eyes
        // lie at y 260 to 285 and the brows at 235 to 243. The lips centre on (240, 400), and six
        // dots alternate between y 330 and 370.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 70, 160));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With face false the file holds only the blue ground, a picture with no face in it.
        if (face) {
            paint.setColor(Color.rgb(224, 172, 140));
            canvas.drawOval(120, 140, 360, 480, paint);
            paint.setColor(Color.rgb(60, 40, 30));
            canvas.drawOval(170, 260, 220, 285, paint);
            canvas.drawOval(260, 260, 310, 285, paint);
            canvas.drawRect(165, 235, 225, 243, paint);
            canvas.drawRect(255, 235, 315, 243, paint);
            paint.setColor(Color.rgb(190, 80, 90));
            canvas.drawOval(200, 385, 280, 415, paint);
            paint.setColor(Color.rgb(150, 100, 80));
            for (int i = 0; i < 6; i++) {
                canvas.drawCircle(160 + i * 30, 330 + (i % 2) * 40, 4, paint);
            }
        }
        // Missing parent folders are created so any path under storage can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // At JPEG quality 95, colours stay near the drawn ones but not exact, so checks on
            // them must be loose.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** What the activity's window shows, as a bitmap. */
    public static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be set up first; a
        // zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
