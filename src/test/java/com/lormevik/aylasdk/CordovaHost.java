package com.lormevik.aylasdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the Cordova host's part for the plug-in under Robolectric: an attached (not created)
 * androidx activity, Cordova's own CordovaInterfaceImpl and privateInitialize, and a
 * CallbackContext per call that records (and prints, when out is set) each PluginResult. Actions
 * run on Cordova's thread pool and the SDK answers on the main looper; drive() runs both.
 */
public class CordovaHost {
    /**
     * One PluginResult as the page would get it.
     */
    public static class Result {
        public final String action;
        public final String status;
        public final boolean keepCallback;
        public final String message;

        Result(String action, PluginResult result) {
            this.action = action;
            this.status = PluginResult.Status.values()[result.getStatus()].name();
            this.keepCallback = result.getKeepCallback();
            this.message = result.getMessage();
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(message);
        }

        @Override
        public String toString() {
            String shown = message.length() > 400 ? message.substring(0, 400) + "..." : message;
            return action + " -> " + status + (keepCallback ? " (kept)" : "") + " " + shown;
        }
    }

    /**
     * Cordova's usual cached thread pool, counting the actions not yet finished.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>()) {
        @Override
        public void execute(Runnable command) {
            pending.incrementAndGet();
            super.execute(command);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            pending.decrementAndGet();
        }
    };
    public final FGLAylaSDKPlugin plugin = new FGLAylaSDKPlugin();
    public final CordovaInterfaceImpl cordova;
    public final List<Result> results = new ArrayList<>();
    /**
     * Where each call and answer is printed; -Dplugin.verbose=true prints them in the tests too.
     */
    public PrintStream out = Boolean.getBoolean("plugin.verbose") ? System.out : null;

    public CordovaHost() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity, pool);
        plugin.privateInitialize("FGLAylaSDKPlugin", cordova, null, new CordovaPreferences());
    }

    /**
     * Calls execute() and drives the host until this call has answered (or 60 simulated seconds
     * have passed). Returns execute()'s value; the answers are in results.
     */
    public boolean call(final String action, JSONArray args) throws JSONException {
        CallbackContext callbackContext = new CallbackContext(action + results.size(), null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                Result result = new Result(action, pluginResult);
                synchronized (results) {
                    results.add(result);
                }
                if (out != null) {
                    out.println(result);
                }
            }
        };
        if (out != null) {
            out.println("execute " + action + " " + args);
        }
        int before = count(action);
        boolean handled = plugin.execute(action, args, callbackContext);
        for (int i = 0; handled && i < 400 && count(action) == before; i++) {
            drive(100);
        }
        drive(100);
        if (out != null && count(action) == before) {
            out.println(action + (handled ? ": no answer" : ": not an action of the plug-in"));
        }
        return handled;
    }

    public boolean call(String action, Object... args) throws JSONException {
        return call(action, new JSONArray(args));
    }

    /**
     * Lets ms of simulated time pass on the main looper, waiting for the thread pool each step.
     */
    public void drive(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 6000 && pending.get() > 0; i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public int count(String action) {
        synchronized (results) {
            int n = 0;
            for (Result result : results) {
                if (result.action.equals(action)) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * The newest answer to the action, or null.
     */
    public Result last(String action) {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).action.equals(action)) {
                    return results.get(i);
                }
            }
            return null;
        }
    }

    /**
     * The "data" of the newest answer to the action.
     */
    public JSONObject data(String action) throws JSONException {
        return last(action).json().getJSONObject("data");
    }

    /**
     * The "data" of the newest answer to the action that came "from" the given source, or null.
     */
    public JSONObject event(String action, String from) throws JSONException {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                Result result = results.get(i);
                if (result.action.equals(action) && result.message.startsWith("{")
                        && from.equals(result.json().optString("from"))) {
                    return result.json().getJSONObject("data");
                }
            }
            return null;
        }
    }

    /**
     * The seed the SDK stand-in loads (stubs/seed.json, or the file -Daylasdk.seed names).
     */
    public static JSONObject seed() throws Exception {
        String path = System.getProperty("aylasdk.seed", "stubs/seed.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /**
     * The seed's first account.
     */
    public static JSONObject account() throws Exception {
        return seed().getJSONArray("accounts").getJSONObject(0);
    }

    /**
     * The first online device of the seed's first account.
     */
    public static String dsn() throws Exception {
        JSONArray devices = account().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (!"Offline".equals(devices.getJSONObject(i).optString("connection_status"))) {
                return devices.getJSONObject(i).getString("dsn");
            }
        }
        return null;
    }

    /**
     * resetSDK, signIn with the seed's first account and startSyncDevices.
     */
    public CordovaHost signedIn() throws Exception {
        call("resetSDK", "US");
        call("signIn", account().getString("email"), account().getString("password"));
        call("startSyncDevices");
        drive(500);
        return this;
    }
}
