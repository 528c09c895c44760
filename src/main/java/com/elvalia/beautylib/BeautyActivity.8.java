package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.facebook.ads.InterstitialAd;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.BeautyFilters;
import unnamed.FaceMask;
import unnamed.FaceFeature;

public class BeautyActivity extends AppCompatActivity {
    public static String imagePath;
    public static String savePath;
    Activity activity = this;
    boolean dirty = false;
    boolean isBeautyDetecting = false;
    boolean autoEnabled = true;
    boolean isFaceDetecting = true;
    int faceCount = 0;
    TextView titleText;
    int canvasWidth = 0;
    boolean isDirty = false;
    int selectedIndex;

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
    ViewGroup rootView;
    private InterstitialAd interstitialAd;
    private ImageView applyButton, applyColorButton, acneButton,cancelAutoButton,acneButton2, acneButton3, baseButton, blushButton,lipButton,blushButton2,baseButton2, cancelButton;
    Bitmap sourceBitmap;

    int basePosition, blushPosition;

    class Region {
        int centerX, x, y, centerY, radius, w, h;

        /**
         * Parameters take x and y before centerX and centerY, unlike the field order; callers must
         * follow the parameter order.
         */
        Region(int x, int y, int centerX, int centerY, int radius, int w, int h) {
            this.centerX = centerX;
            this.x = x;
            this.y = y;
            this.centerY = centerY;
            this.radius = radius;
            this.w = w;
            this.h = h;
        }
    }

    View baseView, blushView, acneHelpView;
    ProgressDialog loadingDialog, acneDialog, saveDialog;
    AlertDialog alertDialog;
    LinearLayout bottomPanel;
    ViewFlipper viewFlipper;
    TextView statusText;
    History acneTask;
    SkinSmoothTask asyncTask;
    private Bitmap backupBitmap;
    private boolean isComparing;
    private RectF imageRect;

    public class BeautyCanvasView extends View {

        public class PointFloat {
            float x;
            float y;

