package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.facebook.ads.InterstitialAd;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import unnamed.BeautyState;
import unnamed.ColorPicker;

public class BeautyActivity extends AppCompatActivity {

    public static enum BeautyMode {
        NONE, AUTO, FILTER,
        SKIN, ACNE, SLIM,
        EYEBAG, ENLARGE,
        BRIGHTEN, APPLY, CANCEL,
        LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }

    public static String LOG_TAG;

    int defaultFilterIndex = 1;
    int acnePanel = 3;
    SeekBar colorSeekBar;
    Activity activity = this;
    int faceIndex;
    RecyclerView colorRecyclerView;
    TextView hintText;
    TextView statusText;
    private TextView titleText;
    TextView autoButtonText;
    ViewGroup topContainer;
    ViewGroup bottomContainer;
    View autoManualContainer;
    View blushView;
    View baseView;
    View filterView;
    ImageView applyButton;
    ImageView cancelAutoButton;
    ImageView applyAutoButton;
    private ImageView lipButton;
    private ImageView blushButton;
    private ImageView baseButton;
    private ImageView blushStyle3View;
    private ImageView eyeColorButton;
    private ImageView blushButton2;
    private ImageView baseButton2;
    private ImageView brightenButton;
    private ImageView acneButton;
    private ImageView acneImage;
    private ImageView acneButton2;
    private ImageView acneButton3;
    private ImageView landmarkButton;
    private ImageView teethButton;
    View acneHelpView;
    View landmarkView;
    BeautyCanvasView beautyView;
    ImageView beforeImage;
    ImageView undoButton;
    SeekBar acneSeekBar2;
    LinearLayout bottomPanel;
    TextView skinLabel;
    TextView acneLabel;
    TextView eyeBagLabel;
    Switch mouthSwitch;
    Bitmap sourceBitmap;
    BeautyState adapter;
    ColorPicker colorPicker;
    int effectIndex;
    SeekBar skinSeekBar;
    SeekBar acneSeekBar;
    EffectFragment effectFragment;
    View compareView;
    TextView applyLabel;
    /**
     * Both modes start as NONE, which no case in the release handler acts on.
     */
    BeautyMode currentMode = BeautyMode.NONE;
    BeautyMode previousMode = BeautyMode.NONE;
    ProgressDialog progressDialog;

    private ImageView applyColorButton;
    private ImageView compareImage;
    private ImageView cancelButton;

    SkinSmoothTask asyncTask;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    LinearLayout blushPanel;
    ProgressDialog faceDetectDialog;
    ProgressDialog acneDialog;
    ProgressDialog saveDialog;
    AlertDialog alertDialog;
    ViewFlipper viewFlipper;

    ProgressDialog loadingDialog;
    int[] faceLandmarks;
    int[] faceRect;
    /**
     * Field initializers run in declaration order, so defaultFilterIndex is already 1 here and
     * faceCount starts at 1.
     */
    int faceCount = defaultFilterIndex;
    boolean isAcneDetecting = false;
    boolean dirty = false;
    boolean isBeautyDetecting = false;
    boolean autoEnabled = true;
    boolean isFaceDetecting = true;
    boolean isAcneEnabled = true;
    boolean isSmoothDetecting = false;
    History acneTask;
    int brightenValue;
    int acneLevel = 0;
    int canvasWidth = 0;
    boolean isDirty = false;
    boolean maskReady = false;
    boolean isFirstTime = false;

    private RectF clipRectF;
    private Bitmap backupBitmap;
    private InterstitialAd interstitialAd;
    /**
     * Being static, this bitmap is shared by every instance of the activity and outlives a
     * recreated activity within the same process.
     */
    public static Bitmap cachedBitmap;
    public static String PREFS_NAME;
    private boolean isComparing;
    boolean isEditing = false;
    Context context = this;


