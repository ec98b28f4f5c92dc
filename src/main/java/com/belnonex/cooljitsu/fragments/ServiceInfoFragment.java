/*
 * Shows and edits the service contact name, phone number and email stored on the current air
 * conditioner. On each resume the three text fields are filled from the device. Tapping a row
 * opens a TextEditDialogFragment seeded with the current text and tagged with the field it edits.
 * The dialog calls back through textChanged, which matches the device key, dismisses the dialog,
 * checks the value and writes the matching device property, with a wait dialog until the update
 * reports back. An empty entry shows a placeholder label and writes a single space; an email that
 * fails the pattern check is not written.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 * This class holds service information for the user
 */
public class ServiceInfoFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, TextEditDialogFragment.TextChangeListener {

    View serviceNameLayout;
    View serviceNumberLayout;
    View serviceEmailLayout;

    TextView serviceNameTV;
    TextView serviceNumberTV;
    TextView serviceEmailTV;

    private TextEditDialogFragment dialogFragment;

    private FujitsuDevice fujitsuDevice;
    String deviceKey;

    /**
     * Tags handed to the edit dialog and returned in textChanged to tell which field was edited.
     */
    private final static String SERVICE_NAME = "service_Name";
    private final static String SERVICE_EMAIL = "service_Email";
    private final static String SERVICE_NUMBER = "service_Number";
    private final static String TEXT_EDIT_DIALOG = "TextEditDialog";

    private static final String LOG_TAG = "Service Info Fragment";

