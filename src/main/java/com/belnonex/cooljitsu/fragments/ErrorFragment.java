/*
 * Shows the current device's error in a dialog. The data model's current device supplies a numeric
 * error code, which the database adapter turns into a hex code and a description for the two text
 * views. The adapter and data model are obtained in onCreate, before onCreateView reads them.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.fglair.R;

/*
This Error Fragment shows the current error of the device.
The error code and description are looked up in the database;
"0000" is shown when no code is found.
 */
public class ErrorFragment extends DialogFragment {
    public static String DEVICE_DSN_KEY = "device_dsn";
    FujitsuDataModel dataModel;
    String deviceKey;
    TextView errorCodeTextView;
    TextView errorDescriptionTextView;
    TemperatureDatabaseAdapter databaseAdapter;
    View view;

    /**
     * The device key travels in the arguments bundle under DEVICE_DSN_KEY, so it survives fragment
     * recreation; onCreate reads it back.
     */
    public static ErrorFragment newInstance(String deviceKey) {
        ErrorFragment frag = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_DSN_KEY, deviceKey);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataModel = FujitsuDataModel.getInstance();
        deviceKey = getArguments().getString(DEVICE_DSN_KEY);
        databaseAdapter = dataModel.getDatabaseAdapter(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_error, container, false);
        initializeViews();
        return view;
    }

    private void initializeViews() {
        errorCodeTextView = (TextView) view.findViewById(R.id.error_code);
        errorDescriptionTextView = (TextView) view.findViewById(R.id.error_description);

        // A code of zero or less skips both lookups, leaving the text views with whatever the
        // layout gives them. For code 5 both strings are looked up, and an empty description falls
        // back to the unknown_error string.
        if (getCurrentDevice().getErrorCode() > 0) {
            int errorCode = getCurrentDevice().getErrorCode();
            String errorValue = databaseAdapter.getErrorString(errorCode);
            String errorHexValue = databaseAdapter.getErrorHexValue(errorCode);

            if (!TextUtils.isEmpty(errorHexValue))
                errorCodeTextView.setText(errorHexValue);
            else
                errorCodeTextView.setText("0000");

            if (!TextUtils.isEmpty(errorValue))
                errorDescriptionTextView.setText(errorValue);
            else
                errorDescriptionTextView.setText(R.string.unknown_error);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is requested here on the freshly created dialog rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Reads the data model on every call instead of caching, so the lookup reflects whichever
     * device is current at that moment.
     */
    private FujitsuDevice getCurrentDevice() {
        return FujitsuDataModel.getInstance().getCurrentDevice();
    }
}
