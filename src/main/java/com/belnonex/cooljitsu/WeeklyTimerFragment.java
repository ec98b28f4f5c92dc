/*
 * Shows a device's two weekly timers as an expandable list and sends edits, resets and
 * master-switch toggles to the device. onCreate binds the current FujitsuDevice and a TimerUtils
 * that takes this fragment as its ScheduleListener. onResume starts listening and requests the
 * schedule list, and onActiveSchedulesFetched rebuilds the adapter from the returned map. Taps and
 * long presses each pass a RulesEngine check first, and both paths record the chosen group in
 * weeklyTimer, which isStartTimeValid reads when the editor checks a start time. Each wait dialog
 * opened before an asynchronous call is dismissed in that call's callbacks.
 */
package com.belnonex.cooljitsu;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Schedule;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.EditScheduleFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.cooljitsu.model.RulesErrorMessage;
import com.belnonex.cooljitsu.timers.WeeklyTimerAdapter;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.threeten.bp.LocalTime;

/**
 * WeeklyTimerFragment displays the ExpandableListView with 2 weekly timers
 */
public class WeeklyTimerFragment extends Fragment implements TimerUtils
        .ScheduleListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener,
        EditScheduleFragment.EditScheduleListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Rebuilt on every successful fetch; stays null until the first one, which is why the toggle
     * and update handlers check it.
     */
    WeeklyTimerAdapter adapter;
    ArrayList<String> parents = new ArrayList<>();
    /**
     * Rows per timer group, replaced by the map passed to onActiveSchedulesFetched; a row named
     * ADD_SCHEDULE is the "add" entry rather than a real schedule.
     */
    HashMap<TimerUtils.WeeklyTimer, List<Schedule>> children = new HashMap<>();
    private static final String LOG_TAG = "WeeklyTimerFragment";
    public static final String ADD_SCHEDULE = "add_schedule";
    private ExpandableListView listView;
    FujitsuDevice fujitsuDevice;
    TimerUtils timerUtils;
    /**
     * Holds the schedule being opened between the asynchronous action fetch and the push of the
     * editor.
     */
    Schedule onClickSchedule = null;

    /**
     * The group of the last tapped or long-pressed schedule; isStartTimeValid uses it to pick
     * which list to search.
     */
    TimerUtils.WeeklyTimer weeklyTimer;


    public static WeeklyTimerFragment newInstance() {
        WeeklyTimerFragment fragment = new WeeklyTimerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onResume, so timerUtils is already set by the time listening starts
        // and the list is fetched.
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        timerUtils = new TimerUtils(fujitsuDevice, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_weeklytimer, container, false);
        initViews(rootView);
        MainActivity.getInstance().updateActionBar(getString(R.string.menu_timer));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is started here and stopped in onPause, so callbacks arrive only while the
        // fragment is resumed.
        if (timerUtils != null)
            timerUtils.startListening(this);
        fetchActiveSchedules();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timerUtils != null)
            timerUtils.stopListening();
    }

    /**
     * Shows the time zone notice once if needed, then fetches the schedule list
     */
    private void fetchActiveSchedules() {
        // The flag is cleared before the dialog is shown, so the time zone notice appears once.
        // Choosing cancel skips the fetch until the next resume.
        if (MainActivity.showWeeklyTimerPopUp()) {
            MainActivity.updateShowWeekTimerPopUp(false);
            final String alertTitle = getString(R.string.action_timer);
            final String alertMessage = String.format(Locale.getDefault(), "%s\n\n%s\n\n%s", getString(R.string
            .We_changed_the_timer_setting_time_from_the_mobile_device_time_zone_to_the_AC_time_zone),
                    getString(R.string.Please_check_whether_the_screen_display_time_matches_the_AC_operation_time),
                    getString(R.string.If_it_does_not_match_you_can_go_to_the_device_settings_menu_and_update_your_timezone));
            MainActivity.getInstance().showAlertDialog(alertTitle, alertMessage, false, MainActivity
                    .AlertDialogButtons.ok, getString(R.string.ok), getString(R.string.cancel), new MainActivity.showAlertDialogListener() {
                @Override
                public void onPositiveButtonClicked() {
                    MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                    timerUtils.fetchScheduleList();
                }

                @Override
                public void onNegativeButtonClicked() {
                    return;     
                }
            });
        } else {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            timerUtils.fetchScheduleList();
        }
    }


    private void initViews(View rootView) {
        listView = (ExpandableListView) rootView.findViewById(R.id.timer_listview);
    }

    @Override
    public void onTimeZoneSetForDevice(boolean setForDevice) {
    }

    @Override
    public void onScheduleSaved(Schedule schedule) {
    }

    /**
     * Called by the edit screen, which receives this fragment as its EditScheduleListener. Any
     * weeklyTimer other than WEEKLY_TIMER1, including null, selects the second list.
     */
    @Override
    public boolean isStartTimeValid(Schedule scheduleToAdd, int[] daysToSchedule) {
        List<Schedule> children;
        if (weeklyTimer == TimerUtils.WeeklyTimer.WEEKLY_TIMER1) {
            children = this.children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER1);
        } else
            children = this.children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER2);

        for (Schedule currentSchedule : children) {
            // Skips the "add" row and the schedule being edited itself, so saving a schedule at
            // its own time is not counted as a clash.
            if (!currentSchedule.getName().equals(ADD_SCHEDULE)) {
                if (!currentSchedule.getName().equals(scheduleToAdd.getName())) {
                    // Both times are converted using the device time zone, so the comparison is
                    // made in the air conditioner's time rather than the phone's.
                    LocalTime existingSchedule = TimerUtils.getLocalTime(currentSchedule, fujitsuDevice.getDeviceTimeZone());
                    LocalTime newSchedule = TimerUtils.getLocalTime(scheduleToAdd, fujitsuDevice.getDeviceTimeZone());
                    Log.e(LOG_TAG, "Existing schedule " + existingSchedule);
                    Log.e(LOG_TAG, "new Schedule " + newSchedule);
                    if (existingSchedule.equals(newSchedule)) {
                        // The first two characters of each name are compared; schedules with
                        // different prefixes end the scan at once with true, even if later rows
                        // might clash.
                        String existingScheduleTimerStr = currentSchedule.getName().substring(0, 2); //w1 or w2
                        String newScheduleTimerStr = scheduleToAdd.getName().substring(0, 2); //w1 or w2
                        // A clash needs the same prefix, the same time and at least one shared
                        // day. For example, an existing 07:30 schedule on days {2,3} and a new
                        // 07:30 schedule on [3,5] share day 3, so the result is false.
                        if (existingScheduleTimerStr.equals(newScheduleTimerStr)) {
                            Set<Integer> existingScheduleDays = currentSchedule.getDaysOfWeek();
                            for (int day : daysToSchedule) {
                                if (existingScheduleDays.contains(day))
                                    return false;
                            }
                        } else
                            return true;
                    } else
                        Log.e(LOG_TAG, currentSchedule.getName());
                }
            }
        }
        // True when no row in the group had the same time, prefix and a shared day.
        return true;
    }

    @Override
    public void onMasterTimerUpdated(String name, boolean success) {
        // A null view means the fragment's view is already destroyed, so a late callback skips all
        // UI updates.
        if (MainActivity.getInstance() != null && getView() != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!success)
                MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
            if (timerUtils != null)
                timerUtils.dismissWaitDialog();
        }

    }

    @Override
    public void onActiveSchedulesFetched(HashMap<TimerUtils.WeeklyTimer,
            List<Schedule>> schedules, RulesErrorMessage error) {
        Log.e(LOG_TAG, "Active Schedules fetched");
        // The wait dialog is dismissed whether or not the fetch failed.
        MainActivity.getInstance().dismissWaitDialog();
        if (error == null) {
            parents.clear();
            children.clear();

            parents.add(getString(R.string.schedule_1));
            parents.add(getString(R.string.schedule_2));

            // The cleared map is replaced by the fetched one, so the adapter and later click
            // lookups read the same map object.
            children = schedules;
            adapter = new WeeklyTimerAdapter(getActivity(),
                    (LayoutInflater) MainActivity.getInstance().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE), schedules, this);
            listView.setAdapter(adapter);

            listView.setOnChildClickListener(this);
            listView.setOnItemLongClickListener(this);

            // The return inside the loop exits the whole method, so only the first group with its
            // master timer on is expanded. With timer 1 on, only group 0 opens; with only timer 2
            // on, only group 1; with neither on, both open below.
            for (int groupPos = 0; groupPos < adapter.getGroupCount(); groupPos++) {
            /*Since listview by default always collapse the group views.we are manually
            expanding them based on the master switch status
             */
                boolean isGroupOn;
                if (groupPos == 0)
                    isGroupOn = fujitsuDevice.getMasterWeeklyTimer1();
                else
                    isGroupOn = fujitsuDevice.getMasterWeeklyTimer2();

                if (isGroupOn) {  // the timer is on so expand it
                    listView.expandGroup(groupPos);
                    return;
                }  // else skip this and see if the 2nd group is on ... 
            }
            
            //if neither group was on (expanded)... just default to expand both 
            listView.expandGroup(0);
            listView.expandGroup(1);
        } else
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
    }


    /**
     * long click on schedule
     */

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        /**
         * First check if user can proceed or not
         */
        if (fujitsuDevice.isOnline()) {
            // The rule check runs asynchronously; the long press is consumed at once and the reset
            // dialog appears only if no rule error comes back.
            RulesEngine.getInstance().checkRules(fujitsuDevice, "master_timer_on_off_1", null,
                    new RulesEngine.RulesListener() {
                        @Override
                        public void onRulesCheckComplete(RulesErrorMessage rulesErrorMessage) {
                            if (rulesErrorMessage == null) {
                                unregistrationRulesPassed(id);
                            } else {
                                MainActivity.getInstance().showAlertDialog(rulesErrorMessage.getTitle(),
                                        rulesErrorMessage.getMessage(), true);
                            }
                        }
                    });
        } else
            return false;     
        // Returning false when the device is offline leaves the long press unhandled, and no
        // message is shown.
        return true;
    }

    /**
     * Function called after we check for all the rules to enter unregister mode
     *
     * @param id packed position of the long clicked item
     */
    private void unregistrationRulesPassed(long id) {
        // Long presses on group headers are ignored; only child rows can be reset.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView
                .PACKED_POSITION_TYPE_CHILD) {
            final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            final int childPosition = ExpandableListView.getPackedPositionChild(id);

            // Also sets weeklyTimer, so a later start time check searches this group's list.
            weeklyTimer = groupPosition == 0 ? TimerUtils.WeeklyTimer.WEEKLY_TIMER1 : TimerUtils.WeeklyTimer
                    .WEEKLY_TIMER2;

            if (children.get(weeklyTimer) == null) {
                AylaLog.e(LOG_TAG, "Children of " + weeklyTimer + " are null");
                return;
            }

            /**
             * Check if user long pressed on add schedule or Schedule
             */
            final Schedule schedule = children.get(weeklyTimer).get(childPosition);
            // The "add" row has no schedule to remove, so long-pressing it does nothing.
            if (!schedule.getName().equals(ADD_SCHEDULE)) {
                MainActivity.getInstance().showAlertDialog(AgileLinkApplication.getAppContext
                        ().getResources().getString(R.string.delete_schedule_title),
                        AgileLinkApplication.getAppContext().getResources().getString(R
                                .string.delete_schedule_message), true, MainActivity.AlertDialogButtons.both, null, null,
                        new MainActivity.showAlertDialogListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                MainActivity.getInstance().dismissAlertDialog();
                                MainActivity.getInstance().showWaitDialog(R.string.working_title,
                                        R.string.please_wait);
                                // clear the schedule so its slot becomes free again
                                AylaSchedule schedule1 = schedule.getSchedule();
                                // The slot is reset rather than removed: clearing the start date
                                // is what getFreeWeeklyTimerSchedule treats as free, so the slot
                                // can be reused by the next add.
                                schedule1.setStartDate(null);
                                schedule1.setEndDate(null);
                                // All seven days, no end time, zero duration and inactive put the
                                // slot back into a blank state.
                                int[] daysOfWeek = new int[]{1, 2, 3, 4, 5, 6, 7};
                                schedule1.setDaysOfWeek(daysOfWeek);
                                schedule1.setEndTimeEachDay(null);
                                schedule1.setDuration(0);
                                schedule1.setActive(false);
                                fujitsuDevice.getDevice().updateSchedule(schedule1, new Response.Listener<AylaSchedule>() {
                                    @Override
                                    public void onResponse(AylaSchedule response) {
                                        Log.d(LOG_TAG, "deleted schedule " +
                                                response);
                                        // Only after the device confirms the reset is the group's
                                        // master timer turned off and the list refetched.
                                        checkMasterTimers(groupPosition);
                                    }
                                }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error) {
                                        MainActivity.getInstance().dismissWaitDialog();
                                        Log.d(LOG_TAG, "Error while deleting schedule");
                                        String title = getString(R.string.error);
                                        String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R
                                                .string.failed_to_delete_schedule), getString(R.string.consult_owners_manual));
                                        MainActivity.getInstance().showAlertDialog(title, message, true);
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                AylaLog.d(LOG_TAG, "Cancel clicked");
                            }
                        });
            }
        }
    }

    /**
     * Only onMasterTimerUpdated acts. It ignores the success flag, dismisses the wait dialog and
     * refetches, so the list is reloaded even if turning off the master timer failed.
     */
    private void checkMasterTimers(final int groupPosition) {
        timerUtils.turnOffMasterTimerSilently(fujitsuDevice, groupPosition, new
                TimerUtils.ScheduleListener() {
                    @Override
                    public void onTimeZoneSetForDevice(boolean setForDevice) {

                    }

                    @Override
                    public void onMasterTimerUpdated(String name, boolean success) {
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().dismissWaitDialog();
                            fetchActiveSchedules();
                        }
                    }

                    @Override
                    public void onActiveSchedulesFetched(HashMap<TimerUtils.WeeklyTimer,
                            List<Schedule>> schedules, RulesErrorMessage error) {

                    }
                });
    }


    /**
     * clicked on a schedule
     */


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition,
                                long id) {
        // Unlike the long press, a tap is also allowed when only LAN mode is active, and an
        // offline device gets a dialog instead of being silently ignored.
        if (fujitsuDevice.isOnline() || (fujitsuDevice.getDevice().isLanModeActive())) {
            RulesEngine.RulesListener rulesListener = new RulesEngine.RulesListener() {
                @Override
                public void onRulesCheckComplete(RulesErrorMessage rulesErrorMessage) {
                    if (rulesErrorMessage == null) {
                        scheduleClickRulesPassed(groupPosition, childPosition);
                    } else {
                        MainActivity.getInstance().showAlertDialog(rulesErrorMessage.getTitle(),
                                rulesErrorMessage.getMessage(), true);
                    }
                }
            };
            RulesEngine.getInstance().checkRules(fujitsuDevice, "master_timer_on_off_1", null,
                     rulesListener);
        } else {
            MainActivity.getInstance().showDeviceOfflineDialog(fujitsuDevice.getDeviceName());
        }

        // Always false, so the list keeps its default handling of the click while the rule check
        // runs in the background.
        return false;
    }

    private void scheduleClickRulesPassed(int groupPosition, int childPosition) {
        // Records the group before the asynchronous action fetch so both launchEditSchedule and
        // isStartTimeValid see the right timer.
        weeklyTimer = groupPosition == 0 ? TimerUtils.WeeklyTimer.WEEKLY_TIMER1 : TimerUtils.WeeklyTimer
                .WEEKLY_TIMER2;
        /*
        * get the schedule and fetch the action of the schedule
         */
        onClickSchedule = children.get(weeklyTimer).get(childPosition);

        Response.Listener<AylaScheduleAction[]> successListener = new Response
                .Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] scheduleActions) {
                // A null action array is treated like a fetch error, so the editor never opens
                // without actions.
                if (scheduleActions == null) {
                    MainActivity.getInstance().dismissWaitDialog();
                    MainActivity.getInstance().showAlertDialog(getString(R.string
                                    .error),
                            getString(R.string.unable_fetch_schedule_actions), true);
                } else {
                    setScheduleActionsAndLaunchSchedule(scheduleActions);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                MainActivity.getInstance().dismissWaitDialog();
                MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                        getString(R.string.unable_fetch_schedule_actions), true);
            }
        };

        // Tapping the "add" row swaps in the first free slot of this timer and starts it at the
        // current time in the device time zone before loading its actions.
        if (onClickSchedule.getName().equals(ADD_SCHEDULE)) {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            onClickSchedule = getFreeWeeklyTimerSchedule(weeklyTimer);
            onClickSchedule.getSchedule().setStartTimeEachDay(TimerUtils.getCurrentTime(fujitsuDevice.getDeviceTimeZone()));
            onClickSchedule.getSchedule().fetchActions(successListener, errorListener);
        } else {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            onClickSchedule.getSchedule().fetchActions(successListener, errorListener);
        }
    }

    /**
     * Stores the fetched actions on the same Schedule object that is then handed to the editor.
     */
    private void setScheduleActionsAndLaunchSchedule(AylaScheduleAction[] scheduleActions) {
        onClickSchedule.setScheduleActions(scheduleActions);
        launchEditSchedule(onClickSchedule, weeklyTimer);
    }

    /**
     * The wait dialog opened before the action fetch is closed here, just before the editor is
     * pushed.
     */
    private void launchEditSchedule(Schedule mySchedule, TimerUtils.WeeklyTimer weeklyTimer) {
        Log.e(LOG_TAG,"launchinf edit schedule: dismissing dialog ");
        MainActivity.getInstance().dismissWaitDialog();
        // Passes this fragment as the listener, so the editor can call back into isStartTimeValid
        // with the same weeklyTimer.
        MainActivity.getInstance().pushFragment(EditScheduleFragment.newInstance(mySchedule, this, weeklyTimer));
    }

    /**
     * A free schedule is one whose getStartDate() is null or empty
     */

    public Schedule getFreeWeeklyTimerSchedule(TimerUtils.WeeklyTimer whichTimer) {
        // Timer 1 slots are found by names containing "w1_"; any other timer value uses "w2_".
        String baseScheduleName;
        if (whichTimer == TimerUtils.WeeklyTimer.WEEKLY_TIMER1)
            baseScheduleName = "w1_";
        else
            baseScheduleName = "w2_";
        Schedule freeSchedule = null;
        AylaSchedule[] schedules = fujitsuDevice.getSchedules();
        if (schedules == null)
            return freeSchedule;
        // Scans the device's schedule array in order and returns the first matching slot with a
        // null or empty start date. For example, with w1_1 started and w1_2 blank, w1_2 is
        // returned. It returns null when the array is null or every matching slot has a start
        // date.
        for (AylaSchedule schedule : schedules) {
            if (schedule.getName().contains(baseScheduleName)) {
                if (schedule.getStartDate() == null
                        || schedule.getStartDate().isEmpty()) {
                    freeSchedule = new Schedule(schedule, fujitsuDevice.getDeviceTimeZone());
                    Log.e(LOG_TAG, schedule.getName() + "is the first free schedule");
                    return freeSchedule;
                }

            }
        }
        return freeSchedule;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        // Only changes made while the button is pressed are handled; changes set from code without
        // a press are ignored.
        if (compoundButton.isPressed()) {
            if (!(fujitsuDevice.isOnline()) && !((fujitsuDevice.getDevice().isLanModeActive()))) {
                MainActivity.getInstance().showDeviceOfflineDialog(fujitsuDevice.getDeviceName());
            }
            // The button's tag holds the group position. A group with exactly one child row cannot
            // be switched on, and the switch is set back to its previous state.
            if (adapter != null && adapter.getChildrenCount((int) compoundButton.getTag()) == 1) {
                MainActivity.getInstance().showAlertDialog(null, getString(R.string.invalid_timer_activation), true);
                compoundButton.setChecked(!isChecked);
            } else {
                if (timerUtils != null) {
                    // Otherwise TimerUtils applies the toggle and reports back through
                    // onMasterTimerUpdated on this fragment.
                    timerUtils.handleMasterSwitchToggle(fujitsuDevice, (int) compoundButton.getTag(), isChecked, this);
                }
            }
        }
    }
}
