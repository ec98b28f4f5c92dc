package com.belnonex.cooljitsu.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.List;

/**
 * This class is handling the opmode dialog fragment.
 */
public class OpmodeDialogFragment extends DialogFragment implements View.OnClickListener {


    /**
     * Set through newInstance or the setter, or in onCreate to the current AC when the system
     * rebuilt the dialog. buildLayout dereferences it.
     */
    private FujitsuDevice fujitsuDevice;
    /**
     * Op mode codes reported by the device. getOpModeView maps them as 2 auto, 3 cool, 4 dry, 5
     * fan and 6 heat.
     */
    private List<Integer> mOpModesAvailable;
    private View.OnClickListener listener;

    View autoView;
    View coolView;
    View dryView;
    View heatView;
    View fanView;

    /**
     * Device and listener live only in fields. An instance the system rebuilds with the no-arg
     * constructor takes them from the dashboard under it in onCreate.
     */
    public static OpmodeDialogFragment newInstance(FujitsuDevice device, View.OnClickListener listener) {
        OpmodeDialogFragment frag;
        frag = new OpmodeDialogFragment();
        frag.setOnClickListener(listener);
        frag.setFujitsuDevice(device);
        return frag;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fujitsuDevice == null) {
            fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
            listener = (View.OnClickListener) getFragmentManager().findFragmentById(R.id.shell_content);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the DialogFragment attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.dialogfragment_opmode, container, false);

        // Must run before buildLayout, which hides and repositions the views looked up here.
        initControls(rootView);
        buildLayout();
        // requestFeature must come before the window gets content. Here that has not happened yet,
        // because the dialog receives this view only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    /**
     * RelativeLayout.LayoutParams.removeRule exists only from API 17.
     */
    @TargetApi(17)
    private void buildLayout() {
        mOpModesAvailable = fujitsuDevice.getSupportedOpModes();
        RelativeLayout.LayoutParams params;

        // Each mode missing from the list is set to GONE, so it takes no space in the layout. The
        // list holds Integer, so contains(3) is an equals check on the boxed value.
        if (!mOpModesAvailable.contains(3)) {
            // no cooling modes!! remove Cool layout from the UI
            coolView.setVisibility(View.GONE);
        }
        if (!mOpModesAvailable.contains(4)) {
            // no drying modes to include, remove the drying UI
            dryView.setVisibility(View.GONE);
        }
        if (!mOpModesAvailable.contains(5)) {
            // no fanning modes include, remove the Fan UI
            fanView.setVisibility(View.GONE);
        }
        if (!mOpModesAvailable.contains(6)) {
            // no heating modes include, remove heating UI (tough luck!)
            heatView.setVisibility(View.GONE);
        }
        if (!mOpModesAvailable.contains(2)) {
            // no auto mode include, remove auto UI
            autoView.setVisibility(View.GONE);
        }

        // Because we have removed some opModes from the UI, we need to rearrange.
        if (mOpModesAvailable.size() == 2) {
            // there are only two opModes available, they're supposed to assume the top layout.
            View rightView = getOpModeView(mOpModesAvailable.get(0));
            View leftView = getOpModeView(mOpModesAvailable.get(1));
            // With exactly two entries, the first is pinned top-right and the second top-left.
            // getOpModeView returns null for codes outside 2–6, so both entries must be known
            // codes for this cast and its calls to succeed.
            params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // setMargins takes pixels, not dp.
            params.setMargins(0, 15, 20, 0);

            rightView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(20, 15, 20, 0);

            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            leftView.setLayoutParams(params);
        }
        // With three modes, only the dry view has its right and end alignment cleared. The other
        // two keep their positions from the layout file.
        if (mOpModesAvailable.size() == 3) {
            if (mOpModesAvailable.contains(4)) {
                params = (RelativeLayout.LayoutParams) dryView.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                dryView.setLayoutParams(params);
            }
        }
    }

    private void initControls(View rootView) {
        autoView = rootView.findViewById(R.id.mode_auto);
        autoView.setOnClickListener(this);

        coolView = rootView.findViewById(R.id.mode_cool);
        coolView.setOnClickListener(this);

        dryView = rootView.findViewById(R.id.mode_dry);
        dryView.setOnClickListener(this);

        heatView = rootView.findViewById(R.id.mode_heat);
        heatView.setOnClickListener(this);

        fanView = rootView.findViewById(R.id.mode_fan);
        fanView.setOnClickListener(this);
    }

    /**
     * Gets a op mode view
     *
     * @param opMode op mode
     * @return corresponding view
     */
    public View getOpModeView(int opMode) {
        // Stays null for any code other than 2–6.
        View viewMode = null;
        switch (opMode) {
            case 2: // auto
                viewMode = autoView;
                break;

            case 3: // cool
                viewMode = coolView;
                break;

            case 6: // heat
                viewMode = heatView;
                break;

            case 4: // dry
                viewMode = dryView;
                break;

            case 5: // fan
                viewMode = fanView;
                break;

            default:
                break;
        }
        return viewMode;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is forwarded so the caller can tell the chosen mode by its id. The
        // dialog closes on every click, with or without a listener.
        if (listener != null)
            listener.onClick(v);
        dismiss();
    }
}
