/*
 * Hosts one of three status panels in a dialog without a title bar, chosen by the flags in its
 * arguments: the error panel, the powerful panel, or the operation status list. The child panel is
 * added only on first creation; after recreation the child fragment manager restores it. For the
 * operation status case the dialog registers itself with FujitsuUtils as the filter reset handler
 * and clears that registration before closing itself in onFilterReset.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

public class OpStatusDialogFragment extends DialogFragment implements OpStatusFragment.FilterReset{

  private static String LOG_TAG = "OperationStatusDialog";
  public static String DEVICE_DSN_KEY = "device_dsn";
  public static String IS_ERROR = "is_error";
  public static String IS_POWERFUL = "is_powerful";

  FujitsuDataModel dataModel;
  boolean isError;
  boolean isPowerful;
  String deviceKey;

  public OpStatusDialogFragment() {
  }

  /**
   * The key and both flags go into the arguments so onCreate can read them back after recreation.
   * If both flags are true, the error panel wins because isError is checked first.
   */
  public static OpStatusDialogFragment newInstance(String deviceKey, boolean isErrorDialog, boolean isPowerfulDialog) {
    OpStatusDialogFragment frag = new OpStatusDialogFragment();
    Bundle args = new Bundle();
    args.putString(DEVICE_DSN_KEY, deviceKey);
    args.putBoolean(IS_ERROR, isErrorDialog);
    args.putBoolean(IS_POWERFUL, isPowerfulDialog);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dataModel = FujitsuDataModel.getInstance();
    deviceKey = getArguments().getString(DEVICE_DSN_KEY);
    isError = getArguments().getBoolean(IS_ERROR);
    isPowerful = getArguments().getBoolean(IS_POWERFUL);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.dialogfragment_opstatus, container,
        false);

    if (savedInstanceState != null) {
      // The child fragment is restored by the child fragment manager; only the filter reset
      // registration is renewed.
      if (!isError && !isPowerful) {
        FujitsuUtils.setFilterReset(this);
      }
    } else if (isError) {
      ErrorFragment fragment = ErrorFragment.newInstance(deviceKey);
      getChildFragmentManager().beginTransaction().add(R.id.operation_status_fragment, fragment).commit();
    } else if (isPowerful) {
      // PowerfulFragment receives the device object looked up by key, along with this dialog.
      PowerfulFragment fragment = PowerfulFragment.newInstance(new FujitsuDeviceUtils().getDevice(deviceKey), this);
      getChildFragmentManager().beginTransaction().add(R.id.operation_status_fragment, fragment).commit();
    } else {
      FujitsuUtils.setFilterReset(this);
      OpStatusFragment fragment = OpStatusFragment.newInstance(deviceKey);
      getChildFragmentManager().beginTransaction().add(R.id.operation_status_fragment, fragment).commit();
    }

    initControls(rootView);
    return rootView;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The title bar is removed here because a window feature must be requested before the dialog's
    // content is set.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  private void initControls(View rootView) {

  }

  @Override
  public void onFilterReset() {
    // The registration is cleared before dismissing, so FujitsuUtils no longer holds this dialog
    // once it closes.
    FujitsuUtils.setFilterReset(null);
    dismiss();
  }
}
