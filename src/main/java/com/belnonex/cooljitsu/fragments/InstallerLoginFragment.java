package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.fglair.R;

/**
 * Entry to the installer menu from the drawer: shows the installer's notice and opens the
 * installer menu once the user confirms it.
 */
public class InstallerLoginFragment extends Fragment implements View.OnClickListener {

    public static InstallerLoginFragment newInstance() {
        return new InstallerLoginFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installer_login, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.menu_installer));
        view.findViewById(R.id.installer_continue).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        MainActivity.getInstance().pushFragment(InstallerMenuFragment.getInstance());
    }
}
