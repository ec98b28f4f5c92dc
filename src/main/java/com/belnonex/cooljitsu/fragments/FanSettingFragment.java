/*
 * Shows and changes the fan speed and airflow direction of one air conditioner. onCreate takes the
 * device, reads its fan speeds and airflow position counts, and builds maps from 1-based airflow
 * positions to arrow angles. onCreateView wires either the arrow layout (type A) or the swing
 * toggles and adjust buttons (other types). buildLayout syncs every widget with the device state;
 * it runs on each resume and after every property callback. Changes go out through
 * FanSettingUtils, either directly or through FanSettingsDialogFragment, behind a wait dialog. The
 * callbacks dismiss that wait dialog and rebuild the layout from the device.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FanDirectionContract;
import com.belnonex.cooljitsu.Utils.FanSettingUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.OpStatus;
import com.belnonex.cooljitsu.views.FanSettingsArrow;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Receives its own view clicks and toggle changes, and gets property results back from
 * FanSettingUtils through FanSettingsListener.
 */
public class FanSettingFragment extends Fragment implements FanDirectionContract, View.OnClickListener, CompoundButton.OnCheckedChangeListener, FanSettingUtils.FanSettingsListener {
    private static final String LOG_TAG = "FanSettingFragment";
    private static final String VERTICAL_AIRFLOW_TAG = "verticalAirflowTag";
    private static final String HORIZONTAL_AIRFLOW_TAG = "horizontalAirflowTag";
    private static final String FAN_SPEED_TAG = "fanSpeedTag";

    /**
     * Values of the type B airflow properties: 0 and 1 are the two adjust steps that the adjust
     * buttons alternate between, 2 means swing off and 3 means swing on.
     */
    private static final int TYPE_B_AIRFLOW_MOVE_STEP_0 = 0;
    private static final int TYPE_B_AIRFLOW_MOVE_STEP_1 = 1;
    private static final int TYPE_B_SWING_DISABLED = 2;
    private static final int TYPE_B_SWING_ENABLE = 3;
    /**
     * Returned by getFanSpeedImagePriority to choose between the full, medium and low icons when
     * two or three speeds exist.
     */
    private static final int MAX_PRIORITY_FAN_SPEED = 3;
    private static final int MEDIUM_PRIORITY_FAN_SPEED = 2;
    private static final int LOW_PRIORITY_FAN_SPEED = 1;
    private static float ALPHA_SETTING = 0.5f;
    private static float ALPHA_SETTING_DISABLE = 1.0f;
    /**
     * Horizontal angles run from 220 (named max) up to 320 (named min), an arc of ARC_ANGLE; the
     * type C pair swaps the names. Vertical angles span -50 to 50, also ARC_ANGLE wide.
     */
    public static final Float HORIZONTAL_MAX_ANGLE = 220.0f;
    public static final Float HORIZONTAL_MIN_ANGLE = 320.0f;
    public static final Float HORIZONTAL_MAX_ANGLE_TYPE_C = HORIZONTAL_MIN_ANGLE;
    public static final Float HORIZONTAL_MIN_ANGLE_TYPE_C = HORIZONTAL_MAX_ANGLE;
    public static final Float VERTICAL_MAX_ANGLE = 50.0f;
    public static final Float VERTICAL_MIN_ANGLE = -50.0f;
    public static final Float ARC_ANGLE = 100.0f;

    /**
     * Read from the device in onCreate and re-read for type A in buildLayout. They size the angle
     * maps and decide support: horizontal needs at least 1 position, vertical at least 2.
     */
    int horizontalNumPositions;
    int verticalNumPositions;
    /**
     * The 1-based position keys into verticalFanMap and horizontalFanMap.
     */
    int selectedVerticalAirflow;
    int selectedHorizontalAirflow;
    int selectedFanSpeed;

    FanSettingUtils fanSettingUtils;

    /**
     * Speed codes as getFanSpeedString reads them: 0 quiet, 1 low, 2 medium, 3 high, 4 auto. Auto
     * is present until initFanSpeeds removes it, so size() then counts only fixed speeds.
     */
    List<Integer> mAllFanSpeedsAvailable;

    /**
     * Position number (1..count) to arrow angle. verticalFanMap is built only for type A and stays
     * null otherwise.
     */
    HashMap<Integer, Float> verticalFanMap;
    HashMap<Integer, Float> horizontalFanMap;

    View horizontal_adjustment_layout_typeB;
    View vertical_adjustment_layout_typeB;
    Button adjust_horizontal_typeB;
    Button adjust_vertical_typeB;
    ImageView horizontalSwingImageTypeB;
    ImageView verticalSwingImageTypeB;
    ImageView fanSpeedDrawable;
    ToggleButton swing_horizontal_typeB;
    ToggleButton swing_vertical_typeB;

    View rootView;
    String deviceKey;
    /**
     * The last dialog shown, kept so onFanPropertyUpdated can dismiss it once the device answers.
     */
    FanSettingsDialogFragment dialogFragment;
    FanSettingsArrow horizontalArrow;
    FanSettingsArrow verticalArrow;
    View mHorizontalAirflowLayout;
    View mVerticalAirflowLayout;
    View fanSpeedLayout;
    View selectionLayout;
    ImageView verticalSwingImage;
    ImageView horizontalSwingImage;
    Button btnSave;
    Button btnCancel;
    TextView selectionTitle;
    TextView fanSpeedText;
    TextView horizontal_TextView;
    TextView vertical_TextView;

