package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.ArrayList;
import java.util.List;

import unnamed.BeautyFilters;
import unnamed.FaceFeature;
import unnamed.ColorPicker;
import unnamed.FaceResult;

public class BeautyActivity extends AppCompatActivity {
  public static String LOG_TAG;
  ImageView beforeImage;
  View bottomBar;
  TextView hintText;
  EffectFragment effectFragment;
  int[] landmarkCoords;
  int[] faceRect;
  ColorPicker colorPicker;
  TextView titleText;
  ViewGroup rootLayout;
  int faceIndex;
  private ImageView applyAutoButton;
  private ImageView acneButton;
  private ImageView compareImage;
  private ImageView landmarkButton;
  Switch mouthSwitch;
  int blushIndex;
  int selectedFilterIndex;
  int brightenValue;
  ProgressDialog progressDialog;
  SkinSmoothTask asyncTask;
  Bitmap originalBitmap;
  TextView statusText;
  ViewFlipper viewFlipper;
  int effectIndex;
  ProgressDialog loadingDialog;
  History acneTask;
  ProgressDialog saveDialog;
  View autoManualContainer;
  SeekBar skinSeekBar;
  SeekBar acneSeekBar;
  TextView skinLabel;
  TextView acneLabel;
  TextView autoButtonText;
  TextView eyeBagLabel;
  SeekBar acneSeekBar2;
  ApplyColorTask beautyTask;
  View landmarkView;
  ImageView undoButton;
  ImageView beforeImage2;
  ImageView acneImage;
  ImageView blushStyle3View;
  Activity activity = this;
  BeautyMode currentMode = BeautyMode.NONE;
  BeautyMode previousMode = BeautyMode.NONE;
  Context context = this;
  int faceCount = defaultFaceCount;
  boolean isAcneDetecting = false;
  int acneLevel = 0;
  int canvasWidth = 0;
  boolean maskReady = false;
  boolean isFirstTime = false;

  class Region {
    int radius;
    int x;
    int y;
    int anchorX;
    int anchorY;
    int area;
    int borderColor;

    Region(int x, int y, int radius, int areaX, int colorY, int colorZ, int colorID) {
      this.radius = radius;
      this.x = x;
      this.y = y;
      this.anchorX = areaX;
      this.anchorY = colorY;
      this.area = colorZ;
      this.borderColor = colorID;
    }
  }

  BeautyCanvasView beautyView;

  public enum BeautyMode {
    NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
  }

  public class BeautyCanvasView extends View {
    Bitmap lensBitmap;
    Bitmap lensOverlayBitmap;
    Bitmap lensSourceBitmap;
    int[] lensMaskPixels;
    int brushRadius;
    Bitmap maskBitmap2;
    Canvas maskCanvas3;
    Path maskPath;
    int[] maskPixels2;
    Bitmap lensMaskCache;
    Canvas lensMaskCanvas;
    Path lensPath;
    int[] lensPixels;
    Rect lensPathRect;
    Path eyebrowPath;
    Rect rightEyeBounds;
    Runnable pendingRunnable;
    Bitmap brushBitmap2;
    Canvas brushCanvas;
    Paint brushPaint;
    Path leftEyeMaskPath;
    Path rightEyeMaskPath;
    Path mouthMaskPath;
    Paint blurPaint2;
    Path borderPath;
    int[] pixelBuffer;
    Paint maskPaint2;
    Paint edgePaint;
    Path topLeftPath;
    Path topRightPath;
    Path bottomRightPath;
    Path bottomLeftPath;
    boolean isAnimating = false;
    int animationStep = 0;
    int animationSteps = 20;
    RectF tmpRect = new RectF();
    PointF centerPoint = new PointF();
    float[] matrixValues = new float[2];
    int animationDelay = 15;
    boolean isFirstTouch = true;
    boolean isMoving = false;
    float minScale = 0.1f;
    int offsetX = 0;
    int offsetY = 0;

