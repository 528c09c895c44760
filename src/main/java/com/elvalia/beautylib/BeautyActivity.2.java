package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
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
import beauty.plus.beautycamplus.activity.CropActivity;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import unnamed.ColorAdapter;
import unnamed.FilterAdapter;
import unnamed.ParticleEmitter;
import unnamed.ParticleScaleEffect;

public class BeautyActivity extends AppCompatActivity {
    Bitmap sourceBitmap;

    BeautyCanvasView beautyView;

    public static String PREFS_NAME;
    public static String LOG_TAG;
    ViewGroup mainContainer;
    LinearLayout colorToggleContainer;
    LinearLayout blushPanel;
    RecyclerView colorRecyclerView;
    View effectFragmentContainer;
    ColorAdapter colorAdapter;
    private ImageView cancelAutoButton;
    private ImageView cancelButton;
    private ImageView cancelColorButton;
    private ImageView applyColorButton;
    private ImageView applyAutoButton;
    private ImageView applyButton;
    private ImageView eyeColorButton;
    private ImageView acneButton;
    private ImageView baseButton;
    private ImageView slimButton;
    private ImageView eyeBagButton;
    private ImageView lipButton;
    private ImageView blushButton;
    private ImageView enlargeButton;
    private ImageView teethButton;
    private ImageView brightenButton;
    private ImageView skinButton;
    ImageView blushStyle1View;
    ImageView blushStyle2View;
    ImageView blushStyle3View;
    ImageView blushStyle4View;
    private TextView saveResetButton;
    TextView editLabel;
    TextView customEditLabel;
    TextView autoPanelLabel;
    TextView manualPanelLabel;
    TextView titleText;
    TextView statusText;
    TextView landmarkEditButton;

    BeautyMode currentMode = BeautyMode.NONE;
    View autoManualContainer;
    SeekBar customSeekBar;
    SeekBar mainSeekBar;
    View customContainer;
    SeekBar colorSeekBar;
    SeekBar autoSeekBar;
    View seekBarContainer;
    View footerView;
    View toolbarView;
    ImageView undoButton;
    Context context = this;
    Animation slideDownAnimation;
    Animation slideUpAnimation;
    FilterAdapter filterAdapter;
    ViewGroup mainLayout;
    int[] faceRect;
    int[] faceLandmarks;
    int selectedFilterIndex;
    Switch mouthSwitch;
    boolean isAcneDetecting = false;
    boolean isBeautyDetecting = false;
    boolean isFaceDetecting = true;
    boolean isMouthOpen = true;
    boolean isSmoothDetecting = false;
    int screenHeight = 0;

    int screenWidth = 0;
    boolean isFirstTime = false;
    ProgressDialog faceDetectDialog;
    ProgressDialog acneDialog;
    ProgressDialog smoothDialog;
    ViewFlipper viewFlipper;
    ProgressDialog waitDialog;
    ProgressDialog beautifyDialog;
    EffectFragment effectFragment;
    AlertDialog alertDialog;
    View acneHelpView;
    EditState editState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set; requesting it after
        // setContentView throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);

        prepareAd();
        loadAd();

        WindowManager windowManager = getWindowManager();
        // Every progress dialog is non-cancelable, so back cannot dismiss it while its background
        // work is still running.
        faceDetectDialog = new ProgressDialog(BeautyActivity.this);
        faceDetectDialog.setMessage(getString(R.string.detectFace));
        faceDetectDialog.setCancelable(false);
        waitDialog = new ProgressDialog(BeautyActivity.this);
        waitDialog.setMessage(getString(R.string.pleaseWait));
        waitDialog.setCancelable(false);
        acneDialog = new ProgressDialog(BeautyActivity.this);
        acneDialog.setMessage(getString(R.string.detectAcne));
        acneDialog.setCancelable(false);
        beautifyDialog = new ProgressDialog(BeautyActivity.this);
        beautifyDialog.setMessage(getString(R.string.beautifyFace));
        beautifyDialog.setCancelable(false);
        smoothDialog = new ProgressDialog(BeautyActivity.this);
        smoothDialog.setMessage(getString(R.string.smoothingFace));
        smoothDialog.setCancelable(false);
        // The bitmap is handed over through a static field rather than the intent. If it is null,
        // for example after the process was recreated, the screen cannot work.
        sourceBitmap = CropActivity.sharedBitmap;