    /**
     * Labels in speed order, filled in onCreate before initFanSpeeds drops auto, so an Auto label
     * is included when the device lists speed 4.
     */
    ArrayList<String> fanSpinnerArray = new ArrayList<>();

    FujitsuDevice fujitsuDevice;

    /**
     * Recreation through this constructor leaves fujitsuDevice null, and onCreate then takes the
     * current AC.
     */
    public FanSettingFragment() {
        // Required empty public constructor
    }

    /**
     * Takes effect only if called before onCreate, which reads all counts and maps from the device
     * once.
     */
    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }


    /**
     * The device is set here, before onCreate reads it.
     */
    public static FanSettingFragment newInstance(FujitsuDevice fujitsuDevice) {

        FanSettingFragment fanSettingsFragment = new FanSettingFragment();
        fanSettingsFragment.setFujitsuDevice(fujitsuDevice);
        return fanSettingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Recreated instances have no device passed in, so they fall back to the model's current
        // device.
        if (fujitsuDevice == null) {
            fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        }

        // The position counts must be read before the maps are built, because both map builders
        // divide by them and add one entry per position.
        mAllFanSpeedsAvailable = DeviceCapabilitiesUtils.getFanSpeeds(fujitsuDevice.getDeviceCapabilities());
        horizontalNumPositions = fujitsuDevice.getNumHorizontalAirflowPositions();
        verticalNumPositions = fujitsuDevice.getNumVerticalAirflowPositions();
        selectedFanSpeed = fujitsuDevice.getFanSpeed();
        deviceKey = fujitsuDevice.getDeviceKey();
        fanSettingUtils = new FanSettingUtils(fujitsuDevice, this);
        // Only type A uses the vertical arrow. buildLayout reads verticalFanMap only on its type A
        // branch.
        if (fujitsuDevice.isDeviceTypeA()) {
            makeVerticalMap();

        }

        // Built for every type; type C gets the list reversed inside.
        makeHorizontalMap();
        checkAvailableFanSpeeds();
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so the widgets show state that changed while paused; the views
        // exist by now because onCreateView runs first.
        buildLayout();
        // The up arrow does the same as the home menu item: it restores the drawer and goes back.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().enableDrawer();
                MainActivity.getInstance().onBackPressed();
            }
        });
        // From here on, device property callbacks reach onFanPropertyUpdated,
        // onFanDirectionChanged and onFanSpeedChanged.
        fanSettingUtils.startListening(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes enableHomeAsUp, and stops callbacks so no rebuild touches the layout while
        // paused.
        MainActivity.getInstance().enableDrawer();
        fanSettingUtils.stopListening();
    }

    /**
     * Adds one label per supported speed code, in the order quiet, low, medium, high, auto. A
     * device listing no codes leaves the list empty.
     */
    private void checkAvailableFanSpeeds() {
        if (mAllFanSpeedsAvailable.contains(0)) {
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_quiet));
        }
        if (mAllFanSpeedsAvailable.contains(1)) {
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_low));
        }
        if (mAllFanSpeedsAvailable.contains(2)) {
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_medium));
        }
        if (mAllFanSpeedsAvailable.contains(3)) {
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_high));
        }
        if (mAllFanSpeedsAvailable.contains(4)) {
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_auto));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fan_setting, container, false);
        // The action bar title is set each time the view is created, because the activity is
        // shared with other screens.
        MainActivity.getInstance().updateActionBar(MainActivity.getInstance().getResources().getString(R.string.fan_control));
        init();
        return rootView;
    }

    /**
     * Runs from onCreateView, after onCreate has filled mAllFanSpeedsAvailable and the device
     * fields that both layouts rely on.
     */
    private void init() {
        initFanSpeeds();
        if (fujitsuDevice.isDeviceTypeA()) {
            initTypeALayout();
        } else {
            initTypeBLayout();
        }
    }

    /**
     * initCommonLayout must run first: the swing images, type B rows and arrows used below are
     * looked up there.
     */
    private void initTypeBLayout() {
        initCommonLayout();
        swing_horizontal_typeB = (ToggleButton) rootView.findViewById(R.id.horizontal_swing_type_b_btn);
        swing_vertical_typeB = (ToggleButton) rootView.findViewById(R.id.vertical_swing_type_b_btn);
        adjust_horizontal_typeB = (Button) rootView.findViewById(R.id.adjust_horizontal_type_b_btn);
        adjust_vertical_typeB = (Button) rootView.findViewById(R.id.adjust_vertical_type_b_btn);
        swing_horizontal_typeB.setOnClickListener(this);
        swing_vertical_typeB.setOnClickListener(this);
        adjust_horizontal_typeB.setOnClickListener(this);
        adjust_vertical_typeB.setOnClickListener(this);
        // Type B shows swing or fixed images instead of arrows. buildLayout later decides which
        // image of each pair stays visible.
        horizontalSwingImage.setVisibility(View.VISIBLE);
        verticalSwingImage.setVisibility(View.VISIBLE);
        horizontal_adjustment_layout_typeB.setVisibility(View.VISIBLE);
        vertical_adjustment_layout_typeB.setVisibility(View.VISIBLE);
        horizontalArrow.setVisibility(View.INVISIBLE);
        verticalArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Type A drives direction through the arrows, so the type B swing and adjust rows are removed.
     */
    private void initTypeALayout() {
        initCommonLayout();
        horizontal_adjustment_layout_typeB.setVisibility(View.GONE);
        vertical_adjustment_layout_typeB.setVisibility(View.GONE);
    }

    private void initCommonLayout() {
        //Fan speed layout
        fanSpeedLayout = rootView.findViewById(R.id.fan_speed_layout);
        fanSpeedText = (TextView) rootView.findViewById(R.id.fan_speed_selected);

        // Every clickable view sends its clicks to onClick, which dispatches by view id.
        fanSpeedLayout.setOnClickListener(this);
        horizontalSwingImage = (ImageView) rootView.findViewById(R.id.horizontal_swing_image);
        verticalSwingImage = (ImageView) rootView.findViewById(R.id.vertical_swing_image);
        horizontalSwingImageTypeB = (ImageView) rootView.findViewById(R.id.horizontal_swing_image_typeB);
        verticalSwingImageTypeB = (ImageView) rootView.findViewById(R.id.vertical_swing_image_typeB);
        horizontal_adjustment_layout_typeB = rootView.findViewById(R.id.type_b_horizontal_adjustment_layout);
        vertical_adjustment_layout_typeB = rootView.findViewById(R.id.type_b_vertical_adjustment_layout);
        mHorizontalAirflowLayout = rootView.findViewById(R.id.horizontal_swing_airflow_layout);
        mVerticalAirflowLayout = rootView.findViewById(R.id.vertical_airflow_swing_layout);
        selectionLayout = rootView.findViewById(R.id.selectionLayout);
        selectionTitle = (TextView) rootView.findViewById(R.id.selectionTextView);
        // The selection panel starts hidden. Save and cancel hide it again.
        makeSelectionInvisible();
        horizontal_TextView = (TextView) rootView.findViewById(R.id.horizontal_textView);
        vertical_TextView = (TextView) rootView.findViewById(R.id.vertical_textView);
        horizontalArrow = (FanSettingsArrow) rootView.findViewById(R.id.swing_horizontal_image);
        // Gives each arrow view its direction id, 1 for horizontal and 0 for vertical.
        horizontalArrow.directionSelected(1);
        verticalArrow = (FanSettingsArrow) rootView.findViewById(R.id.swing_vertical_image);
        verticalArrow.directionSelected(0);
        btnSave = (Button) rootView.findViewById(R.id.saveBtn);
        btnCancel = (Button) rootView.findViewById(R.id.cancelBtn);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        mHorizontalAirflowLayout.setOnClickListener(this);
        mVerticalAirflowLayout.setOnClickListener(this);
    }

    /**
     * Removing auto here makes setFanSpeedImage count only fixed speeds. For example, codes
     * [1,2,3,4] become [1,2,3], so the three-speed icons are used.
     */
    private void initFanSpeeds() {

        if (mAllFanSpeedsAvailable.contains(4)) {
            // Passes an Integer so the code value 4 is removed; an int would be taken as a list
            // index.
            mAllFanSpeedsAvailable.remove(Integer.valueOf(4));
        }
        fanSpeedDrawable = (ImageView) rootView.findViewById(R.id.fanspeed_main);
    }

    void makeSelectionInvisible() {
        selectionLayout.setVisibility(View.GONE);
        selectionTitle.setVisibility(View.GONE);

    }

    void makeSelectionVisible() {
        selectionLayout.setVisibility(View.VISIBLE);
        selectionTitle.setVisibility(View.VISIBLE);

    }


    /**
     * Rebuilds the widgets from the device. Each airflow axis shows an arrow, swing text or
     * nothing; rows without positions or swing support are hidden; then the fan speed text and
     * icon are set.
     */
    private void buildLayout() {
        final boolean isDeviceTypeA = fujitsuDevice.isDeviceTypeA();

        if (isDeviceTypeA) {
            // Type A counts are refreshed, but the maps built in onCreate are not rebuilt.
            horizontalNumPositions = fujitsuDevice.getNumHorizontalAirflowPositions();
            verticalNumPositions = fujitsuDevice.getNumVerticalAirflowPositions();
            Log.e(LOG_TAG, "Horizontal positions " + horizontalNumPositions);

        } else {
            // For non-type-A devices the toggles and image pairs follow the stored property, where
            // only value 3 counts as swing on.
            final boolean swingHorizontalEnable = fujitsuDevice.getHorizontalAirflowTypeB() == TYPE_B_SWING_ENABLE;
            final boolean swingVerticalEnable = fujitsuDevice.getVerticalAirflowTypeB() == TYPE_B_SWING_ENABLE;
            swing_horizontal_typeB.setChecked(swingHorizontalEnable);
            swing_vertical_typeB.setChecked(swingVerticalEnable);
            if (swingHorizontalEnable) {
                horizontalSwingImage.setVisibility(View.VISIBLE);
                horizontalSwingImageTypeB.setVisibility(View.INVISIBLE);
            } else {
                horizontalSwingImage.setVisibility(View.INVISIBLE);
                horizontalSwingImageTypeB.setVisibility(View.VISIBLE);
            }
            if (swingVerticalEnable) {
                verticalSwingImage.setVisibility(View.VISIBLE);
                verticalSwingImageTypeB.setVisibility(View.INVISIBLE);
            } else {
                verticalSwingImage.setVisibility(View.INVISIBLE);
                verticalSwingImageTypeB.setVisibility(View.VISIBLE);
            }
        }
        selectedFanSpeed = fujitsuDevice.getFanSpeed();
        // The arrow path is used only on type A with at least one position. The arrow is set to
        // the angle of the current position, and the label shows the position number.
        if (horizontalAirflowSupported() && isDeviceTypeA) {
            horizontalArrow.setVisibility(View.VISIBLE);
            horizontalSwingImage.setVisibility(View.INVISIBLE);
            selectedHorizontalAirflow = fujitsuDevice.getCurrentHorizontalAirflowPosition();
            horizontalArrow.angleSelected(horizontalFanMap.get(selectedHorizontalAirflow));
            horizontal_TextView.setText(String.valueOf(selectedHorizontalAirflow));
            mHorizontalAirflowLayout.setOnClickListener(this);
            // An active swing replaces the arrow with the swing image and text.
            if (fujitsuDevice.getHorizontalSwingEnabled()) {
                horizontal_TextView.setText(MainActivity.getInstance().getString(R.string.swing));
                horizontalSwingImage.setVisibility(View.VISIBLE);
                horizontalArrow.setVisibility(View.GONE);
            }
        } else {
            // Without arrow support the label and arrow are hidden and the row stops taking
            // clicks, so no dialog can open.
            horizontalArrow.setVisibility(View.GONE);
            horizontal_TextView.setVisibility(View.GONE);
            mHorizontalAirflowLayout.setOnClickListener(null);
        }

        if (verticalAirflowSupported() && isDeviceTypeA) {
            mVerticalAirflowLayout.setOnClickListener(this);
            verticalArrow.setVisibility(View.VISIBLE);
            verticalSwingImage.setVisibility(View.INVISIBLE);
            selectedVerticalAirflow = fujitsuDevice.getCurrentVerticalAirflowPosition();
            verticalArrow.angleSelected(verticalFanMap.get(selectedVerticalAirflow));
            vertical_TextView.setText(String.valueOf(selectedVerticalAirflow));

            if (fujitsuDevice.getVerticalSwingEnabled()) {
                vertical_TextView.setText(MainActivity.getInstance().getString(R.string.swing));
                verticalArrow.setVisibility(View.GONE);
                verticalSwingImage.setVisibility(View.VISIBLE);
            }
        } else {
            verticalArrow.setVisibility(View.GONE);
            vertical_TextView.setVisibility(View.GONE);
            mVerticalAirflowLayout.setOnClickListener(null);
        }

        // The whole row is hidden only when the device supports neither positions nor swing on
        // that axis.
        if (!horizontalAirflowSupported() && !DeviceCapabilitiesUtils.isHorizontalAirflowSwingSupported(fujitsuDevice.getDeviceCapabilities())) {
            mHorizontalAirflowLayout.setVisibility(View.GONE);
        }
        if (!verticalAirflowSupported() && !DeviceCapabilitiesUtils.isVerticalAirflowSwingSupported(fujitsuDevice.getDeviceCapabilities())) {
            mVerticalAirflowLayout.setVisibility(View.GONE);
        }

        // dry mode (4) and min heat force the auto fan speed
        if (fujitsuDevice.getOpMode() == 4 || fujitsuDevice.getMinHeat()) {
            setFanSpeedAuto();
        } else {
            // The click listener is set again here because setFanSpeedAuto and buildLayout may run
            // repeatedly.
            fanSpeedText.setText(getFanSpeedString(selectedFanSpeed));
            fanSpeedLayout.setOnClickListener(this);
            setFanSpeedImage(selectedFanSpeed);
        }
    }


    /**
     * Centres a view inside its RelativeLayout parent by swapping the right/end alignment for the
     * centre rules. Its layout params must be RelativeLayout.LayoutParams, or the cast throws.
     */
    private void changeSwingLayoutPosition(View swingLayout) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swingLayout.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        swingLayout.setLayoutParams(params);
    }

    /**
     * One horizontal position is enough, because makeHorizontalMap maps a single position to the
     * centre angle, 270.
     */
    private boolean horizontalAirflowSupported() {
        return horizontalNumPositions >= 1;
    }

    /**
     * Vertical needs two positions: the vertical map spreads positions across the arc and has no
     * single-position case.
     */
    private boolean verticalAirflowSupported() {
        return verticalNumPositions >= 2;
    }

    /**
     * Shows auto but keeps the row clickable, so onClick can explain with a toast why the speed
     * can't change in dry or min heat mode.
     */
    private void setFanSpeedAuto() {
        fanSpeedText.setText(getFanSpeedString(4));
        fanSpeedLayout.setOnClickListener(this);
        setFanSpeedImage(4);
    }

    /**
     * Codes outside 0–4 give the literal "unknown" instead of a resource string.
     */
    private String getFanSpeedString(int selectedFanSpeed) {
        final String mySpeed;
        switch (selectedFanSpeed) {
            case 0:
                mySpeed = getResources().getString(R.string.fan_speed_quiet);
                break;
            case 1:
                mySpeed = getResources().getString(R.string.fan_speed_low);
                break;
            case 2:
                mySpeed = getResources().getString(R.string.fan_speed_medium);
                break;
            case 3:
                mySpeed = getResources().getString(R.string.fan_speed_high);
                break;
            case 4:
                mySpeed = getResources().getString(R.string.fan_speed_auto);
                break;
            default:
                mySpeed = "unknown";
        }
        return mySpeed;
    }


    /**
     * Required by FanDirectionContract. Arrow directions are set directly in initCommonLayout, so
     * nothing is done here.
     */
    @Override
    public void directionSelected(int arrowId) {
    }

    @Override
    public void angleSelected(Float angle) {

    }

    /**
     * A click is handled only when the device is online or reachable over LAN. Under central
     * prohibition any click only shows a toast and rebuilds the layout. Otherwise it dispatches by
     * view id.
     */
    @Override
    public void onClick(View v) {


        // LAN mode lets an offline cloud device still be controlled, so only the combination of
        // offline and no LAN blocks the click.
        if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
            MakeToast.makeToastStringResource(R.string.offline);
            return;
        }

        // check operation status
        if (OpStatus.isOpStatusPresent(OpStatus.CENTRAL_PROHIBITION_ALL, fujitsuDevice.getOpStatusBits())) {
            // A ToggleButton flips its checked state before onClick runs, so buildLayout is needed
            // to put the widgets back to the device state.
            MakeToast.makeToastStringResource(R.string.central_prohibition_active);
            buildLayout();
        } else {
            switch (v.getId()) {
                // Swing toggles are refused in min heat mode; the rebuild reverts the toggle's own
                // flip.
                case R.id.horizontal_swing_type_b_btn:
                    if (fujitsuDevice.getMinHeat()) {
                        MakeToast.makeToastStringResource(R.string.invalid_minheat_change);
                        buildLayout();
                    } else {
                        enableHorizontalSwingTypeB();
                    }
                    break;
                case R.id.vertical_swing_type_b_btn:
                    if (fujitsuDevice.getMinHeat()) {
                        MakeToast.makeToastStringResource(R.string.invalid_minheat_change);
                        buildLayout();
                    } else {
                        enableVerticalSwingTypeB();
                    }
                    break;
                // The adjust buttons have no min heat check and go straight to a property write.
                case R.id.adjust_horizontal_type_b_btn:
                    enableAdjustHorizontalAirflowTypeB();
                    break;
                case R.id.adjust_vertical_type_b_btn:
                    enableAdjustVerticalAirflowTypeB();
                    break;
                // A count of zero is refused here as well, as a guard for clicks that reach this
                // handler on a row with no positions.
                case R.id.horizontal_swing_airflow_layout:
                    if (fujitsuDevice.getNumHorizontalAirflowPositions() == 0) {
                        MakeToast.makeToastStringResource(R.string.num_positions_invalid);
                    } else {
                        makeDialog(HORIZONTAL_AIRFLOW_TAG);
                    }
                    break;
                case R.id.vertical_airflow_swing_layout:
                    if (fujitsuDevice.getNumVerticalAirflowPositions() == 0) {
                        MakeToast.makeToastStringResource(R.string.num_positions_invalid);
                    } else {
                        makeDialog(VERTICAL_AIRFLOW_TAG);
                    }
                    break;
                case R.id.fan_speed_layout:
                    // Dry mode (op mode 4) is checked before min heat, so the dry message wins
                    // when both apply.
                    if (fujitsuDevice.getOpMode() == 4) {
                        MakeToast.makeToastStringResource(R.string.invalid_dry_change);
                    } else if (fujitsuDevice.getMinHeat()) {
                        MakeToast.makeToastStringResource(R.string.invalid_minheat_change);
                    } else {
                        makeDialog(FAN_SPEED_TAG);
                    }
                    break;
                case R.id.saveBtn:
                    // Save only hides the panel. Cancel also puts the arrows and fan icon back to
                    // the device values.
                    makeSelectionInvisible();
                    break;
                case R.id.cancelBtn:
                    cancelSpinner();
                    break;
            }
        }
    }


    /**
     * The airflow dialogs get the matching angle map; the fan speed dialog gets null. All three
     * share fanSettingUtils, so their writes report back to this fragment. An unknown option shows
     * nothing.
     */
    private void makeDialog(String option) {
        switch (option) {
            case HORIZONTAL_AIRFLOW_TAG:
                dialogFragment = FanSettingsDialogFragment.newInstance(deviceKey, fanSettingUtils, HORIZONTAL_AIRFLOW_TAG, fujitsuDevice, horizontalFanMap);
                dialogFragment.show(MainActivity.getInstance().getSupportFragmentManager(), "FanSpeed");
                break;
            case VERTICAL_AIRFLOW_TAG:
                dialogFragment = FanSettingsDialogFragment.newInstance(deviceKey, fanSettingUtils, VERTICAL_AIRFLOW_TAG, fujitsuDevice, verticalFanMap);
                dialogFragment.show(MainActivity.getInstance().getSupportFragmentManager(), "FanSpeed");
                break;
            case FAN_SPEED_TAG:
                dialogFragment = FanSettingsDialogFragment.newInstance(deviceKey, fanSettingUtils, FAN_SPEED_TAG, fujitsuDevice, null);
                dialogFragment.show(MainActivity.getInstance().getSupportFragmentManager(), "FanSpeed");
                break;
        }
    }

    /**
     * Restores the arrows and fan icon from the device and hides the selection panel.
     * resetArrowAngle reads both maps, so both must already be built.
     */
    public void cancelSpinner() {
        resetArrowAngle();
        setFanSpeedImage(fujitsuDevice.getFanSpeed());
        makeSelectionInvisible();
    }

    /**
     * Listen to Toggle button events to handle device min heat properties
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //handle if device is in minHeat mode
        if (fujitsuDevice.getMinHeat()) {
            // Min heat forbids changes, so the toggle is flipped back and the user is told why.
            resetChecked(buttonView);
            MakeToast.makeToastStringResource(R.string.invalid_minheat_change);
        }
    }

    /**
     * The listener is detached during setChecked so the revert does not call onCheckedChanged
     * again and undo itself.
     */
    private void resetChecked(CompoundButton buttonView) {
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(!buttonView.isChecked());
        buttonView.setOnCheckedChangeListener(this);
    }

    /**
     * Steps across the arc by ARC_ANGLE/count, then reverses so position 1 is the highest angle.
     * For 4 positions the increment is 25 and the values are -26, -1, 24, 49, giving the map 1→49,
     * 2→24, 3→-1, 4→-26.
     */
    public void makeVerticalMap() {
        ArrayList<Float> verticalArrayList;
        verticalArrayList = new ArrayList<>();
        Float increment = ARC_ANGLE / verticalNumPositions;
        for (Float i = VERTICAL_MIN_ANGLE; i <= VERTICAL_MAX_ANGLE; i++) {
            // Subtracting 1 offsets the loop's i++, so each pass advances by exactly one increment
            // from the previous value.
            i = i + (increment - 1);
            if (i <= VERTICAL_MAX_ANGLE) {
                verticalArrayList.add(i);
            }
        }
        Collections.reverse(verticalArrayList);
        verticalFanMap = new HashMap<>();
        for (int i = 0; i <= verticalNumPositions - 1; i++) {
            verticalFanMap.put(i + 1, verticalArrayList.get(i));
        }
        Log.e(LOG_TAG, String.valueOf(verticalFanMap));
    }

    /**
     * Builds one angle per position between 220 and 320. With 1 position the map is 1→270. With 2
     * it is 220 and 320. Otherwise the values are stepped across the arc by the increment,
     * starting at 220.
     */
    public void makeHorizontalMap() {
        ArrayList<Float> horizontalArrayList;
        Float increment;
        horizontalArrayList = new ArrayList<>();
        increment = ARC_ANGLE / horizontalNumPositions;

        if (horizontalNumPositions % 2 == 1) {
            // An odd count spans half the arc per half of the positions, using integer division.
            // For 3 positions this gives 50/1 = 50, so the values are 220, 270 and 320. For 5 it
            // gives 50/2 = 25, so the values are 220 to 320 in steps of 25.
            increment = (ARC_ANGLE / 2) / (horizontalNumPositions / 2);
        }

        if (horizontalNumPositions == 1) {
            final Float centerPoint = (HORIZONTAL_MAX_ANGLE + HORIZONTAL_MIN_ANGLE) / 2;
            horizontalArrayList.add(centerPoint);
        } else if (horizontalNumPositions == 2) {
            horizontalArrayList.add(HORIZONTAL_MAX_ANGLE);
            horizontalArrayList.add(HORIZONTAL_MIN_ANGLE);
        } else {
            for (Float i = HORIZONTAL_MAX_ANGLE; i <= HORIZONTAL_MIN_ANGLE; i = i + increment) {
                if (i <= HORIZONTAL_MIN_ANGLE) {
                    horizontalArrayList.add(i);
                }
            }
        }

        // Type C runs the same angles in the opposite order. With 4 positions the list is 320,
        // 295, 270, 245, 220, and the first four are mapped.
        if (fujitsuDevice.isDeviceTypeC()) {
            Collections.reverse(horizontalArrayList);
        }

        Log.e(LOG_TAG, "Horizontal array list " + horizontalArrayList);

        horizontalFanMap = new HashMap<>();
        // Only the first count values are mapped. With 4 positions the even increment is 25, which
        // yields five values (220 to 320), and 320 is dropped. A count of 0 yields an empty map.
        for (int i = 0; i <= horizontalNumPositions - 1; i++) {
            horizontalFanMap.put(i + 1, horizontalArrayList.get(i));
        }

        Log.e(LOG_TAG, String.valueOf(horizontalFanMap));

    }

    /**
     * Moves one arrow without touching the device; the flag picks which arrow.
     */
    private void setArrowAngle(Float angle, boolean horizontalSpinnerSelected) {
        if (horizontalSpinnerSelected) {
            horizontalArrow.angleSelected(angle);

        } else {
            verticalArrow.angleSelected(angle);
        }
    }

    /**
     * Reads the device's current positions and looks up their angles.
     */
    private void resetArrowAngle() {
        selectedHorizontalAirflow = fujitsuDevice.getCurrentHorizontalAirflowPosition();
        selectedVerticalAirflow = fujitsuDevice.getCurrentVerticalAirflowPosition();

        horizontalArrow.angleSelected(horizontalFanMap.get(selectedHorizontalAirflow));
        verticalArrow.angleSelected(verticalFanMap.get(selectedVerticalAirflow));

    }

    /**
     * Maps the English label to the speed code; any other text, including a translated label,
     * gives 0.
     */
    private int getFanSpeedPropertyValue(String fanSpeed) {
        int speed = 0;
        switch (fanSpeed) {
            case "Quiet":
                speed = 0;
                break;
            case "Low":
                speed = 1;
                break;
            case "Medium":
                speed = 2;
                break;
            case "High":
                speed = 3;
                break;
            case "Auto":
                speed = 4;
                break;
        }
        return speed;
    }

    /**
     * Auto (4) shows the auto icon. Otherwise the icon set is chosen by how many fixed speeds
     * exist, after initFanSpeeds removed auto. Counts outside 1–4 leave the current image
     * unchanged.
     */
    private void setFanSpeedImage(int fanSpeed) {
        int numberOfSpeeds = mAllFanSpeedsAvailable.size();
        if (fanSpeed == 4) {
            makeAutoVisible();
        } else {
            switch (numberOfSpeeds) {
                case 1:
                    fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_speed_full));
                    break;
                case 2:
                    setTwoFanSpeed(fanSpeed);
                    break;
                case 3:
                    setThreeFanSpeed(fanSpeed);
                    break;
                case 4:
                    setFourFanSpeed(fanSpeed);
                    break;
            }
        }


    }

    /**
     * Only the top and bottom of the two speeds have icons. A code that is neither returns medium
     * priority, and the image is left as it was.
     */
    private void setTwoFanSpeed(int fanSpeed) {
        if (getFanSpeedImagePriority(2, fanSpeed) == MAX_PRIORITY_FAN_SPEED) {
            setTwoFanSpeedFull();
        } else if (getFanSpeedImagePriority(2, fanSpeed) == LOW_PRIORITY_FAN_SPEED) {
            setTwoFanSpeedHalf();
        }
    }

    /**
     * With speeds [1,2,3]: 3 is the max and shows full, 1 is the min and shows low, 2 lies between
     * and shows medium.
     */
    private void setThreeFanSpeed(int fanSpeed) {
        if (getFanSpeedImagePriority(3, fanSpeed) == MAX_PRIORITY_FAN_SPEED) {
            setThreeFanSpeedFull();
        } else if (getFanSpeedImagePriority(3, fanSpeed) == MEDIUM_PRIORITY_FAN_SPEED) {
            setThreeFanSpeedHalf();
        } else if (getFanSpeedImagePriority(3, fanSpeed) == LOW_PRIORITY_FAN_SPEED) {
            setThreeFanSpeedLow();
        }
    }

    /**
     * Four speeds use one icon per code, 0 to 3. Any other code leaves the image unchanged.
     */
    private void setFourFanSpeed(int fanSpeed) {
        switch (fanSpeed) {
            case 0:
                setQuietFourImage();
                break;
            case 1:
                setLowFourImage();
                break;
            case 2:
                setMediumFourImage();
                break;
            case 3:
                setHighFourImage();
                break;
        }
    }

    private void makeAutoVisible() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_fan_auto));
    }

    private void setThreeFanSpeedFull() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_speed_full));
    }

    private void setThreeFanSpeedHalf() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_speed_medium));
    }

    private void setThreeFanSpeedLow() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_speed_one));
    }


    private void setTwoFanSpeedFull() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_two_speed_full));
    }

    private void setTwoFanSpeedHalf() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_two_speed_half));
    }


    private void setHighFourImage() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.fanspeed_four));
    }

    private void setMediumFourImage() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.fanspeed_three));
    }

    private void setLowFourImage() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.fanspeed_two));
    }

    private void setQuietFourImage() {
        fanSpeedDrawable.setImageDrawable(getResources().getDrawable(R.drawable.fanspeed_one));
    }

    /**
     * Ranks the selected speed against the min and max of the available codes. For example, with
     * speeds [0,3] and selected 3 it returns max, and with selected 0 it returns low. Any case not
     * matched falls through to medium.
     */
    private int getFanSpeedImagePriority(int numSpeedsAvailable, int selectedFanSpeed) {

        if (numSpeedsAvailable == 2) {
            if (selectedFanSpeed == Collections.max(mAllFanSpeedsAvailable)) {
                return MAX_PRIORITY_FAN_SPEED;
            } else if (selectedFanSpeed == Collections.min(mAllFanSpeedsAvailable)) {
                return LOW_PRIORITY_FAN_SPEED;
            }
        }
        if (numSpeedsAvailable == 3) {
            if (selectedFanSpeed == Collections.max(mAllFanSpeedsAvailable)) {
                return MAX_PRIORITY_FAN_SPEED;
            } else if (selectedFanSpeed == Collections.min(mAllFanSpeedsAvailable)) {
                return LOW_PRIORITY_FAN_SPEED;
            } else if (selectedFanSpeed > Collections.min(mAllFanSpeedsAvailable) && selectedFanSpeed < Collections.max(mAllFanSpeedsAvailable)) {
                return MEDIUM_PRIORITY_FAN_SPEED;
            }
        }
        return MEDIUM_PRIORITY_FAN_SPEED;
    }


    /**
     * Only shows the wait dialog; onFanPropertyUpdated dismisses it.
     */
    public void makeSpinner() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);

    }


    /**
     * Writes the opposite of the stored swing state (3 becomes 2; anything else becomes 3). It
     * updates the toggle and images at once, and the callback later rebuilds them from the device.
     */
    private void enableHorizontalSwingTypeB() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        if (fujitsuDevice.getHorizontalAirflowTypeB() == TYPE_B_SWING_ENABLE) {
            fanSettingUtils.toggleFanMode("af_horizontal_move_step1", TYPE_B_SWING_DISABLED);
            swing_horizontal_typeB.setChecked(false);
            horizontalSwingImageTypeB.setVisibility(View.VISIBLE);
            horizontalSwingImage.setVisibility(View.INVISIBLE);
        } else {
            swing_horizontal_typeB.setChecked(true);
            fanSettingUtils.toggleFanMode("af_horizontal_move_step1", TYPE_B_SWING_ENABLE);
            horizontalSwingImageTypeB.setVisibility(View.INVISIBLE);
            horizontalSwingImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the horizontal case, for the vertical property.
     */
    private void enableVerticalSwingTypeB() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        if (fujitsuDevice.getVerticalAirflowTypeB() == TYPE_B_SWING_ENABLE) {
            fanSettingUtils.toggleFanMode("af_vertical_move_step1", TYPE_B_SWING_DISABLED);
            swing_vertical_typeB.setChecked(false);
            verticalSwingImageTypeB.setVisibility(View.VISIBLE);
            verticalSwingImage.setVisibility(View.INVISIBLE);
        } else {
            swing_vertical_typeB.setChecked(true);
            fanSettingUtils.toggleFanMode("af_vertical_move_step1", TYPE_B_SWING_ENABLE);
            verticalSwingImageTypeB.setVisibility(View.INVISIBLE);
            verticalSwingImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Alternates the adjust step: 0 and 3 go to step 1, and 1 and 2 go to step 0. So a swinging
     * louvre stops on step 1.
     */
    private void enableAdjustHorizontalAirflowTypeB() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        final int horizontalAirflow = fujitsuDevice.getHorizontalAirflowTypeB();
        switch (horizontalAirflow) {
            case TYPE_B_AIRFLOW_MOVE_STEP_0:
            case TYPE_B_SWING_ENABLE:
                fanSettingUtils.toggleFanMode("af_horizontal_move_step1", TYPE_B_AIRFLOW_MOVE_STEP_1);
                break;
            case TYPE_B_AIRFLOW_MOVE_STEP_1:
            case TYPE_B_SWING_DISABLED:
                fanSettingUtils.toggleFanMode("af_horizontal_move_step1", TYPE_B_AIRFLOW_MOVE_STEP_0);
                break;
        }
    }

    /**
     * Same step cycle as the horizontal adjust, on the vertical property.
     */
    private void enableAdjustVerticalAirflowTypeB() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        final int verticalAirflow = fujitsuDevice.getVerticalAirflowTypeB();
        switch (verticalAirflow) {
            case TYPE_B_AIRFLOW_MOVE_STEP_0:
            case TYPE_B_SWING_ENABLE:
                fanSettingUtils.toggleFanMode("af_vertical_move_step1", TYPE_B_AIRFLOW_MOVE_STEP_1);
                break;
            case TYPE_B_AIRFLOW_MOVE_STEP_1:
            case TYPE_B_SWING_DISABLED:
                fanSettingUtils.toggleFanMode("af_vertical_move_step1", TYPE_B_AIRFLOW_MOVE_STEP_0);
                break;
        }

    }

    /**
     * Home restores the drawer before going back, as the up-arrow listener set in onResume does.
     * Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        switch (item.getItemId()) {

            case android.R.id.home:

                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
                consumed = true;
                break;

            default:

                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;

    }


    /**
     * Runs for every property write. It clears the wait dialog and any open settings dialog, then
     * rebuilds from the device. On failure the device is reported as not responding, and the
     * rebuild drops any change the UI showed in advance.
     */
    @Override
    public void onFanPropertyUpdated(String property, boolean isSuccess) {
        Log.i(LOG_TAG, "onFanPropertyUpdated: dismiss wait dialog");
        MainActivity.getInstance().dismissWaitDialog();
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        if (isSuccess) {
            buildLayout();
        } else {
            Log.e(LOG_TAG, "onFanPropertyUpdated: failed to update property, showing dialog " + property);
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
            buildLayout();
        }
    }

    /**
     * Direction changes pushed from the device redraw the arrows and swing state.
     */
    @Override
    public void onFanDirectionChanged() {
        Log.d(LOG_TAG, "fan direction changed");
        buildLayout();
    }

    /**
     * Speed changes pushed from the device redraw the text and icon.
     */
    @Override
    public void onFanSpeedChanged() {
        Log.d(LOG_TAG, "fan speed changed");
        buildLayout();
    }
}
