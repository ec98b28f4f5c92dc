/*
 * Shows the hardware-check step of adding an air conditioner, and its Next button is the only
 * control wired up. Next pushes a fresh DeviceConnectFragment onto MainActivity. The lifecycle
 * overrides only call super and log, so the fragment keeps no state beyond its view references.
 */
package com.belnonex.cooljitsu.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.fglair.R;

public class FujitsuAddAcHwCheckFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "FG-AddPurHwCheckFrag";
    protected Button _next;        //next button
    protected RelativeLayout _backArrow;

    /**
     * Create a new instance of this fragment
     *
     * @return a new instance of this fragment
     */
    public static FujitsuAddAcHwCheckFragment newInstance() {
        return new FujitsuAddAcHwCheckFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.fujitsu_add_ac_hw_check, container, false);

        // _next is assigned only here, so it stays null until onCreateView has run.
        _next = (Button) view.findViewById(R.id.btnNext);
        _next.setOnClickListener(this);
        _next.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(LOG_TAG, "onAttach:");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume:");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "onPause:");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(LOG_TAG, "onDetach:");
    }


    @Override
    public void onClick(View v) {
        // Only btnNext is given this listener, so the default case never does anything; each tap
        // creates a new DeviceConnectFragment instance.
        switch (v.getId()) {
            case R.id.btnNext:
                Log.i(LOG_TAG, "onClick: next");
                MainActivity.getInstance().pushFragment(DeviceConnectFragment.newInstance());
                break;
            default:
                break;
        }
    }
}
