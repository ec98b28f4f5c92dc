/*
 * Runs the app's startup and then holds the screens that follow it. onCreate either restores the
 * screens the system kept or calls start, which shows the country choice on a first start and
 * otherwise sets AMAPCore up and tries the cached sign-in. Both sign-in paths end in onSignedIn.
 * It caches the authorization, starts the data model, attaches to the device manager, shows the
 * room list, then checks cloud reachability and the owner contact in parallel. Device-manager
 * events and the unregister broadcast only redraw the room list when it is the resumed screen.
 * Drawer items are re-enabled through FujitsuMenuHandler whenever connectivity, cloud availability
 * or the current device changes.
 */
package com.aylanetworks.agilelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.fragments.AllDevicesFragment;
import com.aylanetworks.agilelink.fragments.SignInFragment;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.ContactManager;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.auth.CachedAuthProvider;
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.CustomBackPressed;
import com.belnonex.cooljitsu.Utils.FujitsuNotificationsHelper;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.RegionUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.drawermenu.FujitsuMenuHandler;
import com.belnonex.cooljitsu.fragments.CountrySelectionFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.Map;

/**
 * The app's only activity: a drawer and a fragment container. It starts the app (country at the
 * first start, the SDK, sign-in), keeps the room list at the root of the fragment stack and
 * offers the dialogs and action bar the screens use.
 */
