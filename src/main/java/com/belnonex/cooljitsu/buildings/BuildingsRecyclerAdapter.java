/*
 * Feeds a RecyclerView a single flat list in which buildings and their rooms share one index
 * space, using a separate view type and layout for each. The list starts with buildings only; when
 * a building row is clicked, its view holder inserts or removes that building's rooms directly
 * after it in the same list and notifies this adapter. Binding a building row hands the holder the
 * adapter, the shared list and the RecyclerView so it can do this. Room rows show name, mode,
 * error and weekly timer state and keep the device key on the holder.
 */
package com.belnonex.cooljitsu.buildings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;

public class BuildingsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROOM = 0;
    private static final int BUILDING = 1;
    /**
     * Static, so it is shared by every instance; building a new adapter replaces the groups seen
     * by any other.
     */
    private static List<BuildingsGroup> buildingsGroupArrayList = new ArrayList<>();
    /**
     * Buildings and visible rooms in display order; the building holders receive this same list
     * and change it in place.
     */
    private List<BuildingContract> allObjects;
    private RecyclerView recyclerView;
    private View.OnClickListener onClickListener;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static void setBuildingsGroupArrayList(List<BuildingsGroup> buildingsGroupArrayList) {
        BuildingsRecyclerAdapter.buildingsGroupArrayList = buildingsGroupArrayList;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public BuildingsRecyclerAdapter(List<BuildingsGroup> ParentChildMapping, RecyclerView recyclerView) {

        setBuildingsGroupArrayList(ParentChildMapping);
        allObjects = new ArrayList<>();
        setRecyclerView(recyclerView);
        setValues();

    }

    /**
     * Adds buildings only, so the list starts collapsed, and resets each flag to match. Each
     * room's building id becomes its building's index as a string: rooms of the second building
     * get "1". Every group must have a non-null room list.
     */
    private void setValues() {


        for (int x = 0; x < buildingsGroupArrayList.size(); x++) {
            BuildingsGroup buildings = buildingsGroupArrayList.get(x);
            allObjects.add(buildings);
            Log.e("allObjects size", "size " + allObjects.size());
            buildings.setAreRoomsVisible(false);
            ArrayList<FujitsuDevice> rooms = buildings.getRooms();
            for (int y = 0; y < rooms.size(); y++) {
                FujitsuDevice room = rooms.get(y);

                room.setBuildingID(String.valueOf(x));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Any value other than ROOM, in practice BUILDING, gets the building layout and holder.
        if (viewType == ROOM) {

            View itemView = inflater.inflate(R.layout.list_group_child_building, parent, false);
            holder = new RoomViewHolder(itemView, context);
        } else {
            View itemView = inflater.inflate(R.layout.list_group_parent_building, parent, false);

            holder = new BuildingsViewHolder(itemView);
        }
        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        // figure out which type of viewholder is at the given position
        return (allObjects.get(position).isBuilding()) ? BUILDING : ROOM;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set the data to the views here
        if (holder.getItemViewType() == ROOM) {
            setRoomValues(holder, position);
        } else {
            setBuildingValues(holder, position);
        }

    }

    private void setBuildingValues(RecyclerView.ViewHolder holder, int position) {
        TextView parentTitleTextView = ((BuildingsViewHolder) holder).parentTitleTextView;
        TextView onOffTextView = ((BuildingsViewHolder) holder).onOffTextView;
        ImageView errorIcon = ((BuildingsViewHolder) holder).errorIcon;
        ImageView buildingIcon = ((BuildingsViewHolder) holder).buildingIcon;

        BuildingsGroup building = (BuildingsGroup) allObjects.get(position);

        parentTitleTextView.setText(building.getDisplayBuildingName());
        onOffTextView.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(building.getErrorIconVisibility());
        onOffTextView.setText(building.getOnOffText());
        // The home building gets a black-tinted home icon; any other building clears any tint left
        // on the current drawable, which matters when a recycled holder last showed the home
        // building.
        if (building.getBuildingTitle().equals("Home Group")) {
            Drawable homeIcon = AgileLinkApplication.getAppContext().getResources().getDrawable(R.drawable.ic_building_home);
            homeIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            buildingIcon.setImageDrawable(homeIcon);
        } else {
            buildingIcon.getDrawable().clearColorFilter();
        }
        ((BuildingsViewHolder) holder).setRecyclerAdapter(this);
        ((BuildingsViewHolder) holder).setAllObjects(allObjects);
        ((BuildingsViewHolder) holder).setRecyclerView(getRecyclerView());


    }

    private void setRoomValues(RecyclerView.ViewHolder holder, int position) {

        TextView title = ((RoomViewHolder) holder).title;
        TextView operatingMode = ((RoomViewHolder) holder).operatingMode;
        ImageView error_imageView_child = ((RoomViewHolder) holder).error_imageView_child;
        ImageView weeklyTimer = ((RoomViewHolder) holder).weeklyTimer;
        TextView operationModeTitle = ((RoomViewHolder) holder).operationModeTitle;


        FujitsuDevice room = (FujitsuDevice) allObjects.get(position);

        title.setText(room.getDeviceNameForRoom());

        operatingMode.setText(room.getOpModeString());

        // The mode title shows only for an online room, and not while coil dry is active without
        // min heat.
        if (room.isOnline() && !(room.isCoilDryActive() && !room.getMinHeat()))
        {
            operationModeTitle.setVisibility(View.VISIBLE);
        }

        else
        {
            operationModeTitle.setVisibility(View.GONE);
        }
        // Set Error Icon visible if there is an error.
        if (room.getErrorCode() > 0) {
            error_imageView_child.setVisibility(View.VISIBLE);
        } else {
            error_imageView_child.setVisibility(View.INVISIBLE);
        }

        if (room.isWeeklyTimerActive()) {
            weeklyTimer.setVisibility(View.VISIBLE);
        } else {
            weeklyTimer.setVisibility(View.INVISIBLE);
        }
        ((RoomViewHolder) holder).deviceKey = room.getDeviceKey();


    }

    public BuildingContract getItem(int index) {
        return allObjects.get(index);
    }

    @Override
    public int getItemCount() {
        return allObjects.size();
    }

}
