package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import unnamed.BeautyFilters;
import unnamed.BeautyState;
import unnamed.FaceResult;
import unnamed.AdIds;

// Face detection start-up, the interstitial ad helpers and the background tasks that draw
// skin, slimming, makeup, eye, teeth and acne effects onto the canvas view.
public class BeautyActivity extends AppCompatActivity {
    public static String LOG_TAG;
    Activity activity = this;
    public static Bitmap lastBitmap;
    public static String PREFS_NAME;
    Context context = this;
    ProgressDialog acneDialog, faceDetectDialog, loadingDialog, progressDialog;
    ProgressDialog saveDialog;

    ViewFlipper viewFlipper;
    ViewGroup rootLayout;

    EffectFragment effectFragment;
    int effectIndex = defaultFilterIndex;

    BeautyCanvasView beautyView;
    View blushView;

    ImageView beforeImage2;
    ImageView acneImage;


    Bitmap sourceBitmap;


    int brightenValue;
    int blushIndex;
    int viewWidth;
    int viewHeight;
    TextView skinLabel, acneLabel;

    SeekBar skinSeekBar, acneSeekBar;
    SeekBar colorSeekBar;

    int[] faceLandmarks;
    int[] faceRect;
    private Bitmap backupBitmap;

    TextView hintText;
    TextView statusText;
    TextView titleText;

    View bottomBar;
    View compareView;

    private ImageView cancelAutoButton;
    View autoManualContainer;
    LinearLayout bottomPanel;

    BeautyState adapter;

    SkinSmoothTask asyncTask;
    ApplyColorTask beautyTask;
    AcneInitTask acneTask;

    private ImageView applyColorButton;
    private ImageView acneButton3;
    private ImageView acneButton;
    private ImageView baseButton;
    private ImageView acneButton2;
    private ImageView blushButton;
    private ImageView cancelButton;

    private InterstitialAd interstitialAd;

    EffectMode effectMode = EffectMode.NONE;

    boolean isModified = false;
    boolean isSaving = false;
    boolean autoEnabled = true;
    boolean isFaceDetecting = true;
    boolean isAcneEnabled = true;
    boolean isSmoothDetecting = false;
    boolean isFirstTime = false;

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

