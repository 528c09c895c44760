/*
 * Runs a face-retouching editor. onCreate takes the bitmap left in CropActivity.sharedBitmap and
 * wraps it in the inner BeautyCanvasView. detectFaces reads an int array from BeautyJNI in groups
 * of four, picks the largest rectangle, and fills the view's landmark lists and cropRect from the
 * matching landmark array. startBeautyTasks then queues AutoBeautyTask, SkinSmoothTask and
 * AcneRemovalTask, which write face-area layers to temp files; the is...Detecting and ...Pending
 * flags let a slider release that arrives early wait for those results. Tool buttons in
 * myClickHandler set currentMode, and the shared seek bar listener starts a task on release that
 * draws onto the view's workCanvas (baseBitmap); restoreEffect copies that into workBitmap with
 * the selected filter, and onDraw shows workBitmap through viewMatrix. Apply and cancel go through
 * applyTool or cancelTool, and saving captures the view, trims transparent edges, writes a JPEG
 * and leaves for ShareActivity or the image picker.
 */
package com.elvalia.beautylib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.ShareImage.ShareActivity;
import beauty.plus.beautycamplus.activity.CropActivity;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.AdIds;
import unnamed.AppData;
import unnamed.BeautyFilters;
import unnamed.BeautyState;
import unnamed.FaceFeature;
import unnamed.FaceMask;
import unnamed.FaceResult;
import unnamed.Palette;
import unnamed.ParticleEmitter;
import unnamed.ParticleScaleEffect;

public class BeautyActivity extends AppCompatActivity {

    /**
     * LANDMARK is a temporary mode entered from EYECOLOR, LIP or TEETH, with previousMode
     * recording which one. APPLY and CANCEL mark how the last tool was closed.
     * currentMode chooses which cancel button back press triggers: AUTO uses the auto cancel
     * button, and every other mode uses the plain cancel button.
     */
    public enum BeautyMode {
        NONE, AUTO, FILTER,
        SKIN, ACNE, SLIM,
        EYEBAG, ENLARGE,
        BRIGHTEN, APPLY, CANCEL,
        LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }

    /**
     * Passed as the second argument of the first native call in detectFaces; nothing in this class
     * assigns it.
     */
    public static String LOG_TAG;

    /**
     * setViewMode compares against this value and acneViewMode: 1 shows the plain intensity slider
     * row, 3 shows the acne auto/manual row with its own slider.
     */
    int defaultViewMode = 1;
    int acneViewMode = 3;
    SeekBar colorSeekBar;
    /**
     * Field initializers run while the instance is being built, so this and context both refer to
     * the activity itself; they are used as the context for dialogs and toasts.
     */
    Activity activity = this;
    int canvasWidth;
    /**
     * The list that shows lip, eye, blush or base colours; its adapter is swapped each time one of
     * those panels opens.
     */
    RecyclerView colorRecyclerView;
    TextView landmarkEditButton;
    TextView statusText;
    TextView titleText;
    TextView autoButtonText;
    ViewGroup topContainer;
    ViewGroup bottomContainer;
    View autoManualContainer;
    View blushView;
    View seekBarContainer;
    View filterView;
    private ImageView applyButton;
    private ImageView cancelAutoButton;
    private ImageView applyAutoButton;
    private ImageView lipButton;
    private ImageView blushButton;
    private ImageView baseButton;
    ImageView blushStyle3View;
    private ImageView eyeColorButton;
    private ImageView blushButton2;
    private ImageView baseButton2;
    private ImageView brightenButton;
    private ImageView acneButton;
    ImageView acneImage;
    private ImageView acneButton2;
    private ImageView acneButton3;
    private ImageView landmarkButton;
    private ImageView teethButton;
    View acneHelpView;
    View landmarkView;
    /**
     * Created in onCreate before any state is restored, because the restore block writes into its
     * state and isFirstTouch fields.
     */
    BeautyCanvasView beautyView;
    ImageView beforeImage;
    ImageView undoButton;
    LinearLayout mouthToggleContainer;
    TextView skinLabel;
    TextView eyeBagLabel;
    Switch mouthSwitch;
    /**
     * Set in onCreate from CropActivity.sharedBitmap and not changed afterwards; the view's three
     * working bitmaps are copies of it, onDraw shows it directly while compare is held after apply
     * or cancel, and reset redraws every working bitmap from it.
     */
    Bitmap sourceBitmap;
    /**
     * The colour adapter for whichever colour panel is open; setupLipColors, setupEyeColors,
     * setupBlushColors and setupBaseColors each replace it with a new BeautyState.
     */
    BeautyState adapter;
    /**
     * Built once in setupColorPicker from the first 33 Palette colours; selecting an entry only
     * stores selectedFilterIndex.
     */
    BeautyState filterAdapter;
    int canvasHeight;
    SeekBar acneSeekBar;
    EffectFragment effectFragment;
    View compareView;
    private TextView resetButton;
    /**
     * Chooses what the seek bar release, the apply and cancel buttons and the view's touch
     * handling do. APPLY and CANCEL are set after a tool closes, and onDraw checks them for the
     * compare view.
     */
    BeautyMode currentMode = BeautyMode.NONE;
    /**
     * Records EYECOLOR, LIP or TEETH when the landmark editor opens, so applyTool and cancelTool
     * know which panel to return to and which landmark lists to keep or restore.
     */
    BeautyMode previousMode = BeautyMode.NONE;
    /**
     * Shown while skin smoothing is pending; SkinSmoothTask.onPostExecute dismisses it, or the
     * short helper thread does when the result is already on disk.
     */
    ProgressDialog progressDialog;

    private ImageView applyColorButton;
    private ImageView compareImage;
    private ImageView cancelButton;

    /**
     * The latest SkinSmoothTask; updateSmooth cancels it while isSmoothDetecting is true and
     * stores the replacement here.
     */
    SkinSmoothTask asyncTask;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    LinearLayout blushPanel;
    /**
     * Shown when a slider is released before detection finished; startBeautyTasks dismisses it.
     */
    ProgressDialog faceDetectDialog;
    /**
     * Shared by every tool task (slim, lip, teeth, eyes, brighten, blush, base colour); each shows
     * it in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog waitDialog;
    /**
     * Shown while an auto beauty result is pending; AutoBeautyTask.finishTask dismisses it.
     */
    ProgressDialog beautifyDialog;
    AlertDialog alertDialog;
    ViewFlipper viewFlipper;

    /**
     * Shown while the acne layer is pending; AcneRemovalTask.finishTask dismisses it.
     */
    ProgressDialog loadingDialog;
    /**
     * Saved and restored across recreation, but detectFaces replaces it with the array of the
     * chosen face on every run.
     */
    int[] faceLandmarks;
    /**
     * Four ints, left, top, right and bottom of the chosen face, clamped in detectFaces; saved and
     * restored with the landmarks.
     */
    int[] faceRect;
    /**
     * Field initializers run in declaration order, so defaultViewMode is already 1 here and
     * viewMode starts at 1.
     */
    int viewMode = defaultViewMode;
    /**
     * True from AcneRemovalTask.onPreExecute until its finishTask; while set, an acne slider
     * release only marks acnePending.
     */
    boolean isAcneDetecting = false;
    /**
     * Set after the first pending auto result plays the particle animation; applyTool and
     * cancelTool clear it when AUTO closes, so it can play again next time.
     */
    boolean introAnimationPlayed = false;
    /**
     * True while AutoBeautyTask runs; while set, an auto release marks autoBeautyPending and
     * applying AUTO is ignored.
     */
    boolean isBeautyDetecting = false;
    /**
     * Starts true so that a release during detection shows the wait dialog rather than the failure
     * toast; startBeautyTasks sets it false when no face was found, and every tool then only shows
     * that toast.
     */
    boolean faceDetected = true;
    /**
     * Starts true and is set true again by detectFaces; startBeautyTasks clears it only when a
     * face was found. The colour lists and mouth switch do not start tasks while it is set.
     */
    boolean isFaceDetecting = true;
    /**
     * True while SkinSmoothTask runs; a skin release during that time only marks
     * skinSmoothPending.
     */
    boolean isSmoothDetecting = false;
    /**
     * Index into BeautyFilters.lipColors that LipColorTask reads; set by the lip colour list and
     * restored as the selection when the panel reopens.
     */
    int lipColorIndex;
    int acneLevel = 0;
    /**
     * Set by an acne release during detection; AcneRemovalTask.finishTask then draws the layer and
     * clears it.
     */
    boolean acnePending = false;
    /**
     * Set by an auto release during AutoBeautyTask; its finishTask loads and blends the result if
     * beautifyDialog is still showing, then clears it.
     */
    boolean autoBeautyPending = false;
    /**
     * Set by a skin release during SkinSmoothTask; its onPostExecute loads and applies the layers,
     * then clears it.
     */
    boolean skinSmoothPending = false;