    /**
     * No arguments are set; the device comes from the data model in onCreate.
     */
    public static ServiceInfoFragment getInstance(){
        ServiceInfoFragment fragment = new ServiceInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is the data model's current device; deviceKey captured here is what
        // textChanged compares against to accept a result.
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        deviceKey = fujitsuDevice.getDeviceKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_info, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.service_info));
        initializeViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    private void initializeViews(View view) {
        serviceNameTV = (TextView) view.findViewById(R.id.servicetech_name);
        serviceNumberTV = (TextView) view.findViewById(R.id.servicetech_number);
        serviceEmailTV = (TextView) view.findViewById(R.id.servicetech_Email);

        serviceNameLayout = view.findViewById(R.id.servicetech_name_layout);
        serviceNumberLayout = view.findViewById(R.id.servicetech_number_layout);
        serviceEmailLayout = view.findViewById(R.id.servicetech_email_layout);

        serviceNameLayout.setOnClickListener(this);
        serviceNumberLayout.setOnClickListener(this);
        serviceEmailLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the fields on every resume, so they reflect the device's stored values when the
        // screen returns.
        buildLayout();

        // The up arrow acts as back while this screen is shown; onPause hands the toolbar back to
        // the drawer.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go back to the previous fragment
                MainActivity.getInstance().onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }

    private void buildLayout() {
        buildServiceInfo();
    }

    private void buildServiceInfo() {
        buildServiceName();
        buildServiceNumber();
        buildServiceEmail();
    }

    private void buildServiceEmail() {
        serviceEmailTV.setText(fujitsuDevice.getServiceContactEmail());
    }

    /**
     * Writes the contact name into the name field, while buildServiceName writes the number;
     * together with buildServiceEmail all three fields are filled.
     */
    private void buildServiceNumber() {
        serviceNameTV.setText(fujitsuDevice.getServiceContactName());
    }

    private void buildServiceName() {
        serviceNumberTV.setText(fujitsuDevice.getServiceContactNumber());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.servicetech_email_layout:
                // The field's current text seeds the dialog; only the phone-number dialog gets
                // digits set to true.
                showTextEditDialog(false,deviceKey,getString(R.string.change_service_contact_email_address),
                        getString(R.string.change_service_contact_email_address_message),
                        serviceEmailTV.getText().toString(),SERVICE_EMAIL);
                break;
            case R.id.servicetech_name_layout:
                showTextEditDialog(false,deviceKey,getString(R.string.change_service_contact_name),
                        getString(R.string.change_service_contact_name_message),
                        serviceNameTV.getText().toString(),SERVICE_NAME);
                break;
            case R.id.servicetech_number_layout:
                showTextEditDialog(true,deviceKey,getString(R.string.change_service_contact_phone_number),
                        getString(R.string.change_service_contact_phone_number_message),
                        serviceNumberTV.getText().toString(),SERVICE_NUMBER);
                break;
            default:
                break;
        }
    }

    private void showTextEditDialog(boolean digits, String deviceKey, String title, String message, String editText, String tag) {
        // A new dialog per tap, kept in a field so textChanged can dismiss it; deviceKey travels
        // with it so the callback can be matched to this device.
        dialogFragment = TextEditDialogFragment.newInstance(digits, deviceKey,title,message,editText,tag);
        dialogFragment.setTextChangedListener(this);
        dialogFragment.show(getFragmentManager(), TEXT_EDIT_DIALOG);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Tests the view's own focus rather than the hasFocus argument; toggleSoftInput flips the
        // keyboard, showing it if hidden and hiding it if shown.
        if(!v.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void textChanged(String tag, String newValue, String deviceKey) {
        Log.e(LOG_TAG,"new name " + newValue);
        // Results carrying another device key are ignored entirely: the dialog stays open and
        // nothing is written.
        if(deviceKey.equals(this.deviceKey)){
            if(dialogFragment != null && dialogFragment.isVisible()){
                dialogFragment.dismiss();
            }
            switch (tag){
                case SERVICE_NAME:
                    // An empty entry shows the placeholder label and sends a single space to the
                    // device instead of the empty string.
                    if(TextUtils.isEmpty(newValue)){
                        serviceNameTV.setText(R.string.name_building_settings);
                        setServiceContactName(" ");
                    }else {
                        serviceNameTV.setText(newValue);
                        setServiceContactName(newValue);
                    }
                    break;
                case SERVICE_EMAIL:
                    // Requires a local part, an @, a domain, a dot and then 2 to 64 letters; a
                    // value whose last dot is followed by one letter or by digits fails.
                    String emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";
                    if(TextUtils.isEmpty(newValue)) {
                        serviceEmailTV.setText(R.string.service_tech_email);
                        setServiceContactEmail(" ");
                    }else if(!newValue.matches(emailPattern)) {
                        MainActivity.getInstance().showAlertDialog(getString(R.string.Please_enter_a_valid_email_address),null,true);
                    }else {
                        serviceEmailTV.setText(newValue);
                        setServiceContactEmail(newValue);
                    }
                    break;
                case SERVICE_NUMBER:
                    if(TextUtils.isEmpty(newValue)){
                        serviceNumberTV.setText(R.string.servicetech_number);
                        setServiceContactNumber(" ");
                    }else {
                        serviceNumberTV.setText(newValue);
                        setServiceContactNumber(newValue);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setServiceContactEmail(String email) {
        // Each setter shows the wait dialog before sending and closes it in the callback whichever
        // way the update ends; only a failure adds an error alert.
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_email",email, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyKey, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if(!success){
                    MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                            String.format(Locale.getDefault(),
                                    getString(R.string.cannot_update_service_email),
                                    getString(R.string.please_try_again)), true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Writes service_contact_name; the failure alert puts the error line and the retry hint on
     * separate paragraphs.
     */
    private void setServiceContactName(String name) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_name",name, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyKey, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if(!success){
                    MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                            String.format(Locale.getDefault(), "%s\n\n%s",
                                    getString(R.string.cannot_update_service_name),
                                    getString(R.string.please_try_again)), true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * The phone number is stored under service_contact_phone, with the same wait-dialog and
     * failure handling as the other two setters.
     */
    private void setServiceContactNumber(String number) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_phone",number, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyKey, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if(!success){
                    MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                            String.format(Locale.getDefault(), "%s\n\n%s",
                                    getString(R.string.cannot_update_service_phone),
                                    getString(R.string.please_try_again)), true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }
}
