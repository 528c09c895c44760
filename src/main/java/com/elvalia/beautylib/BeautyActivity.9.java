package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.facebook.ads.InterstitialAd;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import unnamed.BeautyFilters;
import unnamed.FaceMask;
import unnamed.FaceFeature;

public class BeautyActivity extends AppCompatActivity {

    public static String LOG_TAG;
    public static String PREFS_NAME;

    Animation fadeInAnimation;
    TextView titleText;
    ViewGroup toolContainer;
    private ImageView acneButton;
    private boolean isComparing;
    private RectF clipRectF;
    private InterstitialAd interstitialAd;
    ProgressDialog acneDialog;
    int basePosition;
    SkinSmoothTask asyncTask;
    Bitmap sourceBitmap;
    TextView statusText;
    ProgressDialog loadingDialog;
    AcneRemovalTask acneTask;
    ProgressDialog saveDialog;
    View panelView;
    SeekBar acneSeekBar;
    SeekBar skinSeekBar;
    TextView autoButtonText;
    TextView acneLabel;
    TextView skinLabel;
    TextView eyeBagLabel;
    AutoBeautyTask beautyTask;
    BeautyCanvasView beautyView;
    ImageView beforeImage2;
    ImageView blushStyle3View;
    ImageView acneImage;
    BeautyMode currentMode = BeautyMode.NONE;
    BeautyMode previousMode = BeautyMode.NONE;
    boolean isAcneDetecting = false;
    boolean dirty = false;
    boolean isBeautyDetecting = false;
    boolean isSmoothDetecting = false;
    int acneLevel = 0;
    boolean isDirty = false;
    boolean maskReady = false;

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

    /**
     * Draws the photo with a pan and zoom matrix and holds the crop, mask paths and layers that
     * the background tasks read and write.
     */
    public class BeautyCanvasView extends View {
        Rect cropRect;
        Path blushPath;
        int eyeSize;
        RectF tempRectF;
        RectF clipRectF;
        Matrix viewMatrix;
        PointFloat startPoint;
        Matrix baseMatrix;
        int[] maskPixels2;
        Rect eyeLeftRect;
        Rect handleLeftRect;
        Rect tempRect;
        PointFloat endPoint;
        Rect handleRightRect;
        Bitmap displayBitmap;
        Bitmap originalBitmap;
        Path rightEyeMaskPath;
        Path mouthMaskPath;
        Path borderPath;
        int[] pixelBuffer;
        boolean isAnimating = false;
        int animationStep = 0;
        int animationSteps = 20;
        int animationDelay = 15;
        float minScale = 0.1f;
        float[] matrixBuffer = new float[9];
        /**
         * Each field is its own mutable ARGB_8888 copy of the activity's source bitmap. The copies
         * are taken when the view is constructed, so the activity's sourceBitmap must already be
         * set.
         */
        Bitmap baseBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        public Bitmap workBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap sourceBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        EditState state = new EditState();
        Paint bitmapPaint = new Paint();
        int rowCount;
        int columnCount;
        List<FaceFeature> leftLandmarks;
        List<FaceFeature> rightLandmarks;

