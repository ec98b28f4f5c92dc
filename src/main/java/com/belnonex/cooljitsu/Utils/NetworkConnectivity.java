/*
 * Tracks whether the phone has network connectivity and whether the cloud service answers. A
 * Receiver registered for the connectivity broadcast recomputes a static state from the active
 * network and pushes it to every registered listener. registerListener also pushes the current
 * state immediately. The state fields are static and shared by all instances, while the receiver
 * and listener set belong to each instance. determineServiceReachable is an independent static
 * ping, and the Ayla availability state changes only through its setter.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.ServiceUrls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkConnectivity {

    private static final String _LOG_TAG = "FG-NetworkConnection";
    private static final String PING = "ping.json";

    /**
     * undefined is only returned by the getter before any broadcast has set the state; unknown
     * means no active network was reported.
     */
    public static enum ConnectivityState {connected, not_connected, unknown, undefined }
    private static ConnectivityState _networkConnectivityState;
    public static ConnectivityState get_connectivityState() { return _networkConnectivityState == null ? ConnectivityState.undefined : _networkConnectivityState; }
    
    public static enum AylaAvailabilityState {available, not_available, unknown}
    private static AylaAvailabilityState _aylaAvailabilityState;
    public static AylaAvailabilityState get_aylaAvailabilityState() { return _aylaAvailabilityState == null ? AylaAvailabilityState.unknown : _aylaAvailabilityState; }
    public static void set_aylaAvailabilityState(AylaAvailabilityState aylaAvailabilityState) { _aylaAvailabilityState = aylaAvailabilityState; }

    public interface NetworkConnectivityListener  {
        void networkConnectivityChanged(ConnectivityState connectivityState);
    }

    private NetworkConnectivity.Receiver _receiver;
    /**
     * As a HashSet, registering the same listener twice keeps one entry. All access synchronizes
     * on this set.
     */
    private final Set<NetworkConnectivity.NetworkConnectivityListener> _listeners = new HashSet<NetworkConnectivity.NetworkConnectivityListener>();
    private Context _context;

    public NetworkConnectivity(Context context) {
        _context = context;
    }

    public void startNetworkConnectionMonitoring() {

        // The null check makes repeated start calls do nothing. Without a context, monitoring
        // stays off and only an error is logged.
        if (_receiver == null) {

            if (_context != null) {
                _receiver = new NetworkConnectivity.Receiver();

                _context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                Log.w(_LOG_TAG, "startNetworkConnectionMonitoring: receiver registered");
            }
            else {Log.e(_LOG_TAG, "startNetworkConnectionMonitoring: unable to start without application context");}
        }
    }

    public void stopNetworkConnectionMonitoring() {

        // A receiver the context no longer knows makes unregisterReceiver throw
        // IllegalArgumentException, which is logged. The field is cleared either way, so a later
        // start registers a fresh receiver.
        if (_receiver != null) {
            try {
                _context.unregisterReceiver(_receiver);
                Log.w(_LOG_TAG, "stopNetworkConnectionMonitoring: receiver unregistered");
            } catch (IllegalArgumentException e) {
                Log.e(_LOG_TAG, "stopNetworkConnectionMonitoring: Exception unregistering: " + e.toString());
            }
            _receiver = null;
        }
    }

    /**
     * Builds a GET for ping.json on the cloud Device service URL, with an empty response type, and
     * queues it through sendUserServiceRequest. The outcome arrives at successListener or
     * errorListener, and the queued request is returned.
     */
    public static AylaAPIRequest determineServiceReachable(Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        AylaAPIRequest aylaAPIRequest = null;
        String endPoint = NetworkConnectivity.PING;

        // Send a test ping request to the cloud to check whether the service is reachable.
        String deviceServiceURL = AylaNetworks.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, endPoint);
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(Request.Method.GET, deviceServiceURL, null,
                AylaAPIRequest.EmptyResponse.class, null, successListener, errorListener);

        aylaAPIRequest = AylaNetworks.sharedInstance().sendUserServiceRequest(request);
        return (aylaAPIRequest);
    }

    public void registerListener(NetworkConnectivityListener listener) {
        synchronized (_listeners) {
            Log.w(_LOG_TAG, "registerListener: " + listener.toString());
            _listeners.add(listener);
            // The listener is called at once, inside the lock, with the raw static field; that
            // value is null until the first broadcast, not the undefined the getter would give.
            listener.networkConnectivityChanged(_networkConnectivityState);
        }
    }

    public void unregisterListener(NetworkConnectivityListener listener) {
        synchronized (_listeners) {
            Log.w(_LOG_TAG, "unregisterListener: " + listener.toString());
            _listeners.remove(listener);
        }

    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo, mobileInfo, activeInfo;
            boolean wifiConnected = false, mobileConnected = false;

            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            activeInfo = connectivityManager.getActiveNetworkInfo();

            // The Wi-Fi and cellular details are only logged; the stored state depends solely on
            // the active network.
            if (wifiInfo == null) {
                Log.e(_LOG_TAG, "onReceive: wifi network info is null");
            }
            if (mobileInfo  == null) {
                Log.e(_LOG_TAG, "onReceive: cellular network info is null");
            }

            // isConnectedOrConnecting counts a network that is still connecting as connected.
            if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                wifiConnected = true;
            }
            if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
                mobileConnected = true;
            }

            if (activeInfo == null) {
                Log.e(_LOG_TAG, "onReceive: active network info is null, " + " wifi - " + wifiConnected + ", cellular - " + mobileConnected);

                NetworkConnectivity._networkConnectivityState = ConnectivityState.unknown;
            }
            else {
                Log.w(_LOG_TAG, "onReceive: active network connectivity - " + activeInfo.isConnectedOrConnecting() + ", wifi - " + wifiConnected + ", cellular - " + mobileConnected);

                NetworkConnectivity._networkConnectivityState = activeInfo.isConnectedOrConnecting() ? ConnectivityState.connected : ConnectivityState.not_connected;
            }

            synchronized (_listeners) {
                // Iterating a copy means a listener that registers or unregisters during its
                // callback (the lock is reentrant) does not break the loop.
                List<NetworkConnectivityListener> listeners = new ArrayList<NetworkConnectivityListener>(_listeners);
                for (NetworkConnectivityListener listener : listeners) {
                    listener.networkConnectivityChanged(NetworkConnectivity._networkConnectivityState);
                }
            }
        }
    }
}
