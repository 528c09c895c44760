package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.BeautyFilters;
import unnamed.FaceMask;
import unnamed.FaceFeature;
import unnamed.BeautyState;
import unnamed.ColorPicker;
import unnamed.FaceResult;

public class BeautyActivity extends AppCompatActivity {
    public static String LOG_TAG;
    public static Bitmap cachedBitmap;
    public static String PREFS_NAME;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    BeautyState adapter2;
    RecyclerView colorRecyclerView;
    SeekBar skinSeekBar;
    EffectFragment effectFragment;
    int[] faceLandmarks;
    int[] faceRect;
    ColorPicker colorPicker;
    TextView titleText;
    ViewGroup container;
    int faceIndex;
    private ImageView applyButton;
    private ImageView cancelButton;
    private ImageView acneButton;
    private ImageView baseButton;
    private ImageView brightenButton;
    private ImageView lipButton;
    private ImageView blushButton2;
    private ImageView baseButton2;
    private TextView applyLabel;
    private ImageView eyeColorButton;
    private Bitmap backupBitmap;
    Switch mouthSwitch;
    View autoManualContainer;
    ProgressDialog faceDetectDialog;
    ProgressDialog acneDialog;
    AlertDialog alertDialog;
    View baseView;
    int basePosition;
    int blushPosition;
    int selectedFilterIndex;
    int brightenValue;
    ProgressDialog loadingDialog;
    BeautyTask beautyTask;
    Bitmap sourceBitmap;
    TextView autoButtonText;
    ViewFlipper viewFlipper;
    int effectIndex;
    ProgressDialog saveDialog;
    ImageTask imageTask;
    ProgressDialog progressDialog;
    View acneHelpView;
    SeekBar colorSeekBar;
    SeekBar acneSeekBar;
    TextView skinLabel;
    TextView eyeBagLabel;
    TextView acneLabel;
    TextView statusText;
    EffectTask effectTask;
    View landmarkView;
    ImageView undoButton;
    BeautyCanvasView beautyView;
    Activity activity = this;
    BeautyMode currentMode = BeautyMode.NONE;
    boolean autoEnabled = true;
    int selectedToolIndex = 0;
    boolean isDirty = false;
    boolean maskReady = false;

    /**
     * Marker circle in image coordinates. onDraw maps x and y through the view matrix and fills
     * with area as the paint colour. A borderColor of -1 marks the brush cursor. Active markers
     * are drawn at anchorX and anchorY instead.
     */
    class Region {
        int radius;
        int x;
        int y;
        int anchorX;
        int anchorY;
        int area;
        int borderColor;

        /**
         * Parameters come in the order x, y, radius, anchorX, anchorY, area, borderColor, which is
         * not the field order, so callers must follow this order.
         */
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
     * Restores editBitmap from originalBitmap and paints the left and right path areas off the UI
     * thread, with acneDialog shown while it runs. The preview refresh happens in onPostExecute on
     * the UI thread.
     */
    public class EffectDrawTask extends AsyncTask {
        BeautyCanvasView view;

