/*
 * Answers feature questions about a device from its integer capability bitmask, each query testing
 * a fixed bit or bit set through isDevCapSupported. Two builders turn the mask into lists of
 * numeric codes for the fan speeds and operation modes the device offers. areFeaturesAvailable
 * combines several of the bits with a device-level check. The class holds no state; every method
 * is static and works only on the values passed in.
 */
package com.belnonex.cooljitsu.Utils;

import com.belnonex.cooljitsu.device.FujitsuDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceCapabilitiesUtils {

    /**
     * True only when every bit of property is set in deviceDevCaps. For caps 11 (binary 1011),
     * property 8 gives 11 & 8 = 8, so true, while property 4 gives 0, so false. A property of 0 is
     * always true.
     */
    public static boolean isDevCapSupported(int deviceDevCaps, int property) {
        return ((deviceDevCaps & property) == property);
    }

    /**
     * The helpers that follow each test a single-bit mask; the protected ones serve the list
     * builders below.
     */
    protected static boolean isQuietModeSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 512);
    }

    protected static boolean isAutoModeSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 32);
    }

    protected static boolean isHiFanModeSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 64);
    }

    protected static boolean isMedFanModeSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 128);
    }

    protected static boolean isLowFanModeSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 256);
    }

    public static boolean isCoilDrySupported(int devcaps) {
        return isDevCapSupported(devcaps, 262144);
    }

    protected static boolean isOpModeCoolSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 1);
    }

    protected static boolean isOpModeDrySupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 2);
    }

    protected static boolean isOpModeFanSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 4);
    }

    protected static boolean isOpModeHeatSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 8);
    }

    protected static boolean isOpModeAutoSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 16);
    }
	
	/**
	 * Inverted test: returns true when bit 2097152 is absent, so caps 0 reports suppression.
	 */
	public static boolean isTempDisplaySupressed(int deviceDevCaps) {
		return !isDevCapSupported(deviceDevCaps, 2097152);
	}

    public static boolean isEconomyModeSupported(int devCaps) {
        return isDevCapSupported(devCaps, 4096);
    }

    public static boolean isMinHeatSupported(int devCaps) {
        return isDevCapSupported(devCaps, 8192);
    }

    public static boolean isIndoorFanSupported(int devCaps) {
        return isDevCapSupported(devCaps, 16384);
    }

    public static boolean isAutoOffSettingTimeSupported(int devCaps) {
        return isDevCapSupported(devCaps, 32768);
    }

    public static boolean isPowerfulSupported(int devCaps) {
        return isDevCapSupported(devCaps, 65536);
    }

    public static boolean isOlnOperationSupported(int devCaps) {
        return isDevCapSupported(devCaps, 131072);
    }

    public static boolean isHorizontalAirflowSwingSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 2048);
    }

    public static boolean isVerticalAirflowSwingSupported(int deviceDevCaps) {
        return isDevCapSupported(deviceDevCaps, 1024);
    }

    /**
     * Short-circuits: the device's checkIfHumanDetIsSupported is consulted only when none of the
     * six capability bits are set.
     */
    public static boolean areFeaturesAvailable(FujitsuDevice device) {
        int devCaps = device.getDeviceCapabilities();
        return isMinHeatSupported(devCaps) || isEconomyModeSupported(devCaps)
                || isIndoorFanSupported(devCaps) || isAutoOffSettingTimeSupported(devCaps)
                || isPowerfulSupported(devCaps) || isOlnOperationSupported(devCaps)
                || device.checkIfHumanDetIsSupported();
    }

    /**
     * Maps mask bits 512, 32, 64, 128 and 256 to codes 0, 4, 3, 2 and 1, in that order. Caps 576
     * (512 + 64) gives [0, 3]. A mask with none of these bits gives an empty list, never null.
     */
    public static List<Integer> getFanSpeeds(int deviceDevCaps) {
        List<Integer> fanSpeeds = new ArrayList<>();
        if(isQuietModeSupported(deviceDevCaps)) {
            fanSpeeds.add(0);
        }

        if (isAutoModeSupported(deviceDevCaps)) {
            fanSpeeds.add(4);
        }

        if (isHiFanModeSupported(deviceDevCaps)) {
            fanSpeeds.add(3);
        }

        if (isMedFanModeSupported(deviceDevCaps)) {
            fanSpeeds.add(2);
        }

        if (isLowFanModeSupported(deviceDevCaps)) {
            fanSpeeds.add(1);
        }

        return fanSpeeds;
    }

    public static boolean areOptionalSensorsAvailable(int deviceCapabilities) {
        return isDevCapSupported(deviceCapabilities, 524288);
    }

    public static boolean isZoneControlAvailable(int deviceCapabilities) {
        return isDevCapSupported(deviceCapabilities, 1048576);
    }

    public static boolean isOptionalZone1Connected(int devCaps) {
        return isDevCapSupported(devCaps, 512);
    }

    public static boolean isOptionalZone2Connected(int devCaps) {
        return isDevCapSupported(devCaps, 512);
    }

    public static boolean isZoneControlSupported(int devCaps) {
        return isDevCapSupported(devCaps, 1048576);
    }

    /**
     * Maps bits 1, 2, 4, 8 and 16 to codes 3, 4, 5, 6 and 2, so the list follows bit order and
     * code 2 comes last. Caps 9 gives [3, 6] and caps 17 gives [3, 2]. The list is empty when none
     * of these bits are set.
     */
    public static List<Integer> getSupportedOpModes(int deviceDevCaps) {
        List<Integer> opModes = new ArrayList<>();
        if (isOpModeCoolSupported(deviceDevCaps)) {
            opModes.add(3);
        }

        if (isOpModeDrySupported(deviceDevCaps)) {
            opModes.add(4);
        }

        if (isOpModeFanSupported(deviceDevCaps)) {
            opModes.add(5);
        }

        if (isOpModeHeatSupported(deviceDevCaps)) {
            opModes.add(6);
        }

        if (isOpModeAutoSupported(deviceDevCaps)) {
            opModes.add(2);
        }
        return opModes;
    }
}
