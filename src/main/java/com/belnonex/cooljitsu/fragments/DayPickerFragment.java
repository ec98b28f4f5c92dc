/*
 * Lets the user choose days of the week with one switch per day, numbered 1 (Sunday) to 7
 * (Saturday), and reports the choice when the user navigates up. A caller hands in the starting
 * days and a DayPickerListener through newInstance. onResume copies the days set onto the
 * switches, and each user tap adds or removes one number from that set. The home-as-up handler
 * then turns the set into an int array for onDaysPicked before going back. Taps are refused and
 * undone while the current device is neither online nor in LAN mode.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the checked-change listener for all seven switches, so onCheckedChanged tells them apart
 * by view id.
 */
public class DayPickerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    Switch sundaySwitch;
    Switch mondaySwitch;
    Switch tuesdaySwitch;
    Switch wednesdaySwitch;
    Switch thursdaySwitch;
    Switch fridaySwitch;
    Switch saturdaySwitch;

    /**
     * Device read from the data model in onCreate; it is only used to check connectivity before a
     * toggle is accepted.
     */
    private FujitsuDevice fujitsuDevice;

    private DayPickerListener listener;

    /**
     * Selected day numbers. Being a set, a day added twice is kept once. It outlives the views, so
     * choices made before a pause are put back on the switches by buildLayout on the next resume.
     */
    private Set<Integer> days = new HashSet<>();

    /**
     * Sets listener and days through setters rather than fragment arguments, so both are held only
     * by this instance.
     */
    public static DayPickerFragment newInstance(DayPickerListener listener, int[] days) {
        DayPickerFragment frag = new DayPickerFragment();
        frag.setDayPickerListener(listener);
        frag.setDays(days);
        return frag;
    }

    public void setDayPickerListener(DayPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds to the days already held instead of replacing them, so {2, 4, 2} leaves the set {2, 4}.
     * A null array throws NullPointerException from the loop.
     */
    public void setDays(int[] daysArray) {

        for (int day : daysArray) {
            days.add(day);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day_picker, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.action_days));

        // Init all the switches
        initControls(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on each resume. On up navigation it copies the set into an array sized to the
        // set, in the set's iteration order rather than a guaranteed sorted one, then goes back
        // even when no listener is set.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int[] selectedDays = new int[days.size()];
                    List<Integer> daysList = new ArrayList<>(days);
                    for (int i = 0; i < daysList.size(); i++) {
                        selectedDays[i] = daysList.get(i);
                    }
                    listener.onDaysPicked(selectedDays);
                }
                MainActivity.getInstance().onBackPressed();
            }
        });

        // Runs after the views exist, because onCreateView precedes onResume, and re-syncs every
        // switch from the set.
        buildLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counterpart to the enableHomeAsUp call in onResume, run each time this screen leaves the
        // foreground.
        MainActivity.getInstance().enableDrawer();
    }

    /**
     * Initializes all the controls and sets the checked change handlers.
     */
    private void initControls(View rootView) {
        sundaySwitch = (Switch) rootView.findViewById(R.id.sunday_switch);
        sundaySwitch.setOnCheckedChangeListener(this);

        mondaySwitch = (Switch) rootView.findViewById(R.id.monday_switch);
        mondaySwitch.setOnCheckedChangeListener(this);

        tuesdaySwitch = (Switch) rootView.findViewById(R.id.tuesday_switch);
        tuesdaySwitch.setOnCheckedChangeListener(this);

        wednesdaySwitch = (Switch) rootView.findViewById(R.id.wednesday_switch);
        wednesdaySwitch.setOnCheckedChangeListener(this);

        thursdaySwitch = (Switch) rootView.findViewById(R.id.thursday_switch);
        thursdaySwitch.setOnCheckedChangeListener(this);

        fridaySwitch = (Switch) rootView.findViewById(R.id.friday_switch);
        fridaySwitch.setOnCheckedChangeListener(this);

        saturdaySwitch = (Switch) rootView.findViewById(R.id.saturday_switch);
        saturdaySwitch.setOnCheckedChangeListener(this);

    }

    /**
     * Sets the initial state of the switches, based on the selected days.
     * Days are numbered from 1 (Sunday) to 7 (Saturday).
     */
    private void buildLayout() {
        // Each setChecked here fires onCheckedChanged, which returns early because the switch is
        // not pressed, so the set is not touched while it is being mirrored.
        if (days.contains(1)) {
            sundaySwitch.setChecked(true);
        } else {
            sundaySwitch.setChecked(false);
        }

        if (days.contains(2)) {
            mondaySwitch.setChecked(true);
        } else {
            mondaySwitch.setChecked(false);
        }

        if (days.contains(3)) {
            tuesdaySwitch.setChecked(true);
        } else {
            tuesdaySwitch.setChecked(false);
        }

        if (days.contains(4)) {
            wednesdaySwitch.setChecked(true);
        } else {
            wednesdaySwitch.setChecked(false);
        }

        if (days.contains(5)) {
            thursdaySwitch.setChecked(true);
        } else {
            thursdaySwitch.setChecked(false);
        }

        if (days.contains(6)) {
            fridaySwitch.setChecked(true);
        } else {
            fridaySwitch.setChecked(false);
        }

        if (days.contains(7)) {
            saturdaySwitch.setChecked(true);
        } else {
            saturdaySwitch.setChecked(false);
        }
    }
    /**
     * Flips the switch back to the state it had before the refused tap; it is called from
     * onCheckedChanged after the change has already been applied.
     */
    private void resetChecked(CompoundButton buttonView) {
        buttonView.setChecked(!buttonView.isChecked());
    }

    /**
     * Called when a switch is toggled, to update the set of selected days.
     *
     * @param buttonView The switch that was toggled
     * @param isChecked  true if the new state of the switch is ON
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The layout initialization code also triggers a onCheckedChanged event.
        // We'll ignore it here so that we don't change the selected days
        // unnecessarily.
        if (!buttonView.isPressed()) {
            return;
        }

        // A device counts as reachable if it is online or its LAN mode is active. Only when both
        // fail is the tap refused: the offline dialog is shown and the switch is flipped back,
        // leaving the set unchanged.
        if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
            MainActivity.getInstance().showDeviceOfflineDialog(fujitsuDevice.getDeviceName());
            resetChecked(buttonView);
            return;
        }

        // Ids map to day numbers in the same 1 to 7 order that buildLayout reads them, so a
        // Tuesday tap adds or removes 3.
        if (isChecked) {
            // add to the days selected set of days
            switch (buttonView.getId()) {
                case R.id.sunday_switch:
                    days.add(1);
                    break;
                case R.id.monday_switch:
                    days.add(2);
                    break;
                case R.id.tuesday_switch:
                    days.add(3);
                    break;
                case R.id.wednesday_switch:
                    days.add(4);
                    break;
                case R.id.thursday_switch:
                    days.add(5);
                    break;
                case R.id.friday_switch:
                    days.add(6);
                    break;
                case R.id.saturday_switch:
                    days.add(7);
                    break;
            }
        } else {
            // remove from the days selected set of days
            switch (buttonView.getId()) {
                case R.id.sunday_switch:
                    // Set has no index-based remove, so remove(1) boxes the argument and removes
                    // the value 1, not the element at position 1.
                    days.remove(1);
                    break;
                case R.id.monday_switch:
                    days.remove(2);
                    break;
                case R.id.tuesday_switch:
                    days.remove(3);
                    break;
                case R.id.wednesday_switch:
                    days.remove(4);
                    break;
                case R.id.thursday_switch:
                    days.remove(5);
                    break;
                case R.id.friday_switch:
                    days.remove(6);
                    break;
                case R.id.saturday_switch:
                    days.remove(7);
                    break;
            }
        }
    }

    /**
     * Receives the final day numbers once, when the user navigates up; it is not called on every
     * toggle.
     */
    public interface DayPickerListener {
        void onDaysPicked(int[] days);
    }
}
