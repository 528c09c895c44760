package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import beauty.plus.beautycamplus.R;
import com.facebook.ads.InterstitialAd;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.HashSet;
import java.util.LinkedHashSet;
import unnamed.ColorAdapter;
import unnamed.FaceFeature;

public class BeautyActivity extends AppCompatActivity
{
    /**
     * Static, so these are shared by every instance of this activity within the process.
     */
    public static String outputPath;
    public static String sourcePath;

    BeautyCanvasView beautyView;
    TextView hintText;

    ViewGroup rootLayout;
    ViewGroup mainLayout;

    int defaultViewMode = 1;
    int acneViewMode = 3;
    Activity activity = this;

    BeautyMode currentMode = BeautyMode.NONE;
    BeautyMode previousMode = BeautyMode.NONE;

    int[] faceRect;
    int effectIndex;
    int faceIndex;

    private InterstitialAd interstitialAd;

    /* Original bitmap of the canvas view */
    Bitmap sourceBitmap;

    /* Manual */
    TextView titleText;
    TextView skinLabel;
    TextView manualButtonText;
    TextView intensityLabel;
    TextView statusText;
    ImageView undoButton;
    LinearLayout bottomPanel;


    /* Panels */
    LinearLayout blushPanel;
    View acneHelpView;

    /* Color Picker */
    RecyclerView colorRecyclerView;
    ColorAdapter adapter;
    int basePosition;
    int blushPosition;
    int eyeColorPosition;
    int lipColorPosition;

    /* Dialogs */
    ProgressDialog loadingDialog;
    ProgressDialog saveDialog;
    ProgressDialog progressDialog;
    View autoManualContainer;

    /* Blush Panel */
    ImageView blushStyle1View;
    ImageView blushStyle2View;
    ImageView blushStyle3View;
    ImageView blushStyle4View;
    private ImageView eyeColorButton;
    private ImageView blushButton;
    private ImageView baseButton;
    private TextView applyLabel;

    /* Layout */
    View autoButtonIcon;
    SeekBar skinSeekBar;
    SeekBar acneSeekBar;
    SeekBar colorSeekBar;
    SeekBar intensitySeekBar;
    Switch mouthSwitch;
    TextView autoButtonText;

    EffectFragment effectFragment;

    /* Enabled or disabled variables */
    boolean isBeautyDetecting = false;
    /**
     * When false, the cancel and apply buttons only switch the title and panel.
     */
    boolean autoEnabled = true;
    boolean isFaceDetecting = true;
    boolean isMouthOpen = true;

    /**
     * A value of 0 means not known yet; landmark handle sizing then falls back to the source
     * bitmap width.
     */
    int canvasWidth = 0;
    boolean isDirty = false;

    boolean isEditing = false;

    /**
     * Saved from state on cancel and written back on apply; reset sets it to 0.
     */
    int selectedFilterIndex;
    private RectF clipRectF;
    private Bitmap backupBitmap;
    private boolean isComparing;