    /**
     * Sets isFaceDetecting before anything else. A zero result from detection ends here with
     * haveFaces false. Otherwise the largest face fills the view's landmark lists, crop rect and
     * paints before the tasks start.
     */
    public void detectFaces(BeautyCanvasView bv, boolean skipDetection) {


        isFaceDetecting = true;

        // run detection unless it already ran; without a face no effect tasks are started
        if (!skipDetection && BeautyJNI.a(sourceBitmap, LOG_TAG) == 0) {
            startBeautyTasks(beautyView, false);
            return;
        }

        int left = 0, top = 0, right = 0, bottom = 0;
        int faceIndex = 0;
        {
            int[] rectData = BeautyJNI.a();
            int maxSize = 0;
            faceRect = new int[4];

            // keep the largest face
            for (int i = 0; i < rectData.length / 4; ++i) {
                // rectData holds four ints per face: left, top, right, bottom. For 10,20,110,140
                // this gives w = 100, h = 120, size = 12000.
                int w = rectData[4 * i + 2] - rectData[4 * i],
                        h = rectData[4 * i + 3] - rectData[4 * i + 1], size = w * h;

                // The comparison is strict and maxSize starts at 0, so rects with zero or negative
                // area never win, and on a tie the earlier face is kept. If none wins, faceIndex
                // stays 0 and faceRect stays all zeros.
                if (size > maxSize) {
                    maxSize = size;
                    left = rectData[4 * i];
                    top = rectData[4 * i + 1];
                    right = rectData[4 * i + 2];
                    bottom = rectData[4 * i + 3];

                    faceIndex = i;

                    // faceRect takes the winning rect with left and right raised to 0 when
                    // negative, and top and bottom capped by the bitmap sizes compared below.
                    if (left < 0)
                        faceRect[0] = 0;
                    else
                        faceRect[0] = left;

                    if (top < sourceBitmap.getWidth())
                        faceRect[1] = top;
                    else
                        faceRect[1] = sourceBitmap.getWidth();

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
            // Landmarks are fetched for faceIndex, so they belong to the same face that faceRect
            // describes.
            faceLandmarks = BeautyJNI.a(faceIndex);
            bv.faceData = new FaceResult(faceLandmarks, faceRect);


            // addAll appends, and nothing here clears these lists first, so running this block
            // again would add a second set of points.
            bv.brushStrokes.addAll(bv.faceData.getBrushStrokes());
            bv.eyeStrokes.addAll(bv.faceData.getEyeStrokes());
            bv.contourLandmarks.addAll(bv.faceData.getContourLandmarks());
            bv.faceLandmarks.addAll(bv.faceData.getFaceLandmarks());
            bv.browLandmarks.addAll(bv.faceData.getBrowLandmarks());
            bv.cheekLandmarks.addAll(bv.faceData.getCheekLandmarks());
            bv.lipLandmarks.addAll(bv.faceData.getLipLandmarks());

            // cropRect is widened in place, and each line reads width() or height() after the
            // lines above have already moved an edge. With bounds 100,200,300,400: left = 100 -
            // 200/8 = 75, top = 200 - 200/2 = 100, right = 300 + 225/8 = 328, bottom = 400 + 300/8
            // = 437, each then clamped to the bitmap.
            bv.cropRect = bv.faceData.getFaceBounds();
            bv.cropRect.left = Math.max(0, bv.cropRect.left - bv.cropRect.width() / 8);
            bv.cropRect.top = Math.max(0, bv.cropRect.top - bv.cropRect.height() / 2);
            bv.cropRect.right = Math.max(0, Math.min(sourceBitmap.getWidth(), bv.cropRect.right + bv.cropRect.width() / 8));
            bv.cropRect.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), bv.cropRect.bottom + bv.cropRect.height() / 8));


            // ADD sums colour channels of the drawn bitmap into the destination. overlayPaint only
            // turns on filtering.
            bv.addPaint = new Paint();
            bv.addPaint.setFilterBitmap(true);
            bv.addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            bv.overlayPaint = new Paint();
            bv.overlayPaint.setFilterBitmap(true);
        }