            PointFloat(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        class Layer {
            Bitmap bitmap;
            int left;
            int top;
        }


        FaceMask faceMask;
        Bitmap brushBitmap2;
        Canvas workCanvas;
        Canvas tempCanvas;

        Rect eyeLeftRect;
        Rect eyeRightRect;
        Rect faceRect;
        Rect cropRect;
        Rect acneRect;
        Rect autoRect;
        Rect mouthBounds;
        Rect blushBounds;
        Rect rightEyeBounds2;
        Rect eyebrowBounds;
        Rect tempRect;
        Rect detailRect;
        Rect fillBounds;

        Bitmap leftEyeBitmap;
        Bitmap rightEyeBitmap;
        Bitmap blushBitmap;
        Bitmap displayBitmap;
        Bitmap originalBitmap;
        Paint fillPaint, strokePaint, blushPaint, clearPaint, maskPaint, blurPaint;
        RectF clipRectF, tempRectF;



        int eyeSize;

        List<FaceFeature> brushStrokes, eyeStrokes, contourLandmarks, faceLandmarks, browLandmarks, lipLandmarks,
                cheekLandmarks;
        Path leftEyePath2, eyebrowPath, leftEyePath, rightEyePath, contourPath, outlinePath;
        boolean hasEyeMask, hasBlush;
        boolean maskReady, sizeReady, landmarkReady, eyeReady, boundsReady, skinReady;
        HashSet<Region> activeCircles;
        LinkedHashSet<Layer> appliedLayers;
        Runnable itemRunnable;
        public Bitmap workBitmap;
        Bitmap sourceBitmap;
        SparseArray<Region> pointsById;
        Matrix viewMatrix, baseMatrix;
        boolean isAnimating = false;
        int animStep = 0, animSteps = 20;
        int[] maskPixels, maskPixels2;
        Bitmap maskBitmap;
        Canvas maskCanvas2;

        /**
         * The activity's sourceBitmap must be set before this view is built. Two separate mutable
         * ARGB_8888 copies are taken, so drawing through workCanvas changes neither this view's
         * sourceBitmap nor the activity's bitmap.
         */
        public BeautyCanvasView() {
            super(BeautyActivity.this);
            workBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            sourceBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            workCanvas = new Canvas(workBitmap);
            tempCanvas = new Canvas();
        }

        /**
         * The constructor is private, so only code inside BeautyActivity can create an EditState.
         */
        class EditState {
            public List<FaceFeature> pendingLandmarks = new ArrayList<>();
            public List<FaceFeature> acnePoints = new ArrayList<>();
            public List<FaceFeature> eyePoints = new ArrayList<>();
            public List<FaceFeature> extraLandmarks = new ArrayList<>();
            public boolean hasAcne = false;
            public boolean hasDraft = false;
            public Point anchor = new Point();
            public Point center = new Point();
            public int touchCount = 0;
            public int moveCount = 0;
            public int startX = 0;
            public int pointerCount = 0;
            public int brushSize = 0;
            public int brushY = 0;
            public int count = 0;

            private EditState() {

            }

            /**
             * anchor and center are not reset and keep their last values.
             */
            public void reset() {
                touchCount = 0;
                brushSize = 0;
                brushY = 0;
                pointerCount = 0;
                startX = 0;
                moveCount = 0;
                count = 0;
                hasAcne = false;
                hasDraft = false;
                pendingLandmarks.clear();
                extraLandmarks.clear();
                eyePoints.clear();
                acnePoints.clear();
            }
        }

        /**
         * Builds the cheek outline and the lip contour in the local space of detailRect. It also
         * allocates maskBitmap sized to that rectangle.
         */
        public void prepareBlush() {
            // Blush needs both cheek and lip landmarks. With either list null or empty nothing is
            // built, and maskReady keeps its previous value.
            if (cheekLandmarks == null || cheekLandmarks.size() == 0) {
            } else {
                outlinePath = BeautyFilters.createPath(cheekLandmarks);
                if (lipLandmarks == null || lipLandmarks.size() == 0) {
                } else {
                    contourPath = BeautyFilters.createPath(lipLandmarks);

                    // The control offsets computed here stay on temporary points and do not reach the path.
                    for (int i2 = cheekLandmarks.size() - 2; i2 < cheekLandmarks.size(); ++i2) {
                        if (i2 >= 0) {
                            Point4 point01 = new Point4();
                            point01.x = cheekLandmarks.get(i2).getPoint().x;
                            point01.y = cheekLandmarks.get(i2).getPoint().y;
                            if (i2 == 0) {
                                Point4 point02 = new Point4();
                                point02.x = cheekLandmarks.get(i2 + 1).getPoint().x;
                                point02.y = cheekLandmarks.get(i2 + 1).getPoint().y;
                                point01.cx = (point02.x - point01.x) / 3.0F;
                                point01.cy = (point02.y - point01.y) / 3.0F;
                            } else if (i2 == cheekLandmarks.size() - 1) {
                                Point4 point02 = new Point4();
                                point02.x = cheekLandmarks.get(i2 - 1).getPoint().x;
                                point02.y = cheekLandmarks.get(i2 - 1).getPoint().y;
                                point01.cx = (point01.x - point02.x) / 3.0F;
                                point01.cy = (point01.y - point02.y) / 3.0F;
                            } else {
                                Point4 point02 = new Point4();
                                Point4 point03 = new Point4();
                                point02.x = cheekLandmarks.get(i2 + 1).getPoint().x;
                                point02.y = cheekLandmarks.get(i2 + 1).getPoint().y;
                                point03.x = cheekLandmarks.get(i2 - 1).getPoint().x;
                                point03.y = cheekLandmarks.get(i2 - 1).getPoint().y;
                                point01.cx = (point02.x - point03.x) / 3.0F;
                                point01.cy = (point02.y - point03.y) / 3.0F;
                            }
                        }
                    }

                    boolean flag = true;

                    for (int i = 0; i < cheekLandmarks.size(); ++i) {
                        Point4 point01 = new Point4();
                        point01.x = cheekLandmarks.get(i).getPoint().x;
                        point01.y = cheekLandmarks.get(i).getPoint().y;
                        if (flag) {
                            outlinePath.moveTo(point01.x, point01.y);
                            flag = false;
                        } else {
                            Point4 point02 = new Point4();
                            point02.x = cheekLandmarks.get(i - 1).getPoint().x;
                            point02.y = cheekLandmarks.get(i - 1).getPoint().y;
                            // Both points here are fresh Point4 objects with cx and cy at 0, so
                            // the control points sit on the segment ends and the curve is a
                            // straight edge.
                            outlinePath.cubicTo(point02.x + point02.cx, point02.y + point02.cy,
                                    point01.x - point01.cx, point01.y - point01.cy, point01.x, point01.y);
                        }
                    }

                    // All later drawing for the cheeks is local to this padded rectangle; shifting
                    // by its top-left moves the path origin to maskBitmap's corner.
                    detailRect = BeautyFilters.getPaddedBounds(outlinePath, sourceBitmap, 5);
                    outlinePath.offset(-detailRect.left, -detailRect.top);
                    // The contour path is shifted by the cheek bounds rather than by its own
                    // bounds, so both paths share maskBitmap's coordinate space.
                    contourPath.offset(-detailRect.left, -detailRect.top);
                    blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    blurPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    blurPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                    clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    clearPaint.setColor(Color.TRANSPARENT);
                    clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // CLEAR erases whatever this paint covers, and the 2-pixel blur softens the
                    // edge of the erased area.
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    clearPaint.setMaskFilter(new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL));

                    // A zero area skips allocation, because Bitmap.createBitmap rejects a zero
                    // width or height; maskReady then keeps its previous value.
                    if (detailRect.width() * detailRect.height() > 0) {
                        maskPixels = new int[detailRect.width() * detailRect.height()];
                        // The row stride equals the rectangle width, so the buffer holds exactly
                        // width × height pixels; a 40 × 30 rectangle needs 1200.
                        sourceBitmap.getPixels(maskPixels, 0, detailRect.width(), detailRect.left, detailRect.top, detailRect.width(), detailRect.height());

                        // The old mask's pixel memory is freed before the reference is replaced.
                        if (maskBitmap != null && !maskBitmap.isRecycled()) {
                            maskBitmap.recycle();
                        }

                        maskBitmap = Bitmap.createBitmap(detailRect.width(), detailRect.height(), Bitmap.Config.ARGB_8888);
                        if (maskBitmap == null || maskBitmap.isRecycled()) {
                            return;
                        }

                        maskCanvas2 = new Canvas(maskBitmap);
                        maskPaint = new Paint();
                        maskReady = true;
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
         * Builds a blurred lip mask, blends it with the source pixels under blushBounds and stores
         * the result in blushBitmap.
         */
        public void prepareLipStick() {
            // Null or empty lip landmarks leave blushBitmap and hasBlush unchanged.
            if (lipLandmarks == null || lipLandmarks.size() == 0) {
            } else {
                Path lipPath = BeautyFilters.createPath(lipLandmarks);

                for (int i3 = lipLandmarks.size() - 2; i3 < lipLandmarks.size(); ++i3) {
                    if (i3 >= 0) {
                        Point4 point01 = new Point4();
                        point01.x = lipLandmarks.get(i3).getPoint().x;
                        point01.y = lipLandmarks.get(i3).getPoint().y;
                        if (i3 == 0) {
                            Point4 point02 = new Point4();
                            point02.x = lipLandmarks.get(i3 + 1).getPoint().x;
                            point02.y = lipLandmarks.get(i3 + 1).getPoint().y;
                            point01.cx = (point02.x - point01.x) / 3.0F;
                            point01.cy = (point02.y - point01.y) / 3.0F;
                        } else if (i3 == lipLandmarks.size() - 1) {
                            Point4 point02 = new Point4();
                            point02.x = lipLandmarks.get(i3 - 1).getPoint().x;
                            point02.y = lipLandmarks.get(i3 - 1).getPoint().y;
                            point02.cx = (point02.x - point02.x) / 3.0F;
                            point02.cy = (point02.y - point02.y) / 3.0F;
                        } else {
                            Point4 point02 = new Point4();
                            Point4 point03 = new Point4();
                            point02.x = lipLandmarks.get(i3 + 1).getPoint().x;
                            point02.y = lipLandmarks.get(i3 + 1).getPoint().y;
                            point03.x = lipLandmarks.get(i3 - 1).getPoint().x;
                            point03.y = lipLandmarks.get(i3 - 1).getPoint().y;
                            point03.cx = (point02.x - point03.x) / 3.0F;
                            point03.cy = (point02.y - point03.y) / 3.0F;
                        }
                    }
                }

                boolean flag = true;

                for (int i3 = 0; i3 < lipLandmarks.size(); ++i3) {
                    Point4 point01 = new Point4();
                    point01.x = lipLandmarks.get(i3).getPoint().x;
                    point01.y = lipLandmarks.get(i3).getPoint().y;
                    if (flag) {
                        lipPath.moveTo(point01.x, point01.y);
                        flag = false;
                    } else {
                        Point4 point02 = new Point4();
                        point02.x = lipLandmarks.get(i3 - 1).getPoint().x;
                        point02.y = lipLandmarks.get(i3 - 1).getPoint().y;
                        // point02 is a fresh Point4, so its cx and cy are 0, and point01's are 0
                        // as well. Both control points therefore fall on the segment ends, and
                        // each cubicTo draws a straight edge.
                        lipPath.cubicTo(point02.x + point02.cx, point02.y + point02.cy,
                                point01.x - point01.cx, point01.y - point01.cy, point01.x, point01.y);
                    }
                }

                // The padding here is 2, tighter than the 5 used for the cheeks. The path is then
                // moved into blushBitmap's local space.
                blushBounds = BeautyFilters.getPaddedBounds(lipPath, sourceBitmap, 2);
                lipPath.offset(-blushBounds.left, -blushBounds.top);
                Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint2.setColor(Color.WHITE);
                paint2.setStyle(Paint.Style.FILL_AND_STROKE);
                paint2.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));

                if (blushBounds.width() * blushBounds.height() > 0) {
                    int[] array2 = new int[blushBounds.width() * blushBounds.height()];
                    sourceBitmap.getPixels(array2, 0, blushBounds.width(), blushBounds.left, blushBounds.top, blushBounds.width(), blushBounds.height());
                    if (blushBitmap != null && !blushBitmap.isRecycled()) {
                        blushBitmap.recycle();
                    }

                    blushBitmap = Bitmap.createBitmap(blushBounds.width(), blushBounds.height(), Bitmap.Config.ARGB_8888);
                    if (blushBitmap == null || blushBitmap.isRecycled()) {
                        return;
                    }

                    // A white fill blurred by 5 on a transparent bitmap gives a soft-edged lip
                    // mask.
                    new Canvas(blushBitmap).drawPath(lipPath, paint2);
                    blushPaint = new Paint();
                    // array2 already holds the original pixels under blushBounds, read before the
                    // mask existed; array3 gets the mask pixels.
                    int[] array3 = new int[blushBounds.width() * blushBounds.height()];
                    blushBitmap.getPixels(array3, 0, blushBounds.width(), 0, 0, blushBounds.width(), blushBounds.height());
                    BeautyFilters.blendPixels(array2, array3);
                    // array3 is written back after blending, and hasBlush is set only once
                    // blushBitmap holds that result.
                    blushBitmap.setPixels(array3, 0, blushBounds.width(), 0, 0, blushBounds.width(), blushBounds.height());
                    hasBlush = true;
                }

            }
        }

        public void prepareSkin() {
            // skinReady is set even when there are no strokes. strokePaint and fillPaint must
            // already exist; initBounds creates strokePaint.
            skinReady = true;
            // SRC_IN keeps the stroke only where the destination already has pixels.
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setAntiAlias(true);
            if (brushStrokes == null || brushStrokes.size() == 0) {
            } else {
                leftEyePath2 = BeautyFilters.createPath(FaceFeature.interpolate(brushStrokes, 2, 20, false));
                autoRect = BeautyFilters.getPaddedBounds(leftEyePath2, sourceBitmap, 5);
                leftEyePath2.offset(-autoRect.left, -autoRect.top);
                // The second path is built only when the first one was, so eyebrowPath can stay
                // null while leftEyePath2 is valid.
                if (eyeStrokes == null || eyeStrokes.size() == 0) {
                } else {
                    eyebrowPath = BeautyFilters.createPath(FaceFeature.interpolate(eyeStrokes, 2, 20, false));
                    eyebrowBounds = BeautyFilters.getPaddedBounds(eyebrowPath, sourceBitmap, 5);
                    eyebrowPath.offset(-eyebrowBounds.left, -eyebrowBounds.top);
                }
            }
        }

        public void prepareContours() {
            // Both bounds read the activity's bitmap, not this view's copy.
            fillBounds = BeautyFilters.getLandmarkBounds(brushStrokes, contourLandmarks, BeautyActivity.this.sourceBitmap);
            mouthBounds = BeautyFilters.getLandmarkBounds(eyeStrokes, contourLandmarks, BeautyActivity.this.sourceBitmap);
            boundsReady = true;
        }

        public void prepareEyes() {
            // eyeReady is set before the stroke checks, so it is true even when no eye bitmaps are
            // made. strokePaint and fillPaint must already exist.
            eyeReady = true;
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            if (brushStrokes == null || brushStrokes.size() == 0) {
            } else {
                leftEyePath = BeautyFilters.createCurvePath(FaceFeature.resample(brushStrokes, 2, 20));
                acneRect = BeautyFilters.getBounds(leftEyePath, sourceBitmap);
                if (eyeStrokes == null || eyeStrokes.size() == 0) {
                } else {
                    rightEyePath = BeautyFilters.createCurvePath(FaceFeature.resample(eyeStrokes, 2, 20));
                    rightEyeBounds2 = BeautyFilters.getBounds(rightEyePath, sourceBitmap);
                    // The fill colour comes from each eye's own region just before that eye is
                    // drawn, so each colour call must stay paired with its draw.
                    fillPaint.setColor(BeautyFilters.getAverageColor(sourceBitmap, acneRect));
                    // The bitmap is sized to the path bounds; a zero width or height makes
                    // createBitmap throw.
                    leftEyeBitmap = Bitmap.createBitmap(acneRect.width(), acneRect.height(), Bitmap.Config.ARGB_8888);
                    BeautyFilters.drawPathRegion(tempCanvas, leftEyePath, acneRect, sourceBitmap, leftEyeBitmap, fillPaint);
                    fillPaint.setColor(BeautyFilters.getAverageColor(sourceBitmap, rightEyeBounds2));
                    rightEyeBitmap = Bitmap.createBitmap(rightEyeBounds2.width(), rightEyeBounds2.height(), Bitmap.Config.ARGB_8888);
                    BeautyFilters.drawPathRegion(tempCanvas, rightEyePath, rightEyeBounds2, sourceBitmap, rightEyeBitmap, fillPaint);
                    // The paths are offset only after drawPathRegion, which takes them in image
                    // coordinates. Afterwards each path is local to its own bitmap.
                    leftEyePath.offset(-acneRect.left, -acneRect.top);
                    rightEyePath.offset(-rightEyeBounds2.left, -rightEyeBounds2.top);
                }
            }
        }

        /**
         * landmarkReady is set before the masks are filled, so it is true even when the landmark
         * lists are empty.
         */
        public void prepareFaceMask() {
            landmarkReady = true;
            faceMask = new FaceMask();
            // Full segments are set before partial ones. Both calls read cropRect, which must
            // already be set, and both return without touching the mask when face or brow
            // landmarks are empty.
            applyFullMask(faceMask);
            applyPartialMask(faceMask);
        }

        /**
         * strokePaint, the collections and baseMatrix are all created here. The other prepare
         * methods that use strokePaint depend on this running first.
         */
        public void initBounds() {
            sizeReady = true;
            if (canvasWidth != 0) {
                // eyeSize is a sixth of the width. With a width of 1080, eyeSize is 180 and each
                // eye rect is 360 × 360, the left one at x 0-360 and the right at 720-1080.
                eyeSize = canvasWidth / 6;
            } else {
                eyeSize = BeautyActivity.this.sourceBitmap.getWidth() / 6;
            }
            eyeLeftRect = new Rect(0, 0, eyeSize * 2, eyeSize * 2);
            // This rect is anchored to canvasWidth even when eyeSize came from the bitmap width.
            eyeRightRect = new Rect(canvasWidth - (eyeSize * 2), 0, canvasWidth, eyeSize * 2);
            clipRectF = new RectF();
            tempRectF = new RectF();
            tempRect = new Rect();
            strokePaint = new Paint();
            strokePaint.setColor(getResources().getColor(beauty.plus.beautycamplus.R.color.colorAccent));
            strokePaint.setStrokeWidth(4f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            activeCircles = new HashSet<>(1);
            appliedLayers = new LinkedHashSet<>(1);
            pointsById = new SparseArray<>(1);
            baseMatrix = new Matrix();
            // viewMatrix must be non-null before this call; baseMatrix receives its inverse.
            viewMatrix.invert(baseMatrix);
        }

        // Same outline as applyFullMask, without the first and closing edges of both landmark rings.
        private void applyPartialMask(FaceMask faceMask) {
            if (faceLandmarks == null || faceLandmarks.size() == 0) {
                return;
            }
            if (browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }
            // Slots 0, 5, 7 and 12 stay null. Every other slot holds the same edge as the same
            // index in applyFullMask; slot 3, for example, is face landmark 3 to 4 in both.
            FaceMask.Segment[] faceSegments = new FaceMask.Segment[14];

            // Each point is truncated to int first and then moved into crop space, so x 120.7 with
            // cropRect.left 100 gives 20.
            faceSegments[1] = new FaceMask.Segment(
                    (int) faceLandmarks.get(1).getPoint().x - cropRect.left, (int) faceLandmarks.get(1).getPoint().y - cropRect.top,
                    (int) faceLandmarks.get(2).getPoint().x - cropRect.left, (int) faceLandmarks.get(2).getPoint().y - cropRect.top
            );

            faceSegments[2] = new FaceMask.Segment(
                    (int) faceLandmarks.get(2).getPoint().x - cropRect.left, (int) faceLandmarks.get(2).getPoint().y - cropRect.top,
                    (int) faceLandmarks.get(3).getPoint().x - cropRect.left, (int) faceLandmarks.get(3).getPoint().y - cropRect.top
            );

            faceSegments[3] = new FaceMask.Segment(
                    (int) faceLandmarks.get(3).getPoint().x - cropRect.left, (int) faceLandmarks.get(3).getPoint().y - cropRect.top,
                    (int) faceLandmarks.get(4).getPoint().x - cropRect.left, (int) faceLandmarks.get(4).getPoint().y - cropRect.top
            );

            faceSegments[4] = new FaceMask.Segment(
                    (int) faceLandmarks.get(4).getPoint().x - cropRect.left, (int) faceLandmarks.get(4).getPoint().y - cropRect.top,
                    (int) faceLandmarks.get(5).getPoint().x - cropRect.left, (int) faceLandmarks.get(5).getPoint().y - cropRect.top
            );

            // This is a vertical line along the crop's left edge, spanning its full height; slot
            // 13 is the matching right edge.
            faceSegments[6] = new FaceMask.Segment(
                    0, 0,
                    0, cropRect.height()
            );

            faceSegments[8] = new FaceMask.Segment(
                    (int) browLandmarks.get(1).getPoint().x - cropRect.left, (int) browLandmarks.get(1).getPoint().y - cropRect.top,
                    (int) browLandmarks.get(2).getPoint().x - cropRect.left, (int) browLandmarks.get(2).getPoint().y - cropRect.top
            );

            faceSegments[9] = new FaceMask.Segment(
                    (int) browLandmarks.get(2).getPoint().x - cropRect.left, (int) browLandmarks.get(2).getPoint().y - cropRect.top,
                    (int) browLandmarks.get(3).getPoint().x - cropRect.left, (int) browLandmarks.get(3).getPoint().y - cropRect.top
            );

            faceSegments[10] = new FaceMask.Segment(
                    (int) browLandmarks.get(3).getPoint().x - cropRect.left, (int) browLandmarks.get(3).getPoint().y - cropRect.top,
                    (int) browLandmarks.get(4).getPoint().x - cropRect.left, (int) browLandmarks.get(4).getPoint().y - cropRect.top
            );

            faceSegments[11] = new FaceMask.Segment(
                    (int) browLandmarks.get(4).getPoint().x - cropRect.left, (int) browLandmarks.get(4).getPoint().y - cropRect.top,
                    (int) browLandmarks.get(5).getPoint().x - cropRect.left, (int) browLandmarks.get(5).getPoint().y - cropRect.top
            );

            faceSegments[13] = new FaceMask.Segment(
                    cropRect.width(), 0,
                    cropRect.width(), cropRect.height()
            );
            faceMask.setPartialSegments(faceSegments);
        }

        private void applyFullMask(FaceMask faceMask) {
            if (faceLandmarks == null || faceLandmarks.size() == 0) {
                return;
            }
            if (browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }
            // The fourteen segments keep a fixed order. Slots 0-5 form the closed face ring (5
            // back to 0), 6 is the crop's left edge, 7-12 form the closed brow ring and 13 is the
            // crop's right edge. Both landmark lists need at least six entries.
            faceMask.setFullSegments(new FaceMask.Segment[]{
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(0).getPoint().x - cropRect.left, (int) faceLandmarks.get(0).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(1).getPoint().x - cropRect.left, (int) faceLandmarks.get(1).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(1).getPoint().x - cropRect.left, (int) faceLandmarks.get(1).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(2).getPoint().x - cropRect.left, (int) faceLandmarks.get(2).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(2).getPoint().x - cropRect.left, (int) faceLandmarks.get(2).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(3).getPoint().x - cropRect.left, (int) faceLandmarks.get(3).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(3).getPoint().x - cropRect.left, (int) faceLandmarks.get(3).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(4).getPoint().x - cropRect.left, (int) faceLandmarks.get(4).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(4).getPoint().x - cropRect.left, (int) faceLandmarks.get(4).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(5).getPoint().x - cropRect.left, (int) faceLandmarks.get(5).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) faceLandmarks.get(5).getPoint().x - cropRect.left, (int) faceLandmarks.get(5).getPoint().y - cropRect.top,
                            (int) faceLandmarks.get(0).getPoint().x - cropRect.left, (int) faceLandmarks.get(0).getPoint().y - cropRect.top
                    ),

                    new FaceMask.Segment(
                            0, 0,
                            0, cropRect.height()
                    ),

                    new FaceMask.Segment(
                            (int) browLandmarks.get(0).getPoint().x - cropRect.left, (int) browLandmarks.get(0).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(1).getPoint().x - cropRect.left, (int) browLandmarks.get(1).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) browLandmarks.get(1).getPoint().x - cropRect.left, (int) browLandmarks.get(1).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(2).getPoint().x - cropRect.left, (int) browLandmarks.get(2).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) browLandmarks.get(2).getPoint().x - cropRect.left, (int) browLandmarks.get(2).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(3).getPoint().x - cropRect.left, (int) browLandmarks.get(3).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) browLandmarks.get(3).getPoint().x - cropRect.left, (int) browLandmarks.get(3).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(4).getPoint().x - cropRect.left, (int) browLandmarks.get(4).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) browLandmarks.get(4).getPoint().x - cropRect.left, (int) browLandmarks.get(4).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(5).getPoint().x - cropRect.left, (int) browLandmarks.get(5).getPoint().y - cropRect.top
                    ),
                    new FaceMask.Segment(
                            (int) browLandmarks.get(5).getPoint().x - cropRect.left, (int) browLandmarks.get(5).getPoint().y - cropRect.top,
                            (int) browLandmarks.get(0).getPoint().x - cropRect.left, (int) browLandmarks.get(0).getPoint().y - cropRect.top
                    ),

                    new FaceMask.Segment(
                            cropRect.width(), 0,
                            cropRect.width(), cropRect.height()
                    ),
            });
        }

    }

}
