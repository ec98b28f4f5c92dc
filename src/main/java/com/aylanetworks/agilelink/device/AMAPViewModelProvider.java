package com.aylanetworks.agilelink.device;

/**
 * Names the kind of model the app wraps around each device; kept in
 * AMAPCore.SessionParameters.viewModelProvider. The app's own models are built by
 * com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils.
 */
public class AMAPViewModelProvider {
}