    List<FaceFeature> brushStrokes;
    List<FaceFeature> eyeStrokes;
    private ScaleGestureDetector scaleDetector;
    List<FaceFeature> faceLandmarks;
    List<FaceFeature> browLandmarks;
    List<FaceFeature> cheekLandmarks;
    FaceResult faceData;

    Rect cropRect;
    Matrix viewMatrix;

    Matrix baseMatrix;

    float[] matrixBuffer = new float[9];

    Rect acneRect;
    Rect eyeRect;
    RectF viewBounds = new RectF();
    Rect eyeLeftRect;
    Path leftEyePath2;
    Rect leftEyeRect;
    Rect rightEyeRect;
    Point leftEyeCenter;
    Point rightEyeCenter;
    Bitmap brushBitmap;
    private int activePointerId = 1;
    float lastY;
    float lastX;

    public void setScaleMatrix(int scaleType) {
      PointF centerOfImage = getCenterOfImage();
      if (scaleType == 0) {
        viewMatrix.reset();
        // Fits the whole image inside the view size held in faceIndex x effectIndex. For example,
        // a 1080 x 1920 view and a 2000 x 1000 image give scale min(0.54, 1.92) = 0.54, a drawn
        // size of 1080 x 540, and translateY = (1920 - 540) / 2 = 690, plus offsetY.
        float scale = Math.min((float) BeautyActivity.this.faceIndex / (float) imageWidth, (float) BeautyActivity.this.effectIndex / (float) imageHeight);
        float translateX = offsetX + ((BeautyActivity.this.faceIndex - imageWidth * scale) / 2.0f);
        float translateY = offsetY + ((BeautyActivity.this.effectIndex - imageHeight * scale) / 2.0f);
        viewMatrix.postScale(scale, scale);
        viewMatrix.postTranslate(translateX, translateY);
      } else if (scaleType == 1) {
        fitMatrixToView(BeautyActivity.this.faceIndex, BeautyActivity.this.effectIndex);
      } else if (scaleType == 3) {
        viewMatrix.postRotate(-90.0f, centerOfImage.x, centerOfImage.y);
      } else if (scaleType == 2) {
        viewMatrix.postRotate(90.0f, centerOfImage.x, centerOfImage.y);
      } else if (scaleType == 4) {
        viewMatrix.postScale(-1.0f, 1.0f, centerOfImage.x, centerOfImage.y);
      } else if (scaleType == 5) {
        viewMatrix.postScale(1.0f, -1.0f, centerOfImage.x, centerOfImage.y);
      }
      postInvalidate();
    }

    /**
     * Does nothing unless both sizes are positive. Otherwise it replaces viewMatrix with a new
     * centred fit and records that fit scale as minScale.
     */
    private void fitMatrixToView(int width, int height) {
      if (width > 0 && height > 0) {
        float imageWidth = BeautyActivity.this.originalBitmap.getWidth();
        float imageHeight = BeautyActivity.this.originalBitmap.getHeight();
        float scale = Math.min((float) width / imageWidth, (float) height / imageHeight);
        minScale = scale;
        viewMatrix = new Matrix();
        viewMatrix.reset();
        viewMatrix.postScale(scale, scale);
        viewMatrix.postTranslate((width - imageWidth * scale) / 2.0f, (height - imageHeight * scale) / 2.0f);
        invalidate();
      }
    }

