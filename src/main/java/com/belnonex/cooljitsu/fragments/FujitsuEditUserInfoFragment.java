/*
 * Builds the profile form and fills it from a profile fetch as soon as the view is created. The
 * two buttons lead to a profile save or a password change. Before each of the three session
 * manager calls, the activity's wait dialog is opened. On success the handler closes it and
 * updates the fields. On failure the shared ProfileErrorListener closes it and shows the error in
 * an alert.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.fglair.R;

/**
 * The signed-in user's profile: shows it, saves changed names and country, and changes the
 * password, all through the session manager.
 */
public class FujitsuEditUserInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * These are bound in onCreateView; showUser and the click handlers write to them and read from
     * them.
     */
    private TextView emailTextView;
    private EditText firstNameEditText, lastNameEditText, countryEditText;
    private EditText currentPasswordEditText, newPasswordEditText;

    public static FujitsuEditUserInfoFragment newInstance() {
        return new FujitsuEditUserInfoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user_info, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.user_info_title));
        emailTextView = (TextView) view.findViewById(R.id.user_info_email);
        firstNameEditText = (EditText) view.findViewById(R.id.user_info_first_name);
        lastNameEditText = (EditText) view.findViewById(R.id.user_info_last_name);
        countryEditText = (EditText) view.findViewById(R.id.user_info_country);
        currentPasswordEditText = (EditText) view.findViewById(R.id.user_info_current_password);
        newPasswordEditText = (EditText) view.findViewById(R.id.user_info_new_password);
        view.findViewById(R.id.user_info_save).setOnClickListener(this);
        view.findViewById(R.id.user_info_change_password).setOnClickListener(this);
        // The fetch is started only after every field is bound, because its response writes into
        // them.
        fetchUserProfile();
        return view;
    }

    private void fetchUserProfile() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser user) {
                MainActivity.getInstance().dismissWaitDialog();
                showUser(user);
            }
        }, new ProfileErrorListener());
    }

    private void showUser(AylaUser user) {
        emailTextView.setText(user.getEmail());
        firstNameEditText.setText(user.getFirstname());
        lastNameEditText.setText(user.getLastname());
        countryEditText.setText(user.getCountry());
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.user_info_save:
                saveUserProfile();
                break;
            case R.id.user_info_change_password:
                changePassword();
                break;
        }
    }

    private void saveUserProfile() {
        // A new AylaUser is built from the form instead of editing the fetched one.
        AylaUser user = new AylaUser();
        // The email comes from the read-only text view as last fetched. The names and the country
        // are trimmed.
        user.setEmail(emailTextView.getText().toString());
        user.setFirstname(firstNameEditText.getText().toString().trim());
        user.setLastname(lastNameEditText.getText().toString().trim());
        user.setCountry(countryEditText.getText().toString().trim());

        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        AMAPCore.sharedInstance().getSessionManager().updateUserProfile(user, new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser updatedUser) {
                MainActivity.getInstance().dismissWaitDialog();
                // The fields are refilled from the user the server returns, so they show what was
                // actually saved.
                showUser(updatedUser);
                MakeToast.makeToastStringResource(R.string.user_info_profile_saved);
            }
        }, new ProfileErrorListener());
    }

    private void changePassword() {
        String currentPassword = currentPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        // The passwords are not trimmed, so input made only of spaces counts as entered.
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword)) {
            MakeToast.makeToastStringResource(R.string.user_info_enter_passwords);
            return;
        }

        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        AMAPCore.sharedInstance().getSessionManager().updatePassword(currentPassword, newPassword,
                new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                        MainActivity.getInstance().dismissWaitDialog();
                        // Both fields are cleared only on success. After a failure they keep the
                        // text, so the user can try again.
                        currentPasswordEditText.setText(null);
                        newPasswordEditText.setText(null);
                        MakeToast.makeToastStringResource(R.string.user_info_password_changed);
                    }
                }, new ProfileErrorListener());
    }

    /**
     * The class is static, so it holds no reference to the fragment; it reaches the UI only
     * through the activity singleton.
     */
    private static class ProfileErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(AylaError error) {
            MainActivity.getInstance().dismissWaitDialog();
            // The title comes from the error string resource and the body from the AylaError's
            // message.
            MainActivity.getInstance().showAlertDialog(
                    MainActivity.getInstance().getString(R.string.error), error.getMessage(), true);
        }
    }
}
