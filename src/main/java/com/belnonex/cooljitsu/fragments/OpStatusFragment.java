/*
 * Shows the active operation status entries for one device, found through the key in its
 * arguments. buildLayout gathers string keys from device flags and from the status bits that
 * OpStatus decodes, all into one list shown by the adapter. While the fragment is resumed,
 * OpStatusContract reports device changes through onOpStatusChanged, and each report rereads the
 * bits and rebuilds the list.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.OpStatusContract;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.device.FujitsuDeviceB;
import com.belnonex.cooljitsu.device.FujitsuDeviceGen2;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.OpStatus;
import com.belnonex.cooljitsu.model.OpStatusAdapter;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;

public class OpStatusFragment extends Fragment implements OpStatusContract.OpStatusChangeListener {

  public static String DEVICE_DSN_KEY = "device_dsn";

  FujitsuDevice device;
  String deviceKey;
  int deviceOpStatus;
  /**
   * Created on the first buildLayout and reused afterwards; it was given opStatusList itself, so
   * later rebuilds refill that list in place and only notify it.
   */
  OpStatusAdapter adapter;

  ListView opStatusListView;
  FujitsuDataModel dataModel = FujitsuDataModel.getInstance();
  List<String> opStatusList = new ArrayList<>();
  OpStatusContract opStatusContract;

  public OpStatusFragment() {
  }

  public static OpStatusFragment newInstance(String deviceKey) {
    OpStatusFragment frag = new OpStatusFragment();
    Bundle args = new Bundle();
    args.putString(DEVICE_DSN_KEY, deviceKey);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dataModel = FujitsuDataModel.getInstance();

    if (getArguments() != null) {
      deviceKey = getArguments().getString(DEVICE_DSN_KEY);
    }

    device = new FujitsuDeviceUtils().getDevice(deviceKey);
    // A cached copy of the status bits, which buildLayout reads. onResume and onOpStatusChanged
    // refresh it before each rebuild.
    deviceOpStatus = device.getOpStatusBits();
    // The contract is bound to the device resolved above and reports back to this fragment.
    opStatusContract = new OpStatusContract(device, this);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_opstatus, container,
        false);
    initControls(rootView);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    deviceOpStatus = device.getOpStatusBits();
    buildLayout();
    // Listening starts after the first build and onPause stops it, so change callbacks arrive only
    // while the fragment is resumed.
    opStatusContract.startListening(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    opStatusContract.stopListening();
  }

  private void initControls(View rootView) {
    opStatusListView = (ListView) rootView.findViewById(R.id.op_status_listview);
  }

  private void buildLayout() {

    // Cleared first so each rebuild holds only the current entries, without repeats from earlier
    // calls.
    opStatusList.clear();

    if (device.isDemandControl()) {
      opStatusList.add("demand_control");
    }
    if (device.isWeeklyTimerActive()) {
      opStatusList.add("weekly_timer_active");
    }
    // The key for the filter sign entry depends on the device class; a device of neither class
    // adds no entry even when the flag is set.
    if (device.getFilterSignResetDisplay()) {
      if (device instanceof FujitsuDeviceB) {
        opStatusList.add("filter_sign_reset_display");
      }
      if (device instanceof FujitsuDeviceGen2) {
        opStatusList.add("filter_sign_reset");
      }
    }
    // Filter clean is listed only for FujitsuDeviceB devices.
    if (device.getFilterCleanProperty() && device instanceof FujitsuDeviceB) {
      opStatusList.add("filter_clean");
    }

    // get list of operation status active from OpStatus and add them to opStatusList to be displayed in Operation Status Dialog
    ArrayList opStatusPresent = OpStatus.getOpStatusforDevice(deviceOpStatus);
    if (!opStatusPresent.isEmpty()) {
      for (Object opStatus : opStatusPresent) {
        // Each decoded entry is added in string form, matching the keys added above.
        opStatusList.add(opStatus.toString());
      }
    }

    if(adapter == null) {
      adapter = new OpStatusAdapter(getActivity(), R.layout.list_item_opstatus, opStatusList, device);
      opStatusListView.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Callback for a completed filter reset; OpStatusDialogFragment implements it to close itself.
   */
  public interface FilterReset {
    void onFilterReset();
  }

  @Override
  public void onOpStatusChanged(boolean changed) {
    // The bits are reread before rebuilding because buildLayout reads the cached value; the
    // changed flag is not used.
    deviceOpStatus = device.getOpStatusBits();
    buildLayout();
  }
}
