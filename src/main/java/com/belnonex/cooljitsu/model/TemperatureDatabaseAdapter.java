/*
 * Answers lookups from a prebuilt SQLite database that ships in the app's assets: conversions
 * between communication temperature values and displayed Celsius or Fahrenheit, error-code text
 * and hex codes, a country-to-region map, the country list and terms file names. Constructing the
 * adapter builds the nested helper, which opens the database once to learn its path, and then
 * copies the asset over the app's database file. Each lookup opens its own handle through the
 * helper, runs a single query, reads a matching row and closes the cursor and handle. When the
 * database cannot be opened or no row matches, the lookup returns a fixed default value. The
 * helper keeps the most recently opened handle in a field, so its close() can release that handle
 * together with the helper's own cached one.
 */
package com.belnonex.cooljitsu.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.fglair.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemperatureDatabaseAdapter {

    private final static String LOG_TAG = "FGDatabaseAdapter";

    private DatabaseHelper helper;
    /**
     * Kept for getErrorString, which resolves error names against this context's package.
     */
    private Context context;

    /**
     * The order matters: the helper constructor opens the file, which runs onUpgrade if the
     * version rose. Only after that does createDatabase overwrite the file with the asset copy. A
     * copy failure is only logged, so the adapter still exists and later lookups run against
     * whatever file is at that path.
     */
    public TemperatureDatabaseAdapter(Context context){
        helper = new DatabaseHelper(context);
        this.context = context;

        try {
            helper.createDatabase();

            Log.d(LOG_TAG, "TemperatureDatabaseAdapter: success creating database");
        } catch (IOException e) {
            Log.e(LOG_TAG, "TemperatureDatabaseAdapter: failed to create database", e);
        }
    }

    /**
     * Finds the DisplayTemperatureConversion row whose display_temperature equals propertyValue
     * and returns its celsius column. For example, 20 is bound as the text "20". The method
     * returns 0 when nothing matches or the database could not be opened, so a miss cannot be told
     * apart from a stored 0.
     */
    public double getDisplayTempCelsius(int propertyValue) {
        SQLiteDatabase db = null;
        double displayCelsius = 0;

        String columns[] = {DatabaseHelper.DISPLAY_TEMP_CELSIUS};
        String[] selectionArgs = {String.valueOf(propertyValue)};

        try {
            // Only the java.sql.SQLException that openDatabase throws for a null handle is caught
            // here; SQLite's own errors are runtime exceptions and pass through to the caller.
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.DISPLAY_TEMPERATURE_CONVERSION_TABLE_NAME,
                    columns, DatabaseHelper.DISPLAY_TEMP_PROPERTY_VALUE + " =?", selectionArgs,
                    null, null, null);

            // The first moveToNext moves to the first row, so only the first match is read.
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_TEMP_CELSIUS);
                displayCelsius = cursor.getDouble(index);
            }

            cursor.close();
            db.close();
            try {
                // helper.close closes the handle stored by openDatabase as well as the helper's
                // cached one; the catch keeps a failure here from losing the value already read.
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return displayCelsius;
    }

    /**
     * Same lookup as getDisplayTempCelsius, but it reads the fahrenheit column through getInt and
     * returns 0 when nothing is found.
     */
    public int getDisplayTempFahrenheit(int propertyValue) {
        SQLiteDatabase db = null;
        int displayFahrenheit = 0;

        String columns[] = {DatabaseHelper.DISPLAY_TEMP_FAHRENHEIT};
        String[] selectionArgs = {String.valueOf(propertyValue)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.DISPLAY_TEMPERATURE_CONVERSION_TABLE_NAME,
                    columns, DatabaseHelper.DISPLAY_TEMP_PROPERTY_VALUE + " =?", selectionArgs,
                    null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_TEMP_FAHRENHEIT);
                displayFahrenheit = cursor.getInt(index);
            }

            cursor.close();
            db.close();
            try {
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return displayFahrenheit;
    }

    /**
     * Maps a communication value to displayed Celsius by matching ComCelsius in
     * TemperatureConvertion. The float is bound in its String.valueOf form, so 22f is sent as
     * "22.0" and 22.5f as "22.5". The method returns 0 on a miss.
     */
    public float getCelsius(float communicationCelsius) {
        SQLiteDatabase db = null;
        float displayCelsius = 0;

        String columns[] = {DatabaseHelper.DISPLAY_CELSIUS};
        String[] selectionArgs = {String.valueOf(communicationCelsius)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.COMMUNICATION_CELSIUS + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_CELSIUS);
                displayCelsius = cursor.getFloat(index);
            }

            cursor.close();
            db.close();
            try {
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return displayCelsius;
    }

    /**
     * Reverse lookup from DisplayFahrenheit to DisplayCelsius. Unlike the three methods above, it
     * closes only the handle and leaves the helper's cached database open until closeDatabase is
     * called.
     */
    public float getCelsiusForFahrenheit(float displayFahrenheit) {
        SQLiteDatabase db = null;
        float displayCelsius = 0;
        String columns[] = {DatabaseHelper.DISPLAY_CELSIUS};
        String disFahrenheit = String.valueOf(displayFahrenheit);
        String[] selectionArgs = {disFahrenheit};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.DISPLAY_FAHRENHEIT + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_CELSIUS);
                displayCelsius = cursor.getFloat(index);
                Log.e(LOG_TAG, "celsius " + displayCelsius);
            }

            cursor.close();
        }

        // The handle is closed even when the query path was skipped, which is why it is checked
        // for null separately.
        if (db != null) {
            db.close();
        }

        return displayCelsius;
    }

    /**
     * Maps a communication value (ComCelsius) to DisplayFahrenheit in the same table; the float is
     * bound as its String.valueOf text, and the method returns 0 on a miss.
     */
    public float getFahrenheit(float communicationCelsius) {
        SQLiteDatabase db = null;
        float displayFahrenheit = 0;
        String columns[] = {DatabaseHelper.DISPLAY_FAHRENHEIT};
        String[] selectionArgs = {String.valueOf(communicationCelsius)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.COMMUNICATION_CELSIUS + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_FAHRENHEIT);
                displayFahrenheit = cursor.getFloat(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return displayFahrenheit;
    }

    /**
     * Converts displayed Celsius to displayed Fahrenheit by matching DisplayCelsius and reading
     * DisplayFahrenheit from the first row; it returns 0 on a miss.
     */
    public float getFahrenheitForCelsius(float displayCelsius) {
        SQLiteDatabase db = null;
        float displayFahrenheit = 0;
        String columns[] = {DatabaseHelper.DISPLAY_FAHRENHEIT};
        String[] selectionArgs = {String.valueOf(displayCelsius)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.DISPLAY_CELSIUS + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.DISPLAY_FAHRENHEIT);
                displayFahrenheit = cursor.getFloat(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return displayFahrenheit;
    }

    /**
     * Returns the ComCelsius value of the first row whose DisplayFahrenheit matches, which turns a
     * shown Fahrenheit value back into the value used for communication; it returns 0 on a miss.
     */
    public float getCommunicationValueFromFahrenheit(float displayFahrenheit) {
        SQLiteDatabase db = null;
        float communicationFahrenheit = 0;
        String columns[] = {DatabaseHelper.COMMUNICATION_CELSIUS};
        String[] selectionArgs = {String.valueOf(displayFahrenheit)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.DISPLAY_FAHRENHEIT + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.COMMUNICATION_CELSIUS);
                communicationFahrenheit = cursor.getFloat(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return communicationFahrenheit;
    }

    /**
     * Returns the ComCelsius value of the first row whose DisplayCelsius matches; it returns 0 on
     * a miss.
     */
    public float getCommunicationValueFromCelsius(float displayCelsius) {
        SQLiteDatabase db = null;
        float communicationFahrenheit = 0;
        String columns[] = {DatabaseHelper.COMMUNICATION_CELSIUS};
        String[] selectionArgs = {String.valueOf(displayCelsius)};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TEMPERATURE_TABLE_NAME, columns,
                    DatabaseHelper.DISPLAY_CELSIUS + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.COMMUNICATION_CELSIUS);
                communicationFahrenheit = cursor.getFloat(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return communicationFahrenheit;
    }

    /**
     * Looks up error_value for the code and turns it into user text. A value containing
     * "UNDEFINED" becomes the localized unknown_error string. Any other value is treated as the
     * name of a string resource in this package. When no such resource exists, getIdentifier gives
     * 0, getString throws, the exception is caught and the raw value is returned. For example,
     * with no matching row, "UNKNOWN ERROR" is returned unchanged. MainActivity.getInstance() must
     * be non-null for a non-empty value.
     */
    public String getErrorString(int errorCode) {
        SQLiteDatabase db = null;
        String columns[] = {DatabaseHelper.ERROR_VALUE};
        String[] selectionArgs = {String.valueOf(errorCode)};
        String errorValue = "UNKNOWN ERROR";

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.ERROR_CODE_TABLE_NAME, columns,
                    DatabaseHelper.ERROR_CODE + " =?", selectionArgs, null, null, null);

            // Unlike the temperature lookups, this loop keeps the last matching row when a code
            // appears more than once.
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.ERROR_VALUE);
                errorValue = cursor.getString(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        // A NULL error_value column makes errorValue null, which skips resolution and returns
        // null.
        if (!TextUtils.isEmpty(errorValue)) {
            Log.e(LOG_TAG, "error value " + errorValue);

            if (errorValue.contains("UNDEFINED")) {
                errorValue = MainActivity.getInstance().getResources().getString(R.string.unknown_error);
            } else {
                try {
                    int resId = MainActivity.getInstance().getResources().getIdentifier(errorValue,
                            "string", context.getPackageName());

                    errorValue = MainActivity.getInstance().getResources().getString(resId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        return errorValue;
    }

    /**
     * Returns error_hex_value for the code, taking the last matching row, or "0000" when nothing
     * matches or the database could not be opened.
     */
    public String getErrorHexValue(int errorCode) {
        SQLiteDatabase db = null;
        String columns[] = {DatabaseHelper.ERROR_HEX_VALUE};
        String[] selectionArgs = {String.valueOf(errorCode)};
        String errorValue = "0000";

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.ERROR_CODE_TABLE_NAME, columns,
                    DatabaseHelper.ERROR_CODE + " =?", selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.ERROR_HEX_VALUE);
                errorValue = cursor.getString(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return errorValue;
    }

    /**
     * Returns the Region mapped to the country name, taken from the last matching RegionMap row,
     * or "USA" when there is no match.
     */
    public String getRegion(String country) {
        SQLiteDatabase db = null;
        String columns[] = {DatabaseHelper.REGION};
        String[] selectionArgs = {country};
        String region = "USA";

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.REGION_MAP_TABLE_NAME, columns,
                    DatabaseHelper.COUNTRY + " =?", selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.REGION);
                region = cursor.getString(index);
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        return region;
    }

    /**
     * Collects every Country value in RegionMap, keeping duplicates, then drops "China" and sorts
     * the rest in natural String order, which is case-sensitive. The list is empty when the
     * database cannot be opened.
     */
    public List<String> getCountryList() {
        List<String> countries = new ArrayList<>();
        SQLiteDatabase db = null;
        String columns[] = {DatabaseHelper.COUNTRY};

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "getCountryList: error opening database", e);
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.REGION_MAP_TABLE_NAME, columns, null, null,
                    null, null, null);

            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.COUNTRY);
                countries.add(cursor.getString(index));
            }

            cursor.close();
        }

        if (db != null) {
            db.close();
        }

        // List.remove(Object) removes only the first equal entry, so a duplicated name would leave
        // one copy behind.
        countries.remove("China");

        Collections.sort(countries);

        return countries;
    }

    /**
     * Returns the terms_and_conditions file name from the first toi_mapping row for the country,
     * or null when no row matches or the database could not be opened.
     */
    public String getTermsAndConditionsFilename(String country) {
        SQLiteDatabase db = null;
        String columns[] = {DatabaseHelper.TOI_FILENAME};
        String columns1[] = {DatabaseHelper.TOI_REGION};
        String[] selectionArgs = {country};
        String filename = null;

        try {
            db = helper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TOI_MAPPING_TABLE, columns,
                    DatabaseHelper.TOI_COUNTRY + " =?", selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(DatabaseHelper.TOI_FILENAME);
                filename = cursor.getString(index);
            }

            cursor.close();
            Log.e(LOG_TAG, "Filename " + filename);

            // The same selection is run again on the region column; the value is only logged.
            Cursor cursor1 = db.query(DatabaseHelper.TOI_MAPPING_TABLE, columns1,
                    DatabaseHelper.TOI_COUNTRY + " =?", selectionArgs, null, null, null);

            if (cursor1.moveToNext()) {
                int index = cursor1.getColumnIndex(DatabaseHelper.TOI_REGION);
                String region = cursor1.getString(index);
                Log.e(LOG_TAG, "Region " + region);
            }

            cursor1.close();
            db.close();
            try {
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filename;
    }

    /**
     * Releases both the last handle from openDatabase and the helper's cached database; the
     * lookups that close only their handle depend on this call to release the helper's cached
     * database.
     */
    public void closeDatabase() {
        helper.close();
    }

    /**
     * onCreate builds nothing, so every table comes from the asset copy, and the table and column
     * names below must match that file exactly, including the spelling of TemperatureConvertion.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final static String LOG_TAG = "FGDatabaseHelper";
        private final static String DATABASE_NAME = "FujitsuDatabase";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which copies
         * the asset again.
         */
        private final static int DATABASE_VERSION = 6;
        private final static String TEMPERATURE_TABLE_NAME = "TemperatureConvertion";
        private final static String DISPLAY_CELSIUS = "DisplayCelsius";
        private final static String COMMUNICATION_CELSIUS = "ComCelsius";
        private final static String DISPLAY_FAHRENHEIT = "DisplayFahrenheit";
        private final static String ERROR_CODE_TABLE_NAME = "ErrorCodes";
        private final static String ERROR_CODE = "error_code";
        private final static String ERROR_VALUE = "error_value";
        private final static String ERROR_HEX_VALUE = "error_hex_value";
        private final static String REGION_MAP_TABLE_NAME = "RegionMap";
        private final static String REGION = "Region";
        private final static String COUNTRY = "Country";
        private final static String DISPLAY_TEMPERATURE_CONVERSION_TABLE_NAME =
                "DisplayTemperatureConversion";
        private final static String DISPLAY_TEMP_CELSIUS = "celsius";
        private final static String DISPLAY_TEMP_FAHRENHEIT = "fahrenheit";
        private final static String DISPLAY_TEMP_PROPERTY_VALUE = "display_temperature";
        private final static String TOI_MAPPING_TABLE = "toi_mapping";
        private final static String TOI_FILENAME = "terms_and_conditions";
        private final static String TOI_REGION = "region";
        private final static String TOI_COUNTRY = "country";

        /**
         * The full path of the opened database file, captured once in the constructor.
         */
        private String DATABASE_PATH;
        Context context;
        /**
         * Overwritten by every openDatabase call, so close() can only release the most recent
         * handle.
         */
        SQLiteDatabase fujitsuDatabase;

        /**
         * getReadableDatabase either creates the file, which is empty because onCreate does
         * nothing, or runs onUpgrade. It also leaves the helper's cached handle open.
         */
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;

            DATABASE_PATH = getReadableDatabase().getPath();
            Log.d(LOG_TAG, "DatabaseHelper: database path " + DATABASE_PATH);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "onCreate:");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "onUpgrade:");
            if (newVersion > oldVersion) {
                try {
                    copyDataBase();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "onUpgrade: error copying database", e);
                    if (db != null)
                        db.close();
                }
            }
        }

        /**
         * Closes every open handle before the file is overwritten. It then opens and closes the
         * file once more, so the file exists and any version upgrade has already run. The copy
         * then happens on every call, not only on first install, and a failure closes the helper
         * again and is rethrown to the constructor.
         */
        private void createDatabase() throws IOException {
            close();
            getReadableDatabase().close();
            try {
                copyDataBase();
            } catch (IOException e) {
                Log.e(LOG_TAG, "createDatabase: Error copying database");
                close();
                throw e;
            }
        }

        private boolean checkDatabase() {
            SQLiteDatabase checkDB = null;
            String path = DATABASE_PATH + DATABASE_NAME;

            try {
                checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);

                if (checkDB != null)
                    checkDB.close();
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.e(LOG_TAG, "Exception caught ");
            }

            return (checkDB == null) ? false : true;
        }

        // Overwrites the app database file with the copy bundled in assets.
        private void copyDataBase() throws IOException {

            // The path is taken from the context, so this also works while the helper is opening
            // the database.
            String outputFileName = context.getDatabasePath(DATABASE_NAME).getPath();

            // Saved so the caller's thread policy can be put back after the copy.
            StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();

            // permitUnbufferedIo exists only from API 26, and the loop below writes to an
            // unbuffered FileOutputStream in small pieces, which that StrictMode check watches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder(oldThreadPolicy).permitUnbufferedIo().build());
            }

            OutputStream output = null;
            try (InputStream input = context.getAssets().open(DATABASE_NAME)) {
                output = new FileOutputStream(outputFileName);
                // Each pass copies at most 10 bytes, so a 40,960-byte asset takes 4,096 reads and
                // writes.
                byte[] buffer = new byte[10];

                int bytesRead = 0;
                int totalBytesRead = 0;
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                }
                Log.w(LOG_TAG, "copyDataBase: " + totalBytesRead + " total bytes read");

            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "copyDataBase: could not open database");
            } finally {
                // The output is flushed and closed even when the copy fails, and
                // try-with-resources closes the asset stream.
                if (output != null) {
                    output.flush();
                    output.close();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StrictMode.setThreadPolicy(oldThreadPolicy);
            }

        }

        /**
         * getReadableDatabase is used here only for its path. The method then opens a second,
         * independent connection, read-write and without localized collators, stores it for
         * close(), and returns it. Each call replaces the previously stored handle.
         */
        private SQLiteDatabase openDatabase() throws SQLException {
            String path = getReadableDatabase().getPath();
            Log.d(LOG_TAG, "openDatabase: " + path);
            fujitsuDatabase = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if (fujitsuDatabase != null)
                return fujitsuDatabase;
            else
                throw new SQLException("open database returned null");
        }

        @Override
        public synchronized void close() {

            if(fujitsuDatabase != null)
                fujitsuDatabase.close();

            super.close();
        }

    }
}
