/*
 * Turns an array of named schedule actions into typed timer settings when the object is built. The
 * constructor calls updateActions once, which switches on each action's name, parses its string
 * value and stores it through the private setters. Names that match no case are skipped, and when
 * a name repeats, the later action overwrites the earlier value. Any setting whose action is
 * absent keeps its Java default (0, 0.0, false or null), and callers read the results through the
 * getters.
 */
package com.belnonex.cooljitsu.timers;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

/**
 * Reads the schedule actions of a schedule into timer settings.
 */

public class FujitsuScheduleActions
{
    /**
     * Assigned inside the loop, so it stays null when the input array is null or empty; otherwise
     * it holds the array that was passed in.
     */
    AylaScheduleAction[] aylaScheduleActions;
    String optionalSensorName;
    boolean minHeat;
    int opMode;
    float temperatureSetting;
    int weeklyTimerZonesActive;
    int roomTempSensorSetting;

    public FujitsuScheduleActions(AylaScheduleAction[] aylaScheduleActionsVar)
    {
        updateActions(aylaScheduleActionsVar);
    }

    /**
     * Integer and float values go through Integer.parseInt or Float.parseFloat, so a non-numeric
     * value throws NumberFormatException out of the constructor.
     */
    private void updateActions(final AylaScheduleAction[] aylaScheduleActionsVar)
    {
        if(aylaScheduleActionsVar != null)
        {
            for(AylaScheduleAction item : aylaScheduleActionsVar)
            {
                switch (item.getName())
                {
                    case "min_heat":
                        // Only the exact string "1" turns min heat on; any other value, including
                        // "true", leaves it false.
                        setMinHeat("1".equals(item.getValue()));
                        break;

                    case "operation_mode":
                        setOpMode(Integer.parseInt(item.getValue()));
                        break;

                    case "adjust_temperature":
                        float temperatureV = Float.parseFloat(item.getValue());
                        // The raw property value is converted by the data model before it is
                        // stored, so getTemperatureSetting returns the converted number, not the
                        // one in the action.
                        float convertedTemp = FujitsuDataModel.getInstance().convertTemperaturePropertyToApp(AgileLinkApplication.getAppContext(), temperatureV);
                        setTemperatureSetting(convertedTemp);
                        break;

                    case "room_temp_sensor_setting":
                        setRoomTempSensorSetting(Integer.parseInt(item.getValue()));
                        // The same value is parsed twice: once kept as the raw setting and once
                        // mapped to a display name.
                        setOptionalSensorName(makeOptionSensorTV(Integer.parseInt(item.getValue())));

                        break;

                    case "zone_open_close_setting":
                        setWeeklyTimerZonesActive(Integer.parseInt(item.getValue()));
                        break;
                }

                aylaScheduleActions = aylaScheduleActionsVar;
            }
        }
    }

    public String getOptionalSensorName()
    {
        return optionalSensorName;
    }

    private void setOptionalSensorName(String optionalSensorName)
    {
        this.optionalSensorName = optionalSensorName;
    }

    public float getTemperatureSetting()
    {
        return temperatureSetting;
    }

    private void setTemperatureSetting(float temperatureSetting)
    {
        this.temperatureSetting = temperatureSetting;
    }

    public int getOpMode()
    {
        return opMode;
    }

    private void setOpMode(int opMode)
    {
        this.opMode = opMode;
    }

    public boolean getMinHeat()
    {
        return minHeat;
    }

    private void setMinHeat(boolean minHeat)
    {
        this.minHeat = minHeat;
    }

    public int getWeeklyTimerZonesActive()
    {
        return weeklyTimerZonesActive;
    }

    public void setWeeklyTimerZonesActive(int weeklyTimerZonesActive)
    {
        this.weeklyTimerZonesActive = weeklyTimerZonesActive;
    }

    /**
     * Maps the sensor setting to a label: 3 gives the current device's optional sensor 1 name, 4
     * gives sensor 2's name, and 0 or any other value gives the indoor sensor string from
     * resources.
     */
    private String makeOptionSensorTV(int roomTempSetting)
    {
        String name = "";

        if (roomTempSetting == 0)
        {
            name = MainActivity.getInstance().getResources().getString(R.string.timer_sensor_indoor);
        }
        else if (roomTempSetting == 3)
        {
            name = FujitsuDataModel.getInstance().getCurrentDevice().getOptionalSensorName(1);
        }
        else if (roomTempSetting == 4)
        {
            name = FujitsuDataModel.getInstance().getCurrentDevice().getOptionalSensorName(2);
        }
        else
        {
            name = MainActivity.getInstance().getResources().getString(R.string.timer_sensor_indoor);
        }

        return name;
    }

    public int getRoomTempSensorSetting()
    {
        return roomTempSensorSetting;
    }

    public void setRoomTempSensorSetting(int roomTempSensorSetting)
    {
        this.roomTempSensorSetting = roomTempSensorSetting;
    }

    public AylaScheduleAction[] getScheduleActions() {return aylaScheduleActions;}
}
