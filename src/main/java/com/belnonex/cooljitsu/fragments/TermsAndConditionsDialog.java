package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.RegionUtils;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the terms and conditions for the country the user selected. The text is the plain-text
 * asset that the database maps the country to. OK closes the dialog; back and outside taps close
 * it only when it is cancelable, and then the cancel listener is told.
 */
public class TermsAndConditionsDialog extends Dialog implements View.OnClickListener {

    private static final String LOG_TAG = "TermsAndConditions";

    public TermsAndConditionsDialog(Context context, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_terms_and_conditions);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.terms_and_conditions_text)).setText(readTerms());
        findViewById(R.id.terms_and_conditions_ok).setOnClickListener(this);
    }

    /**
     * Empty when no terms file is mapped to the selected country.
     */
    private String readTerms() {
        Context context = getContext();
        String filename = FujitsuDataModel.getInstance().getDatabaseAdapter(context)
                .getTermsAndConditionsFilename(RegionUtils.getCountrySelected(context));
        if (filename == null) {
            return "";
        }
        try (InputStream input = context.getAssets().open(filename)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toString("UTF-8");
        } catch (IOException e) {
            Log.e(LOG_TAG, "readTerms: cannot read " + filename, e);
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