    /**
     * Maps the image centre into view coordinates. The shared centerPoint instance is returned and
     * overwritten on the next call.
     */
    PointF getCenterOfImage() {
      if (centerPoint == null) {
        centerPoint = new PointF();
      }
      if (matrixValues == null) {
        matrixValues = new float[2];
      }
      float halfHeight = imageHeight / 2.0f;
      matrixValues[0] = imageWidth / 2.0f;
      matrixValues[1] = halfHeight;
      viewMatrix.mapPoints(matrixValues);
      this.centerPoint.set(matrixValues[0], matrixValues[1]);
      return this.centerPoint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
      // Until baseMatrix is set, touches are consumed and ignored.
      if (baseMatrix != null) {
        // The scale detector sees every event before the action switch.
        scaleDetector.onTouchEvent(motionEvent);
        // Masks off the pointer index: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer
        // up.
        switch (motionEvent.getAction() & 255) {
          case 0:
            this.isMoving = false;
            this.lastX = motionEvent.getX();
            this.lastY = motionEvent.getY();
            this.activePointerId = motionEvent.getPointerId(0);
            if (!currentMode.equals(BeautyMode.ACNE) && !currentMode.equals(BeautyMode.LANDMARK)) {
              return true;
            }
            // ACNE and LANDMARK continue into the release handling below
          case 1:
            alignImageToView();
            this.activePointerId = 1;
            if (!currentMode.equals(BeautyMode.ACNE) && currentMode.equals(BeautyMode.LANDMARK)) {
              return true;
            }
            break;
          case 2:
            break;
          case 3:
            this.activePointerId = 1;
            return true;
          case 4:
          default:
            return true;
          case 5:
            if (motionEvent.getPointerCount() < 2) {
              alignImageToView();
              this.activePointerId = 1;
              if (!currentMode.equals(BeautyMode.ACNE)) {
                currentMode.equals(BeautyMode.LANDMARK);
                return true;
              }
            }
            return true;
          case 6:
            if (motionEvent.getPointerId(1) != this.activePointerId) {
              currentMode.equals(BeautyMode.ACNE);
            }
            return true;
        }
        motionEvent.getPointerCount();
      }
      return true;
    }

    /**
     * When the mapped image is larger than the view, any gap at an edge is closed; otherwise the
     * image is centred. For example, a view 1080 wide and an image mapped 800 wide at left 100
     * give (1080 - 800) / 2 - 100 = 40.
     */
    private void alignImageToView() {
      float translateX;
      float translateY = 0.0f;
      RectF rect = this.tmpRect;
      float width = BeautyActivity.this.originalBitmap.getWidth();
      float height = BeautyActivity.this.originalBitmap.getHeight();
      rect.set(0.0f, 0.0f, width, height);
      viewBounds.set(0.0f, 0.0f, (float) BeautyActivity.this.faceIndex, (float) BeautyActivity.this.effectIndex);
      viewMatrix.mapRect(this.tmpRect);
      if (BeautyActivity.this.faceIndex < this.tmpRect.width()) {
        translateX = this.tmpRect.left > viewBounds.left ? viewBounds.left - this.tmpRect.left : 0.0f;
        if (this.tmpRect.right < viewBounds.right) {
          translateX = viewBounds.right - this.tmpRect.right;
        }
      } else {
        translateX = ((BeautyActivity.this.faceIndex - this.tmpRect.width()) / 2.0f) - this.tmpRect.left;
      }
      if (BeautyActivity.this.effectIndex < this.tmpRect.height()) {
        if (this.tmpRect.top > viewBounds.top) {
          translateY = viewBounds.top - this.tmpRect.top;
        }
        if (this.tmpRect.bottom < viewBounds.bottom) {
          translateY = viewBounds.bottom - this.tmpRect.bottom;
        }
      } else {
        translateY = ((BeautyActivity.this.effectIndex - this.tmpRect.height()) / 2.0f) - this.tmpRect.top;
      }
      translateSmoothly(translateX, translateY);
    }

    /**
     * Taking sqrt(scaleX² + skewY²) keeps the result unchanged by rotation. For example, scale 0.5
     * rotated 90° gives 0 and 0.5, so it returns 0.5. A zero magnitude returns 1.
     */
    float getScale() {
      viewMatrix.getValues(matrixBuffer);
      float magnitude = (float) Math.sqrt((matrixBuffer[0] * matrixBuffer[0]) + (matrixBuffer[3] * matrixBuffer[3]));
      if (magnitude <= 0.0f) {
        return 1.0f;
      }
      return magnitude;
    }