        if (sourceBitmap == null) {
            final Toast toast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            // Halving the default offsets keeps the toast close to the exact centre.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            // The return skips all view binding below, so fields such as viewFlipper stay null for
            // the rest of this instance.
            return;
        }

        // The view must exist before the restore block, because that block writes straight into
        // beautyView.state and beautyView.isFirstTime.
        beautyView = new BeautyCanvasView(this);

        // These key strings must match, character for character, the ones used when the state is
        // saved. "isDrawedRgiht" is read exactly as written here. A missing key yields null for
        // the arrays and false or 0 for the rest.
        if (savedInstanceState != null) {//restoring saved state
            faceLandmarks = savedInstanceState.getIntArray("faceLandmarks");
            faceRect = savedInstanceState.getIntArray("faceRect");
            isFaceDetecting = savedInstanceState.getBoolean("isFaceDetecting");
            isAcneDetecting = savedInstanceState.getBoolean("isAcneDetecting");
            isSmoothDetecting = savedInstanceState.getBoolean("isSmoothDetecting");
            isBeautyDetecting = savedInstanceState.getBoolean("isBeautyDetecting");
            selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");
            beautyView.state.isDrawedLeft = savedInstanceState.getBoolean("isDrawedLeft");
            beautyView.state.isDrawedRight = savedInstanceState.getBoolean("isDrawedRgiht");
            beautyView.state.savedFilterIndex = savedInstanceState.getInt("savedFilterIndex");
            beautyView.isFirstTime = savedInstanceState.getBoolean("isFirstTime");
            detectFaces(beautyView, true);
        } else {//first time
            detectFaces(beautyView, false);
        }

        // Display.getSize exists only from API 13; older devices fall back to the deprecated
        // getWidth and getHeight.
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
        mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both branches differ only in the label and the flag. While face detection is
                // still running (isFaceDetecting starts true), only the flag is recorded; once it
                // is done, every toggle prepares blush at most once and then starts a fresh
                // AcneTask.
                if (mouthSwitch.isChecked()) {
                    statusText.setText(R.string.mouth_open);
                    isMouthOpen = true;
                    if (!isFaceDetecting) {
                        if (!beautyView.isBlushPrepared) {
                            beautyView.prepareBlush();
                        }
                        new AcneTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    statusText.setText(R.string.mouth_closed);
                    isMouthOpen = false;
                    if (!isFaceDetecting) {
                        if (!beautyView.isBlushPrepared) {
                            beautyView.prepareBlush();
                        }
                        new AcneTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

        saveResetButton = (TextView) findViewById(R.id.beauty_button_save_reset);

        applyColorButton = (ImageView) findViewById(R.id.beauty_action_apply_color);

        applyAutoButton = (ImageView) findViewById(R.id.beauty_action_apply_auto);
        applyButton = (ImageView) findViewById(R.id.beauty_action_apply);
        cancelColorButton = (ImageView) findViewById(R.id.beauty_action_cancel_color);

        cancelAutoButton = (ImageView) findViewById(R.id.beauty_action_cancel_auto);
        cancelButton = (ImageView) findViewById(R.id.beauty_action_cancel);

        statusText = (TextView) findViewById(R.id.beauty_action_switch_text);
        customContainer = findViewById(R.id.beauty_custom_container);
        autoManualContainer = findViewById(R.id.beauty_auto_manual_container);
        seekBarContainer = findViewById(R.id.beauty_seekbar_container);

        slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

        //for panels
        mainContainer = (ViewGroup) findViewById(R.id.beauty_main_container);
        // A clickable container consumes touches on its empty areas, so they do not fall through
        // to the canvas underneath.
        mainContainer.setClickable(true);
        colorToggleContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);
        blushPanel = (LinearLayout) findViewById(R.id.beauty_blush_style_container);
        View view = findViewById(R.id.beauty_auto_filter_container);
        view.setClickable(true);
        view = findViewById(R.id.beauty_color_container);
        view.setClickable(true);

        editLabel = (TextView) findViewById(R.id.beauty_edit_label);
        customEditLabel = (TextView) findViewById(R.id.beauty_custom_edit_label);
        footerView = findViewById(R.id.straighten_footer);

        autoPanelLabel = (TextView) findViewById(R.id.beauty_panel_auto);
        manualPanelLabel = (TextView) findViewById(R.id.beauty_panel_manual);

        undoButton = (ImageView) findViewById(R.id.beauty_undo);

        titleText = (TextView) findViewById(R.id.beauty_action_label);

        blushStyle1View = (ImageView) findViewById(R.id.blush_style_1);
        blushStyle2View = (ImageView) findViewById(R.id.blush_style_2);
        blushStyle3View = (ImageView) findViewById(R.id.blush_style_3);
        blushStyle4View = (ImageView) findViewById(R.id.blush_style_4);

        mainSeekBar = (SeekBar) findViewById(R.id.beauty_seekbar);
        customSeekBar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);
        autoSeekBar = (SeekBar) findViewById(R.id.beauty_auto_seekbar);
        // All four seek bars share one listener and a maximum of 25, so every slider reports 0 to
        // 25.
        mainSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        customSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        autoSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        autoSeekBar.setMax(25);
        mainSeekBar.setMax(25);
        customSeekBar.setMax(25);

        colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
        colorSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        colorSeekBar.setMax(25);

        mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
        // The canvas is placed between the header and the toolbar and takes its height from its
        // content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
        params.addRule(RelativeLayout.BELOW, R.id.beauty_header);
        mainLayout.addView(beautyView, params);
        toolbarView = findViewById(R.id.beauty_toolbar);

        effectFragmentContainer = findViewById(R.id.beauty_effect_fragment_container);
        effectFragmentContainer.setClickable(true);

        ensureEffectFragment();

        viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
        // Child 4 is the state with no panel open; showPanel(4) and the back handling both treat
        // it that way.
        viewFlipper.setDisplayedChild(4);
        viewFlipper.bringToFront();


        setupColorPicker();


        RecyclerView filterRecyclerView = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
        colorRecyclerView = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);


