package com.elvalia.beautylib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.ShareImage.ShareActivity;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.BeautyFilters;
import unnamed.BeautyState;
import unnamed.ColorPicker;
import unnamed.FaceFeature;
import unnamed.Palette;
import unnamed.StorageConfig;

public class BeautyActivity extends AppCompatActivity {
    public static String LOG_TAG;
    public static String PREFS_NAME;
    int defaultFilterIndex = 1;
    int acnePanel = 3;
    Activity activity = this;
    BeautyState adapter;
    BeautyMode currentMode = BeautyMode.NONE;
    BeautyMode previousMode = BeautyMode.NONE;
    ColorPicker colorPicker;
    EffectFragment effectFragment;
    int basePosition;
    int blushPosition;
    int selectedFilterIndex;
    Bitmap sourceBitmap;
    int brightenValue;
    int blushIndex;
    int sourceWidth = 0;

    private boolean isComparing;

    ImageView editedImage;
    ImageView originalImage;
    boolean maskReady = false;
    private Bitmap backupBitmap;

    View bottomBar;
    ViewGroup containerLayout;
    Switch modeSwitch;
    ProgressDialog loadingDialog;
    ProgressDialog processingDialog;
    AlertDialog alertDialog;
    View baseView;
    BeautyHelper beautyHelper;
    SeekBar acneSeekBar;
    SeekBar sizeSeekBar;
    TextView acneLabel;
    SeekBar acneSeekBar2;
    BeautyCanvasView beautyView;

