/*
 * Decodes a device's integer "op_status" property into lists of single-bit flag constants.
 * getOpStatusBits reads the raw value for a device key. The static helpers test that value against
 * the masks through isOpStatusPresent, and each collects the matching constants as Integer values
 * in a fresh ArrayList. getOpStatusforDevice joins the prohibition group and the remaining flags,
 * while the narrower helpers pick out subsets used for individual icons. No state is kept between
 * calls, so the helpers can be called in any order.
 */
package com.belnonex.cooljitsu.model;

import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;

import java.util.ArrayList;

public class OpStatus {


    /**
     * The prohibition masks take bits 0 through 7 (1 to 128). Each constant has exactly one bit
     * set, so each flag is tested on its own.
     */
    public static final int CENTRAL_PROHIBITION_ALL = 1;
    public static final int CENTRAL_PROHIBITION_TIMER = 2;
    public static final int CENTRAL_PROHIBITION_SET_TEMPERATURE = 4;
    public static final int CENTRAL_PROHIBITION_SET_OPERATION_MODE = 8;
    public static final int CENTRAL_PROHIBITION_OPERATION_STARTSTOP = 16;
    public static final int CENTRAL_PROHIBITION_OPERATION_START = 32;
    public static final int CENTRAL_PROHIBITION_FILTER_RESET = 64;
    public static final int PROHIBITION_OF_OPERATION = 128;
    /**
     * The remaining flags sit in bits 21 through 30. Bits 8 to 20 have no constant here, so set
     * bits there never appear in any returned list. MAINTENANCE_DISPLAY (bit 22) and
     * OIL_STATUS_AND_DIFFERENT_DEVICE_B (bit 21) are declared last but are lower than the others.
     */
    public static final int REMOTE_CONTROLLER_SENSOR_CONTROL = 8388608;
    public static final int DEFROST_INDICATION = 16777216;
    public static final int DIFFERENT_MODE_DISPLAY = 33554432;
    public static final int FILTER_CLEANING = 67108864;
    public static final int STATE_OF_PROCESS_INSPECTION_OP = 134217728;
    public static final int OIL_RECOVERY_OPERATION_START_DISPLAY = 268435456;
    public static final int PUMPDOWN_OPERATION_START_DISPLAY = 536870912;
    public static final int CHECK_OPERATION_START_DISPLAY = 1073741824;
    public static final int MAINTENANCE_DISPLAY = 4194304;
    public static final int OIL_STATUS_AND_DIFFERENT_DEVICE_B = 2097152;


    /**
     * Looks up the device through a new FujitsuDeviceUtils on each call and returns its
     * "op_status" integer property. An unknown key yields 0, which every helper below turns into
     * an empty list.
     */
    public int getOpStatusBits(String deviceKey) {
        FujitsuDevice device = new FujitsuDeviceUtils().getDevice(deviceKey);
        if (device != null) {
            return device.getIntProperty("op_status");
        } else {
            return 0;
        }
    }


    /**
     * Returns the prohibition flags first, then the other flags, as one list of matching
     * constants. Example: 16777232 (16 + 16777216) gives [16, 16777216].
     */
    public static ArrayList getOpStatusforDevice(int deviceOpStatus) {

        ArrayList<Integer> opStatusPresent = new ArrayList<>();

        opStatusPresent.addAll(getProhibitionOpStatusPresent(deviceOpStatus));
        opStatusPresent.addAll(getOtherOpStatusPresent(deviceOpStatus));

        return opStatusPresent;
    }

    /**
     * Checks bits 23 to 30 in ascending order, then bit 22 and bit 21, so the output order is set
     * by these statements rather than by bit value.
     */
    private static ArrayList getOtherOpStatusPresent(int deviceOpStatus) {

        ArrayList<Integer> otherProhibitionsPresent = new ArrayList<>();

        if (isOpStatusPresent(REMOTE_CONTROLLER_SENSOR_CONTROL, deviceOpStatus)) {
            otherProhibitionsPresent.add(REMOTE_CONTROLLER_SENSOR_CONTROL);
        }
        if (isOpStatusPresent(DEFROST_INDICATION, deviceOpStatus)) {
            otherProhibitionsPresent.add(DEFROST_INDICATION);
        }
        if (isOpStatusPresent(DIFFERENT_MODE_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(DIFFERENT_MODE_DISPLAY);
        }
        if (isOpStatusPresent(FILTER_CLEANING, deviceOpStatus)) {
            otherProhibitionsPresent.add(FILTER_CLEANING);
        }
        if (isOpStatusPresent(STATE_OF_PROCESS_INSPECTION_OP, deviceOpStatus)) {
            otherProhibitionsPresent.add(STATE_OF_PROCESS_INSPECTION_OP);
        }
        if (isOpStatusPresent(OIL_RECOVERY_OPERATION_START_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(OIL_RECOVERY_OPERATION_START_DISPLAY);
        }
        if (isOpStatusPresent(PUMPDOWN_OPERATION_START_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(PUMPDOWN_OPERATION_START_DISPLAY);
        }
        if (isOpStatusPresent(CHECK_OPERATION_START_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(CHECK_OPERATION_START_DISPLAY);
        }
        if (isOpStatusPresent(MAINTENANCE_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(MAINTENANCE_DISPLAY);
        }
        if (isOpStatusPresent(OIL_STATUS_AND_DIFFERENT_DEVICE_B, deviceOpStatus)) {
            otherProhibitionsPresent.add(OIL_STATUS_AND_DIFFERENT_DEVICE_B);
        }


        return otherProhibitionsPresent;
    }

    /**
     * Checks the eight prohibition masks. CENTRAL_PROHIBITION_FILTER_RESET (64) is tested before
     * SET_OPERATION_MODE (8), so a status of 72 gives [64, 8].
     */
    public static ArrayList getProhibitionOpStatusPresent(int deviceOpStatus) {

        ArrayList<Integer> prohibitionsPresent = new ArrayList<>();

        if (isOpStatusPresent(CENTRAL_PROHIBITION_ALL, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_ALL);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_TIMER, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_TIMER);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_SET_TEMPERATURE, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_SET_TEMPERATURE);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_FILTER_RESET, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_FILTER_RESET);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_SET_OPERATION_MODE, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_SET_OPERATION_MODE);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_OPERATION_STARTSTOP, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_OPERATION_STARTSTOP);
        }
        if (isOpStatusPresent(CENTRAL_PROHIBITION_OPERATION_START, deviceOpStatus)) {
            prohibitionsPresent.add(CENTRAL_PROHIBITION_OPERATION_START);
        }
        if (isOpStatusPresent(PROHIBITION_OF_OPERATION, deviceOpStatus)) {
            prohibitionsPresent.add(PROHIBITION_OF_OPERATION);
        }


        return prohibitionsPresent;

    }