public class MainActivity extends AppCompatActivity implements RegionUtils.RegionSelectionInterface,
        AylaDeviceManager.DeviceManagerListener, NetworkConnectivity.NetworkConnectivityListener {
    private static final String LOG_TAG = "MainActivity";
    /**
     * Preference key for the weekly timer notice; a missing key reads as true, so the notice shows
     * until updateShowWeekTimerPopUp(false) stores it.
     */
    private static final String PREFS_SHOW_WEEKLY_TIMER_POPUP = "shell_show_weekly_timer_popup";

    /** Buttons of the two-button alert dialog. */
    public enum AlertDialogButtons { ok, both }

    /** Told which button of an alert dialog was pressed. */
    public interface showAlertDialogListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * Set in onCreate before super.onCreate and cleared in onDestroy only while it still points at
     * this activity, so a newer instance created before an older one's onDestroy keeps its
     * reference.
     */
    private static MainActivity sInstance;

    private DrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    /**
     * Menu inflated from the drawer XML; the drawer list's adapter reads its items by position,
     * and configureDrawer toggles their enabled flags.
     */
    private Menu _drawerMenu;
    private BaseAdapter _drawerAdapter;
    /**
     * Non-null only between enableHomeAsUp and the next enableDrawer or lockDrawer;
     * onOptionsItemSelected routes the home button to it.
     */
    private View.OnClickListener _upListener;

    /**
     * At most one wait dialog exists, because showWaitDialog dismisses the previous one first;
     * dismissWaitDialog nulls the field, which isWaitDialogUp relies on.
     */
    private AlertDialog _progressDialog;
    /**
     * The last alert built by either showAlertDialog; dismissAlertDialog closes only this one.
     */
    private AlertDialog _alertDialog;

    private NetworkConnectivity _networkConnectivity;
    /**
     * Kept only after sign-in or a restore so the listener can be removed again in showSignIn and
     * onDestroy; null while signed out.
     */
    private AylaDeviceManager _deviceManager;
    /**
     * Read by others through isNoDevicesMode; a real change redraws the options menu.
     */
    private boolean _noDevicesMode;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean _unregisteringDevice;

    /**
     * Registered and unregistered through the application context, because an unregister must go
     * through the same context that registered the receiver.
     */
    private final BroadcastReceiver _unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An AC was unregistered (buildings/RoomViewHolder): the room list drops it.
            refreshRoomList();
        }
    };

    public static MainActivity getInstance() {
        return sInstance;
    }

    public static AMAPCore.SessionParameters getAppParameters(Context context) {
        return FujitsuUtils.getAppParameters(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens the system restores in super.onCreate reach the activity through getInstance. A
        // new process has no session for them: it starts over instead.
        sInstance = this;
        if (AMAPCore.sharedInstance() == null) {
            // The same variable decides below between start() and reattaching the listener, so
            // dropping it also routes a fresh process to start().
            savedInstanceState = null;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_activity_main);
        setUpDrawer();

        // Listener registered before monitoring starts, so the first connectivity report already
        // reaches networkConnectivityChanged.
        _networkConnectivity = new NetworkConnectivity(getApplicationContext());
        _networkConnectivity.registerListener(this);
        startNetworkMonitoring();

        IntentFilter filter = new IntentFilter(FujitsuUtils.UNREGISTER_INTENT_FILTER);
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts from this
        // app; older versions use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(_unregisterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(_unregisterReceiver, filter);
        }

        // The model registers with the session while its class loads; load it before any session
        // exists, so that startListening registers it exactly once after sign-in.
        FujitsuDataModel.getInstance();

        // A non-null bundle here means AMAPCore survived, so the signed-in session and the
        // restored fragments are kept and only the device-manager listener is attached again.
        if (savedInstanceState == null) {
            start();
        } else {
            _deviceManager = AMAPCore.sharedInstance().getDeviceManager();
            if (_deviceManager != null) {
                _deviceManager.addListener(this);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After restoration, matches the drawer icon to whether the drawer is open.
        _drawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their windows, so both
        // are closed first.
        dismissWaitDialog();
        dismissAlertDialog();
        if (_deviceManager != null) {
            _deviceManager.removeListener(this);
        }
        // Undoes onCreate in reverse: monitoring, listener, receiver, then the static reference.
        stopNetworkMonitoring();
        _networkConnectivity.unregisterListener(this);
        getApplicationContext().unregisterReceiver(_unregisterReceiver);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /* ---------------------------------- start and sign-in ---------------------------------- */

    private void start() {
        // An empty stored country means no country was ever chosen, which is the first start.
        if (TextUtils.isEmpty(RegionUtils.getCountrySelected(this))) {
            // First start: CountrySelectionFragment stores the country, calls onRegionSelected and
            // sets AMAPCore up itself.
            lockDrawer();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shell_content, CountrySelectionFragment.newInstance(this))
                    .commit();
        } else {
            // initialize must come first: signInWithCache reads the session name from
            // AMAPCore.sharedInstance().
            AMAPCore.initialize(getAppParameters(this), this);
            signInWithCache();
        }
    }

    /**
     * Posting to the main thread's queue runs signInWithCache only after this call returns, once
     * the fragment has finished setting AMAPCore up; the region flag is not used here.
     */
    @Override
    public void onRegionSelected(boolean usRegionSelected) {
        // The fragment sets AMAPCore up right after this call: sign in once it has.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                signInWithCache();
            }
        });
    }

    /**
     * With no cached provider there is nothing to try, so the sign-in screen shows at once without
     * a wait dialog.
     */
    private void signInWithCache() {
        CachedAuthProvider cachedProvider = CachedAuthProvider.getCachedProvider(this);
        if (cachedProvider == null) {
            showSignIn();
            return;
        }
        showWaitDialog(getString(R.string.shell_signing_in), null);
        AylaNetworks.sharedInstance().getLoginManager().signIn(cachedProvider,
                AMAPCore.sharedInstance().getSessionParameters().sessionName, new Response.Listener<AylaAuthorization>() {
                    @Override
                    public void onResponse(AylaAuthorization authorization) {
                        onSignedIn(authorization);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        AylaLog.w(LOG_TAG, "signInWithCache: " + error.getDetailMessage());
                        // A failed cached sign-in forgets the cache, so the next start shows the
                        // sign-in screen instead of retrying the same authorization.
                        CachedAuthProvider.clearCachedAuthorization(MainActivity.this);
                        dismissWaitDialog();
                        showSignIn();
                    }
                });
    }

    /**
     * Signs in with email and password (from the sign-in screen).
     */
    public void signIn(String email, String password) {
        // Success shares onSignedIn with the cached path; failure leaves the sign-in screen in
        // place under an alert with the SDK's message.
        showWaitDialog(getString(R.string.shell_signing_in), null);
        AylaNetworks.sharedInstance().getLoginManager().signIn(new UsernameAuthProvider(email, password),
                AMAPCore.sharedInstance().getSessionParameters().sessionName, new Response.Listener<AylaAuthorization>() {
                    @Override
                    public void onResponse(AylaAuthorization authorization) {
                        onSignedIn(authorization);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        dismissWaitDialog();
                        showAlertDialog(getString(R.string.shell_sign_in_failed), error.getDetailMessage(), true);
                    }
                });
    }

    private void onSignedIn(AylaAuthorization authorization) {
        // Cached first, so a later start can sign in without the password.
        CachedAuthProvider.cacheAuthorization(this, authorization);
        dismissWaitDialog();

        // The device manager belongs to the session just created, so it is read and listened to
        // only after sign-in; polling starts after that listener is attached.
        FujitsuDataModel.getInstance().startListening();
        _deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (_deviceManager != null) {
            _deviceManager.addListener(this);
        }
        FujitsuDataModel.getInstance().startPolling();
        // Clears the fragment stack and unlocks the drawer; the two requests below then run
        // independently and may finish in either order.
        showRoomList();
        // The cloud's availability enables the drawer's and the account's cloud items from the
        // first screen, before any dashboard's connection monitor runs.
        NetworkConnectivity.determineServiceReachable(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                // Both outcomes record the availability and redraw the drawer, so its items match
                // the cloud state either way.
                NetworkConnectivity.set_aylaAvailabilityState(NetworkConnectivity.AylaAvailabilityState.available);
                configureDrawer();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                NetworkConnectivity.set_aylaAvailabilityState(NetworkConnectivity.AylaAvailabilityState.not_available);
                configureDrawer();
            }
        });
        // The user profile and the contacts find the owner contact; only an account that has none
        // gets one, made from the profile with notifications on.
        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser user) {
                // The profile is stored before the contact fetch, so the contact manager can match
                // the owner against this user.
                AMAPCore.sharedInstance().setCurrentUser(user);
                AMAPCore.sharedInstance().getContactManager().fetchContacts(new ContactManager.ContactManagerListener() {
                    @Override
                    public void contactListUpdated(ContactManager manager, AylaError error) {
                        // A failed fetch does nothing, so an owner contact is only created when
                        // the list is known to lack one; the update's result is ignored.
                        if (error == null && manager.getOwnerContact() == null) {
                            FujitsuNotificationsHelper.configureOwnerContactForNotifications(new FujitsuNotificationsHelper.updateOwnerContactListener() {
                                @Override
                                public void onOwnerContactUpdated(boolean updated) {
                                }
                            });
                        }
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // On failure no current user is set and no contact check runs; the session
                // continues.
                AylaLog.e(LOG_TAG, "fetchUserProfile: " + error.getDetailMessage());
            }
        });
    }

    /**
     * The sign-in screen, with an empty fragment stack.
     */
    public void showSignIn() {
        // The field is nulled as well, so onDestroy does not remove the listener a second time.
        if (_deviceManager != null) {
            _deviceManager.removeListener(this);
            _deviceManager = null;
        }
        setNoDevicesMode(false);
        FragmentManager fm = getSupportFragmentManager();
        // Popping every entry, then replacing without a back-stack entry, makes the sign-in screen
        // the root, so Back from it goes to the default handling.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.shell_content, new SignInFragment()).commit();
        lockDrawer();
        updateActionBar(getString(R.string.app_name));
    }

    private void showRoomList() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Added without a back-stack entry, so the room list is what popBackstackToRoot returns
        // to.
        fm.beginTransaction().replace(R.id.shell_content, new AllDevicesFragment()).commit();
        enableDrawer();
    }

    /**
     * Redraws the room list if it is the screen shown.
     */
    private void refreshRoomList() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shell_content);
        // Any other screen, or a paused room list, ignores the event.
        if (fragment instanceof AllDevicesFragment && fragment.isResumed()) {
            ((AllDevicesFragment) fragment).refresh();
        }
    }

    /* ---------------------------------- device manager ---------------------------------- */

    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceFailures) {
        // A finished device-manager init or any change to the device list both end in the same
        // redraw.
        refreshRoomList();
    }

    @Override
    public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState failureState) {
        // Failures are only logged; the room list stays as it is.
        AylaLog.e(LOG_TAG, "deviceManagerInitFailure: " + error.getDetailMessage());
    }

    @Override
    public void deviceListChanged(ListChange change) {
        refreshRoomList();
    }

    @Override
    public void deviceManagerError(AylaError error) {
        AylaLog.e(LOG_TAG, "deviceManagerError: " + error.getDetailMessage());
    }

    /**
     * State changes need no action here; init results and list changes arrive through the other
     * callbacks.
     */
    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {
    }

    /* ---------------------------------- drawer and action bar ---------------------------------- */

    private void setUpDrawer() {
        _drawerLayout = (DrawerLayout) findViewById(R.id.shell_drawer_layout);
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.shell_drawer_open, R.string.shell_drawer_close);
        _drawerLayout.addDrawerListener(_drawerToggle);
        // Up display is on from the start; enableDrawer, enableHomeAsUp and lockDrawer change it
        // as screens switch.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView drawerList = (ListView) findViewById(R.id.shell_drawer_list);
        // The PopupMenu is never shown; it only supplies a Menu to inflate the drawer's XML into.
        PopupMenu popupMenu = new PopupMenu(this, drawerList);
        getMenuInflater().inflate(R.menu.activity_main_drawer, popupMenu.getMenu());
        _drawerMenu = popupMenu.getMenu();

        // Rows follow _drawerMenu by position, and the item id is the menu item's id.
        _drawerAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return _drawerMenu.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return _drawerMenu.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).getItemId();
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the ListView ask isEnabled for each row, so disabled items
                // neither react to taps nor take focus.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // Asked again on every redraw, so a row's state depends on FujitsuMenuHandler at
                // that moment, not only on the last configureDrawer.
                return FujitsuMenuHandler.isMenuItemEnabled(getItem(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles the row view when the list offers one; the row layout's root must be a
                // TextView for the cast.
                TextView view = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.shell_drawer_item, parent, false));
                MenuItem item = getItem(position);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                view.setEnabled(isEnabled(position));
                return view;
            }
        };
        drawerList.setAdapter(_drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the action runs, so a new screen does not open
                // beneath it.
                _drawerLayout.closeDrawer(GravityCompat.START);
                FujitsuMenuHandler.handleMenuItem(_drawerMenu.getItem(position));
            }
        });
    }

    /**
     * Updates which drawer items are enabled (current device, connectivity, cloud availability).
     */
    public void configureDrawer() {
        for (int i = 0; i < _drawerMenu.size(); i++) {
            MenuItem item = _drawerMenu.getItem(i);
            item.setEnabled(FujitsuMenuHandler.isMenuItemEnabled(item));
        }
        // Changing a MenuItem does not redraw the list; this call makes the rows read their state
        // again.
        _drawerAdapter.notifyDataSetChanged();
    }

    /**
     * The drawer (and its icon in the action bar) back in place of an up button.
     */
    public void enableDrawer() {
        // With _upListener cleared, the home button reaches the drawer toggle again.
        _upListener = null;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        configureDrawer();
    }

    /**
     * An up button in the action bar, handled by the listener, instead of the drawer.
     */
    public void enableHomeAsUp(View.OnClickListener listener) {
        _upListener = listener;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // With its indicator off, the toggle shows an up arrow and no longer consumes the home
        // button, so onOptionsItemSelected passes it to the listener.
        _drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void lockDrawer() {
        _upListener = null;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        _drawerToggle.setDrawerIndicatorEnabled(false);
        // Unlike enableHomeAsUp, no home button is shown at all, as on the sign-in and country
        // screens.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void updateActionBar(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles home only while its drawer indicator is on; otherwise the item falls
        // through to the up listener.
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && _upListener != null) {
            // The listener gets a null View, so it must not use its argument.
            _upListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ---------------------------------- fragment stack ---------------------------------- */

    public void pushFragment(Fragment fragment) {
        // Each pushed screen gets a back-stack entry, so Back or popBackstackToRoot returns past
        // it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shell_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Back to the root screen (the room list).
     */
    public void popBackstackToRoot() {
        // Pops every entry inclusively, leaving the root fragment that was added without one; the
        // pop runs asynchronously.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open drawer closes, then the shown fragment may consume it,
        // then the default pops the stack or finishes.
        if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            _drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shell_content);
        // A fragment that implements CustomBackPressed and returns true keeps the stack as it is.
        if (fragment instanceof CustomBackPressed && ((CustomBackPressed) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /* ---------------------------------- dialogs ---------------------------------- */

    public void showWaitDialog(int titleId, int messageId) {
        // A zero resource id gives no title or message; for example (0, id) shows only a message.
        showWaitDialog(titleId != 0 ? getString(titleId) : null, messageId != 0 ? getString(messageId) : null);
    }

    /**
     * A dialog with a spinning progress circle until dismissWaitDialog.
     */
    public void showWaitDialog(String title, String message) {
        // The old dialog is closed even when the activity is finishing, so no dialog is left
        // behind.
        dismissWaitDialog();
        if (isFinishing()) {
            return;
        }
        // Not cancelable, so Back cannot close it; only dismissWaitDialog or a new showWaitDialog
        // ends it.
        _progressDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(new ProgressBar(this))
                .setCancelable(false)
                .create();
        _progressDialog.show();
    }

    public void dismissWaitDialog() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    public boolean isWaitDialogUp() {
        // False once dismissed or if the dialog was never shown.
        return _progressDialog != null && _progressDialog.isShowing();
    }

    public void showAlertDialog(String title, String message, boolean cancelable) {
        // A finishing activity gets no alert and keeps the previous _alertDialog reference.
        if (isFinishing()) {
            return;
        }
        // OK has no listener, so it just closes the alert.
        _alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.shell_ok, null)
                .create();
        _alertDialog.show();
    }

    /**
     * An alert with OK (ok) or OK and a negative button (both); null texts give OK / Cancel.
     */
    public void showAlertDialog(String title, String message, boolean cancelable, AlertDialogButtons buttons,
                                String positiveText, String negativeText, final showAlertDialogListener listener) {
        // The listener is called directly from each button, so it must not be null.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText != null ? positiveText : getString(R.string.shell_ok), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        listener.onPositiveButtonClicked();
                    }
                });
        // With ok only the positive button is added; both adds the negative one, with Cancel when
        // its text is null.
        if (buttons == AlertDialogButtons.both) {
            builder.setNegativeButton(negativeText != null ? negativeText : getString(R.string.shell_cancel), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    listener.onNegativeButtonClicked();
                }
            });
        }
        _alertDialog = builder.create();
        _alertDialog.show();
    }

    public void dismissAlertDialog() {
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    public void showDeviceOfflineDialog(String deviceName) {
        showAlertDialog(getString(R.string.shell_device_offline_title), getString(R.string.shell_device_offline_message, deviceName), true);
    }

    public void showDeviceNotRespondingDialog(String deviceName) {
        showAlertDialog(getString(R.string.shell_device_not_responding_title), getString(R.string.shell_device_not_responding_message, deviceName), true);
    }

    public void showTimeZoneNotSetDialog() {
        showAlertDialog(getString(R.string.shell_time_zone_not_set_title), getString(R.string.shell_time_zone_not_set_message), true);
    }

    /**
     * Wait dialog while a value that the AC did not take is written back.
     */
    public void showResettingValueDialog(String deviceKey, String propertyDisplayName, boolean newValue) {
        FujitsuDevice device = FujitsuDataModel.getInstance().getDevice(deviceKey);
        // An unknown key shows the key itself; a known device shows its name.
        String deviceName = device != null ? device.getDeviceName() : deviceKey;
        // The value is written as on or off, for example a true value reads as on.
        showWaitDialog(getString(R.string.shell_resetting_value_title), getString(R.string.shell_resetting_value_message,
                propertyDisplayName, deviceName, getString(newValue ? R.string.shell_on : R.string.shell_off)));
    }

    public void showApplicationOfflineDialog() {
        showAlertDialog(getString(R.string.shell_application_offline_title), getString(R.string.shell_application_offline_message), true);
    }

    /**
     * The current AC went offline: back to the room list and say so.
     */
    public void handleCurrentDeviceOffline(String deviceName) {
        // Ordered so the wait dialog closes and the room list is shown again before the offline
        // alert appears on top.
        dismissWaitDialog();
        popBackstackToRoot();
        showDeviceOfflineDialog(deviceName);
    }

    public void onCurrentDeviceUpdated(FujitsuDevice device) {
        // The device argument is not used; only the drawer's enabled items are recomputed.
        configureDrawer();
    }

    /* ---------------------------------- state ---------------------------------- */

    public boolean isNoDevicesMode() {
        return _noDevicesMode;
    }

    /**
     * True while the account has no AC: the root screen then offers to add one.
     */
    public void setNoDevicesMode(boolean noDevicesMode) {
        // Only a real change redraws the menu: false to true does, a repeated true does not.
        if (_noDevicesMode != noDevicesMode) {
            _noDevicesMode = noDevicesMode;
            invalidateOptionsMenu();
        }
    }

    public boolean isUnregisteringDevice() {
        return _unregisteringDevice;
    }

    public void setUnregisteringDevice(boolean unregisteringDevice) {
        _unregisteringDevice = unregisteringDevice;
    }

    /**
     * Nothing to keep: FujitsuDevice.fetchSchedules already holds the device's slots with their
     * actions when this is called.
     */
    public static void updateScheduleCache(String dsn) {
    }

    /**
     * True until the weekly timer's time zone notice has been shown once.
     */
    public static boolean showWeeklyTimerPopUp() {
        // Read through the application's preferences, so it works without this activity.
        return AgileLinkApplication.getSharedPreferences().getBoolean(PREFS_SHOW_WEEKLY_TIMER_POPUP, true);
    }

    public static void updateShowWeekTimerPopUp(boolean show) {
        SharedPreferences.Editor editor = AgileLinkApplication.getSharedPreferences().edit();
        editor.putBoolean(PREFS_SHOW_WEEKLY_TIMER_POPUP, show);
        // apply writes in the background; the in-memory value is updated at once.
        editor.apply();
    }

    /* ---------------------------------- network ---------------------------------- */

    public NetworkConnectivity get_networkConnectivity() {
        return _networkConnectivity;
    }

    /**
     * Started in onCreate and stopped in onDestroy; both are public and call the connectivity
     * object created in onCreate.
     */
    public void startNetworkMonitoring() {
        _networkConnectivity.startNetworkConnectionMonitoring();
    }

    public void stopNetworkMonitoring() {
        _networkConnectivity.stopNetworkConnectionMonitoring();
    }

    @Override
    public void networkConnectivityChanged(NetworkConnectivity.ConnectivityState connectivityState) {
        // The drawer's items depend on connectivity; null before the first broadcast.
        if (_drawerMenu != null) {
            configureDrawer();
        }
    }
}