    /**
     * The move is split into 20 steps 15 ms apart, about 300 ms in all. For example, dx = 100
     * moves 5 px per step.
     */
    public void translateSmoothly(final float xslice, final float yslice) {
      this.animationStep = 0;
      this.isAnimating = true;
      // A running animation is cancelled first, so two slides never add their steps together.
      if (pendingRunnable != null) {
        removeCallbacks(pendingRunnable);
      }
      pendingRunnable = new Runnable() {
        @Override
        public void run() {
          animationStep++;
          viewMatrix.postTranslate(xslice / animationSteps, yslice / animationSteps);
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
        // This is one twelfth of the face width; a 600 px wide face gives 50, the same as the
        // fallback.
        blurRadius = faceData.getFaceRect().width() / 12;
      } else {
        blurRadius = 50;
      }
      if (faceLandmarks != null && faceLandmarks.size() != 0 && browLandmarks != null && browLandmarks.size() != 0) {
        ArrayList<FaceFeature> facePoints = new ArrayList<>();
        facePoints.addAll(faceLandmarks);
        ArrayList<FaceFeature> browPoints = new ArrayList<>();
        browPoints.addAll(browLandmarks);
        if (facePoints.size() == 0) {
          if (!(faceData == null || faceData.getFaceLandmarks().size() == 0)) {
            facePoints.addAll(faceData.getFaceLandmarks());
          }
        }
        // Point count by mode: 1 drops the first and last points, 2 drops only the first, 3 and 4
        // keep all. Modes 1, 2 and 3 need at least five points and mode 4 at least four, or the
        // pivot lookups below throw IndexOutOfBoundsException.
        if (facePoints.size() == 0) {
          this.maskPath = new Path();
        } else if (mode == 3 || mode == 4) {
          this.maskPath = BeautyFilters.createPath(facePoints);
        } else if (mode == 2) {
          facePoints.remove(0);
          this.maskPath = BeautyFilters.createPath(facePoints);
        } else if (mode == 1) {
          facePoints.remove(0);
          facePoints.remove(facePoints.size() - 1);
          this.maskPath = BeautyFilters.createPath(facePoints);
        }
        eyeLeftRect = BeautyFilters.getPaddedBounds(this.maskPath, sourceBitmap, blurRadius);
        // The path is moved into the padded rect's local space so it draws at the bitmap origin;
        // the scale pivots below subtract the same left and top for this reason.
        this.maskPath.offset(-eyeLeftRect.left, -eyeLeftRect.top);
        // The previous mask is recycled before it is replaced, so its memory is released.
        if (this.maskBitmap2 != null) {
          this.maskBitmap2.recycle();
        }
        this.maskBitmap2 = Bitmap.createBitmap(eyeLeftRect.width(), eyeLeftRect.height(), Bitmap.Config.ARGB_8888);
        if (this.maskBitmap2 != null && !this.maskBitmap2.isRecycled()) {
          this.maskCanvas3 = new Canvas(this.maskBitmap2);
          this.edgePaint = new Paint();
          this.edgePaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
          Matrix matrix = new Matrix();
          if (facePoints.size() != 0) {
            if (mode == 4) {
              // The path shrinks about a pivot placed between landmarks. For example, p1.x = 100
              // and p3.x = 180 give x = 100 + 80 / 8 = 110, then minus the rect's left.
              matrix.setScale(0.45f, 0.65f, facePoints.get(1).getPoint().x + (((facePoints.get(3).getPoint().x - facePoints.get(1).getPoint().x) / 8.0f) - eyeLeftRect.left), facePoints.get(3).getPoint().y + (((facePoints.get(1).getPoint().y - facePoints.get(3).getPoint().y) / 4.0f) - eyeLeftRect.top));
            } else if (mode == 2) {
              matrix.setScale(0.45f, 0.55f, facePoints.get(1).getPoint().x + (((facePoints.get(3).getPoint().x - facePoints.get(1).getPoint().x) / 4.0f) - eyeLeftRect.left), facePoints.get(3).getPoint().y + (((facePoints.get(1).getPoint().y - facePoints.get(3).getPoint().y) / 2.0f) - eyeLeftRect.top));
            } else if (mode == 1) {
              matrix.setScale(0.65f, 0.5f, facePoints.get(0).getPoint().x + (((facePoints.get(2).getPoint().x - facePoints.get(0).getPoint().x) / 2.0f) - eyeLeftRect.left), facePoints.get(0).getPoint().y - eyeLeftRect.top);
            } else if (mode == 3) {
              matrix.setScale(0.45f, 0.55f, facePoints.get(1).getPoint().x + (((facePoints.get(4).getPoint().x - facePoints.get(1).getPoint().x) / 3.0f) - eyeLeftRect.left), facePoints.get(1).getPoint().y - eyeLeftRect.top);
            }
          }
          this.maskPath.transform(matrix);
          this.maskPaint2 = new Paint();
          this.maskPixels2 = new int[(eyeLeftRect.width() * eyeLeftRect.height())];
          if (browPoints.size() == 0) {
            if (!(faceData == null || faceData.getBrowLandmarks().size() == 0)) {
              browPoints.addAll(faceData.getBrowLandmarks());
            }
          }
          if (browPoints.size() == 0) {
            this.lensPath = new Path();
          } else if (mode == 3 || mode == 4) {
            this.lensPath = BeautyFilters.createPath(browPoints);
          } else if (mode == 2) {
            browPoints.remove(0);
            this.lensPath = BeautyFilters.createPath(browPoints);
          } else if (mode == 1) {
            browPoints.remove(0);
            browPoints.remove(browPoints.size() - 1);
            this.lensPath = BeautyFilters.createPath(browPoints);
          }
          this.lensPathRect = BeautyFilters.getPaddedBounds(this.lensPath, sourceBitmap, blurRadius);
          this.lensPath.offset(-this.lensPathRect.left, -this.lensPathRect.top);
          this.lensMaskCache = Bitmap.createBitmap(this.lensPathRect.width(), this.lensPathRect.height(), Bitmap.Config.ARGB_8888);
          if (this.lensMaskCache != null && !this.lensMaskCache.isRecycled()) {
            this.lensMaskCanvas = new Canvas(this.lensMaskCache);
            Matrix matrix2 = new Matrix();
            if (browPoints.size() != 0) {
              if (mode == 4) {
                // This is the mirror form of the face pivot: p1.x - (p1.x - p3.x) / 8 equals p1.x
                // + (p3.x - p1.x) / 8.
                matrix2.setScale(0.45f, 0.65f, browPoints.get(1).getPoint().x - ((browPoints.get(1).getPoint().x - browPoints.get(3).getPoint().x) / 8.0f) - this.lensPathRect.left, browPoints.get(3).getPoint().y + (((browPoints.get(1).getPoint().y - browPoints.get(3).getPoint().y) / 4.0f) - this.lensPathRect.top));
              } else if (mode == 2) {
                matrix2.setScale(0.45f, 0.55f, browPoints.get(1).getPoint().x - ((browPoints.get(1).getPoint().x - browPoints.get(3).getPoint().x) / 4.0f) - this.lensPathRect.left, browPoints.get(3).getPoint().y + (((browPoints.get(1).getPoint().y - browPoints.get(3).getPoint().y) / 2.0f) - this.lensPathRect.top));
              } else if (mode == 1) {
                matrix2.setScale(0.65f, 0.5f, browPoints.get(0).getPoint().x - ((browPoints.get(0).getPoint().x - browPoints.get(2).getPoint().x) / 2.0f) - this.lensPathRect.left, browPoints.get(0).getPoint().y - this.lensPathRect.top);
              } else if (mode == 3) {
                matrix2.setScale(0.45f, 0.55f, browPoints.get(1).getPoint().x - ((browPoints.get(1).getPoint().x - browPoints.get(4).getPoint().x) / 3.0f) - this.lensPathRect.left, browPoints.get(1).getPoint().y - this.lensPathRect.top);
              }
            }
            this.lensPath.transform(matrix2);
            this.lensPixels = new int[(this.lensPathRect.width() * this.lensPathRect.height())];
            // Set only when both the face mask bitmap and the brow mask bitmap were created.
            this.hasMouthMask = true;
          }
        }
      }
    }

    public void initBrushMask() {
      if (brushBitmap2 != null) {
        brushBitmap2.recycle();
      }
      // With a missing or empty crop rect, no mask objects are built and hasEyeMask keeps its old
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
          // The blur is one sixth of the crop width; a 300 px crop gives 50.
          blurPaint2.setMaskFilter(new BlurMaskFilter(cropRect.width() / 6, BlurMaskFilter.Blur.NORMAL));
          if (pixelBuffer == null) {
            pixelBuffer = new int[(cropRect.width() * cropRect.height())];
          }
          brushPaint = new Paint();
          if (brushStrokes != null && brushStrokes.size() != 0) {
            leftEyeMaskPath = BeautyFilters.createPath(brushStrokes);
            if (eyeStrokes != null && eyeStrokes.size() != 0) {
              rightEyeMaskPath = BeautyFilters.createPath(eyeStrokes);
              if (cheekLandmarks != null && cheekLandmarks.size() != 0) {
                mouthMaskPath = BeautyFilters.createPath(cheekLandmarks);
                topLeftPath = new Path();
                topLeftPath.moveTo(0.0f, 0.0f);
                // Corner triangles use integer division, so odd sizes round down. For example,
                // width 301 puts the top-left corner at 100.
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
                // Landmark paths come in image coordinates and are shifted into the crop bitmap's
                // local coordinates.
                leftEyeMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                rightEyeMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                mouthMaskPath.offset((float) (-cropRect.left), (float) (-cropRect.top));
                // Set only when all three point lists are non-empty.
                hasEyeMask = true;
              }
            }
          }
        }
      }
    }

