/*
 * Feeds an expandable list with two weekly-timer groups whose rows are schedules: group 0 reads
 * the WEEKLY_TIMER1 list from the supplied map, and every other group index reads WEEKLY_TIMER2.
 * For each child row, getChildView wraps the schedule's actions in a FujitsuScheduleActions, keeps
 * it in a field, and uses it to fill the mode, temperature, days, start time, sensor and zone
 * text. makeZoneText reads that field, so it depends on getChildView having set it for the same
 * row first. Group rows show a title and a switch whose checked state comes from the device's
 * master timer flags and whose changes go to the caller's listener.
 */
package com.belnonex.cooljitsu.timers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.agilelink.framework.Schedule;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WeeklyTimerAdapter extends BaseExpandableListAdapter
{
    private static final String LOG_TAG = "WeeklyTimer Adapter";
    LayoutInflater inflater;
    ArrayList<String> parents;
    /**
     * Both WEEKLY_TIMER1 and WEEKLY_TIMER2 must map to non-null lists, because child counts and
     * lookups call size or get on them without a null check.
     */
    HashMap<TimerUtils.WeeklyTimer, List<Schedule>> children;
    Context context;
    /**
     * Taken once in the constructor, so every row is rendered against the device object that was
     * current at that moment.
     */
    private FujitsuDevice fujitsuDevice;
    /**
     * Reused across getChildView calls; each schedule row overwrites it, so it only carries the
     * value for the row being bound.
     */
    float temperatureSetting;
    /**
     * Replaced for every child bound; makeZoneText reads it, so it reflects the last row drawn.
     */
    private FujitsuScheduleActions fujitsuScheduleActions;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public WeeklyTimerAdapter(final Context context, final LayoutInflater inflater,
                              final HashMap<TimerUtils.WeeklyTimer, List<Schedule>> children,
                              CompoundButton.OnCheckedChangeListener switchListener)
    {
        this.context = context;
        initParents();
        this.children = children;

        this.inflater = inflater;

        this.checkedChangeListener = switchListener;

        this.fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
    }

    /**
     * Group titles in order: index 0 is schedule 1 and index 1 is schedule 2. getGroupCount
     * returns this size, so the list has two groups.
     */
    private void initParents()
    {
        parents = new ArrayList<>();
        parents.add(context.getString(R.string.schedule_1));
        parents.add(context.getString(R.string.schedule_2));

    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent)
    {
        Schedule schedule;
        Context context = AgileLinkApplication.getAppContext();

        // Any group index other than 0 falls to the second timer, matching getChildrenCount and
        // getChild.
        if(groupPosition == 0)
        {
            schedule = children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER1).get(childPosition);
            fujitsuScheduleActions = new FujitsuScheduleActions(schedule.getScheduleActions());
        }
        else
        {
            schedule = children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER2).get(childPosition);
            fujitsuScheduleActions = new FujitsuScheduleActions(schedule.getScheduleActions());
        }

        ChildViewHolder holder;

        // A fresh row is inflated without a parent. A recycled row carries the holder stored as
        // its tag at the end of its previous bind.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_timer, null);
            holder = new ChildViewHolder();

            // Time
            holder.startTime = (TextView) convertView.findViewById(R.id.schedule_start_time);
            // Days of week
            holder.daysOfWeek = (TextView) convertView.findViewById(R.id.schedule_days_of_week);
            // Operating Mode
            holder.operatingMode = (TextView) convertView.findViewById(R.id.op_mode);
            // Temperature
            holder.temperature = (TextView) convertView.findViewById(R.id.temperature);
            // Add Schedule
            holder.addSchedule = convertView.findViewById(R.id.add_schedule_layout);
            // Separators
            holder.scheduleSeparator = convertView.findViewById(R.id.add_schedule_separator);
            // Timer item layout
            holder.timerLayout = convertView.findViewById(R.id.timer_item_layout);
            // Op mode layout
            holder.opModeLayout = convertView.findViewById(R.id.op_mode_layout);

            // Zone sensor and zone names
            holder.sensorNameLayout = convertView.findViewById(R.id.zone_sensor_layout);
            holder.sensorNameTV = (TextView) convertView.findViewById(R.id.zone_sensor_name);
            holder.zonesNameLayout = convertView.findViewById(R.id.zones_names);
            holder.zonesNameTV = (TextView) convertView.findViewById(R.id.names_of_zones);
        } else
        {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // The children sets the separators for the parents group
        if(childPosition == getChildrenCount(groupPosition) - 1) // - 1 as childPosition counter starts at 0
        {
            Logger.logDebug(LOG_TAG, String.valueOf(childPosition == getChildrenCount(groupPosition) - 1));
            holder.scheduleSeparator.setVisibility(View.VISIBLE);

        }
        else if(childPosition == getChildrenCount(groupPosition) - 56)
        {
            Logger.logDebug(LOG_TAG, String.valueOf(childPosition == getChildrenCount(groupPosition) - 56));
            holder.scheduleSeparator.setVisibility(View.GONE);
        }
        else
        {
            holder.scheduleSeparator.setVisibility(View.INVISIBLE);
        }

        // Add schedule entries only show the add schedule layout
        if(schedule.getName().equals("add_schedule"))
        {
            holder.operatingMode.setVisibility(View.GONE);
            holder.temperature.setVisibility(View.GONE);
            holder.daysOfWeek.setVisibility(View.GONE);
            holder.startTime.setVisibility(View.GONE);
            holder.timerLayout.setVisibility(View.GONE);
            holder.opModeLayout.setVisibility(View.GONE);
            holder.addSchedule.setVisibility(View.VISIBLE);
            holder.scheduleSeparator.setVisibility(View.GONE);

        }
        else
        {
            holder.scheduleSeparator.setVisibility(View.VISIBLE);

            holder.addSchedule.setVisibility(View.GONE);
            holder.operatingMode.setVisibility(View.VISIBLE);
            holder.temperature.setVisibility(View.VISIBLE);
            holder.opModeLayout.setVisibility(View.VISIBLE);
            holder.timerLayout.setVisibility(View.VISIBLE);

            boolean minHeatValue = false;

            // Min heat is read only for devices that report isDeviceTypeA; for other devices it
            // stays false, so their rows show the plain mode.
            if (fujitsuDevice.isDeviceTypeA())
            {
                minHeatValue = fujitsuScheduleActions.getMinHeat();
            }

            int unitsOfTemperatureSet = FujitsuDataModel.getInstance().getTemperatureUnits();
            int opModeVar = fujitsuScheduleActions.getOpMode();

            // The clamp below applies only when min heat is off and the mode is not 0, 4 or 5
            // (power, dry and fan in getOpModeString). Example: with a mode maximum of 30 and a
            // stored setting of 32, the shown value becomes 30; a setting below the minimum is
            // raised to that minimum.
            temperatureSetting = fujitsuScheduleActions.getTemperatureSetting();

            // Clamp the temperature to the device range for modes that use a set point
            if (opModeVar != 0 && !minHeatValue && opModeVar != 4 && opModeVar != 5)
            {
                float maxTemperature = fujitsuDevice.getMaxTemperature(opModeVar);
                float minTemperature = fujitsuDevice.getMinTemperature(opModeVar);

                if (unitsOfTemperatureSet == 0)
                {
                    if (temperatureSetting > maxTemperature)
                    {
                        temperatureSetting = maxTemperature;
                    }
                    else if (temperatureSetting < minTemperature)
                    {
                        temperatureSetting = minTemperature;
                    }

                }
                else
                {
                    if (temperatureSetting > maxTemperature)
                    {
                        temperatureSetting = maxTemperature;
                    }
                    else if (temperatureSetting < minTemperature)
                    {
                        temperatureSetting = minTemperature;
                    }

                }

            }

            // Min heat replaces the mode label and sets the value to 10 when the units setting is
            // 0 and to 50 otherwise; the next check then hides the temperature view for this case.
            if (minHeatValue)
            {
                holder.operatingMode.setText(context.getString(R.string.timer_op_mode_min_heat));
                Logger.logDebug(LOG_TAG, "Operating mode set to MinHeat");

                if (unitsOfTemperatureSet == 0)
                {
                    temperatureSetting = 10;
                }
                else
                {
                    temperatureSetting = 50;
                }
            }
            else
            {
                holder.operatingMode.setText(getOpModeString(opModeVar));
                Logger.logDebug(LOG_TAG, "Operating mode set to " + getOpModeString(opModeVar) );
            }

            // The temperature is hidden for fan mode (5), min heat and power mode (0). Any other
            // mode shows the float with a degree sign, for example "24.0°".
            if (opModeVar == 5 || minHeatValue)
            {
                holder.temperature.setVisibility(View.GONE);
                Logger.logDebug(LOG_TAG, "temperature is gone");
            }
            else if (opModeVar == 0)
            {
                holder.temperature.setVisibility(View.GONE);
            }
            else
            {
                holder.temperature.setVisibility(View.VISIBLE);
                holder.temperature.setText(temperatureSetting + "\u00b0");
            }

            holder.daysOfWeek.setVisibility(View.VISIBLE);
            // Days arrive already sorted from TimerUtils and are shown as comma-separated day
            // labels.
            holder.daysOfWeek.setText(getDaysOfWeekString(TimerUtils.getDaysOfWeekSorted(schedule)));
            holder.startTime.setVisibility(View.VISIBLE);
            holder.startTime.setText(TimerUtils.getTimeEachDayDisplayString(schedule, fujitsuDevice.getDeviceTimeZone(), true));
        }

        // Zone sensor and zone names
        if(DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities()))
        {
            // A null name means the schedule had no room_temp_sensor_setting action, so the indoor
            // sensor label is shown instead.
            String sensorTVString = fujitsuScheduleActions.getOptionalSensorName();

            if (sensorTVString == null)
            {
                sensorTVString = MainActivity.getInstance().getString(R.string.timer_sensor_indoor);
            }

            holder.sensorNameTV.setText(sensorTVString);
            holder.zonesNameTV.setText(makeZoneText());
        }
        else
        {
            holder.zonesNameLayout.setVisibility(View.GONE);
            holder.sensorNameLayout.setVisibility(View.GONE);
        }

        // Stored on every bind so that a recycled view returns this holder at its next getTag.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition)
    {
        return true;
    }

    @Override
    public int getGroupCount()
    {
        return parents.size();
    }

    /**
     * Group 0 counts WEEKLY_TIMER1; every other index counts WEEKLY_TIMER2.
     */
    @Override
    public int getChildrenCount(final int groupPosition)
    {
        if(groupPosition == 0)
        {
            return children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER1).size();
        }
        else
        {
            return children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER2).size();
        }
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition)
    {
        if(groupPosition == 0)
        {
            return children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER1).get(childPosition);
        }
        else
        {
            return children.get(TimerUtils.WeeklyTimer.WEEKLY_TIMER2).get(childPosition);
        }
    }

    @Override
    public long getGroupId(final int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public Object getGroup(final int groupPosition)
    {
        return null;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_group_timer, null);
        }
        else
        {
            ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
        }

        // Group timer name
        TextView groupHeader = (TextView) convertView.findViewById(R.id.group_timer_name);
        groupHeader.setText(parents.get(groupPosition));
        // Group timer switch
        Switch weeklyTimerSwitch = (Switch) convertView.findViewById(R.id.group_timer_switch);
        // The tag holds the group position, so the shared listener can tell which timer group was
        // toggled.
        weeklyTimerSwitch.setTag(groupPosition);
        weeklyTimerSwitch.setChecked(getMasterTimerValues(groupPosition));
        weeklyTimerSwitch.setOnCheckedChangeListener(checkedChangeListener);

        return convertView;
    }

    /**
     * Returns the device's master flag for timer 1 when the group is 0, and for timer 2 for any
     * other group.
     */
    private boolean getMasterTimerValues(int groupPosition)
    {
        boolean switchState = false;

        if(groupPosition == 0)
        {
            switchState = fujitsuDevice.getMasterWeeklyTimer1();
        }
        else
        {
            switchState = fujitsuDevice.getMasterWeeklyTimer2();
        }

        return switchState;
    }

    /**
     * Maps op mode codes to labels; 1 and any code not listed return an empty string.
     */
    private String getOpModeString(int opMode)
    {
        String opModeString = "";
        Context context = AgileLinkApplication.getAppContext();
        switch(opMode)
        {
            case 2:
                opModeString = context.getString(R.string.timer_op_mode_auto);
                break;
            case 3:
                opModeString = context.getString(R.string.timer_op_mode_cool);
                break;
            case 4:
                opModeString = context.getString(R.string.timer_op_mode_dry);
                break;
            case 5:
                opModeString = context.getString(R.string.timer_op_mode_fan);
                break;
            case 6:
                opModeString = context.getString(R.string.timer_op_mode_heat);
                break;
            case 0:
                opModeString = context.getString(R.string.timer_op_mode_power);
                break;

        }
        return opModeString;
    }

    /**
     * Walks zones 1 to 8 and lists each zone that the device reports active for the schedule's
     * zone value and that has at least one outlet. Each zone name is cut to its first two
     * characters. Example: active zones named "Lounge" and "Bed" give "Lo,Be"; with no matching
     * zone the result is empty.
     */
    private String makeZoneText()
    {
        StringBuilder sb = new StringBuilder(22);

        int TOTAL_ZONES = 8;
        int zoneBitField;
        zoneBitField = fujitsuScheduleActions.getWeeklyTimerZonesActive();

        for (int zoneNumber = 1; zoneNumber <= TOTAL_ZONES; zoneNumber++)
        {
            if (fujitsuDevice.isZoneActive(zoneNumber, zoneBitField) && fujitsuDevice.getNumberOfOutletsForZone(zoneNumber) > 0)
            {
                String zoneString = fujitsuDevice.getZoneName(zoneNumber);

                if(zoneString.length() > 2)
                {
                    zoneString = zoneString.substring(0,2);
                }

                sb.append(zoneString).append(',');
            }
        }

        // Drops the comma appended after the last zone; skipped when nothing was added, so an
        // empty builder stays empty.
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Day numbers 1 to 7 map to the Sunday through Saturday labels, in the set's iteration order;
     * other numbers are skipped. Example: {2, 4} gives the Monday and Wednesday labels joined by a
     * comma.
     */
    private static String getDaysOfWeekString(Set<Integer> daysOfWeek)
    {
        Context context = AgileLinkApplication.getAppContext();
        StringBuilder sb = new StringBuilder(22);

        for(Integer day : daysOfWeek) {

            if (day == 1)
            {
                sb.append(context.getString(R.string.timer_sunday)).append(',');
            }
            else if(day == 2)
            {
                sb.append(context.getString(R.string.timer_monday)).append(',');
            }
            else if( day == 3 )
            {
                sb.append(context.getString(R.string.timer_tuesday)).append(',');
            }
            else if( day == 4 )
            {
                sb.append(context.getString(R.string.timer_wednesday)).append(',');
            }
            else if( day == 5 )
            {
                sb.append(context.getString(R.string.timer_thursday)).append(',');
            }
            else if( day == 6 )
            {
                sb.append(context.getString(R.string.timer_friday)).append(',');
            }
            else if( day == 7 )
            {
                sb.append(context.getString(R.string.timer_saturday)).append(',');
            }

        }

        // Shave off trailing comma
        return !sb.toString().isEmpty()
                ? sb.toString().substring(0, sb.toString().length() - 1)
                : sb.toString();
    }

    /**
     * Caches the row's views so a recycled row does not look them up again; it is kept as the row
     * view's tag.
     */
    private static class ChildViewHolder
    {
        TextView startTime;
        TextView daysOfWeek;
        TextView operatingMode;
        TextView temperature;
        View addSchedule;
        View scheduleSeparator;
        View childSeparator;
        View timerLayout;
        View opModeLayout;

        View sensorNameLayout;
        TextView sensorNameTV;
        View zonesNameLayout;
        TextView zonesNameTV;

    }
}