        // Moves the two inner corner points towards each other by percent of 4/30 of their distance
        public void updateShapePoints(FaceMask mask, int percent) {
            // Landmarks are in bitmap coordinates. Subtracting the crop origin puts every point
            // into crop-local space, the same space as the segments.
            float firstX = leftLandmarks.get(0).getPoint().x - cropRect.left;
            float firstY = leftLandmarks.get(0).getPoint().y - cropRect.top;
            float secondX = rightLandmarks.get(0).getPoint().x - cropRect.left;
            float secondY = rightLandmarks.get(0).getPoint().y - cropRect.top;
            // Both branches give firstY + (secondY - firstY) * k, where k = 4/30 * percent/100.
            // The start point moves the same fraction along the line towards the second corner.
            // Example: corners (0,0) and (30,0) with percent 100 give start (4,0) and end (26,0).
            // Percent 50 gives (2,0) and (28,0).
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
            // The int casts truncate towards zero. Both landmark lists need at least six entries,
            // because indices 1 and 5 are read.
            FaceMask.Segment startSegment = new FaceMask.Segment((int) startPoint.valueX, (int) startPoint.valueY,
                    (int) leftLandmarks.get(1).getPoint().x - cropRect.left,
                    (int) leftLandmarks.get(1).getPoint().y - cropRect.top);
            FaceMask.Segment startBackSegment = new FaceMask.Segment(
                    (int) leftLandmarks.get(5).getPoint().x - cropRect.left,
                    (int) leftLandmarks.get(5).getPoint().y - cropRect.top,
                    (int) startPoint.valueX, (int) startPoint.valueY);
            FaceMask.Segment endSegment = new FaceMask.Segment((int) endPoint.valueX, (int) endPoint.valueY,
                    (int) rightLandmarks.get(1).getPoint().x - cropRect.left,
                    (int) rightLandmarks.get(1).getPoint().y - cropRect.top);
            FaceMask.Segment endBackSegment = new FaceMask.Segment(
                    (int) rightLandmarks.get(5).getPoint().x - cropRect.left,
                    (int) rightLandmarks.get(5).getPoint().y - cropRect.top,
                    (int) endPoint.valueX, (int) endPoint.valueY);
            if (mask == null) {
                mask = new FaceMask();
                initSegments(mask);
                initAnchors(mask);
            } else if (mask.getSegments()[1] == null || mask.getAnchors()[1] == null) {
                initSegments(mask);
                initAnchors(mask);
            }
            // These writes come after any init so the init cannot overwrite the moved corner
            // segments. Slots 0 and 5 use the start point, and slots 7 and 12 use the end point.
            mask.getSegments()[0] = startSegment;
            mask.getSegments()[5] = startBackSegment;
            mask.getSegments()[7] = endSegment;
            mask.getSegments()[12] = endBackSegment;
        }

        // Draws a zoomed crop around the touch point into the corner box the finger is not over
        private void drawMagnifier(Canvas canvas, int x, int y) {
            // hasAcne means the zoom is drawn in the left box and hasDraft means the right box.
            // The box switches only when the finger enters the box that is showing the zoom. When
            // neither flag is set, the left box is used.
            boolean contains = handleLeftRect.contains(x, y);
            int top = 0;
            if (contains && state.hasAcne) {
                state.hasAcne = false;
                state.hasDraft = true;
            } else if (handleRightRect.contains(x, y) && state.hasDraft) {
                state.hasAcne = true;
                state.hasDraft = false;
            } else if (state.hasAcne) {
                state.hasAcne = true;
                state.hasDraft = false;
            } else if (state.hasDraft) {
                state.hasAcne = false;
                state.hasDraft = true;
            } else {
                state.hasAcne = true;
                state.hasDraft = false;
            }
            int left;
            // The window is 2 * eyeSize on each side, centred on the touch and clamped at 0.
            // Example: eyeSize 50 and x 30 give left 0 and right 100, not -20..80.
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
            // The window is in view coordinates, but the crop is taken from baseBitmap, so it goes
            // through the inverse of the view matrix first.
            viewMatrix.invert(baseMatrix);
            baseMatrix.mapRect(tempRectF, clipRectF);
            // Shifts a window that starts left of the bitmap back to 0 and keeps its width.
            // Example: -20..80 becomes 0..100.
            if (tempRectF.left < 0.0f) {
                tempRectF.right -= tempRectF.left;
                tempRectF.left = 0.0f;
            }
            // Once the field is pointed at tempRectF, both names hold the same rect, so moving its
            // bottom down by the overflow shifts the window inside the bitmap and keeps its
            // height.
            if (tempRectF.top < 0.0f) {
                BeautyActivity.this.clipRectF = tempRectF;
                BeautyActivity.this.clipRectF.bottom -= tempRectF.top;
                tempRectF.top = 0.0f;
            }
            // Same shift on the right edge. Example: bitmap width 500, window 460..540 becomes
            // 420..500.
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
            // drawBitmap takes an integer source rect, so the float window is rounded here.
            tempRectF.round(tempRect);
            if (state.hasAcne) {
                canvas.drawBitmap(baseBitmap, tempRect, handleLeftRect, bitmapPaint);
            } else {
                canvas.drawBitmap(baseBitmap, tempRect, handleRightRect, bitmapPaint);
            }
        }

