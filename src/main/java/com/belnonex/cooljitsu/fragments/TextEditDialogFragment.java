/*
 * Builds a one-line edit dialog whose title, message and keyboard are chosen from the tag in its
 * arguments, then passes the text back on OK and closes. newInstance puts every value in the
 * argument bundle so the system can recreate the fragment, and onCreateView reads them back into
 * mTag and deviceKey, which onClick and onDismiss later use. The listener is only a field, set
 * with setTextChangedListener after creation. A fragment the system rebuilds therefore has no
 * listener, and OK then only stores a Wi-Fi password (for that tag) and dismisses.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.fglair.R;

/**
 * Dialog with one line of text to edit: names of devices and buildings, the service contact and
 * the Wi-Fi password. OK hands the text to the listener with the tag and device key it was opened
 * with. For "wifi_select" the password is stored in FujitsuUtils instead, and the fragment that
 * opened the dialog hears of it through its own DialogInterface.OnDismissListener.
 */
public class TextEditDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys for the values newInstance stores; onCreateView reads each one back.
     */
    private static final String DIGITS_ONLY = "digits_only";
    private static final String DEVICE_KEY = "device_key";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String EDIT_TEXT = "edit_text";
    private static final String TAG = "tag";

    /**
     * Called on OK with the entered text.
     */
    public interface TextChangeListener {
        /**
         * tag and deviceKey come back exactly as they were given to newInstance, so one listener
         * can tell several dialogs apart.
         */
        void textChanged(String tag, String newValue, String deviceKey);
    }

    /**
     * Not kept in the arguments, so it is null after the system recreates the fragment; onClick
     * checks for that.
     */
    private TextChangeListener textChangeListener;
    private String mTag;
    private String deviceKey;
    private EditText editText;

    /**
     * Title and message come from the tag.
     */
    public static TextEditDialogFragment newInstance(String deviceKey, String text, String tag) {
        // Passing null for title and message leaves them to the tag switch; a tag that matches no
        // case leaves both empty.
        return newInstance(false, deviceKey, null, null, text, tag);
    }

    /**
     * digitsOnly opens the phone keypad.
     */
    public static TextEditDialogFragment newInstance(boolean digitsOnly, String deviceKey, String title,
                                                     String message, String editText, String tag) {
        TextEditDialogFragment fragment = new TextEditDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(DIGITS_ONLY, digitsOnly);
        args.putString(DEVICE_KEY, deviceKey);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(EDIT_TEXT, editText);
        args.putString(TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTextChangedListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_text_edit, container, false);
        // requestFeature only takes effect before the window gets its content, which
        // DialogFragment adds after onCreateView returns, so calling it here drops the system
        // title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        mTag = args.getString(TAG);
        deviceKey = args.getString(DEVICE_KEY);
        String title = args.getString(TITLE);
        String message = args.getString(MESSAGE);
        int inputType = InputType.TYPE_CLASS_TEXT;

        // A switch on a String throws NullPointerException when mTag is null, so every caller must
        // pass a tag. For the matched tags, the strings chosen here replace any title and message
        // the caller gave, except in the DEVICE_NAME case.
        switch (mTag) {
            case FujitsuUtils.WIFI_SELECT:
                title = getString(R.string.text_edit_wifi_password_title);
                message = getString(R.string.text_edit_wifi_password_message);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case FujitsuUtils.ADD_BUILDING_TAG:
            case FujitsuUtils.ADD_DEVICE_TAG:
                title = getString(R.string.text_edit_add_building_title);
                message = getString(R.string.text_edit_add_building_message);
                break;
            case FujitsuUtils.EDIT_BUILDING_NAME_TAG:
            case FujitsuUtils.BUILDING_NAME:
                title = getString(R.string.text_edit_building_name_title);
                message = getString(R.string.text_edit_building_name_message);
                break;
            // A caller's title is kept here. When the title is null, both title and message fall
            // back to the room-name strings, so a message given without a title is replaced.
            case FujitsuUtils.DEVICE_NAME:
                if (title == null) {
                    title = getString(R.string.change_ac_room_name);
                    message = getString(R.string.change_ac_room_name_message);
                }
                break;
            case FujitsuUtils.SERVICE_EMAIL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
        }
        // Runs after the switch, so it overrides the input type set for any tag, including the
        // password type used for Wi-Fi.
        if (args.getBoolean(DIGITS_ONLY)) {
            inputType = InputType.TYPE_CLASS_PHONE;
        }

        ((TextView) rootView.findViewById(R.id.text_edit_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.text_edit_message)).setText(message);
        editText = (EditText) rootView.findViewById(R.id.text_edit_text);
        editText.setInputType(inputType);
        // Only on first creation: after a rotation the EditText restores what the user typed, and
        // the original text must not overwrite it. The cursor goes after the text, e.g. to
        // position 7 for "Kitchen".
        if (savedInstanceState == null) {
            editText.setText(args.getString(EDIT_TEXT));
            editText.setSelection(editText.getText().length());
        }
        rootView.findViewById(R.id.text_edit_ok).setOnClickListener(this);
        rootView.findViewById(R.id.text_edit_cancel).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss, but only OK reports. Cancel, back and outside taps send nothing to
        // the listener.
        if (v.getId() == R.id.text_edit_ok) {
            String newValue = editText.getText().toString();
            // The password is stored before the listener is called, so the stored value is already
            // the new one when the listener runs.
            if (FujitsuUtils.WIFI_SELECT.equals(mTag)) {
                FujitsuUtils.setWifiPassword(newValue);
            }
            if (textChangeListener != null) {
                textChangeListener.textChanged(mTag, newValue, deviceKey);
            }
        }
        dismiss();
    }

    /**
     * The registration screens that ask for the Wi-Fi password set no listener on this dialog: the
     * screen still shown beside it in the same fragment manager is told instead.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Read before super.onDismiss starts removing this fragment, so the manager is captured
        // while the fragment is still attached.
        FragmentManager fragmentManager = getFragmentManager();
        super.onDismiss(dialog);
        // Runs on every dismissal of the Wi-Fi dialog, whether by OK, Cancel or back, so the other
        // screen is told even when no password was saved.
        if (FujitsuUtils.WIFI_SELECT.equals(mTag) && fragmentManager != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                // DialogFragment itself implements OnDismissListener, so skipping dialog fragments
                // keeps this dialog and other open dialogs from being called. Only resumed screens
                // are told, and if more than one is resumed, each gets the call.
                if (fragment instanceof DialogInterface.OnDismissListener
                        && !(fragment instanceof DialogFragment) && fragment.isResumed()) {
                    ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
                }
            }
        }
    }
}