    /**
     * Returns a list that is either empty or holds only FILTER_CLEANING. The icon helpers below
     * follow the same one-flag pattern.
     */
    public static ArrayList getFilerOpStatusforIcons(int deviceOpStatus) {

        ArrayList<Integer> filterOPStatus = new ArrayList<>();

        if (isOpStatusPresent(FILTER_CLEANING, deviceOpStatus)) {
            filterOPStatus.add(FILTER_CLEANING);
        }

        return filterOPStatus;
    }

    public static ArrayList getRemoteControlOpstatusforIcons(int deviceOpStatus) {

        ArrayList<Integer> otherProhibitionsPresent = new ArrayList<>();

        if (isOpStatusPresent(REMOTE_CONTROLLER_SENSOR_CONTROL, deviceOpStatus)) {
            otherProhibitionsPresent.add(REMOTE_CONTROLLER_SENSOR_CONTROL);
        }

        return otherProhibitionsPresent;
    }

    /**
     * Checks bit 21 only, not DEFROST_INDICATION. The type A variant below checks bit 24 instead.
     */
    public static ArrayList getDefrostOpstatusforIconsTypeB(int deviceOpStatus) {

        ArrayList<Integer> defrostOptions = new ArrayList<>();

        if (isOpStatusPresent(OIL_STATUS_AND_DIFFERENT_DEVICE_B, deviceOpStatus)) {
            defrostOptions.add(OIL_STATUS_AND_DIFFERENT_DEVICE_B);
        }

        return defrostOptions;

    }

    public static ArrayList getDefrostOpstatusforIconsTypeA(int deviceOpStatus) {

        ArrayList<Integer> defrostOptions = new ArrayList<>();

        if (isOpStatusPresent(DEFROST_INDICATION, deviceOpStatus)) {
            defrostOptions.add(DEFROST_INDICATION);
        }


        return defrostOptions;

    }

    /**
     * Returns either an empty list or one holding only DIFFERENT_MODE_DISPLAY (bit 25).
     */
    public static ArrayList getModeMismatch(int deviceOpStatus) {

        ArrayList<Integer> defrostOptions = new ArrayList<>();

        if (isOpStatusPresent(DIFFERENT_MODE_DISPLAY, deviceOpStatus)) {
            defrostOptions.add(DIFFERENT_MODE_DISPLAY);
        }

        return defrostOptions;
    }

    /**
     * True only when every bit of the mask is also set in the status. With the single-bit
     * constants here this is a plain bit test: status 5 with mask 4 gives 5 & 4 = 4, so true; with
     * mask 2 it gives 0, so false. A mask of 0 would always match.
     */
    public static boolean isOpStatusPresent(int opstaus, int deviceOpstatus) {

        if ((deviceOpstatus & opstaus) == opstaus)
            return true;
        else
            return false;

    }

    /**
     * Collects the pumpdown, check, maintenance and inspection flags, the four statuses the
     * adapter draws with the same setback icon. The order is bit 29, 30, 22, then 27.
     */
    public static ArrayList getSetbackSetupOpStausforIcons(int deviceOpStatus) {

        ArrayList<Integer> otherProhibitionsPresent = new ArrayList<>();
        if (isOpStatusPresent(PUMPDOWN_OPERATION_START_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(PUMPDOWN_OPERATION_START_DISPLAY);
        }
        if (isOpStatusPresent(CHECK_OPERATION_START_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(CHECK_OPERATION_START_DISPLAY);
        }
        if (isOpStatusPresent(MAINTENANCE_DISPLAY, deviceOpStatus)) {
            otherProhibitionsPresent.add(MAINTENANCE_DISPLAY);
        }
        if (isOpStatusPresent(STATE_OF_PROCESS_INSPECTION_OP, deviceOpStatus)) {
            otherProhibitionsPresent.add(STATE_OF_PROCESS_INSPECTION_OP);
        }

        return otherProhibitionsPresent;
    }

}
