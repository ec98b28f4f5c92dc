/*
 * Shows the networks an AC found as a single-choice list with a password field, and hands back one
 * answer through ChooseAPResults. newInstance copies and sorts the results and remembers the
 * phone's network. onCreateDialog builds the list and preselects that network, and list clicks
 * update _selected and whether the password field shows. The answer comes from the Connect button
 * or, failing that, from onDismiss; _answered lets only the first of these through.
 */
package com.aylanetworks.agilelink.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick one of the Wi-Fi networks the AC has found (strongest first) and enter its
 * password.
 */
public class ChooseAPDialog extends DialogFragment {
    /**
     * The security value used for networks that report none; a network with this value gets no
     * password field.
     */
    private static final String OPEN_SECURITY = "None";

    /**
     * The chosen network, its security and the password; accessPoint is null when the dialog was
     * closed without a choice.
     */
    public interface ChooseAPResults {
        void choseAccessPoint(String accessPoint, String security, String password);
    }

    private List<AylaWifiScanResults.Result> _results = new ArrayList<>();
    private String _phoneSsid;
    private ChooseAPResults _listener;
    private int _selected = -1;
    /**
     * Keeps the listener to a single answer, even though a Connect press is followed by the
     * dismiss.
     */
    private boolean _answered;
    private EditText _password;

    public static ChooseAPDialog newInstance(AylaWifiScanResults.Result[] results, String phoneSsid, String phoneBssid) {
        ChooseAPDialog dialog = new ChooseAPDialog();
        dialog._results = new ArrayList<>(Arrays.asList(results));
        // Strongest first: for signals -70 (lhs) and -40 (rhs), rhs - lhs = 30 > 0, so -70 is
        // placed after -40.
        Collections.sort(dialog._results, new Comparator<AylaWifiScanResults.Result>() {
            @Override
            public int compare(AylaWifiScanResults.Result lhs, AylaWifiScanResults.Result rhs) {
                return rhs.signal - lhs.signal;
            }
        });
        dialog._phoneSsid = phoneSsid;
        return dialog;
    }

    public void setListener(ChooseAPResults listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[_results.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = _results.get(i).ssid;
            // If the phone's own network is in the list it is preselected; with duplicate names
            // the last one wins.
            if (names[i].equals(_phoneSsid)) {
                _selected = i;
            }
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.shell_dialog_choose_ap, null);
        _password = (EditText) view.findViewById(R.id.shell_ap_password);
        updatePasswordField();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shell_choose_ap_title)
                .setSingleChoiceItems(names, _selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _selected = which;
                        updatePasswordField();
                    }
                })
                .setView(view)
                .setPositiveButton(R.string.shell_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing Connect without choosing a row is answered like a cancel.
                        if (_selected >= 0) {
                            AylaWifiScanResults.Result result = _results.get(_selected);
                            answer(result.ssid, security(result), _password.getText().toString());
                        } else {
                            answer(null, null, null);
                        }
                    }
                })
                .setNegativeButton(R.string.shell_cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This also runs after Connect, but then _answered is already set, so it only reports null
        // after Cancel, back or an outside tap.
        answer(null, null, null);
    }

    private void answer(String accessPoint, String security, String password) {
        if (!_answered && _listener != null) {
            _answered = true;
            _listener.choseAccessPoint(accessPoint, security, password);
        }
    }

    private void updatePasswordField() {
        // The field is hidden before any row is chosen and for open networks. Text typed earlier
        // stays in the field and is still sent by Connect while the field is hidden.
        boolean open = _selected < 0 || OPEN_SECURITY.equals(security(_results.get(_selected)));
        _password.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    private static String security(AylaWifiScanResults.Result result) {
        return (result.security == null || result.security.isEmpty()) ? OPEN_SECURITY : result.security;
    }
}
