/*
 * Builds the installer menu for the current device and routes each row either straight to another
 * screen or through a device mode change first. The function row and the three zone rows send a
 * mode request through InstallerUtils or ZoneSettingsUtils behind a wait dialog. The matching
 * callback dismisses that dialog, then pushes the next screen or shows an error. The zone rows
 * share zone_setting_clicked, which onClick sets before the request so onZoneServiceModeUpdated
 * knows which screen to open. The test run switch mirrors the device property and is resynced on
 * resume, on property changes and after a successful update, while device listeners stay
 * registered only between onResume and onPause.
 */
package com.belnonex.cooljitsu.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.CustomBackPressed;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.InstallerUtils;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.fglair.R;

import java.util.Locale;

public class InstallerMenuFragment extends Fragment implements View.OnClickListener, AylaDevice.DeviceChangeListener,
    CompoundButton.OnCheckedChangeListener, InstallerUtils.InstallerSettingsListener, ZoneSettingsUtils.ZoneSettingsListener, CustomBackPressed {

  private static final String LOG_TAG = "InstallerMenu";
  /**
   * Values stored in zone_setting_clicked to record which zone row started the zone service mode
   * request.
   */
  private static final int ZONE_FUNCTION_SETTINGS = 1;
  private static final int ZONE_OUTLET_SETTINGS = 2;
  private static final int ZONE_SETTINGS = 3;

  private FujitsuDevice fujitsuDevice;
  private InstallerUtils installerUtils;
  private ZoneSettingsUtils zoneSettingsUtils;
  /**
   * Written by onClick before the request is sent and read by onZoneServiceModeUpdated when the
   * reply arrives; it starts at 0, which matches none of the cases there, so no screen is pushed
   * for it.
   */
  int zone_setting_clicked = 0;

  Switch testRunToggle;

  View functionLayout;

  View serviceLayout;

  View zoneFunctionsLayout;

  View zonesLayout;

  View zoneSettingsLayout;

  View zonesLayoutSeparator;

  View zoneSettingsSeparator;

  View zoneFunctionsSeperator;

  View errorHistoryLayout;

  public static InstallerMenuFragment getInstance() {
    return new InstallerMenuFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Captured once at creation; both helpers below are bound to this same device and report back
    // to this fragment as their listener.
    fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
    installerUtils = new InstallerUtils(fujitsuDevice, this);
    zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice, this);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_installer_menu, container, false);
    MainActivity.getInstance().updateActionBar(getString(R.string.menu_installer));
    initializeViews(view);
    return view;
  }

  /**
   * Finds the menu rows and wires their click handling; the test run switch and the service row
   * get listeners only when the availability check below passes, otherwise they are left unwired
   * and drawn grey.
   */
  private void initializeViews(View view) {
    testRunToggle = (Switch) view.findViewById(R.id.testRun_toggle);
    functionLayout = view.findViewById(R.id.function_layout);
    serviceLayout = view.findViewById(R.id.serviceContact_layout);
    functionLayout.setOnClickListener(this);

    // Test Run and Service are only enabled when the cloud service is available and the device is online
    if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline()) {
      testRunToggle.setOnCheckedChangeListener(this);
      testRunToggle.setEnabled(true);
      serviceLayout.setOnClickListener(this);
      ((TextView) view.findViewById(R.id.testRun_label)).setTextColor(getResources().getColor(R.color.secondary_text));
      ((TextView) view.findViewById(R.id.service_settings)).setTextColor(getResources().getColor(R.color.secondary_text));
      ((ImageView) view.findViewById(R.id.service_arrow)).clearColorFilter();
    } else {
      testRunToggle.setOnCheckedChangeListener(null);
      testRunToggle.setEnabled(false);
      serviceLayout.setOnClickListener(null);
      ((TextView) view.findViewById(R.id.testRun_label)).setTextColor(getResources().getColor(android.R.color.darker_gray));
      ((TextView) view.findViewById(R.id.service_settings)).setTextColor(getResources().getColor(android.R.color.darker_gray));
      ((ImageView) view.findViewById(R.id.service_arrow)).setColorFilter(
          ContextCompat.getColor(getContext(), android.R.color.darker_gray),
          PorterDuff.Mode.SRC_IN);
    }

    // The zone rows are always wired here; buildLayout hides them afterwards when the device's
    // capabilities do not include zone control.
    zonesLayout = view.findViewById(R.id.zones_list_layout);
    zonesLayout.setOnClickListener(this);
    zoneSettingsLayout = view.findViewById(R.id.zones_settings_installer_layout);
    zoneSettingsLayout.setOnClickListener(this);
    zoneFunctionsLayout = view.findViewById(R.id.zones_functions_installer_layout);
    zoneFunctionsLayout.setOnClickListener(this);

    // The separators are kept so buildLayout can hide them together with the zone rows they belong
    // to.
    zonesLayoutSeparator = view.findViewById(R.id.separator5);
    zoneSettingsSeparator = view.findViewById(R.id.separator6);
    zoneFunctionsSeperator = view.findViewById(R.id.separator7);
    errorHistoryLayout = view.findViewById(R.id.error_history_layout);
    errorHistoryLayout.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The layout is rebuilt before listening starts, so the switch shows the current property
    // before any change callback can arrive.
    buildLayout();
    installerUtils.startListening(this);
    startListening();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both listeners added in onResume are removed here, so device and installer callbacks do not
    // reach the fragment while it is paused.
    installerUtils.stopListening();
    stopListening();
  }

  /**
   * Registers for change events on the underlying device object; deviceChanged then filters them
   * by serial number.
   */
  public void startListening() {
    if (fujitsuDevice != null) {
      fujitsuDevice.getDevice().addListener(this);
    }
  }

  public void stopListening() {
    if (fujitsuDevice != null) {
      fujitsuDevice.getDevice().removeListener(this);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.testRun_toggle:
        // isPressed separates a user tap from a programmatic setChecked, which must not send a
        // request to the device.
        if (buttonView.isPressed()) {
          // Turning test run off from the app is refused while the device reports it on: with the
          // property true and the switch just unchecked, the switch is flipped back to checked and
          // an explanation is shown. Any other change, such as off to on, is sent to the device.
          if (fujitsuDevice.getTestRunProperty() && !buttonView.isChecked()) {
            resetChecked(buttonView);
            String title = getStringFromResource(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(),
                "%s\n\n\n%s",
                RulesEngine.getInstance().getPropertyNameLabel("test_run"),
                getStringFromResource(R.string.disable_test_run_message));
            MainActivity.getInstance().showAlertDialog(title, message, true);
          } else {
            updateTestRun(buttonView.isChecked());
          }
        }
        break;
    }
  }

  private String getStringFromResource(int id) {
    return MainActivity.getInstance().getResources().getString(id);
  }

  private void updateTestRun(boolean isOn) {
    // The wait dialog stays up until onTestRunUpdated dismisses it.
    MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
    installerUtils.setTestRun(isOn);
  }

  /**
   * Inverts the switch with its listener detached, so the correction does not re-enter
   * onCheckedChanged and send a request or show the dialog again.
   */
  private void resetChecked(CompoundButton buttonView) {
    buttonView.setOnCheckedChangeListener(null);
    buttonView.setChecked(!buttonView.isChecked());
    buttonView.setOnCheckedChangeListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.function_layout:
        // Service mode is entered first; the function settings screen opens only from
        // onServiceModeUpdated when the request succeeds.
        MainActivity.getInstance().showWaitDialog(R.string.entering_service_mode, R.string.please_wait);
        installerUtils.setServiceMode(true);
        break;

      case R.id.serviceContact_layout:
        launchServiceFragment();
        break;
      case R.id.zones_functions_installer_layout:
        // The choice is recorded before the request because the result comes back later, in
        // onZoneServiceModeUpdated.
        zone_setting_clicked = ZONE_FUNCTION_SETTINGS;
        launchZonesFunctionsFragment();
        break;
      case R.id.zones_list_layout:
        zone_setting_clicked = ZONE_SETTINGS;
        launchZonesListFragment();
        break;
      case R.id.zones_settings_installer_layout:
        zone_setting_clicked = ZONE_OUTLET_SETTINGS;
        launchZonesSettingsFragment();
        break;
      case R.id.error_history_layout:
        launchErrorHistory();
        break;
    }
  }

  private void launchErrorHistory() {
    MainActivity.getInstance().pushFragment(ErrorHistoryFragment.getInstance());
  }

  /**
   * All three zone launchers send the same request; which screen follows is decided only by
   * zone_setting_clicked.
   */
  private void launchZonesFunctionsFragment() {
    if (checkOpModeForZoneSettings()) {
      MainActivity.getInstance().showWaitDialog(R.string.entering_zone_service_mode, R.string.please_wait);
      zoneSettingsUtils.setZoneServiceMode(true, false);
    }
  }

  private void launchZonesSettingsFragment() {
    if (checkOpModeForZoneSettings()) {
      MainActivity.getInstance().showWaitDialog(R.string.entering_zone_service_mode, R.string.please_wait);
      zoneSettingsUtils.setZoneServiceMode(true, false);
    }
  }

  private void launchZonesListFragment() {
    if (checkOpModeForZoneSettings()) {
      MainActivity.getInstance().showWaitDialog(R.string.entering_zone_service_mode, R.string.please_wait);
      zoneSettingsUtils.setZoneServiceMode(true, false);
    }
  }

  /**
   * Zone settings are allowed only when the operating mode value is 0; any other value shows a
   * locked-mode dialog and returns false, so no request is sent and no wait dialog appears.
   */
  private boolean checkOpModeForZoneSettings() {
    boolean allowed = false;
    if (fujitsuDevice.getOpMode() != 0) {

      String title = getStringFromResource(R.string.mode_locked_title);
      String message = String.format(Locale.getDefault(),
          "%s\n\n%s",
          getStringFromResource(R.string.zone_service_mode),
          getStringFromResource(R.string.zone_setting_locked_operating_mode_off));
      MainActivity.getInstance().showAlertDialog(title, message, true);
    } else {
      allowed = true;
    }
    return allowed;
  }

  /**
   * Reached for ZONE_OUTLET_SETTINGS, the zone settings row, with the device key and true.
   */
  private void pushZoneSettingFragment() {
    ZoneSettingsFragment fragment = ZoneSettingsFragment.newInstance(fujitsuDevice.getDeviceKey(), true);
    MainActivity.getInstance().pushFragment(fragment);
  }

  private void pushZoneFunctionsFragment() {
    // true here marks the zone path, while launchFunctionSettingsFragment passes false for the
    // service mode path.
    FunctionSettingsFragment frag = FunctionSettingsFragment.getInstance(true);
    MainActivity.getInstance().pushFragment(frag);
  }

  private void pushZoneListFragment() {
    ZoneOutletSettingsFragment fragment = ZoneOutletSettingsFragment.newInstance(fujitsuDevice.getDeviceKey(), true);
    MainActivity.getInstance().pushFragment(fragment);
  }

  private void launchFunctionSettingsFragment() {
    FunctionSettingsFragment frag = FunctionSettingsFragment.getInstance(false);
    MainActivity.getInstance().pushFragment(frag);
  }

  private void launchServiceFragment() {
    ServiceInfoFragment frag = ServiceInfoFragment.getInstance();
    MainActivity.getInstance().pushFragment(frag);
  }

  /**
   * Called on resume and after a successful test run update. The zone rows and separators are only
   * ever hidden here; nothing in this class sets them visible again, so they return only when the
   * view is inflated anew.
   */
  private void buildLayout() {
    buildTestRun();

    if (!DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
      zoneFunctionsLayout.setVisibility(View.GONE);
      zoneSettingsLayout.setVisibility(View.GONE);
      zonesLayout.setVisibility(View.GONE);

      zoneSettingsSeparator.setVisibility(View.GONE);
      zoneFunctionsSeperator.setVisibility(View.GONE);
      zonesLayoutSeparator.setVisibility(View.GONE);
    }
  }

  /**
   * Syncs the switch to the device property with the listener detached, so the sync is not taken
   * as a user change.
   */
  private void buildTestRun(){
    testRunToggle.setOnCheckedChangeListener(null);
    testRunToggle.setChecked(fujitsuDevice.getTestRunProperty());
    testRunToggle.setOnCheckedChangeListener(this);
  }

  @Override
  public void onServiceModeUpdated(boolean success, boolean value) {
    // Closes the wait dialog opened by the function row; the returned value is not used, only the
    // success flag.
    MainActivity.getInstance().dismissWaitDialog();
    if (!success) {
      MainActivity.getInstance().showAlertDialog(getString(R.string.error),
          String.format(Locale.getDefault(),
              "%s\n\n%s",
              getString(R.string.placeHolder1_failed_to_set_Service_Mode, fujitsuDevice.getDeviceName()),
              getString(R.string.please_try_again)),
          true);
    } else {
      launchFunctionSettingsFragment();
    }
  }

  @Override
  public void onServiceModeChanged(boolean changedValue) {
    // NOP
  }

  @Override
  public void onTestRunUpdated(boolean success, boolean value) {
    MainActivity.getInstance().dismissWaitDialog();
    if (!success) {
      MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
    } else {
      buildLayout();
    }
  }

  @Override
  public void onZoneServiceModeUpdated(boolean success, boolean value) {
    MainActivity.getInstance().dismissWaitDialog();
    if (!success) {
      MainActivity.getInstance().showAlertDialog(getString(R.string.error),
          String.format(Locale.getDefault(),
              "%s\n\n%s",
              getString(R.string.placeHolder1_failed_to_set_Zone_Service_Mode, fujitsuDevice.getDeviceName()),
              getString(R.string.please_try_again)),
          true);
    } else {
      // Example: tapping the zones list row stores ZONE_SETTINGS (3), so a successful reply pushes
      // ZoneOutletSettingsFragment.
      switch (zone_setting_clicked) {
        case ZONE_FUNCTION_SETTINGS:
          pushZoneFunctionsFragment();
          break;
        case ZONE_OUTLET_SETTINGS:
          pushZoneSettingFragment();
          break;
        case ZONE_SETTINGS:
          pushZoneListFragment();
          break;
      }
    }
  }

  /**
   * The remaining zone callbacks come with the listener interface; this menu only requests zone
   * service mode, so they have nothing to do.
   */
  @Override
  public void onZoneOutletUpdated(boolean success) {
    // NOP
  }

  @Override
  public void onZoneSensorUpdated(boolean success) {
    // NOP
  }

  @Override
  public void onZoneDamperUpdated(boolean success) {
    // NOP
  }

  @Override
  public void onZoneOpenCloseSettingUpdated(boolean success) {
    // NOP
  }

  /**
   * Back clears the stack to its root and pushes this device's dashboard; returning true marks the
   * press as handled here.
   */
  @Override
  public boolean onBackPressed() {
    MainActivity.getInstance().popBackstackToRoot();
    MainActivity.getInstance().pushFragment(DeviceDashboardFragment.newInstance(fujitsuDevice.getDeviceKey()));
    return true;
  }

  @Override
  public void deviceChanged(AylaDevice device, Change change) {
    // Events from other devices and changes that are not property changes are ignored; a property
    // change resyncs only the test run switch, not the rest of the layout.
    if (device.getDsn().equals(fujitsuDevice.getDevice().getDsn()) && change.getType() == Change.ChangeType.Property) {
      Log.w(LOG_TAG, "deviceChanged: ");
      buildTestRun();
    }
  }

  @Override
  public void deviceError(AylaDevice device, AylaError error) {
    // A null error is logged with a fallback text instead of its detail message.
    Log.e(LOG_TAG, "deviceError: " + (error != null ? error.getDetailMessage() : "unknown error"));
  }

  @Override
  public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {
    Log.w(LOG_TAG, "deviceLanStateChanged: ");
  }
}