    public void initLensBitmaps() {
      if (brushStrokes != null && brushStrokes.size() != 0) {
        if (eyeStrokes != null && eyeStrokes.size() != 0) {
          this.leftEyePath2 = BeautyFilters.createPath(brushStrokes);
          this.eyebrowPath = BeautyFilters.createPath(eyeStrokes);
          this.eyeRect = BeautyFilters.getBounds(this.leftEyePath2, sourceBitmap);
          this.rightEyeRect = BeautyFilters.getBounds(this.eyebrowPath, sourceBitmap);
          // The eye centres and brushRadius are computed only on the first call, guarded by the
          // flag on the activity's beautyView; later calls reuse the stored values even if the eye
          // points change.
          if (BeautyActivity.this.beautyView.isFirstTouch) {
            BeautyActivity.this.beautyView.isFirstTouch = false;
            // The first two returned values are added to the rect's left and top, so they are
            // treated as an offset inside the eye rect.
            int[] ints = BeautyJNI.a(sourceBitmap, this.eyeRect.left, this.eyeRect.top, this.eyeRect.width(), this.eyeRect.height());
            this.leftEyeCenter = new Point(this.eyeRect.left + ints[0], this.eyeRect.top + ints[1]);
            int[] ints2 = BeautyJNI.a(sourceBitmap, this.rightEyeRect.left, this.rightEyeRect.top, this.rightEyeRect.width(), this.rightEyeRect.height());
            this.rightEyeCenter = new Point(this.rightEyeRect.left + ints2[0], this.rightEyeRect.top + ints2[1]);
            // For example, an eye rect 40 px high gives a lens square of 60 px, reaching 30 px
            // from the centre in each direction.
            this.brushRadius = (int) (((float) this.eyeRect.height()) * 1.5f);
          }
          if (this.leftEyeCenter == null && this.eyeRect != null) {
            this.leftEyeCenter = new Point(this.eyeRect.centerX(), this.eyeRect.centerY());
          }
          // grow each eye rect so that a lens of brushRadius around the center fits inside
          this.leftEyeRect = new Rect();
          // Each bound is the union of the eye rect and the brushRadius square around the centre.
          // For example, left 100, centre x 120 and radius 60 give 120 - 30 = 90, so left becomes
          // 90.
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
          // The same options serve both decodes, so both resources are decoded as mutable bitmaps.
          options.inMutable = true;
          if (this.brushBitmap != null && !this.brushBitmap.isRecycled()) {
            this.brushBitmap.recycle();
          }
          this.brushBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(), beauty.plus.beautycamplus.R.drawable.beauty_lens_mask, options);
          // Passing false turns off filtering, so the mask is scaled without smoothing between
          // pixels.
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
          // The lens bitmap takes the grown left-eye bounds and the overlay takes the right-eye
          // bounds, so the two can differ in size.
          this.lensBitmap = Bitmap.createBitmap(this.leftEyeRect.width(), this.leftEyeRect.height(), Bitmap.Config.ARGB_8888);
          if (this.lensOverlayBitmap != null && !this.lensOverlayBitmap.isRecycled()) {
            this.lensOverlayBitmap.recycle();
          }
          this.lensOverlayBitmap = Bitmap.createBitmap(this.rightEyeBounds.width(), this.rightEyeBounds.height(), Bitmap.Config.ARGB_8888);
          // Set only after both eye lists were non-empty and every lens bitmap was rebuilt.
          this.hasLensMask = true;
        }
      }
    }

    class Layer {
      Bitmap bitmap;
      int height;
      int left;
    }

    class EditState {
      public List<FaceFeature> acnePoints;
      public boolean hasAcne;
      public boolean hasDraft;
      public List<FaceFeature> pendingLandmarks;
      public Point anchor;
      public List<FaceFeature> eyePoints;
      public int touchCount;
      public int moveCount;
      public int startX;
      public int pointerCount;
      public int brushSize;
      public int brushY;
      public List<FaceFeature> extraLandmarks;
      public Point center;
      public int count;

      /**
       * Lists and points are created once. reset() clears the lists in place without replacing
       * them, so references to them stay valid, and it leaves anchor and center unchanged.
       */
      private EditState() {
        this.touchCount = 0;
        this.brushSize = 0;
        this.brushY = 0;
        this.pointerCount = 0;
        this.startX = 0;
        this.moveCount = 0;
        this.count = 0;
        this.hasAcne = false;
        this.hasDraft = false;
        this.pendingLandmarks = new ArrayList();
        this.extraLandmarks = new ArrayList();
        this.eyePoints = new ArrayList();
        this.acnePoints = new ArrayList();
        this.anchor = new Point();
        this.center = new Point();
      }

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

    /**
     * Both copies are taken from originalBitmap while the view is being constructed, so
     * originalBitmap must already be set; these initializers run before the constructor body,
     * which is why imageWidth and imageHeight can be read from sourceBitmap there.
     */
    public Bitmap workBitmap = BeautyActivity.this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    Bitmap sourceBitmap = BeautyActivity.this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    Canvas workCanvas = new Canvas(workBitmap);
    int imageWidth;
    int imageHeight;
    boolean hasMouthMask;
    boolean hasEyeMask;
    boolean hasLensMask;

    public BeautyCanvasView(Context context) {
      super(context);
      imageWidth = this.sourceBitmap.getWidth();
      imageHeight = this.sourceBitmap.getHeight();
    }
  }
}
