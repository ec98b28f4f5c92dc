package com.aylanetworks.agilelink;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.fragments.DeviceDashboardFragment;
import com.belnonex.fglair.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric through MainActivity's real lifecycle, on the SDK stand-in's
 * seed (stubs/seed.json): first start, country, sign-in; and prints / saves what each screen
 * shows.
 */
public final class ShellTestSupport {
    public static final String SEED = "stubs/seed.json";

    private static ActivityController<MainActivity> controller;

    private ShellTestSupport() {
    }

    /** Lets the main looper run everything that is due, moving the clock on by the given time. */
    public static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        if (millis > 0) {
            looper.idleFor(Duration.ofMillis(millis));
        }
        looper.idle();
    }

    /** The seed's first account: {email, password}. */
    public static String[] seedAccount() throws Exception {
        JSONObject account = readSeed(SEED).getJSONArray("accounts").getJSONObject(0);
        return new String[]{account.getString("email"), account.getString("password")};
    }

    public static JSONObject readSeed(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** Writes a copy of the seed whose accounts have no devices, and returns its path. */
    public static String writeSeedWithoutDevices() throws Exception {
        JSONObject seed = readSeed(SEED);
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            accounts.getJSONObject(i).put("devices", new JSONArray());
        }
        File file = new File("target/shell-test/seed-no-devices.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Starts MainActivity (onCreate … onResume) and reports the phone as connected. */
    public static MainActivity startApp() {
        // a new start knows nothing yet of the cloud's reachability
        NetworkConnectivity.set_aylaAvailabilityState(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        return controller.get();
    }

    /** Turns the phone: the activity is recreated with its screens, and the new one is returned. */
    public static MainActivity rotate() {
        controller.recreate();
        idle(0);
        return controller.get();
    }

    /**
     * The system ends the app in the background and the user comes back: a new process, with no
     * session yet, gets the activity's saved state.
     */
    public static MainActivity restartProcess() throws Exception {
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        Field core = AMAPCore.class.getDeclaredField("sInstance");
        core.setAccessible(true);
        core.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        idle(500);
        return controller.get();
    }

    /** On the first-start screen: picks the country and confirms. */
    public static void pickCountry(MainActivity activity, String country) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.countrySelectionSpinner);
        SpinnerAdapter adapter = spinner.getAdapter();
        int position = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (country.equals(String.valueOf(adapter.getItem(i)))) {
                position = i;
            }
        }
        spinner.setSelection(position);
        idle(0);
        activity.findViewById(R.id.confirmBtn).performClick();
        idle(100);
    }

    /** On the sign-in screen: enters the account and signs in. */
    public static void signIn(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.shell_email)).setText(email);
        ((EditText) activity.findViewById(R.id.shell_password)).setText(password);
        activity.findViewById(R.id.shell_sign_in_button).performClick();
        idle(500);
    }

    /** First start up to the root screen: country, then the seed's account. */
    public static MainActivity startAndSignIn() throws Exception {
        MainActivity activity = startApp();
        pickCountry(activity, "United Kingdom");
        String[] account = seedAccount();
        signIn(activity, account[0], account[1]);
        return activity;
    }

    public static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.shell_content);
    }

    /** Clicks each building row of the room list so that all rooms show. */
    public static void expandAllBuildings(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shell_room_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            layout(activity);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.getClass().getSimpleName().equals("BuildingsViewHolder")) {
                holder.itemView.performClick();
                idle(0);
            }
        }
        layout(activity);
    }

    /** Taps the room row with this name (RoomViewHolder debounces taps by 250 ms). */
    public static boolean tapRoom(MainActivity activity, String roomName) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shell_room_list);
        layout(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.getClass().getSimpleName().equals("RoomViewHolder")
                    && texts(holder.itemView).contains(roomName)) {
                holder.itemView.performClick();
                idle(1000);
                return true;
            }
        }
        return false;
    }

    /** Measures and lays the window out at a phone's size. */
    public static void layout(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    /** The texts of the visible text views (buttons and fields included) under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The dialogs on screen. */
    public static List<Dialog> shownDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** Prints the screen's texts (window, then dialogs) and saves a PNG of it under target/. */
    public static List<String> report(MainActivity activity, String name) throws Exception {
        layout(activity);
        List<String> texts = new ArrayList<>();
        texts.add("title: " + activity.getSupportActionBar().getTitle());
        texts.addAll(texts(activity.getWindow().getDecorView()));
        Fragment fragment = currentFragment(activity);
        System.out.println("=== screen " + name + " (" + (fragment != null ? fragment.getClass().getSimpleName() : "none") + ")");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        for (Dialog dialog : shownDialogs()) {
            List<String> dialogTexts = texts(dialog.getWindow().getDecorView());
            System.out.println("  --- dialog: " + dialogTexts);
            texts.addAll(dialogTexts);
        }
        save(activity.getWindow().getDecorView(), name);
        return texts;
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File("target/app-launcher/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    public static Button positiveButton(Dialog dialog) {
        return ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Uses a copy of the seed where the AC with this DSN has these name, value pairs: "name" sets
     * a property's value, "name.field" another field of the property; a name that is no property
     * sets an entry of the device itself.
     */
    public static void seedWith(String dsn, Object... nameValues) throws Exception {
        JSONObject seed = readSeed(SEED);
        JSONArray devices = seed.getJSONArray("accounts").getJSONObject(0).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!dsn.equals(device.getString("dsn"))) {
                continue;
            }
            JSONObject properties = device.getJSONObject("properties");
            for (int j = 0; j < nameValues.length; j += 2) {
                String[] name = ((String) nameValues[j] + ".value").split("\\.");
                if (properties.has(name[0])) {
                    properties.getJSONObject(name[0]).put(name[1], nameValues[j + 1]);
                } else {
                    device.put((String) nameValues[j], nameValues[j + 1]);
                }
            }
        }
        File file = File.createTempFile("seed-with-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("aylasdk.seed", file.getPath());
    }

    /** From the app's start to this room's dashboard (which makes it the current AC). */
    public static MainActivity openDashboard(String room) throws Exception {
        MainActivity activity = startAndSignIn();
        expandAllBuildings(activity);
        assertTrue(tapRoom(activity, room));
        idle(3000);
        assertTrue(currentFragment(activity) instanceof DeviceDashboardFragment);
        return activity;
    }

    /**
     * Clicks the drawer entry with this id as the drawer list does, once it is enabled (the drawer
     * lists Delete account as disabled and still handles it).
     */
    public static void drawer(MainActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.shell_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                assertTrue(id == R.id.action_delete_account || list.getAdapter().isEnabled(i));
                list.performItemClick(null, i, id);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** Whether the drawer shows the entry with this id enabled. */
    public static boolean drawerItemEnabled(MainActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.shell_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return list.getAdapter().isEnabled(i);
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** Clicks a view of the current screen, then lets the main looper run for the given time. */
    public static void click(MainActivity activity, int id, long millis) {
        activity.findViewById(id).performClick();
        idle(millis);
    }

    /** A user's tap on a switch or row, which the screens tell from a change in code by isPressed(). */
    public static void press(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle(0);
    }

    /** A user's tap on a view of the current screen, then the main looper runs for the given time. */
    public static void press(MainActivity activity, int id, long millis) {
        layout(activity);
        press(activity.findViewById(id));
        idle(millis);
    }

    /** The newest dialog on screen, or null. */
    public static Dialog lastDialog() {
        List<Dialog> dialogs = shownDialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The texts of every dialog on screen. */
    public static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : shownDialogs()) {
            texts.append(texts(dialog.getWindow().getDecorView()));
        }
        return texts.toString();
    }

    /** The texts of the window, then of the dialogs on screen. */
    public static List<String> screenTexts(MainActivity activity) {
        layout(activity);
        List<String> texts = texts(activity.getWindow().getDecorView());
        for (Dialog dialog : shownDialogs()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Types the text into the text edit dialog on screen, confirms it and lets the looper run. */
    public static void enterInTextDialog(String text, long millis) {
        ((EditText) lastDialog().findViewById(R.id.text_edit_text)).setText(text);
        lastDialog().findViewById(R.id.text_edit_ok).performClick();
        idle(millis);
    }

    /** The property's value as the app's device holds it. */
    public static Object propertyValue(String dsn, String property) {
        return AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).getProperty(property).getValue();
    }

    /** The newest value of the property in the cloud. */
    public static Object newestCloudValue(String dsn, String property) {
        final Object[] value = new Object[1];
        AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).getProperty(property)
                .fetchDatapoints(1, null, null, new Response.Listener<AylaDatapoint[]>() {
                    @Override
                    public void onResponse(AylaDatapoint[] response) {
                        value[0] = response[response.length - 1].getValue();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                    }
                });
        idle(0);
        return value[0];
    }
}