    /**
     * Assigned inside drawMagnifier when the zoom rectangle spills past the top, right or bottom
     * of the image.
     */
    private RectF clipRectF;
    /**
     * Holds the captured and trimmed view bitmap while saveAndExit writes it.
     */
    private Bitmap backupBitmap;
    /**
     * Created in prepareAd, loaded by loadAd, shown by showAd after saving and destroyed in
     * onDestroy.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holds the captured and trimmed image after applyAndShare; as a static field it stays
     * reachable after this activity finishes.
     */
    public static Bitmap cachedBitmap;
    public static String savedImagePath;
    /**
     * Set true by both save methods; the canvas view has its own isComparing field, which is the
     * one onDraw reads.
     */
    private boolean isComparing;
    /**
     * True after a tool is applied and false after one is cancelled.
     */
    boolean isEditing = false;
    Context context = this;


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // A null array is stored as null, and getIntArray gives null back on restore.
        savedInstanceState.putIntArray("faceLandmarks", faceLandmarks);
        savedInstanceState.putIntArray("faceRect", faceRect);
        savedInstanceState.putBoolean("isFaceDetecting", isFaceDetecting);
        savedInstanceState.putBoolean("isAcneDetecting", isAcneDetecting);
        savedInstanceState.putBoolean("isSmoothDetecting", isSmoothDetecting);
        savedInstanceState.putBoolean("isBeautyDetecting", isBeautyDetecting);
        // The filter chosen in the panel and the filter last committed are kept apart: cancel
        // copies state.filterIndex back into selectedFilterIndex, and apply copies the other way.
        savedInstanceState.putInt("selectedFilterIndex", selectedFilterIndex);
        // The magnifier side lives in the view's EditState, so it is carried across recreation
        // here.
        savedInstanceState.putBoolean("isDrawedLeft", beautyView.state.magnifierOnLeft);
        savedInstanceState.putBoolean("isDrawedRgiht", beautyView.state.magnifierOnRight);
        savedInstanceState.putInt("savedFilterIndex", beautyView.state.filterIndex);
        // isFirstTouch decides whether initLensBitmaps asks the native side for the eye centres
        // again, so restoring it keeps centres from being recomputed after recreation.
        savedInstanceState.putBoolean("isFirstTime", beautyView.isFirstTouch);
    }

    LipColorTask lipColorTask;
    int selectedFilterIndex;

    /**
     * Index into BeautyFilters.blushColors read by BlushTask; it must stay inside that array.
     */
    int blushPosition;
    /**
     * Index into BeautyFilters.lensColors read by EyeColorTask; set by the eye colour list.
     */
    int eyeColorIndex;
    int colorIndex;

    /**
     * A single listener serves all four seek bars. Dragging only records the value; all work
     * happens in onStopTrackingTouch, so no background task starts until the finger lifts.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // generalProgress holds the value for every mode except LANDMARK and landmarkProgress
        // holds the iris size, so resizing the iris does not change a tool's intensity. The bar
        // that moved is not recorded, only the mode.
        int generalProgress;
        int landmarkProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Whichever bar fired, the value goes into one of the two fields chosen by
            // currentMode, so a programmatic setProgress call also lands here.
            if (currentMode.equals(BeautyMode.LANDMARK)) {
                landmarkProgress = progress;
            } else {
                generalProgress = progress;
            }
            switch (currentMode) {
                case LANDMARK:
                    // brushRadius runs from eyeRect.height() at progress 0 to twice that at the
                    // bars' maximum of 25. Example: height 40 and progress 12 give 40 × 1.48 =
                    // 59.2, stored as 59. eyeRect comes from initLensBitmaps and has to exist
                    // before this runs.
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
            // isFaceDetecting with faceDetected still at its starting true value means detection
            // has not finished. The bars go back to 0 and the detect dialog appears until
            // startBeautyTasks dismisses it.
            if (isFaceDetecting && faceDetected) {

                // Each setProgress call re-enters onProgressChanged, so generalProgress (or
                // landmarkProgress in LANDMARK mode) is back at 0 afterwards. colorSeekBar is not
                // reset here.
                autoSeekBar.setProgress(0);
                intensitySeekBar.setProgress(0);
                acneSeekBar.setProgress(0);

                faceDetectDialog.show();

                return;

            }
            switch (currentMode) {
                case AUTO:
                    // A false faceDetected means detection failed. The toast is centred, with its
                    // default offsets halved, and no effect is applied.
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    // radiusScale is the shared 0 to 25 intensity that every task and applyTool
                    // read; it is written before the pending check, so a deferred result also uses
                    // the value just released.
                    beautyView.radiusScale = generalProgress;
                    // While AutoBeautyTask still runs, its finishTask does the loading and
                    // blending, and only if beautifyDialog is still up when it finishes.
                    if (isBeautyDetecting) {
                        autoBeautyPending = true;
                        beautifyDialog.show();
                        return;
                    }
                    // Reads dtlSmth.tmp and dstSmth.tmp into two new RGB_565 bitmaps sized by
                    // cropRect.
                    beautyView.getAutoBeautyBitmapFromBuffer();
                    // Show the progress dialog briefly while the effect is redrawn
                    beautifyDialog.show();
                    // This thread only dismisses the dialog after 250 ms; the blending below runs
                    // at once on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(250);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        beautifyDialog.dismiss();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Both branches run the same three calls, so introAnimationPlayed does not
                    // change what is drawn here.
                    if (introAnimationPlayed) {
                        // blendLayers draws the smooth and detail layers over whatever baseBitmap
                        // holds, restoreEffect copies baseBitmap into workBitmap with the filter,
                        // and invalidate shows it.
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
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // Same deferral as AUTO: skinSmoothPending is set and the dialog is shown, but
                    // nothing is applied while smoothing detection runs.
                    if (isSmoothDetecting) {
                        skinSmoothPending = true;
                        progressDialog.show();
                        return;
                    }
                    // Reads dtlSkin.tmp and dstSkin.tmp, allocating a bitmap only when the current
                    // one is missing or recycled.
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
                    // applySkinSmooth starts again from the view's sourceBitmap, so moving the bar
                    // back down lowers the smoothing instead of adding to it.
                    beautyView.applySkinSmooth();
                    beautyView.restoreEffect();
                    beautyView.invalidate();
                    break;
                case ACNE:
                    // In manual acne mode the bar sets the brush radius in image pixels instead.
                    // Example: progress 15 and minScale 0.5 give (10 + 7) / 0.5 = 34; the integer
                    // division 15 / 2 drops the odd half.
                    if (beautyView.manualAcneMode) {
                        beautyView.strokeWidth = (int) (((10 + generalProgress / 2) / beautyView.minScale));
                        return;
                    }
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    // Auto acne strength; redrawLayers passes it to blendDetail.
                    beautyView.radiusScale = generalProgress;
                    // While acne detection runs, only acnePending is set and the dialog is shown.
                    if (isAcneDetecting) {
                        acnePending = true;
                        loadingDialog.show();
                        return;
                    }
                    // AcneRemovalTask recycles its bitmap right after writing detail.tmp, so the
                    // layer is read back from the file when none is held.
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
                    // redrawLayers draws the acne detail over displayBitmap, adds any manual
                    // patches, and writes the result back into displayBitmap and originalBitmap.
                    beautyView.redrawLayers();
                    beautyView.restoreEffect();
                    beautyView.invalidate();
                    break;
                case SLIM:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareFaceMask builds the face mask's anchors and segments from the cheek
                    // landmarks; resetPaths clears landmarkReady after an apply so it is rebuilt
                    // from the committed image.
                    if (!beautyView.landmarkReady) {
                        beautyView.prepareFaceMask();
                    }
                    // At progress 0 the four moving segments are not updated, so SlimTask applies
                    // the mask as the last call left it.
                    if (generalProgress != 0 && beautyView.faceMask.getAnchors() != null && beautyView.faceMask.getSegments() != null) {
                        // applySlim moves the inner cheek points toward each other by an amount
                        // that grows with progress and writes the moved edges into the mask.
                        beautyView.applySlim(beautyView.faceMask, generalProgress);
                    }
                    // SlimTask goes to the thread-pool executor, unlike the start-up tasks, which
                    // use the serial one.
                    new SlimTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case EYEBAG:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareEyes builds the eye paths, their bounds and the eye region bitmaps
                    // that EyeBagTask draws.
                    if (!beautyView.eyeReady) {
                        beautyView.prepareEyes();
                    }
                    new EyeBagTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case ENLARGE:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareContours computes the two enlarge rectangles from the eye and contour
                    // landmarks.
                    if (!beautyView.boundsReady) {
                        beautyView.prepareContours();
                    }
                    new EyeEffectTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case LANDMARK:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    // Same formula as in onProgressChanged, so the iris size matches the value the
                    // bar showed when released.
                    beautyView.brushRadius = (int) (beautyView.eyeRect.height() * (1.0f + landmarkProgress / 25.0f));

                    // Only an eye-colour landmark edit reruns its tool on release; in lip or teeth
                    // landmark mode the release just resizes brushRadius.
                    if (previousMode.equals(BeautyMode.EYECOLOR)) {
                        // Rebuilds the eye rectangles and lens bitmaps from the moved landmarks
                        // and centres before EyeColorTask draws them.
                        beautyView.initLensBitmaps();
                        new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case BRIGHTEN:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareSkin builds the two eye-area paths and bounds that BrightenTask
                    // fills.
                    if (!beautyView.skinReady) {
                        beautyView.prepareSkin();
                    }
                    new BrightenTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case LIP:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareLip builds the lip outline, the inner mouth contour and the mask
                    // bitmap LipColorTask draws into; without lip landmarks it builds nothing and
                    // LipColorTask draws nothing.
                    if (!beautyView.lipMaskReady) {
                        beautyView.prepareLip();
                    }
                    new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case BLUSH:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // Without a blush mask yet, style 1 is built; the style buttons rebuild it for
                    // styles 2 to 4.
                    if (!beautyView.hasBlushMask) {
                        beautyView.buildMaskBitmaps(1);
                    }
                    new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case BASE:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // initBrushMask builds the face oval, the eye and mouth cut-outs and the
                    // corner triangles used by ColorEffectTask.
                    if (!beautyView.hasBaseMask) {
                        beautyView.initBrushMask();
                    }
                    new ColorEffectTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case EYECOLOR:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // initLensBitmaps builds the eye rectangles, the lens and mask bitmaps and the
                    // tinting pixel array.
                    if (!beautyView.hasLensMask) {
                        beautyView.initLensBitmaps();
                    }
                    new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case TEETH:
                    if (!faceDetected) {
                        toast = Toast.makeText(context, beauty.plus.beautycamplus.R.string.detectFailed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                        return;
                    }
                    beautyView.radiusScale = generalProgress;
                    // prepareTeeth builds teethBitmap from the inner mouth landmarks; TeethTask
                    // draws nothing until teethPaint exists.
                    if (!beautyView.hasTeethMask) {
                        beautyView.prepareTeeth();
                    }
                    new TeethTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }

        }
    };

    ViewGroup mainContainer;
    View effectFragmentContainer;
    private ImageView cancelColorButton;
    private ImageView slimButton;
    private ImageView eyeBagButton;
    private ImageView enlargeButton;
    private ImageView skinButton;
    ImageView blushStyle1View;
    ImageView blushStyle2View;
    ImageView blushStyle4View;
    TextView customEditLabel;

    SeekBar autoSeekBar;
    View footerView;
    View toolbarView;
    Animation slideDownAnimation;
    Animation slideUpAnimation;
    ViewGroup mainLayout;
    /**
     * Read by LipColorTask: when true the inner mouth contour is cleared from the lip colour so
     * the teeth stay uncoloured.
     */
    boolean isMouthOpen = true;
    /**
     * Filled in onCreate from the default display.
     */
    int screenHeight = 0;

    int screenWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView adds content, so the order of
        // these first lines matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);

        // prepareAd creates the interstitial and its listener; loadAd then starts loading unless
        // an ad is already loaded.
        prepareAd();
        loadAd();

        WindowManager windowManager = getWindowManager();
        // All five dialogs are built before detectFaces runs, because startBeautyTasks reads
        // faceDetectDialog on that same call.
        faceDetectDialog = new ProgressDialog(BeautyActivity.this);
        faceDetectDialog.setMessage(getString(R.string.detectFace));
        faceDetectDialog.setCancelable(false);
        waitDialog = new ProgressDialog(BeautyActivity.this);
        waitDialog.setMessage(getString(R.string.pleaseWait));
        waitDialog.setCancelable(false);
        loadingDialog = new ProgressDialog(BeautyActivity.this);
        loadingDialog.setMessage(getString(R.string.detectAcne));
        loadingDialog.setCancelable(false);
        beautifyDialog = new ProgressDialog(BeautyActivity.this);
        beautifyDialog.setMessage(getString(R.string.beautifyFace));
        beautifyDialog.setCancelable(false);
        progressDialog = new ProgressDialog(BeautyActivity.this);
        progressDialog.setMessage(getString(R.string.smoothingFace));
        progressDialog.setCancelable(false);
        // The crop screen leaves the image in a static field; a null here means nothing was
        // passed, and the activity ends before any view is built.
        sourceBitmap = CropActivity.sharedBitmap;

        if (sourceBitmap == null) {
            final Toast toast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }
        // The background tasks write their temp files into this folder, so it has to exist first.
        new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)).mkdirs();

        // The view must exist before the restore block, because that block writes straight into
        // beautyView.state and beautyView.isFirstTouch.
        beautyView = new BeautyCanvasView(this);

        // On recreation the flags and filter indices come back from the bundle, and detectFaces is
        // told to skip its first native call; the restored faceLandmarks and faceRect are replaced
        // again inside detectFaces.
        if (savedInstanceState != null) {//restoring saved state
            faceLandmarks = savedInstanceState.getIntArray("faceLandmarks");
            faceRect = savedInstanceState.getIntArray("faceRect");
            isFaceDetecting = savedInstanceState.getBoolean("isFaceDetecting");
            isAcneDetecting = savedInstanceState.getBoolean("isAcneDetecting");
            isSmoothDetecting = savedInstanceState.getBoolean("isSmoothDetecting");
            isBeautyDetecting = savedInstanceState.getBoolean("isBeautyDetecting");
            selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");
            beautyView.state.magnifierOnLeft = savedInstanceState.getBoolean("isDrawedLeft");
            beautyView.state.magnifierOnRight = savedInstanceState.getBoolean("isDrawedRgiht");
            beautyView.state.filterIndex = savedInstanceState.getInt("savedFilterIndex");
            beautyView.isFirstTouch = savedInstanceState.getBoolean("isFirstTime");
            // detectFaces runs on the UI thread before the layout lookups below, so it may touch
            // only the view and the dialogs created above.
            detectFaces(beautyView, true);
        } else {//first time
            detectFaces(beautyView, false);
        }

        // Display.getSize exists from API level 13; older releases use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }


        mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
        // Both the switch and the click handler for the same id update the label and isMouthOpen;
        // only this listener also reruns the lip colour.
        mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both branches differ only in the label and the flag. While face detection is
                // still running (isFaceDetecting starts true), only the flag is recorded; once it
                // is done, every toggle prepares blush at most once and then starts a fresh
                // LipColorTask.
                if (mouthSwitch.isChecked()) {
                    statusText.setText(R.string.mouth_open);
                    isMouthOpen = true;
                    if (!isFaceDetecting) {
                        if (!beautyView.lipMaskReady) {
                            beautyView.prepareLip();
                        }
                        new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    statusText.setText(R.string.mouth_closed);
                    isMouthOpen = false;
                    if (!isFaceDetecting) {
                        if (!beautyView.lipMaskReady) {
                            beautyView.prepareLip();
                        }
                        new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });


        //for buttons
        eyeColorButton = (ImageView) findViewById(R.id.beauty_button_eyecolor);
        lipButton = (ImageView) findViewById(R.id.beauty_button_lips);

        teethButton = (ImageView) findViewById(R.id.beauty_button_teeth);

        blushButton = (ImageView) findViewById(R.id.beauty_button_blush);

        baseButton = (ImageView) findViewById(R.id.beauty_button_base);

        skinButton = (ImageView) findViewById(R.id.beauty_button_skin);

        acneButton = (ImageView) findViewById(R.id.beauty_button_acne);

        slimButton = (ImageView) findViewById(R.id.beauty_button_slim);

        eyeBagButton = (ImageView) findViewById(R.id.beauty_button_eye_bag);

        enlargeButton = (ImageView) findViewById(R.id.beauty_button_enlarge);

        brightenButton = (ImageView) findViewById(R.id.beauty_button_brighten);

        resetButton = (TextView) findViewById(R.id.beauty_button_save_reset);

        applyColorButton = (ImageView) findViewById(R.id.beauty_action_apply_color);

        applyAutoButton = (ImageView) findViewById(R.id.beauty_action_apply_auto);
        applyButton = (ImageView) findViewById(R.id.beauty_action_apply);
        cancelColorButton = (ImageView) findViewById(R.id.beauty_action_cancel_color);

        cancelAutoButton = (ImageView) findViewById(R.id.beauty_action_cancel_auto);
        cancelButton = (ImageView) findViewById(R.id.beauty_action_cancel);

        statusText = (TextView) findViewById(R.id.beauty_action_switch_text);
        // The acne row that setViewMode shows in acne mode and hides for the other tools.
        bottomBar = findViewById(R.id.beauty_custom_container);
        autoManualContainer = findViewById(R.id.beauty_auto_manual_container);
        seekBarContainer = findViewById(R.id.beauty_seekbar_container);

        slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

        //for panels
        mainContainer = (ViewGroup) findViewById(R.id.beauty_main_container);
        mainContainer.setClickable(true);
        mouthToggleContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);
        blushPanel = (LinearLayout) findViewById(R.id.beauty_blush_style_container);
        View view = findViewById(R.id.beauty_auto_filter_container);
        view.setClickable(true);
        view = findViewById(R.id.beauty_color_container);
        view.setClickable(true);

        intensityLabel = (TextView) findViewById(R.id.beauty_edit_label);
        customEditLabel = (TextView) findViewById(R.id.beauty_custom_edit_label);
        footerView = findViewById(R.id.straighten_footer);

        autoButtonText = (TextView) findViewById(R.id.beauty_panel_auto);
        manualButtonText = (TextView) findViewById(R.id.beauty_panel_manual);

        undoButton = (ImageView) findViewById(R.id.beauty_undo);

        titleText = (TextView) findViewById(R.id.beauty_action_label);

        blushStyle1View = (ImageView) findViewById(R.id.blush_style_1);
        blushStyle2View = (ImageView) findViewById(R.id.blush_style_2);
        blushStyle3View = (ImageView) findViewById(R.id.blush_style_3);
        blushStyle4View = (ImageView) findViewById(R.id.blush_style_4);

        intensitySeekBar = (SeekBar) findViewById(R.id.beauty_seekbar);
        acneSeekBar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);
        autoSeekBar = (SeekBar) findViewById(R.id.beauty_auto_seekbar);
        // All bars share one listener, so its behaviour depends on currentMode and not on which
        // bar moved.
        intensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        acneSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        autoSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // With a maximum of 25, radiusScale stays between 0 and 25; the tasks multiply it into
        // paint alpha (×4 teeth, ×5 eyes, ×6 lip and blush, ×10 base colour), so 25 × 10 = 250 is
        // the highest alpha used, below 255.
        autoSeekBar.setMax(25);
        intensitySeekBar.setMax(25);
        acneSeekBar.setMax(25);

        colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
        colorSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        colorSeekBar.setMax(25);

        mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
        // The canvas view fills the space between the header and the toolbar; its size is only
        // known once layout calls onSizeChanged, which then sets canvasWidth and canvasHeight.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
        params.addRule(RelativeLayout.BELOW, R.id.beauty_header);
        mainLayout.addView(beautyView, params);
        toolbarView = findViewById(R.id.beauty_toolbar);

        effectFragmentContainer = findViewById(R.id.beauty_effect_fragment_container);
        effectFragmentContainer.setClickable(true);

        // The effect fragment is handed beautyView.baseBitmap, so the view has to exist before
        // this call.
        ensureEffectFragment();

        viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
        // Child 4 is the state with no tool panel; showPanel(4) returns here.
        viewFlipper.setDisplayedChild(4);
        viewFlipper.bringToFront();


        // setupColorPicker creates filterAdapter, which has to exist before it is set on the
        // filter list below.
        setupColorPicker();


        RecyclerView filterRecyclerView = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
        colorRecyclerView = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);


        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(context);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


        filterRecyclerView.setLayoutManager(filterLayoutManager);
        // The filter list shows the Palette colours built by setupColorPicker.
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(colorLayoutManager);
        // adapter is still null at this point; each colour panel creates one and sets it on this
        // list again.
        colorRecyclerView.setAdapter(adapter);
        colorRecyclerView.setItemAnimator(new DefaultItemAnimator());

        landmarkEditButton = (TextView) findViewById(R.id.beauty_button_landmark_edit);
        landmarkEditButton.bringToFront();
        // The landmark edit button is shown only by the lip and eye colour panels, and by
        // showPanel(0).
        landmarkEditButton.setVisibility(View.INVISIBLE);

        findViewById(R.id.beauty_button_save_reset).bringToFront();

        View compareButton = findViewById(R.id.beauty_button_compare);
        compareButton.bringToFront();

        // holding the compare button shows the original image
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    beautyView.isComparing = true;
                    beautyView.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    beautyView.isComparing = false;
                    // With a default filter state onDraw already shows workBitmap unchanged, so
                    // the effect is rebuilt only when a filter is active.
                    if (!effectFragment.getFilterState().isDefault()) {
                        beautyView.restoreEffect();
                    }
                    beautyView.invalidate();
                }
                // Returning true keeps the following move and up events coming to this listener,
                // so the release is seen.
                return true;
            }
        });
    }

    /**
     * Called from AutoBeautyTask.finishTask after the first pending auto result; the sound and the
     * 50 particles start together over the canvas view.
     */
    private void playIntroAnimation() {
        MediaPlayer sound = MediaPlayer.create(context, R.raw.anim_sound);
        sound.start();
        new ParticleEmitter(this, 50, R.drawable.beauty_ic_manual_anim, 1000L)
                .setSpeedRange(-0.1f, 0.1f, -0.1f, 0.02f)
                .setAcceleration(0.000003f, 90)
                .setRotationRange(0, 360)
                .setRotationSpeed(360f)
                .setFadeOut(200L)
                .addModifier(new ParticleScaleEffect(0.0f, 1.5f, 0L, 1500L))
                .emit(beautyView, 50);
    }

    @Override
    public void onBackPressed() {

        if (acneHelpView != null && acneHelpView.getVisibility() == View.VISIBLE) {//if help view is on show, make it invisible
            acneHelpView.setVisibility(View.GONE);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            if (!effectFragment.handleBackPress()) {
                showPanel(4);
            }
        } else if (viewFlipper.getDisplayedChild() != 4) {
            if (currentMode.equals(BeautyMode.AUTO)) {
                // The cancel view is passed in so back runs exactly the path of the on-screen
                // button; AUTO has its own cancel button with the same steps.
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            showPanel(4);
        } else {
            showExitDialog();
        }
    }

    // shows the given child of the view flipper; 4 hides the panel and brings back the toolbar
    void showPanel(int childIndex) {
        // Each index matches a single branch, so the early returns only skip checks that would not
        // match anyway; the slide animations restart even when that child was already showing.
        if (viewFlipper != null) {
            int currentChild = viewFlipper.getDisplayedChild();
            if (childIndex == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (currentChild == 1) {
                    return;
                }
            }
            if (childIndex == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (currentChild == 2) {
                    return;
                }
            }
            if (childIndex == 0) {
                // Child 0 is the intensity slider panel and shows the landmark edit button; child
                // 5, the colour panel, hides it, and the colour tools show it again after the call
                // when they use it.
                landmarkEditButton.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (currentChild == 0) {
                    return;
                }
            }
            if (childIndex == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
            }
            if (childIndex == 5) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
            }
            // Index 4 closes the panel: the flipper slides out only if it was visible, while the
            // toolbar slide-in runs on every call.
            if (childIndex == 4) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(4);
                if (viewFlipper.getVisibility() == View.VISIBLE) {
                    viewFlipper.startAnimation(slideDownAnimation);
                    viewFlipper.setVisibility(View.GONE);
                }
                toolbarView.startAnimation(slideUpAnimation);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ad object is released before the activity is torn down.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }


    public static String outputPath;
    public static String sourcePath;

    ViewGroup rootLayout;


    TextView manualButtonText;
    TextView intensityLabel;
    int basePosition;
    View autoButtonIcon;
    SeekBar intensitySeekBar;

    /**
     * Handles every tap by view id; onBackPressed also calls it with the cancel buttons. Ids not
     * listed here go to the effect fragment's own handler.
     */
    public void myClickHandler(View v) {
        switch (v.getId()) {

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel: {

                // Cancelling the landmark editor only restores the saved landmarks and returns to
                // the panel it came from; the image and the tool stay as they were.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    // When faceDetected is false only the title and panel change; no canvas is
                    // reset and the mode stays as it was.
                    if (faceDetected) {

                        // The filter picked in the panel but not applied is dropped by going back
                        // to the last committed filter index.
                        selectedFilterIndex = beautyView.state.filterIndex;

                        // cancelTool switches on currentMode, so it has to run before currentMode
                        // becomes CANCEL at the end of this block.
                        cancelTool();

                        // With a filter applied, only the working canvas is reset and the filter
                        // is rerun. Without one, both working and result canvases go back to the
                        // source. Either way the filter is then applied to workBitmap and the
                        // view refitted.
                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);

                            effectFragment.reapplyFilter();

                            } else {

                                beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                            }

                            EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                            beautyView.fitMatrixToView(canvasWidth, canvasHeight);

                            isEditing = false;

                            // With CANCEL, holding compare shows the activity's original bitmap.
                            currentMode = BeautyMode.CANCEL;
                        }
                }


                break;
            }

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel_auto: {

                // Same steps as beauty_action_cancel; onBackPressed chooses this button while
                // currentMode is AUTO.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();
                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (faceDetected) {

                        selectedFilterIndex = beautyView.state.filterIndex;

                        cancelTool();

                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            effectFragment.reapplyFilter();

                        } else {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                        }

                        EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                        beautyView.fitMatrixToView(canvasWidth, canvasHeight);

                        isEditing = false;

                        currentMode = BeautyMode.CANCEL;
                    }
                }


                break;
            }

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel_color: {

                // Same steps as the other two cancel buttons, used by the colour panel.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (faceDetected) {

                        selectedFilterIndex = beautyView.state.filterIndex;
                        cancelTool();

                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);

                            effectFragment.reapplyFilter();

                        } else {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                        }

                        EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                        beautyView.fitMatrixToView(canvasWidth, canvasHeight);

                        isEditing = false;

                        currentMode = BeautyMode.CANCEL;
                    }
                }


                break;
            }

            /* Apply the current tool */
            case R.id.beauty_action_apply:
            {
                // Applying in the landmark editor keeps the moved landmarks and returns to the
                // panel it came from; applyTool returns early for LANDMARK.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    applyTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (faceDetected) {


                        // The panel's filter choice becomes the committed one, the reverse of what
                        // cancel does.
                        beautyView.state.filterIndex = selectedFilterIndex;

                        // Applying AUTO while AutoBeautyTask still runs changes only the title and
                        // panel: nothing is committed and currentMode stays AUTO.
                        if (!isBeautyDetecting || !currentMode.equals(BeautyMode.AUTO)) {
                            // For acne, originalBitmap holds the edited image built by
                            // redrawLayers or redrawAcneSpots. workCanvas2 draws into the view's
                            // sourceBitmap, so this makes the edit the new starting image, and
                            // workCanvas puts it into baseBitmap as well.
                            if (currentMode.equals(BeautyMode.ACNE) && beautyView.originalBitmap != null && !beautyView.originalBitmap.isRecycled()) {

                                beautyView.workCanvas2.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.workCanvas.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);

                            }

                            if (!currentMode.equals(BeautyMode.ACNE)) {
                                // For the other tools baseBitmap already holds the edit; copying
                                // it into the view's sourceBitmap makes it the image the next tool
                                // starts from, and resultCanvas then resets workBitmap to that
                                // image.
                                beautyView.workCanvas2.drawBitmap(beautyView.baseBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            }

                            // applyTool reads currentMode and radiusScale before the mode becomes
                            // APPLY, and it restarts the three background tasks on the image just
                            // committed.
                            applyTool();


                            // Acne skips the filter rerun; the other tools rerun it on the new
                            // image.
                            if (effectFragment.getFilterState().isFilterApplied() && !currentMode.equals(BeautyMode.ACNE)) {

                                effectFragment.reapplyFilter();
                            }

                            isEditing = true;

                            currentMode = BeautyMode.APPLY;


                            // Refitting replaces viewMatrix, which drops any zoom, rotation or
                            // flip and sets minScale again.
                            beautyView.fitMatrixToView(canvasWidth, canvasHeight);

                        }
                    }
                }


                break;
            }

            /* Apply the current tool */
            case R.id.beauty_action_apply_auto:
            // The auto and colour panels have their own apply buttons with the same steps as
            // beauty_action_apply.
            case R.id.beauty_action_apply_color: {

                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    applyTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (faceDetected) {


                        beautyView.state.filterIndex = selectedFilterIndex;


                        if (!isBeautyDetecting || !currentMode.equals(BeautyMode.AUTO)) {

                            if (currentMode.equals(BeautyMode.ACNE) && beautyView.originalBitmap != null && !beautyView.originalBitmap.isRecycled()) {

                                beautyView.workCanvas2.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.workCanvas.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);

                            }

                            if (!currentMode.equals(BeautyMode.ACNE)) {
                                beautyView.workCanvas2.drawBitmap(beautyView.baseBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            }
                            applyTool();


                            if (effectFragment.getFilterState().isFilterApplied() && !currentMode.equals(BeautyMode.ACNE)) {

                                effectFragment.reapplyFilter();
                            }

                            isEditing = true;

                            currentMode = BeautyMode.APPLY;


                            beautyView.fitMatrixToView(canvasWidth, canvasHeight);
                        }
                    }
                }


                break;
            }

            /* Go to Beauty Filters */
            case R.id.beauty_button_filter:
            {
                titleText.setText(R.string.filter);

                // The fragment may not exist yet if it was never added, so it is looked up or
                // created before the panel opens.
                ensureEffectFragment();

                showPanel(2);
                // Apply the selected filter to the base bitmap
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.baseBitmap);

                break;
            }

            /* Show Manual or Auto Panel and Start AutoBeauty if enabled */
            case R.id.beauty_auto: {

                titleText.setText(R.string.auto);

                // AUTO is set before showPanel and prepareAutoBeauty, so a quick slider release
                // already sees the right mode.
                currentMode = BeautyMode.AUTO;

                showPanel(3);

                // Puts the committed image into baseBitmap, since blendLayers adds to whatever
                // baseBitmap holds.
                prepareAutoBeauty();

                autoSeekBar.setProgress(0);

                beautyView.radiusScale = 0;


                // When detection is done and AutoBeautyTask is idle, the layers are loaded from
                // their temp files now; otherwise a release waits through autoBeautyPending.
                if (faceDetected && !isFaceDetecting) {
                    if (!isBeautyDetecting) {
                        beautyView.getAutoBeautyBitmapFromBuffer();
                    }

                }
                break;
            }

            /* Skin Panel */
            case R.id.beauty_button_skin: {

                titleText.setText(R.string.skin);

                // The plain slider row is shown and the acne row hidden.
                setViewMode(defaultViewMode);

                currentMode = BeautyMode.SKIN;

                showPanel(0);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                // Skin starts at 0 each time the panel opens; the stored skinLevel is not put back
                // on the bar.
                intensitySeekBar.setProgress(0);

                break;
            }

            /* Acne Panel, with its Auto and Manual modes */
            case R.id.beauty_button_acne:
            // The acne tool button and the two auto/manual tabs share one branch; v's id chooses
            // which mode is set up.
            case R.id.beauty_panel_auto:
            case R.id.beauty_panel_manual:
            {
                titleText.setText(R.string.acne);

                // create the working copies if needed
                if (beautyView.displayBitmap == null || beautyView.displayBitmap.isRecycled()) {
                    // displayBitmap is the base that acne drawing starts from, and originalBitmap
                    // collects the same image plus manual patches; applyTool and cancelTool
                    // recycle both.
                    beautyView.displayBitmap = beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (beautyView.originalBitmap == null || beautyView.originalBitmap.isRecycled()) {
                    beautyView.originalBitmap = beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                // The icons default to manual active, auto inactive and undo disabled; the auto
                // branch below flips the first two.
                manualButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
                autoButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                boolean manual = false;

                // Opening acne from the tool button starts in manual brush mode.
                if (v.getId() == R.id.beauty_button_acne) {
                    manual = true;
                    setViewMode(acneViewMode);

                    currentMode = BeautyMode.ACNE;

                    showPanel(0);

                    landmarkEditButton.setVisibility(View.INVISIBLE);

                }


                if (v.getId() == R.id.beauty_panel_auto) {
                    beautyView.manualAcneMode = false;

                    manualButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                    autoButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                    undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                    // The auto tab starts at strength 0, so the acne detail is added only after
                    // the bar is moved and released.
                    acneSeekBar.setProgress(0);

                    beautyView.radiusScale = 0;

                } else if (v.getId() == R.id.beauty_panel_manual || manual) {
                    // When faceDetected is false the work canvas is left untouched and only the
                    // brush state below is set up.
                    if (faceDetected) {
                        // On the first open from the tool button baseBitmap is reset to the
                        // committed image, or to workBitmap when a filter is applied; from the
                        // manual tab displayBitmap, which holds earlier acne work, is used
                        // instead.
                        if (manual && !effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (manual && effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.workBitmap, 0, 0, beautyView.bitmapPaint);
                            EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (!manual) {
                            if (beautyView.displayBitmap != null && !beautyView.displayBitmap.isRecycled()) {
                                beautyView.workCanvas.drawBitmap(beautyView.displayBitmap, 0, 0, beautyView.bitmapPaint);
                            }
                            EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (!manual && effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.workBitmap, 0, 0, beautyView.bitmapPaint);

                            EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.baseBitmap);
                        }
                    }
                    // From here on onTouchEvent treats one-finger touches as acne brush strokes.
                    beautyView.manualAcneMode = true;
                    if (beautyView.brushSizeInitialized) {
                        // Converts the stored radius back into a bar position, the inverse of the
                        // release formula. Example: strokeWidth 34 and minScale 0.5 give 17, and
                        // (17 − 10) × 2 = 14, so a bar left at 15 comes back as 14.
                        float strokeWidth = beautyView.strokeWidth * beautyView.minScale;

                        int progress = (int) (strokeWidth - 10) * 2;

                        acneSeekBar.setProgress(progress);

                    } else {
                        // initBounds creates activeCircles, appliedTools and baseMatrix, which
                        // onTouchEvent and redrawAcneSpots need, so it has to run before the first
                        // brush stroke.
                        beautyView.initBounds();
                        int progress = 15;
                        acneSeekBar.setProgress(progress);
                        // Matches bar position 15 under the release formula, 10 + 15 / 2 = 17.
                        // Example: minScale 0.5 gives a 34-pixel radius in the image.
                        beautyView.strokeWidth = (int) (17 / beautyView.minScale);
                    }
                    // Undo is enabled only while manual patches exist.
                    if (beautyView.appliedTools != null && beautyView.appliedTools.size() > 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo);
                    }
                }
                break;
            }

            /* Slim Panel */
            case R.id.beauty_button_slim: {

                titleText.setText(R.string.slim);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.SLIM;
                showPanel(0);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                // The slim bar shows the stored level only once detection is done; while detection
                // runs the bar keeps its last position.
                if (! isFaceDetecting) {
                    intensitySeekBar.setProgress(beautyView.state.slimLevel);
                }

                break;
            }

            /* Eye Bag Panel */
            case R.id.beauty_button_eye_bag: {

                titleText.setText(R.string.eyebag);

                setViewMode(defaultViewMode);

                currentMode = BeautyMode.EYEBAG;

                showPanel(0);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                // Eye bag, enlarge and brighten put their stored level back on both the bar and
                // radiusScale, so reopening a panel continues from the committed value.
                intensitySeekBar.setProgress(beautyView.state.eyeBagLevel);

                beautyView.radiusScale = beautyView.state.eyeBagLevel;

                break;
            }

            /* Enlarge Panel */
            case R.id.beauty_button_enlarge: {
                titleText.setText(R.string.enlarge);
                setViewMode(defaultViewMode);
                currentMode = BeautyMode.ENLARGE;

                showPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(beautyView.state.enlargeLevel);

                beautyView.radiusScale = beautyView.state.enlargeLevel;

                break;
            }

            /* Brighten Panel */
            case R.id.beauty_button_brighten: {
                titleText.setText(R.string.bright);
                setViewMode(defaultViewMode);
                currentMode = BeautyMode.BRIGHTEN;

                showPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(beautyView.state.brightenLevel);

                beautyView.radiusScale = beautyView.state.brightenLevel;

                break;
            }

            /* Lips Panel */
            case R.id.beauty_button_lips: {

                titleText.setText(R.string.lip);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.LIP;

                // Only the lip panel shows the mouth open/closed switch inside the shared colour
                // panel.
                mouthToggleContainer.setVisibility(View.VISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                landmarkEditButton.setVisibility(View.VISIBLE);

                // Colour tools open at strength 15; radiusScale is set as well, because the colour
                // list may run a task before any bar release.
                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                // A fresh adapter with lip colours is built on each open; the stored lipColorIndex
                // is then marked as selected.
                setupLipColors();
                adapter.setSelectedPosition(lipColorIndex);
                colorRecyclerView.setAdapter(adapter);

                break;
            }

            /* Teeth Panel */
            case R.id.beauty_button_teeth: {

                // Teeth uses the plain slider panel and starts at strength 0.
                landmarkEditButton.setVisibility(View.INVISIBLE);

                titleText.setText(R.string.teeth);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.TEETH;

                showPanel(0);

                intensitySeekBar.setProgress(0);

                beautyView.radiusScale = 0;

                break;
            }

            /* Eyes Panel */
            case R.id.beauty_button_eyecolor: {

                titleText.setText(R.string.eyecolor);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.EYECOLOR;

                mouthToggleContainer.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                landmarkEditButton.setVisibility(View.VISIBLE);

                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupEyeColors();
                adapter.setSelectedPosition(eyeColorIndex);
                colorRecyclerView.setAdapter(adapter);


                break;
            }

            /* Base Panel */
            case R.id.beauty_button_base: {

                titleText.setText(R.string.base);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.BASE;

                mouthToggleContainer.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupBaseColors();

                adapter.setSelectedPosition(basePosition);
                colorRecyclerView.setAdapter(adapter);

                break;
            }

            /* Panel Blush */
            case R.id.beauty_button_blush: {

                titleText.setText(R.string.blush);

                setViewMode(defaultViewMode);

                currentMode = BeautyMode.BLUSH;

                mouthToggleContainer.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.VISIBLE);

                showPanel(5);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupBlushColors();

                adapter.setSelectedPosition(blushPosition);
                colorRecyclerView.setAdapter(adapter);

                // Style 1 is marked as the current style on open; buildMaskBitmaps(1) is also what
                // the colour list and slider use when no mask exists.
                blushStyle1View.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                break;
            }

            /* Landmark editing for eye color, lips and teeth */
            case R.id.beauty_button_landmark_edit: {

                // The editor opens only when the landmarks it will show exist; otherwise the tap
                // does nothing.
                if (currentMode.equals(BeautyMode.EYECOLOR)) {
                    if (beautyView.leftEyeLandmarks == null || beautyView.leftEyeLandmarks.size() == 0 || beautyView.rightEyeLandmarks == null ||  beautyView.rightEyeLandmarks.size() == 0 || beautyView.leftEyeCenter == null || beautyView.rightEyeCenter == null)
                        return;
                }
                else if (currentMode.equals(BeautyMode.TEETH))
                {
                    if (beautyView.innerMouthLandmarks == null)
                        return;
                    if (beautyView.innerMouthLandmarks.size() == 0)
                        return;
                }
                else if (currentMode.equals(BeautyMode.LIP))
                {
                    // For lips, the tap is ignored only when inner mouth points exist and the
                    // outer lip list is empty; any other case goes on.
                    if (beautyView.innerMouthLandmarks != null && beautyView.innerMouthLandmarks.size() != 0 && beautyView.outerLipLandmarks != null && beautyView.outerLipLandmarks.size() == 0)
                        return;
                }

                showPanel(0);

                landmarkEditButton.setVisibility(View.INVISIBLE);

                // eyeSize is one sixth of the view width, or of the bitmap width before layout.
                // Example: a 1080-pixel view gives 180, so each magnifier box in a top corner is
                // 360 pixels square.
                if (canvasWidth != 0)
                    beautyView.eyeSize = canvasWidth / 6;
                else
                    beautyView.eyeSize = sourceBitmap.getWidth() / 6;
                // These objects are created only when missing, so an editor opened after acne's
                // initBounds keeps the ones it made.
                if (beautyView.handleLeftRect == null) {
                    beautyView.handleLeftRect = new Rect(0, 0, beautyView.eyeSize * 2, beautyView.eyeSize * 2);
                }
                if (beautyView.handleRightRect == null) {
                    int rightEdge = canvasWidth != 0 ? canvasWidth : sourceBitmap.getWidth();
                    beautyView.handleRightRect = new Rect(rightEdge - beautyView.eyeSize * 2, 0, rightEdge, beautyView.eyeSize * 2);
                }
                if (beautyView.clipRectF == null)
                    beautyView.clipRectF = new RectF();
                if (beautyView.tempRectF == null)
                    beautyView.tempRectF = new RectF();
                if (beautyView.tempRect == null)
                    beautyView.tempRect = new Rect();
                // drawMagnifier and the handle drag map through baseMatrix, which only the acne
                // brush's initBounds creates otherwise.
                if (beautyView.baseMatrix == null)
                    beautyView.baseMatrix = new Matrix();
                if (beautyView.strokePaint == null)
                    beautyView.strokePaint = new Paint();
                // strokePaint is shared with other tools: this sets its colour, width and style,
                // but an xfermode set earlier by prepareSkin or prepareEyes stays on it.
                beautyView.strokePaint.setColor(Color.WHITE);
                beautyView.strokePaint.setStrokeWidth(1);
                beautyView.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                beautyView.strokePaint.setAntiAlias(true);

                // Build the draggable landmark regions for the current mode
                if (currentMode.equals(BeautyMode.EYECOLOR)) {
                    intensityLabel.setText(R.string.iris);

                    // Set while currentMode is still EYECOLOR, so onProgressChanged stores 12 as
                    // generalProgress; brushRadius is not changed by this call.
                    intensitySeekBar.setProgress(12);

                    previousMode = BeautyMode.EYECOLOR;

                    currentMode = BeautyMode.LANDMARK;

                    // A LinkedHashSet keeps insertion order, so onDraw paints the handles in the
                    // order they are added here.
                    beautyView.regions = new LinkedHashSet<>(14);
                    beautyView.activePointers = new SparseArray<>(1);
                    beautyView.activeCircles = new HashSet<>(1);


                    // Iris handles use brushRadius / 5 with integer division (brushRadius 60 gives
                    // radius 12); landmark points use a fixed radius of 5.
                    if (beautyView.leftEyeCenter != null)
                        beautyView.regions.add(new Region(beautyView.leftEyeCenter.x, beautyView.leftEyeCenter.y, beautyView.brushRadius / 5, beautyView.leftEyeCenter.x, beautyView.leftEyeCenter.y, Color.YELLOW, Color.WHITE));
                    if (beautyView.leftEyeLandmarks != null) {
                        for (FaceFeature f : beautyView.leftEyeLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.WHITE, f.getColor()));
                        }
                    }
                    if (beautyView.rightEyeCenter != null)
                        beautyView.regions.add(new Region(beautyView.rightEyeCenter.x, beautyView.rightEyeCenter.y, beautyView.brushRadius / 5, beautyView.rightEyeCenter.x, beautyView.rightEyeCenter.y, Color.YELLOW, Color.WHITE));
                    if (beautyView.rightEyeLandmarks != null) {
                        for (FaceFeature f : beautyView.rightEyeLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.WHITE, f.getColor()));
                        }
                    }

                    // Snapshots the landmark lists that cancelTool restores from. A snapshot is
                    // replaced only when the current list is non-empty; the FaceFeature objects
                    // themselves are shared, which works because a drag replaces list entries
                    // instead of changing them.
                    if (beautyView.state.savedLeftEyeLandmarks != null && beautyView.leftEyeLandmarks != null && beautyView.leftEyeLandmarks.size() != 0) {
                        beautyView.state.savedLeftEyeLandmarks.clear();
                        beautyView.state.savedLeftEyeLandmarks.addAll(beautyView.leftEyeLandmarks);
                    }

                    if (beautyView.state.savedRightEyeLandmarks != null && beautyView.rightEyeLandmarks != null && beautyView.rightEyeLandmarks.size() != 0) {
                        beautyView.state.savedRightEyeLandmarks.clear();
                        beautyView.state.savedRightEyeLandmarks.addAll(beautyView.rightEyeLandmarks);
                    }

                    // The eye centres are copied by value, because a drag moves the live Point
                    // objects in place.
                    if (beautyView.state.savedLeftEyeCenter != null && beautyView.leftEyeCenter != null) {
                        beautyView.state.savedLeftEyeCenter.x = beautyView.leftEyeCenter.x;
                        beautyView.state.savedLeftEyeCenter.y = beautyView.leftEyeCenter.y;
                    }

                    if (beautyView.state.savedRightEyeCenter != null && beautyView.rightEyeCenter != null) {
                        beautyView.state.savedRightEyeCenter.x = beautyView.rightEyeCenter.x;
                        beautyView.state.savedRightEyeCenter.y = beautyView.rightEyeCenter.y;
                    }


                    beautyView.invalidate();
                }
                else if (currentMode.equals(BeautyMode.LIP)) {

                    // The lip and teeth editors have no size bar, so the intensity label and bar
                    // are hidden; applyTool and cancelTool show them again.
                    intensityLabel.setVisibility(View.INVISIBLE);

                    intensitySeekBar.setVisibility(View.INVISIBLE);

                    previousMode = BeautyMode.LIP;

                    currentMode = BeautyMode.LANDMARK;

                    beautyView.regions = new LinkedHashSet<>(20);
                    beautyView.activePointers = new SparseArray<>(1);
                    beautyView.activeCircles = new HashSet<>(1);


                    if (beautyView.outerLipLandmarks != null) {
                        for (FaceFeature f : beautyView.outerLipLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.BLUE, f.getColor()));
                        }

                        if (beautyView.state.savedOuterLipLandmarks != null) {
                            beautyView.state.savedOuterLipLandmarks.clear();
                            beautyView.state.savedOuterLipLandmarks.addAll(beautyView.outerLipLandmarks);
                        }
                    }
                    if (beautyView.innerMouthLandmarks != null) {
                        for (FaceFeature f : beautyView.innerMouthLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.CYAN, f.getColor()));
                        }

                        if (beautyView.state.savedInnerMouthLandmarks != null) {
                            beautyView.state.savedInnerMouthLandmarks.clear();
                            beautyView.state.savedInnerMouthLandmarks.addAll(beautyView.innerMouthLandmarks);
                        }
                    }

                    beautyView.invalidate();
                }
                else if (currentMode.equals(BeautyMode.TEETH)) {

                    intensityLabel.setVisibility(View.INVISIBLE);

                    intensitySeekBar.setVisibility(View.INVISIBLE);

                    previousMode = BeautyMode.TEETH;

                    currentMode = BeautyMode.LANDMARK;

                    beautyView.regions = new LinkedHashSet<>(8);
                    beautyView.activePointers = new SparseArray<>(1);
                    beautyView.activeCircles = new HashSet<>(1);

                    // Without inner mouth points the teeth editor closes at once and the teeth
                    // panel comes back as it was.
                    if (beautyView.innerMouthLandmarks == null || beautyView.innerMouthLandmarks.size() == 0)
                    {
                        showPanel(0);

                        intensityLabel.setVisibility(View.VISIBLE);

                        intensitySeekBar.setVisibility(View.VISIBLE);

                        currentMode = BeautyMode.TEETH;
                        return;
                    }

                    if (beautyView.innerMouthLandmarks != null) {
                        for (FaceFeature f : beautyView.innerMouthLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.CYAN, f.getColor()));
                        }

                        if (beautyView.state.savedInnerMouthLandmarks != null) {
                            beautyView.state.savedInnerMouthLandmarks.clear();
                            beautyView.state.savedInnerMouthLandmarks.addAll(beautyView.innerMouthLandmarks);
                        }
                    }


                    beautyView.invalidate();
                }

                break;
            }

            /* Mouth Open - Closed */
            case R.id.beauty_action_switch_mouth:
                // The switch's change listener also handles this id's state, and reruns the lip
                // colour; this branch only updates the label and the flag.
                if (mouthSwitch.isChecked())
                {
                    statusText.setText(R.string.mouth_open);
                    isMouthOpen = true;
                }
                else
                {
                    statusText.setText(R.string.mouth_closed);
                    isMouthOpen = false;
                }
                break;

            case R.id.blush_style_1:
            {
                blushStyle1View.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                // Each style rebuilds both cheek masks with its own shape, then BlushTask redraws
                // with the current colour and strength.
                beautyView.buildMaskBitmaps(1);
                new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            }

            case R.id.blush_style_2:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                beautyView.buildMaskBitmaps(2);
                new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.blush_style_3:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                beautyView.buildMaskBitmaps(3);
                new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.blush_style_4:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                beautyView.buildMaskBitmaps(4);
                new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.beauty_edit_reset: {
                // Type 1 refits the image to the view, dropping zoom, rotation and flips.
                beautyView.setScaleMatrix(1);
                break;
            }

            // Show the acne help overlay
            case R.id.beauty_help: {
                if (mainLayout == null) {
                    mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                // The help overlay is inflated once and kept; later taps only show it again.
                if (acneHelpView == null) {
                    acneHelpView = getLayoutInflater().inflate(R.layout.beauty_acne_help, mainLayout, false);
                }
                if (acneHelpView.getParent() == null) {
                    mainLayout.addView(acneHelpView);
                }
                if (acneHelpView.getVisibility() != View.VISIBLE)
                    acneHelpView.setVisibility(View.VISIBLE);

                break;
            }

            /* Hide the acne help overlay */
            case R.id.beauty_acne_help_layout: {


                if (acneHelpView != null && acneHelpView.getVisibility() == View.VISIBLE) {

                    acneHelpView.setVisibility(View.GONE);
                }
                break;
            }

            case R.id.beauty_button_cancel_image: {

                showExitDialog();

                break;
            }

            case R.id.beauty_button_save_reset:
            {
                // Reset puts the view's three working bitmaps back to the activity's original
                // bitmap, so every applied tool is undone; a null paint copies the pixels
                // unfiltered.
                resetButton.setTextColor(getResources().getColorStateList(R.color.icon_color));

                beautyView.workCanvas2.drawBitmap(sourceBitmap, 0, 0, null);
                beautyView.workCanvas.drawBitmap(sourceBitmap, 0, 0, null);

                beautyView.resultCanvas.drawBitmap(sourceBitmap, 0, 0, null);

                // The three colour masks are marked for rebuilding, since they hold pixels of the
                // image they were built on.
                beautyView.resetLipLayer();
                beautyView.resetBlushLayer();
                beautyView.resetBaseLayer();

                if (beautyView.appliedTools != null && beautyView.appliedTools.size() > 0) {
                    beautyView.appliedTools.clear();
                }

                // Levels, filter index, magnifier side and saved landmark lists are cleared; the
                // saved eye centres keep their values.
                beautyView.state.reset();

                selectedFilterIndex = 0;
                // The fragment's filter state is reset as well, so restoreEffect and onDraw treat
                // the image as unfiltered.
                effectFragment.getFilterState().reset();

                beautyView.lipApplied = false;
                beautyView.blushApplied = false;
                beautyView.baseApplied = false;
                beautyView.eyeColorApplied = false;
                beautyView.brushSizeInitialized = false;

                showPanel(4);

                beautyView.invalidate();
                break;
            }

            case R.id.beauty_button_save_image:
            {

                // The panel closes first, so no panel is open while the view is captured.
                showPanel(4);

                applyAndShare();

                break;
            }

            case R.id.button_straighten_rotate_left: {

                // Type 3 rotates −90° and type 2 rotates +90° around the image centre on screen; 4
                // and 5 flip horizontally and vertically. These change only the display matrix,
                // not the bitmaps.
                beautyView.setScaleMatrix(3);
                break;
            }

            case R.id.button_straighten_rotate_right: {

                beautyView.setScaleMatrix(2);
                break;
            }

            case R.id.button_straighten_flip_horizontal: {

                beautyView.setScaleMatrix(4);
                break;
            }

            case R.id.button_straighten_flip_vertical: {

                beautyView.setScaleMatrix(5);
                break;
            }

            /* Remove from Applied List */
            case R.id.beauty_undo: {

                // Undo is for manual acne patches, so the mode is set to ACNE before redrawing.
                currentMode = BeautyMode.ACNE;

                if (beautyView.manualAcneMode) {
                    if (beautyView.appliedTools.size() > 0) {
                        // lastElement walks the LinkedHashSet in insertion order, so the newest
                        // patch is removed; the size check matters because lastElement calls
                        // next() on the iterator without a hasNext() check.
                        beautyView.appliedTools.remove(lastElement(beautyView.appliedTools));
                    }

                    if (beautyView.appliedTools.size() == 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    }

                    // redrawAcneSpots rebuilds baseBitmap from displayBitmap and the remaining
                    // patches, then restoreEffect refreshes workBitmap from it.
                    beautyView.redrawAcneSpots();

                    beautyView.restoreEffect();

                    beautyView.invalidate();

                }

                break;
            }

            default: {

                // Ids not handled above belong to the effect fragment's own controls.
                if (effectFragment != null) {
                    effectFragment.myClickHandler(v.getId());
                }

                /* Close the effect panel */
                if (v.getId() == R.id.button_lib_cancel || v.getId() == R.id.button_lib_ok) {

                    showPanel(4);
                }


                break;
            }

        }

    }
    int sourceWidth = 0;
    ImageView editedImage;
    ImageView originalImage;
    View bottomBar;
    ViewGroup containerLayout;
    Switch modeSwitch;
    ProgressDialog processingDialog;
    SeekBar sizeSeekBar;

    private void applyAndShare() {
        // The capture is at view size and includes anything onDraw paints; where the view paints
        // nothing the new ARGB_8888 bitmap stays transparent, and cropToContent trims that margin.
        cachedBitmap = captureView(beautyView);
        cachedBitmap = cropToContent(cachedBitmap);

        // save ondevice for further use; when that fails the editor says so and stays open
        if (!saveToGallery(cachedBitmap)) {
            Toast.makeText(context, R.string.saveFailed, Toast.LENGTH_SHORT).show();
            return;
        }

        // sent for sharing
        Intent shareIntent = new Intent(this, ShareActivity.class);
        // Request code 11; onActivityResult checks the result code against 11, not the request
        // code.
        startActivityForResult(shareIntent, 11);
        showAd();
        finish();
    }

    private boolean saveToGallery(Bitmap bitmap) {
        isComparing = true;
        // The JPEG goes into a folder named AppData.appName at the root of external storage, named
        // from the current time to the second.
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName);
        saveDir.mkdirs();
        java.util.Date date = new java.util.Date();
        @SuppressLint("SimpleDateFormat") String stringDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        String fileName = stringDate + ".jpg";
        File imageFile = new File(saveDir, fileName);
        File outgoing = new File(saveDir, fileName);
        imageFile.renameTo(outgoing);
        String path = "file://" + sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName +"/" + fileName;
        savedImagePath = sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName +"/" + fileName;
        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            // Quality 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // Tell the media scanner about the new file so that it is immediately available to the user.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            return true;
        } catch (Exception exception) {
            // Failures are printed and reported to the caller.
            exception.printStackTrace();
            return false;
        }
    }

    // Crops the bitmap to the bounds of its non-transparent pixels; null if all are transparent.
    Bitmap cropToContent(Bitmap src) {
        // Starts with an empty box (min at the far edge, max at −1), so any opaque pixel shrinks
        // it. Example: a 4 × 3 bitmap opaque only at (1,1) and (2,1) gives minX 1, maxX 2, minY 1,
        // maxY 1, a 2 × 1 result.
        int minX = src.getWidth(), minY = src.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                // The top byte of an ARGB pixel is its alpha; any non-zero alpha counts as
                // content.
                if (((src.getPixel(x, y) >> 24) & 0xFF) > 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // maxX stays −1 when no pixel had alpha, which is the fully transparent case.
        if (maxX < minX || maxY < minY) return null;
        // Width and height add 1 because the bounds are inclusive pixel indices.
        return Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private Bitmap captureView(BeautyCanvasView view){
        Bitmap screenshot;
        // The bitmap has the view's current size; a view that has not been laid out has zero size,
        // which Bitmap.createBitmap rejects.
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        view.draw(c);
        return screenshot;
    }

    /**
     * The collection must be non-empty: the first next() runs before any hasNext() check. For a
     * LinkedHashSet the result is the element added last.
     */
    private Object lastElement(Collection<?> c) {
        final Iterator<?> itr = c.iterator();

        Object lastElement = itr.next();
        while(itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    /**
     * Auto beauty blends over the edit buffer without resetting it first, so the panel starts it
     * from the committed image.
     */
    void prepareAutoBeauty() {
        beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
    }

    /**
     * Applies the pending edit of the active tool. Most tools redraw the work bitmap through
     * applyEffects, copy radiusScale into a tool-specific field of state, then clear paths, masks
     * and state.
     */
    private void applyTool() {
        switch(currentMode)
        {
            case SKIN:
                // Skin keeps its masks; only the path flags and touch state are cleared, and
                // skinLevel keeps the committed strength for the panel.
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.state.skinLevel = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetState();
                break;
            case EYEBAG:
                // The eye-bag bitmaps are freed and eyeReady cleared, so prepareEyes builds them
                // again from the committed image on next use.
                if(beautyView.leftEyeBitmap  !=null && !beautyView.leftEyeBitmap.isRecycled()) {
                    beautyView.leftEyeBitmap.recycle();
                }
                if(beautyView.rightEyeBitmap !=null && !beautyView.rightEyeBitmap.isRecycled()) {
                    beautyView.rightEyeBitmap.recycle();
                }
                beautyView.eyeReady = false;
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                beautyView.state.eyeBagLevel = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case ENLARGE:
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                beautyView.state.enlargeLevel = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case SLIM:
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                beautyView.state.slimLevel = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case BRIGHTEN:
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                beautyView.state.brightenLevel = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case AUTO:
                EffectFragment.applyEffects(beautyView.state.filterIndex, beautyView.workBitmap);
                // The loaded auto layers are freed; the auto panel reads them from their temp
                // files again the next time.
                if(beautyView.autoDetailBitmap != null)
                {
                    beautyView.autoDetailBitmap.recycle();
                }
                if(beautyView.autoSmoothBitmap != null)
                {
                    beautyView.autoSmoothBitmap.recycle();
                }
                // Masks and state are reset only when radiusScale is non-zero; introAnimationPlayed
                // is cleared either way.
                if(beautyView.radiusScale!=0)
                {
                    beautyView.resetMasks();
                    beautyView.resetState();
                }
                introAnimationPlayed = false;
                break;
            case ACNE:
                // The auto acne level is stored and the acne layer freed only when acneDetected is
                // false.
                if(!beautyView.acneDetected)
                {
                    beautyView.state.acneLevel= beautyView.radiusScale;
                    if(beautyView.acneBitmap!=null) {
                        beautyView.acneBitmap.recycle();
                    }
                }
                // The acne working copies are freed; the acne panel recreates them from the view's
                // sourceBitmap, which now holds the committed image.
                if(beautyView.displayBitmap!=null) {
                    beautyView.displayBitmap.recycle();
                }
                if(beautyView.originalBitmap!=null) {
                    beautyView.originalBitmap.recycle();
                }
                if(beautyView.appliedTools!=null && beautyView.appliedTools.size()>0) {
                    beautyView.appliedTools.clear();
                }
                // appliedTools is cleared above, so undo starts empty next time.
                beautyView.resetState();
                beautyView.resetPaths();
                beautyView.resetMasks();
                break;
            case BLUSH:
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case LIP:
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case TEETH:
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case EYECOLOR:
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case BASE:
                EffectFragment.applyEffects(beautyView.state.filterIndex,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            // The landmark editor returns before the three background tasks are restarted, since
            // the image did not change.
            case LANDMARK:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                // The moved landmarks are kept: the editor goes back to its panel and the masks
                // are marked for rebuilding from the new points.
                if(previousMode.equals(BeautyMode.EYECOLOR))
                {
                    showPanel(5);
                    currentMode = previousMode;
                }else if (previousMode.equals(BeautyMode.LIP)){
                    showPanel(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(BeautyMode.TEETH)){
                    intensityLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    showPanel(0);
                    currentMode = previousMode;
                }
                if(beautyView.regions!=null) {
                    beautyView.regions.clear();
                }
                beautyView.invalidate();
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();

                return;
            default:
                break;
        }
        // The auto, smooth and acne layers were built from the image as it was; they are rebuilt
        // from the one just committed, or the next of those tools would bring the old face back.
        beautyView.updateAutoBeauty();
        beautyView.updateSmooth();
        beautyView.updateAcne();
    }

    /**
     * Leaves the active tool without redrawing the work bitmap; unlike applyTool it frees only
     * tool-owned bitmaps and, for landmarks, restores saved points.
     */
    private void cancelTool() {

        switch(currentMode)
        {
            case ACNE:
                // While AcneRemovalTask runs it assigns and recycles acneBitmap itself, so only a
                // finished task's bitmap is freed here.
                if(!beautyView.acneDetected) {
                    if (!isAcneDetecting && beautyView.acneBitmap != null) {
                        beautyView.acneBitmap.recycle();
                    }
                }
                if(beautyView.appliedTools!=null && beautyView.appliedTools.size()>0) {
                    beautyView.appliedTools.clear();
                }
                // The acne working copies are freed; reopening the acne panel recreates them.
                if(beautyView.displayBitmap!=null) {
                    beautyView.displayBitmap.recycle();
                }

                if(beautyView.originalBitmap!=null) {
                    beautyView.originalBitmap.recycle();
                }
                break;
            case EYECOLOR:
                if(beautyView.leftEyeBitmap  !=null && !beautyView.leftEyeBitmap.isRecycled()) {
                    beautyView.leftEyeBitmap.recycle();
                }
                if(beautyView.rightEyeBitmap !=null && !beautyView.rightEyeBitmap.isRecycled()) {
                    beautyView.rightEyeBitmap.recycle();
                }
                beautyView.eyeReady = false;
                break;
            case AUTO:
                // AUTO cancel also frees the acne layer when acne detection is idle; the acne
                // panel reads it from detail.tmp again when needed.
                if (!isAcneDetecting && beautyView.acneBitmap != null) {
                    beautyView.acneBitmap.recycle();
                }
                introAnimationPlayed = false;
                break;
            case LANDMARK:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if(beautyView.regions!=null) {
                    beautyView.regions.clear();
                }
                // Each source panel gets back only the landmark lists it showed in the editor,
                // copied from the EditState snapshots taken when the editor opened.
                if(previousMode.equals(BeautyMode.EYECOLOR))
                {
                    showPanel(5);
                    currentMode = previousMode;
                    if(beautyView.leftEyeCenter!=null && beautyView.state.savedLeftEyeCenter!=null)
                    {
                        beautyView.leftEyeCenter.x = beautyView.state.savedLeftEyeCenter.x;
                        beautyView.leftEyeCenter.y = beautyView.state.savedLeftEyeCenter.y;
                    }
                    if(beautyView.rightEyeCenter!= null && beautyView.state.savedRightEyeCenter!=null)
                    {
                        beautyView.rightEyeCenter.x = beautyView.state.savedRightEyeCenter.x;
                        beautyView.rightEyeCenter.y = beautyView.state.savedRightEyeCenter.y;
                    }

                    if(beautyView.leftEyeLandmarks!=null && beautyView.state.savedLeftEyeLandmarks!=null)
                    {
                        beautyView.leftEyeLandmarks.clear();
                        beautyView.leftEyeLandmarks.addAll(beautyView.state.savedLeftEyeLandmarks);
                    }
                    if(beautyView.rightEyeLandmarks!=null && beautyView.state.savedRightEyeLandmarks!=null)
                    {
                        beautyView.rightEyeLandmarks.clear();
                        beautyView.rightEyeLandmarks.addAll(beautyView.state.savedRightEyeLandmarks);
                    }
                }else if (previousMode.equals(BeautyMode.LIP)){
                    showPanel(5);
                    currentMode = previousMode;
                    if(beautyView.outerLipLandmarks!=null && beautyView.state.savedOuterLipLandmarks!=null)
                    {
                        beautyView.outerLipLandmarks.clear();
                        beautyView.outerLipLandmarks.addAll(beautyView.state.savedOuterLipLandmarks);
                    }
                    if(beautyView.innerMouthLandmarks!=null && beautyView.state.savedInnerMouthLandmarks!=null)
                    {
                        beautyView.innerMouthLandmarks.clear();
                        beautyView.innerMouthLandmarks.addAll(beautyView.state.savedInnerMouthLandmarks);
                    }
                } else if (previousMode.equals(BeautyMode.TEETH)){
                    // Teeth restores only the inner mouth landmarks; the outer lip list is left as edited.
                    showPanel(0);
                    currentMode = previousMode;
                    if(beautyView.innerMouthLandmarks!=null && beautyView.state.savedInnerMouthLandmarks!=null)
                    {
                        beautyView.innerMouthLandmarks.clear();
                        beautyView.innerMouthLandmarks.addAll(beautyView.state.savedInnerMouthLandmarks);
                    }
                }
                beautyView.invalidate();

                break;
            default:
                break;
        }
    }

    /**
     * Only the values of defaultViewMode (1) and acneViewMode (3) change visibility; any other
     * mode just updates viewMode.
     */
    void setViewMode(int mode)
    {
        viewMode = mode;
        if(viewMode==defaultViewMode) {
            bottomBar.setVisibility(View.INVISIBLE);
            autoManualContainer.setVisibility(View.INVISIBLE);
            seekBarContainer.setVisibility(View.VISIBLE);
        } else if (viewMode==acneViewMode) {
            bottomBar.setVisibility(View.VISIBLE);
            autoManualContainer.setVisibility(View.VISIBLE);
            seekBarContainer.setVisibility(View.INVISIBLE);
        }
    }


    void ensureEffectFragment() {
        if(effectFragment==null) {
            // Looking the fragment up by tag reuses the one the FragmentManager restored after
            // recreation instead of adding a second one.
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                // Auto apply is off, so the fragment returns bitmaps through the listener set
                // below.
                effectFragment.setAutoApply(false);
                effectFragment.setBitmap(beautyView.baseBitmap);
                effectFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").commit();
            } else {
                effectFragment.setBitmap(beautyView.baseBitmap);
                effectFragment.setAutoApply(false);
                effectFragment.setSelectedTab(0);
            }
            // The listener is set in both cases, so a restored fragment also sends its results to
            // this view.
            effectFragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
                @Override
                public void onBitmapReady(final Bitmap bitmap) {
                    // useWorkCanvas chooses whether the fragment's bitmap lands in baseBitmap
                    // (through workCanvas) or in workBitmap (through resultCanvas). postInvalidate
                    // can be called from any thread.
                    if(beautyView.useWorkCanvas)
                    {
                        beautyView.workCanvas.drawBitmap(bitmap,0.0f,0.0f,null);
                    } else {
                        beautyView.resultCanvas.drawBitmap(bitmap,0.0f,0.0f,null);
                    }
                    beautyView.postInvalidate();
                }
            });
        }
    }


    /**
     * Draws a color patch over each eye contour onto canvas. Both contours must be non-empty or
     * nothing is drawn.
     */
    private void drawMaskedRegions(List<FaceFeature> leftEyeContour, List<FaceFeature> rightEyeContour, Bitmap colorImage, Rect cropRect, Canvas canvas, int threshold) {
        Paint srcInPaint = new Paint();
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (leftEyeContour == null || leftEyeContour.size() == 0 || rightEyeContour == null || rightEyeContour.size() == 0) return;
        // Both eye outlines are turned into paths in full-image coordinates before they are moved
        // into colorImage's space below.
        Path leftEyeEx = BeautyFilters.createPath(FaceFeature.interpolate(leftEyeContour, 2, 20, false));
        Path rightEyeEx = BeautyFilters.createPath(FaceFeature.interpolate(rightEyeContour, 2, 20, false));
        // Moves the paths from full-image coordinates into those of colorImage, cropped at cropRect.
        // Example: a point at (150,220) with cropRect at (100,200) becomes (50,20).
        leftEyeEx.offset(-cropRect.left, -cropRect.top);
        rightEyeEx.offset(-cropRect.left, -cropRect.top);
        // The path bounds, measured against colorImage, are where each eye patch is taken from and
        // later drawn back to.
        Rect leftRect = BeautyFilters.getBounds(leftEyeEx, colorImage);
        Rect rightRect = BeautyFilters.getBounds(rightEyeEx, colorImage);
        Paint paint = new Paint();
        // Each eye patch is filled with the average colour of its own region, the left one first
        // and then the right.
        paint.setColor(BeautyFilters.getAverageColor(colorImage, leftRect));
        Bitmap texL = Bitmap.createBitmap(leftRect.width(), leftRect.height(), Bitmap.Config.ARGB_8888);
        Canvas layer = new Canvas();
        BeautyFilters.drawPathRegion(layer, leftEyeEx, leftRect, colorImage, texL, paint);
        paint.setColor(BeautyFilters.getAverageColor(colorImage, rightRect));
        Bitmap texR = Bitmap.createBitmap(rightRect.width(), rightRect.height(), Bitmap.Config.ARGB_8888);
        BeautyFilters.drawPathRegion(layer, rightEyeEx, rightRect, colorImage, texR, paint);
        // The paths move again, now into the local space of texL and texR, which renderRegion
        // draws into.
        leftEyeEx.offset(-leftRect.left, -leftRect.top);
        rightEyeEx.offset(-rightRect.left, -rightRect.top);
        // AutoBeautyTask passes 15 as the threshold, and its faceCrop canvas as canvas, so the
        // patches land in the face crop.
        Bitmap resultL = BeautyFilters.renderRegion(layer, texL, leftEyeEx, paint, srcInPaint, threshold);
        if(resultL != null && !resultL.isRecycled()) canvas.drawBitmap(resultL, leftRect.left, leftRect.top, null);
        Bitmap resultR = BeautyFilters.renderRegion(layer, texR, rightEyeEx, paint, srcInPaint, threshold);
        if(resultR != null && !resultR.isRecycled()) canvas.drawBitmap(resultR, rightRect.left, rightRect.top, null);
        resultR.recycle();
        texL.recycle();
        texR.recycle();
    }

    public void setupLipColors() {
        // A new adapter is built on every open; onChange refreshes workBitmap from baseBitmap.
        adapter = new BeautyState(BeautyFilters.lipColors, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);

        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                lipColorIndex = position;
                // The task runs only after detection; prepareLip leaves lipMaskReady false when
                // landmarks are missing, and then the second check skips the task.
                if (!isFaceDetecting && !beautyView.lipMaskReady) {
                    beautyView.prepareLip();
                }
                if (!isFaceDetecting && beautyView.lipMaskReady) {
                    new LipColorTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void setupEyeColors() {
        adapter = new BeautyState(BeautyFilters.lensColors, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);
        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                eyeColorIndex = position;
                // Same pattern as the lip list: build the lens bitmaps once, then run EyeColorTask
                // only when they exist.
                if(!isFaceDetecting && !beautyView.hasLensMask) {
                    beautyView.initLensBitmaps();
                }
                if(!isFaceDetecting && beautyView.hasLensMask) {
                    new EyeColorTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });

    }

    public void setupBlushColors() {
        adapter = new BeautyState(BeautyFilters.blushColors, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);
        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                blushPosition = position;
                // Without a blush mask the first style is built; the style buttons choose the
                // others.
                if(!isFaceDetecting && !beautyView.hasBlushMask) {
                    beautyView.buildMaskBitmaps(1);
                }
                if(!isFaceDetecting && beautyView.hasBlushMask) {
                    new BlushTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });

    }

    public void setupBaseColors() {
        adapter = new BeautyState(BeautyFilters.BASE_COLORS, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);

        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                basePosition = position;
                // initBrushMask sets hasBaseMask only when eye and lip landmarks exist, so the
                // task is skipped otherwise.
                if (!isFaceDetecting && !beautyView.hasBaseMask) {
                    beautyView.initBrushMask();
                }
                if (!isFaceDetecting && beautyView.hasBaseMask) {
                    new ColorEffectTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void setupColorPicker() {
        if(beautyView.workBitmap == null) {
            beautyView.workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The effect cache is shared by the whole app, so it is set up once.
        if(EffectFragment.filterCache == null) {
            EffectFragment.initFilterCache();
        }
        BeautyState.OnChangeListener adapter = new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        };
        // The first 33 Palette colours fill the filter list; Palette.colors must hold at least
        // that many.
        int[] colors = new int[33];
        System.arraycopy(Palette.colors, 0, colors, 0, 33);
        filterAdapter = new BeautyState(colors, adapter,
                R.color.lib_footer_second_bg, R.color.colorAccent, 100, false);
        filterAdapter.setOnSelectListener(new BeautyState.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                // Choosing an entry only stores the index; apply or restoreEffect uses it.
                selectedFilterIndex = position;

            }
        });
    }

    private void showExitDialog() {
        // Three choices: yes saves and goes back to the picker, no goes back without saving, and
        // cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.saveAlert)).setCancelable(
                true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                saveAndExit();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent homeIntent = new Intent(BeautyActivity.this, SelectBeautyImage.class);
                // NEW_TASK with CLEAR_TASK starts the picker in a fresh task and removes this
                // editor and the screens under it from the back stack.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
                finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void saveAndExit() {
        // Same capture and trim as applyAndShare, but the result is kept in backupBitmap.
        backupBitmap = captureViewBitmap(beautyView);
        backupBitmap = cropToContent(backupBitmap);

        // save ondevice for further use; when that fails the editor says so and stays open
        if (!saveAndReturn(backupBitmap)) {
            Toast.makeText(context, R.string.saveFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent homeIntent = new Intent(this, SelectBeautyImage.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();
    }

    private boolean saveAndReturn(Bitmap bitmap) {

        // Same file naming and media scan as saveToGallery.
        isComparing = true;
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName);
        saveDir.mkdirs();
        java.util.Date date = new java.util.Date();
        @SuppressLint("SimpleDateFormat") String stringDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        String fileName = stringDate + ".jpg";
        File imageFile = new File(saveDir, fileName);
        File outgoing = new File(saveDir, fileName);
        imageFile.renameTo(outgoing);
        String path = "file://" + sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName +"/" + fileName;
        savedImagePath = sdCardDirectory.getAbsolutePath() + "/"+ AppData.appName +"/" + fileName;
        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // Tell the media scanner about the new file so that it is immediately available to the user.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            return true;
        } catch (Exception exception) {
            // Errors are printed and reported, so saveAndExit stays in the editor.
            exception.printStackTrace();
            return false;
        }
    }

    private Bitmap captureViewBitmap(BeautyCanvasView view){
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        view.draw(c);
        return screenshot;
    }
// Face detection start-up, the interstitial ad helpers and the background tasks that draw
// skin, slimming, makeup, eye, teeth and acne effects onto the canvas view.
    public static Bitmap lastBitmap;
    ImageView beforeImage2;
    int viewWidth;
    int viewHeight;
    EffectMode effectMode = EffectMode.NONE;

    boolean isModified = false;
    boolean isSaving = false;

    /**
     * Has the same constants as BeautyMode but is a separate type, so its values never equal a
     * BeautyMode value.
     */
    public enum EffectMode {
        NONE,
        AUTO,
        FILTER,
        SKIN,
        ACNE,
        SLIM,
        EYEBAG,
        ENLARGE,
        BRIGHTEN,
        APPLY,
        CANCEL,
        LIP,
        BLUSH,
        BASE,
        EYECOLOR,
        LANDMARK,
        TEETH
    }

    public void detectFaces(BeautyCanvasView bv, boolean skipDetection) {


        // Marks detection as running before any early return; startBeautyTasks clears it when a
        // face was found.
        isFaceDetecting = true;

        // run detection unless it already ran; without a face no effect tasks are started
        if (!skipDetection && BeautyJNI.a(sourceBitmap, LOG_TAG) == 0) {
            startBeautyTasks(beautyView, false);
            return;
        }

        int left = 0, top = 0, right = 0, bottom = 0;
        int faceIndex = 0;
        {
            // This code reads the array as four ints per face, left, top, right, bottom. Example:
            // {10, 20, 110, 170} gives width 100, height 150, area 15000.
            int[] rectData = BeautyJNI.a();
            int maxSize = 0;
            faceRect = new int[4];

            // keep the largest face
            for (int i = 0; i < rectData.length / 4; ++i) {
                int w = rectData[4 * i + 2] - rectData[4 * i],
                        h = rectData[4 * i + 3] - rectData[4 * i + 1], size = w * h;

                // The comparison is strict, so on equal areas the first face wins; with an empty
                // array faceIndex stays 0 and faceRect stays all zeros.
                if (size > maxSize) {
                    maxSize = size;
                    left = rectData[4 * i];
                    top = rectData[4 * i + 1];
                    right = rectData[4 * i + 2];
                    bottom = rectData[4 * i + 3];

                    faceIndex = i;

                    // faceRect takes the winning rect with left, top and right raised to 0 when
                    // negative, and bottom capped by the bitmap height.
                    if (left < 0)
                        faceRect[0] = 0;
                    else
                        faceRect[0] = left;

                    if (top < 0)
                        faceRect[1] = 0;
                    else
                        faceRect[1] = top;

                    if (right < 0)
                        faceRect[2] = 0;
                    else
                        faceRect[2] = right;

                    if (bottom < sourceBitmap.getHeight())
                        faceRect[3] = bottom;
                    else
                        faceRect[3] = sourceBitmap.getHeight();


                }
            }
        }

        {
            // Only the landmarks of the chosen face index are asked for; FaceResult combines them
            // with faceRect.
            faceLandmarks = BeautyJNI.a(faceIndex);
            bv.faceData = new FaceResult(faceLandmarks, faceRect);


            // The view's lists are empty from its constructor, and addAll appends the chosen
            // face's points.
            bv.leftEyeLandmarks.addAll(bv.faceData.getLeftEyeLandmarks());
            bv.rightEyeLandmarks.addAll(bv.faceData.getRightEyeLandmarks());
            bv.contourLandmarks.addAll(bv.faceData.getContourLandmarks());
            bv.leftCheekLandmarks.addAll(bv.faceData.getLeftCheekLandmarks());
            bv.rightCheekLandmarks.addAll(bv.faceData.getRightCheekLandmarks());
            bv.outerLipLandmarks.addAll(bv.faceData.getOuterLipLandmarks());
            bv.innerMouthLandmarks.addAll(bv.faceData.getInnerMouthLandmarks());

            // cropRect is widened by 1/8 on the sides and bottom and 1/2 above, clamped to the
            // bitmap. The steps run in order, so right uses the width after left moved. Example:
            // bounds 100–300 × 200–400 give left 75, top 100, right 300 + 225 / 8 = 328, bottom
            // 400 + 300 / 8 = 437, before clamping to the bitmap.
            bv.cropRect = bv.faceData.getFaceBounds();
            bv.cropRect.left = Math.max(0, bv.cropRect.left - bv.cropRect.width() / 8);
            bv.cropRect.top = Math.max(0, bv.cropRect.top - bv.cropRect.height() / 2);
            bv.cropRect.right = Math.max(0, Math.min(sourceBitmap.getWidth(), bv.cropRect.right + bv.cropRect.width() / 8));
            bv.cropRect.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), bv.cropRect.bottom + bv.cropRect.height() / 8));


            // addPaint (ADD mode) is what blendDetail uses for the acne layer, and overlayPaint is
            // what blendSmooth uses for the smooth layers.
            bv.addPaint = new Paint();
            bv.addPaint.setFilterBitmap(true);
            bv.addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            bv.overlayPaint = new Paint();
            bv.overlayPaint.setFilterBitmap(true);
        }

        // Detection finished with a face, so the background tasks start now.
        startBeautyTasks(beautyView, true);
    }

    /**
     * All three tasks use execute(), which runs them one at a time on the serial executor, so a
     * task never overlaps an earlier one that shares its fields and temp files.
     */
    public void startBeautyTasks(BeautyCanvasView bv, boolean haveFaces) {

        if (haveFaces) {
            faceDetected = true;

            isFaceDetecting = false;

            // The dialog is up only when a slider was released during detection; dismiss is
            // wrapped so a failure is only printed.
            if (faceDetectDialog.isShowing()) {
                try {
                    faceDetectDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These tasks take the activity's original sourceBitmap; the update methods later pass
            // the view's committed copy instead.
            beautyTask = new AutoBeautyTask(bv, sourceBitmap, "beauty init");
            beautyTask.execute();

            asyncTask = new SkinSmoothTask(bv, sourceBitmap, "smooth init");
            asyncTask.execute();

            acneTask = new AcneRemovalTask(bv, sourceBitmap, "acne init");
            acneTask.execute();

        } else {

            // With faceDetected false every tool's release shows the failure toast instead of
            // running, and isFaceDetecting stays true.
            faceDetected = false;
            if (faceDetectDialog.isShowing()) {
                try {
                    faceDetectDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the skin smooth and detail layers for cropRect and writes them to dstSkin.tmp and
     * dtlSkin.tmp, where getSkinBitmapFromBuffer reads them.
     */
    public class SkinSmoothTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;
        Bitmap sourceBitmap;
        String label;

        public SkinSmoothTask(BeautyCanvasView view, Bitmap bitmap, String name) {
            bv = view;
            sourceBitmap = bitmap;
            label = name;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, so a release right after execute() is
            // already deferred.
            isSmoothDetecting = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            System.out.println(label + " in");

            // A missing or empty crop ends the work at once; onPostExecute still clears
            // isSmoothDetecting.
            if (bv.cropRect == null || bv.cropRect.width() == 0 || bv.cropRect.height() == 0)
                return null;


            int width = bv.cropRect.width();
            int height = bv.cropRect.height();
            // One int per pixel of the crop. Example: a 400 × 500 crop needs 200000 ints.
            int[] pixels = new int[width * height];

            // When the crop is as wide as the bitmap, its left edge is 0 and the read starts at
            // column 0 of the crop's top row.
            if (sourceBitmap.getWidth() > width) {
                sourceBitmap.getPixels(pixels, 0, width, bv.cropRect.left, bv.cropRect.top, width, height);
            } else {
                sourceBitmap.getPixels(pixels, 0, width, 0, bv.cropRect.top, width, height);
            }

            // Cancellation is checked once, before the heavy native work; the later steps do not
            // check again.
            if (!isCancelled()) {
                System.out.println("basladi");
                // The returned array goes into skinSmoothBitmap, and pixels, after the
                // two-argument call, goes into skinDetailBitmap.
                int[] dstPixels = BeautyJNI.a(pixels, width, height, 3, 4);
                System.out.println("bitti");

                // RGB_565 uses 2 bytes per pixel, so each file holds rowBytes × height bytes.
                // Example: 400 × 500 gives 800 × 500 = 400000 bytes, which the reader maps with
                // the same cropRect.
                bv.skinSmoothBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bv.skinDetailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                if (!(bv.skinSmoothBitmap != null && !bv.skinSmoothBitmap.isRecycled())) {
                    return null;
                }
                bv.skinSmoothBitmap.setPixels(dstPixels, 0, width, 0, 0, width, height);
                BeautyJNI.a(pixels, dstPixels);

                if (!(bv.skinDetailBitmap != null && !bv.skinDetailBitmap.isRecycled())) {
                    return null;
                }
                bv.skinDetailBitmap.setPixels(pixels, 0, width, 0, 0, width, height);


                // write both bitmaps to temp files and free them
                try {
                    File file = new File(Environment.getExternalStorageDirectory()
                            + getString(beauty.plus.beautycamplus.R.string.directory)
                            + "dstSkin.tmp");

                    // An existing file is deleted and created empty, so the mapping below starts
                    // from a new file.
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }

                    RandomAccessFile smoothFile = new RandomAccessFile(file, "rw");
                    FileChannel smoothChannel = smoothFile.getChannel();
                    bv.skinSmoothBitmap.copyPixelsToBuffer(smoothChannel.map(FileChannel.MapMode.READ_WRITE, 0, bv.skinSmoothBitmap.getRowBytes() * height));
                    // The bitmap is recycled right after writing, so the field holds a recycled
                    // bitmap until getSkinBitmapFromBuffer replaces it.
                    bv.skinSmoothBitmap.recycle();
                    smoothChannel.close();
                    smoothFile.close();


                    File file2 = new File(Environment.getExternalStorageDirectory()
                            + getString(beauty.plus.beautycamplus.R.string.directory)
                            + "dtlSkin.tmp");

                    if (file2.exists()) {
                        file2.delete();
                        file2.createNewFile();
                    }

                    RandomAccessFile detailFile = new RandomAccessFile(file2, "rw");
                    FileChannel detailChannel = detailFile.getChannel();
                    bv.skinDetailBitmap.copyPixelsToBuffer(detailChannel.map(FileChannel.MapMode.READ_WRITE, 0, bv.skinDetailBitmap.getRowBytes() * height));
                    bv.skinDetailBitmap.recycle();
                    detailChannel.close();
                    detailFile.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            System.out.println(label + " out");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task leaves the flags alone; the replacement created in updateSmooth
            // sets isSmoothDetecting again in its onPreExecute.
            if (!isCancelled()) {

                // A release that arrived during the work is finished here: the layers are read
                // from the files just written and applied from the current radiusScale.
                if (skinSmoothPending) {
                    bv.getSkinBitmapFromBuffer();
                    bv.applySkinSmooth();
                    bv.restoreEffect();
                    bv.invalidate();

                    skinSmoothPending = false;
                }
                isSmoothDetecting = false;

                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    public class SlimTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public SlimTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.setMessage(getString(beauty.plus.beautycamplus.R.string.slimming));
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Crops the view's sourceBitmap, the committed image, so slimming does not stack on
            // earlier slim previews.
            Bitmap bitmap = Bitmap.createBitmap(bv.sourceBitmap, bv.cropRect.left, bv.cropRect.top,
                    bv.cropRect.width(), bv.cropRect.height());


            // The mask is used only when prepareFaceMask found cheek landmarks for both sides.
            if (bv.faceMask.getAnchors() != null && bv.faceMask.getSegments() != null) {
                bv.faceMask.apply(bitmap, bv.cropRect.width(), bv.cropRect.height());

                if (bitmap != null && !bitmap.isRecycled()) {
                    // The crop goes back at cropRect's corner in baseBitmap, replacing the face
                    // area there.
                    bv.workCanvas.drawBitmap(bitmap, bv.cropRect.left, bv.cropRect.top, null);
                    bitmap.recycle();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is reset so the other tasks sharing waitDialog show the generic
                // text. This happens only when the dialog was still showing.
                waitDialog.setMessage(getString(beauty.plus.beautycamplus.R.string.pleaseWait));
            }
        }
    }

    public class LipColorTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public LipColorTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // blurPaint and outlinePath exist only after prepareLip succeeded; otherwise nothing
            // is drawn and only the refresh runs.
            if (bv.blurPaint != null && bv.outlinePath != null) {
                // lipColorIndex must be a valid index into lipColors.
                bv.blurPaint.setColor(BeautyFilters.lipColors[lipColorIndex]);
                // The lip outline is painted in the chosen colour with the 5-pixel blur into
                // maskBitmap, which is local to detailRect.
                bv.maskCanvas2.drawPath(bv.outlinePath, bv.blurPaint);

                // With the mouth open, the inner mouth contour is cut out of the colour so the
                // teeth stay uncoloured.
                if (isMouthOpen)
                    bv.maskCanvas2.drawPath(bv.contourPath, bv.clearPaint);

                int[] pixels = new int[bv.detailRect.width() * bv.detailRect.height()];
                // As in the other callers here, the second array passed to applyMask is the one
                // written back; maskPixels holds the source pixels under detailRect taken in
                // prepareLip.
                bv.maskBitmap.getPixels(pixels, 0, bv.detailRect.width(), 0, 0, bv.detailRect.width(), bv.detailRect.height());
                BeautyFilters.applyMask(bv.maskPixels, pixels);
                bv.maskBitmap.setPixels(pixels, 0, bv.detailRect.width(), 0, 0, bv.detailRect.width(), bv.detailRect.height());

                // baseBitmap is reset to the committed image first, so changing colour or strength
                // replaces the old lip colour rather than adding to it.
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, bv.bitmapPaint);

                // Strength 0 to 25 maps to alpha 0 to 150. Example: the panel's starting 15 gives
                // 90.
                bv.maskPaint.setAlpha(bv.radiusScale * 6);
                if (bv.maskBitmap != null && !bv.maskBitmap.isRecycled()) {
                    bv.workCanvas.drawBitmap(bv.maskBitmap, bv.detailRect.left, bv.detailRect.top, bv.maskPaint);

                    //clear mask
                    for (int i = 0; i < pixels.length; ++i) {
                        pixels[i] = 0;
                    }
                    bv.maskBitmap.setPixels(pixels, 0, bv.detailRect.width(), 0, 0, bv.detailRect.width(), bv.detailRect.height());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the original, then lays the teeth bitmap over it at teethBounds.
     */
    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public TeethTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bv.teethPaint != null) {
                // baseBitmap is reset first, so a new strength replaces the old whitening.
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, bv.bitmapPaint);

                // Strength 0 to 25 maps to alpha 0 to 100.
                bv.teethPaint.setAlpha(bv.radiusScale * 4);
                if (bv.teethBitmap != null && !bv.teethBitmap.isRecycled()) {
                    bv.workCanvas.drawBitmap(bv.teethBitmap, bv.teethBounds.left, bv.teethBounds.top, bv.teethPaint);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets to the original, then enlarges the left eye in leftEnlargeBounds and the right eye in
     * rightEnlargeBounds. Empty bounds are skipped.
     */
    public class EyeEffectTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public EyeEffectTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // baseBitmap is reset to the committed image; the first eye's result is already in
            // baseBitmap when the second eye is processed, since both read and write that bitmap.
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            // The enlarge rectangles come from prepareContours; an empty one means no bounds were
            // found for that eye.
            if (!bv.leftEnlargeBounds.isEmpty()) {
                BeautyFilters.enlargeEye(bv.workCanvas, bv.baseBitmap, bv.leftEyeLandmarks, bv.leftEnlargeBounds, bv.radiusScale,
                        bv.bitmapPaint);
            }

            if (!bv.rightEnlargeBounds.isEmpty()) {
                BeautyFilters.enlargeEye(bv.workCanvas, bv.baseBitmap, bv.rightEyeLandmarks, bv.rightEnlargeBounds, bv.radiusScale,
                        bv.bitmapPaint);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The left result is drawn at leftEyeBagRect and the right at rightEyeBagRect. If the left
     * result is missing, the right side is skipped too.
     */
    public class EyeBagTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public EyeBagTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // baseBitmap is reset first, so a new strength replaces the old result.
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            // The eye bitmaps and paths come from prepareEyes, with each path in its own eye
            // bitmap's local space; radiusScale is passed as the last argument.
            Bitmap leftResult = BeautyFilters.renderRegion(bv.tempCanvas, bv.leftEyeBitmap, bv.leftEyePath,
                    bv.fillPaint, bv.strokePaint, bv.radiusScale);
            if (leftResult == null || leftResult.isRecycled()) {
                return null;
            }

            bv.workCanvas.drawBitmap(leftResult, bv.leftEyeBagRect.left, bv.leftEyeBagRect.top, null);

            Bitmap rightResult = BeautyFilters.renderRegion(bv.tempCanvas, bv.rightEyeBitmap, bv.rightEyePath,
                    bv.fillPaint, bv.strokePaint, bv.radiusScale);
            if (rightResult != null && !rightResult.isRecycled()) {
                bv.workCanvas.drawBitmap(rightResult, bv.rightEyeBagRect.left, bv.rightEyeBagRect.top, null);
                rightResult.recycle();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Colours the lens mask with lensColors[eyeColorIndex]. For each eye it copies the eye region,
     * erases outside the stroke path and fills what remains with the lens, then blends that over
     * the original. Any missing bitmap or stroke list ends the run early, leaving the canvas
     * partly drawn.
     */
    public class EyeColorTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public EyeColorTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The image is reset here and again before the lens is drawn; without lensMaskPixels
            // only this reset happens.
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            if (bv.lensMaskPixels != null) {
                // The tinted mask pixels are written into brushBitmap, which was scaled to
                // brushRadius in initLensBitmaps.
                BeautyFilters.colorize(bv.lensMaskPixels, BeautyFilters.lensColors[eyeColorIndex]);
                bv.brushBitmap.setPixels(bv.lensMaskPixels, 0, bv.brushBitmap.getWidth(), 0, 0, bv.brushBitmap.getWidth(), bv.brushBitmap.getHeight());

                if (!(bv.lensSourceBitmap != null && !bv.lensSourceBitmap.isRecycled())) {
                    return null;
                }

                // maskCanvas now targets lensSourceBitmap, and the tinted mask is drawn onto the
                // lens texture.
                bv.maskCanvas = new Canvas(bv.lensSourceBitmap);
                Paint lensPaint = new Paint();

                lensPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                if (!(bv.brushBitmap != null && !bv.brushBitmap.isRecycled())) {
                    return null;
                }
                bv.maskCanvas.drawBitmap(bv.brushBitmap, 0, 0, null);

                if (!(bv.lensBitmap != null && !bv.lensBitmap.isRecycled())) {
                    return null;
                }

                Canvas lensTempCanvas = new Canvas(bv.lensBitmap);
                //copy the eye region of the source into the lens bitmap
                Rect bounds1 = new Rect(0, 0, bv.leftEyeRect.width(), bv.leftEyeRect.height());
                lensTempCanvas.drawBitmap(bv.sourceBitmap, bv.leftEyeRect, bounds1, null);

                if (!(bv.leftEyeLandmarks != null && bv.leftEyeLandmarks.size() != 0)) {
                    return null;
                }
                // The eye outline is moved into lensBitmap's space; inverse even-odd fill covers
                // everything outside it, which the CLEAR paint then erases.
                bv.leftLensPath = BeautyFilters.createPath(bv.leftEyeLandmarks);
                bv.leftLensPath.offset(-bv.leftEyeRect.left, -bv.leftEyeRect.top);
                bv.leftLensPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                Paint clearPaint = new Paint();
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                //erase everything outside the brush strokes
                lensTempCanvas.drawPath(bv.leftLensPath, clearPaint);

                Paint lensPaint2 = new Paint();
                lensPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                if (!(bv.lensSourceBitmap != null && !bv.lensSourceBitmap.isRecycled() && bv.leftEyeCenter != null)) {
                    return null;
                }

                // The lens square is centred on the eye centre inside the grown rectangle.
                // Example: centre x 520, brushRadius 60 and leftEyeRect.left 470 give 520 − 30 −
                // 470 = 20.
                lensTempCanvas.drawBitmap(bv.lensSourceBitmap,
                        bv.leftEyeCenter.x - beautyView.brushRadius / 2 - bv.leftEyeRect.left,
                        bv.leftEyeCenter.y - beautyView.brushRadius / 2 - bv.leftEyeRect.top,
                        lensPaint2);

                // The image is reset once more, so the lens is laid over the committed image and
                // not over an earlier lens.
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

                Paint lensPaint3 = new Paint();
                // Strength 0 to 25 maps to alpha 0 to 125, and a 2-pixel blur softens the lens
                // edge.
                lensPaint3.setAlpha(bv.radiusScale * 5);

                lensPaint3.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

                if (!(bv.lensBitmap != null && !bv.lensBitmap.isRecycled())) {
                    return null;
                }
                bv.workCanvas.drawBitmap(bv.lensBitmap, bv.leftEyeRect.left, bv.leftEyeRect.top, lensPaint3);

                if (!(bv.lensOverlayBitmap != null && !bv.lensOverlayBitmap.isRecycled())) {
                    return null;
                }

                // The right eye repeats the left steps with lensOverlayBitmap and rightEyeBounds,
                // the grown right rectangle.
                Canvas lensTempCanvas2 = new Canvas(bv.lensOverlayBitmap);
                Rect bounds2 = new Rect(0, 0, bv.rightEyeBounds.width(), bv.rightEyeBounds.height());
                lensTempCanvas2.drawBitmap(bv.sourceBitmap, bv.rightEyeBounds, bounds2, null);

                if (!(bv.rightEyeLandmarks != null && bv.rightEyeLandmarks.size() != 0)) {
                    return null;
                }
                bv.rightLensPath = BeautyFilters.createPath(bv.rightEyeLandmarks);
                bv.rightLensPath.offset(-bv.rightEyeBounds.left, -bv.rightEyeBounds.top);
                bv.rightLensPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                lensTempCanvas2.drawPath(bv.rightLensPath, clearPaint);

                if (!(bv.lensSourceBitmap != null && !bv.lensSourceBitmap.isRecycled() && bv.rightEyeCenter != null)) {
                    return null;
                }
                lensTempCanvas2.drawBitmap(bv.lensSourceBitmap,
                        bv.rightEyeCenter.x - beautyView.brushRadius / 2 - bv.rightEyeBounds.left,
                        bv.rightEyeCenter.y - beautyView.brushRadius / 2 - bv.rightEyeBounds.top,
                        lensPaint2);

                if (!(bv.lensOverlayBitmap != null && !bv.lensOverlayBitmap.isRecycled())) {
                    return null;
                }
                bv.workCanvas.drawBitmap(bv.lensOverlayBitmap, bv.rightEyeBounds.left, bv.rightEyeBounds.top, lensPaint3);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code, not the request code, is compared with 11; on a match this editor
        // closes with RESULT_OK.
        if (resultCode == 11) {
            Toast.makeText(activity, "resume", Toast.LENGTH_SHORT).show();

            setResult(RESULT_OK);
            finish();
        }
    }


    private void prepareAd() {
        // A loaded ad is kept; otherwise a new interstitial replaces any earlier object.
        if (interstitialAd!=null && interstitialAd.isAdLoaded())
            return;

        interstitialAd = new InterstitialAd(this, AdIds.interstitialId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After the user closes an ad, the next one starts loading.
                loadAd();
            }

            // ad loaded
            @Override
            public void onAdLoaded(Ad ad) {
            }

            // failed to load
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });
    }

    private void loadAd() {
        // loadAd does nothing when there is no ad object or one is already loaded.
        if (interstitialAd != null && !interstitialAd.isAdLoaded())
            interstitialAd.loadAd();
    }

    private void showAd() {
        // When no ad is loaded yet, saving goes on without one.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    BeautyState adapter2;
    ViewGroup container;
    int selectedToolIndex = 0;

    /**
     * Restores baseBitmap from sourceBitmap and paints the left and right path areas off the UI
     * thread, with waitDialog shown while it runs. The preview refresh happens in onPostExecute on
     * the UI thread.
     */
    public class BrightenTask extends AsyncTask {
        BeautyCanvasView view;

        @Override
        protected Object doInBackground(Object[] params) {
            // drawOverlays returns null, and onPostExecute casts that null to Void.
            return drawOverlays();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDraw((Void) result);
        }

        public BrightenTask(BeautyCanvasView view) {
            this.view = view;
        }

        protected Void drawOverlays(Void... params) {
            // 复制图片到画布
            view.workCanvas.drawBitmap(view.sourceBitmap, 0.0F, 0.0F, null);
            if (view.leftAreaPath != null) {
                // prepareSkin builds the two paths in the local space of their padded bounds; the
                // strength passed is twice radiusScale, 0 to 50.
                BeautyFilters.drawPathArea(view.workCanvas, view.scratchCanvas, view.sourceBitmap, view.leftAreaPath,
                        view.leftAreaBounds, view.fillPaint, view.strokePaint, view.bitmapPaint, view.radiusScale * 2);
            }
            if (view.rightAreaPath != null) {
                BeautyFilters.drawPathArea(view.workCanvas, view.scratchCanvas, view.sourceBitmap, view.rightAreaPath,
                        view.rightAreaBounds, view.fillPaint, view.strokePaint, view.bitmapPaint, view.radiusScale * 2);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            BeautyActivity.this.waitDialog.show();
        }

        protected void finishDraw(Void result) {
            // 刷新界面
            view.restoreEffect();
            view.invalidate();
            if (BeautyActivity.this.waitDialog.isShowing()) {
                try {
                    BeautyActivity.this.waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tints the left and right mask regions with the selected blush colour and composites them
     * over a fresh copy of sourceBitmap. Nothing is drawn while colorPaint is null.
     */
    public class BlushTask extends AsyncTask {
        BeautyCanvasView view;

        @Override
        protected Object doInBackground(Object[] params) {
            return drawMasks();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishMask((Void) result);
        }

        public BlushTask(BeautyCanvasView view) {
            this.view = view;
        }

        protected Void drawMasks(Void... params) {
            // colorPaint exists only after buildMaskBitmaps built the left mask.
            if (view.colorPaint != null) {
                // 复制图片到画布
                view.workCanvas.drawBitmap(view.sourceBitmap, 0.0F, 0.0F, null);
                // Strength 0 to 25 maps to alpha 0 to 150, as for the lip colour.
                view.colorPaint.setAlpha(view.radiusScale * 6);
                int[] pixels = new int[view.leftMaskRect.width() * view.leftMaskRect.height()];
                // blushPosition indexes BeautyFilters.blushColors, so it has to stay within that array.
                view.maskFillPaint.setColor(BeautyFilters.blushColors[BeautyActivity.this.blushPosition]);
                // The cheek path, already in leftMaskBitmap's local space, is painted in the blush
                // colour with the blur set in buildMaskBitmaps.
                view.leftMaskCanvas.drawPath(view.leftMaskPath, view.maskFillPaint);
                view.sourceBitmap.getPixels(pixels, 0, view.leftMaskRect.width(), view.leftMaskRect.left,
                        view.leftMaskRect.top, view.leftMaskRect.width(), view.leftMaskRect.height());
                view.leftMaskBitmap.getPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0,
                        view.leftMaskRect.width(), view.leftMaskRect.height());
                // As in the other callers here, the second array passed to applyMask is the one
                // written back to the bitmap.
                BeautyFilters.applyMask(pixels, view.leftMaskPixels);
                view.leftMaskBitmap.setPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0,
                        view.leftMaskRect.width(), view.leftMaskRect.height());
                if (view.leftMaskBitmap != null && !view.leftMaskBitmap.isRecycled()) {
                    BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.leftMaskBitmap,
                            BeautyActivity.this.beautyView.leftMaskRect.left,
                            BeautyActivity.this.beautyView.leftMaskRect.top, view.colorPaint);
                    // Zeroing and writing back empties the left mask for the next run; the right
                    // cheek is then drawn the same way.
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0;
                    }
                    view.leftMaskBitmap.setPixels(pixels, 0, view.leftMaskRect.width(), 0, 0,
                            view.leftMaskRect.width(), view.leftMaskRect.height());
                    int[] rightPixels = new int[view.rightMaskRect.width() * view.rightMaskRect.height()];
                    view.rightMaskCanvas.drawPath(view.rightMaskPath, view.maskFillPaint);
                    view.sourceBitmap.getPixels(rightPixels, 0, view.rightMaskRect.width(), view.rightMaskRect.left,
                            view.rightMaskRect.top, view.rightMaskRect.width(), view.rightMaskRect.height());
                    view.rightMaskBitmap.getPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0,
                            view.rightMaskRect.width(), view.rightMaskRect.height());
                    BeautyFilters.applyMask(rightPixels, view.rightMaskPixels);
                    view.rightMaskBitmap.setPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0,
                            view.rightMaskRect.width(), view.rightMaskRect.height());
                    if (view.rightMaskBitmap != null && !view.rightMaskBitmap.isRecycled()) {
                        BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.rightMaskBitmap,
                                BeautyActivity.this.beautyView.rightMaskRect.left,
                                BeautyActivity.this.beautyView.rightMaskRect.top, view.colorPaint);
                        for (int i = 0; i < rightPixels.length; i++) {
                            rightPixels[i] = 0;
                        }
                        // 每次复制完原图像后，清空
                        view.rightMaskBitmap.setPixels(rightPixels, 0, view.rightMaskRect.width(), 0, 0,
                                view.rightMaskRect.width(), view.rightMaskRect.height());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            BeautyActivity.this.waitDialog.show();
        }

        protected void finishMask(Void result) {
            view.restoreEffect();
            view.invalidate();
            if (BeautyActivity.this.waitDialog.isShowing()) {
                try {
                    BeautyActivity.this.waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the photo with a pan and zoom matrix and holds the crop, mask paths and layers that
     * the background tasks read and write.
     * Custom editing view. Its three working bitmaps are mutable ARGB_8888 copies of the
     * activity's sourceBitmap. The view's own sourceBitmap stays as the untouched base.
     * baseBitmap receives edits through workCanvas. workBitmap is what onDraw puts on screen,
     * filled through resultCanvas.
     */
    public class BeautyCanvasView extends View {

        // Scales the view matrix around the gesture focus, never below the minimum scale.
        class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private ScaleListener() {
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] point = new float[]{detector.getFocusX(), detector.getFocusY()};
                // Each step's factor is clamped to 0.1 to 5 before it is applied.
                float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                BeautyCanvasView.this.viewMatrix.postScale(scaleFactor, scaleFactor, point[0], point[1]);
                BeautyCanvasView.this.viewMatrix.getValues(BeautyCanvasView.this.matrixBuffer);
                // matrixBuffer[0] is the x scale entry of the matrix.
                float scale = BeautyCanvasView.this.matrixBuffer[0];
                // Zooming out below the fit is undone around the same focus. Example: minScale 0.5
                // and a result of 0.4 give a correcting factor of 1.25.
                if (scale < BeautyCanvasView.this.minScale) {
                    BeautyCanvasView.this.viewMatrix.postScale(BeautyCanvasView.this.minScale / scale,
                            BeautyCanvasView.this.minScale / scale, point[0], point[1]);
                }
                BeautyCanvasView.this.invalidate();
                return true;
            }
        }

        /**
         * A float pair used by applySlim for the moved inner cheek points.
         */
        public class PointFloat {
            float valueX;
            float valueY;

            PointFloat(float valueX, float valueY) {
                this.valueX = valueX;
                this.valueY = valueY;
            }
        }

        /**
         * A manual acne patch: a round bitmap with its top-left corner in image coordinates;
         * appliedTools keeps these in stroke order.
         */
        class Layer {
            Bitmap bitmap;
            int left;
            int top;
        }

        /**
         * Per-gesture edit state of the canvas view: each tool's applied level, the filter index,
         * the landmarks and eye centres saved for a landmark edit, and which corner box shows the
         * magnifier (magnifierOnLeft, magnifierOnRight).
         * Lists and points are created once. reset() clears the lists in place without replacing
         * them, so references to them stay valid, and it leaves savedLeftEyeCenter and
         * savedRightEyeCenter unchanged.
         * The constructor is private, so only code inside BeautyActivity can create an EditState.
         */
        class EditState {
            public List<FaceFeature> savedLeftEyeLandmarks = new ArrayList<>();
            public List<FaceFeature> savedInnerMouthLandmarks = new ArrayList<>();
            public List<FaceFeature> savedOuterLipLandmarks = new ArrayList<>();
            public List<FaceFeature> savedRightEyeLandmarks = new ArrayList<>();
            public boolean magnifierOnLeft = false;
            public boolean magnifierOnRight = false;
            public Point savedLeftEyeCenter = new Point();
            public Point savedRightEyeCenter = new Point();
            public int acneLevel = 0;
            public int brightenLevel = 0;
            public int enlargeLevel = 0;
            public int eyeBagLevel = 0;
            public int slimLevel = 0;
            public int skinLevel = 0;
            public int filterIndex = 0;

            private EditState() {
                this.savedInnerMouthLandmarks = new ArrayList<>();
                this.magnifierOnLeft = false;
                this.magnifierOnRight = false;
                this.savedLeftEyeLandmarks = new ArrayList<>();
                this.savedLeftEyeCenter = new Point();
                this.savedOuterLipLandmarks = new ArrayList<>();
                this.acneLevel = 0;
                this.brightenLevel = 0;
                this.enlargeLevel = 0;
                this.eyeBagLevel = 0;
                this.slimLevel = 0;
                this.skinLevel = 0;
                this.savedRightEyeLandmarks = new ArrayList<>();
                this.savedRightEyeCenter = new Point();
                this.filterIndex = 0;
            }

            /**
             * Levels, flags and point lists are cleared. The savedLeftEyeCenter and
             * savedRightEyeCenter points keep their last values.
             */
            public void reset() {
                acneLevel = 0;
                slimLevel = 0;
                skinLevel = 0;
                eyeBagLevel = 0;
                enlargeLevel = 0;
                brightenLevel = 0;
                filterIndex = 0;
                magnifierOnLeft = false;
                magnifierOnRight = false;
                savedLeftEyeLandmarks.clear();
                savedRightEyeLandmarks.clear();
                savedOuterLipLandmarks.clear();
                savedInnerMouthLandmarks.clear();
            }
        }
        /**
         * Acne brush radius in image pixels; set from the slider through minScale.
         */
        int strokeWidth;
        /**
         * The acne detail layer for cropRect, RGB_565; read from detail.tmp when missing or
         * recycled.
         */
        Bitmap acneBitmap;
        Bitmap autoDetailBitmap;
        Bitmap skinDetailBitmap;
        Bitmap autoSmoothBitmap;
        Bitmap skinSmoothBitmap;
        Bitmap leftEyeBitmap;
        Bitmap rightEyeBitmap;
        Bitmap eyeBrushBitmap;
        Canvas maskCanvas;
        Bitmap maskBitmap;
        int[] maskPixels;
        int brushRadius;
        FaceResult faceResult;
        Rect detailRect;
        FaceMask faceMask;
        Path contourPath;
        Paint overlayPaint;
        Rect leftAreaRect2;
        Rect leftAreaBounds;
        Rect leftExtraRect;
        Rect leftExtraRect2;
        Canvas brushCanvas;
        Paint brushPaint;
        Bitmap brushBitmap;
        int[] brushPixels;
        Rect brushRect;
        SparseArray<Region> pointsById;
        HashSet<Region> activeCircles;
        LinkedHashSet<Layer> appliedTools;
        SparseArray<Region> activePointers;
        HashSet<Region> regions;
        float lastX;
        float lastY;
        int touchMode;
        RectF clipRectF;
        /**
         * Maps image coordinates to view coordinates for drawing; fitMatrixToView replaces it on
         * every layout and apply.
         */
        Matrix viewMatrix;
        PointFloat startPoint;
        /**
         * The inverse of viewMatrix, refreshed on touch and in drawMagnifier. Touch handling is
         * skipped while it is null.
         */
        Matrix baseMatrix;
        Bitmap leftMaskBitmap;
        Canvas leftMaskCanvas;
        Path leftMaskPath;
        int[] leftMaskPixels;
        Rect leftMaskRect;
        Rect leftRect;
        Bitmap leftBitmap;
        Path leftPath;
        Path leftAreaPath;
        Rect leftAreaRect;
        Paint addPaint;
        Rect rightExtraRect;
        Rect rightExtraRect2;
        Bitmap resultBitmap;
        Paint linePaint;
        Rect lineRect;
        Rect cropRect;
        PointFloat endPoint;
        Path outlinePath;
        Paint fillPaint;
        /**
         * Shared 0 to 25 strength read by every task and stored into EditState by applyTool.
         */
        int radiusScale;
        Point leftEyeCenter;
        Point rightEyeCenter;
        Bitmap rightMaskBitmap;
        Canvas rightMaskCanvas;
        Path rightMaskPath;
        int[] rightMaskPixels;
        Rect rightMaskRect;
        Rect rightRect;
        Bitmap rightBitmap;
        Path rightPath;
        Path rightAreaPath;
        Rect rightAreaRect;
        Rect rightAreaRect2;
        Rect rightAreaBounds;
        Bitmap displayBitmap;
        Bitmap originalBitmap;
        Runnable animationRunnable;
        Bitmap tempBitmap;
        Canvas tempCanvas;
        Paint erasePaint;
        Path touchPath;
        Path previewPath;
        Path shapePath;
        Paint pathPaint;
        Path clipPath;
        int[] pixelBuffer;
        Paint colorPaint;
        Paint maskFillPaint;
        Path upperPath;
        Path lowerPath;
        Path innerPath;
        Path outerPath;
        boolean isMoving = false;
        int animationStep = 0;
        int animationSteps = 20;
        RectF imageBounds = new RectF();
        PointF centerPoint = new PointF();
        float[] matrixValues = new float[2];
        int animationDelay = 15;
        boolean isComparing = false;
        boolean isFirstTouch = true;
        boolean manualAcneMode;
        boolean landmarkReady = false;
        /**
         * The starting 0.1 is replaced by the fit scale when fitMatrixToView first runs.
         */
        float minScale = 0.1F;
        int offsetXValue = 0;
        int offsetYValue = 0;
        RectF viewBoundsValues = new RectF();
        private int activePointerId = 1;
        /**
         * These field initializers copy the activity's sourceBitmap, so it must be set before the
         * view is constructed, as onCreate does.
         */
        Bitmap baseBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        public Bitmap workBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap sourceBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        /**
         * The canvas names do not follow the bitmap names: workCanvas draws into baseBitmap,
         * workCanvas2 into the view's sourceBitmap, and resultCanvas into workBitmap.
         */
        Canvas workCanvas = new Canvas(baseBitmap);
        Canvas workCanvas2 = new Canvas(sourceBitmap);
        Canvas resultCanvas = new Canvas(workBitmap);
        Canvas scratchCanvas = new Canvas();
        EditState state = new EditState();
        Paint bitmapPaint = new Paint();
        int imageWidth;
        int imageHeight;
        private ScaleGestureDetector scaleDetector;
        boolean autoApplied;
        boolean skinApplied;
        boolean acneDetected;
        boolean slimApplied;
        boolean eyeBagApplied;
        boolean enlargeApplied;
        boolean brightenApplied;
        boolean lipApplied;
        boolean blushApplied;
        boolean baseApplied;
        boolean eyeColorApplied;
        boolean useWorkCanvas;
        Bitmap lensBitmap;
        Bitmap lensOverlayBitmap;
        Bitmap lensSourceBitmap;
        int[] lensMaskPixels;
        Path rightLensPath;
        Rect rightEyeBounds;
        Runnable pendingRunnable;
        Bitmap brushBitmap2;
        Path leftEyeMaskPath;
        Path rightEyeMaskPath;
        Path mouthMaskPath;
        Paint blurPaint2;
        Path borderPath;
        Path topLeftPath;
        Path topRightPath;
        Path bottomRightPath;
        Path bottomLeftPath;
        boolean isAnimating = false;
        RectF tmpRect = new RectF();
        int offsetX = 0;
        int offsetY = 0;
        FaceResult faceData;
        /**
         * Holds the nine values that Matrix.getValues fills.
         */
        float[] matrixBuffer = new float[9];
        Rect leftEyeBagRect;
        Rect eyeRect;
        RectF viewBounds = new RectF();
        Path leftLensPath;
        Rect leftEyeRect;
        Rect rightEyeRect;
        boolean hasBlushMask;
        boolean hasBaseMask;
        boolean hasLensMask;
        Rect rightEnlargeBounds;
        Rect teethBounds;
        Rect rightEyeBagRect;
        Rect tempRect;
        Rect leftEnlargeBounds;
        Bitmap teethBitmap;
        Paint strokePaint, teethPaint, clearPaint, maskPaint, blurPaint;
        RectF tempRectF;
        /**
         * Half the side of a magnifier box, in view pixels; also the greatest distance at which a
         * press picks a landmark handle.
         */
        int eyeSize;
        List<FaceFeature> leftEyeLandmarks, rightEyeLandmarks, contourLandmarks, leftCheekLandmarks, rightCheekLandmarks, innerMouthLandmarks,
                outerLipLandmarks;
        Path leftEyePath, rightEyePath;
        boolean hasTeethMask;
        /**
         * Flags for the prepared shapes; resetPaths and resetMasks clear them after an apply so
         * they are rebuilt from the committed image.
         */
        boolean lipMaskReady, brushSizeInitialized, eyeReady, boundsReady, skinReady;
        Runnable itemRunnable;
        int animStep = 0, animSteps = 20;
        Canvas maskCanvas2;
        Path blushPath;
        Rect handleLeftRect;
        Rect handleRightRect;
        int rowCount;
        int columnCount;
        Paint pointPaint;
        Paint highlightPaint;
        Paint circleStrokePaint;

        public BeautyCanvasView(Context context) {
            super(context);
            // Bitmap filtering smooths the picture when the matrix scales it.
            bitmapPaint.setFilterBitmap(true);
            imageWidth = BeautyActivity.this.sourceBitmap.getWidth();
            imageHeight = BeautyActivity.this.sourceBitmap.getHeight();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            fillPaint = new Paint();
            strokePaint = new Paint();
            leftEyeLandmarks = new ArrayList<>();
            rightEyeLandmarks = new ArrayList<>();
            contourLandmarks = new ArrayList<>();
            leftCheekLandmarks = new ArrayList<>();
            rightCheekLandmarks = new ArrayList<>();
            outerLipLandmarks = new ArrayList<>();
            innerMouthLandmarks = new ArrayList<>();
            autoApplied = false;
            skinApplied = false;
            acneDetected = false;
            slimApplied = false;
            eyeBagApplied = false;
            enlargeApplied = false;
            brightenApplied = false;
            lipApplied = false;
            blushApplied = false;
            baseApplied = false;
            pointPaint = new Paint();
            pointPaint.setColor(Color.WHITE);
            pointPaint.setStrokeWidth(3.0F);
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setAntiAlias(true);
            highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            highlightPaint.setColor(2147450704);
            highlightPaint.setStyle(Paint.Style.FILL);
            circleStrokePaint = new Paint();
            circleStrokePaint.setAntiAlias(true);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
            circleStrokePaint.setStrokeWidth(1.0F);
            circleStrokePaint.setColor(Color.BLACK);
            tempCanvas = new Canvas();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Layout calls this with the view's size, which sets the size the fit uses and builds
            // viewMatrix; until it runs, viewMatrix is null.
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // 设定canvas宽高
            BeautyActivity.this.canvasWidth = width;
            BeautyActivity.this.canvasHeight = height;
            fitMatrixToView(width, height);
        }

        /**
         * Draws the image through the view matrix, then the touch markers on top.
         * @param canvas View
         */
        @Override
        public void onDraw(Canvas canvas) {
            // Unless compare is held, workBitmap is shown as it stands, together with the
            // markers.
            if (isComparing) {
                // After apply or cancel, or before any tool, holding compare shows the activity's
                // original bitmap.
                if (BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.APPLY)
                        || BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.CANCEL)
                        || BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.NONE)) {
                    canvas.drawBitmap(BeautyActivity.this.sourceBitmap, viewMatrix, bitmapPaint);
                    return;
                }
                if (BeautyActivity.this.effectFragment.getFilterState().isDefault()) {
                    canvas.drawBitmap(BeautyActivity.this.sourceBitmap, viewMatrix, bitmapPaint);
                    return;
                }
                // The preview is rebuilt from sourceBitmap on every draw, so the effect for
                // state.filterIndex never compounds across frames.
                resultCanvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, null);
                EffectFragment.applyEffects(state.filterIndex, workBitmap);
            }
            // workBitmap is drawn through viewMatrix, so zoom, rotation and flips change only the
            // display.
            canvas.drawBitmap(workBitmap, viewMatrix, bitmapPaint);
            // 点位
            if (regions != null) {
                for (Region region : regions) {
                    // Handle positions are in image coordinates and are mapped to the screen on
                    // every draw, so they follow zoom and pan.
                    float[] pts = {region.x, region.y};
                    BeautyActivity.this.beautyView.viewMatrix.mapPoints(pts);
                    // pointPaint's colour is replaced for each region by region.fillColor.
                    pointPaint.setColor(region.fillColor);
                    // A WHITE border marks an iris handle: a large shaded circle of half
                    // brushRadius shows the lens size, with a small dot at the centre.
                    if (region.borderColor == Color.WHITE) {
                        canvas.drawCircle(pts[0], pts[1], viewMatrix.mapRadius(brushRadius / 2), highlightPaint);
                        // 笔触大小
                        canvas.drawCircle(pts[0], pts[1], viewMatrix.mapRadius(brushRadius / 10), pointPaint);
                        continue;
                    }
                    canvas.drawCircle(pts[0], pts[1], viewMatrix.mapRadius(region.radius), pointPaint);
                    canvas.drawCircle(pts[0], pts[1], viewMatrix.mapRadius(region.radius), circleStrokePaint);
                }
            }
            if (activeCircles != null) {
                for (Region region : activeCircles) {
                    // The magnifier follows each active circle's anchor in view coordinates; in
                    // acne mode the brush circle gets one as well.
                    drawMagnifier(canvas, region.anchorX, region.anchorY);
                }
            }
        }

        /**
         * Blends over whatever baseBitmap already holds. Unlike applySkinSmooth, it does not reset
         * from sourceBitmap first.
         */
        private void blendLayers() {
            BeautyFilters.blendSmooth(workCanvas, autoSmoothBitmap, autoDetailBitmap, cropRect, radiusScale, overlayPaint);
        }

        /**
         * Rebuilds baseBitmap from displayBitmap with the effect for state.filterIndex, then puts each layer
         * on top. displayBitmap and originalBitmap are recreated from sourceBitmap when null or recycled.
         * appliedTools and activeCircles must be non-null.
         */
        private void redrawAcneSpots() {
            if (displayBitmap == null || displayBitmap.isRecycled()) {
                displayBitmap = BeautyActivity.this.beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (originalBitmap == null || originalBitmap.isRecycled()) {
                originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (displayBitmap != null && !displayBitmap.isRecycled()) {
                // baseBitmap restarts from displayBitmap with the committed filter, and the
                // patches are laid over it one by one.
                workCanvas.drawBitmap(displayBitmap, 0.0F, 0.0F, bitmapPaint);
                EffectFragment.applyEffects(state.filterIndex, baseBitmap);
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Canvas canvas = new Canvas(originalBitmap);
                    // originalBitmap receives the raw layer while baseBitmap gets a filtered copy. The
                    // temporary copy is recycled each pass, so only one extra bitmap is alive at a
                    // time.
                    for (Layer layer : appliedTools) {
                        canvas.drawBitmap(layer.bitmap, layer.left, layer.top, null);
                        Bitmap bitmap = layer.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        EffectFragment.applyEffects(state.filterIndex, bitmap);
                        workCanvas.drawBitmap(bitmap, layer.left, layer.top, null);
                        bitmap.recycle();
                    }
                    // With no layers, originalBitmap is reset to the base instead.
                    if (appliedTools.size() == 0) {
                        canvas.drawBitmap(displayBitmap, 0.0F, 0.0F, null);
                    }
                    // The brush circle is drawn into baseBitmap itself, so restoreEffect carries
                    // it into workBitmap for display.
                    for (Region region : activeCircles) {
                        workCanvas.drawCircle(region.x, region.y, region.radius, strokePaint);
                    }
                }
            }
        }

        /**
         * Applies the acne detail over cropRect and redraws the layers unfiltered on top. It
         * then writes the result back into displayBitmap and originalBitmap, so each call builds on the
         * previous one.
         */
        private void redrawLayers() {
            if (displayBitmap == null || displayBitmap.isRecycled()) {
                displayBitmap = BeautyActivity.this.beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (originalBitmap == null || originalBitmap.isRecycled()) {
                originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (displayBitmap != null && !displayBitmap.isRecycled()) {
                workCanvas.drawBitmap(displayBitmap, 0.0F, 0.0F, bitmapPaint);
                // Auto acne strength is radiusScale, added through addPaint over the crop.
                BeautyFilters.blendDetail(workCanvas, sourceBitmap, acneBitmap, cropRect, radiusScale, addPaint);
                for (Layer layer : appliedTools) {
                    workCanvas.drawBitmap(layer.bitmap, layer.left, layer.top, null);
                }
                if (displayBitmap != null && !displayBitmap.isRecycled()) {
                    new Canvas(displayBitmap).drawBitmap(baseBitmap, 0.0F, 0.0F, null);
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        new Canvas(originalBitmap).drawBitmap(baseBitmap, 0.0F, 0.0F, null);
                    }
                }
            }
        }

        /**
         * Starts from sourceBitmap every time so repeated slider moves do not stack smoothing.
         * Intensity 0 leaves the plain original.
         */
        private void applySkinSmooth() {
            workCanvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, bitmapPaint);
            if (radiusScale != 0) {
                BeautyFilters.blendSmooth(workCanvas, skinSmoothBitmap, skinDetailBitmap, cropRect, radiusScale, overlayPaint);
            }
        }

        /**
         * With a default effect parameter the fragment shows the original and workBitmap is left
         * untouched. Otherwise workBitmap gets baseBitmap with the filter at selectedFilterIndex
         * applied.
         */
        private void restoreEffect() {
            if (BeautyActivity.this.effectFragment.getFilterState().isDefault()) {
                BeautyActivity.this.effectFragment.showOriginal();
                return;
            }
            resultCanvas.drawBitmap(baseBitmap, 0.0F, 0.0F, null);
            // workBitmap gets the filter chosen in the panel, not necessarily the committed
            // state.filterIndex.
            EffectFragment.applyEffects(BeautyActivity.this.selectedFilterIndex, workBitmap);
        }

        // Loads the acne pixels from the temp file into a new bitmap.
        private void getAcneBitmapFromBuffer() {
            // The size and config must match what AcneRemovalTask wrote: same cropRect, RGB_565
            // with 2 bytes per pixel.
            acneBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "detail.tmp"),
                        "rw");
                FileChannel channel = file.getChannel();
                acneBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        acneBitmap.getRowBytes() * cropRect.height()));
                channel.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads the auto beauty detail and smooth pixels from their temp files.
        private void getAutoBeautyBitmapFromBuffer() {
            // Both bitmaps are sized from cropRect before the files are read. Their row bytes
            // must match the layout written to dtlSmth.tmp and dstSmth.tmp.
            autoDetailBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
            autoSmoothBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile detailFile = new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dtlSmth.tmp"),
                        "rw");
                autoDetailBitmap.copyPixelsFromBuffer(detailFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0L,
                        autoDetailBitmap.getRowBytes() * cropRect.height()));
                detailFile.close();
                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dstSmth.tmp"),
                        "rw");
                FileChannel channel = file.getChannel();
                autoSmoothBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        autoSmoothBitmap.getRowBytes() * cropRect.height()));
                channel.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads the skin detail and smooth pixels from their temp files.
        private void getSkinBitmapFromBuffer() {
            try {
                File detailFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dtlSkin.tmp");
                // A bitmap is allocated only when its file has content and none is held. An
                // existing one is refilled in place, which assumes cropRect still has the size
                // it had when that bitmap was allocated.
                if (detailFile.length() != 0L && (skinDetailBitmap == null || skinDetailBitmap.isRecycled())) {
                    skinDetailBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
                }
                RandomAccessFile detail = new RandomAccessFile(detailFile, "rw");
                skinDetailBitmap.copyPixelsFromBuffer(detail.getChannel()
                        .map(FileChannel.MapMode.READ_WRITE, 0L, skinDetailBitmap.getRowBytes() * cropRect.height()));
                detail.close();
                File smoothFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dstSkin.tmp");
                if (smoothFile.length() != 0L && (skinSmoothBitmap == null || skinSmoothBitmap.isRecycled())) {
                    skinSmoothBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
                }
                RandomAccessFile file = new RandomAccessFile(smoothFile, "rw");
                FileChannel channel = file.getChannel();
                skinSmoothBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        skinSmoothBitmap.getRowBytes() * cropRect.height()));
                channel.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setScaleMatrix(int scaleType) {
            PointF centerOfImage = getCenterOfImage();
            if (scaleType == 0) {
                viewMatrix.reset();
                // Fits the whole image inside the view size held in canvasWidth x canvasHeight. For example,
                // a 1080 x 1920 view and a 2000 x 1000 image give scale min(0.54, 1.92) = 0.54, a drawn
                // size of 1080 x 540, and translateY = (1920 - 540) / 2 = 690, plus offsetY.
                float scale = Math.min((float) BeautyActivity.this.canvasWidth / (float) imageWidth, (float) BeautyActivity.this.canvasHeight / (float) imageHeight);
                // Both translations centre the fitted image, then add offsetX and offsetY.
                float translateX = offsetX + ((BeautyActivity.this.canvasWidth - imageWidth * scale) / 2.0f);
                float translateY = offsetY + ((BeautyActivity.this.canvasHeight - imageHeight * scale) / 2.0f);
                viewMatrix.postScale(scale, scale);
                viewMatrix.postTranslate(translateX, translateY);
            } else if (scaleType == 1) {
                fitMatrixToView(BeautyActivity.this.canvasWidth, BeautyActivity.this.canvasHeight);
            } else if (scaleType == 3) {
                // Rotations and flips turn around the image centre in view coordinates, so the
                // picture stays in place on screen.
                viewMatrix.postRotate(-90.0f, centerOfImage.x, centerOfImage.y);
            } else if (scaleType == 2) {
                viewMatrix.postRotate(90.0f, centerOfImage.x, centerOfImage.y);
            } else if (scaleType == 4) {
                viewMatrix.postScale(-1.0f, 1.0f, centerOfImage.x, centerOfImage.y);
            } else if (scaleType == 5) {
                viewMatrix.postScale(1.0f, -1.0f, centerOfImage.x, centerOfImage.y);
            }
            // postInvalidate lets this run from any thread.
            postInvalidate();
        }

        private void fitMatrixToView(int width, int height) {
            if (width > 0 && height > 0) {
                float imageWidth = BeautyActivity.this.sourceBitmap.getWidth();
                float imageHeight = BeautyActivity.this.sourceBitmap.getHeight();
                // Fits the whole image and centres it. Example: a 1080 × 1500 view and a 2000 ×
                // 3000 image give min(0.54, 0.5) = 0.5, a drawn size of 1000 × 1500, and a shift
                // of 40 pixels in x.
                float scale = Math.min((float) width / imageWidth, (float) height / imageHeight);
                // minScale becomes the fit scale, so pinch zoom cannot shrink the picture below
                // the full view.
                minScale = scale;
                // A new matrix each time, so any rotation or flip is dropped.
                viewMatrix = new Matrix();
                viewMatrix.reset();
                viewMatrix.postScale(scale, scale);
                viewMatrix.postTranslate((width - imageWidth * scale) / 2.0f, (height - imageHeight * scale) / 2.0f);
                invalidate();
            }
        }

        PointF getCenterOfImage() {
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (matrixValues == null) {
                matrixValues = new float[2];
            }
            // The image centre mapped to the screen. Example: with scale 0.5 and shift (40, 0), a
            // 2000 × 3000 image has its centre at (540, 750).
            matrixValues[0] = imageWidth / 2.0f;
            matrixValues[1] = imageHeight / 2.0f;
            viewMatrix.mapPoints(matrixValues);
            this.centerPoint.set(matrixValues[0], matrixValues[1]);
            return this.centerPoint;
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // Until baseMatrix exists (made by initBounds or by opening the landmark editor) every
            // touch is consumed and ignored.
            if (baseMatrix != null) {
                scaleDetector.onTouchEvent(motionEvent);
                // One finger works the manual acne brush or drags a landmark handle. The touch is
                // mapped into image coordinates through the inverse of the view matrix; the
                // magnifier follows the finger in view coordinates (anchorX, anchorY).
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                int viewX = (int) motionEvent.getX(), viewY = (int) motionEvent.getY();
                float[] point = {viewX, viewY};
                // Inverts the current display mapping. Example: scale 0.5 and shift (40, 0) turn
                // view point (540, 750) into image point (1000, 1500).
                viewMatrix.invert(baseMatrix);
                baseMatrix.mapPoints(point);
                int x = Math.round(point[0]), y = Math.round(point[1]);
                if (faceDetected && manualAcneMode && currentMode.equals(BeautyMode.ACNE)) {
                    // While one finger is down the brush circle of strokeWidth shows at the spot;
                    // on release the spot gets a Layer: the patch of that radius with the acne
                    // layer added at full strength, as the auto slider does at 25. A second
                    // finger (zooming) drops the brush until the next press.
                    boolean brushing = !activeCircles.isEmpty() && motionEvent.getPointerCount() == 1;
                    activeCircles.clear();
                    if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && brushing)) {
                        activeCircles.add(new Region(x, y, strokeWidth, viewX, viewY, 0, 0));
                    } else if (action == MotionEvent.ACTION_UP && brushing) {
                        if (acneBitmap == null || acneBitmap.isRecycled()) {
                            getAcneBitmapFromBuffer();
                        }
                        Layer layer = new Layer();
                        // The patch is a square twice the radius around the touch. Example: x 500
                        // and strokeWidth 34 give left 466 and a 68 × 68 bitmap.
                        layer.left = x - strokeWidth;
                        layer.top = y - strokeWidth;
                        layer.bitmap = Bitmap.createBitmap(2 * strokeWidth, 2 * strokeWidth, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(layer.bitmap);
                        // Translating by the patch corner lets blendDetail draw in image
                        // coordinates while only the square around the touch lands in the patch.
                        canvas.translate(-layer.left, -layer.top);
                        BeautyFilters.blendDetail(canvas, sourceBitmap, acneBitmap, cropRect, 25, addPaint);
                        // Then all outside the brush circle is cleared, so the patch is round.
                        Path outside = new Path();
                        outside.addCircle(x, y, strokeWidth, Path.Direction.CW);
                        outside.setFillType(Path.FillType.INVERSE_WINDING);
                        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
                        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPath(outside, clear);
                        // New patches go to the end, so undo's lastElement removes the most recent
                        // one.
                        appliedTools.add(layer);
                        undoButton.setImageResource(beauty.plus.beautycamplus.R.drawable.beauty_ic_undo);
                    }
                    // Every acne event rebuilds baseBitmap and workBitmap, so the brush circle and
                    // patches show at once.
                    redrawAcneSpots();
                    restoreEffect();
                    invalidate();
                } else if (currentMode.equals(BeautyMode.LANDMARK)) {
                    // The handle being dragged is looked up by the first pointer's id.
                    Region region = activePointers.get(motionEvent.getPointerId(0));
                    // A press takes the handle nearest the finger among those the magnifier shows
                    // (within eyeSize in view coordinates).
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Only handles closer than eyeSize in view pixels can be picked; the
                        // nearest one wins.
                        float nearest = eyeSize;
                        for (Region candidate : regions) {
                            float[] handle = {candidate.x, candidate.y};
                            viewMatrix.mapPoints(handle);
                            float distance = (float) Math.hypot(handle[0] - viewX, handle[1] - viewY);
                            if (distance < nearest) {
                                nearest = distance;
                                region = candidate;
                            }
                        }
                        if (region != null) {
                            activePointers.put(motionEvent.getPointerId(0), region);
                            activeCircles.add(region);
                        }
                    }
                    // The landmark under the handle is replaced rather than moved in place, so
                    // the snapshot in state that cancel restores from keeps the old point.
                    if (region != null && action == MotionEvent.ACTION_MOVE) {
                        for (List<FaceFeature> list : Arrays.asList(leftEyeLandmarks, rightEyeLandmarks, outerLipLandmarks, innerMouthLandmarks)) {
                            for (int i = 0; i < list.size(); i++) {
                                PointF landmark = list.get(i).getPoint();
                                // Landmarks are matched by their truncated coordinates, which is
                                // how the handles were placed when the editor opened.
                                if ((int) landmark.x == region.x && (int) landmark.y == region.y) {
                                    list.set(i, new FaceFeature(x, y, list.get(i).getColor()));
                                }
                            }
                        }
                        for (Point center : new Point[]{leftEyeCenter, rightEyeCenter}) {
                            if (center != null && center.x == region.x && center.y == region.y) {
                                // Eye centres are moved in place; the EditState snapshot holds
                                // separate Points copied by value, so cancel can still restore
                                // them.
                                center.set(x, y);
                            }
                        }
                        region.x = x;
                        region.y = y;
                    }
                    if (region != null) {
                        region.anchorX = viewX;
                        region.anchorY = viewY;
                    }
                    // Release, cancel or a second finger lets go of the handle.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                        activePointers.clear();
                        activeCircles.clear();
                    }
                    invalidate();
                }
                switch (action) {
                    // A press in other modes stops here; ACNE and LANDMARK fall through to the
                    // release steps.
                    case MotionEvent.ACTION_DOWN:
                        this.isMoving = false;
                        this.lastX = motionEvent.getX();
                        this.lastY = motionEvent.getY();
                        this.activePointerId = motionEvent.getPointerId(0);
                        if (!currentMode.equals(BeautyMode.ACNE) && !currentMode.equals(BeautyMode.LANDMARK)) {
                            return true;
                        }
                        // ACNE and LANDMARK continue into the release handling below
                    case MotionEvent.ACTION_UP:
                        // Releasing snaps the image back inside the view with a short animation.
                        alignImageToView();
                        this.activePointerId = 1;
                        // The condition holds only in LANDMARK mode, which returns here; other
                        // modes break out to the final return.
                        if (!currentMode.equals(BeautyMode.ACNE) && currentMode.equals(BeautyMode.LANDMARK)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        this.activePointerId = 1;
                        return true;
                    case MotionEvent.ACTION_OUTSIDE:
                    default:
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (motionEvent.getPointerCount() < 2) {
                            alignImageToView();
                            this.activePointerId = 1;
                            if (!currentMode.equals(BeautyMode.ACNE)) {
                                currentMode.equals(BeautyMode.LANDMARK);
                                return true;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (motionEvent.getPointerId(1) != this.activePointerId) {
                            currentMode.equals(BeautyMode.ACNE);
                        }
                        return true;
                }
                motionEvent.getPointerCount();
            }
            return true;
        }

        private void alignImageToView() {
            float translateX;
            float translateY = 0.0f;
            RectF rect = this.tmpRect;
            float width = BeautyActivity.this.sourceBitmap.getWidth();
            float height = BeautyActivity.this.sourceBitmap.getHeight();
            rect.set(0.0f, 0.0f, width, height);
            viewBounds.set(0.0f, 0.0f, (float) BeautyActivity.this.canvasWidth, (float) BeautyActivity.this.canvasHeight);
            viewMatrix.mapRect(this.tmpRect);
            // When the mapped image is wider than the view, its edges are pulled to the view
            // edges; otherwise it is centred. Example: view 1080, image 800 wide at left 50 gives
            // (1080 − 800) / 2 − 50 = 90.
            if (BeautyActivity.this.canvasWidth < this.tmpRect.width()) {
                translateX = this.tmpRect.left > viewBounds.left ? viewBounds.left - this.tmpRect.left : 0.0f;
                if (this.tmpRect.right < viewBounds.right) {
                    translateX = viewBounds.right - this.tmpRect.right;
                }
            } else {
                translateX = ((BeautyActivity.this.canvasWidth - this.tmpRect.width()) / 2.0f) - this.tmpRect.left;
            }
            if (BeautyActivity.this.canvasHeight < this.tmpRect.height()) {
                if (this.tmpRect.top > viewBounds.top) {
                    translateY = viewBounds.top - this.tmpRect.top;
                }
                if (this.tmpRect.bottom < viewBounds.bottom) {
                    translateY = viewBounds.bottom - this.tmpRect.bottom;
                }
            } else {
                translateY = ((BeautyActivity.this.canvasHeight - this.tmpRect.height()) / 2.0f) - this.tmpRect.top;
            }
            translateSmoothly(translateX, translateY);
        }

        float getScale() {
            viewMatrix.getValues(matrixBuffer);
            // Length of the first column of the matrix, so the scale is read correctly even after
            // a 90° rotation. Example: rotated with scale 0.5 gives entries 0 and 0.5, length 0.5.
            float magnitude = (float) Math.sqrt((matrixBuffer[0] * matrixBuffer[0]) + (matrixBuffer[3] * matrixBuffer[3]));
            if (magnitude <= 0.0f) {
                return 1.0f;
            }
            return magnitude;
        }

        public void translateSmoothly(final float dx, final float dy) {
            // A new animation cancels the pending step of the previous one.
            this.animationStep = 0;
            this.isAnimating = true;
            if (pendingRunnable != null) {
                removeCallbacks(pendingRunnable);
            }
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    animationStep++;
                    // The shift is spread over animationSteps frames 15 ms apart, about 300 ms for
                    // 20 steps. Example: dx 90 moves 4.5 pixels per frame.
                    viewMatrix.postTranslate(dx / animationSteps, dy / animationSteps);
                    boolean isLastStep = animationStep >= animationSteps;
                    if (isLastStep) {
                        isAnimating = false;
                    }
                    if (!isLastStep) {
                        postDelayed(this, animationDelay);
                    }
                    postInvalidate();
                }
            };
            post(pendingRunnable);
        }

        public void buildMaskBitmaps(int mode) {
            int blurRadius;
            if (faceData != null) {
                // The blur is one twelfth of the face width. Example: a 240-pixel face gives 20;
                // without face data 50 is used.
                blurRadius = faceData.getFaceBounds().width() / 12;
            } else {
                blurRadius = 50;
            }
            if (leftCheekLandmarks != null && leftCheekLandmarks.size() != 0 && rightCheekLandmarks != null && rightCheekLandmarks.size() != 0) {
                ArrayList<FaceFeature> leftCheekPoints = new ArrayList<>();
                leftCheekPoints.addAll(leftCheekLandmarks);
                ArrayList<FaceFeature> rightCheekPoints = new ArrayList<>();
                rightCheekPoints.addAll(rightCheekLandmarks);
                if (leftCheekPoints.size() == 0) {
                    if (!(faceData == null || faceData.getLeftCheekLandmarks().size() == 0)) {
                        leftCheekPoints.addAll(faceData.getLeftCheekLandmarks());
                    }
                }
                if (leftCheekPoints.size() == 0) {
                    this.leftMaskPath = new Path();
                } else if (mode == 3 || mode == 4) {
                    this.leftMaskPath = BeautyFilters.createPath(leftCheekPoints);
                } else if (mode == 2) {
                    leftCheekPoints.remove(0);
                    this.leftMaskPath = BeautyFilters.createPath(leftCheekPoints);
                } else if (mode == 1) {
                    leftCheekPoints.remove(0);
                    leftCheekPoints.remove(leftCheekPoints.size() - 1);
                    this.leftMaskPath = BeautyFilters.createPath(leftCheekPoints);
                }
                // The padded bounds leave room for the blur, and the path moves into the mask
                // bitmap's local space.
                leftMaskRect = BeautyFilters.getPaddedBounds(this.leftMaskPath, sourceBitmap, blurRadius);
                this.leftMaskPath.offset(-leftMaskRect.left, -leftMaskRect.top);
                if (this.leftMaskBitmap != null) {
                    this.leftMaskBitmap.recycle();
                }
                this.leftMaskBitmap = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(), Bitmap.Config.ARGB_8888);
                if (this.leftMaskBitmap != null && !this.leftMaskBitmap.isRecycled()) {
                    this.leftMaskCanvas = new Canvas(this.leftMaskBitmap);
                    this.maskFillPaint = new Paint();
                    this.maskFillPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                    Matrix matrix = new Matrix();
                    // Each style shrinks the cheek shape around its own pivot, so every style
                    // needs at least five cheek points per side. Example for style 1: points (100,
                    // 300) and (140, 320) with the mask at (80, 250) give pivot (40, 50).
                    if (leftCheekPoints.size() != 0) {
                        if (mode == 4) {
                            matrix.setScale(0.45f, 0.65f, leftCheekPoints.get(1).getPoint().x + (((leftCheekPoints.get(3).getPoint().x - leftCheekPoints.get(1).getPoint().x) / 8.0f) - leftMaskRect.left), leftCheekPoints.get(3).getPoint().y + (((leftCheekPoints.get(1).getPoint().y - leftCheekPoints.get(3).getPoint().y) / 4.0f) - leftMaskRect.top));
                        } else if (mode == 2) {
                            matrix.setScale(0.45f, 0.55f, leftCheekPoints.get(1).getPoint().x + (((leftCheekPoints.get(3).getPoint().x - leftCheekPoints.get(1).getPoint().x) / 4.0f) - leftMaskRect.left), leftCheekPoints.get(3).getPoint().y + (((leftCheekPoints.get(1).getPoint().y - leftCheekPoints.get(3).getPoint().y) / 2.0f) - leftMaskRect.top));
                        } else if (mode == 1) {
                            matrix.setScale(0.65f, 0.5f, leftCheekPoints.get(0).getPoint().x + (((leftCheekPoints.get(2).getPoint().x - leftCheekPoints.get(0).getPoint().x) / 2.0f) - leftMaskRect.left), leftCheekPoints.get(0).getPoint().y - leftMaskRect.top);
                        } else if (mode == 3) {
                            matrix.setScale(0.45f, 0.55f, leftCheekPoints.get(1).getPoint().x + (((leftCheekPoints.get(4).getPoint().x - leftCheekPoints.get(1).getPoint().x) / 3.0f) - leftMaskRect.left), leftCheekPoints.get(1).getPoint().y - leftMaskRect.top);
                        }
                    }
                    this.leftMaskPath.transform(matrix);
                    this.colorPaint = new Paint();
                    this.leftMaskPixels = new int[(leftMaskRect.width() * leftMaskRect.height())];
                    if (rightCheekPoints.size() == 0) {
                        if (!(faceData == null || faceData.getRightCheekLandmarks().size() == 0)) {
                            rightCheekPoints.addAll(faceData.getRightCheekLandmarks());
                        }
                    }
                    if (rightCheekPoints.size() == 0) {
                        this.rightMaskPath = new Path();
                    } else if (mode == 3 || mode == 4) {
                        this.rightMaskPath = BeautyFilters.createPath(rightCheekPoints);
                    } else if (mode == 2) {
                        rightCheekPoints.remove(0);
                        this.rightMaskPath = BeautyFilters.createPath(rightCheekPoints);
                    } else if (mode == 1) {
                        rightCheekPoints.remove(0);
                        rightCheekPoints.remove(rightCheekPoints.size() - 1);
                        this.rightMaskPath = BeautyFilters.createPath(rightCheekPoints);
                    }
                    this.rightMaskRect = BeautyFilters.getPaddedBounds(this.rightMaskPath, sourceBitmap, blurRadius);
                    this.rightMaskPath.offset(-this.rightMaskRect.left, -this.rightMaskRect.top);
                    this.rightMaskBitmap = Bitmap.createBitmap(this.rightMaskRect.width(), this.rightMaskRect.height(), Bitmap.Config.ARGB_8888);
                    if (this.rightMaskBitmap != null && !this.rightMaskBitmap.isRecycled()) {
                        this.rightMaskCanvas = new Canvas(this.rightMaskBitmap);
                        Matrix matrix2 = new Matrix();
                        if (rightCheekPoints.size() != 0) {
                            if (mode == 4) {
                                matrix2.setScale(0.45f, 0.65f, rightCheekPoints.get(1).getPoint().x - ((rightCheekPoints.get(1).getPoint().x - rightCheekPoints.get(3).getPoint().x) / 8.0f) - this.rightMaskRect.left, rightCheekPoints.get(3).getPoint().y + (((rightCheekPoints.get(1).getPoint().y - rightCheekPoints.get(3).getPoint().y) / 4.0f) - this.rightMaskRect.top));
                            } else if (mode == 2) {
                                matrix2.setScale(0.45f, 0.55f, rightCheekPoints.get(1).getPoint().x - ((rightCheekPoints.get(1).getPoint().x - rightCheekPoints.get(3).getPoint().x) / 4.0f) - this.rightMaskRect.left, rightCheekPoints.get(3).getPoint().y + (((rightCheekPoints.get(1).getPoint().y - rightCheekPoints.get(3).getPoint().y) / 2.0f) - this.rightMaskRect.top));
                            } else if (mode == 1) {
                                matrix2.setScale(0.65f, 0.5f, rightCheekPoints.get(0).getPoint().x - ((rightCheekPoints.get(0).getPoint().x - rightCheekPoints.get(2).getPoint().x) / 2.0f) - this.rightMaskRect.left, rightCheekPoints.get(0).getPoint().y - this.rightMaskRect.top);
                            } else if (mode == 3) {
                                matrix2.setScale(0.45f, 0.55f, rightCheekPoints.get(1).getPoint().x - ((rightCheekPoints.get(1).getPoint().x - rightCheekPoints.get(4).getPoint().x) / 3.0f) - this.rightMaskRect.left, rightCheekPoints.get(1).getPoint().y - this.rightMaskRect.top);
                            }
                        }
                        this.rightMaskPath.transform(matrix2);
                        this.rightMaskPixels = new int[(this.rightMaskRect.width() * this.rightMaskRect.height())];
                        // hasBlushMask is set only once both cheek bitmaps exist; otherwise
                        // BlushTask is not started through the colour list.
                        this.hasBlushMask = true;
                    }
                }
            }
        }

        public void initBrushMask() {
            if (brushBitmap2 != null) {
                brushBitmap2.recycle();
            }
            // With a missing or empty crop rect, no mask objects are built and hasBaseMask keeps its old
            // value.
            if (cropRect == null || cropRect.width() == 0 || cropRect.height() == 0 || cropRect.width() * cropRect.height() <= 0) {
                // bad crop rect
            } else {
                brushBitmap2 = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
                if (brushBitmap2 != null && !brushBitmap2.isRecycled()) {
                    brushCanvas = new Canvas(brushBitmap2);
                    borderPath = new Path();
                    borderPath.moveTo(((float) cropRect.width()) * 0.0f, ((float) cropRect.height()) * 0.0f);
                    borderPath.lineTo(((float) cropRect.width()) * 1.0f, ((float) cropRect.height()) * 0.0f);
                    borderPath.lineTo(((float) cropRect.width()) * 1.0f, ((float) cropRect.height()) * 1.0f);
                    borderPath.lineTo(((float) cropRect.width()) * 0.0f, ((float) cropRect.height()) * 1.0f);
                    borderPath.lineTo(((float) cropRect.width()) * 0.0f, ((float) cropRect.height()) * 0.0f);
                    borderPath.close();
                    blurPaint2 = new Paint();
                    // The oval blur is one sixth of the crop width. Example: a 300-pixel crop
                    // gives 50.
                    blurPaint2.setMaskFilter(new BlurMaskFilter(cropRect.width() / 6, BlurMaskFilter.Blur.NORMAL));
                    // The pixel buffer is allocated once and sized from the first cropRect seen
                    // here.
                    if (pixelBuffer == null) {
                        pixelBuffer = new int[(cropRect.width() * cropRect.height())];
                    }
                    brushPaint = new Paint();
                    if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0) {
                        leftEyeMaskPath = BeautyFilters.createPath(leftEyeLandmarks);
                        if (rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {
                            rightEyeMaskPath = BeautyFilters.createPath(rightEyeLandmarks);
                            if (outerLipLandmarks != null && outerLipLandmarks.size() != 0) {
                                mouthMaskPath = BeautyFilters.createPath(outerLipLandmarks);
                                // Four corner triangles in crop space that ColorEffectTask paints
                                // white and blurred to keep the colour off the corners. Example
                                // for a 300 × 400 crop: the top-left one has corners (0, 0), (100,
                                // 0) and (0, 200).
                                topLeftPath = new Path();
                                topLeftPath.moveTo(0.0f, 0.0f);
                                topLeftPath.lineTo(cropRect.width() / 3, 0.0f);
                                topLeftPath.lineTo(0.0f, cropRect.height() / 2);
                                topLeftPath.lineTo(0.0f, 0.0f);
                                topLeftPath.close();
                                topRightPath = new Path();
                                topRightPath.moveTo(((float) cropRect.width()) * 0.66f, 0.0f);
                                topRightPath.lineTo((float) cropRect.width(), 0.0f);
                                topRightPath.lineTo((float) cropRect.width(), cropRect.height() / 2);
                                topRightPath.lineTo(((float) cropRect.width()) * 0.66f, 0.0f);
                                topRightPath.close();
                                bottomRightPath = new Path();
                                bottomRightPath.moveTo((float) cropRect.width(), (float) cropRect.height());
                                bottomRightPath.lineTo(cropRect.width() / 2, (float) cropRect.height());
                                bottomRightPath.lineTo((float) cropRect.width(), cropRect.height() / 2);
                                bottomRightPath.lineTo((float) cropRect.width(), (float) cropRect.height());
                                bottomRightPath.close();
                                bottomLeftPath = new Path();
                                bottomLeftPath.moveTo(0.0f, (float) cropRect.height());
                                bottomLeftPath.lineTo(cropRect.width() / 2, (float) cropRect.height());
                                bottomLeftPath.lineTo(0.0f, cropRect.height() / 2);
                                bottomLeftPath.lineTo(0.0f, (float) cropRect.height());
                                bottomLeftPath.close();
                                // The eye and mouth shapes move from image space into crop space,
                                // matching the oval drawn at the crop corner.
                                leftEyeMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                                rightEyeMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                                mouthMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                                hasBaseMask = true;
                            }
                        }
                    }
                }
            }
        }

        public void initLensBitmaps() {
            if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0) {
                if (rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {
                    this.leftLensPath = BeautyFilters.createPath(leftEyeLandmarks);
                    this.rightLensPath = BeautyFilters.createPath(rightEyeLandmarks);
                    // eyeRect holds the left eye's landmark bounds and rightEyeRect the right's;
                    // leftEyeRect and rightEyeBounds below are the grown versions.
                    this.eyeRect = BeautyFilters.getBounds(this.leftLensPath, sourceBitmap);
                    this.rightEyeRect = BeautyFilters.getBounds(this.rightLensPath, sourceBitmap);
                    // The native eye centres are asked for only the first time, so centres moved
                    // in the landmark editor are kept later. The result is read as an x, y offset
                    // inside each eye rect.
                    if (BeautyActivity.this.beautyView.isFirstTouch) {
                        BeautyActivity.this.beautyView.isFirstTouch = false;
                        int[] leftCenterOffset = BeautyJNI.a(sourceBitmap, this.eyeRect.left, this.eyeRect.top, this.eyeRect.width(), this.eyeRect.height());
                        this.leftEyeCenter = new Point(this.eyeRect.left + leftCenterOffset[0], this.eyeRect.top + leftCenterOffset[1]);
                        int[] rightCenterOffset = BeautyJNI.a(sourceBitmap, this.rightEyeRect.left, this.rightEyeRect.top, this.rightEyeRect.width(), this.rightEyeRect.height());
                        this.rightEyeCenter = new Point(this.rightEyeRect.left + rightCenterOffset[0], this.rightEyeRect.top + rightCenterOffset[1]);
                        // The lens size is 1.5 times the left eye height. Example: 40 pixels gives
                        // 60.
                        this.brushRadius = (int) (((float) this.eyeRect.height()) * 1.5f);
                    }
                    if (this.leftEyeCenter == null && this.eyeRect != null) {
                        this.leftEyeCenter = new Point(this.eyeRect.centerX(), this.eyeRect.centerY());
                    }
                    // grow each eye rect so that a lens of brushRadius around the center fits inside
                    this.leftEyeRect = new Rect();
                    // Each grown rectangle covers both the eye bounds and the lens square around
                    // the centre. Example: eye rect 480–560 × 300–340, centre (520, 320) and
                    // brushRadius 60 give 480–560 × 290–350.
                    this.leftEyeRect.left = this.eyeRect.left > this.leftEyeCenter.x - (this.brushRadius / 2) ? this.leftEyeCenter.x - (this.brushRadius / 2) : this.eyeRect.left;
                    this.leftEyeRect.top = this.eyeRect.top > this.leftEyeCenter.y - (this.brushRadius / 2) ? this.leftEyeCenter.y - (this.brushRadius / 2) : this.eyeRect.top;
                    this.leftEyeRect.right = this.eyeRect.right > this.leftEyeCenter.x + (this.brushRadius / 2) ? this.eyeRect.right : this.leftEyeCenter.x + (this.brushRadius / 2);
                    this.leftEyeRect.bottom = this.eyeRect.bottom > this.leftEyeCenter.y + (this.brushRadius / 2) ? this.eyeRect.bottom : this.leftEyeCenter.y + (this.brushRadius / 2);
                    if (this.rightEyeCenter == null && this.rightEyeRect != null) {
                        this.rightEyeCenter = new Point(this.rightEyeRect.centerX(), this.rightEyeRect.centerY());
                    }
                    this.rightEyeBounds = new Rect();
                    this.rightEyeBounds.left = this.rightEyeRect.left > this.rightEyeCenter.x - (this.brushRadius / 2) ? this.rightEyeCenter.x - (this.brushRadius / 2) : this.rightEyeRect.left;
                    this.rightEyeBounds.top = this.rightEyeRect.top > this.rightEyeCenter.y - (this.brushRadius / 2) ? this.rightEyeCenter.y - (this.brushRadius / 2) : this.rightEyeRect.top;
                    this.rightEyeBounds.right = this.rightEyeRect.right > this.rightEyeCenter.x + (this.brushRadius / 2) ? this.rightEyeRect.right : this.rightEyeCenter.x + (this.brushRadius / 2);
                    this.rightEyeBounds.bottom = this.rightEyeRect.bottom > this.rightEyeCenter.y + (this.brushRadius / 2) ? this.rightEyeRect.bottom : this.rightEyeCenter.y + (this.brushRadius / 2);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    if (this.brushBitmap != null && !this.brushBitmap.isRecycled()) {
                        this.brushBitmap.recycle();
                    }
                    this.brushBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(), beauty.plus.beautycamplus.R.drawable.beauty_lens_mask, options);
                    // The mask and the lens are both scaled to a brushRadius square, so
                    // EyeColorTask can place them on the eye centre.
                    this.brushBitmap = Bitmap.createScaledBitmap(this.brushBitmap, this.brushRadius, this.brushRadius, false);
                    this.lensMaskPixels = new int[(this.brushBitmap.getWidth() * this.brushBitmap.getHeight())];
                    this.brushBitmap.getPixels(this.lensMaskPixels, 0, this.brushBitmap.getWidth(), 0, 0, this.brushBitmap.getWidth(), this.brushBitmap.getHeight());
                    if (this.lensSourceBitmap != null && !this.brushBitmap.isRecycled()) {
                        this.lensSourceBitmap.recycle();
                    }
                    this.lensSourceBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(), beauty.plus.beautycamplus.R.drawable.beauty_lens, options);
                    this.lensSourceBitmap = Bitmap.createScaledBitmap(this.lensSourceBitmap, this.brushRadius, this.brushRadius, false);
                    if (this.lensBitmap != null && !this.lensBitmap.isRecycled()) {
                        this.lensBitmap.recycle();
                    }
                    // lensBitmap matches the grown left rectangle, and lensOverlayBitmap the grown
                    // right one.
                    this.lensBitmap = Bitmap.createBitmap(this.leftEyeRect.width(), this.leftEyeRect.height(), Bitmap.Config.ARGB_8888);
                    if (this.lensOverlayBitmap != null && !this.lensOverlayBitmap.isRecycled()) {
                        this.lensOverlayBitmap.recycle();
                    }
                    this.lensOverlayBitmap = Bitmap.createBitmap(this.rightEyeBounds.width(), this.rightEyeBounds.height(), Bitmap.Config.ARGB_8888);
                    this.hasLensMask = true;
                }
            }
        }

        /**
         * Builds the outer lip outline and the inner mouth contour in the local space of
         * detailRect. It also allocates maskBitmap sized to that rectangle.
         */
        public void prepareLip() {
            // The lip needs both outer lip and inner mouth landmarks. With either list null or empty
            // nothing is built, and lipMaskReady keeps its previous value.
            if (outerLipLandmarks == null || outerLipLandmarks.size() == 0) {
            } else {
                outlinePath = BeautyFilters.createPath(outerLipLandmarks);
                if (innerMouthLandmarks == null || innerMouthLandmarks.size() == 0) {
                } else {
                    contourPath = BeautyFilters.createPath(innerMouthLandmarks);

                    // The control offsets computed here stay on temporary points and do not reach the path.
                    for (int i = outerLipLandmarks.size() - 2; i < outerLipLandmarks.size(); ++i) {
                        if (i >= 0) {
                            Point4 point01 = new Point4();
                            point01.x = outerLipLandmarks.get(i).getPoint().x;
                            point01.y = outerLipLandmarks.get(i).getPoint().y;
                            if (i == 0) {
                                Point4 point02 = new Point4();
                                point02.x = outerLipLandmarks.get(i + 1).getPoint().x;
                                point02.y = outerLipLandmarks.get(i + 1).getPoint().y;
                                point01.cx = (point02.x - point01.x) / 3.0F;
                                point01.cy = (point02.y - point01.y) / 3.0F;
                            } else if (i == outerLipLandmarks.size() - 1) {
                                Point4 point02 = new Point4();
                                point02.x = outerLipLandmarks.get(i - 1).getPoint().x;
                                point02.y = outerLipLandmarks.get(i - 1).getPoint().y;
                                point01.cx = (point01.x - point02.x) / 3.0F;
                                point01.cy = (point01.y - point02.y) / 3.0F;
                            } else {
                                Point4 point02 = new Point4();
                                Point4 point03 = new Point4();
                                point02.x = outerLipLandmarks.get(i + 1).getPoint().x;
                                point02.y = outerLipLandmarks.get(i + 1).getPoint().y;
                                point03.x = outerLipLandmarks.get(i - 1).getPoint().x;
                                point03.y = outerLipLandmarks.get(i - 1).getPoint().y;
                                point01.cx = (point02.x - point03.x) / 3.0F;
                                point01.cy = (point02.y - point03.y) / 3.0F;
                            }
                        }
                    }

                    // The fresh Point4 objects below have control offsets of 0, so each cubicTo
                    // has its controls on its endpoints and draws straight segments, added to the
                    // path from createPath as another subpath.
                    boolean isFirst = true;

                    for (int i = 0; i < outerLipLandmarks.size(); ++i) {
                        Point4 point01 = new Point4();
                        point01.x = outerLipLandmarks.get(i).getPoint().x;
                        point01.y = outerLipLandmarks.get(i).getPoint().y;
                        if (isFirst) {
                            outlinePath.moveTo(point01.x, point01.y);
                            isFirst = false;
                        } else {
                            Point4 point02 = new Point4();
                            point02.x = outerLipLandmarks.get(i - 1).getPoint().x;
                            point02.y = outerLipLandmarks.get(i - 1).getPoint().y;
                            outlinePath.cubicTo(point02.x + point02.cx, point02.y + point02.cy,
                                    point01.x - point01.cx, point01.y - point01.cy, point01.x, point01.y);
                        }
                    }

                    // All later drawing for the lip is local to this padded rectangle; shifting
                    // by its top-left moves the path origin to maskBitmap's corner.
                    detailRect = BeautyFilters.getPaddedBounds(outlinePath, sourceBitmap, 5);
                    outlinePath.offset(-detailRect.left, -detailRect.top);
                    // The contour path is shifted by the outer lip bounds rather than by its own
                    // bounds, so both paths share maskBitmap's coordinate space.
                    contourPath.offset(-detailRect.left, -detailRect.top);
                    // blurPaint paints the lip colour with a 5-pixel blur; clearPaint erases the
                    // inner mouth with a softer 2-pixel edge.
                    blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    blurPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    blurPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                    clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    clearPaint.setColor(Color.TRANSPARENT);
                    clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    clearPaint.setMaskFilter(new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL));

                    // A zero area skips allocation, because Bitmap.createBitmap rejects a zero
                    // width or height; lipMaskReady then keeps its previous value.
                    if (detailRect.width() * detailRect.height() > 0) {
                        maskPixels = new int[detailRect.width() * detailRect.height()];
                        // The source pixels under detailRect are kept in maskPixels for
                        // LipColorTask to blend with.
                        sourceBitmap.getPixels(maskPixels, 0, detailRect.width(), detailRect.left, detailRect.top, detailRect.width(), detailRect.height());

                        if (maskBitmap != null && !maskBitmap.isRecycled()) {
                            maskBitmap.recycle();
                        }

                        maskBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.ARGB_8888);
                        if (maskBitmap == null || maskBitmap.isRecycled()) {
                            return;
                        }

                        maskCanvas2 = new Canvas(maskBitmap);
                        maskPaint = new Paint();
                        lipMaskReady = true;
                    }

                }
            }

        }

        class Point4 {
            float x, y, cx, cy;

            @Override
            public String toString() {
                return x + ", " + y;
            }
        }

        /**
         * Builds a blurred lip mask, blends it with the source pixels under teethBounds and stores
         * the result in teethBitmap.
         */
        public void prepareTeeth() {
            // Null or empty lip landmarks leave teethBitmap and hasTeethMask unchanged.
            if (innerMouthLandmarks == null || innerMouthLandmarks.size() == 0) {
            } else {
                // Built the same way as the lip outline: createPath followed by a second subpath
                // of straight segments.
                Path lipPath = BeautyFilters.createPath(innerMouthLandmarks);

                for (int i = innerMouthLandmarks.size() - 2; i < innerMouthLandmarks.size(); ++i) {
                    if (i >= 0) {
                        Point4 point01 = new Point4();
                        point01.x = innerMouthLandmarks.get(i).getPoint().x;
                        point01.y = innerMouthLandmarks.get(i).getPoint().y;
                        if (i == 0) {
                            Point4 point02 = new Point4();
                            point02.x = innerMouthLandmarks.get(i + 1).getPoint().x;
                            point02.y = innerMouthLandmarks.get(i + 1).getPoint().y;
                            point01.cx = (point02.x - point01.x) / 3.0F;
                            point01.cy = (point02.y - point01.y) / 3.0F;
                        } else if (i == innerMouthLandmarks.size() - 1) {
                            Point4 point02 = new Point4();
                            point02.x = innerMouthLandmarks.get(i - 1).getPoint().x;
                            point02.y = innerMouthLandmarks.get(i - 1).getPoint().y;
                            point02.cx = (point02.x - point02.x) / 3.0F;
                            point02.cy = (point02.y - point02.y) / 3.0F;
                        } else {
                            Point4 point02 = new Point4();
                            Point4 point03 = new Point4();
                            point02.x = innerMouthLandmarks.get(i + 1).getPoint().x;
                            point02.y = innerMouthLandmarks.get(i + 1).getPoint().y;
                            point03.x = innerMouthLandmarks.get(i - 1).getPoint().x;
                            point03.y = innerMouthLandmarks.get(i - 1).getPoint().y;
                            point03.cx = (point02.x - point03.x) / 3.0F;
                            point03.cy = (point02.y - point03.y) / 3.0F;
                        }
                    }
                }

                boolean isFirst = true;

                for (int i = 0; i < innerMouthLandmarks.size(); ++i) {
                    Point4 point01 = new Point4();
                    point01.x = innerMouthLandmarks.get(i).getPoint().x;
                    point01.y = innerMouthLandmarks.get(i).getPoint().y;
                    if (isFirst) {
                        lipPath.moveTo(point01.x, point01.y);
                        isFirst = false;
                    } else {
                        Point4 point02 = new Point4();
                        point02.x = innerMouthLandmarks.get(i - 1).getPoint().x;
                        point02.y = innerMouthLandmarks.get(i - 1).getPoint().y;
                        lipPath.cubicTo(point02.x + point02.cx, point02.y + point02.cy,
                                point01.x - point01.cx, point01.y - point01.cy, point01.x, point01.y);
                    }
                }

                // The padding here is 2, tighter than the 5 used for the lip. The path is then
                // moved into teethBitmap's local space.
                teethBounds = BeautyFilters.getPaddedBounds(lipPath, sourceBitmap, 2);
                lipPath.offset(-teethBounds.left, -teethBounds.top);
                Paint mouthMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mouthMaskPaint.setColor(Color.WHITE);
                mouthMaskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // A white, blurred mouth shape is the mask that is blended with the source pixels
                // under teethBounds.
                mouthMaskPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));

                if (teethBounds.width() * teethBounds.height() > 0) {
                    int[] sourcePixels = new int[teethBounds.width() * teethBounds.height()];
                    sourceBitmap.getPixels(sourcePixels, 0, teethBounds.width(), teethBounds.left, teethBounds.top, teethBounds.width(), teethBounds.height());
                    if (teethBitmap != null && !teethBitmap.isRecycled()) {
                        teethBitmap.recycle();
                    }

                    teethBitmap = Bitmap.createBitmap(teethBounds.width(), teethBounds.height(), Bitmap.Config.ARGB_8888);
                    if (teethBitmap == null || teethBitmap.isRecycled()) {
                        return;
                    }

                    new Canvas(teethBitmap).drawPath(lipPath, mouthMaskPaint);
                    teethPaint = new Paint();
                    // sourcePixels already holds the original pixels under teethBounds, read before
                    // the mask existed; mouthMaskPixels gets the mask pixels.
                    int[] mouthMaskPixels = new int[teethBounds.width() * teethBounds.height()];
                    teethBitmap.getPixels(mouthMaskPixels, 0, teethBounds.width(), 0, 0, teethBounds.width(), teethBounds.height());
                    // As in the other callers here, the second array passed to applyMask is the
                    // one written back.
                    BeautyFilters.applyMask(sourcePixels, mouthMaskPixels);
                    // mouthMaskPixels is written back after blending, and hasTeethMask is set only
                    // once teethBitmap holds that result.
                    teethBitmap.setPixels(mouthMaskPixels, 0, teethBounds.width(), 0, 0, teethBounds.width(), teethBounds.height());
                    hasTeethMask = true;
                }

            }
        }

        public void prepareSkin() {
            // skinReady is set even when there are no strokes. strokePaint and fillPaint must
            // already exist; the constructor creates them.
            skinReady = true;
            // strokePaint is shared; the SRC_IN mode set here stays on it for other users.
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setAntiAlias(true);
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) {
            } else {
                // Each eye outline is interpolated, then moved into the local space of its bounds
                // padded by 5 pixels, the space BrightenTask draws in.
                leftAreaPath = BeautyFilters.createPath(FaceFeature.interpolate(leftEyeLandmarks, 2, 20, false));
                leftAreaBounds = BeautyFilters.getPaddedBounds(leftAreaPath, sourceBitmap, 5);
                leftAreaPath.offset(-leftAreaBounds.left, -leftAreaBounds.top);
                // The second path is built only when the first one was, so rightAreaPath can stay
                // null while leftAreaPath is valid.
                if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                } else {
                    rightAreaPath = BeautyFilters.createPath(FaceFeature.interpolate(rightEyeLandmarks, 2, 20, false));
                    rightAreaBounds = BeautyFilters.getPaddedBounds(rightAreaPath, sourceBitmap, 5);
                    rightAreaPath.offset(-rightAreaBounds.left, -rightAreaBounds.top);
                }
            }
        }

        public void prepareContours() {
            // Both eyes share the face contour landmarks when their bounds are computed.
            leftEnlargeBounds = BeautyFilters.getEyeBounds(leftEyeLandmarks, contourLandmarks, BeautyActivity.this.sourceBitmap);
            rightEnlargeBounds = BeautyFilters.getEyeBounds(rightEyeLandmarks, contourLandmarks, BeautyActivity.this.sourceBitmap);
            boundsReady = true;
        }

        public void prepareEyes() {
            eyeReady = true;
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) {
            } else {
                leftEyePath = BeautyFilters.createPath(FaceFeature.interpolate(leftEyeLandmarks, 2, 20, false));
                leftEyeBagRect = BeautyFilters.getBounds(leftEyePath, sourceBitmap);
                if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                } else {
                    rightEyePath = BeautyFilters.createPath(FaceFeature.interpolate(rightEyeLandmarks, 2, 20, false));
                    rightEyeBagRect = BeautyFilters.getBounds(rightEyePath, sourceBitmap);
                    // Each eye region is filled with its own average colour and copied into its
                    // eye bitmap; the paths are moved into the bitmaps' local space only after
                    // that, for EyeBagTask.
                    fillPaint.setColor(BeautyFilters.getAverageColor(sourceBitmap, leftEyeBagRect));
                    leftEyeBitmap = Bitmap.createBitmap(leftEyeBagRect.width(), leftEyeBagRect.height(), Bitmap.Config.ARGB_8888);
                    BeautyFilters.drawPathRegion(tempCanvas, leftEyePath, leftEyeBagRect, sourceBitmap, leftEyeBitmap, fillPaint);
                    fillPaint.setColor(BeautyFilters.getAverageColor(sourceBitmap, rightEyeBagRect));
                    rightEyeBitmap = Bitmap.createBitmap(rightEyeBagRect.width(), rightEyeBagRect.height(), Bitmap.Config.ARGB_8888);
                    BeautyFilters.drawPathRegion(tempCanvas, rightEyePath, rightEyeBagRect, sourceBitmap, rightEyeBitmap, fillPaint);
                    leftEyePath.offset(-leftEyeBagRect.left, -leftEyeBagRect.top);
                    rightEyePath.offset(-rightEyeBagRect.left, -rightEyeBagRect.top);
                }
            }
        }

        public void prepareFaceMask() {
            landmarkReady = true;
            // A new mask each time: anchors hold the full outline and segments the copy that
            // applySlim moves.
            faceMask = new FaceMask();
            applyFullMask(faceMask);
            applyPartialMask(faceMask);
        }

        /**
         * strokePaint, the collections and baseMatrix are all created here.
         */
        public void initBounds() {
            brushSizeInitialized = true;
            if (canvasWidth != 0) {
                // Example: a 1080-pixel view gives eyeSize 180, so both magnifier boxes are 360
                // pixels square at the top corners.
                eyeSize = canvasWidth / 6;
            } else {
                eyeSize = BeautyActivity.this.sourceBitmap.getWidth() / 6;
            }
            handleLeftRect = new Rect(0, 0, eyeSize * 2, eyeSize * 2);
            // This rect is anchored to the width that eyeSize came from: the view's, or the
            // bitmap's while the view width is still unknown.
            int rightEdge = canvasWidth != 0 ? canvasWidth : BeautyActivity.this.sourceBitmap.getWidth();
            handleRightRect = new Rect(rightEdge - (eyeSize * 2), 0, rightEdge, eyeSize * 2);
            clipRectF = new RectF();
            tempRectF = new RectF();
            tempRect = new Rect();
            strokePaint = new Paint();
            strokePaint.setColor(getResources().getColor(beauty.plus.beautycamplus.R.color.colorAccent));
            strokePaint.setStrokeWidth(4f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            activeCircles = new HashSet<>(1);
            appliedTools = new LinkedHashSet<>(1);
            pointsById = new SparseArray<>(1);
            baseMatrix = new Matrix();
            // viewMatrix must already exist, that is, layout must have run.
            viewMatrix.invert(baseMatrix);
        }

        // Same outline as applyFullMask, without the first and closing edges of both landmark rings.
        private void applyPartialMask(FaceMask faceMask) {
            if (leftCheekLandmarks == null || leftCheekLandmarks.size() == 0) {
                return;
            }
            if (rightCheekLandmarks == null || rightCheekLandmarks.size() == 0) {
                return;
            }
            // Fourteen slots that line up with the anchors: 0–5 the left cheek ring, 6 the left
            // crop edge, 7–12 the right ring and 13 the right crop edge. Slots 0, 5, 7 and 12 stay
            // null until applySlim fills them.
            FaceMask.Segment[] faceSegments = new FaceMask.Segment[14];

            faceSegments[1] = new FaceMask.Segment(
                    (int) leftCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(1).getPoint().y - cropRect.top,
                    (int) leftCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(2).getPoint().y - cropRect.top
            );

            faceSegments[2] = new FaceMask.Segment(
                    (int) leftCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(2).getPoint().y - cropRect.top,
                    (int) leftCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(3).getPoint().y - cropRect.top
            );

            faceSegments[3] = new FaceMask.Segment(
                    (int) leftCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(3).getPoint().y - cropRect.top,
                    (int) leftCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(4).getPoint().y - cropRect.top
            );

            faceSegments[4] = new FaceMask.Segment(
                    (int) leftCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(4).getPoint().y - cropRect.top,
                    (int) leftCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(5).getPoint().y - cropRect.top
            );

            faceSegments[6] = new FaceMask.Segment(
                    0, 0,
                    0, cropRect.height()
            );

            faceSegments[8] = new FaceMask.Segment(
                    (int) rightCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(1).getPoint().y - cropRect.top,
                    (int) rightCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(2).getPoint().y - cropRect.top
            );

            faceSegments[9] = new FaceMask.Segment(
                    (int) rightCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(2).getPoint().y - cropRect.top,
                    (int) rightCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(3).getPoint().y - cropRect.top
            );

            faceSegments[10] = new FaceMask.Segment(
                    (int) rightCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(3).getPoint().y - cropRect.top,
                    (int) rightCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(4).getPoint().y - cropRect.top
            );

            faceSegments[11] = new FaceMask.Segment(
                    (int) rightCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(4).getPoint().y - cropRect.top,
                    (int) rightCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(5).getPoint().y - cropRect.top
            );

            faceSegments[13] = new FaceMask.Segment(
                    cropRect.width(), 0,
                    cropRect.width(), cropRect.height()
            );
            faceMask.setSegments(faceSegments);
        }

        private void applyFullMask(FaceMask faceMask) {
            if (leftCheekLandmarks == null || leftCheekLandmarks.size() == 0) {
                return;
            }
            if (rightCheekLandmarks == null || rightCheekLandmarks.size() == 0) {
                return;
            }
            // Uses cheek points 0 to 5 on each side, so both cheek lists need at least six points;
            // every coordinate is relative to cropRect.
            faceMask.setAnchors(new FaceMask.Segment[]{
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(0).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(0).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(1).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(1).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(2).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(2).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(3).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(3).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(4).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(4).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(5).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) leftCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(5).getPoint().y - cropRect.top,
                            (int) leftCheekLandmarks.get(0).getPoint().x - cropRect.left, (int) leftCheekLandmarks.get(0).getPoint().y - cropRect.top
                    ),

                    new FaceMask.Segment(
                            0, 0,
                            0, cropRect.height()
                    ),

                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(0).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(0).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(1).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(1).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(1).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(2).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(2).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(2).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(3).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(3).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(3).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(4).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(4).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(4).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(5).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) rightCheekLandmarks.get(5).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(5).getPoint().y - cropRect.top,
                            (int) rightCheekLandmarks.get(0).getPoint().x - cropRect.left, (int) rightCheekLandmarks.get(0).getPoint().y - cropRect.top
                    ),

                    new FaceMask.Segment(
                            cropRect.width(), 0,
                            cropRect.width(), cropRect.height()
                    ),
            });
        }

        // Moves the two inner corner points towards each other by percent of 4/30 of their distance
        public void applySlim(FaceMask mask, int percent) {
            // Both inner points are taken relative to cropRect, like the mask. Example: (100, 400)
            // and (400, 400) at the bar's maximum of 25 move 300 / 30 × 4 × 0.25 = 10 pixels
            // toward each other, to x 110 and 390.
            float firstX = leftCheekLandmarks.get(0).getPoint().x - cropRect.left;
            float firstY = leftCheekLandmarks.get(0).getPoint().y - cropRect.top;
            float secondX = rightCheekLandmarks.get(0).getPoint().x - cropRect.left;
            float secondY = rightCheekLandmarks.get(0).getPoint().y - cropRect.top;
            if (firstY > secondY) {
                startPoint = new PointFloat((secondX - firstX) / 30.0f * 4.0f * percent / 100.0f + firstX,
                        firstY - (firstY - secondY) / 30.0f * 4.0f * percent / 100.0f);
            } else {
                startPoint = new PointFloat((secondX - firstX) / 30.0f * 4.0f * percent / 100.0f + firstX,
                        (secondY - firstY) / 30.0f * 4.0f * percent / 100.0f + firstY);
            }
            if (firstY > secondY) {
                endPoint = new PointFloat(secondX - (secondX - firstX) / 30.0f * 4.0f * percent / 100.0f,
                        (firstY - secondY) / 30.0f * 4.0f * percent / 100.0f + secondY);
            } else {
                endPoint = new PointFloat(secondX - (secondX - firstX) / 30.0f * 4.0f * percent / 100.0f,
                        secondY - (secondY - firstY) / 30.0f * 4.0f * percent / 100.0f);
            }
            FaceMask.Segment startSegment = new FaceMask.Segment((int) startPoint.valueX, (int) startPoint.valueY,
                    (int) leftCheekLandmarks.get(1).getPoint().x - cropRect.left,
                    (int) leftCheekLandmarks.get(1).getPoint().y - cropRect.top);
            FaceMask.Segment startBackSegment = new FaceMask.Segment(
                    (int) leftCheekLandmarks.get(5).getPoint().x - cropRect.left,
                    (int) leftCheekLandmarks.get(5).getPoint().y - cropRect.top,
                    (int) startPoint.valueX, (int) startPoint.valueY);
            FaceMask.Segment endSegment = new FaceMask.Segment((int) endPoint.valueX, (int) endPoint.valueY,
                    (int) rightCheekLandmarks.get(1).getPoint().x - cropRect.left,
                    (int) rightCheekLandmarks.get(1).getPoint().y - cropRect.top);
            FaceMask.Segment endBackSegment = new FaceMask.Segment(
                    (int) rightCheekLandmarks.get(5).getPoint().x - cropRect.left,
                    (int) rightCheekLandmarks.get(5).getPoint().y - cropRect.top,
                    (int) endPoint.valueX, (int) endPoint.valueY);
            if (mask == null) {
                mask = new FaceMask();
                applyPartialMask(mask);
                applyFullMask(mask);
            } else if (mask.getSegments()[1] == null || mask.getAnchors()[1] == null) {
                applyPartialMask(mask);
                applyFullMask(mask);
            }
            // Slot i of the segments is the moved copy of anchor i, so only the four edges that
            // touch the inner points change.
            mask.getSegments()[0] = startSegment;
            mask.getSegments()[5] = startBackSegment;
            mask.getSegments()[7] = endSegment;
            mask.getSegments()[12] = endBackSegment;
        }

        // Draws a zoomed crop around the touch point into the corner box the finger is not over
        private void drawMagnifier(Canvas canvas, int x, int y) {
            // magnifierOnLeft means the zoom is drawn in the left box and magnifierOnRight means the
            // right box. The box switches only when the finger enters the box that is showing the zoom. When
            // neither flag is set, the left box is used.
            boolean contains = handleLeftRect.contains(x, y);
            int top = 0;
            if (contains && state.magnifierOnLeft) {
                state.magnifierOnLeft = false;
                state.magnifierOnRight = true;
            } else if (handleRightRect.contains(x, y) && state.magnifierOnRight) {
                state.magnifierOnLeft = true;
                state.magnifierOnRight = false;
            } else if (state.magnifierOnLeft) {
                state.magnifierOnLeft = true;
                state.magnifierOnRight = false;
            } else if (state.magnifierOnRight) {
                state.magnifierOnLeft = false;
                state.magnifierOnRight = true;
            } else {
                state.magnifierOnLeft = true;
                state.magnifierOnRight = false;
            }
            int left;
            // The zoom box is 2 × eyeSize around the touch, clamped at 0. Example: eyeSize 180 and
            // x 300 give left 120; x 100 gives 0.
            if (x >= eyeSize) {
                left = x - eyeSize;
            } else {
                left = 0;
            }
            if (y >= eyeSize) {
                top = y - eyeSize;
            }
            int right = eyeSize * 2 + left;
            int bottom = eyeSize * 2 + top;
            clipRectF.left = left;
            clipRectF.top = top;
            clipRectF.right = right;
            clipRectF.bottom = bottom;
            // The inverse is refreshed so the box follows the current zoom and pan.
            viewMatrix.invert(baseMatrix);
            baseMatrix.mapRect(tempRectF, clipRectF);
            // Each edge that falls outside the image is pushed back in, keeping the box size.
            if (tempRectF.left < 0.0f) {
                tempRectF.right -= tempRectF.left;
                tempRectF.left = 0.0f;
            }
            if (tempRectF.top < 0.0f) {
                BeautyActivity.this.clipRectF = tempRectF;
                BeautyActivity.this.clipRectF.bottom -= tempRectF.top;
                tempRectF.top = 0.0f;
            }
            if (tempRectF.right > BeautyActivity.this.sourceBitmap.getWidth()) {
                BeautyActivity.this.clipRectF = tempRectF;
                BeautyActivity.this.clipRectF.left -= tempRectF.right - BeautyActivity.this.sourceBitmap.getWidth();
                tempRectF.right = BeautyActivity.this.sourceBitmap.getWidth();
            }
            if (tempRectF.bottom > BeautyActivity.this.sourceBitmap.getHeight()) {
                BeautyActivity.this.clipRectF = tempRectF;
                BeautyActivity.this.clipRectF.top -= tempRectF.bottom - BeautyActivity.this.sourceBitmap.getHeight();
                tempRectF.bottom = BeautyActivity.this.sourceBitmap.getHeight();
            }
            tempRectF.round(tempRect);
            // The box shows baseBitmap, the image before the filter, drawn into whichever corner
            // box is active.
            if (state.magnifierOnLeft) {
                canvas.drawBitmap(baseBitmap, tempRect, handleLeftRect, bitmapPaint);
            } else {
                canvas.drawBitmap(baseBitmap, tempRect, handleRightRect, bitmapPaint);
            }
        }

        private void updateAutoBeauty() {
            // cancel(true) interrupts a running task; execute() queues the replacement on the
            // serial executor behind it.
            if (isBeautyDetecting) {
                beautyTask.cancel(true);
            }
            // The update passes the view's sourceBitmap, the committed image, so the new layers
            // match the latest apply.
            beautyTask = new AutoBeautyTask(beautyView, this.sourceBitmap, "update auto beauty");
            beautyTask.execute(new Void[0]);
        }

        private void updateSmooth() {
            if (isSmoothDetecting) {
                asyncTask.cancel(true);
            }
            // Smoothing and acne run on the serial executor too, so a cancelled task still running
            // finishes before its replacement writes the same layer and temp files.
            asyncTask = new SkinSmoothTask(beautyView, this.sourceBitmap, "update smooth");
            asyncTask.execute(new Void[0]);
        }

        private void updateAcne() {
            if (isAcneDetecting) {
                acneTask.cancel(true);
            }
            acneTask = new AcneRemovalTask(beautyView, this.sourceBitmap, "update acne");
            acneTask.execute(new Void[0]);
        }

        /**
         * Clears the ready flags of the steps that build paths and bounds from the landmarks, so
         * the next use of a tool rebuilds them from the current landmarks.
         */
        void resetPaths() {
            skinReady = false;
            boundsReady = false;
            landmarkReady = false;
        }

        /**
         * Clears the ready flags of the steps that build masks from the image, so each mask is
         * rebuilt from the committed image on the next use of its tool.
         */
        void resetMasks() {
            eyeReady = false;
            lipMaskReady = false;
            hasBlushMask = false;
            hasBaseMask = false;
            hasLensMask = false;
            hasTeethMask = false;
        }

        /**
         * Drops the touch handles of the last tool. The levels just stored in state are kept,
         * because the panels read them back when they reopen.
         */
        void resetState() {
            if (activeCircles != null) {
                activeCircles.clear();
            }
        }

        // The lip mask holds pixels of the image it was built on, so it is rebuilt on next use.
        void resetLipLayer() {
            lipMaskReady = false;
        }

        // The blush masks are rebuilt on next use.
        void resetBlushLayer() {
            hasBlushMask = false;
        }

        // The base-colour masks are rebuilt by initBrushMask on next use.
        void resetBaseLayer() {
            hasBaseMask = false;
        }
    }

    int[] landmarkCoords;
    public static String imagePath;
    public static String savePath;
    int selectedIndex;
    ViewGroup rootView;
    private RectF imageRect;
    ViewGroup toolContainer;
    AcneRemovalTask acneTask;
    View panelView;
    AutoBeautyTask beautyTask;

    public class AutoBeautyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Builds the auto beauty smooth and detail layers for cropRect and writes them to
         * dstSmth.tmp and dtlSmth.tmp, where getAutoBeautyBitmapFromBuffer reads them.
         */
        BeautyCanvasView canvasView;
        Bitmap sourceBitmap;
        String label;

        public AutoBeautyTask(BeautyCanvasView canvasView, Bitmap sourceBitmap, String label) {
            this.canvasView = canvasView;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        // Writes the smoothed and detail layers of the face area to temp files
        protected Void applyAutoBeauty(Void... unused) {
            System.out.println(label + " in");
            // The condition amounts to cropRect being non-null with a non-zero width and height.
            if (canvasView.cropRect != null && (canvasView.cropRect == null || canvasView.cropRect.width() != 0 && canvasView.cropRect.height() != 0)) {
                int width = canvasView.cropRect.width();
                int height = canvasView.cropRect.height();
                int[] pixels = new int[width * height];
                // pixels holds the source under cropRect and faceCrop a copy of that area in the
                // source's config.
                sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                Bitmap faceCrop = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
                if (faceCrop != null && !faceCrop.isRecycled()) {
                    Canvas canvas = new Canvas(faceCrop);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                        if (!isCancelled()) {
                            BeautyFilters.maskFaceRegions(faceCrop, pixels, canvasView.cropRect, canvasView.leftEyeLandmarks, canvasView.rightEyeLandmarks);
                            // pixels is read from the source again after faceCrop was passed to
                            // maskFaceRegions.
                            sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                        }
                        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        Bitmap dtlBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        if (!isCancelled()) {
                            int[] dtlPixels = new int[width * height];
                            int[] detailPixels = new int[dtlPixels.length];
                            faceCrop.getPixels(detailPixels, 0, width, 0, 0, width, height);
                            // detailPixels, taken from faceCrop and passed to the two-argument
                            // call with pixels, becomes detailBitmap.
                            BeautyJNI.a(detailPixels, pixels);
                            Bitmap detailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            detailBitmap.setPixels(detailPixels, 0, width, 0, 0, width, height);
                            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                // faceCrop is reset to the source crop, then detailBitmap is added
                                // at alpha 204 (80 %) with ADD, and drawMaskedRegions paints over
                                // the eyes.
                                canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                                Paint bitmapPaint = new Paint();
                                bitmapPaint.setAlpha(204);
                                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                                if (detailBitmap != null && !detailBitmap.isRecycled()) {
                                    canvas.drawBitmap(detailBitmap, 0.0f, 0.0f, bitmapPaint);
                                    drawMaskedRegions(canvasView.leftEyeLandmarks, canvasView.rightEyeLandmarks, faceCrop, canvasView.cropRect, canvas, 15);
                                    if (faceCrop.getWidth() > canvasView.cropRect.width()) {
                                        faceCrop.getPixels(dtlPixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                                    } else {
                                        faceCrop.getPixels(dtlPixels, 0, width, 0, 0, width, height);
                                    }
                                    System.out.println("basladi");
                                    // The same native step as in SkinSmoothTask, with the same 3
                                    // and 4 arguments; its result is the smooth layer and
                                    // dtlPixels after the second call the detail layer.
                                    int[] dstPixels = BeautyJNI.a(dtlPixels, width, height, 3, 4);
                                    System.out.println("bitti");
                                    dstBitmap.setPixels(dstPixels, 0, width, 0, 0, width, height);
                                    BeautyJNI.a(dtlPixels, dstPixels);
                                    dtlBitmap.setPixels(dtlPixels, 0, width, 0, 0, width, height);
                                    detailBitmap.recycle();
                                    faceCrop.recycle();
                                } else {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        }
                        if (!isCancelled()) {
                            try {
                                // Both files are written only when the task was not cancelled; a
                                // cancelled run leaves the previous files in place.
                                File dstSmthFile = new File(Environment.getExternalStorageDirectory() + getString(beauty.plus.beautycamplus.R.string.directory) + "dstSmth.tmp");
                                if (dstSmthFile.exists()) {
                                    dstSmthFile.delete();
                                    dstSmthFile.createNewFile();
                                }
                                RandomAccessFile raFile = new RandomAccessFile(dstSmthFile, "rw");
                                FileChannel channel = raFile.getChannel();
                                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, dstBitmap.getRowBytes() * height);
                                dstBitmap.copyPixelsToBuffer(buffer);
                                dstBitmap.recycle();
                                channel.close();
                                raFile.close();
                                File dtlSmthFile = new File(Environment.getExternalStorageDirectory() + getString(beauty.plus.beautycamplus.R.string.directory) + "dtlSmth.tmp");
                                if (dtlSmthFile.exists()) {
                                    dtlSmthFile.delete();
                                    dtlSmthFile.createNewFile();
                                }
                                RandomAccessFile dtlRaFile = new RandomAccessFile(dtlSmthFile, "rw");
                                FileChannel dtlChannel = dtlRaFile.getChannel();
                                MappedByteBuffer dtlBuffer = dtlChannel.map(FileChannel.MapMode.READ_WRITE, 0L, dtlBitmap.getRowBytes() * height);
                                dtlBitmap.copyPixelsToBuffer(dtlBuffer);
                                dtlBitmap.recycle();
                                dtlChannel.close();
                                dtlRaFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        faceCrop.recycle();
                        System.out.println(label + " out");
                        return null;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return applyAutoBeauty(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishTask(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, so a release right after execute() is
            // already deferred.
            isBeautyDetecting = true;
        }

        protected void finishTask(Void result) {
            if (!isCancelled()) {
                isBeautyDetecting = false;
                // The result is loaded only while the save dialog is up and the mask is ready.
                // autoBeautyPending is cleared so the same result is not applied twice.
                if (beautifyDialog.isShowing() && autoBeautyPending) {
                    canvasView.getAutoBeautyBitmapFromBuffer();
                    canvasView.blendLayers();
                    canvasView.restoreEffect();
                    canvasView.invalidate();
                    autoBeautyPending = false;
                    // The intro animation plays only once, after the first result.
                    if (!introAnimationPlayed) {
                        playIntroAnimation();
                        introAnimationPlayed = true;
                    }
                }
                try {
                    beautifyDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the base-colour layer over the face crop while waitDialog is showing.
     */
    public class ColorEffectTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView canvasView;

        public ColorEffectTask(BeautyCanvasView canvasView) {
            this.canvasView = canvasView;
        }

        protected Void applyColorEffect(Void... unused) {
            if (canvasView.brushPaint != null && canvasView.topLeftPath != null) {
                canvasView.workCanvas.drawBitmap(canvasView.sourceBitmap, 0.0f, 0.0f, null);
                // Strength 0 to 25 maps to alpha 0 to 250.
                canvasView.brushPaint.setAlpha(canvasView.radiusScale * 10);
                int[] pixels = new int[canvasView.cropRect.width() * canvasView.cropRect.height()];
                canvasView.blurPaint2.setColor(BeautyFilters.BASE_COLORS[BeautyActivity.this.basePosition]);
                RectF ovalRect = new RectF(0.0f, 0.0f, canvasView.cropRect.width(), canvasView.cropRect.height());
                // The layer still holds the last run's coloured skin, so it is emptied first.
                canvasView.brushBitmap2.eraseColor(Color.TRANSPARENT);
                // The chosen base colour fills a blurred oval covering the whole crop.
                canvasView.brushCanvas.drawOval(ovalRect, canvasView.blurPaint2);
                Paint paint = new Paint();
                // Opaque white covers the eyes and mouth inside the base-colour oval.
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
                canvasView.brushCanvas.drawPath(canvasView.leftEyeMaskPath, paint);
                canvasView.brushCanvas.drawPath(canvasView.rightEyeMaskPath, paint);
                canvasView.brushCanvas.drawPath(canvasView.mouthMaskPath, paint);
                // The corner triangles get a blur of one twelfth of the crop width, softening
                // where the colour fades out.
                paint.setMaskFilter(new BlurMaskFilter(canvasView.cropRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
                canvasView.brushCanvas.drawPath(canvasView.topLeftPath, paint);
                canvasView.brushCanvas.drawPath(canvasView.topRightPath, paint);
                canvasView.brushCanvas.drawPath(canvasView.bottomRightPath, paint);
                canvasView.brushCanvas.drawPath(canvasView.bottomLeftPath, paint);
                // The source pixels under cropRect and the layer's pixels go to applyBaseColor;
                // the fifth argument is 2 for the first base colour and 1 for any other.
                canvasView.sourceBitmap.getPixels(pixels, 0, canvasView.cropRect.width(), canvasView.cropRect.left,
                        canvasView.cropRect.top, canvasView.cropRect.width(), canvasView.cropRect.height());
                canvasView.brushBitmap2.getPixels(canvasView.pixelBuffer, 0, canvasView.cropRect.width(), 0, 0,
                        canvasView.cropRect.width(), canvasView.cropRect.height());
                BeautyFilters.applyBaseColor(pixels, canvasView.pixelBuffer, canvasView.cropRect.width(), canvasView.cropRect.height(),
                        BeautyActivity.this.basePosition == 0 ? 2 : 1);
                canvasView.brushBitmap2.setPixels(canvasView.pixelBuffer, 0, canvasView.cropRect.width(), 0, 0,
                        canvasView.cropRect.width(), canvasView.cropRect.height());
                if (canvasView.brushBitmap2 != null && !canvasView.brushBitmap2.isRecycled()) {
                    // The finished layer is drawn at cropRect's corner in baseBitmap with the
                    // strength alpha.
                    BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.brushBitmap2,
                            BeautyActivity.this.beautyView.cropRect.left, BeautyActivity.this.beautyView.cropRect.top,
                            canvasView.brushPaint);
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return applyColorEffect(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishTask(result);
        }

        @Override
        protected void onPreExecute() {
            waitDialog.show();
        }

        protected void finishTask(Void result) {
            canvasView.restoreEffect();
            canvasView.invalidate();
            if (waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public class AcneRemovalTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView canvasView;
        Bitmap sourceBitmap;
        String label;

        public AcneRemovalTask(BeautyCanvasView canvasView, Bitmap sourceBitmap, String label) {
            this.canvasView = canvasView;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        protected Void removeAcne(Void... unused) {
            System.out.println(label + " in");
            // Without a usable crop nothing is written and detail.tmp keeps its earlier content.
            if (canvasView.cropRect != null && canvasView.cropRect.width() != 0 && canvasView.cropRect.height() != 0) {
                int width = canvasView.cropRect.width();
                int height = canvasView.cropRect.height();
                int[] pixels = new int[width * height];
                sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                Bitmap faceCrop = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
                if (faceCrop != null && !faceCrop.isRecycled()) {
                    Canvas canvas = new Canvas(faceCrop);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                        if (!isCancelled()) {
                            System.out.println("Girdi");
                            BeautyFilters.maskFaceRegions(faceCrop, pixels, canvasView.cropRect, canvasView.leftEyeLandmarks, canvasView.rightEyeLandmarks);
                            // pixels is read from the source again after faceCrop was passed to
                            // maskFaceRegions.
                            sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                            System.out.println("2");
                            System.out.println("cikti");
                            int[] acnePixels = new int[width * height];
                            faceCrop.getPixels(acnePixels, 0, width, 0, 0, width, height);
                            // acnePixels, taken from faceCrop and passed to the two-argument call
                            // with pixels, becomes the acne layer.
                            BeautyJNI.a(acnePixels, pixels);
                            canvasView.acneBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            canvasView.acneBitmap.setPixels(acnePixels, 0, width, 0, 0, width, height);

                            try {
                                File detailFile = new File(Environment.getExternalStorageDirectory() + getString(beauty.plus.beautycamplus.R.string.directory) + "detail.tmp");
                                if (detailFile.exists()) {
                                    detailFile.delete();
                                    detailFile.createNewFile();
                                }
                                RandomAccessFile raFile = new RandomAccessFile(detailFile, "rw");
                                FileChannel channel = raFile.getChannel();
                                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, canvasView.acneBitmap.getRowBytes() * height);
                                canvasView.acneBitmap.copyPixelsToBuffer(buffer);
                                // The layer is recycled once written, so the view field holds a
                                // recycled bitmap until it is read back from detail.tmp.
                                canvasView.acneBitmap.recycle();
                                channel.close();
                                raFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            faceCrop.recycle();
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
            System.out.println(label + " out");
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return removeAcne(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishTask(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, so an acne release right after
            // execute() is already deferred.
            isAcneDetecting = true;
        }

        protected void finishTask(Void result) {
            if (!isCancelled()) {
                // The view is refreshed only when an update is pending. acnePending is cleared
                // afterwards so a later result does not redraw twice.
                if (acnePending) {
                    // The task recycled acneBitmap after writing it, so it is read back from the
                    // file before redrawing.
                    if (canvasView.acneBitmap.isRecycled()) {
                        canvasView.getAcneBitmapFromBuffer();
                    }
                    canvasView.redrawLayers();
                    canvasView.restoreEffect();
                    canvasView.invalidate();
                    acnePending = false;
                }
                isAcneDetecting = false;
                if (loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Marker circle in image coordinates. onDraw maps x and y through the view matrix and fills
     * with fillColor as the paint colour. A WHITE borderColor marks the brush cursor. Active
     * markers are drawn at anchorX and anchorY instead.
     * A circular landmark handle. At every construction here anchorX/anchorY equal the starting
     * center, fillColor receives a Color constant, and borderColor is WHITE or the feature's color. As
     * an inner class, each instance holds a reference to the activity.
     * The constructor takes x and y before radius, which differs from the field order. Callers
     * must pass arguments in the constructor's order.
     */
    class Region {
        int radius;
        int x;
        int y;
        int anchorX;
        int anchorY;
        int fillColor;
        int borderColor;

        /**
         * Arguments go in the order x, y, radius, anchorX, anchorY, fillColor, borderColor, which
         * differs from the field order.
         */
        Region(int x, int y, int radius, int anchorX, int anchorY, int fillColor, int borderColor) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
        }
    }

}
