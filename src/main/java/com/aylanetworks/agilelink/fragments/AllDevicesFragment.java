/*
 * Shows the account's ACs as building groups in a list, or the empty-state view when there are
 * none. onCreateView inflates the layout and keeps both views. onResume sets the action bar title
 * and the drawer, then calls refresh, so the list is rebuilt every time the screen comes back.
 * refresh reads the devices from the shared FujitsuDataModel, and the add button leads into the
 * add-AC flow.
 */
package com.aylanetworks.agilelink.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.buildings.BuildingsGroup;
import com.belnonex.cooljitsu.buildings.BuildingsRecyclerAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.registration.FujitsuAddAcHwCheckFragment;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The root screen: the account's ACs grouped by building (the Home group first), or, with no AC,
 * a way to add one.
 */
public class AllDevicesFragment extends Fragment implements View.OnClickListener {

    private RecyclerView _roomList;
    private View _noDevices;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shell_fragment_all_devices, container, false);
        _roomList = (RecyclerView) view.findViewById(R.id.shell_room_list);
        _roomList.setLayoutManager(new LinearLayoutManager(getActivity()));
        _noDevices = view.findViewById(R.id.shell_no_devices);
        view.findViewById(R.id.shell_add_device_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.getInstance().updateActionBar(getString(R.string.shell_all_devices));
        MainActivity.getInstance().enableDrawer();
        refresh();
    }

    /**
     * Rebuilds the list from the device manager's devices.
     */
    public void refresh() {
        FujitsuDataModel model = FujitsuDataModel.getInstance();
        model.getFujitsuDevices();

        // The Home group first, then the other buildings by name.
        Map<String, ArrayList<FujitsuDevice>> buildings = new TreeMap<>();
        ArrayList<FujitsuDevice> homeRooms = new ArrayList<>();
        // Keys are cast to String, so the model's keys must be the same strings that getDevice
        // takes.
        for (Object key : model.getDeviceKeys()) {
            FujitsuDevice device = model.getDevice((String) key);
            String building = device.getFujitsuBuildingName();
            // A null or empty building name counts as Home, so an unnamed device never gets a
            // group of its own.
            if (TextUtils.isEmpty(building) || FujitsuUtils.HOME_GROUP.equals(building)) {
                homeRooms.add(device);
            } else {
                if (!buildings.containsKey(building)) {
                    buildings.put(building, new ArrayList<FujitsuDevice>());
                }
                buildings.get(building).add(device);
            }
        }
        List<BuildingsGroup> groups = new ArrayList<>();
        // Home is added only when it has devices, so an account with only named buildings starts
        // with the first name in order.
        if (!homeRooms.isEmpty()) {
            groups.add(new BuildingsGroup(FujitsuUtils.HOME_GROUP, homeRooms));
        }
        // TreeMap iterates in case-sensitive String order: buildings "Office", "Annex" and "barn"
        // come out as Annex, Office, barn, all after Home.
        for (Map.Entry<String, ArrayList<FujitsuDevice>> entry : buildings.entrySet()) {
            groups.add(new BuildingsGroup(entry.getKey(), entry.getValue()));
        }

        boolean noDevices = groups.isEmpty();
        // The empty state is passed to the activity as well as applied to the two views here.
        MainActivity.getInstance().setNoDevicesMode(noDevices);
        _noDevices.setVisibility(noDevices ? View.VISIBLE : View.GONE);
        _roomList.setVisibility(noDevices ? View.GONE : View.VISIBLE);
        _roomList.setAdapter(new BuildingsRecyclerAdapter(groups, _roomList));
    }

    @Override
    public void onClick(View v) {
        // Only the add button registers this listener, so every click opens the add-AC flow at its
        // hardware-check screen.
        MainActivity.getInstance().pushFragment(FujitsuAddAcHwCheckFragment.newInstance());
    }
}
