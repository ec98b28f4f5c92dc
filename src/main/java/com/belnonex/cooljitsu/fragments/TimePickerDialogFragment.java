package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import org.threeten.bp.LocalTime;

/**
 * Time picker opened at a given time, in 24-hour form when the phone is set so. The chosen time
 * goes to the listener passed to newInstance.
 */
public class TimePickerDialogFragment extends DialogFragment {

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    private TimePickerDialog.OnTimeSetListener listener;

    public static TimePickerDialogFragment newInstance(TimePickerDialog.OnTimeSetListener listener, LocalTime time) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(HOUR, time.getHour());
        args.putInt(MINUTE, time.getMinute());
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), listener, getArguments().getInt(HOUR),
                getArguments().getInt(MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