        /**
         * Any running auto-beauty task is cancelled first, so only the newest request can reach
         * finishTask. execute() runs tasks one at a time on AsyncTask's serial executor.
         */
        private void updateAutoBeauty() {
            if (isBeautyDetecting) {
                beautyTask.cancel(true);
            }
            beautyTask = new AutoBeautyTask(beautyView, this.sourceBitmap, "update auto beauty");
            beautyTask.execute(new Void[0]);
        }

        private void updateSmooth() {
            if (isSmoothDetecting) {
                asyncTask.cancel(true);
            }
            // Smoothing and acne run on the thread pool, so they can overlap with each other and
            // with the serial auto-beauty task.
            asyncTask = new SkinSmoothTask(beautyView, this.sourceBitmap, "update smooth");
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        private void updateAcne() {
            if (isAcneDetecting) {
                acneTask.cancel(true);
            }
            acneTask = new AcneRemovalTask(beautyView, this.sourceBitmap, "update acne");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private ScaleListener() {
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] point = new float[]{detector.getFocusX(), detector.getFocusY()};
                // Each gesture event is clamped to 0.1..5 before it is applied, so one jumpy event
                // cannot flip or blow up the zoom.
                float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                BeautyCanvasView.this.viewMatrix.postScale(scaleFactor, scaleFactor, point[0], point[1]);
                BeautyCanvasView.this.viewMatrix.getValues(BeautyCanvasView.this.matrixBuffer);
                float scale = BeautyCanvasView.this.matrixBuffer[0];
                // Entry 0 of the value array is the x scale. If the total drops below minScale, a
                // second scale brings it back to exactly minScale. Example: a total of 0.05 with
                // minScale 0.1 gets a further 2x about the same focus point.
                if (scale < BeautyCanvasView.this.minScale) {
                    BeautyCanvasView.this.viewMatrix.postScale(BeautyCanvasView.this.minScale / scale,
                            BeautyCanvasView.this.minScale / scale, point[0], point[1]);
                }
                BeautyCanvasView.this.invalidate();
                return true;
            }
        }

        class Point4 {
            float tangentX;
            float tangentY;
            float pointX;
            float pointY;

            @Override
            public String toString() {
                return this.pointX + ", " + this.pointY;
            }
        }

        public class PointFloat {
            float valueX;
            float valueY;

            PointFloat(float x, float y) {
                this.valueX = x;
                this.valueY = y;
            }
        }

        class Layer {
            Bitmap bitmap;
            int height;
            int left;
        }

        /**
         * Per-gesture edit state of the canvas view. hasAcne and hasDraft also pick which corner
         * box shows the magnifier.
         */
        class EditState {
            public boolean hasAcne;
            public List<FaceFeature> acnePoints;
            public boolean hasDraft;
            public List<FaceFeature> pendingLandmarks;
            public int touchCount;
            public Point anchor;
            public int moveCount;
            public int brushY;
            public int startX;
            public int pointerCount;
            public int brushSize;
            public List<FaceFeature> eyePoints;
            public List<FaceFeature> extraLandmarks;
            public int count;
            public Point center;

            private EditState() {
                this.acnePoints = new ArrayList<>();
                this.hasAcne = false;
                this.hasDraft = false;
                this.pendingLandmarks = new ArrayList<>();
                this.anchor = new Point();
                this.eyePoints = new ArrayList<>();
                this.touchCount = 0;
                this.moveCount = 0;
                this.startX = 0;
                this.pointerCount = 0;
                this.brushSize = 0;
                this.brushY = 0;
                this.extraLandmarks = new ArrayList<>();
                this.center = new Point();
                this.count = 0;
            }

            /**
             * Counters, flags and point lists are cleared. The anchor and center points keep their
             * last values.
             */
            public void reset() {
                this.touchCount = 0;
                this.brushSize = 0;
                this.brushY = 0;
                this.pointerCount = 0;
                this.startX = 0;
                this.moveCount = 0;
                this.count = 0;
                this.hasAcne = false;
                this.hasDraft = false;
                this.pendingLandmarks.clear();
                this.extraLandmarks.clear();
                this.eyePoints.clear();
                this.acnePoints.clear();
            }
        }
    }

