/*
 * Binds a building row and expands or collapses its rooms when the row is clicked. It edits the
 * list it shares with the recycler adapter directly, placing the rooms right after the building,
 * then reports the changed range to the adapter and scrolls so the first room comes into view. The
 * adapter must call the three setters when binding, before any click, so the holder has the live
 * list, the adapter and the RecyclerView.
 */
package com.belnonex.cooljitsu.buildings;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Holder for Buildings or top level objects
 * Listens to clicks and opens/closes the expandable list of rooms
 */

public class BuildingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final static String LOG_TAG = BuildingsViewHolder.class.getSimpleName();

    private BuildingsRecyclerAdapter _adapter;
    /**
     * Until setAllObjects is called this is an empty private list, so a click then hits the index
     * guard below and does nothing.
     */
    private List<BuildingContract> allObjects = new ArrayList<>();
    private RecyclerView recyclerView;
    TextView parentTitleTextView;
    ImageView errorIcon;
    TextView onOffTextView;
    ImageView buildingIcon;

    BuildingsViewHolder(View itemView) {
        super(itemView);
        this.parentTitleTextView = itemView.findViewById(R.id.group_timer_name);
        this.errorIcon = itemView.findViewById(R.id.error_imageView);
        this.onOffTextView = itemView.findViewById(R.id.on_off_textView);
        this.buildingIcon = itemView.findViewById(R.id.building_icon);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {


        // Layout position is the index into the shared list, valid because every change to it is
        // reported to the adapter.
        int id = getLayoutPosition();

        BuildingContract object;
        try {
            object = allObjects.get(id);
        }catch (IndexOutOfBoundsException ex){
            Log.d(LOG_TAG,"onClick: index out of bounds" );
            return;
        }


        if (object.isBuilding()) {

            BuildingsGroup buildingGroup;
            buildingGroup = (BuildingsGroup) allObjects.get(id);
            // A building with no rooms ignores clicks, and its flag never changes.
            if (buildingGroup.getRooms().size() != 0) {



                if (buildingGroup.isAreRoomsVisible()) {
                    // we need to remove/hide the rooms
                    buildingGroup.setAreRoomsVisible(false);


                    ArrayList<FujitsuDevice> rooms = buildingGroup.getRooms();


                    // Each removal shifts the next room down into id + 1, so removing at that one
                    // index rooms.size() times drops the whole run. For a building at 2 with 3
                    // rooms, index 3 is removed three times, and range (3, 3) is reported. The
                    // room list must not have changed in size since the rooms were inserted.
                    for (int i = id + 1; i < id + 1 + rooms.size(); i++) {
                        allObjects.remove((id + 1));
                    }

                    Log.d(LOG_TAG,"onClick: general size is " + allObjects.size());
                    //notify the adapter
                    _adapter.notifyItemRangeRemoved(id + 1, rooms.size());

                } else {

                    // we need to add/show the rooms
                    buildingGroup.setAreRoomsVisible(true);
                    ArrayList<FujitsuDevice> rooms = buildingGroup.getRooms();

                    int index = 0;
                    // Inserts the rooms in order: a building at 2 with 3 rooms puts them at 3, 4
                    // and 5, then reports range (3, 3).
                    for (int i = (id + 1); i < (id + 1 + rooms.size()); i++) {

                        //noinspection unchecked
                        allObjects.add(i, rooms.get(index));
                        index++;

                    }


                    //notify the adapter
                    _adapter.notifyItemRangeInserted(id + 1, rooms.size());
                }

                if (recyclerView!= null)
                {
                    // Assumes a LinearLayoutManager; any other layout manager fails this cast.
                    int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                    // Scrolls only when the row after the building exists and lies below the last
                    // fully visible row, so it comes into view; after a collapse that is the next
                    // building.
                    if ((id+1) < allObjects.size() && (id+1) > lastVisibleItemPosition)
                    {

                        recyclerView.scrollToPosition((id+1));
                    }
                }



            }

        } else {


            // Room rows use RoomViewHolder, so this branch is reached only if a room object sits
            // at this holder's position.
            Toast.makeText(AgileLinkApplication.getAppContext(), "Room was clicked",Toast.LENGTH_LONG).show();
        }

    }

    void setAllObjects(List<BuildingContract> allObjects) {
        this.allObjects = allObjects;
    }

    protected void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    void setRecyclerAdapter(BuildingsRecyclerAdapter recyclerAdapter) {
        this._adapter = recyclerAdapter;
    }
}
