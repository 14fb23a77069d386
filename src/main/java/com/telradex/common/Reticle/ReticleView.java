/*
 * Draws ballistic holdover marks and their range labels onto a copy of a reticle bitmap shown in a
 * zoomable PhotoView, and ties a slider, a magnification label and a dialed-elevation field to
 * that drawing. The host wires it up with setViews, setupObjects and setProfile, and it sets the
 * reticle image, subtensions_mils, pixels_per_mil, reticle_x/y and the zoom bounds through public
 * fields. drawSubtensions sweeps ranges with SolverService to find where each mark meets the
 * trajectory, and drawShots and renderShots turn each resulting Shot into pixels. Redraws after a
 * magnification or dialed-elevation change start from clear, which copies reticle_image into a
 * fresh mutable bitmap, and they rerun the sweep when subtensions were shown. lastShotDrawPosition
 * carries the previously drawn shot so labels can avoid overlapping it.
 */
package com.telradex.common.Reticle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.telradex.common.R;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReticleView extends LinearLayout {
    // region Fields
    public static final int TEXT_COLLISION_CHECK_OFF = 0;
    /**
     * Modes for text_collision_check. OFF applies neither adjustment. LEFT_RIGHT moves a label to
     * the other side of its shot when it would overlap the previous label on the same side.
     * INDICATION_LINE pushes a label below the previous one and joins it to its shot with a bent
     * three-segment line.
     */
    public static final int TEXT_COLLISION_CHECK_ON_LEFT_RIGHT = 1;
    public static final int TEXT_COLLISION_CHECK_ON_INDICATION_LINE = 2;

    /**
     * Listener fields set by the host; each is null-checked before use, so leaving one unset only
     * skips that notification.
     */
    public MagnificationChanged magnificationChanged;
    public DialedElevationChanged dialedElevationChanged;
    /**
     * Set by setupObjects. calculate_constant_subtensions calls getSubtensionText on it without a
     * null check, so it must be set before any sweep.
     */
    public ReticleRefresh reticleRefreshed;
    public Bitmap reticle_image;
    /**
     * Holdover marks in mils, matched by the range sweep in array order. The sweep and renderShot
     * copy the array before scaling it for a second-focal-plane scope.
     */
    public Double[] subtensions_mils;
    /**
     * Pixel position of the reticle center in the bitmap; every shot coordinate is an offset from
     * it.
     */
    public int reticle_x, reticle_y;
    /**
     * Zoom bounds for the magnification slider. updateSeekBar does nothing while min_zoom or
     * max_zoom is null, and second-focal-plane scaling unboxes base_zoom, so it needs a value
     * before that path runs.
     */
    public Double min_zoom = null, max_zoom = null, base_zoom = null;
    public double current_magnification = 1;
    /**
     * Label height as a fraction of canvas height; a 1000 px tall canvas gives 48 px text after
     * the int cast.
     */
    public double font_size_percent = 0.0485;
    public boolean enable_dialed_elevation = true;
    public boolean range_units_is_yards = false;
    public int text_collision_check = TEXT_COLLISION_CHECK_ON_INDICATION_LINE;
    public int magnification_text_color, dialed_el_text_color;
    public Environment retEnvironment = new Environment(); // environment used for ballistic calculations
    /**
     * Bitmap pixels per mil at zoom factor 1; renderShot divides it by the zoom factor before
     * multiplying the offsets.
     */
    public double pixels_per_mil;
    /**
     * Slider listener for second-focal-plane mode, where progress is magnification in half steps
     * above min_zoom. While subtensions are shown, the redraw reruns the range sweep and waits for
     * onStopTrackingTouch; otherwise each progress change redraws at once. Exceptions thrown while
     * dragging are swallowed.
     */
    SeekBar.OnSeekBarChangeListener secondFocalPlaneZoomListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                updateSeekBar(getZoomBarProgress());
                if (!draw_subtensions)
                    updateMagnification(true);
            } catch (Exception exception) {

            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateMagnification(true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Slider listener for first-focal-plane mode, where the 0 to 200 slider drives the image's
     * pinch scale through seekBarToPinchScale; for example, progress 100 gives scale 2.5.
     */
    SeekBar.OnSeekBarChangeListener firstFocalPlaneZoomListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int seekbar_progress = seekBar.getProgress();

            double pinch_value = seekBarToPinchScale(seekbar_progress);
            setPinchToZoom(pinch_value);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int seekbar_progress = seekBar.getProgress();
            double pinchZoom = seekBarToPinchScale(seekbar_progress);
            setPinchToZoom(pinchZoom);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * A double tap toggles between the unzoomed image and the maximum pinch scale of 4.
     */
    GestureDetector.OnDoubleTapListener onDoubleTapPinchAndZoom = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (imageView.getScale() > 1) setPinchToZoom(1);
            else
                setPinchToZoom(4);

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    };
    /**
     * True when the shots on screen come from drawSubtensions, so redraws recompute them from the
     * stored zero height, range and units. clear resets it, so callers that redraw save and
     * restore it around clear.
     */
    public boolean draw_subtensions = false;
    private Canvas canvas;
    private boolean enable_text_line;
    private int text_line_color, text_line_length_px, text_line_width;
    private boolean enable_support_lines;
    private int support_lines_color, support_lines_width;
    private int subtension_line_color, subtension_line_length_px, subtension_line_width;
    private int shot_marker_color, shot_marker_radius_px;
    private int subtension_marker_radius_px;
    /**
     * Mutable copy of reticle_image that canvas draws into and the PhotoView displays; replaced on
     * every clear.
     */
    private Bitmap bitmap;

    private GunProfile profile;
    private boolean isScopeSFP = false;
    private double last_zero_height;
    private double last_zero_range;
    private int scopeunits;
    private EditText et_dialed_elevation;
    /**
     * Magnification progress kept for first-focal-plane mode, where the slider itself carries
     * pinch progress instead.
     */
    private double zoomBarProgress = 0;
    private double text_horizontal_margin_percent = 0.05;
    private Typeface font = null;
    /**
     * Pending delayed apply of typed dialed elevation. Replacing or nulling it makes an already
     * scheduled task skip its update.
     */
    private Timer dialedElevationInputTimer;
    /**
     * Pinch scale range. Together with zoomBarPinchMin/Max it defines a linear map from scale 1..4
     * onto slider progress 0..200, which is 200/3 steps per unit of scale.
     */
    private final int pinchScaleMin = 1, pinchScaleMax = 4;

    /**
     * Support matrix captured by the drag listener. When it is set, setPinchToZoom rebuilds the
     * zoom around pinchFocusX/Y instead of calling setScale. setCurrentMagnification clears it.
     */
    private Matrix pinchZoomMatrix = null;
    /**
     * Image point, in unscaled image pixels, that sat at the view center after the last drag.
     */
    private float pinchFocusX = 0;
    private float pinchFocusY = 0;
    private final int zoomBarPinchMin = 0, zoomBarPinchMax = 200;

    @Deprecated
    public Integer[] subtensions_y = null;
    /**
     * text_alignment_selected holds what the host chose, possibly AUTO. text_alignment_internal is
     * the LEFT or RIGHT actually used; renderShots recomputes it from the average wind when AUTO
     * is selected.
     */
    private int text_alignment_selected = TEXT_ALIGNMENT_LEFT; //parameter selected
    private int text_alignment_internal = TEXT_ALIGNMENT_LEFT; //parameter selected  or computed (if is set AUTO) automatically based on wind if is set AUTO
    private ArrayList<Shot> shots = new ArrayList<>();
    /**
     * The last shot actually drawn; the proximity test and both label collision modes compare
     * against it. It is null before the first drawn shot and after clear, reset or clearShots.
     */
    private PreviousShotInfo lastShotDrawPosition;
    private final PhotoView imageView;
    /**
     * Runs after the user pinches the image and mirrors the new scale onto the slider without
     * rescaling the image again.
     */
    private Runnable onScaleChangedListener = new Runnable() {
        @Override
        public void run() {
            float scale = imageView.getScale();
            setPinchToZoom(scale, false);
        }
    };
    //endregion Fields

    public ReticleView(Context context, AttributeSet attrs) {
        // Inflates the layout into this view and loads the ballistic environment preferences. The
        // slider, label and edit field arrive later through setViews, so reset and clear must not
        // run before that.
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reticle_view, this, true);

        imageView = findViewById(R.id.iv_reticle);

        retEnvironment.loadPreferences();
    }

    /**
     * Runs reset and then clear for a first-focal-plane layout. Needs setViews first, because both
     * calls touch the slider, the magnification label and the elevation field.
     */
    public void runStartupCleaning() {
        reset();
        clear(false);
    }

    /**
     * Reads the field and applies the value at once, bypassing the typing timer.
     */
    public void updateDialedElevation() {
        double dialed_elevation;
        dialed_elevation = FieldGrabber.GetValue(et_dialed_elevation, 14);
        updateDialedElevation(dialed_elevation);
    }

    /**
     * Stores the controls and removes any slider listener; clear later attaches the listener for
     * the current focal-plane mode. Must run before reset, clear or any redraw, since they all use
     * these views.
     */
    public void setViews(SeekBar zoomSlider, TextView tv_mag_value, EditText et_dialed_elevation) {
        this.zoomSlider = zoomSlider;
        this.tv_mag_value = tv_mag_value;
        this.et_dialed_elevation = et_dialed_elevation;

        zoomSlider.setOnSeekBarChangeListener(null);

        this.et_dialed_elevation.setOnEditorActionListener((v, actionId, event) -> {
            // Done or Next applies the value immediately and cancels any pending delayed apply, so
            // that apply cannot overwrite it later.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                cancelDialedElevationInputTimer();
                double dialed_elevation = FieldGrabber.GetValue(et_dialed_elevation, 14);
                updateDialedElevation(dialed_elevation);
                hideKeyboard(v);
                return true;
            }
            return false;
        });

        this.et_dialed_elevation.setOnKeyListener((v, keyCode, event) -> {
                    // Each key release re-reads the field. Enter applies the value immediately;
                    // any other key restarts a 3 s countdown, so the value is applied only after
                    // typing pauses. Returning false lets the EditText still handle the key.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        double dialed_elevation = FieldGrabber.GetValue(et_dialed_elevation, 14);
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            updateDialedElevation(dialed_elevation);
                            hideKeyboard(v);
                        } else {

                            cancelDialedElevationInputTimer();
                            // Each keystroke gets its own Timer. Keeping this local reference lets
                            // the task check whether it is still the current timer.
                            final Timer timer = new Timer();
                            dialedElevationInputTimer = timer;
                            dialedElevationInputTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling inside run ends this timer's background thread
                                    // once its single task has fired.
                                    timer.cancel();
                                    // Timer tasks run off the UI thread, so the redraw is posted
                                    // back to the view.
                                    v.post(() ->
                                    {
                                        // A newer keystroke or a Done action has replaced or
                                        // cleared the timer, so this stale value is dropped.
                                        if (dialedElevationInputTimer != timer) return;
                                        dialedElevationInputTimer = null;
                                        updateDialedElevation(dialed_elevation);
                                    });
                                }
                            }, 3000);
                        }
                    }

                    return false;
                }
        );
    }

    public void setProfile(GunProfile profile) {
        this.profile = profile;
    }

    /**
     * must be invoked after constructor
     */
    public void setupObjects() {
        // Default hooks. The label shows the matched range converted by FieldFormatter and rounded
        // to a whole number, followed by the unit label; for example, a converted 449.6 shows as
        // 450.
        reticleRefreshed = new ReticleRefresh() {
            @Override
            public void onWillRefresh() {

            }

            @Override
            public void onDidRefresh() {

            }

            @Override
            public String getSubtensionText(Solution solution) {
                double range = FieldFormatter.Convert(solution.range, 7);
                String units = FieldFormatter.FormatUnits(7);
                return String.format(Locale.US, String.format("%.0f %s", range, units));
            }
        };
    }

    /**
     * Restores the drawing defaults and drops the reticle data, zoom bounds, shots and last-drawn
     * position. Sets the dialed elevation to 0 and writes it into the field, which must already
     * exist through setViews. Does not redraw.
     */
    public void reset() {
        subtensions_mils = null;
        subtensions_y = null;
        range_units_is_yards = false;
        reticle_image = null;

        min_zoom = null;
        max_zoom = null;
        base_zoom = null;

        current_magnification = 1;

        shot_marker_color = text_line_color = support_lines_color = Color.RED;
        shot_marker_radius_px = 5;
        subtension_line_width = text_line_width = support_lines_width = 3;
        subtension_line_length_px = text_line_length_px = 210;

        enable_text_line = enable_support_lines = false;

        subtension_marker_radius_px = 5;

        text_alignment_selected = TEXT_ALIGNMENT_LEFT;
        text_alignment_internal = TEXT_ALIGNMENT_LEFT;

        dialed_elevation_mils = 0;
        String formattedInput = FieldFormatter.Format(dialed_elevation_mils, 33, true, "%.2f", -1);
        if (dialed_elevation_mils < 0) formattedInput = "-" + formattedInput;
        et_dialed_elevation.setText(formattedInput);

        shots.clear();
        clearLastShotDrawPosition();
    }

    public void setImage(Bitmap image) {
        reticle_image = image;
    }

    /**
     * Redraws everything for the current magnification: clears the bitmap, recomputes the
     * subtension shots if they were shown, renders, then notifies the listener. The parameter, not
     * the field, picks the focal-plane mode passed to clear.
     */
    public void updateMagnification(boolean isScopeSFP) {

        // Pinch matrix captured before clear swaps in a fresh bitmap and reapplied at the end, so
        // the user's zoom and pan survive the redraw.
        Matrix currentPinchAndZoom = getCurrentPinchAndZoom();
        boolean redrawSubtensions = draw_subtensions;
        clear(isScopeSFP);

        draw_subtensions = redrawSubtensions;

        // The recomputed list replaces shots in the order the sweep returns them, which is
        // subtension order.
        if (draw_subtensions)
            shots = calculate_constant_subtensions(subtensions_mils, last_zero_height, last_zero_range, scopeunits);

        if (!shots.isEmpty()) renderShots();

        if (magnificationChanged != null) magnificationChanged.onMagnificationChanged(current_magnification);

        if (currentPinchAndZoom != null) setCurrentPinchAndZoom(currentPinchAndZoom);

    }

    /**
     * Prepares a blank drawing: sets pinch limits 1 to 4, attaches the slider and gesture
     * listeners for the mode, and copies reticle_image into a new mutable bitmap so earlier marks
     * disappear. Later renders draw onto this canvas, so renderShots must come after it.
     */
    public void clear(boolean isScopeSFP) {
        this.isScopeSFP = isScopeSFP;

        imageView.setMinimumScale(1);
        imageView.setMaximumScale(4);

        if (isScopeSFP) {
            // In second-focal-plane mode the slider holds magnification progress. Re-applying it
            // refreshes the slider max and the label from the current zoom bounds.
            zoomBarProgress = getZoomBarProgress();

            updateSeekBar(zoomBarProgress);
            imageView.setOnDoubleTapListener(onDoubleTapPinchAndZoom);
            // In this mode pinching the image no longer feeds the slider.
            imageView.setOnScaleChangeListener(null);

            zoomSlider.setOnSeekBarChangeListener(secondFocalPlaneZoomListener);
        } else {
            zoomSlider.setOnSeekBarChangeListener(firstFocalPlaneZoomListener);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // In first-focal-plane mode the slider is reused for pinch zoom and restarts at
            // progress 0, which is scale 1. When zoom bounds are set, updateSeekBar(0) then sets
            // the magnification to min_zoom.
            zoomSlider.setMax(zoomBarPinchMax);
            zoomSlider.setProgress(0);
            updateSeekBar(zoomSlider.getProgress());
            imageView.setOnDoubleTapListener(onDoubleTapPinchAndZoom);
            imageView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> onScaleChangedListener.run());

            // After each drag, stores the image point now at the view center; for example,
            // translation -200, width 1000 and scale 2 give (200 + 500) / 2 = 350. setPinchToZoom
            // later zooms around this point.
            imageView.setOnViewDragListener((dx, dy) -> {
                if (pinchZoomMatrix == null) pinchZoomMatrix = new Matrix();

                imageView.getSuppMatrix(pinchZoomMatrix);

                float[] valueMatrix = new float[9];
                pinchZoomMatrix.getValues(valueMatrix);
                float scale = valueMatrix[Matrix.MSCALE_X];
                pinchFocusX = ((-valueMatrix[Matrix.MTRANS_X]) + imageView.getWidth() / 2) / scale;
                pinchFocusY = ((-valueMatrix[Matrix.MTRANS_Y]) + imageView.getHeight() / 2) / scale;
            });
        }

        if (reticle_image != null) {
            Bitmap.Config conf = reticle_image.getConfig();
            // getConfig can return null, and ARGB_8888 is used then so the copy is still mutable
            // and drawable.
            if (conf == null) conf = Bitmap.Config.ARGB_8888;
            bitmap = reticle_image.copy(conf, true);
            canvas = new Canvas(bitmap);
            imageView.setImageBitmap(bitmap);
        }

        // Any redraw that should keep the subtensions has to restore this flag after calling
        // clear.
        draw_subtensions = false;
        tv_mag_value.setTextColor(magnification_text_color);
        clearLastShotDrawPosition();
    }

    /**
     * Turns slider progress into magnification in half steps above min_zoom and shows it. With min
     * 4 and max 16 the slider max becomes 24, and progress 6 gives 4 + 3 = 7. Does nothing while
     * either bound is null.
     */
    private void updateSeekBar(double value) {
        {
            if (max_zoom != null && min_zoom != null) {
                setZoomBarMax((int) ((max_zoom - min_zoom) * 2));

                current_magnification = min_zoom * 2 / 2 + value / 2;
                tv_mag_value.setText(String.format("Zoom: (%.1f)", current_magnification));
            }
        }
    }

    private TextView tv_mag_value;
    private SeekBar zoomSlider;

    /**
     * Stores the zero height, range and units so later magnification or dialed-elevation changes
     * can repeat the sweep, then computes and draws one Shot for each matched subtension.
     */
    public void drawSubtensions(double last_zero_height,
                                double last_zero_range,
                                int scopeunits
    ) {
        draw_subtensions = true;
        this.last_zero_height = last_zero_height;
        this.last_zero_range = last_zero_range;
        this.scopeunits = scopeunits;

        ArrayList<Shot> shots = calculate_constant_subtensions(subtensions_mils,
                last_zero_height,
                last_zero_range,
                scopeunits);

        drawShots(shots);
    }

    /**
     * Replaces the shot list, and the sort draws the highest elevation, the topmost mark, first.
     * INDICATION_LINE label stacking pushes each label below the previous one, which matches this
     * top-to-bottom order.
     */
    public void drawShots(ArrayList<Shot> shots) {
        this.shots.clear();
        this.shots.addAll(shots);

        // Sort descending by elevation
        this.shots.sort((e, s) -> Double.compare(s.getElevationMils(), e.getElevationMils()));

        renderShots();
    }

    /**
     * Chooses the label alignment and line style for the whole set, then draws each shot in list
     * order.
     */
    public void renderShots() {

        if (shots.size() < 1) {
            return;
        }

        double sumWindMils = 0;
        double windMilsCount = 0;
        double averageWindMils = 0;

        if (!shots.isEmpty()) {

            // Averages the wind over shots with a defined wind value; NaN winds are skipped, and
            // the average stays 0 when none remain.
            for (Shot shot : shots) {
                if (Double.isNaN(shot.getWind_mils())) {
                    continue;
                }
                sumWindMils += shot.getWind_mils();
                ++windMilsCount;
            }

            if (windMilsCount > 0) {
                averageWindMils = sumWindMils / windMilsCount;
            }
        }

        // With AUTO, labels go right only when the average wind is at least 0.5 mil. Winds 0.3 and
        // 0.9 average 0.6 and select RIGHT; an average of 0.4 or any negative average selects
        // LEFT.
        if (text_alignment_selected == TEXT_ALIGNMENT_AUTO) { // adding calculated alignment
            if (averageWindMils >= 0.5) {
                text_alignment_internal = TEXT_ALIGNMENT_RIGHT; // average wind drift is >= 0.5
            } else if (averageWindMils < 0.0) { // if drift is negative
                text_alignment_internal = TEXT_ALIGNMENT_LEFT;
            } else {
                // if average wind drift is between 0 and 0.5 set left
                text_alignment_internal = TEXT_ALIGNMENT_LEFT;
            }
        } else {
            text_alignment_internal = text_alignment_selected; // setting from parameter
        }

        // Several shots get labels on text lines and no support lines. A single shot gets support
        // lines to the reticle axes, and a text line only when it has text.
        if (shots.size() > 1) {
            enable_support_lines = false;
            enable_text_line = true;
        } else {
            // if only 1 shot
            enable_support_lines = true;
            if (shots.get(0).line_text == null || shots.get(0).line_text.isEmpty()) {
                enable_text_line = false;
            } else {
                enable_text_line = true;
            }
        }


        for (Shot shot : shots) {
            renderShot(shot);
        }
    }

    /**
     * Converts one shot from mils to bitmap pixels. It skips the shot when it falls outside the
     * reticle circle or within 28 px of the last drawn shot; otherwise it draws label, line and
     * marker and records the shot as the last drawn one. Returns the canvas field.
     */
    private Canvas renderShot(Shot shot) {

        PreviousShotInfo previousShotInfo = new PreviousShotInfo();
        previousShotInfo.setText_alignment(text_alignment_internal);

        if (reticleRefreshed != null) {
            reticleRefreshed.onWillRefresh();
        }
        double zoomFactor = base_zoom / current_magnification;


        double elevation = shot.getElevationMils();
        double wind = shot.getWind_mils();
        String line_text = shot.getLineText();

        // Elevation is negated so positive elevation lands above reticle_y, and the dialed
        // elevation then shifts it. With elevation 2, dialed 0.5, 100 px/mil and zoom factor 1,
        // the offset is (-2 - 0.5) * 100 = -250 px from reticle_y.
        double shot_ending_y = -1 * elevation;

        double remove_dialed_from_shot_y = shot_ending_y - dialed_elevation_mils;
        int scaled_end_y;
        int scaled_end_x;

        // calculateSecondFocalPlane scales this copy in place, so the field keeps its unscaled
        // values.
        Double[] subtensions_mils = Arrays.copyOf(this.subtensions_mils, this.subtensions_mils.length);
        if (isScopeSFP) {
            calculateSecondFocalPlane(subtensions_mils);
            // In second-focal-plane mode, pixels per mil shrink as magnification drops below
            // base_zoom. With base 10 at 5x the zoom factor is 2, so 100 px/mil becomes 50.
            zoomFactor = getZoomFactor();
        } else {
            zoomFactor = 1;
        }

        {
            scaled_end_y = (int) (remove_dialed_from_shot_y * (pixels_per_mil / zoomFactor));
        }

        scaled_end_y += reticle_y;
        // Wind moves the shot horizontally from reticle_x at the same scale; 0.4 mil at 100 px/mil
        // lands 40 px to the right.
        scaled_end_x = (int) (wind * (pixels_per_mil / zoomFactor)) + reticle_x;

        // The circle test uses half the canvas width as the center for both axes and as the
        // radius, minus 30 px of padding. A 1000 px canvas accepts points within 470 px of (500,
        // 500).
        int circle_pixels = canvas.getWidth() / 2;
        int center_x = canvas.getWidth() / 2;
        int center_y = canvas.getHeight() / 2;

        final int CIRCLE_PADDING_DIFF = 30;

        if (!isDotInsideCircle(scaled_end_y, scaled_end_x, circle_pixels, CIRCLE_PADDING_DIFF)) {
            return canvas;
        }

        final int SHOT_MARKER_DISTANCE_PX_THRESHOLD = 28;

        // A shot within 28 px of the last drawn shot is skipped entirely, so neither its label nor
        // its line is drawn.
        if(isShotToCloseToPrevious(new PointF(scaled_end_x,scaled_end_y), lastShotDrawPosition, SHOT_MARKER_DISTANCE_PX_THRESHOLD)){
            return canvas;
        }

        PointF center = new PointF(center_x, center_y);

        // center and radius describe the drawable circle passed to the label bounds check.
        float radius = (Math.min(canvas.getWidth(), canvas.getHeight()) / 2) - 10;

        if (enable_text_line) {
            // The text line runs text_line_length_px from the shot toward the label side: right
            // for LEFT alignment, left for RIGHT.
            int scaled_text_end_x = scaled_end_x + text_line_length_px;

            if (text_alignment_internal == TEXT_ALIGNMENT_RIGHT) {
                scaled_text_end_x = scaled_end_x - text_line_length_px;
            }
            //----------------------------------------------------------
            //===============DRAWING TEXT==============
            //----------------------------------------------------------

            // get rect for compare inside circle
            {
                boolean draw_text = line_text != null && !line_text.isEmpty();
                if (draw_text) {
                    try {
                        // If the label does not fit, the exception ends this shot before its
                        // marker is drawn and before it becomes the last drawn shot.
                        canvas = drawTextToBitmap(
                                canvas,
                                1,
                                scaled_end_x,
                                line_text,
                                scaled_text_end_x,
                                scaled_end_y,
                                text_line_color,
                                previousShotInfo,
                                center,
                                radius
                        );
                    } catch (Exception exception) {
                        //DRAWING errors, circle boundaries exception
                        return canvas;
                    }
                }
            }

            //-----------------------------------------------------------
            //=====DRAWING LINE BELOW TEXT (next to a shot============
            //-----------------------------------------------------------
            if (text_collision_check == TEXT_COLLISION_CHECK_ON_LEFT_RIGHT) {
                // In LEFT_RIGHT mode drawTextToBitmap may have switched this label's side; when
                // the recorded side is RIGHT, the line end follows it.
                if (previousShotInfo.text_alignment == TEXT_ALIGNMENT_RIGHT) { //for right
                    scaled_text_end_x = scaled_end_x - text_line_length_px;
                }
            }
            // ----- SHOT POINT DRAWING
            {
                // With a text line, the marker and any support lines are drawn here, after the
                // label is placed, so a rejected label also suppresses the marker.
                canvas = drawShotToBitmap(canvas, 1, scaled_end_x, scaled_end_y);

                if (enable_support_lines) {
                    canvas = drawHorizontalLineToBitmap(canvas, 1, scaled_end_x, scaled_end_y, reticle_x);
                    canvas = drawVerticalLineToBitmap(canvas, 1, scaled_end_x, scaled_end_y, reticle_y);
                }

                //----------------------------------------------------------
                //  =================DRAWING LINE ON TEXT AND SHOT
                //----------------------------------------------------------

                if (lastShotDrawPosition != null && text_collision_check == TEXT_COLLISION_CHECK_ON_INDICATION_LINE) {
                    // three segments: along the shot row, diagonally to the text row, then along the text row
                    int text_line_length_with_dashes = Math.abs(scaled_end_x - scaled_text_end_x);
                    // Each segment covers a third of the horizontal span. A shot at x 300 with a
                    // 210 px LEFT line ends at 510, so the segments run 300 to 370 along the shot
                    // row, 370 to 440 diagonally to the label row (the textY from
                    // drawTextToBitmap), and 440 to 510 along that row. The first drawn shot gets
                    // a straight line instead.
                    int dashed_line_offset = text_line_length_with_dashes / 3;
                    int end_line_x = scaled_end_x;

                    if (text_alignment_internal == TEXT_ALIGNMENT_RIGHT) {
                        end_line_x = end_line_x - dashed_line_offset;
                    } else {
                        end_line_x = end_line_x + dashed_line_offset;
                    }

                    int start_line_x = scaled_end_x;
                    int start_line_y = scaled_end_y;
                    int end_line_y = scaled_end_y;
                    int start_line_x2 = end_line_x;
                    int start_line_y2 = scaled_end_y;
                    int end_line_x2 = (text_alignment_internal == TEXT_ALIGNMENT_RIGHT) ? start_line_x2 - dashed_line_offset : start_line_x2 + dashed_line_offset;
                    int end_line_y2 = (int) previousShotInfo.textY;
                    int start_line_x3 = end_line_x2;
                    int start_line_y3 = (int) previousShotInfo.textY;
                    int end_line_x3 = (text_alignment_internal == TEXT_ALIGNMENT_RIGHT) ? end_line_x2 - dashed_line_offset : end_line_x2 + dashed_line_offset;
                    int end_line_y3 = (int) previousShotInfo.textY;

                    canvas = drawTextLineToBitmap(
                            canvas,
                            1,
                            start_line_x,
                            start_line_y,
                            end_line_x,
                            end_line_y);
                    canvas = drawTextLineToBitmap(
                            canvas,
                            1,
                            start_line_x2,
                            start_line_y2,
                            end_line_x2,
                            end_line_y2);

                    canvas = drawTextLineToBitmap(
                            canvas,
                            1,
                            start_line_x3,
                            start_line_y3,
                            end_line_x3,
                            end_line_y3);
                } else {
                    // A straight line at shot height from the marker to the text end.
                    canvas = drawTextLineToBitmap(
                            canvas,
                            1,
                            scaled_end_x,
                            scaled_end_y,
                            scaled_text_end_x,
                            scaled_end_y);
                }
            }
        } else if (line_text != null && !line_text.isEmpty()) {
            // Without a text line, a non-empty label is still drawn at the shot itself, and a
            // failure again skips the shot.
            try {
                canvas = drawTextToBitmap(
                        canvas,
                        1,
                        scaled_end_x,
                        line_text,
                        scaled_end_x,
                        scaled_end_y,
                        text_line_color,
                        previousShotInfo,
                        center,
                        radius
                );
            } catch (Exception exception) {
                //DRAWING errors, circle boundaries exception
                return canvas;
            }
        }
        // ----- SHOT POINT DRAWING
        //Draw if no text line; with a text line the shot is drawn together with it
        if (!enable_text_line) {
            canvas = drawShotToBitmap(canvas, 1, scaled_end_x, scaled_end_y);

            if (enable_support_lines) {
                // The support lines form an L: one along the shot's row from reticle_x, one along
                // its column from reticle_y.
                canvas = drawHorizontalLineToBitmap(canvas, 1, scaled_end_x, scaled_end_y, reticle_x);
                canvas = drawVerticalLineToBitmap(canvas, 1, scaled_end_x, scaled_end_y, reticle_y);
            }
        }

        // Reached only for drawn shots; the skips above return after onWillRefresh without this
        // call.
        if (reticleRefreshed != null) reticleRefreshed.onDidRefresh();

        // Recorded after drawing: el_mils keeps the dialed-adjusted offset in mils, and
        // startX/startY feed the next proximity test.
        previousShotInfo.el_mils = remove_dialed_from_shot_y;
        previousShotInfo.wd_mils = wind;
        previousShotInfo.startX = scaled_end_x;
        previousShotInfo.startY = scaled_end_y;
        previousShotInfo.radius = shot_marker_radius_px;

        setPreviousShotDrawPosition(previousShotInfo);

        return canvas;
    }

    /**
     * Euclidean distance test that includes the threshold. A previous shot at (100, 100) and a new
     * one at (120, 115) are 25 px apart, so with 28 the new shot counts as too close. A null for
     * either point means not too close.
     */
    public boolean isShotToCloseToPrevious(PointF newShotPoint, PreviousShotInfo previousShotPoint, float minimalDistance){
        boolean distanceToCloseToPrevious = false;
        if(newShotPoint == null || previousShotPoint == null){
            return false;
        }

        float distanceX = previousShotPoint.startX-newShotPoint.x;
        float distanceY = previousShotPoint.startY-newShotPoint.y;

        float distance = (float)Math.sqrt(distanceX*distanceX+distanceY*distanceY);

        if(distance <= minimalDistance ){
            distanceToCloseToPrevious = true;
        }

        return distanceToCloseToPrevious;
    }

    /**
     * Passes when the text rectangle lies inside the rectangle from the origin to twice the
     * center, which is the whole canvas when the center is its middle, as renderShot passes it.
     */
    private boolean isWithinCircleBoundary(Rect elementRect, PointF center, float radius, float circleBoundaryTolerance) {

        Rect bitmapRect = new Rect(0, 0, (int) (center.x * 2), (int) (center.y * 2));

        boolean isWithinCircle = true;

        if (!bitmapRect.contains(elementRect)) {
            isWithinCircle = false;
        }

        return isWithinCircle;
    }

    private boolean isPointInsideCircle(float x, float y, PointF center, float radius) {
        float squaredX = (x - center.x);
        float squaredY = (y - center.y);

        squaredX *= squaredX;
        squaredY *= squaredY;

        return squaredX + squaredY <= radius * radius;
    }

    private void debugDrawCircleOutline(Canvas canvas, PointF circleCenter, float circleRadius) {
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(8);

        canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, circlePaint);
    }

    // region Calculate and Draw methods

    //calculate shot points based on zoom sector - scaling to target with different zoom+middle line
    ArrayList<Shot> calculate_constant_subtensions(Double[] subtension_amounts,
                                                   double first_subtension_height,
                                                   double first_subtension_distance,
                                                   int scopeunits
    ) {

        // Steps the range by 1 from half the zero range up to 2000, solving the trajectory at each
        // step. The first time the elevation falls below the current mark (negated, minus the
        // dialed elevation) at or past the zero range, the previous step's solution is stored for
        // that mark and the next mark becomes the target. Marks are matched strictly in array
        // order.
        Double[] subtensions = Arrays.copyOf(subtension_amounts, subtension_amounts.length);
        int max_subtensions = subtension_amounts.length;

        // returned solutions
        Solution[] solutions_for_reticle_calculation = new Solution[max_subtensions];

        // Ballistic calculation variables
        Solution current_solution_x = null, previous_solution_x;
        // The int cast binds before the division, so a zero range of 101.5 starts the sweep at 101
        // / 2 = 50.
        int range_start_temp = (int) first_subtension_distance / 2; // Starting calculating range for main while loop
        final int range_step = 1; // Number range += 1 to calculate

        boolean reticle_end_reached = false; //Final range has been found
        int subtension_index = 0;

        //Ballistic calculator for reticle : scale subtensions for 2nd Focal Plane

        if (isScopeSFP) {
            subtensions = calculateSecondFocalPlane(subtensions);
        }

        for (int range_x = range_start_temp; range_x <= 2000 && !reticle_end_reached; range_x += range_step) {
            previous_solution_x = current_solution_x;
            current_solution_x = SolverService.CalculateBallistics(profile, range_x, retEnvironment);

             //Find subtension start range (x@solutions)
            {
                // For a 2 mil mark with 0 dialed, the threshold is -2. If range 412 gives -1.98
                // and 413 gives -2.03, the solution stored is the one for 412, the last range
                // still above the mark. Requiring a previous solution means a crossing on the very
                // first step is not stored.
                if (current_solution_x.elevation < -subtensions[subtension_index] - dialed_elevation_mils  //Subtension solution is...
                        && range_x >= first_subtension_distance                                            // After first range
                        && previous_solution_x != null                                                     // Be sure first solution has valid fields
                ) {
                    solutions_for_reticle_calculation[subtension_index] = previous_solution_x; //Store solution for reticle

                    ++subtension_index;

                    // Ends the loop once every mark is matched; marks not reached by range 2000
                    // produce no shot.
                    reticle_end_reached = subtension_index >= max_subtensions;
                }
            }
        }

        ArrayList<Shot> shots = new ArrayList<>();

        // Only matched entries are used, and a solution whose energy, velocity, elevation and
        // windage are all zero is dropped. The label comes from reticleRefreshed.
        for (int i = 0; i < subtensions.length; ++i) {
            if (i < subtension_index) {
                if (
                        solutions_for_reticle_calculation[i].energy != 0 ||
                                solutions_for_reticle_calculation[i].velocity != 0 ||
                                solutions_for_reticle_calculation[i].elevation != 0 ||
                                solutions_for_reticle_calculation[i].windage != 0
                ) {
                    shots.add(new Shot(
                            solutions_for_reticle_calculation[i].elevation,
                            solutions_for_reticle_calculation[i].windage,
                            reticleRefreshed.getSubtensionText(solutions_for_reticle_calculation[i])));
                }

            }
        }

        return shots;
    }

    private double calcZHDrop(double distance, double height) {

        double holdPoint = distance * 1.047 / 100;
        return Math.abs(height / holdPoint / 3.43775);

    }

    /**
     * @throws Exception throw an exception when occured issues with drawing or shot are out of boundary - shot out of reticle red circle
     */
    public Canvas drawTextToBitmap(
            Canvas canvas,
            float zoomFactor,
            int scaled_end_x,
            String text,
            int scaled_end_text_x,
            int scaled_end_text_y,
            int color,
            PreviousShotInfo previousShotInfo,
            PointF circleCenter,
            float circleRadius) throws Exception {
        // Uses the alignment that renderShots computed.
        return drawTextToBitmap(canvas, zoomFactor, scaled_end_x, text, scaled_end_text_x, scaled_end_text_y, text_alignment_internal, color, previousShotInfo, circleCenter, circleRadius);
    }

    /**
     * @throws Exception throw an exception when occured issues with drawing or shot are out of boundary - shot out of reticle red circle
     */
    public Canvas drawTextToBitmap(
            Canvas canvas,
            float zoomFactor,
            int scaled_end_x,
            String text,
            int scaled_end_text_x,
            int scaled_end_text_y,
            int align,
            int color,
            PreviousShotInfo previousShotInfo,
            PointF circleCenter,
            float circleRadius)
            throws Exception {
        // Places one label and draws it only if it fits. The left edge is the text end times
        // zoomFactor times getTextMargin (1.025), so 510 gives 522.75; for RIGHT it is (end -
        // width) / 1.025, so end 90 and width 60 give about 29.3. Collision handling then moves
        // the label according to text_collision_check.
        try {

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int textSizePX = (int) (canvas.getHeight() * font_size_percent);

            textPaint.setColor(color);
            textPaint.setTextSize(textSizePX);

            if (font != null)
                textPaint.setTypeface(font);

            // The paint setup above runs first, but null or empty text returns without drawing or
            // updating previousShotInfo.
            if (text == null || text.isEmpty()) {
                return canvas;
            }

            float text_x = (float) (scaled_end_text_x * zoomFactor * getTextMargin()); //position X for text most left edge
            if (align == TEXT_ALIGNMENT_RIGHT)
            {
                float textWidth = textPaint.measureText(text);

                {
                    text_x = (float) (((scaled_end_text_x * zoomFactor) - textWidth) / getTextMargin()); // for right allignment
                }
            }

            float text_y = (float) (scaled_end_text_y * zoomFactor);

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            int height = (int) (fontMetrics.bottom - fontMetrics.top);

            //CHECK UP AND DOWN IF COLLISION DETECTED
            if (text_collision_check == TEXT_COLLISION_CHECK_ON_INDICATION_LINE) {
                if (lastShotDrawPosition != null) {
                    float previous_text_y = lastShotDrawPosition.textY;
                    int height_margin = height - 15; // - margin

                    // When a label would overlap the previous one, it is pushed just below it.
                    // With a previous y of 400 and a font height of 56, the margin is 41; a label
                    // at 420 meets 420 - 41 <= 400 and moves to 441. The final y is recorded for
                    // the bent line in renderShot.
                    boolean is_collision = text_y - height_margin <= previous_text_y;

                    if (is_collision) {
                        text_y = previous_text_y + height_margin;
                    }
                }

                if (previousShotInfo != null) {
                    previousShotInfo.setTextY(text_y);
                    previousShotInfo.setText_alignment(align);
                }
            }

            // Detect collision position between texts
            // TEXT_COLLISION_CHECK_ON_LEFT_RIGHT
            if (text_collision_check == TEXT_COLLISION_CHECK_ON_LEFT_RIGHT) {


                // A label on the same side as the previous one and within the margin switches
                // sides and is mirrored about the shot x. The label's y and final side are
                // recorded for the next check.
                boolean detectCollisionAllignment = collisionCheck(text_y, height - 15, align);

                if (detectCollisionAllignment) {

                    if (align == TEXT_ALIGNMENT_RIGHT) {
                        align = TEXT_ALIGNMENT_LEFT; // change alignment to opposite
                    } else align = TEXT_ALIGNMENT_RIGHT;

                    if (align == TEXT_ALIGNMENT_RIGHT) {
                        // Mirroring keeps the label's distance from scaled_end_x on the other
                        // side. Moving right subtracts the width so the text grows away from the
                        // shot; moving left adds an extra 15 px gap.
                        text_x = scaled_end_x - (text_x - scaled_end_x) - textPaint.measureText(text);
                    } else {
                        text_x = scaled_end_x + (scaled_end_x - (text_x + textPaint.measureText(text))) + 15; // collision position for opposite allignment
                    }
                }

                if (previousShotInfo != null) {
                    previousShotInfo.setTextY(scaled_end_text_y);
                    previousShotInfo.setText_alignment(align);
                }
            }

            // The text bounds use the ascent and descent around the baseline text_y.
            Rect text_boundary = new Rect((int) text_x, (int) (text_y + fontMetrics.ascent), (int) (text_x + textPaint.measureText(text)), (int) (text_y + fontMetrics.descent));

            boolean isTextWithinCircle = isWithinCircleBoundary(text_boundary, circleCenter, circleRadius, 0);

            if (!isTextWithinCircle) {
                // Any exception here, this one included, is rethrown below as a plain Exception,
                // which renderShot catches to skip the shot.
                throw new IllegalMonitorStateException("Error while drawing text");
            }

            // Draw finalPosition
            canvas.drawText(text, text_x, text_y, textPaint);

        } catch (Exception exception) {
            throw new Exception("Error while drawing text");
        }

        return canvas;
    }

    private void drawDebugCircleBoundaryWithTolerance(Canvas canvas, PointF circleCenter, float circleRadius, float tolerance) {
        Paint boundaryPaint = new Paint();
        boundaryPaint.setColor(Color.BLUE);
        boundaryPaint.setStyle(Paint.Style.STROKE);
        boundaryPaint.setStrokeWidth(3);

        canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, boundaryPaint);

        boundaryPaint.setColor(Color.RED);
        canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius + tolerance, boundaryPaint);
    }

    private void drawDebug4CornerDots(Canvas canvas, float leftX, float topY, float width, float height, Paint tempPaint) {

        Paint cursorPaint = new Paint(tempPaint);
        cursorPaint.setColor(Color.GREEN);
        cursorPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(leftX, topY, 5, cursorPaint);

        float rightX = leftX + width;
        cursorPaint = new Paint(tempPaint);
        cursorPaint.setColor(Color.BLUE);
        cursorPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(rightX, topY, 5, cursorPaint);

        float bottomY = topY - height;
        cursorPaint = new Paint(tempPaint);
        cursorPaint.setColor(Color.YELLOW);
        cursorPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(leftX, bottomY, 5, cursorPaint);

        cursorPaint = new Paint(tempPaint);
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(rightX, bottomY, 5, cursorPaint);
    }

    /**
     * Draws a segment between two points scaled by zoomFactor, with a subtension-width stroke and
     * a marker circle at the start point. Returns null if drawing throws.
     */
    public Canvas drawLineToBitmap(Canvas canvas, float zoomFactor, int cross_x, int cross_y, int lookup_mil_x, int lookup_mil_y, int lineColor) {
        Canvas c = null;
        try {
            c = canvas;

            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            tempPaint.setColor(lineColor);
            tempPaint.setStrokeWidth(subtension_line_width * zoomFactor);

            float startX = (cross_x) * zoomFactor;
            float startY = (cross_y) * zoomFactor;
            float endX = (lookup_mil_x) * zoomFactor;
            float endY = (lookup_mil_y) * zoomFactor;
            float markerRadius = subtension_marker_radius_px * zoomFactor;

            c.drawLine(startX, startY, endX, endY, tempPaint);
            c.drawCircle(startX, startY, markerRadius, tempPaint);

            return c;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws a label connector in the text-line color and width. Its points are scaled by
     * zoomFactor, which renderShot always passes as 1.
     */
    public Canvas drawTextLineToBitmap(Canvas canvas, float zoomFactor, int start_x, int start_y, int end_x, int end_y) {
        Canvas c = null;
        try {
            c = canvas;

            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            tempPaint.setColor(text_line_color);
            tempPaint.setStrokeWidth(text_line_width * zoomFactor);

            float startX = (start_x) * zoomFactor;
            float startY = (start_y) * zoomFactor;
            float endX = (end_x) * zoomFactor;
            float endY = (end_y) * zoomFactor;

            c.drawLine(startX, startY, endX, endY, tempPaint);

            return c;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Draws the horizontal support line on the shot's row, from lookup_mil_x (reticle_x in
     * renderShot) to the shot x.
     */
    public Canvas drawHorizontalLineToBitmap(Canvas canvas, float zoomFactor, int cross_x, int cross_y, int lookup_mil_x) {
        // end y = start y

        float startY = cross_y * zoomFactor;

        Canvas c = canvas;

        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        tempPaint.setColor(support_lines_color);
        tempPaint.setStrokeWidth(support_lines_width * zoomFactor);

        float startX = (lookup_mil_x) * zoomFactor;
        float endX = (cross_x) * zoomFactor;

        c.drawLine(startX, startY, endX, startY, tempPaint);

        return c;
    }

    /**
     * The vertical counterpart runs along the shot's column from lookup_mil_y (reticle_y) to the
     * shot y.
     */
    public Canvas drawVerticalLineToBitmap(Canvas canvas, float zoomFactor, int cross_x, int cross_y, int lookup_mil_y) {
        // end x = start x

        float startX = cross_x * zoomFactor;

        Canvas c = canvas;

        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        tempPaint.setColor(support_lines_color);
        tempPaint.setStrokeWidth(support_lines_width * zoomFactor);

        float startY = (lookup_mil_y) * zoomFactor;
        float endY = (cross_y) * zoomFactor;

        c.drawLine(startX, startY, startX, endY, tempPaint);

        return c;
    }

    /**
     * Draws the shot marker as a filled circle of shot_marker_radius_px, since a new Paint
     * defaults to fill style.
     */
    public Canvas drawShotToBitmap(Canvas canvas, float zoomFactor, int x, int y) {
        Canvas c = null;
        try {
            c = canvas;
            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            tempPaint.setColor(shot_marker_color);
            tempPaint.setStrokeWidth(shot_marker_radius_px * zoomFactor);

            c.drawCircle(x * zoomFactor, y * zoomFactor, shot_marker_radius_px * zoomFactor, tempPaint);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return c;
    }

    /**
     * Draws text in a fixed color with a white shadow at a scaled position, 30 px high at zoom
     * factor 1. Returns null if drawing throws.
     */
    public Canvas drawErrorToBitmap(Canvas canvas, float zoomFactor, String text, int x, int y) {
        Canvas c = null;
        try {
            c = canvas;

            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            tempPaint.setColor(Color.parseColor("#F36B27"));
            tempPaint.setTextSize((int) (30 * zoomFactor));
            tempPaint.setShadowLayer(10, 0, 0, Color.WHITE);

            c.drawText(text, x * zoomFactor, y * zoomFactor, tempPaint);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return c;
    }

    // endregion

    // region SFP Methods
    private Double getZoomFactor() {
        // Ratio that maps mark sizes at base_zoom to the current magnification; it is 1 when the
        // two are equal.
        return base_zoom / current_magnification;
    }

    /**
     * Scales each entry in place by base_zoom / current_magnification and returns the same array;
     * base 10 at 20x turns a 2 mil mark into 1. Callers pass copies, so subtensions_mils stays
     * unscaled.
     */
    private Double[] calculateSecondFocalPlane(Double[] subtensionsToCalculate) {
        { // Calculate subtensions
            double second_focal_plane_multiplier =
                    base_zoom / current_magnification;

            for (int i = 0; i < subtensionsToCalculate.length; ++i) {
                subtensionsToCalculate[i] *= second_focal_plane_multiplier;
            }
        }

        return subtensionsToCalculate;
    }

    private double calculateSecondFocalPlane(double subtension) {
        { // Calculate subtensions
            double second_focal_plane_multiplier =
                    base_zoom / current_magnification;

            subtension *= second_focal_plane_multiplier;
        }
        return subtension;
    }
    // endregion

    // region Setters
    public void setEnableTextLine(boolean enable_text_line) {
        this.enable_text_line = enable_text_line;
    }

    public void setTextLineColor(int text_line_color) {
        this.text_line_color = text_line_color;
    }

    public void setTextLineWidth(int text_line_width) {
        this.text_line_width = text_line_width;
    }

    public void setTextLineLengthPx(int text_line_length_px) {
        this.text_line_length_px = text_line_length_px;
    }

    public void setEnableSupportLines(boolean enable_support_lines) {
        this.enable_support_lines = enable_support_lines;
    }

    public void setSupportLinesColor(int support_lines_color) {
        this.support_lines_color = support_lines_color;
    }

    public void setSupportLinesWidth(int support_lines_width) {
        this.support_lines_width = support_lines_width;
    }

    public void setSubtensionLineLengthPx(int subtension_line_length_px) {
        this.subtension_line_length_px = subtension_line_length_px;
    }

    public void setSubtensionLineColor(int subtension_line_color) {
        this.subtension_line_color = subtension_line_color;
    }

    public void setSubtensionLineWidth(int subtension_line_width) {
        this.subtension_line_width = subtension_line_width;
    }

    /**
     * Inverse of updateSeekBar: progress is (magnification - min_zoom) * 2, so min 4 and 10x give
     * 12, which updateSeekBar turns back into 4 + 6 = 10. Also drops the stored pinch matrix, so
     * the next pinch change uses a plain setScale.
     */
    public void setCurrentMagnification(double currentMagnification, boolean isScopeSFP) {
        // reset pinch zoom;
        pinchZoomMatrix = null;

        this.isScopeSFP = isScopeSFP;
        double min_maxDiff = min_zoom * 2;

        int progress = (int) ((currentMagnification - min_maxDiff / 2) * 2);
        updateSeekBar(progress);
        setZoomBarProgress(progress);
    }

    public void setPinchToZoom(double pinchScaleValue) {
        setPinchToZoom(pinchScaleValue, true);
    }

    /**
     * Clamps the scale to 1..4, mirrors it onto the slider in first-focal-plane mode, and applies
     * it to the image only when scaleImageView is true.
     */
    public void setPinchToZoom(double pinchScaleValue, boolean scaleImageView) {

        if (pinchScaleValue < 1.f)
            pinchScaleValue = 1.f;

        if (pinchScaleValue > 4.f)
            pinchScaleValue = 4.f;

        int seekBarPinchZoom = pinchScaleToSeekBar(pinchScaleValue);

        if (!isScopeSFP) {
            // When the image itself reported the scale, the slider listener is detached during
            // setProgress so the change does not come back as another image rescale.
            if (!scaleImageView) zoomSlider.setOnSeekBarChangeListener(null);
            zoomSlider.setProgress(seekBarPinchZoom);
            if (!scaleImageView) zoomSlider.setOnSeekBarChangeListener(firstFocalPlaneZoomListener);
            updateSeekBar(zoomSlider.getProgress());
        }

        if (scaleImageView) {
            float pinchZoom = (float) pinchScaleValue;

            if (pinchZoomMatrix != null) {
                float[] valueMatrix = new float[9];
                pinchZoomMatrix.getValues(valueMatrix);
                float scale = valueMatrix[Matrix.MSCALE_X];

                float x = imageView.getWidth() / 2;
                float y = imageView.getHeight() / 2;

                // Builds a matrix that keeps the stored focus point at the view center. Width
                // 1000, focus x 300 and scale 2 give a translation of 500 - 600 = -100, so that
                // point maps to 300 * 2 - 100 = 500.
                float postX = x - (pinchFocusX * pinchZoom);
                float postY = y - (pinchFocusY * pinchZoom);

                pinchZoomMatrix.setScale(pinchZoom, pinchZoom);
                pinchZoomMatrix.postTranslate(postX, postY);
                imageView.setDisplayMatrix(pinchZoomMatrix);
            } else {
                imageView.setScale(pinchZoom, false);
            }
        }
    }

    /**
     * Linear map from scale to progress, (scale - 1) * 200 / 3 rounded; scale 2.5 gives 100 and
     * scale 4 gives 200.
     */
    private int pinchScaleToSeekBar(double pinchScaleValue) {
        return (int) Math.round((pinchScaleValue - pinchScaleMin) * ((double) (zoomBarPinchMax - zoomBarPinchMin) / (pinchScaleMax - pinchScaleMin)) + zoomBarPinchMin);
    }

    /**
     * Inverse map at 0.015 scale per step (3 / 200); progress 100 gives 2.5.
     */
    private double seekBarToPinchScale(int seekbar_progress) {
        double pinchZoom = ((seekbar_progress + zoomBarPinchMin) * 0.015) + pinchScaleMin;

        return pinchZoom;
    }

    /**
     * Starts at the minimum; reset sets it to 0.
     */
    private double dialed_elevation_mils = -5;
    public final static double MIN_DIALED_ELEVATION_MILS = -5;
    /**
     * Inclusive range, in mils, accepted for typed dialed elevation.
     */
    public final static double MAX_DIALED_ELEVATION_MILS = 150;

    /**
     * Validates and stores the dialed elevation, then redraws as updateMagnification does.
     * Unreadable input (null) or a value outside -5..150 fires the matching error callback, passes
     * the minimum to FieldFormatter.Update for the field and uses it, so typing 200 reports 200
     * and applies -5.
     */
    private void updateDialedElevation(Double dialedValue) {
        if (dialedValue == null) {
            showDialedElevationInputError();
            if (dialedElevationChanged != null) dialedElevationChanged.onDialedElevationInputError();

            dialedValue = MIN_DIALED_ELEVATION_MILS;

            FieldFormatter.Update(et_dialed_elevation, dialedValue, 33, "%.2f");
        } else if (dialedValue < MIN_DIALED_ELEVATION_MILS || dialedValue > MAX_DIALED_ELEVATION_MILS) {
            showDialedElevationInputError();
            if (dialedElevationChanged != null) dialedElevationChanged.onDialedElevationInputError(dialedValue);

            dialedValue = MIN_DIALED_ELEVATION_MILS;

            FieldFormatter.Update(et_dialed_elevation, dialedValue, 33, "%.2f");
        }

        dialed_elevation_mils = dialedValue;

        boolean redraw = draw_subtensions;

        clear(isScopeSFP);

        draw_subtensions = redraw;

        // Dialed elevation enters the sweep thresholds, so subtension shots are recomputed rather
        // than shifted.
        if (draw_subtensions)
            shots = calculate_constant_subtensions(subtensions_mils, last_zero_height, last_zero_range, scopeunits);

        if (!shots.isEmpty()) renderShots();

        if (dialedElevationChanged != null) {
            dialedElevationChanged.onDialedElevationChanged(dialed_elevation_mils);
        }
    }

    private void showDialedElevationInputError() {
    }

    /**
     * In first-focal-plane mode the slider carries pinch progress, so magnification progress comes
     * from the stored value.
     */
    private double getZoomBarProgress() {
        if (isScopeSFP) {
            return zoomSlider.getProgress();
        } else
            return zoomBarProgress;
    }

    /**
     * Only second-focal-plane mode resizes the slider; in the other mode its max stays 200 for
     * pinch zoom.
     */
    private void setZoomBarMax(int max) {
        if (isScopeSFP) {
            zoomSlider.setMax(max);
        }
    }

    /**
     * Always stores the progress; only second-focal-plane mode also pushes it onto the slider and
     * refreshes the label.
     */
    private void setZoomBarProgress(int progress) {
        zoomBarProgress = progress;
        if (isScopeSFP) {
            zoomSlider.setProgress(progress);
            updateSeekBar(zoomSlider.getProgress());
        }
    }

    public double getDialedElevationMils() {
        return dialed_elevation_mils;
    }

    public void setShotMarkerColor(int shot_marker_color) {
        this.shot_marker_color = shot_marker_color;
    }

    public void setTextAlign(int text_alignment) {
        this.text_alignment_selected = text_alignment;
    }

    public void setShotMarkerRadius(int shot_marker_radius_px) {
        this.shot_marker_radius_px = shot_marker_radius_px;
    }

    public void setSubtensionMarkerRadius(int subtension_marker_radius_px) {
        this.subtension_marker_radius_px = subtension_marker_radius_px;
    }

    /**
     * Horizontal factor applied to the label x: 1 + 0.05 * 0.5 = 1.025.
     */
    private double getTextMargin() {
        return 1d + (text_horizontal_margin_percent * .5d);
    }

    /**
     * Empties the shot list and forgets the last drawn shot without clearing the bitmap. The next
     * redraw has nothing to render unless subtensions are recomputed.
     */
    public void clearShots() {
        this.shots.clear();
        clearLastShotDrawPosition();
    }

    public void setMagnificationTextColor(int magnification_text_color) {
        this.magnification_text_color = magnification_text_color;
    }

    public void setDialedElTextColor(int dialed_el_text_color) {
        this.dialed_el_text_color = dialed_el_text_color;
    }

    //endregion

    public Matrix getCurrentPinchAndZoom() {
        // Returns null until clear has created a bitmap; otherwise a new matrix filled with the
        // PhotoView support matrix, which holds the user's zoom and pan.
        if (bitmap == null) return null;

        Matrix matrixZoomPinch = new Matrix();

        imageView.getSuppMatrix(matrixZoomPinch);

        float[] valueMatrix = new float[9];
        matrixZoomPinch.getValues(valueMatrix);

        return matrixZoomPinch;
    }

    public void setCurrentPinchAndZoom(Matrix matrix) {
        if (matrix ==  null) return;

        getImageView().setSuppMatrix(matrix);
    }

    /**
     * Cancels and forgets any pending delayed apply. A task already posted to the UI thread then
     * finds a different timer and does nothing.
     */
    private void cancelDialedElevationInputTimer() {
        if (dialedElevationInputTimer != null) {
            try {
                dialedElevationInputTimer.cancel();
            } catch (Exception exception) {

            }
            dialedElevationInputTimer = null;
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View mainView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = mainView;
        //And hide the keyboard
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public PhotoView getImageView() {
        return imageView;
    }

    /**
     * Immutable shot holding elevation and wind offsets in mils and an optional label; renderShot
     * converts them to pixels.
     */
    public static class Shot {
        // region Fields
        /*
         *       Measurement in MILS(or MRAD) y-axis (elevation) value for shot
         */
        private final double elevation_mils;

        /*
         *      Measurement in MILS(or MRAD) x-axis (wind) value for shot from left(-) to right(+) side of target
         */
        private final double wind_mils;

        //String line under shot
        private final String line_text;
        // endregion

        public Shot(double elevation_mils, double wind_mils, String line_text) {
            this.elevation_mils = elevation_mils;
            this.wind_mils = wind_mils;
            this.line_text = line_text;
        }

        public double getElevationMils() {
            return elevation_mils;
        }

        public double getWind_mils() {
            return wind_mils;
        }

        public String getLineText() {
            return line_text;
        }
    }

    /**
     * Snapshot of the last drawn shot: pixel position, marker radius, offsets in mils, and the
     * label's y and side used by the collision checks.
     */
    class PreviousShotInfo {
        public double el_mils, wd_mils;
        public float textY;
        public int text_alignment;
        public int radius;
        public int startX, startY;

        public void setTextY(float textY) {
            this.textY = textY;
        }

        public void setText_alignment(int text_alignment) {
            this.text_alignment = text_alignment;
        }
    }

    /**
     * Called after updateMagnification finishes redrawing, with the new magnification.
     */
    public interface MagnificationChanged {
        void onMagnificationChanged(double magnification);
    }

    /**
     * The error overloads tell an out-of-range value, reported with that value, apart from input
     * that could not be read, reported without one. Both are followed by applying the minimum and
     * calling onDialedElevationChanged.
     */
    public interface DialedElevationChanged {
        void onDialedElevationChanged(double dialed);

        void onDialedElevationInputError(double dialed);

        void onDialedElevationInputError();
    }

    /**
     * True when the point lies within center - padding of (center, center), boundary included;
     * center serves as both coordinate and radius.
     */
    private boolean isDotInsideCircle(int dotY, int dotX, int center, int circlePadding) {
        double distance = Math.sqrt(Math.pow(dotY - center, 2) + Math.pow(dotX - center, 2));
        boolean outside_circle = distance > (center - circlePadding);

        if (outside_circle) return false;
        else return true;
    }

    /**
     * A collision needs both conditions: the previous label lies within height_margin vertically
     * and on the same side. Returns false when no shot has been drawn yet.
     */
    private boolean collisionCheck(float text_y, int height_margin, int alignment) {
        boolean collision_y = false, collision_allignment = false;

        //detect same allignment
        if (lastShotDrawPosition != null) {
            float last_text_y = lastShotDrawPosition.textY;
            int last_text_allignment_diff = lastShotDrawPosition.text_alignment;


            collision_y = Math.abs(last_text_y - text_y) < height_margin;

            collision_allignment = last_text_allignment_diff == alignment;
        }

        return collision_y && collision_allignment;
    }

    private void setPreviousShotDrawPosition(PreviousShotInfo lastShotDrawPosition) {
        this.lastShotDrawPosition = lastShotDrawPosition;
    }

    private void clearLastShotDrawPosition() {
        this.lastShotDrawPosition = null;
    }

    public void setFont(Typeface font) {
        this.font = font;
    }

    /**
     * Only sets the mode; the slider listener changes on the next clear.
     */
    public void setScopeSFP(boolean scopeSFP) {
        this.isScopeSFP = scopeSFP;
    }

    /**
     * text_alignment_internal only ever holds LEFT or RIGHT; renderShots resolves AUTO into one of
     * them.
     */
    public final static int TEXT_ALIGNMENT_AUTO = 2;
    public final static int TEXT_ALIGNMENT_RIGHT = 1;
    public final static int TEXT_ALIGNMENT_LEFT = 0;

    public int getText_collision_check() {
        return text_collision_check;
    }

    public void setText_collision_check(int text_collision_check) {
        this.text_collision_check = text_collision_check;
    }

    /**
     * onWillRefresh and onDidRefresh bracket each drawn shot, and getSubtensionText supplies the
     * label for each matched subtension.
     */
    public interface ReticleRefresh {
        void onWillRefresh();

        void onDidRefresh();

        String getSubtensionText(Solution solution);
    }
}
