/*
 * Shows the account screen, which has user-info, add-device and sign-out rows. Views are looked up
 * once in onCreateView. Click listeners and gray or normal styling are reapplied in onResume, so
 * the rows reflect the Ayla availability state each time the screen returns to the foreground. All
 * clicks go through one onClick that dispatches on the view id.
 */
package com.belnonex.cooljitsu.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.MenuHandler;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.registration.DeviceConnectFragment;
import com.belnonex.fglair.R;

public class AccountFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so that buildLayout can look up the row texts and arrows after onCreateView has
     * returned.
     */
    private View _rootVIew;

    private View _userInfo;
    private View _addDevice;
    private Button _signOut;

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }


    public AccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has filled the view fields through init, so the
        // availability check is repeated whenever the fragment becomes visible again.
        buildLayout();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        _rootVIew = inflater.inflate(R.layout.fragment_account, container, false);

        init(_rootVIew);
        MainActivity.getInstance().updateActionBar(getString(R.string.menu_account));
        return _rootVIew;
    }

    private void init(View rootView){
        _userInfo = rootView.findViewById(R.id.user_info_layout);
        _addDevice = rootView.findViewById(R.id.add_device_layout);
        _signOut = (Button)rootView.findViewById(R.id.btn_sign_out);
    }

    private void buildLayout(){

        //Setting either a null listener or a grayed-out arrow depending on whether or not the Ayla service
        //is available
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            // When Ayla is available, the rows become clickable, their text gets the normal
            // secondary color, and the arrow tint is cleared to undo any graying from an earlier
            // resume.
            _userInfo.setOnClickListener(this);
            _addDevice.setOnClickListener(this);
            ((TextView)_rootVIew.findViewById(R.id.user_info)).setTextColor(getResources().getColor(R.color.secondary_text));
            ((TextView)_rootVIew.findViewById(R.id.add_device)).setTextColor(getResources().getColor(R.color.secondary_text));

            ((ImageView)_rootVIew.findViewById(R.id.user_info_arrow)).clearColorFilter();
            ((ImageView)_rootVIew.findViewById(R.id.add_device_arrow)).clearColorFilter();
        } else {
            // Clearing the listeners makes both rows inert while the service is unavailable. The
            // arrows are tinted darker_gray with SRC_IN so that the whole icon takes the gray
            // color.
            _userInfo.setOnClickListener(null);
            _addDevice.setOnClickListener(null);

            ((TextView)_rootVIew.findViewById(R.id.user_info)).setTextColor(getResources().getColor(android.R.color.darker_gray));
            ((TextView)_rootVIew.findViewById(R.id.add_device)).setTextColor(getResources().getColor(android.R.color.darker_gray));

            ((ImageView)_rootVIew.findViewById(R.id.user_info_arrow)).setColorFilter(ContextCompat.getColor(getContext(),android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            ((ImageView)_rootVIew.findViewById(R.id.add_device_arrow)).setColorFilter(ContextCompat.getColor(getContext(),android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
        }

        // Sign out is wired up whatever the availability state, so the user can always leave the
        // account.
        _signOut.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_info_layout:
                // The user-info row checks the cloud service again at click time through
                // FujitsuDataModel, because the state may have changed since buildLayout ran. In
                // that case it shows a toast instead of opening the editor.
                if (FujitsuDataModel.getInstance().isCloudServiceAvailable()) {
                    launchUserInfo();
                } else {
                    MakeToast.makeToastStringResource(R.string.cloud_service_unavailable);
                }
                break;
            case R.id.add_device_layout:
                // Adding a device does no extra availability check at click time; it relies on the
                // listener having been set only when Ayla was available.
                addDevice();
                break;

            case R.id.btn_sign_out:
                MenuHandler.signOut();
                break;

        }
    }

    private void addDevice(){
        DeviceConnectFragment fragment = DeviceConnectFragment.newInstance();
        MainActivity.getInstance().pushFragment(fragment);
    }

    private void launchUserInfo(){
        FujitsuEditUserInfoFragment frag = FujitsuEditUserInfoFragment.newInstance();
        MainActivity.getInstance().pushFragment(frag);
    }

}
