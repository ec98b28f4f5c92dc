/*
 * Holds one building's title, its rooms as device objects, an id and whether its rooms are
 * expanded in the list. It also works out summary values for the building's row: an on/off label
 * and error icon visibility from its rooms, and a display name. The expanded flag is set false by
 * the recycler adapter at start and flipped by the row's click handler when rooms are shown or
 * hidden.
 */
package com.belnonex.cooljitsu.buildings;

import android.text.TextUtils;
import android.view.View;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Class to represent the user-defined buildings and list of associated rooms
 *
 */
public class BuildingsGroup implements BuildingContract {


    String buildingTitle;
    private ArrayList<FujitsuDevice> rooms;
    private String id;
    /**
     * True while this building's rooms sit in the shared flat list right after it; the click
     * handler uses it to pick insert or remove.
     */
    boolean areRoomsVisible;

    public BuildingsGroup(String buildingTitle, ArrayList<FujitsuDevice> rooms) {
        this.buildingTitle = buildingTitle;
        this.rooms = rooms;
    }

    @Override
    public boolean isBuilding() {
        return true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<FujitsuDevice> getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList<FujitsuDevice> rooms) {
        this.rooms = rooms;
    }

    public String getBuildingTitle() {
        // A null or empty title reads as "HOME", so callers never get null here.
        if (buildingTitle != null && !TextUtils.isEmpty(buildingTitle)) {
            return buildingTitle;
        } else {
            return "HOME";
        }
    }

    public void setBuildingTitle(String buildingTitle) {
        this.buildingTitle = buildingTitle;
    }

    public boolean isAreRoomsVisible() {
        return areRoomsVisible;
    }

    public void setAreRoomsVisible(boolean areRoomsVisible) {
        this.areRoomsVisible = areRoomsVisible;
    }

    /**
     * The label is the upper-cased "on" string if any room's op mode is above 1. Otherwise it is
     * "off", which also covers null or empty rooms.
     */
    public String getOnOffText() {


        FujitsuDevice device;

        if (rooms != null) {
            for (Iterator<FujitsuDevice> iterator = rooms.iterator(); iterator.hasNext(); ) {
                //get the room from the iterator
                device = iterator.next();

                if (device.getOpMode() > 1) {
                    return MainActivity.getInstance().getResources().getString(R.string.on).toUpperCase(Locale.getDefault());
                }
            }
            return MainActivity.getInstance().getResources().getString(R.string.off).toUpperCase(Locale.getDefault());
        } else {
            return MainActivity.getInstance().getResources().getString(R.string.off).toUpperCase(Locale.getDefault());
        }
    }

    /**
     * Visible as soon as one room's error code is above 1; a code of exactly 1, no rooms, or a
     * null list gives INVISIBLE.
     */
    public int getErrorIconVisibility() {

        FujitsuDevice device;

        if (rooms != null) {
            for (Iterator<FujitsuDevice> iterator = rooms.iterator(); iterator.hasNext(); ) {
                //get the room from the iterator
                device = iterator.next();

                if (device.getErrorCode() > 1) {
                    return View.VISIBLE;
                }
            }
            return View.INVISIBLE;
        } else {
            return View.INVISIBLE;
        }
    }

    /**
     * Only the exact title "Home Group" is replaced by the localized string; any other title,
     * including the "HOME" fallback, is shown as it is.
     */
    public String getDisplayBuildingName() {

        if (getBuildingTitle().equals("Home Group")) {

            return MainActivity.getInstance().getResources().getString(R.string.home_group_local);
        } else {
            return getBuildingTitle();
        }
    }


}
