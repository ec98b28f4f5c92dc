/*
 * Reads the two fields when the sign-in button is tapped and passes them to MainActivity.signIn,
 * but only after a local check that neither field is empty.
 */
package com.aylanetworks.agilelink.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.fglair.R;

/**
 * The shell's sign-in screen: email and password, checked by the cloud.
 */
public class SignInFragment extends Fragment implements View.OnClickListener {

    private EditText _email;
    private EditText _password;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shell_fragment_sign_in, container, false);
        _email = (EditText) view.findViewById(R.id.shell_email);
        _password = (EditText) view.findViewById(R.id.shell_password);
        view.findViewById(R.id.shell_sign_in_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed, but the password is used as typed, so spaces in a password count
        // and a password of only spaces passes the check.
        String email = _email.getText().toString().trim();
        String password = _password.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            // An empty field stops here with an alert, and signIn is not called.
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.shell_enter_email_and_password), true);
        } else {
            MainActivity.getInstance().signIn(email, password);
        }
    }
}
