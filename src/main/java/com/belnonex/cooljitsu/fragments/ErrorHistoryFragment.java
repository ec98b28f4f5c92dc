/*
 * Lists up to ten nonzero error-code datapoints that the current device reported over the last 30
 * days. On each resume it shows a wait dialog and checks the stored device time zone, fetching it
 * through the device when the zone's ID contains "UTC". It then requests datapoints of the
 * error_code property and keeps values above zero. The list is reversed, capped and bound to the
 * RecyclerView through ErrorHistoryAdapter. The wait dialog is dismissed on each path that ends
 * the chain.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.adapters.ErrorHistoryAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ErrorHistoryFragment extends Fragment {
    private static final String LOG_TAG = "ErrorHistoryFragment";
    private FujitsuDevice fujitsuDevice;
    private RecyclerView recyclerView;
    /**
     * Filled by parseListforActiveDataPoints and possibly replaced by a subList view in showList;
     * it is rebuilt from scratch on each fetch.
     */
    private List<AylaDatapoint> errorHistoryDataPoints;

    public static ErrorHistoryFragment getInstance() {
        return new ErrorHistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_history, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.error_history));
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.error_recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        // Runs on every resume, so returning to this screen issues the requests again.
        buildLayout();
    }

    private void buildLayout() {
        fetchTimeZone();
    }

    private void fetchTimeZone() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        // Only a zone whose ID contains UTC triggers a fetch; any other stored zone is taken as
        // already known. Both callbacks go on to fetchErrorHistory, so if the fetch fails or
        // returns an empty ID, the history is still requested using the old zone.
        if (fujitsuDevice.getDeviceTimeZone().getID().contains("UTC")) {
            fujitsuDevice.getDevice().fetchTimeZone(
                    new Response.Listener<AylaTimeZone>() {
                        @Override
                        public void onResponse(AylaTimeZone response) {
                            if (!TextUtils.isEmpty(response.tzId))
                                fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone(response.tzId));
                            else
                                AylaLog.d(LOG_TAG, "Time zone ID is null");
                            fetchErrorHistory();
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                                    String.format(Locale.getDefault(), "%s\n\n%s",
                                            getString(R.string.get_time_zone_failed),
                                            getString(R.string.please_try_again_later)), true);
                            fetchErrorHistory();
                        }
                    });
        } else {
            fetchErrorHistory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }

    private void fetchErrorHistory() {
        // The calendar uses the device's zone, so the 30-day step is counted in device-local days.
        // For example, at 10:00 on the 31st, subtracting 30 days gives 10:00 on the 1st of that
        // month, and the range runs from that instant to now.
        Calendar calendar = GregorianCalendar.getInstance(fujitsuDevice.getDeviceTimeZone());
        Date today = calendar.getTime();
        // fetch the error codes of the last 30 days
        calendar.add(Calendar.DATE, -30);
        Date tillDate = calendar.getTime();
        AylaProperty property = fujitsuDevice.getDevice().getProperty("error_code");
        // The request object returned by fetchDatapoints is used only for logging through
        // toString; results arrive in the callbacks.
        Log.e("API request ", property.fetchDatapoints(0,
                tillDate,
                today,
                new Response.Listener<AylaDatapoint[]>() {
                    @Override
                    public void onResponse(AylaDatapoint[] response) {
                        MainActivity.getInstance().dismissWaitDialog();
                        parseListforActiveDataPoints(response);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().showAlertDialog(
                                null,
                                getString(R.string.requested_error_history_not_available), true);
                    }
                }).toString());
    }

    private void parseListforActiveDataPoints(AylaDatapoint[] response) {
        errorHistoryDataPoints = new ArrayList<>();
        // A null or empty response shows the no-history alert. A non-empty response whose values
        // are all zero or below still reaches showList, which then shows an empty list.
        if (response != null && response.length != 0) {
            for (AylaDatapoint datapoint : response) {
                // Each value is read as text and parsed as an int, so a non-numeric value throws
                // NumberFormatException.
                if (Integer.parseInt(datapoint.getValue().toString()) > 0) {
                    errorHistoryDataPoints.add(datapoint);
                }
            }
            showList();
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.no_error_history), true);
        }
    }

    public void showList() {
        MainActivity.getInstance().dismissWaitDialog();

        // Reversal puts the response's last datapoint first, and the cap then keeps the first ten.
        // With 14 kept datapoints, the last ten of the response are shown in reverse order.
        Collections.reverse(errorHistoryDataPoints);

        // show at most the 10 latest errors
        if (errorHistoryDataPoints.size() > 10)
            errorHistoryDataPoints = errorHistoryDataPoints.subList(0, 10);

        for (AylaDatapoint datapoint : errorHistoryDataPoints) {
            AylaLog.d("Error List ", "Value: " + datapoint.getValue());
        }

        ErrorHistoryAdapter adapter = new ErrorHistoryAdapter(errorHistoryDataPoints);
        // The layout manager and adapter are created anew on each call, replacing any list shown
        // by an earlier resume.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }
}
