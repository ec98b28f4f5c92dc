/*
 * Presents the add-device screen with two buttons: one pushes WPSConnectFragment and the other
 * pushes ManualModeFragment onto MainActivity. onResume registers the fragment with
 * NetworkConnectivity and onPause removes it, so connectivity events reach it only while the
 * screen is resumed. If connectivity becomes not_connected or unknown before either button has
 * been pressed, the user is alerted. The fragment then removes itself and returns to the root of
 * the back stack. Pressing a button sets a flag that turns off this dismissal for the rest of the
 * fragment's life.
 */
package com.belnonex.cooljitsu.registration;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.fglair.R;

/**
 * <p>
 * Lets the user choose between WPS and manual (AP) mode to connect a new device.
 * </p>
 */
public class DeviceConnectFragment extends Fragment implements View.OnClickListener, NetworkConnectivity.NetworkConnectivityListener {
    private final static String LOG_TAG = "DeviceConnectFragment";
    /**
     * Set by either connect button and never cleared in this class; once true, a later loss of
     * connectivity neither alerts nor dismisses this screen.
     */
    boolean startedWifiPairingAndRegistration = false;

    /**
     * Create a new instance of this fragment
     *
     * @return a new instance of this fragment
     */
    public static DeviceConnectFragment newInstance() {
        DeviceConnectFragment frag = new DeviceConnectFragment();
        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_deviceconnect, container, false);

        // Set the title bar
        MainActivity.getInstance().updateActionBar(getString(R.string.add_device));

        initControls(rootView);

        // Tell the fragment we want to handle options
        setHasOptionsMenu(true);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Up arrow does the same as the home case in onOptionsItemSelected: it re-enables the
        // drawer and then goes back.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
            }
        });

        //Check to see if user is connected to internet.  If not, let them know they need to
        if (NetworkConnectivity.get_connectivityState().equals(NetworkConnectivity.ConnectivityState.not_connected) || NetworkConnectivity.get_connectivityState().equals(NetworkConnectivity.ConnectivityState.unknown)) {
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.need_internet_connection_to_add_devices), true);
        }

        // Registered again on every resume and unregistered in onPause, so registrations stay
        // paired; an unknown state is treated like offline both above and in
        // networkConnectivityChanged.
        MainActivity.getInstance().get_networkConnectivity().registerListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The drawer is also re-enabled on pause, so it is turned back on however the user leaves
        // this screen.
        MainActivity.getInstance().enableDrawer();
        MainActivity.getInstance().get_networkConnectivity().unregisterListener(this);
    }

    private void initControls(View rootView) {
        rootView.findViewById(R.id.wps_connect_button).setOnClickListener(this);
        rootView.findViewById(R.id.ap_connect_button).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {

        Fragment fragment;

        switch (v.getId()) {

            case R.id.ap_connect_button:
                fragment = new ManualModeFragment();
                MainActivity.getInstance().pushFragment(fragment);
                // Both branches set the flag only after pushing the next step; a click on any
                // other view leaves it unchanged.
                startedWifiPairingAndRegistration = true;
                break;

            case R.id.wps_connect_button:
                fragment = new WPSConnectFragment();
                MainActivity.getInstance().pushFragment(fragment);
                startedWifiPairingAndRegistration = true;
                break;

        }

    }

    @Override
    public void networkConnectivityChanged(NetworkConnectivity.ConnectivityState connectivity) {

        if (connectivity != null && (connectivity.equals(NetworkConnectivity.ConnectivityState.not_connected) || connectivity.equals(NetworkConnectivity.ConnectivityState.unknown))) { //Don't do this if we're already registering a device

            if (startedWifiPairingAndRegistration == false) {

                Log.e(LOG_TAG, "networkConnectionChanged: mobile device is offline");

                MainActivity.getInstance().showAlertDialog(null, getString(R.string.need_internet_connection_to_add_devices), true);

                //Dismiss the fragment
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 250 ms later on a Handler bound to the thread that delivered the
                        // event; the checks skip removal if the activity or its fragment manager
                        // is gone, or if this fragment's view has already been destroyed.
                        if ((MainActivity.getInstance() != null && MainActivity.getInstance().getSupportFragmentManager() != null) && (DeviceConnectFragment.this.getView() != null)) {

                            FragmentTransaction ft = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
                            // commitNow removes the fragment synchronously, before the back stack
                            // is popped to the root.
                            ft.remove(DeviceConnectFragment.this).commitNow();
                            MainActivity.getInstance().popBackstackToRoot();
                        }
                    }
                }, 250);
            }
        }
    }
}