    /**
     * These keys must match the ones read on restore exactly, spelling included. beautyView is
     * dereferenced here, so it has to exist by the time state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putIntArray("faceLandmarks", faceLandmarks);
        savedInstanceState.putIntArray("faceRect", faceRect);
        savedInstanceState.putBoolean("isFaceDetecting", isFaceDetecting);
        savedInstanceState.putBoolean("isAcneDetecting", isAcneDetecting);
        savedInstanceState.putBoolean("isSmoothDetecting", isSmoothDetecting);
        savedInstanceState.putBoolean("isBeautyDetecting", isBeautyDetecting);
        savedInstanceState.putInt("selectedFilterIndex", selectedFilterIndex);
        savedInstanceState.putBoolean("isDrawedLeft", beautyView.state.drawnLeft);
        savedInstanceState.putBoolean("isDrawedRgiht", beautyView.state.drawnRight);
        savedInstanceState.putInt("savedFilterIndex", beautyView.state.savedFilterIndex);
        savedInstanceState.putBoolean("isFirstTime", beautyView.isFirstTouch);
    }

    AcneTask acneAsyncTask;
    int selectedFilterIndex;

    int blushPosition;
    int blushIndex;
    int colorIndex;

    /**
     * One listener serves every bar. The landmark value is stored apart from the general value so
     * resizing the landmark brush never changes the strength used by the other modes.
     */
    SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        int generalProgress;
        int landmarkProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The value is stored before the switch, so the release handler reads whichever value
            // the current mode last set.
            if (currentMode.equals(BeautyMode.LANDMARK)) {
                landmarkProgress = progress;
            } else {
                generalProgress = progress;
            }
            // Only LANDMARK reacts while the thumb is dragged. Every other mode acts once, on
            // release.
            switch (currentMode) {
                case LANDMARK:
                    // The landmark brush scales with the eye height, and float division keeps
                    // fractional steps. With an eye height of 40 and progress 50, the radius is 40
                    // * (1 + 2) = 120. Progress 0 gives exactly the eye height.
                    beautyView.brushRadius = (int) (beautyView.eyeRect.height() * (1.0f + landmarkProgress / 25.0f));
                    beautyView.invalidate();
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Toast toast;
            // While face detection is still running, every bar is reset to 0 and the detection
            // dialog is shown. Nothing is applied in any mode, NONE included. isFaceDetecting
            // starts true, so this holds until detection reports back.
            if (isFaceDetecting && autoEnabled) {

                skinSeekBar.setProgress(0);
                acneSeekBar2.setProgress(0);
                acneSeekBar.setProgress(0);

                faceDetectDialog.show();

                return;

            }
            // NONE, APPLY and CANCEL have no case, so releasing a bar in those modes does nothing.
            // FILTER is listed but also does nothing here.
            switch (currentMode) {
                case AUTO:
                    // A false autoEnabled means detection failed. The toast is centred, with its
                    // default offsets halved, and no effect is applied.
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    // The strength is recorded before the busy check, so it is kept even when the
                    // work is deferred.
                    beautyView.radiusScale = generalProgress;
                    // While the auto-beauty mask is still being computed, only the pending flag is
                    // set and the dialog is shown. No blending happens on this path.
                    if (isBeautyDetecting) {
                        maskReady = true;
                        saveDialog.show();
                        return;
                    }
                    beautyView.getAutoBeautyBitmapFromBuffer();
                    // Show the progress dialog briefly while the effect is redrawn
                    saveDialog.show();
                    // The dismiss is posted with runOnUiThread, so it cannot run until this
                    // handler returns. The dialog therefore stays up for at least 250 ms and also
                    // through the blending done below on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(250);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveDialog.dismiss();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    if (dirty) {
                        beautyView.blendLayers();
                        beautyView.restoreEffect();
                        beautyView.invalidate();
                    } else {

                        beautyView.blendLayers();
                        beautyView.restoreEffect();
                        beautyView.invalidate();
                    }
                    break;
                case FILTER:
                    break;

                case SKIN:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // Same deferral as AUTO: isFirstTime is set and the dialog is shown, but
                    // nothing is applied while smoothing detection runs.
                    if (isSmoothDetecting) {
                        isFirstTime = true;
                        progressDialog.show();
                        return;
                    }
                    beautyView.getSkinBitmapFromBuffer();
                    progressDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(250);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    beautyView.applySkinSmooth();
                    beautyView.restoreEffect();
                    beautyView.invalidate();
                    break;
                case ACNE:
                    if (beautyView.strokeEditing) {
                        // Editing a stroke only resizes the brush and returns before the detection
                        // checks. Integer halving comes first, then division by the float scale:
                        // progress 40 gives 10 + 20 = 30, and with minScale 0.5 the width is 60.
                        beautyView.strokeWidth = (int) (((10 + generalProgress / 2) / beautyView.minScale));
                        return;
                    }
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // While acne detection runs, only isDirty is set and the dialog is shown.
                    if (isAcneDetecting) {
                        isDirty = true;
                        loadingDialog.show();
                        return;
                    }
                    // The acne bitmap is fetched only when it is missing or has been recycled.
                    // Otherwise the existing one is reused.
                    if (beautyView.acneBitmap == null || beautyView.acneBitmap.isRecycled()) {
                        beautyView.getAcneBitmapFromBuffer();
                    }
                    loadingDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(250);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    beautyView.redrawLayers();
                    beautyView.restoreEffect();
                    beautyView.invalidate();
                    break;
                case SLIM:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // Preparation runs only while the ready flag is false. The same pattern guards
                    // the eye, contour, skin, lip, blush, base, lens and teeth steps below.
                    if (!beautyView.landmarkReady) {
                        beautyView.prepareFaceMask();
                    }
                    // Slimming is applied only for nonzero progress and when both parts of the
                    // face mask are present. SlimTask is started either way.
                    if (generalProgress != 0 && beautyView.faceMask.getFirst() != null && beautyView.faceMask.getSecond() != null) {
                        beautyView.applySlim(beautyView.faceMask, generalProgress);
                    }
                    // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queueing on
                    // AsyncTask's default serial executor.
                    new SlimTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case EYEBAG:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.eyeReady) {
                        beautyView.prepareEyes();
                    }
                    new EyeBagTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case ENLARGE:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.boundsReady) {
                        beautyView.prepareContours();
                    }
                    new EnlargeTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case LANDMARK:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.brushRadius = (int) (beautyView.eyeRect.height() * (1.0f + landmarkProgress / 25.0f));

                    // Returning to LANDMARK from EYECOLOR rebuilds the lens bitmaps and reruns the
                    // eye color task with the new brush radius.
                    if (previousMode.equals(BeautyMode.EYECOLOR)) {
                        beautyView.initLensBitmaps();
                        new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case BRIGHTEN:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.skinReady) {
                        beautyView.prepareSkin();
                    }
                    new BrightenTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case LIP:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.lipReady) {
                        beautyView.prepareLips();
                    }
                    new LipTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case BLUSH:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.blushReady) {
                        beautyView.prepareBlush(1);
                    }
                    new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case BASE:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.baseReady) {
                        beautyView.prepareBase();
                    }
                    new BaseTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case EYECOLOR:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.hasLensMask) {
                        beautyView.initLensBitmaps();
                    }
                    new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case TEETH:
                    if (!autoEnabled) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    if (!beautyView.teethReady) {
                        beautyView.prepareTeeth();
                    }
                    new TeethTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }

        }
    };


    /**
     * The constructor takes x and y before radius, which differs from the field order. Callers
     * must pass arguments in the constructor's order.
     */
    class Region {
        int radius;
        int x;
        int y;
        int anchorX;
        int anchorY;
        int area;
        int borderColor;

        Region(int x, int y, int radius, int anchorX, int anchorY, int area, int borderColor) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.area = area;
            this.borderColor = borderColor;
        }
    }

}
