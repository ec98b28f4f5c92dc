/*
 * Lets the user pick a country from a list read through TemperatureDatabaseAdapter. Each spinner
 * selection also looks up that country's region. Confirming stores the region and country through
 * RegionUtils, notifies the listener, closes the database, initializes AMAPCore and removes the
 * fragment. The database adapter is created in onCreate, read in onCreateView and onItemSelected,
 * and closed either on confirmation or in onDestroy, whichever comes first.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.RegionUtils;
import com.belnonex.cooljitsu.model.CountryAdapter;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.fglair.R;

import java.util.List;

/**
 * This class represents the Display Logic for the Country Selection Fragment
 */

public class CountrySelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String EU_REGION = "EU";
    private static final String CHINA_REGION = "CHINA";
    private static final String US_REGION = "US";

    Spinner countrySpinner;

    Button confirmButton;

    List<String> countries;

    ImageView plainMapImageView;
    ImageView chinaImageView;
    ImageView euImageView;
    ImageView northAmericaImageView;

    TemperatureDatabaseAdapter temperatureDatabaseAdapter;

    /**
     * May be null; onClick checks it before calling onRegionSelected.
     */
    RegionUtils.RegionSelectionInterface listener;

    /**
     * Set by onItemSelected. Together with region, it must be non-empty before confirmation is
     * accepted.
     */
    String country;

    String region;

    public RegionUtils.RegionSelectionInterface getListener() {
        return listener;
    }

    public void setListener(RegionUtils.RegionSelectionInterface listener) {
        this.listener = listener;
    }

    /**
     * Creates a CountrySelectionFragment with the given listener for response function
     * @param listener listener to run function defined in parent activity
     * @return countrySelectionFragment
     */
    public static CountrySelectionFragment newInstance(RegionUtils.RegionSelectionInterface listener) {
        CountrySelectionFragment fragment = new CountrySelectionFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView reads the country list. It is closed
        // after a confirmed selection or when the fragment is destroyed.
        temperatureDatabaseAdapter = new TemperatureDatabaseAdapter(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null){
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        final View rootView = inflater.inflate(R.layout.fragment_country_selection, container, false);
        // Depends on the adapter created in onCreate, which runs before onCreateView.
        countries = temperatureDatabaseAdapter.getCountryList();

        initViews(rootView);
        return rootView;
    }

    /**
     * Initializes all the views necessary for this view and hides the regional maps
     * @param rootView the inflated layout holding the views
     */
    private void initViews(View rootView){
        countrySpinner = (Spinner) rootView.findViewById(R.id.countrySelectionSpinner);
        confirmButton = (Button)rootView.findViewById(R.id.confirmBtn);
        plainMapImageView = (ImageView)rootView.findViewById(R.id.map_plain);
        euImageView = (ImageView)rootView.findViewById(R.id.map_europe);
        northAmericaImageView = (ImageView)rootView.findViewById(R.id.map_north_america);
        chinaImageView = (ImageView)rootView.findViewById(R.id.map_china);

        // Only the plain map can become visible through the shown code; the regional maps stay
        // hidden.
        euImageView.setVisibility(View.GONE);
        northAmericaImageView.setVisibility(View.GONE);
        chinaImageView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        buildLayout();
    }

    /**
     * Builds layout and sets listeners for the views.
     */
    private void buildLayout() {
        // Closes any wait dialog still open on the activity once this screen is in front.
        MainActivity.getInstance().dismissWaitDialog();
        confirmButton.setOnClickListener(this);
        // A new spinner adapter is built on every resume from the list loaded in onCreateView.
        ArrayAdapter adapter = new CountryAdapter(getActivity(), R.layout.country_selection_spinner, countries);
        adapter.setDropDownViewResource(R.layout.country_selection_spinner);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(this);
    }


    @Override
    public void onClick(View v) {
        // TextUtils.isEmpty treats null as empty, so pressing confirm before any selection (or
        // before a region has been looked up) shows the invalid-region toast.
        if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(region)) {

            // The thread policy is relaxed only to allow disk writes while setRegion runs on the
            // calling thread, and the previous policy is restored right after.
            StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().build());
            RegionUtils.setRegion(getActivity(), region, country);
            StrictMode.setThreadPolicy(old);

            if (listener != null) {
                listener.onRegionSelected(true);
            }
            // Nulling the adapter after closing it keeps onDestroy from closing it again and makes
            // later onItemSelected calls skip the region lookup.
            temperatureDatabaseAdapter.closeDatabase();
            temperatureDatabaseAdapter = null;
            // AMAPCore is initialized only after the region has been stored, using the parameters
            // and instance from MainActivity.
            AMAPCore.initialize(MainActivity.getAppParameters(MainActivity.getInstance()), MainActivity.getInstance());
            // The fragment removes itself once the selection is saved.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        } else {
            MakeToast.makeToastStringResource(R.string.invalid_region);
        }
    }

    /**
     * Performs the same StrictMode-wrapped RegionUtils.setRegion call as onClick, without
     * notifying the listener or closing the database.
     */
    public void writeToSharedPrefs(String region, String country) {
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().build());
        RegionUtils.setRegion(getActivity(), region, country);
        StrictMode.setThreadPolicy(old);
    }

    @Override
    public void onDestroy() {
        // The adapter may already have been closed and nulled by a confirmed selection.
        if (temperatureDatabaseAdapter != null) {
            temperatureDatabaseAdapter.closeDatabase();
            temperatureDatabaseAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The country is the selected item's string form, which also serves as the key for the
        // region lookup.
        country = parent.getSelectedItem().toString();
        // After confirmation the adapter is null, so region keeps its last value while country
        // still updates.
        if (temperatureDatabaseAdapter != null) {
            plainMapImageView.setVisibility(View.VISIBLE);
            region = temperatureDatabaseAdapter.getRegion(country);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only shows the plain map; country and region keep their previous values.
        plainMapImageView.setVisibility(View.VISIBLE);
    }
}
