/*
 * Turns Fujitsu device codes into display text and icons, and picks the wrapper class for a
 * device. getDevice first asks the shared data model for the DSN and only then builds a wrapper
 * from the Ayla device manager, using the model and DSN checks. The fan-speed icon path reads the
 * current device's fan-speed capabilities, drops auto (4), and uses the count of remaining speeds
 * to pick an icon. With four speeds each level has its own icon; with two or three,
 * getFanSpeedImagePriority ranks the chosen speed against the lowest and highest available speeds.
 * Most methods read the application context or the data model's current device, so both must be
 * ready before calling.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.device.FujitsuDeviceA;
import com.belnonex.cooljitsu.device.FujitsuDeviceB;
import com.belnonex.cooljitsu.device.FujitsuDeviceGen2;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FujitsuDeviceUtils {
    private final List<FujitsuDevice> fujitsuDevices = new ArrayList<>();
    /**
     * Ranks returned by getFanSpeedImagePriority and compared in getTwoFanSpeed and
     * getThreeFanSpeed; they are not fan speed values themselves.
     */
    private static final int MAX_PRIORITY_FAN_SPEED = 3;
    private static final int MEDIUM_PRIORITY_FAN_SPEED = 2;
    private static final int LOW_PRIORITY_FAN_SPEED = 1;


    /**
     * Maps an operating-mode code to a label, mostly from string resources. Any code outside 0 to
     * 6 gets the unknown label with the number appended, e.g. mode 9 gives the unknown text, a
     * space and "9".
     */
    public static String getOpMode(int mode) {
        Context context = AgileLinkApplication.getAppContext();
        String infoOut = "";

        switch (mode) {
            case 0:
                infoOut = context.getString(R.string.op_mode_off);
                break;
            case 1:
                infoOut = "ON";
                break;
            case 2:
                infoOut = context.getString(R.string.op_mode_auto);
                break;
            case 3:
                infoOut = context.getString(R.string.op_mode_cool);
                break;
            case 4:
                infoOut = context.getString(R.string.op_mode_dry);
                break;
            case 5:
                infoOut = context.getString(R.string.op_mode_fan);
                break;
            case 6:
                infoOut = context.getString(R.string.op_mode_heat);
                break;
            default:
                infoOut = context.getString(R.string.op_mode_unk) + " " + mode;
                break;
        }
        return infoOut;
    }

    public static String getErrorCodeInfo(int errorCode) {
        Context context = AgileLinkApplication.getAppContext();
        return context.getString(R.string.op_status_info_error_unknown);
    }

    /**
     * The data model's instance for the DSN is returned when it has one, so every screen shares it.
     * The type B check runs before the G/F check, so a model matching both becomes FujitsuDeviceB.
     * With no device manager or an unknown DSN, a FujitsuDevice wrapping an empty AylaDevice is
     * returned instead of null.
     */
    public FujitsuDevice getDevice(String dsn) {
        AylaDevice device = null;
        FujitsuDevice fujitsuDevice = FujitsuDataModel.getInstance() != null ? FujitsuDataModel.getInstance().getDevice(dsn) : null;
        if (fujitsuDevice != null)
            return fujitsuDevice;
        // Only reached when the data model has no wrapper; the new wrapper built below is not
        // stored back, so each call builds a fresh one.
        AylaDeviceManager aylaDeviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (aylaDeviceManager != null) {
            device = aylaDeviceManager.deviceWithDSN(dsn);
            if (device != null) {
                if (checkForTypeB(device.getOemModel(), device.getDsn()))
                    fujitsuDevice = new FujitsuDeviceB(device);
                else if (checkForTypeGorTypeF(device.getOemModel(), device.getDsn()))
                    fujitsuDevice = new FujitsuDeviceGen2(device);
                else
                    fujitsuDevice = new FujitsuDeviceA(device);
                return  fujitsuDevice;
            }
        }
        return new FujitsuDevice(new AylaDevice());
    }


    /**
     * Matching is by substring of the OEM model, e.g. a model "AP-WB1E" counts, plus two specific
     * DSNs compared ignoring case. A null model or DSN throws here.
     */
    public boolean checkForTypeB(String model, String dsn) {
        if (model.contains("AP-WB") || model.contains("fujitsu-type-b") || dsn.equalsIgnoreCase("VXFUJITSU000023"))
            return true;
        return dsn.equalsIgnoreCase("VXFUJITSU000003");
    }

    /**
     * Same substring test as checkForTypeB, for the G and F model prefixes and one specific DSN;
     * getDevice only reaches it when the type B test failed.
     */
    private boolean checkForTypeGorTypeF(String model, String dsn) {
        if (model.contains("AP-WG") || model.contains("AP-WF") || dsn.equalsIgnoreCase("VD0c46757f0000004"))
            return true;
        return false;
    }

    /**
     * Codes 0 to 4 map to quiet, low, medium, high and auto; any other code returns null, which
     * getFanSpeeds relies on to drop it.
     */
    public static String getFanSpeed(int fanSpeed) {
        Context context = AgileLinkApplication.getAppContext();
        String fanSpeedValue = null;
        switch (fanSpeed) {
            case 0:
                fanSpeedValue = context.getString(R.string.fan_speed_quiet);
                break;
            case 1:
                fanSpeedValue = context.getString(R.string.fan_speed_low);
                break;
            case 2:
                fanSpeedValue = context.getString(R.string.fan_speed_medium);
                break;
            case 3:
                fanSpeedValue = context.getString(R.string.fan_speed_high);
                break;
            case 4:
                fanSpeedValue = context.getString(R.string.fan_speed_auto);
                break;
        }
        return fanSpeedValue;
    }

    /**
     * Codes 0 to 3 pick an icon by the number of non-auto speeds the current device supports; code
     * 4 always gets the auto icon. A count other than 2, 3 or 4 leaves the icon null, and so does
     * any code outside 0 to 4.
     */
    public static Drawable getFanSpeedImage(int fanSpeed) {
        List<Integer> mAllFanSpeedsAvailable = DeviceCapabilitiesUtils.getFanSpeeds(dataModel().getCurrentDevice().getDeviceCapabilities());
        // Auto is removed so the size counts only fixed speeds, e.g. capabilities [1, 2, 3, 4]
        // give size 3 and the three-speed icons. Removing at indexOf(4) removes by position, and
        // only the first 4.
        if (mAllFanSpeedsAvailable.contains(4))
            mAllFanSpeedsAvailable.remove(mAllFanSpeedsAvailable.indexOf(4));
        Drawable fanSpeedImage = null;
        switch (fanSpeed) {
            case 0:
                //FAN_SPEED_QUIET
                fanSpeedImage = getQuietFanSpeedDrawable(mAllFanSpeedsAvailable.size());
                break;
            case 1:
                //FAN_SPEED_LOW
                fanSpeedImage = getLowFanSpeedDrawable(mAllFanSpeedsAvailable.size());

                break;
            case 2:
                //FAN_SPEED_MEDIUM
                fanSpeedImage = getMediumFanSpeedDrawable(mAllFanSpeedsAvailable.size());
                break;
            case 3:
                //FAN_SPEED_HIGH
                fanSpeedImage = getHighFanSpeedDrawable(mAllFanSpeedsAvailable.size());
                break;
            case 4:
                //FAN_SPEED_AUTO
                fanSpeedImage = getDrawable("ic_fan_auto");
                break;
        }
        return fanSpeedImage;
    }

    private static Drawable getQuietFanSpeedDrawable(int fanSpeedsAvailable) {
        Drawable fanSpeedImage = null;
        // With four speeds each level maps straight to its own icon; with two or three the icon
        // depends on where this speed sits among those available.
        if (fanSpeedsAvailable == 4) {
            fanSpeedImage = getDrawable("fanspeed_one");
        } else if (fanSpeedsAvailable == 3) {
            fanSpeedImage = getThreeFanSpeed(0);
        } else if (fanSpeedsAvailable == 2) {
            fanSpeedImage = getTwoFanSpeed(0);
        }
        return fanSpeedImage;
    }

    private static Drawable getLowFanSpeedDrawable(int fanSpeedsAvailable) {
        Drawable fanSpeedImage = null;
        if (fanSpeedsAvailable == 4) {
            fanSpeedImage = getDrawable("fanspeed_two");
        } else if (fanSpeedsAvailable == 3) {
            fanSpeedImage = getThreeFanSpeed(1);
        } else if (fanSpeedsAvailable == 2) {
            fanSpeedImage = getTwoFanSpeed(1);
        }
        return fanSpeedImage;
    }
    private static Drawable getMediumFanSpeedDrawable(int fanSpeedsAvailable) {
        Drawable fanSpeedImage = null;
        if (fanSpeedsAvailable == 4) {
            fanSpeedImage = getDrawable("fanspeed_three");
        } else if (fanSpeedsAvailable == 3) {
            fanSpeedImage = getThreeFanSpeed(2);
        } else if (fanSpeedsAvailable == 2) {
            fanSpeedImage = getTwoFanSpeed(2);

        }
        return fanSpeedImage;
    }

    private static Drawable getHighFanSpeedDrawable(int fanSpeedsAvailable) {
        Drawable fanSpeedImage = null;
        if (fanSpeedsAvailable == 4) {
            fanSpeedImage = getDrawable("fanspeed_four");
        } else if (fanSpeedsAvailable == 3) {
            fanSpeedImage = getThreeFanSpeed(3);
        }   else if (fanSpeedsAvailable == 2) {
            fanSpeedImage = getTwoFanSpeed(3);
        }
        return fanSpeedImage;
    }

    /**
     * Looks the drawable up by resource name at run time. A name with no matching drawable gives
     * identifier 0, and Resources.getDrawable then throws Resources.NotFoundException.
     */
    private static Drawable getDrawable(String fanSpeed) {
        Context appContext = AgileLinkApplication.getAppContext();
        Resources res = appContext.getResources();
        int fanSpeedIcon = res.getIdentifier(fanSpeed, "drawable", appContext.getPackageName());
        return res.getDrawable(fanSpeedIcon);
    }

    private static FujitsuDataModel dataModel() {
        return FujitsuDataModel.getInstance();
    }

    /**
     * Rebuilds the same auto-free speed list as getFanSpeedImage. For three speeds the highest
     * ranks MAX, the lowest LOW and anything strictly between MEDIUM, e.g. [0, 1, 3] with speed 1
     * gives MEDIUM. For two speeds only the highest or lowest get MAX or LOW. Everything else,
     * including other counts, falls through to MEDIUM.
     */
    private static int getFanSpeedImagePriority(int fanSpeedsAvailable, int currentlySelectedFanSpeed) {
        List<Integer> mAllFanSpeedsAvailable = DeviceCapabilitiesUtils.getFanSpeeds(dataModel().getCurrentDevice().getDeviceCapabilities());
        if (mAllFanSpeedsAvailable.contains(4))
            mAllFanSpeedsAvailable.remove(mAllFanSpeedsAvailable.indexOf(4));

        // Collections.max and min throw on an empty list; callers pass 2 or 3 only when the list
        // has that many entries.
        if (fanSpeedsAvailable == 2) {
            if (currentlySelectedFanSpeed == Collections.max(mAllFanSpeedsAvailable)) {
                return MAX_PRIORITY_FAN_SPEED;
            } else if (currentlySelectedFanSpeed == Collections.min(mAllFanSpeedsAvailable)) {
                return LOW_PRIORITY_FAN_SPEED;
            }
        }
        if (fanSpeedsAvailable == 3) {
            if (currentlySelectedFanSpeed == Collections.max(mAllFanSpeedsAvailable)) {
                return MAX_PRIORITY_FAN_SPEED;
            } else if (currentlySelectedFanSpeed == Collections.min(mAllFanSpeedsAvailable)) {
                return LOW_PRIORITY_FAN_SPEED;
            } else if (currentlySelectedFanSpeed > Collections.min(mAllFanSpeedsAvailable) && currentlySelectedFanSpeed < Collections.max(mAllFanSpeedsAvailable)) {
                return MEDIUM_PRIORITY_FAN_SPEED;
            }
        }
        return MEDIUM_PRIORITY_FAN_SPEED;
    }


    /**
     * Only MAX and LOW get an icon; with speeds [1, 3], speed 2 ranks MEDIUM and the result is
     * null.
     */
    private static Drawable getTwoFanSpeed(int fanSpeed) {
        Drawable fanSpeedImage = null;
        if (getFanSpeedImagePriority(2, fanSpeed) == MAX_PRIORITY_FAN_SPEED) {
            fanSpeedImage = getDrawable("ic_two_speed_full");
        } else if (getFanSpeedImagePriority(2, fanSpeed) == LOW_PRIORITY_FAN_SPEED) {
            fanSpeedImage = getDrawable("ic_icon_two_speed_half");
        }
        return fanSpeedImage;
    }

    /**
     * Unlike the two-speed case, every rank gets an icon, with the one-bar icon as the fallback.
     */
    private static Drawable getThreeFanSpeed(int fanSpeed) {
        Drawable fanSpeedImage = null;
        if (getFanSpeedImagePriority(3, fanSpeed) == MAX_PRIORITY_FAN_SPEED) {
            fanSpeedImage = getDrawable("ic_three_speed_full");
        } else if (getFanSpeedImagePriority(3, fanSpeed) == MEDIUM_PRIORITY_FAN_SPEED) {
            fanSpeedImage = getDrawable("ic_three_speed_medium");
        } else if (getFanSpeedImagePriority(3, fanSpeed) == LOW_PRIORITY_FAN_SPEED) {
            fanSpeedImage = getDrawable("ic_three_speed_one");
        } else {
            fanSpeedImage = getDrawable("ic_three_speed_one");
        }
        return fanSpeedImage;
    }

    /**
     * Keeps the input order and drops codes that getFanSpeed cannot name, so [0, 2, 7] gives two
     * labels.
     */
    public static List<String> getFanSpeeds(List<Integer> fanSpeeds) {
        List<String> fanSpeedsOut = new ArrayList<>();

        for (Integer fs: fanSpeeds) {
            String fanSpeedOut = FujitsuDeviceUtils.getFanSpeed(fs);
            if (fanSpeedOut != null)
                fanSpeedsOut.add(fanSpeedOut);
        }

        return fanSpeedsOut;
    }

    /**
     * The fixed prompt sits at index 0, so list index i matches position i; a count of 0 or less
     * returns only the prompt.
     */
    public static List<String> getSwingPositions(int swingPositionsCount) {
        List<String> swingPositionsOut = new ArrayList<>();
        Context context = AgileLinkApplication.getAppContext();
        String position = context.getString(R.string.fan_position);

        swingPositionsOut.add("Select position");

        for (int i = 1; i <= swingPositionsCount; i++) {
            swingPositionsOut.add(position + " " + i);
        }

        return swingPositionsOut;
    }
}