    /**
     * Builds the smoothed and detail layers for the face crop off the UI thread and writes them to
     * temporary files. finishTask loads them back into the view.
     */
    public class AutoBeautyTask extends AsyncTask<Void, Void, Void> {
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
            // Work starts only when a crop rect exists with non-zero width and height. Otherwise
            // the task ends with no file written.
            if (canvasView.cropRect != null && (canvasView.cropRect == null || canvasView.cropRect.width() != 0 && canvasView.cropRect.height() != 0)) {
                int width = canvasView.cropRect.width();
                int height = canvasView.cropRect.height();
                int[] pixels = new int[width * height];
                sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                Bitmap giGitbitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
                if (giGitbitmap != null && !giGitbitmap.isRecycled()) {
                    Canvas canvas = new Canvas(giGitbitmap);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                        if (!isCancelled()) {
                            BeautyFilters.maskFaceRegions(giGitbitmap, pixels, canvasView.cropRect, canvasView.brushStrokes, canvasView.eyeStrokes);
                            // pixels is refilled from the source crop before it goes to the native
                            // pass.
                            sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                        }
                        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        Bitmap dtlBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        if (!isCancelled()) {
                            int[] dtlPixels = new int[width * height];
                            int[] iArr = new int[dtlPixels.length];
                            giGitbitmap.getPixels(iArr, 0, width, 0, 0, width, height);
                            BeautyJNI.a(iArr, pixels);
                            Bitmap detailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            detailBitmap.setPixels(iArr, 0, width, 0, 0, width, height);
                            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                                Paint bitmapPaint = new Paint();
                                // 204 is 80% of 255. ADD sums the detail layer onto the redrawn
                                // crop, so brighter detail pixels lighten the result more.
                                bitmapPaint.setAlpha(204);
                                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                                if (detailBitmap != null && !detailBitmap.isRecycled()) {
                                    canvas.drawBitmap(detailBitmap, 0.0f, 0.0f, bitmapPaint);
                                    drawMaskedRegions(canvasView.brushStrokes, canvasView.eyeStrokes, giGitbitmap, canvasView.cropRect, canvas, 15);
                                    if (giGitbitmap.getWidth() > canvasView.cropRect.width()) {
                                        giGitbitmap.getPixels(dtlPixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                                    } else {
                                        giGitbitmap.getPixels(dtlPixels, 0, width, 0, 0, width, height);
                                    }
                                    System.out.println("basladi");
                                    int[] dstPixels = BeautyJNI.a(dtlPixels, width, height, 3, 4);
                                    System.out.println("bitti");
                                    dstBitmap.setPixels(dstPixels, 0, width, 0, 0, width, height);
                                    BeautyJNI.a(dtlPixels, dstPixels);
                                    dtlBitmap.setPixels(dtlPixels, 0, width, 0, 0, width, height);
                                    detailBitmap.recycle();
                                    giGitbitmap.recycle();
                                } else {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        }
                        if (!isCancelled()) {
                            try {
                                File dstSmthFile = new File(Environment.getExternalStorageDirectory() + getString(beauty.plus.beautycamplus.R.string.directory) + "dstSmth.tmp");
                                if (dstSmthFile.exists()) {
                                    dstSmthFile.delete();
                                    dstSmthFile.createNewFile();
                                }
                                RandomAccessFile raFile = new RandomAccessFile(dstSmthFile, "rw");
                                FileChannel channel = raFile.getChannel();
                                // Mapping READ_WRITE past the end of the file grows it to rowBytes
                                // * height. For RGB_565 that is 2 bytes per pixel, so a 100x80
                                // crop gives 200 * 80 = 16000 bytes. If the buffer is too small,
                                // copyPixelsToBuffer throws, and the catch below only logs.
                                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, dstBitmap.getRowBytes() * height);
                                dstBitmap.copyPixelsToBuffer(buffer);
                                // The bitmap is recycled as soon as its pixels are on disk. Its
                                // content is read back from the file afterwards.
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
                        giGitbitmap.recycle();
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
        protected Void doInBackground(Void... paramVarArgs) {
            return applyAutoBeauty(paramVarArgs);
        }

        @Override
        protected void onPostExecute(Void paramVoid) {
            finishTask(paramVoid);
        }

        @Override
        protected void onPreExecute() {
            // The flag is set on the UI thread before the background work starts. A cancelled task
            // never reaches onPostExecute, so the flag stays set until a later task finishes
            // uncancelled.
            isBeautyDetecting = true;
        }

        protected void finishTask(Void result) {
            // A cancelled task touches neither the view nor the dialog. The replacement task
            // handles both.
            if (!isCancelled()) {
                isBeautyDetecting = false;
                // The result is loaded only while the save dialog is up and the mask is ready.
                // maskReady is cleared so the same result is not applied twice.
                if (saveDialog.isShowing() && maskReady) {
                    canvasView.getAutoBeautyBitmapFromBuffer();
                    canvasView.blendLayers();
                    canvasView.restoreEffect();
                    canvasView.invalidate();
                    maskReady = false;
                    // dirty makes the intro animation play only once, after the first result.
                    if (!dirty) {
                        playIntroAnimation();
                        dirty = true;
                    }
                }
                try {
                    // Dismissing a dialog whose window has gone can throw, so the failure is
                    // logged instead of crashing.
                    saveDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the base-colour layer over the face crop while acneDialog is showing.
     */
    public class ColorEffectTask extends AsyncTask<Void, Void, Void> {
        BeautyCanvasView canvasView;

        public ColorEffectTask(BeautyCanvasView canvasView) {
            this.canvasView = canvasView;
        }

        protected Void applyColorEffect(Void... unused) {
            if (canvasView.blushPaint1 != null && canvasView.topLeftPath != null) {
                // The work canvas is reset from the source first, so repeated runs do not stack
                // colour layers.
                canvasView.workCanvas.drawBitmap(canvasView.sourceBitmap, 0.0f, 0.0f, null);
                // The layer alpha grows 10 per radiusScale step. Example: 10 gives 100 out of 255.
                canvasView.blushPaint1.setAlpha(canvasView.radiusScale * 10);
                int[] pixels = new int[canvasView.cropRect.width() * canvasView.cropRect.height()];
                canvasView.blushPaint2.setColor(BeautyFilters.BASE_COLORS[BeautyActivity.this.basePosition]);
                RectF blushRect = new RectF(0.0f, 0.0f, canvasView.cropRect.width(), canvasView.cropRect.height());
                canvasView.blushCanvas1.drawOval(blushRect, canvasView.blushPaint2);
                Paint paint = new Paint();
                // -1 is 0xFFFFFFFF, opaque white. It covers the eyes and mouth inside the
                // base-colour oval.
                paint.setColor(-1);
                paint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
                canvasView.blushCanvas1.drawPath(canvasView.leftEyeMaskPath, paint);
                canvasView.blushCanvas1.drawPath(canvasView.rightEyeMaskPath, paint);
                canvasView.blushCanvas1.drawPath(canvasView.mouthMaskPath, paint);
                // The blur radius is width / 12 in integer division. Example: a 240 px crop gives
                // 20. The crop must be at least 12 px wide, because BlurMaskFilter needs a
                // positive radius.
                paint.setMaskFilter(new BlurMaskFilter(canvasView.cropRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
                canvasView.blushCanvas1.drawPath(canvasView.topLeftPath, paint);
                canvasView.blushCanvas1.drawPath(canvasView.topRightPath, paint);
                canvasView.blushCanvas1.drawPath(canvasView.bottomRightPath, paint);
                canvasView.blushCanvas1.drawPath(canvasView.bottomLeftPath, paint);
                canvasView.sourceBitmap.getPixels(pixels, 0, canvasView.cropRect.width(), canvasView.cropRect.left,
                        canvasView.cropRect.top, canvasView.cropRect.width(), canvasView.cropRect.height());
                canvasView.brushBitmap1.getPixels(canvasView.pixelBuffer, 0, canvasView.cropRect.width(), 0, 0,
                        canvasView.cropRect.width(), canvasView.cropRect.height());
                BeautyFilters.applyBaseColor(pixels, canvasView.pixelBuffer, canvasView.cropRect.width(), canvasView.cropRect.height(),
                        BeautyActivity.this.basePosition == 0 ? 2 : 1);
                canvasView.brushBitmap1.setPixels(canvasView.pixelBuffer, 0, canvasView.cropRect.width(), 0, 0,
                        canvasView.cropRect.width(), canvasView.cropRect.height());
                // The colour layer is drawn at the crop origin, so it lands back over the face
                // area it was taken from.
                if (canvasView.brushBitmap1 != null && !canvasView.brushBitmap1.isRecycled()) {
                    BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.brushBitmap1,
                            BeautyActivity.this.beautyView.cropRect.left, BeautyActivity.this.beautyView.cropRect.top,
                            canvasView.blushPaint1);
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... paramVarArgs) {
            return applyColorEffect(paramVarArgs);
        }

        @Override
        protected void onPostExecute(Void paramVoid) {
            finishTask(paramVoid);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the work starts. finishTask dismisses it
            // whether or not the work ran.
            acneDialog.show();
        }

        protected void finishTask(Void result) {
            canvasView.restoreEffect();
            canvasView.invalidate();
            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the acne layer for the face crop and writes it to detail.tmp. finishTask reloads it
     * when an update is pending.
     */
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
            // With no crop rect or an empty one, the task returns early and skips the "out" log.
            if (canvasView.cropRect != null && canvasView.cropRect.width() != 0 && canvasView.cropRect.height() != 0) {
                int width = canvasView.cropRect.width();
                int height = canvasView.cropRect.height();
                int[] pixels = new int[width * height];
                sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                Bitmap giGitbitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
                if (giGitbitmap != null && !giGitbitmap.isRecycled()) {
                    Canvas canvas = new Canvas(giGitbitmap);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        canvas.drawBitmap(sourceBitmap, canvasView.cropRect, new Rect(0, 0, width, height), null);
                        if (!isCancelled()) {
                            System.out.println("Girdi");
                            BeautyFilters.maskFaceRegions(giGitbitmap, pixels, canvasView.cropRect, canvasView.brushStrokes, canvasView.eyeStrokes);
                            sourceBitmap.getPixels(pixels, 0, width, canvasView.cropRect.left, canvasView.cropRect.top, width, height);
                            System.out.println("2");
                            System.out.println("cikti");
                            int[] pixels2 = new int[width * height];
                            giGitbitmap.getPixels(pixels2, 0, width, 0, 0, width, height);
                            BeautyJNI.a(pixels2, pixels);
                            canvasView.acneBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            canvasView.acneBitmap.setPixels(pixels2, 0, width, 0, 0, width, height);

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
                                // The layer is recycled once written. finishTask sees the recycled
                                // bitmap and reloads it from this file.
                                canvasView.acneBitmap.recycle();
                                channel.close();
                                raFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            giGitbitmap.recycle();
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
        protected Void doInBackground(Void... paramVarArgs) {
            return removeAcne(paramVarArgs);
        }

        @Override
        protected void onPostExecute(Void paramVoid) {
            finishTask(paramVoid);
        }

        @Override
        protected void onPreExecute() {
            isAcneDetecting = true;
        }

        protected void finishTask(Void result) {
            if (!isCancelled()) {
                // The view is refreshed only when an update is pending. isDirty is cleared
                // afterwards so a later result does not redraw twice.
                if (isDirty) {
                    // The background pass leaves acneBitmap recycled, so it is rebuilt from the
                    // file before the layers are redrawn.
                    if (canvasView.acneBitmap.isRecycled()) {
                        canvasView.getAcneBitmapFromBuffer();
                    }
                    canvasView.redrawLayers();
                    canvasView.restoreEffect();
                    canvasView.invalidate();
                    isDirty = false;
                }
                // The flag and the dialog are reset only for uncancelled tasks. A cancelled task
                // leaves both to its replacement.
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
}