        startBeautyTasks(beautyView, true);
    }

    /**
     * ApplyColorTask uses execute(), which runs on the serial executor. The smoothing and acne
     * tasks run on the thread pool, so all three can run at the same time.
     */
    public void startBeautyTasks(BeautyCanvasView bv, boolean haveFaces) {

        if (haveFaces) {
            autoEnabled = true;

            isFaceDetecting = false;

            if (faceDetectDialog.isShowing()) {
                // dismiss() can throw when the activity window is no longer attached, so the error
                // is only printed.
                try {
                    faceDetectDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            beautyTask = new ApplyColorTask(bv, sourceBitmap, "beauty init");
            beautyTask.execute();

            asyncTask = new SkinSmoothTask(bv, sourceBitmap, "smooth init");
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            acneTask = new AcneInitTask(bv, sourceBitmap, "acne init");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            // With no face, auto mode stays off and no effect task starts.
            autoEnabled = false;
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
     * Smooths the skin inside cropRect and builds a detail image from the same pixels. Both go to
     * temp files and are recycled. isSmoothDetecting stays true from onPreExecute until a run that
     * was not cancelled finishes.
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
            isSmoothDetecting = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            System.out.println(label + " in");

            // With no usable crop nothing is produced, but onPostExecute still runs and clears
            // isSmoothDetecting.
            if (bv.cropRect == null || bv.cropRect.width() == 0 || bv.cropRect.height() == 0)
                return null;


            int width = bv.cropRect.width();
            int height = bv.cropRect.height();
            int[] pixels = new int[width * height];

            // When the crop is as wide as the bitmap, the read starts at the origin and
            // cropRect.left and top are ignored.
            if (sourceBitmap.getWidth() > width) {
                sourceBitmap.getPixels(pixels, 0, width, bv.cropRect.left, bv.cropRect.top, width, height);
            } else {
                sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }

            // Cancellation is checked only here. A cancel that arrives during the native call or
            // the file writes does not stop them, but it does skip onPostExecute's work.
            if (!isCancelled()) {
                System.out.println("basladi");
                int[] dstPixels = BeautyJNI.a(pixels, width, height, 3, 4);
                System.out.println("bitti");

                bv.skinSmoothBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bv.skinDetailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                if (!(bv.skinSmoothBitmap != null && !bv.skinSmoothBitmap.isRecycled())) {
                    return null;
                }
                bv.skinSmoothBitmap.setPixels(dstPixels, 0, width, 0, 0, width, height);
                // After this call, pixels is what fills skinDetailBitmap below.
                BeautyJNI.a(pixels, dstPixels);

                if (!(bv.skinDetailBitmap != null && !bv.skinDetailBitmap.isRecycled())) {
                    return null;
                }
                bv.skinDetailBitmap.setPixels(pixels, 0, width, 0, 0, width, height);


                // write both bitmaps to temp files and free them
                try {
                    // The temp files are built from the external storage path plus the directory
                    // string. An existing file is deleted and recreated, and "rw" creates it if it
                    // is absent.
                    File file = new File(Environment.getExternalStorageDirectory()
                            + getString(beauty.plus.beautycamplus.R.string.directory)
                            + "dstSkin.tmp");

                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }

                    RandomAccessFile aFile = new RandomAccessFile(file, "rw");
                    FileChannel inChannel = aFile.getChannel();
                    // The mapped length is rowBytes * height. For RGB_565 that is 2 bytes per
                    // pixel, so a 300x400 crop maps 600 * 400 = 240000 bytes. A READ_WRITE mapping
                    // grows the file to that size. After recycle() the bitmap can no longer be
                    // drawn.
                    bv.skinSmoothBitmap.copyPixelsToBuffer(inChannel.map(FileChannel.MapMode.READ_WRITE, 0, bv.skinSmoothBitmap.getRowBytes() * height));
                    bv.skinSmoothBitmap.recycle();


                    File file2 = new File(Environment.getExternalStorageDirectory()
                            + getString(beauty.plus.beautycamplus.R.string.directory)
                            + "dtlSkin.tmp");

                    if (file2.exists()) {
                        file2.delete();
                        file2.createNewFile();
                    }

                    RandomAccessFile aFile2 = new RandomAccessFile(file2, "rw");
                    FileChannel inChannel2 = aFile2.getChannel();
                    bv.skinDetailBitmap.copyPixelsToBuffer(inChannel2.map(FileChannel.MapMode.READ_WRITE, 0, bv.skinDetailBitmap.getRowBytes() * height));
                    bv.skinDetailBitmap.recycle();
                    inChannel2.close();
                    aFile2.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            System.out.println(label + " out");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {

                // The view is reloaded, redrawn and restored only on the first completed run.
                // Later runs only clear the busy flag and the dialog.
                if (isFirstTime) {
                    bv.getSkinBitmapFromBuffer();
                    bv.drawOriginal();
                    bv.restoreEffect();
                    bv.invalidate();

                    isFirstTime = false;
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

    /**
     * Warps only the crop region through faceMask when both meshes exist, then draws it back at
     * the crop offset.
     */
    public class SlimTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public SlimTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.setMessage(getString(beauty.plus.beautycamplus.R.string.slimming));
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap = Bitmap.createBitmap(bv.sourceBitmap, bv.cropRect.left, bv.cropRect.top,
                    bv.cropRect.width(), bv.cropRect.height());


            if (bv.faceMask.getSourceMesh() != null && bv.faceMask.getTargetMesh() != null) {
                bv.faceMask.apply(bitmap, bv.cropRect.width(), bv.cropRect.height());

                if (bitmap != null && !bitmap.isRecycled()) {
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
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is reset so the other tasks sharing acneDialog show the generic
                // text. This happens only when the dialog was still showing.
                acneDialog.setMessage(getString(beauty.plus.beautycamplus.R.string.pleaseWait));
            }
        }
    }

    /**
     * Blurs the outline into the mask and, when enabled, clears the contour. The mask pixels are
     * passed through applyMask, then laid over the original at detailRect.
     */
    public class AcneTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public AcneTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bv.blurPaint != null && bv.outlinePath != null) {
                // brightenValue must be a valid index into maskColors.
                bv.blurPaint.setColor(BeautyFilters.maskColors[brightenValue]);
                bv.maskCanvas2.drawPath(bv.outlinePath, bv.blurPaint);

                if (isAcneEnabled)
                    bv.maskCanvas2.drawPath(bv.contourPath, bv.clearPaint);

                int[] pixels = new int[bv.detailRect.width() * bv.detailRect.height()];
                bv.maskBitmap.getPixels(pixels, 0, bv.detailRect.width(), 0, 0, bv.detailRect.width(), bv.detailRect.height());
                BeautyFilters.applyMask(bv.maskPixels, pixels);
                bv.maskBitmap.setPixels(pixels, 0, bv.detailRect.width(), 0, 0, bv.detailRect.width(), bv.detailRect.height());

                // The source is redrawn first so each run starts from the original image instead
                // of stacking on the last result.
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, bv.bitmapPaint);

                // An alpha of radiusScale * 6 stays within 0–255 only for radiusScale up to 42; 20
                // gives 120.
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
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the original, then lays the blush bitmap over it at blushBounds.
     */
    public class BlendTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public BlendTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bv.blushPaint != null) {
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, bv.bitmapPaint);

                // An alpha of radiusScale * 4 stays within 0–255 for radiusScale up to 63; 25
                // gives 100.
                bv.blushPaint.setAlpha(bv.radiusScale * 4);
                if (bv.blushBitmap != null && !bv.blushBitmap.isRecycled()) {
                    bv.workCanvas.drawBitmap(bv.blushBitmap, bv.blushBounds.left, bv.blushBounds.top, bv.blushPaint);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets to the original, then applies the region effect to fillBounds with brushStrokes and
     * to mouthBounds with eyeStrokes. Empty bounds are skipped.
     */
    public class EyeEffectTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public EyeEffectTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            if (!bv.fillBounds.isEmpty()) {
                BeautyFilters.drawRegionEffect(bv.workCanvas, bv.baseBitmap, bv.brushStrokes, bv.fillBounds, bv.radiusScale,
                        bv.bitmapPaint);
            }

            if (!bv.mouthBounds.isEmpty()) {
                BeautyFilters.drawRegionEffect(bv.workCanvas, bv.baseBitmap, bv.eyeStrokes, bv.mouthBounds, bv.radiusScale,
                        bv.bitmapPaint);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The left result is drawn at acneRect and the right at rightEyeBounds2. If the left result is
     * missing, the right side is skipped too.
     */
    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public TeethTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            Bitmap bitmap2 = BeautyFilters.renderRegion(bv.tempCanvas, bv.leftEyeBitmap, bv.leftEyePath,
                    bv.fillPaint, bv.strokePaint, bv.radiusScale);
            if (bitmap2 == null || bitmap2.isRecycled()) {
                return null;
            }

            bv.workCanvas.drawBitmap(bitmap2, bv.acneRect.left, bv.acneRect.top, null);

            Bitmap bitmap3 = BeautyFilters.renderRegion(bv.tempCanvas, bv.rightEyeBitmap, bv.rightEyePath,
                    bv.fillPaint, bv.strokePaint, bv.radiusScale);
            if (bitmap3 != null && !bitmap3.isRecycled()) {
                bv.workCanvas.drawBitmap(bitmap3, bv.rightEyeBounds2.left, bv.rightEyeBounds2.top, null);
                bitmap3.recycle();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.restoreEffect();
            bv.invalidate();
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Colours the lens mask with lensColors[blushIndex]. For each eye it copies the eye region,
     * erases outside the stroke path and fills what remains with the lens, then blends that over
     * the original. Any missing bitmap or stroke list ends the run early, leaving the canvas
     * partly drawn.
     */
    public class MakeupTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView bv;

        public MakeupTask(BeautyCanvasView bcv) {
            bv = bcv;
        }

        @Override
        protected void onPreExecute() {
            acneDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

            if (bv.lensMaskPixels != null) {
                BeautyFilters.colorize(bv.lensMaskPixels, BeautyFilters.lensColors[blushIndex]);
                // lensMaskPixels must hold at least brushBitmap width * height values.
                bv.brushBitmap.setPixels(bv.lensMaskPixels, 0, bv.brushBitmap.getWidth(), 0, 0, bv.brushBitmap.getWidth(), bv.brushBitmap.getHeight());

                if (!(bv.lensSourceBitmap != null && !bv.lensSourceBitmap.isRecycled())) {
                    return null;
                }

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

                if (!(bv.brushStrokes != null && bv.brushStrokes.size() != 0)) {
                    return null;
                }
                bv.leftEyePath2 = BeautyFilters.createPath(bv.brushStrokes);
                // lensTempCanvas has its origin at leftEyeRect's top-left, so the path is moved
                // from bitmap coordinates into that local space.
                bv.leftEyePath2.offset(-bv.leftEyeRect.left, -bv.leftEyeRect.top);
                bv.leftEyePath2.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                Paint clearPaint = new Paint();
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                //erase everything outside the brush strokes
                lensTempCanvas.drawPath(bv.leftEyePath2, clearPaint);

                Paint lensPaint2 = new Paint();
                // SRC_IN keeps the lens only where the eye bitmap is still opaque, which means
                // inside the stroke path after the CLEAR above.
                lensPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                if (!(bv.lensSourceBitmap != null && !bv.lensSourceBitmap.isRecycled() && bv.leftEyeCenter != null)) {
                    return null;
                }

                // The lens is centred on the eye. With centre x 240, brushRadius 60 and
                // leftEyeRect.left 200, it is drawn at x = 240 - 30 - 200 = 10.
                lensTempCanvas.drawBitmap(bv.lensSourceBitmap,
                        bv.leftEyeCenter.x - beautyView.brushRadius / 2 - bv.leftEyeRect.left,
                        bv.leftEyeCenter.y - beautyView.brushRadius / 2 - bv.leftEyeRect.top,
                        lensPaint2);

                // The original is redrawn so the lens is blended over a clean image.
                bv.workCanvas.drawBitmap(bv.sourceBitmap, 0, 0, null);

                Paint lensPaint3 = new Paint();
                // radiusScale * 5 stays within 0–255 for radiusScale up to 51. The blur softens
                // the lens edges by 2 px.
                lensPaint3.setAlpha(bv.radiusScale * 5);

                lensPaint3.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

                if (!(bv.lensBitmap != null && !bv.lensBitmap.isRecycled())) {
                    return null;
                }
                bv.workCanvas.drawBitmap(bv.lensBitmap, bv.leftEyeRect.left, bv.leftEyeRect.top, lensPaint3);

                if (!(bv.lensOverlayBitmap != null && !bv.lensOverlayBitmap.isRecycled())) {
                    return null;
                }

                Canvas lensTempCanvas2 = new Canvas(bv.lensOverlayBitmap);
                Rect bounds2 = new Rect(0, 0, bv.rightEyeBounds.width(), bv.rightEyeBounds.height());
                lensTempCanvas2.drawBitmap(bv.sourceBitmap, bv.rightEyeBounds, bounds2, null);

                if (!(bv.eyeStrokes != null && bv.eyeStrokes.size() != 0)) {
                    return null;
                }
                bv.eyebrowPath = BeautyFilters.createPath(bv.eyeStrokes);
                bv.eyebrowPath.offset(-bv.rightEyeBounds.left, -bv.rightEyeBounds.top);
                bv.eyebrowPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                lensTempCanvas2.drawPath(bv.eyebrowPath, clearPaint);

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
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 11 closes this screen with RESULT_OK. Other codes are ignored.
        if (resultCode == 11) {
            Toast.makeText(activity, "resume", Toast.LENGTH_SHORT).show();

            setResult(RESULT_OK);
            finish();
        }
    }

    class Region {
        int x, y, radius, anchorX, anchorY, area, borderColor;

        Region(int px, int py, int r, int ax, int ay, int a, int b) {
            radius = r;
            x = px;
            y = py;
            anchorX = ax;
            anchorY = ay;
            area = a;
            borderColor = b;
        }
    }

    /**
     * An ad that is already loaded is kept. A new ad is only created, not loaded, so loadAd must
     * follow. Each dismissal starts the next load.
     */
    private void prepareAd() {
        if (interstitialAd!=null && interstitialAd.isAdLoaded())
            return;

        interstitialAd = new InterstitialAd(this, AdIds.interstitialId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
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
        if (interstitialAd != null && !interstitialAd.isAdLoaded())
            interstitialAd.loadAd();
    }

    /**
     * Does nothing until an ad has finished loading.
     */
    private void showAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

}