    class Region {
        int x, y;
        int centerX, centerY;
        int radius;
        int area;
        int borderColor;
        Region(int x, int y, int radius, int centerX, int centerY, int area, int borderColor) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.centerX = centerX;
            this.centerY = centerY;
            this.area = area;
            this.borderColor = borderColor;
        }
    }

    public enum BeautyMode {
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

    private void applyAndShare() {
        // The capture has to happen before finish() below, while the view is still attached and
        // drawn.
        cachedBitmap = captureView(beautyView);
        cachedBitmap = cropToContent(cachedBitmap);

        // save ondevice for further use
        saveToGallery(cachedBitmap);

        // sent for sharing
        Intent SelectBeautyImage = new Intent(this, ShareActivity.class);
        // The edited image is kept in the static cachedBitmap so it outlives this activity, which
        // finishes right after starting the share screen with request code 11.
        startActivityForResult(SelectBeautyImage, 11);
        showAd();
        finish();
    }

    /**
     * Static, so it survives the activity that set it; it keeps its bitmap until overwritten.
     */
    public static Bitmap cachedBitmap;
    private void saveToGallery(Bitmap bitmap) {
        isComparing = true;
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File image = new File(sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName);
        image.mkdirs();
        java.util.Date date = new java.util.Date();
        // The name has one-second resolution, so two saves within the same second produce the same
        // file name and the later write replaces the earlier image.
        @SuppressLint("SimpleDateFormat") String stringDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        String location1 = stringDate + ".jpg";
        File imageFile = new File(image, location1);
        File outgoing = new File(image, location1);
        imageFile.renameTo(outgoing);
        String path = "file://" + sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName +"/" + location1;
        // Holds the absolute path of the most recent save; being static, the last value stays
        // visible across activity instances.
        PREFS_NAME = sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName +"/" + location1;
        try {
            // JPEG drops alpha, so any transparent area left after cropping is flattened in the
            // saved file.
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // Tell the media scanner about the new file so that it is immediately available to the user.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        } catch (Exception exception) {
            // Failures are only printed; the caller carries on as if the save worked.
            exception.printStackTrace();
        }
    }

    // Crops the bitmap to the bounds of its non-transparent pixels; null if all are transparent.
    Bitmap cropToContent(Bitmap src) {
        // Sentinels start outside the bitmap (min at the size, max at -1), so with no opaque pixel
        // max stays below min.
        int minX = src.getWidth(), minY = src.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                // Extracts the alpha byte of the ARGB pixel; any alpha above zero, even a faint
                // edge, counts as content.
                if (((src.getPixel(x, y) >> 24) & 0xFF) > 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // Null reaches callers unchanged, so anything that saves or shares the result must handle
        // a fully transparent capture.
        if (maxX < minX || maxY < minY) return null;
        // Bounds are inclusive, hence the +1. Example: content from x=10..19 and y=5..9 gives a
        // 10x5 bitmap taken from (10,5).
        return Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private Bitmap captureView(BeautyCanvasView view){
        Bitmap screenshot;
        // A new ARGB_8888 bitmap starts fully transparent, so pixels the view does not paint stay
        // at alpha 0 and cropToContent can trim them. The view must already be laid out: a zero
        // width or height makes createBitmap throw.
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        view.draw(c);
        return screenshot;
    }

    /**
     * Walks the whole collection and returns the last element in iteration order. An empty
     * collection makes the first next() throw NoSuchElementException.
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
     * Undoes the pending edit of the active tool. Most tools redraw the work bitmap through
     * applyEffects, copy radiusScale into a tool-specific field of state, then clear paths, masks
     * and state.
     */
    private void revertTool() {
        switch(currentMode)
        {
            case SKIN:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.state.brushY = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetState();
                break;
            case EYEBAG:
                if(beautyView.eyeBagMaskBitmap  !=null && !beautyView.eyeBagMaskBitmap.isRecycled()) {
                    beautyView.eyeBagMaskBitmap.recycle();
                }
                if(beautyView.eyeBagResultBitmap !=null && !beautyView.eyeBagResultBitmap.isRecycled()) {
                    beautyView.eyeBagResultBitmap.recycle();
                }
                beautyView.eyeBagActive = false;
                EffectFragment.applyEffects(beautyView.state.count, beautyView.workBitmap);
                beautyView.state.pointerCount = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case ENLARGE:
                EffectFragment.applyEffects(beautyView.state.count, beautyView.workBitmap);
                beautyView.state.startX = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case SLIM:
                EffectFragment.applyEffects(beautyView.state.count, beautyView.workBitmap);
                beautyView.state.brushSize = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case BRIGHTEN:
                EffectFragment.applyEffects(beautyView.state.count, beautyView.workBitmap);
                beautyView.state.moveCount = beautyView.radiusScale;
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case AUTO:
                EffectFragment.applyEffects(beautyView.state.count, beautyView.workBitmap);
                if(beautyView.autoBeautyBitmap != null)
                {
                    beautyView.autoBeautyBitmap.recycle();
                }
                if(beautyView.autoSmoothBitmap != null)
                {
                    beautyView.autoSmoothBitmap.recycle();
                }
                // Masks and state are reset only when radiusScale is non-zero; the dirty flag is
                // cleared either way.
                if(beautyView.radiusScale!=0)
                {
                    beautyView.resetMasks();
                    beautyView.resetState();
                }
                dirty = false;
                break;
            case ACNE:
                // The acne bitmap is recycled only while detection has not completed; after
                // detection it is kept.
                if(!beautyView.acneDetected)
                {
                    beautyView.state.touchCount= beautyView.radiusScale;
                    if(beautyView.acneBitmap!=null) {
                        beautyView.acneBitmap.recycle();
                    }
                }
                if(beautyView.displayBitmap!=null) {
                    beautyView.displayBitmap.recycle();
                }
                if(beautyView.originalBitmap!=null) {
                    beautyView.originalBitmap.recycle();
                }
                if(beautyView.acnePointList!=null & beautyView.acnePointList.size()>0) {
                    beautyView.acnePointList.clear();
                }
                beautyView.resetState();
                beautyView.resetPaths();
                beautyView.resetMasks();
                break;
            case BLUSH:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case LIP:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case TEETH:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case EYECOLOR:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            case BASE:
                EffectFragment.applyEffects(beautyView.state.count,beautyView.workBitmap);
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();
                break;
            // Leaving landmark editing returns to the tool that opened it: eye color and lip show
            // panel 5, teeth shows panel 0. Any other previous mode leaves currentMode as
            // LANDMARK.
            case LANDMARK:
                acneLabel.setVisibility(View.VISIBLE);
                acneSeekBar2.setVisibility(View.VISIBLE);
                if(previousMode.equals(BeautyMode.EYECOLOR))
                {
                    showPanel(5);
                    currentMode = previousMode;
                }else if (previousMode.equals(BeautyMode.LIP)){
                    showPanel(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(BeautyMode.TEETH)){
                    acneLabel.setVisibility(View.VISIBLE);
                    acneSeekBar2.setVisibility(View.VISIBLE);
                    showPanel(0);
                    currentMode = previousMode;
                }
                if(beautyView.landmarkPoints!=null) {
                    beautyView.landmarkPoints.clear();
                }
                beautyView.invalidate();
                beautyView.resetPaths();
                beautyView.resetMasks();
                beautyView.resetState();

                return;
            default:
                break;
        }
    }

    /**
     * Leaves the active tool without redrawing the work bitmap; unlike revertTool it frees only
     * tool-owned bitmaps and, for landmarks, restores saved points.
     */
    private void cancelTool() {

        switch(currentMode)
        {
            case ACNE:
                if(!beautyView.acneDetected) {
                    // The acne bitmap is not recycled while isAcneDetecting is set, even when
                    // detection has not finished.
                    if (!isAcneDetecting && beautyView.acneBitmap != null) {
                        beautyView.acneBitmap.recycle();
                    }
                }
                if(beautyView.acnePointList!=null & beautyView.acnePointList.size()>0) {
                    beautyView.acnePointList.clear();
                }
                if(beautyView.displayBitmap!=null) {
                    beautyView.displayBitmap.recycle();
                }

                if(beautyView.originalBitmap!=null) {
                    beautyView.originalBitmap.recycle();
                }
                break;
            case EYECOLOR:
                if(beautyView.eyeBagMaskBitmap  !=null && !beautyView.eyeBagMaskBitmap.isRecycled()) {
                    beautyView.eyeBagMaskBitmap.recycle();
                }
                if(beautyView.eyeBagResultBitmap !=null && !beautyView.eyeBagResultBitmap.isRecycled()) {
                    beautyView.eyeBagResultBitmap.recycle();
                }
                beautyView.eyeBagActive = false;
                break;
            case AUTO:
                if (!isAcneDetecting && beautyView.acneBitmap != null) {
                    beautyView.acneBitmap.recycle();
                }
                dirty = false;
                break;
            case LANDMARK:
                acneLabel.setVisibility(View.VISIBLE);
                acneSeekBar2.setVisibility(View.VISIBLE);
                if(beautyView.landmarkPoints!=null) {
                    beautyView.landmarkPoints.clear();
                }
                if(previousMode.equals(BeautyMode.EYECOLOR))
                {
                    showPanel(5);
                    currentMode = previousMode;
                    // Coordinates are copied into the existing point objects rather than replacing
                    // them, so other holders of these points see the restored values.
                    if(beautyView.leftEyeCenter!=null && beautyView.state.anchor!=null)
                    {
                        beautyView.leftEyeCenter.x = beautyView.state.anchor.x;
                        beautyView.leftEyeCenter.y = beautyView.state.anchor.y;
                    }
                    if(beautyView.rightEyeCenter!= null && beautyView.state.center!=null)
                    {
                        beautyView.rightEyeCenter.x = beautyView.state.center.x;
                        beautyView.rightEyeCenter.y = beautyView.state.center.y;
                    }

                    // Clear-then-addAll keeps the same list instances and refills them from the
                    // snapshot in state, discarding the landmark edits.
                    if(beautyView.brushStrokes!=null && beautyView.state.pendingLandmarks!=null)
                    {
                        beautyView.brushStrokes.clear();
                        beautyView.brushStrokes.addAll(beautyView.state.pendingLandmarks);
                    }
                    if(beautyView.eyeStrokes!=null && beautyView.state.extraLandmarks!=null)
                    {
                        beautyView.eyeStrokes.clear();
                        beautyView.eyeStrokes.addAll(beautyView.state.extraLandmarks);
                    }
                }else if (previousMode.equals(BeautyMode.LIP)){
                    showPanel(5);
                    currentMode = previousMode;
                    if(beautyView.cheekLandmarks!=null && beautyView.state.eyePoints!=null)
                    {
                        beautyView.cheekLandmarks.clear();
                        beautyView.cheekLandmarks.addAll(beautyView.state.eyePoints);
                    }
                    if(beautyView.lipLandmarks!=null && beautyView.state.acnePoints!=null)
                    {
                        beautyView.lipLandmarks.clear();
                        beautyView.lipLandmarks.addAll(beautyView.state.acnePoints);
                    }
                } else if (previousMode.equals(BeautyMode.TEETH)){
                    // Teeth restores only the lip landmarks; the cheek list is left as edited.
                    showPanel(0);
                    currentMode = previousMode;
                    if(beautyView.lipLandmarks!=null && beautyView.state.acnePoints!=null)
                    {
                        beautyView.lipLandmarks.clear();
                        beautyView.lipLandmarks.addAll(beautyView.state.acnePoints);
                    }
                }
                beautyView.invalidate();

                break;
            default:
                break;
        }
    }

    /**
     * Field initializers run in textual order, so this starts at defaultFilterIndex's value of 1.
     */
    int faceCount = defaultFilterIndex;

    /**
     * Only the values of defaultFilterIndex (1) and acnePanel (3) change visibility; any other
     * mode just updates faceCount.
     */
    void setViewMode(int mode)
    {
        faceCount = mode;
        if(faceCount==defaultFilterIndex) {
            bottomBar.setVisibility(View.INVISIBLE);
            autoManualContainer.setVisibility(View.INVISIBLE);
            baseView.setVisibility(View.VISIBLE);
        } else if (faceCount==acnePanel) {
            bottomBar.setVisibility(View.VISIBLE);
            autoManualContainer.setVisibility(View.VISIBLE);
            baseView.setVisibility(View.INVISIBLE);
        }
    }

    View autoManualContainer;
    boolean isAcneDetecting = false;
    boolean dirty = false;
    boolean isFaceDetecting = true;

    /**
     * Runs its setup only while effectFragment is null. The tag lookup reuses a fragment the
     * manager already holds, such as one restored after recreation, instead of adding a second
     * copy.
     */
    void ensureEffectFragment() {
        if(effectFragment==null) {
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setAutoApply(false);
                effectFragment.setBitmap(beautyView.baseBitmap);
                effectFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").commit();
            } else {
                effectFragment.setBitmap(beautyView.baseBitmap);
                effectFragment.setAutoApply(false);
                effectFragment.setSelectedTab(0);
            }
            // The listener is attached in both branches. It draws onto workCanvas or displayCanvas
            // depending on useWorkCanvas, and postInvalidate lets it be called off the UI thread.
            effectFragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
                @Override
                public void onBitmapReady(final Bitmap bitmapAddedBitmap) {
                    if(beautyView.useWorkCanvas)
                    {
                        beautyView.workCanvas.drawBitmap(bitmapAddedBitmap,0.0f,0.0f,null);
                    } else {
                        beautyView.displayCanvas.drawBitmap(bitmapAddedBitmap,0.0f,0.0f,null);
                    }
                    beautyView.postInvalidate();
                }
            });
        }
    }

    ProgressDialog faceDetectDialog;

    /**
     * Draws a color patch over each eye contour onto cv. Both contours must be non-empty or
     * nothing is drawn.
     */
    private void drawMaskedRegions(List<FaceFeature> leftEyeContour, List<FaceFeature> rightEyeContour, Bitmap colorImage, Rect cR, Canvas cv, int threshold) {
        Paint cachedPaint = new Paint();
        // SRC_IN keeps source pixels only where the destination already has alpha, so the fill is
        // clipped to what is already drawn.
        cachedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (leftEyeContour == null || leftEyeContour.size() == 0 || rightEyeContour == null || rightEyeContour.size() == 0) return;
        Path leftEyeEx = BeautyFilters.createPath(FaceFeature.buildContour(leftEyeContour, 2, 20));
        Path rightEyeEx = BeautyFilters.createPath(FaceFeature.buildContour(rightEyeContour, 2, 20));
        // Moves the paths from full-image coordinates into those of colorImage, cropped at cR.
        // Example: a point at (150,220) with cR at (100,200) becomes (50,20).
        leftEyeEx.offset(-cR.left, -cR.top);
        rightEyeEx.offset(-cR.left, -cR.top);
        Rect leftRect = BeautyFilters.boundsOf(leftEyeEx, colorImage);
        Rect rightRect = BeautyFilters.boundsOf(rightEyeEx, colorImage);
        Paint paint = new Paint();
        paint.setColor(BeautyFilters.averageColor(colorImage, leftRect));
        Bitmap texL = Bitmap.createBitmap(leftRect.width(), leftRect.height(), Bitmap.Config.ARGB_8888);
        Canvas layer = new Canvas();
        BeautyFilters.drawMasked(layer, leftEyeEx, leftRect, colorImage, texL, paint);
        paint.setColor(BeautyFilters.averageColor(colorImage, rightRect));
        Bitmap texR = Bitmap.createBitmap(rightRect.width(), rightRect.height(), Bitmap.Config.ARGB_8888);
        BeautyFilters.drawMasked(layer, rightEyeEx, rightRect, colorImage, texR, paint);
        // A second offset makes each path local to its texture. Continuing the example, with
        // leftRect starting at (40,10) the point becomes (10,10).
        leftEyeEx.offset(-leftRect.left, -leftRect.top);
        rightEyeEx.offset(-rightRect.left, -rightRect.top);
        Bitmap resultL = BeautyFilters.applyMask(layer, texL, leftEyeEx, paint, cachedPaint, threshold);
        // Results are drawn back at their rect's top-left, undoing the second offset.
        if(resultL != null && !resultL.isRecycled()) cv.drawBitmap(resultL, leftRect.left, leftRect.top, null);
        Bitmap resultR = BeautyFilters.applyMask(layer, texR, rightEyeEx, paint, cachedPaint, threshold);
        if(resultR != null && !resultR.isRecycled()) cv.drawBitmap(resultR, rightRect.left, rightRect.top, null);
        resultR.recycle();
        texL.recycle();
        texR.recycle();
    }

    public void setupIntensitySlider() {
        // Each setup replaces adapter, so only the most recently set up slider stays referenced
        // here.
        adapter = new BeautyState(BeautyFilters.INTENSITY, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);

        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                brightenValue = position;
                // Nothing happens while face detection is running. The second check is
                // re-evaluated, so the task starts in this same call only if preparation has
                // already set the flag.
                if (!isFaceDetecting && !beautyView.blushPrepared) {
                    beautyView.prepareBlush();
                }
                if (!isFaceDetecting && beautyView.blushPrepared) {
                    // THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than queue on
                    // AsyncTask's default serial executor.
                    new ApplyIntensityTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void setupSmoothSlider() {
        adapter = new BeautyState(BeautyFilters.SMOOTH, new BeautyState.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        }, 100, false);
        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {

            @Override
            public void onSelect(int position) {
                blushIndex = position;
                // Same pattern: prepare once, then run the task, with both steps waiting until
                // face detection is done.
                if(!isFaceDetecting && !beautyView.lensPrepared) {
                    beautyView.initLensBitmaps();
                }
                if(!isFaceDetecting && beautyView.lensPrepared) {
                    new ApplySmoothTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });

    }

    public void setupFilterSlider() {
        adapter = new BeautyState(BeautyFilters.FILTER, new BeautyState.OnChangeListener() {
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
                // The masks are built once on the first selection after detection; later
                // selections go straight to the task.
                if(!isFaceDetecting && !beautyView.masksBuilt) {
                    beautyView.buildMaskBitmaps(1);
                }
                if(!isFaceDetecting && beautyView.masksBuilt) {
                    new ApplyBrightenTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });

    }

    public void setupSlimSlider() {
        adapter = new BeautyState(BeautyFilters.SLIM, new BeautyState.OnChangeListener() {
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
                // Preparation runs on the calling thread; the task itself runs on the pool.
                if (!isFaceDetecting && !beautyView.brushMaskReady) {
                    beautyView.initBrushMask();
                }
                if (!isFaceDetecting && beautyView.brushMaskReady) {
                    new ApplyLipTask(beautyView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void setupColorPicker() {
        // Created lazily as a mutable copy so later steps can draw into it; sourceBitmap must
        // already be set.
        if(beautyView.workBitmap == null) {
            beautyView.workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if(EffectFragment.filterCache == null) {
            EffectFragment.initFilterCache();
        }
        // This local listener shadows the adapter field, which stays unchanged.
        ColorPicker.OnChangeListener adapter = new ColorPicker.OnChangeListener() {
            @Override
            public void onChange(int position) {
                beautyView.restoreEffect();
                beautyView.invalidate();
            }
        };
        int[] colors = new int[33];
        // Takes the first 33 palette entries; Palette.colors must hold at least 33 or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(Palette.colors, 0, colors, 0, 33);
        colorPicker = new ColorPicker(colors, adapter,
                R.color.lib_footer_second_bg, R.color.colorAccent, 100, false);
        colorPicker.setOnSelectListener(new ColorPicker.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                // Selection only records the index; applying the color happens elsewhere.
                selectedFilterIndex = position;

            }
        });
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.saveAlert)).setCancelable(
                true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            // Yes saves before leaving; Cancel below does nothing and lets the dialog close; No
            // leaves without saving.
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
                // NEW_TASK with CLEAR_TASK drops the whole task, so Back from the picker cannot
                // return to this unsaved editor.
                Intent df = new Intent(BeautyActivity.this, SelectBeautyImage.class);
                df.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(df);
                finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void saveAndExit() {
        // Capture and crop before finish(); the result goes only to disk, not to cachedBitmap.
        backupBitmap = captureViewBitmap(beautyView);
        backupBitmap = cropToContent(backupBitmap);

        // save ondevice for further use
        saveAndReturn(backupBitmap);
        Intent SelectBeautyImage = new Intent(this, SelectBeautyImage.class);
        SelectBeautyImage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(SelectBeautyImage);
        finish();
    }

    private void saveAndReturn(Bitmap bitmap) {

        isComparing = true;
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File image = new File(sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName);
        image.mkdirs();
        java.util.Date date = new java.util.Date();
        @SuppressLint("SimpleDateFormat") String stringDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        String location1 = stringDate + ".jpg";
        File imageFile = new File(image, location1);
        File outgoing = new File(image, location1);
        imageFile.renameTo(outgoing);
        String path = "file://" + sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName +"/" + location1;
        // Same naming and path rule as saveToGallery: the newest save path is kept in the static
        // field.
        PREFS_NAME = sdCardDirectory.getAbsolutePath() + "/"+ StorageConfig.folderName +"/" + location1;
        try {
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // Tell the media scanner about the new file so that it is immediately available to the user.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        } catch (Exception exception) {
            // Errors are swallowed here too, so saveAndExit still moves on to the picker screen.
            exception.printStackTrace();
        }
    }

    private Bitmap captureViewBitmap(BeautyCanvasView view){
        Bitmap screenshot;
        // Same as captureView: transparent background so the later crop can find the drawn area;
        // the view needs a non-zero size.
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        view.draw(c);
        return screenshot;
    }
}