        LinearLayoutManager effectLayoutManager = new LinearLayoutManager(context);
        effectLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


        // The adapter fields are read here, so whatever assigns them has to have run before this
        // point; assigning them later would not reach these lists.
        filterRecyclerView.setLayoutManager(effectLayoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(colorLayoutManager);
        colorRecyclerView.setAdapter(colorAdapter);
        colorRecyclerView.setItemAnimator(new DefaultItemAnimator());

        landmarkEditButton = (TextView) findViewById(R.id.beauty_button_landmark_edit);
        // bringToFront moves a view to the end of its parent's child list, so it is drawn over the
        // siblings already added there.
        landmarkEditButton.bringToFront();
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
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    beautyView.isComparing = false;
                    if (!effectFragment.getEffectSettings().isDefault()) {
                        beautyView.restoreEffect();
                    }
                    beautyView.invalidate();
                }
                return true;
            }
        });
    }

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

        // Back is handled in priority order: the acne help overlay, then the effect panel (child
        // 2), which may consume back itself, then any other open panel, and finally the exit
        // dialog on the main toolbar.
        if (acneHelpView != null && acneHelpView.getVisibility() == View.VISIBLE) {//if help view is on show, make it invisible
            acneHelpView.setVisibility(View.GONE);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            boolean b = effectFragment.handleBackPress();
            if (!b) {
                showPanel(4);
            }
        } else if (viewFlipper.getDisplayedChild() != 4) {
            // Cancelling goes through the same click handler as tapping the cancel button. The
            // AUTO mode has its own cancel button, so the matching one is passed.
            if (currentMode.equals(BeautyMode.AUTO)) {
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            // The panel is closed after the cancel handler runs, whatever that handler did.
            showPanel(4);
        } else {
            showExitDialog();
        }
    }

    // shows the given child of the view flipper; 4 hides the panel and brings back the toolbar
    void showPanel(int view) {
        if (viewFlipper != null) {
            int activeView = viewFlipper.getDisplayedChild();
            if (view == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (activeView == 1) {
                    return;
                }
            }
            if (view == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (activeView == 2) {
                    return;
                }
            }
            if (view == 0) {
                landmarkEditButton.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
                if (activeView == 0) {
                    return;
                }
            }
            if (view == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
            }
            if (view == 5) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideUpAnimation);
                toolbarView.startAnimation(slideDownAnimation);
            }
            if (view == 4) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(4);
                // The slide-down runs only when the flipper is visible, so a panel that is already
                // hidden does not animate again. The toolbar always slides back up.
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
        super.onDestroy();
    }


    /**
     * currentMode chooses which cancel button back press triggers: AUTO uses the auto cancel
     * button, and every other mode uses the plain cancel button.
     */
    public enum BeautyMode {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }


}