    public void myClickHandler(View v) {
        switch (v.getId()) {

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel: {

                // In landmark editing, cancel only ends the landmark edit; panels, canvases and
                // the filter are left as they are.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    // When autoEnabled is false only the title and panel change; no canvas is
                    // reset and the mode stays as it was.
                    if (autoEnabled) {

                        // Keep the current filter index so a later apply can put it back into
                        // state.
                        selectedFilterIndex = beautyView.state.filterIndex;

                        cancelTool();

                        // With a filter applied, only the working canvas is reset and the filter
                        // is rerun. Without one, both working and result canvases go back to the
                        // source. Either way the filter is then applied to filteredBitmap and the
                        // view refitted.
                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);

                            effectFragment.reapplyFilter();

                            } else {

                                beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                            }

                            EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.filteredBitmap);
                            beautyView.fitMatrixToView(faceIndex, effectIndex);

                            isEditing = false;

                            // CANCEL and APPLY are not tools; they record how the last tool was
                            // closed.
                            currentMode = BeautyMode.CANCEL;
                        }
                }


                break;
            }

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel_auto: {

                // This case repeats beauty_action_cancel step for step; change them together.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();
                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (autoEnabled) {

                        selectedFilterIndex = beautyView.state.filterIndex;

                        cancelTool();

                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            effectFragment.reapplyFilter();

                        } else {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                        }

                        EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.filteredBitmap);
                        beautyView.fitMatrixToView(faceIndex, effectIndex);

                        isEditing = false;

                        currentMode = BeautyMode.CANCEL;
                    }
                }


                break;
            }

            /* Cancel the current tool and restore the previous image */
            case R.id.beauty_action_cancel_color: {

                // This case repeats beauty_action_cancel step for step; change them together.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    cancelTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (autoEnabled) {

                        selectedFilterIndex = beautyView.state.filterIndex;
                        cancelTool();

                        if (effectFragment.getFilterState().isFilterApplied()) {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);

                            effectFragment.reapplyFilter();

                        } else {

                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);


                        }

                        EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.filteredBitmap);
                        beautyView.fitMatrixToView(faceIndex, effectIndex);

                        isEditing = false;

                        currentMode = BeautyMode.CANCEL;
                    }
                }


                break;
            }

            /* Apply the current tool */
            case R.id.beauty_action_apply:
            {
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    applyTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (autoEnabled) {


                        // Restores the filter index saved when a tool was last cancelled, or 0
                        // after a full reset, dropping any index changed while the tool was open.
                        beautyView.state.filterIndex = selectedFilterIndex;

                        // While auto beauty detection is still running in AUTO mode the tool is
                        // not applied, but the title, panel and restored filter index above have
                        // already changed.
                        if (!isBeautyDetecting || !currentMode.equals(BeautyMode.AUTO)) {
                            // Acne edits are drawn from originalBitmap, so both working canvases
                            // are reset from it. Other tools start workCanvas2 from baseBitmap and
                            // resultCanvas from the source. Both resets must run before
                            // applyTool() draws.
                            if (currentMode.equals(BeautyMode.ACNE) && beautyView.originalBitmap != null && !beautyView.originalBitmap.isRecycled()) {

                                beautyView.workCanvas2.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.workCanvas.drawBitmap(beautyView.originalBitmap, 0, 0, beautyView.bitmapPaint);

                            }

                            if (!currentMode.equals(BeautyMode.ACNE)) {
                                beautyView.workCanvas2.drawBitmap(beautyView.baseBitmap, 0, 0, beautyView.bitmapPaint);
                                beautyView.resultCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            }

                            applyTool();


                            // The filter is reapplied on top of the new result for every tool
                            // except acne.
                            if (effectFragment.getFilterState().isFilterApplied() && !currentMode.equals(BeautyMode.ACNE)) {

                                effectFragment.reapplyFilter();
                            }

                            isEditing = true;

                            currentMode = BeautyMode.APPLY;


                            beautyView.fitMatrixToView(faceIndex, effectIndex);

                        }
                    }
                }


                break;
            }

            /* Apply the current tool */
            case R.id.beauty_action_apply_auto:
            case R.id.beauty_action_apply_color: {

                // Same steps as beauty_action_apply; keep both apply blocks in step.
                if (currentMode.equals(BeautyMode.LANDMARK))
                {
                    intensityLabel.setText(R.string.intensity);

                    applyTool();


                }
                else {

                    titleText.setText("Face Editor");

                    showPanel(4);

                    if (autoEnabled) {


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


                            beautyView.fitMatrixToView(faceIndex, effectIndex);
                        }
                    }
                }


                break;
            }

            /* Go to Beauty Filters */
            case R.id.beauty_button_filter:
            {
                titleText.setText(R.string.filter);

                // The fragment is ensured before its panel is shown. Other paths call
                // effectFragment without a null check and rely on it being set by then.
                ensureEffectFragment();

                showPanel(2);
                // Apply the selected filter to the base bitmap
                EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.baseBitmap);

                break;
            }

            /* Show Manual or Auto Panel and Start AutoBeauty if enabled */
            case R.id.beauty_auto: {

                titleText.setText(R.string.auto);

                currentMode = BeautyMode.AUTO;

                showPanel(3);

                prepareAutoBeauty();

                // radiusScale mirrors the seek bar, so both start at 0 for auto.
                skinSeekBar.setProgress(0);

                beautyView.radiusScale = 0;


                // Auto beauty is fetched here only once face detection has finished and no beauty
                // detection is running; otherwise nothing starts from this tap.
                if (autoEnabled && !isFaceDetecting) {
                    if (!isBeautyDetecting) {
                        beautyView.getAutoBeautyBitmapFromBuffer();
                    }

                }
                break;
            }

            /* Skin Panel */
            case R.id.beauty_button_skin: {

                titleText.setText(R.string.skin);

                setViewMode(defaultViewMode);

                currentMode = BeautyMode.SKIN;

                showPanel(0);

                hintText.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(0);

                break;
            }

            /* Acne Panel, with its Auto and Manual modes */
            case R.id.beauty_button_acne:
            case R.id.beauty_panel_auto:
            case R.id.beauty_panel_manual:
            {
                titleText.setText(R.string.acne);

                // create the working copies if needed
                if (beautyView.displayBitmap == null || beautyView.displayBitmap.isRecycled()) {
                    // Working copies are made lazily as mutable ARGB_8888 copies of the source,
                    // and rebuilt if they were recycled.
                    beautyView.displayBitmap = beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (beautyView.originalBitmap == null || beautyView.originalBitmap.isRecycled()) {
                    beautyView.originalBitmap = beautyView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                // The default icons show manual selected; the auto panel branch below swaps them.
                manualButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
                autoButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                boolean manual = false;

                // Only the acne tool button sets manual. The manual panel button reaches the
                // manual branch with manual still false and draws displayBitmap when present.
                if (v.getId() == R.id.beauty_button_acne) {
                    manual = true;
                    setViewMode(acneViewMode);

                    currentMode = BeautyMode.ACNE;

                    showPanel(0);

                    hintText.setVisibility(View.INVISIBLE);

                }


                if (v.getId() == R.id.beauty_panel_auto) {
                    beautyView.manualAcneMode = false;

                    manualButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                    autoButtonText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                    undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                    acneSeekBar.setProgress(0);

                    beautyView.radiusScale = 0;

                } else if (v.getId() == R.id.beauty_panel_manual || manual) {
                    // When autoEnabled is false the work canvas is left untouched and only the
                    // brush state below is set up.
                    if (autoEnabled) {
                        if (manual && !effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.sourceBitmap, 0, 0, beautyView.bitmapPaint);
                            EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (manual && effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.filteredBitmap, 0, 0, beautyView.bitmapPaint);
                            EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (!manual) {
                            if (beautyView.displayBitmap != null && !beautyView.displayBitmap.isRecycled()) {
                                beautyView.workCanvas.drawBitmap(beautyView.displayBitmap, 0, 0, beautyView.bitmapPaint);
                            }
                            EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.baseBitmap);
                        } else if (!manual && effectFragment.getFilterState().isFilterApplied()) {
                            beautyView.workCanvas.drawBitmap(beautyView.filteredBitmap, 0, 0, beautyView.bitmapPaint);

                            EffectFragment.applyFilter(beautyView.state.filterIndex, beautyView.baseBitmap);
                        }
                    }
                    beautyView.manualAcneMode = true;
                    if (beautyView.brushSizeInitialized) {
                        float strokeWidth = beautyView.strokeWidth * beautyView.minScale;

                        // The cast binds before the multiply, so only whole pixels above 10 count
                        // and the result is always even. Example: an on-screen width of 17.5 gives
                        // (int)7.5 = 7, then 14. A width under 10 gives a negative value, which
                        // SeekBar clamps to its minimum.
                        int progress = (int) (strokeWidth - 10) * 2;

                        acneSeekBar.setProgress(progress);

                    } else {
                        // initBounds() runs before minScale is read on the lines below, so the
                        // starting width follows the scale it leaves behind. This branch runs
                        // whenever brushSizeInitialized is false, and the save-reset button sets
                        // it back to false.
                        beautyView.initBounds();
                        int progress = 15;
                        acneSeekBar.setProgress(progress);
                        // The stored width is the on-screen 17 divided by the view scale and
                        // truncated, so reopening the panel does not show 15 again. Example:
                        // minScale 0.3 gives (int)56.67 = 56; next time 56 × 0.3 = 16.8, (int)6.8
                        // = 6, progress 12.
                        beautyView.strokeWidth = (int) (17 / beautyView.minScale);
                    }
                    // Undo is shown as enabled only when there are strokes to remove.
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

                hintText.setVisibility(View.INVISIBLE);

                // The slim level is restored only after face detection has finished; until then
                // the bar keeps its previous position.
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

                hintText.setVisibility(View.INVISIBLE);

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
                hintText.setVisibility(View.INVISIBLE);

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
                hintText.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(beautyView.state.brightenLevel);

                beautyView.radiusScale = beautyView.state.brightenLevel;

                break;
            }

            /* Lips Panel */
            case R.id.beauty_button_lips: {

                hintText.setVisibility(View.INVISIBLE);

                titleText.setText(R.string.lip);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.LIP;

                bottomPanel.setVisibility(View.VISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                // Color tools always reopen at 15, with radiusScale matching, whatever the last
                // setting was.
                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupLipColors();
                // The position remembered for this tool is selected before the adapter is attached
                // to the list.
                adapter.setSelectedPosition(lipColorPosition);
                colorRecyclerView.setAdapter(adapter);

                break;
            }

            /* Teeth Panel */
            case R.id.beauty_button_teeth: {

                hintText.setVisibility(View.INVISIBLE);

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

                hintText.setVisibility(View.VISIBLE);

                titleText.setText(R.string.eyecolor);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.EYECOLOR;

                bottomPanel.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupEyeColors();
                adapter.setSelectedPosition(eyeColorPosition);
                colorRecyclerView.setAdapter(adapter);


                break;
            }

            /* Base Panel */
            case R.id.beauty_button_base: {

                titleText.setText(R.string.base);

                setViewMode(defaultViewMode);
                currentMode = BeautyMode.BASE;

                bottomPanel.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.INVISIBLE);

                showPanel(5);

                hintText.setVisibility(View.INVISIBLE);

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

                bottomPanel.setVisibility(View.INVISIBLE);

                blushPanel.setVisibility(View.VISIBLE);

                showPanel(5);

                hintText.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);

                beautyView.radiusScale = 15;

                setupBlushColors();

                adapter.setSelectedPosition(blushPosition);
                colorRecyclerView.setAdapter(adapter);

                blushStyle1View.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                break;
            }

            /* Landmark editing for eye color, lips and teeth */
            case R.id.beauty_button_landmark_edit: {

                if (currentMode.equals(BeautyMode.EYECOLOR)) {
                    // Eye landmark editing needs both eyes' landmarks and both centers. Otherwise
                    // the tap is ignored and the current panel stays.
                    if (beautyView.leftEyeLandmarks == null || beautyView.leftEyeLandmarks.size() == 0 || beautyView.rightEyeLandmarks == null ||  beautyView.rightEyeLandmarks.size() == 0 || beautyView.leftEyeCenter == null || beautyView.rightEyeCenter == null)
                        return;
                }
                else if (currentMode.equals(BeautyMode.TEETH))
                {
                    // Teeth landmark editing needs at least one lip landmark.
                    if (beautyView.lipLandmarks == null)
                        return;
                    if (beautyView.lipLandmarks.size() == 0)
                        return;
                }
                else if (currentMode.equals(BeautyMode.LIP))
                {
                    if (beautyView.lipLandmarks != null && beautyView.lipLandmarks.size() != 0 && beautyView.cheekLandmarks != null && beautyView.cheekLandmarks.size() == 0)
                        return;
                    return;
                }

                showPanel(0);

                hintText.setVisibility(View.INVISIBLE);

                // Handle size is a sixth of the canvas width, or of the source width while
                // canvasWidth is still 0. Example: 1080 px gives eyeSize 180 and 360 px square
                // handles.
                if (canvasWidth != 0)
                    beautyView.eyeSize = canvasWidth / 6;
                else
                    beautyView.eyeSize = sourceBitmap.getWidth() / 6;
                // The handle rectangles and scratch rects are created only once, so they keep the
                // size computed on the first entry even if canvasWidth changes later.
                if (beautyView.handleLeftRect == null) {
                    beautyView.handleLeftRect = new Rect(0, 0, beautyView.eyeSize * 2, beautyView.eyeSize * 2);
                }
                if (beautyView.handleRightRect == null) {
                    beautyView.handleRightRect = new Rect(canvasWidth - beautyView.eyeSize * 2, 0, canvasWidth, beautyView.eyeSize * 2);
                }
                if (beautyView.clipRectF == null)
                    beautyView.clipRectF = new RectF();
                if (beautyView.tempRectF == null)
                    beautyView.tempRectF = new RectF();
                if (beautyView.tempRect == null)
                    beautyView.tempRect = new Rect();
                if (beautyView.strokePaint == null)
                    beautyView.strokePaint = new Paint();
                // The stroke paint is reset every time, even when it already existed, so earlier
                // changes to it do not carry into landmark drawing.
                beautyView.strokePaint.setColor(Color.WHITE);
                beautyView.strokePaint.setStrokeWidth(1);
                beautyView.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                beautyView.strokePaint.setAntiAlias(true);

                // Build the draggable landmark regions for the current mode
                if (currentMode.equals(BeautyMode.EYECOLOR)) {
                    intensityLabel.setText(R.string.iris);

                    intensitySeekBar.setProgress(12);

                    // previousMode records which tool LANDMARK editing was entered from.
                    previousMode = BeautyMode.EYECOLOR;

                    currentMode = BeautyMode.LANDMARK;

                    // A LinkedHashSet keeps insertion order: left center, left points, right
                    // center, right points. Region does not override equals or hashCode, so every
                    // added region is kept, even at identical coordinates. The capacity is only an
                    // initial size.
                    beautyView.regions = new LinkedHashSet<>(14);
                    beautyView.activePointers = new SparseArray<>(1);
                    beautyView.activeCircles = new HashSet<>(1);


                    // Iris handles use irisSize / 5 with integer division (irisSize 60 gives
                    // radius 12); landmark points use a fixed radius of 5.
                    if (beautyView.leftEyeCenter != null)
                        beautyView.regions.add(new Region(beautyView.leftEyeCenter.x, beautyView.leftEyeCenter.y, beautyView.irisSize / 5, beautyView.leftEyeCenter.x, beautyView.leftEyeCenter.y, Color.YELLOW, Color.WHITE));
                    if (beautyView.leftEyeLandmarks != null) {
                        for (FaceFeature f : beautyView.leftEyeLandmarks) {
                            // Float landmark coordinates are truncated to whole pixels for both
                            // the handle and its anchor.
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.WHITE, f.getColor()));
                        }
                    }
                    if (beautyView.rightEyeCenter != null)
                        beautyView.regions.add(new Region(beautyView.rightEyeCenter.x, beautyView.rightEyeCenter.y, beautyView.irisSize / 5, beautyView.rightEyeCenter.x, beautyView.rightEyeCenter.y, Color.YELLOW, Color.WHITE));
                    if (beautyView.rightEyeLandmarks != null) {
                        for (FaceFeature f : beautyView.rightEyeLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.WHITE, f.getColor()));
                        }
                    }

                    // The state copy is replaced only when the live list is non-empty, so an empty
                    // detection keeps the previous state. The state lists are never created here
                    // and must already exist. addAll shares the FaceFeature objects rather than
                    // copying them.
                    if (beautyView.state.leftEyeLandmarks != null && beautyView.leftEyeLandmarks != null && beautyView.leftEyeLandmarks.size() != 0) {
                        beautyView.state.leftEyeLandmarks.clear();
                        beautyView.state.leftEyeLandmarks.addAll(beautyView.leftEyeLandmarks);
                    }

                    if (beautyView.state.rightEyeLandmarks != null && beautyView.rightEyeLandmarks != null && beautyView.rightEyeLandmarks.size() != 0) {
                        beautyView.state.rightEyeLandmarks.clear();
                        beautyView.state.rightEyeLandmarks.addAll(beautyView.rightEyeLandmarks);
                    }

                    // Coordinates are written into the existing state object instead of sharing
                    // the view's reference.
                    if (beautyView.state.leftEyeCenter != null && beautyView.leftEyeCenter != null) {
                        beautyView.state.leftEyeCenter.x = beautyView.leftEyeCenter.x;
                        beautyView.state.leftEyeCenter.y = beautyView.leftEyeCenter.y;
                    }

                    if (beautyView.state.rightEyeCenter != null && beautyView.rightEyeCenter != null) {
                        beautyView.state.rightEyeCenter.x = beautyView.rightEyeCenter.x;
                        beautyView.state.rightEyeCenter.y = beautyView.rightEyeCenter.y;
                    }


                    beautyView.invalidate();
                }
                else if (currentMode.equals(BeautyMode.LIP)) {

                    intensityLabel.setVisibility(View.INVISIBLE);

                    intensitySeekBar.setVisibility(View.INVISIBLE);

                    previousMode = BeautyMode.LIP;

                    currentMode = BeautyMode.LANDMARK;

                    beautyView.regions = new LinkedHashSet<>(20);
                    beautyView.activePointers = new SparseArray<>(1);
                    beautyView.activeCircles = new HashSet<>(1);


                    if (beautyView.cheekLandmarks != null) {
                        for (FaceFeature f : beautyView.cheekLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.BLUE, f.getColor()));
                        }

                        if (beautyView.state.cheekLandmarks != null) {
                            beautyView.state.cheekLandmarks.clear();
                            beautyView.state.cheekLandmarks.addAll(beautyView.cheekLandmarks);
                        }
                    }
                    if (beautyView.lipLandmarks != null) {
                        for (FaceFeature f : beautyView.lipLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.CYAN, f.getColor()));
                        }

                        if (beautyView.state.lipLandmarks != null) {
                            beautyView.state.lipLandmarks.clear();
                            beautyView.state.lipLandmarks.addAll(beautyView.lipLandmarks);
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

                    if (beautyView.lipLandmarks == null || beautyView.lipLandmarks.size() == 0)
                    {
                        showPanel(0);

                        intensityLabel.setVisibility(View.VISIBLE);

                        intensitySeekBar.setVisibility(View.VISIBLE);

                        currentMode = BeautyMode.TEETH;
                        return;
                    }

                    if (beautyView.lipLandmarks != null) {
                        for (FaceFeature f : beautyView.lipLandmarks) {
                            beautyView.regions.add(new Region((int) f.getPoint().x, (int) f.getPoint().y, 5, (int) f.getPoint().x, (int) f.getPoint().y, Color.CYAN, f.getColor()));
                        }

                        if (beautyView.state.lipLandmarks != null) {
                            beautyView.state.lipLandmarks.clear();
                            beautyView.state.lipLandmarks.addAll(beautyView.lipLandmarks);
                        }
                    }


                    beautyView.invalidate();
                }

                break;
            }

            /* Mouth Open - Closed */
            case R.id.beauty_action_switch_mouth:
                // The text and flag follow the switch's checked state on each toggle.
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

                // The mask is built on the UI thread, then drawn by a task on the shared thread
                // pool. Quick taps can run several such tasks at once against the same view.
                beautyView.buildMaskBitmaps(1);
                new MaskDrawTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            }

            case R.id.blush_style_2:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                beautyView.buildMaskBitmaps(2);
                new MaskDrawTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.blush_style_3:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                blushStyle4View.setBackgroundColor(Color.TRANSPARENT);

                beautyView.buildMaskBitmaps(3);
                new MaskDrawTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.blush_style_4:
            {
                blushStyle1View.setBackgroundColor(Color.TRANSPARENT);

                blushStyle2View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3View.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4View.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                beautyView.buildMaskBitmaps(4);
                new MaskDrawTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.beauty_edit_reset: {
                // setScaleMatrix codes used by these buttons: 1 reset, 2 rotate right, 3 rotate
                // left, 4 flip horizontal, 5 flip vertical.
                beautyView.setScaleMatrix(1);
                break;
            }

            // Show the acne help overlay
            case R.id.beauty_help: {
                if (mainLayout == null) {
                    mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                if (acneHelpView == null) {
                    // Inflated with attachToRoot false so it takes layout params from mainLayout,
                    // while attaching stays under the parent check below.
                    acneHelpView = getLayoutInflater().inflate(R.layout.beauty_acne_help, mainLayout, false);
                }
                // Attached only once; adding a view that already has a parent throws
                // IllegalStateException.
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

                    // GONE removes it from layout. The help button sets the same view VISIBLE
                    // again.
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
                applyLabel.setTextColor(getResources().getColorStateList(R.color.icon_color));

                // All three canvases go back to the source bitmap, drawn without a paint.
                beautyView.workCanvas2.drawBitmap(sourceBitmap, 0, 0, null);
                beautyView.workCanvas.drawBitmap(sourceBitmap, 0, 0, null);

                beautyView.resultCanvas.drawBitmap(sourceBitmap, 0, 0, null);

                beautyView.resetLipLayer();
                beautyView.resetBlushLayer();
                beautyView.resetBaseLayer();

                if (beautyView.appliedTools != null && beautyView.appliedTools.size() > 0) {
                    beautyView.appliedTools.clear();
                }

                // Together with the cleared tool list, layers, filter and applied flags, this
                // returns the editor to the untouched image. selectedFilterIndex 0 makes the next
                // apply restore index 0.
                beautyView.state.reset();

                selectedFilterIndex = 0;
                effectFragment.getFilterState().reset();

                beautyView.lipApplied = false;
                beautyView.blushApplied = false;
                beautyView.baseApplied = false;
                beautyView.eyeColorApplied = false;
                // Cleared so the next manual acne entry recomputes the brush width from scratch.
                beautyView.brushSizeInitialized = false;

                showPanel(4);

                beautyView.invalidate();
                break;
            }

            case R.id.beauty_button_save_image:
            {

                showPanel(4);

                applyAndShare();

                break;
            }

            case R.id.button_straighten_rotate_left: {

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

                // Undo always switches the mode to ACNE, but removes a stroke only in manual acne
                // mode. appliedTools must be non-null here.
                currentMode = BeautyMode.ACNE;

                if (beautyView.manualAcneMode) {
                    if (beautyView.appliedTools.size() > 0) {
                        beautyView.appliedTools.remove(lastElement(beautyView.appliedTools));
                    }

                    if (beautyView.appliedTools.size() == 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    }

                    // After a stroke is removed, the spots are redrawn and the display refreshed
                    // before invalidate(), so the next frame shows the shortened list.
                    beautyView.redrawAcneSpots();

                    beautyView.refreshDisplay();

                    beautyView.invalidate();

                }

                break;
            }

            default: {

                // Every id not handled above is passed on to the effect fragment when it exists.
                if (effectFragment != null) {
                    effectFragment.myClickHandler(v.getId());
                }

                /* Close the effect panel */
                if (v.getId() == R.id.button_lib_cancel || v.getId() == R.id.button_lib_ok) {

                    // The library ok and cancel buttons also close the effect panel, even when no
                    // fragment exists.
                    showPanel(4);
                }


                break;
            }

        }

    }

    /**
     * LANDMARK is a temporary mode entered from EYECOLOR, LIP or TEETH, with previousMode
     * recording which one. APPLY and CANCEL mark how the last tool was closed.
     */
    public enum BeautyMode
    {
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
     * A circular landmark handle. At every construction here anchorX/anchorY equal the starting
     * center, area receives a Color constant, and borderColor is WHITE or the feature's color. As
     * an inner class, each instance holds a reference to the activity.
     */
    class Region {
        // Center
        int x;
        int anchorX;
        int anchorY;

        int area;

        int y;
        int radius;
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
