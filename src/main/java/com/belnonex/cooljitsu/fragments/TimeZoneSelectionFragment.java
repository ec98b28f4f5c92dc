/*
 * Shows a searchable list of shortened time zone names split into letter sections, and sends the
 * chosen zone to the current device. Each resume rebuilds parsedIds from the platform IDs, and
 * that one list backs the adapter, the section header callback and the search filter. Typing
 * filters it by case-insensitive substring and removes the section headers; clearing the field
 * restores both. Picking a name maps it back to a full platform ID and asks for confirmation. It
 * then updates the device and returns to the previous screen, or shows an error dialog if the
 * update fails.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.timers.RecyclerSectionItemDecoration;
import com.belnonex.cooljitsu.timers.TimeZoneAdapter;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Fragment to control TimeZoneSelection screen.
 *
 */
public class TimeZoneSelectionFragment extends Fragment implements TimeZoneAdapter.TimeZoneListener {

    private static final String LOG_TAG = "FG-TimeZoneSelect";
    RecyclerView recyclerView;
    EditText inputSearch;
    TimeZoneAdapter timeZoneAdapter;
    RecyclerSectionItemDecoration sectionItemDecoration;
    /**
     * Sorted, deduplicated display names. getListTimeZones replaces this with a new list on every
     * resume and passes it to the adapter; the section callback and the filter read it as well.
     */
    List<String> parsedIds;
    /**
     * Kept so buildLayout can detach the previous watcher; otherwise each resume would add another
     * watcher, and every edit would run filter once per watcher.
     */
    TextWatcher textWatcher;
    private FujitsuDevice fujitsuDevice;