        @Override
        protected Object doInBackground(Object[] params) {
            return drawOverlays((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDraw((Void) result);
        }

        public EffectDrawTask(BeautyCanvasView view) {
            this.view = view;
        }

        /**
         * Starting from the original on every run keeps areas from stacking when the task is
         * re-run at another intensity. Each side is skipped while its path is null. Both sides get
         * intensity * 2, so 15 becomes 30.
         */
        protected Void drawOverlays(Void... params) {
            // 复制图片到画布
            view.workCanvas.drawBitmap(view.originalBitmap, 0.0F, 0.0F, null);
            if (view.leftAreaPath != null) {
                BeautyFilters.drawPathArea(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.leftAreaPath,
                        view.leftAreaBounds, view.featherPaint, view.circlePaint, view.bitmapPaint, view.intensity * 2);
            }
            if (view.rightAreaPath != null) {
                BeautyFilters.drawPathArea(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.rightAreaPath,
                        view.rightAreaBounds, view.featherPaint, view.circlePaint, view.bitmapPaint, view.intensity * 2);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            BeautyActivity.this.acneDialog.show();
        }

        protected void finishDraw(Void result) {
            // 刷新界面
            view.refreshPreview();
            view.invalidate();
            // Errors from dismiss are caught and printed, so closing the dialog cannot undo or
            // abort the refresh that already ran above.
            if (BeautyActivity.this.acneDialog.isShowing()) {
                try {
                    BeautyActivity.this.acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tints the left and right mask regions with the selected blush colour and composites them
     * over a fresh copy of originalBitmap. Nothing is drawn while colorPaint is null.
     */
    public class MaskDrawTask extends AsyncTask {
        BeautyCanvasView view;

        @Override
        protected Object doInBackground(Object[] params) {
            return drawMasks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishMask((Void) result);
        }

        public MaskDrawTask(BeautyCanvasView view) {
            this.view = view;
        }

        protected Void drawMasks(Void... params) {
            if (view.colorPaint != null) {
                // 复制图片到画布
                view.workCanvas.drawBitmap(view.originalBitmap, 0.0F, 0.0F, null);
                // Alpha scales with intensity, so 40 gives 240.
                view.colorPaint.setAlpha(view.intensity * 6);
                // One entry per pixel of leftMaskRect. leftMaskPixels must hold at least as many.
                int[] pixels = new int[view.leftMaskRect.width() * view.leftMaskRect.height()];
                // blushPosition indexes BeautyFilters.colors, so it has to stay within that array.
                view.maskFillPaint.setColor(BeautyFilters.colors[BeautyActivity.this.blushPosition]);
                view.leftMaskCanvas.drawPath(view.leftMaskPath, view.maskFillPaint);
                view.originalBitmap.getPixels(pixels, 0, view.leftMaskRect.width(), view.leftMaskRect.left,
                        view.leftMaskRect.top, view.leftMaskRect.width(), view.leftMaskRect.height());
                view.leftMaskBitmap.getPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0,
                        view.leftMaskRect.width(), view.leftMaskRect.height());
                // The original pixels under the rect and the painted mask are combined into
                // leftMaskPixels, which are written back before the mask bitmap is drawn.
                BeautyFilters.applyMask(pixels, view.leftMaskPixels);
                view.leftMaskBitmap.setPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0,
                        view.leftMaskRect.width(), view.leftMaskRect.height());
                if (view.leftMaskBitmap != null && !view.leftMaskBitmap.isRecycled()) {
                    // The mask is drawn at its rect's top-left because its bitmap covers only that
                    // rect.
                    BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.leftMaskBitmap,
                            BeautyActivity.this.beautyView.leftMaskRect.left,
                            BeautyActivity.this.beautyView.leftMaskRect.top, view.colorPaint);
                    // The source buffer is zeroed and reused to blank the mask bitmap, so the next
                    // run paints its path onto an empty mask.
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0;
                    }
                    view.leftMaskBitmap.setPixels(pixels, 0, view.leftMaskRect.width(), 0, 0,
                            view.leftMaskRect.width(), view.leftMaskRect.height());
                    // The right side runs only after the left mask was drawn. It repeats the same
                    // steps with its own rect-sized buffer.
                    int[] rightPixels = new int[view.rightMaskRect.width() * view.rightMaskRect.height()];
                    view.rightMaskCanvas.drawPath(view.rightMaskPath, view.maskFillPaint);
                    view.originalBitmap.getPixels(rightPixels, 0, view.rightMaskRect.width(), view.rightMaskRect.left,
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
            BeautyActivity.this.acneDialog.show();
        }

        protected void finishMask(Void result) {
            view.refreshPreview();
            view.invalidate();
            if (BeautyActivity.this.acneDialog.isShowing()) {
                try {
                    BeautyActivity.this.acneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Custom editing view. Its three working bitmaps are mutable ARGB_8888 copies of the
     * activity's sourceBitmap. originalBitmap stays as the untouched base. editBitmap receives
     * edits through workCanvas. workBitmap is what onDraw puts on screen, filled through
     * previewCanvas.
     */
    public class BeautyCanvasView extends View {

        // Scales the view matrix around the gesture focus, never below the minimum scale.
        class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private ScaleListener() {}

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] focus = {detector.getFocusX(), detector.getFocusY()};
                // Each gesture step is clamped to a factor between 0.1 and 5 before it is applied,
                // so one event cannot zoom by more than 5x.
                float scale = Math.max(0.1F, Math.min(detector.getScaleFactor(), 5.0F));
                BeautyCanvasView.this.viewMatrix.postScale(scale, scale, focus[0], focus[1]);
                BeautyCanvasView.this.viewMatrix.getValues(BeautyCanvasView.this.matrixBufferValues);
                // Index 0 of the nine matrix values is the x scale, which is compared against the
                // floor below.
                float currentScale = BeautyCanvasView.this.matrixBufferValues[0];
                // Below the floor, a corrective scale around the same focus brings the zoom back
                // to minScale. With minScale 0.1 and a current scale of 0.05, the extra factor is
                // 2.
                if (currentScale < BeautyCanvasView.this.minScale) {
                    BeautyCanvasView.this.viewMatrix.postScale(BeautyCanvasView.this.minScale / currentScale,
                            BeautyCanvasView.this.minScale / currentScale, focus[0], focus[1]);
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
                return pointX + ", " + pointY;
            }
        }

        public class PointFloat {
            float valueX;
            float valueY;

            PointFloat(float valueX, float valueY) {
                this.valueX = valueX;
                this.valueY = valueY;
            }
        }

        /**
         * A bitmap placed at (left, top) in image coordinates. It is redrawn over the base
         * whenever filters or detail are reapplied.
         */
        class Layer {
            Bitmap bitmap;
            int left;
            int top;
        }

        class EditState {
            public List<FaceFeature> pendingLandmarks = new ArrayList<>();
            public boolean hasAcne = false;
            public boolean hasDraft = false;
            public List<FaceFeature> extraLandmarks = new ArrayList<>();
            public Point anchor = new Point();
            public List<FaceFeature> eyePoints = new ArrayList<>();
            public int touchCount = 0;
            public int brushY = 0;
            public int brushSize = 0;
            public int startX = 0;
            public int moveCount = 0;
            public int pointerCount = 0;
            public List<FaceFeature> acnePoints = new ArrayList<>();
            public Point center = new Point();
            public int count = 0;

            private EditState() {}

            /**
             * Clears counters, flags and point lists. anchor and center keep their last values.
             */
            public void reset() {
                touchCount = 0;
                moveCount = 0;
                pointerCount = 0;
                startX = 0;
                brushSize = 0;
                brushY = 0;
                count = 0;
                hasAcne = false;
                hasDraft = false;
                extraLandmarks.clear();
                acnePoints.clear();
                eyePoints.clear();
                pendingLandmarks.clear();
            }
        }
        int strokeSize;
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
        LinkedHashSet<Layer> layers;
        SparseArray<Region> pendingPointsById;
        HashSet<Region> pendingCircles;
        float lastX;
        float lastY;
        int touchMode;
        RectF viewBounds;
        RectF clipRectF;
        Matrix viewMatrix;
        PointFloat startPoint;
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
        Paint detailPaint;
        Rect rightExtraRect;
        Rect rightExtraRect2;
        Paint smoothPaint;
        Bitmap resultBitmap;
        Paint linePaint;
        Rect lineRect;
        Rect cropRect;
        PointFloat endPoint;
        Path outlinePath;
        Paint fillPaint;
        int intensity;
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
        Bitmap baseCopy;
        Bitmap layerCopy;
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
        boolean faceReady = false;
        boolean isFirstTouch = true;
        boolean brushEnabled = true;
        boolean landmarkReady = false;
        float minScale = 0.1F;
        int offsetXValue = 0;
        int offsetYValue = 0;
        float[] matrixBufferValues = new float[9];
        RectF viewBoundsValues = new RectF();
        private int activePointerId = 1;
        /**
         * Field initializers run before the constructor body, so sourceBitmap must be non-null
         * before this view is created, and these copies exist before imageWidth and imageHeight
         * are read.
         */
        Bitmap editBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        public Bitmap workBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap originalBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas workCanvas = new Canvas(editBitmap);
        Canvas originalCanvas = new Canvas(originalBitmap);
        Canvas previewCanvas = new Canvas(workBitmap);
        Canvas scratchCanvas = new Canvas();
        EditState state = new EditState();
        Paint bitmapPaint = new Paint();
        int imageWidth;
        int imageHeight;
        private ScaleGestureDetector scaleDetector;
        Paint featherPaint;
        Paint circlePaint;
        List<FaceFeature> leftFeatures;
        List<FaceFeature> rightFeatures;
        List<FaceFeature> contourFeatures;
        List<FaceFeature> extraFeatures;
        List<FaceFeature> detailFeatures;
        List<FaceFeature> faceFeatures;
        List<FaceFeature> brushFeatures;
        boolean autoApplied;
        boolean skinApplied;
        boolean acneApplied;
        boolean slimApplied;
        boolean eyeBagApplied;
        boolean enlargeApplied;
        boolean brightenApplied;
        boolean lipApplied;
        boolean blushApplied;
        boolean baseApplied;
        Paint pointPaint;
        Paint highlightPaint;
        Paint circleStrokePaint;

        public BeautyCanvasView(Context context) {
            super(context);
            bitmapPaint.setFilterBitmap(true);
            imageWidth = BeautyActivity.this.sourceBitmap.getWidth();
            imageHeight = BeautyActivity.this.sourceBitmap.getHeight();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            featherPaint = new Paint();
            circlePaint = new Paint();
            leftFeatures = new ArrayList<>();
            rightFeatures = new ArrayList<>();
            contourFeatures = new ArrayList<>();
            extraFeatures = new ArrayList<>();
            detailFeatures = new ArrayList<>();
            faceFeatures = new ArrayList<>();
            brushFeatures = new ArrayList<>();
            autoApplied = false;
            skinApplied = false;
            acneApplied = false;
            slimApplied = false;
            eyeBagApplied = false;
            enlargeApplied = false;
            brightenApplied = false;
            lipApplied = false;
            blushApplied = false;
            baseApplied = false;
            pointPaint = new Paint();
            pointPaint.setColor(-1);
            pointPaint.setStrokeWidth(3.0F);
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setAntiAlias(true);
            highlightPaint = new Paint(1);
            highlightPaint.setColor(2147450704);
            highlightPaint.setStyle(Paint.Style.FILL);
            circleStrokePaint = new Paint();
            circleStrokePaint.setAntiAlias(true);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
            circleStrokePaint.setStrokeWidth(1.0F);
            circleStrokePaint.setColor(-16777216);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // 设定canvas宽高
            BeautyActivity.this.faceIndex = width;
            BeautyActivity.this.effectIndex = height;
            fitMatrixToView(width, height);
        }

        /**
         * Draws the image through the view matrix, then the touch markers on top.
         * @param canvas View
         */
        @Override
        public void onDraw(Canvas canvas) {
            // Before the face is ready, workBitmap is shown as it stands, together with the
            // markers.
            if (faceReady) {
                // In APPLY, CANCEL and NONE the unedited sourceBitmap is shown and no markers are
                // drawn.
                if (BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.APPLY)
                        || BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.CANCEL)
                        || BeautyActivity.this.currentMode.equals(BeautyActivity.BeautyMode.NONE)) {
                    canvas.drawBitmap(BeautyActivity.this.sourceBitmap, viewMatrix, bitmapPaint);
                    return;
                }
                // A default effect parameter likewise shows sourceBitmap without markers.
                if (BeautyActivity.this.effectFragment.getEffectParameter().isDefault()) {
                    canvas.drawBitmap(BeautyActivity.this.sourceBitmap, viewMatrix, bitmapPaint);
                    return;
                }
                // The preview is rebuilt from originalBitmap on every draw, so the effect for
                // state.count never compounds across frames.
                previewCanvas.drawBitmap(originalBitmap, 0.0F, 0.0F, null);
                EffectFragment.applyEffect(state.count, workBitmap);
            }
            canvas.drawBitmap(workBitmap, viewMatrix, bitmapPaint);
            // 点位
            if (pendingCircles != null) {
                for (Region region : pendingCircles) {
                    // Marker centres are stored in image coordinates and mapped to view
                    // coordinates. Radii go through mapRadius so they follow the zoom.
                    float[] pts = {region.x, region.y};
                    BeautyActivity.this.beautyView.viewMatrix.mapPoints(pts);
                    // pointPaint's colour is replaced for each region by region.area.
                    pointPaint.setColor(region.area);
                    if (region.borderColor == -1) {
                        // The brush cursor is a halo of brushRadius / 2 and a dot of brushRadius /
                        // 10, both integer divisions, so brushRadius 25 gives 12 and 2.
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
                    // Active markers are drawn at their anchor, not at x and y.
                    drawMarker(canvas, region.anchorX, region.anchorY);
                }
            }
        }

        /**
         * Blends over whatever editBitmap already holds. Unlike applySkinSmooth, it does not reset
         * from originalBitmap first.
         */
        private void applyAutoSmooth() {
            BeautyFilters.blendSmooth(workCanvas, autoSmoothBitmap, autoDetailBitmap, detailRect, intensity, smoothPaint);
        }

        /**
         * Rebuilds editBitmap from baseCopy with the effect for state.count, then puts each layer
         * on top. baseCopy and layerCopy are recreated from originalBitmap when null or recycled.
         * layers and activeCircles must be non-null.
         */
        private void redrawFilterLayers() {
            if (baseCopy == null || baseCopy.isRecycled()) {
                baseCopy = BeautyActivity.this.beautyView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (layerCopy == null || layerCopy.isRecycled()) {
                layerCopy = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (baseCopy != null && !baseCopy.isRecycled()) {
                workCanvas.drawBitmap(baseCopy, 0.0F, 0.0F, bitmapPaint);
                EffectFragment.applyEffect(state.count, editBitmap);
                if (layerCopy != null && !layerCopy.isRecycled()) {
                    Canvas canvas = new Canvas(layerCopy);
                    // layerCopy receives the raw layer while editBitmap gets a filtered copy. The
                    // temporary copy is recycled each pass, so only one extra bitmap is alive at a
                    // time.
                    for (Layer layer : layers) {
                        canvas.drawBitmap(layer.bitmap, layer.left, layer.top, null);
                        Bitmap bitmap = layer.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        EffectFragment.applyEffect(state.count, bitmap);
                        workCanvas.drawBitmap(bitmap, layer.left, layer.top, null);
                        bitmap.recycle();
                    }
                    // With no layers, layerCopy is reset to the base instead.
                    if (layers.size() == 0) {
                        canvas.drawBitmap(baseCopy, 0.0F, 0.0F, null);
                    }
                    for (Region region : activeCircles) {
                        workCanvas.drawCircle(region.x, region.y, region.radius, circlePaint);
                    }
                }
            }
        }

        /**
         * Applies the acne detail over detailRect and redraws the layers unfiltered on top. It
         * then writes the result back into baseCopy and layerCopy, so each call builds on the
         * previous one.
         */
        private void applyAcneDetail() {
            if (baseCopy == null || baseCopy.isRecycled()) {
                baseCopy = BeautyActivity.this.beautyView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (layerCopy == null || layerCopy.isRecycled()) {
                layerCopy = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (baseCopy != null && !baseCopy.isRecycled()) {
                workCanvas.drawBitmap(baseCopy, 0.0F, 0.0F, bitmapPaint);
                BeautyFilters.blendDetail(workCanvas, originalBitmap, acneBitmap, detailRect, intensity, detailPaint);
                for (Layer layer : layers) {
                    workCanvas.drawBitmap(layer.bitmap, layer.left, layer.top, null);
                }
                if (baseCopy != null && !baseCopy.isRecycled()) {
                    new Canvas(baseCopy).drawBitmap(editBitmap, 0.0F, 0.0F, null);
                    if (layerCopy != null && !layerCopy.isRecycled()) {
                        new Canvas(layerCopy).drawBitmap(editBitmap, 0.0F, 0.0F, null);
                    }
                }
            }
        }

        /**
         * Starts from originalBitmap every time so repeated slider moves do not stack smoothing.
         * Intensity 0 leaves the plain original.
         */
        private void applySkinSmooth() {
            workCanvas.drawBitmap(originalBitmap, 0.0F, 0.0F, bitmapPaint);
            if (intensity != 0) {
                BeautyFilters.blendSmooth(workCanvas, skinSmoothBitmap, skinDetailBitmap, detailRect, intensity, smoothPaint);
            }
        }

        /**
         * With a default effect parameter the fragment shows the original and workBitmap is left
         * untouched. Otherwise workBitmap gets editBitmap with the filter at selectedFilterIndex
         * applied.
         */
        private void refreshPreview() {
            if (BeautyActivity.this.effectFragment.getEffectParameter().isDefault()) {
                BeautyActivity.this.effectFragment.showOriginal();
                return;
            }
            previewCanvas.drawBitmap(editBitmap, 0.0F, 0.0F, null);
            EffectFragment.applyEffect(BeautyActivity.this.selectedFilterIndex, workBitmap);
        }

        // Loads the acne pixels from the temp file into a new bitmap.
        private void getAcneBitmapFromBuffer() {
            // RGB_565 uses 2 bytes per pixel, so the mapping spans rowBytes * height; a 300 x 400
            // rect maps 600 * 400 = 240000 bytes. The bitmap is created before the try, so a
            // failed read leaves it allocated but not loaded.
            acneBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "detail.tmp"),
                        "rw");
                FileChannel channel = file.getChannel();
                // Mapping READ_WRITE grows a shorter file to the mapped size, so bytes past the
                // file's end read as zero.
                acneBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        acneBitmap.getRowBytes() * detailRect.height()));
                channel.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads the auto beauty detail and smooth pixels from their temp files.
        private void getAutoBeautyBitmapFromBuffer() {
            // Both bitmaps are sized from detailRect before the files are read. Their row bytes
            // must match the layout written to dtlSmth.tmp and dstSmth.tmp.
            autoDetailBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.RGB_565);
            autoSmoothBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.RGB_565);
            try {
                autoDetailBitmap.copyPixelsFromBuffer(new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dtlSmth.tmp"),
                        "rw").getChannel().map(FileChannel.MapMode.READ_WRITE, 0L,
                        autoDetailBitmap.getRowBytes() * detailRect.height()));
                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dstSmth.tmp"),
                        "rw");
                FileChannel channel = file.getChannel();
                autoSmoothBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        autoSmoothBitmap.getRowBytes() * detailRect.height()));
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
                // existing one is refilled in place, which assumes detailRect still has the size
                // it had when that bitmap was allocated.
                if (detailFile.length() != 0L && (skinDetailBitmap == null || skinDetailBitmap.isRecycled())) {
                    skinDetailBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.RGB_565);
                }
                skinDetailBitmap.copyPixelsFromBuffer(new RandomAccessFile(detailFile, "rw").getChannel()
                        .map(FileChannel.MapMode.READ_WRITE, 0L, skinDetailBitmap.getRowBytes() * detailRect.height()));
                File smoothFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(beauty.plus.beautycamplus.R.string.directory) + "dstSkin.tmp");
                // Same rule for the smooth file.
                if (smoothFile.length() != 0L && (skinSmoothBitmap == null || skinSmoothBitmap.isRecycled())) {
                    skinSmoothBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.RGB_565);
                }
                RandomAccessFile file = new RandomAccessFile(smoothFile, "rw");
                FileChannel channel = file.getChannel();
                skinSmoothBitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L,
                        skinSmoothBitmap.getRowBytes() * detailRect.height()));
                channel.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