    /**
     * Creates a new instance of the TimeZoneSelectionFragment
     *
     * @return TimeZoneSelectionFragment
     */
    public static TimeZoneSelectionFragment newInstance() {
        return new TimeZoneSelectionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timezone, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.time_zone_fragment_title));
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        inputSearch = (EditText) view.findViewById(R.id.editTextSearch);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }


    @Override
    public void onResume() {
        super.onResume();
        buildLayout();
    }

    private void buildLayout() {
        // getListTimeZones must run here, before addDecoration, because it replaces parsedIds and
        // the section callback captures whichever list parsedIds holds at that moment.
        timeZoneAdapter = new TimeZoneAdapter(getActivity(), getListTimeZones(), this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        addDecoration();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(timeZoneAdapter);

        if (textWatcher != null) {
            inputSearch.removeTextChangedListener(textWatcher);
        }
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filter(editable.toString());
            }
        };
        inputSearch.addTextChangedListener(textWatcher);
    }

    /**
     * Detaches the previous decoration so only one set of letter headers is drawn, then attaches a
     * new one whose callback reads the current parsedIds.
     */
    private void addDecoration() {
        if (sectionItemDecoration != null) {
            recyclerView.removeItemDecoration(sectionItemDecoration);
        }
        sectionItemDecoration = new RecyclerSectionItemDecoration(
                20,
                true,
                getSectionCallback(parsedIds));


        recyclerView.addItemDecoration(sectionItemDecoration);
    }

    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<String> parsedIds) {
        return new RecyclerSectionItemDecoration.SectionCallback() {

            @Override
            public boolean isSection(int position) {
                // A row starts a new section when it is the first row or its first character
                // differs from the row above. For example, "Bahia" after "Azores" starts a
                // section, while "Adelaide" after "Accra" does not. Positions index parsedIds, so
                // the callback only fits while the adapter shows the full list.
                return position == 0
                        || !Objects.equals(parsedIds.get(position).substring(0, 1),
                        parsedIds.get(position - 1).substring(0, 1));
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return parsedIds.get(position).substring(0, 1);

            }
        };
    }


    /**
     * Empty text restores the full list and its headers. Otherwise the headers are removed, since
     * their positions would no longer match the shorter list, and only names containing the text
     * in any letter case are kept; for example, "ber" keeps "Berlin".
     */
    private void filter(String text) {
        if (text.isEmpty()) {
            addDecoration();
            timeZoneAdapter.filterList(parsedIds);
            timeZoneAdapter.notifyDataSetChanged();
        } else {
            recyclerView.removeItemDecoration(sectionItemDecoration);
            ArrayList<String> filteredList = new ArrayList<>();
            for (String timeZone : parsedIds) {
                if (timeZone.toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(timeZone);
                }
            }
            timeZoneAdapter.filterList(filteredList);
        }
    }


    /**
     * Shortens each platform ID with parsedTimeZoneId and drops names containing "GMT+" or "GMT-",
     * so "Etc/GMT+5" becomes "GMT+5" and is dropped. Each name is added once, so
     * "America/Indianapolis" and "America/Indiana/Indianapolis" give a single "Indianapolis". The
     * sort is case-sensitive natural String order.
     */
    private List<String> getListTimeZones() {
        parsedIds = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            id = parsedTimeZoneId(id);
            if (!id.contains("GMT+") && !id.contains("GMT-")) {
                if (!parsedIds.contains(id)) {
                    parsedIds.add(id);
                }
            }
        }
        Collections.sort(parsedIds);
        return parsedIds;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTimeZoneSelected(final String id) {
        hideSoftKeyBoard();
        // Maps the short display name back to the first platform id whose short name equals it,
        // e.g. "Berlin" to "Europe/Berlin". The break means at most one confirmation dialog is shown.
        for (final String availableId : TimeZone.getAvailableIDs()) {
            Resources res = MainActivity.getInstance().getResources();
            if (parsedTimeZoneId(availableId).equals(id)) {
                // The confirmation shows the full platform ID; only Yes sends it to the device,
                // and No just logs.
                MainActivity.getInstance().showAlertDialog(null, String.format(res.getString(R.string.change_time_zone_string), availableId), false, MainActivity.AlertDialogButtons.both,
                        res.getString(android.R.string.yes), res.getString(android.R.string.no), new MainActivity.showAlertDialogListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                setTimeZone(TimeZone.getTimeZone(availableId));
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                Log.d(LOG_TAG, "onNegativeButtonClicked: timezone change canceled");
                            }
                        });
                Log.w(LOG_TAG, "onTimeZoneSelected: " + TimeZone.getTimeZone(availableId));
                break;
            }
        }
    }

    private void hideSoftKeyBoard() {
        // The keyboard is hidden only when the input method is taking text and some view in the
        // activity has focus, because its window token is needed.
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isAcceptingText()) {
            if (MainActivity.getInstance().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(MainActivity.getInstance().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Closes the confirmation, shows a wait dialog and sends the ID to the device; both callbacks
     * close the wait dialog. On success the device stores the zone named by the response, not the
     * ID that was sent, and the screen goes back.
     */
    private void setTimeZone(TimeZone tz) {
        MainActivity.getInstance().dismissAlertDialog();
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.getDevice().updateTimeZone(tz.getID(),
                new Response.Listener<AylaTimeZone>() {
                    @Override
                    public void onResponse(AylaTimeZone response) {
                        // TimeZone.getTimeZone returns GMT for an ID it does not know.
                        fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone(response.tzId));
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().onBackPressed();
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        String title = getString(R.string.error);
                        String message = String.format(Locale.getDefault(),
                                "%s\n\n%s",
                                getString(R.string.timezone_update_failure, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again));
                        MainActivity.getInstance().showAlertDialog(title, message, true);
                    }
                });
    }

    /**
     * IDs containing Eastern, Central, Mountain or Pacific stay whole, so "US/Pacific" and
     * "Canada/Pacific" remain separate rather than both becoming "Pacific"; this also keeps
     * "Pacific/Auckland" whole. Any other ID keeps the text after its last slash, so
     * "Europe/Berlin" gives "Berlin". With no slash, lastIndexOf returns -1, so "UTC" stays "UTC".
     */
    private String parsedTimeZoneId(String timeZoneId) {
        if (timeZoneId.contains("Eastern") || timeZoneId.contains("Central") || timeZoneId.contains("Mountain") || timeZoneId.contains("Pacific"))
            return timeZoneId;
        else
            return timeZoneId.substring(timeZoneId.lastIndexOf('/') + 1);
    }
}
