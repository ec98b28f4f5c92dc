/*
 * Runs a manual Wi-Fi setup flow for a device, driven from a Cordova plugin, in these steps: scan
 * for device access points, join the device's AP, have the device list router APs, send router
 * credentials with a setup token and location, return the phone to its original network, confirm
 * the device joined, then fetch and register it as a candidate. Each public step reads positional
 * arguments from a JSONArray and reuses one lazily created FGLAylaSetupWrapper. Each step answers
 * its CallbackContext with FGLCallbackResponse JSON, or with a JSON_EXCEPTION plugin result when
 * parsing or building JSON fails. State carried between steps lives in mSetupDevice, mSetupToken,
 * mSelectedRouterAccessPointName and mRegistCommand, so the steps must run in that order. The
 * phone's Wi-Fi snapshot in WifiInfoWrapper filters the router list and gates fetchCandidate, and
 * onDestroy clears the session and exits setup.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.NetworkError;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults.Result;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.AylaPredicate;
import com.aylanetworks.aylasdk.util.ObjectUtils;
import com.lormevik.aylasdk.FGLDeviceCandidateRegistCommand.DeviceRegistedListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイスの登録状況によらず、手動接続のコマンド集<br>
 *<br>
 * - デバイスへのアクセスポイント一覧の取得実行クラス {@link FGLDeviceManualConnectCommand#getDeviceAccessPoints(Context, JSONArray, CallbackContext)}<br>
 * - デバイスのアクセスポイントへ接続実行クラス {@link FGLDeviceManualConnectCommand#connectDeviceAccessPoint(Context, JSONArray, CallbackContext)}<br>
 * - ルーターのアクセスポイント接続リスト取得実行クラス {@link FGLDeviceManualConnectCommand#getRouterAccessPoints(Context, CallbackContext)}<br>
 * - ルーターの接続実行クラス {@link FGLDeviceManualConnectCommand#connectRouterAccessPoint(Context, FGLLocation, JSONArray, CallbackContext)}<br>
 * - 元のネットワークへの接続実行クラス {@link FGLDeviceManualConnectCommand#reconnectToOriginalNetwork(JSONArray, CallbackContext)}<br>
 * - 接続確認実行クラス {@link FGLDeviceManualConnectCommand#confirmDeviceConnected(int, CallbackContext)}<br>
 * - デバイス候補取得実行クラス {@link FGLDeviceManualConnectCommand#fetchCandidate(CallbackContext)}<br>
 * - デバイス登録実行クラス {@link FGLDeviceManualConnectCommand#registCandidate(CallbackContext, com.lormevik.aylasdk.FGLDeviceCandidateRegistCommand.DeviceRegistedListener)}
 */
public class FGLDeviceManualConnectCommand {

	/**
	 * Log tag for every AylaLog call here, including those made inside the static nested wrapper
	 * classes.
	 */
	private static final String TAG = "FGLDeviceManualConnectCommand";

	/** SSIDにマッチさせる正規表現 */
	private static final String DEFAULT_HOST_SCAN_REGEX = "^AirCon-[0-9A-Fa-f]{12}|^AC-UTY-[0-9A-Fa-f]{12}|^AP-W[E-G1-5]{3}-[0-9A-Za-z]{12}";

	/* レスポンス共通キー */
	private static final String RESPONSE_STATUS_CODE = "status";

	/**
	 * ステータスコード
	 */
	private static final int RESPONSE_STATUS_CODE_ALREADY_SETUP = 1104;
	/**
	 * Status codes go under the "status" key of error responses; this one is sent when the device
	 * fails to join the chosen router for any reason other than the exact LAN-mode message.
	 */
	private static final int RESPONSE_STATUS_CODE_CONNECT_RT_ERROR = 1101;
	/**
	 * Sent when the request made by confirmDeviceConnected fails.
	 */
	private static final int RESPONSE_STATUS_CODE_CONFIRM_CONNECTED_ERROR = 1105;
	private static final int RESPONSE_STATUS_CODE_CONNECT_ORG_NW_ERROR = 1102;
	/**
	 * Sent whenever a step finds mSetupDevice, or where checked, mSetupToken or mRegistCommand,
	 * still null.
	 */
	private static final int RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE = 1103;
	/**
	 * Sent by fetchCandidate when the phone's snapshot SSID differs from the router SSID chosen in
	 * connectRouterAccessPoint.
	 */
	private static final int RESPONSE_STATUS_CODE_NOT_SAME_LAN = 1106;
	/**
	 * Sent instead of 1101 only when the error message equals "Setup device is not in LAN mode"
	 * exactly.
	 */
	private static final int RESPONSE_STATUS_CODE_CONNECT_RT_NOT_LAN_MODE_ERROR = 1107;

	/* レスポンス共通キー */
	private static final String RESPONSE_ERROR = "error";

	/* getDeviceAccessPoints レスポンスキー */
	private static final String RESPONSE_GET_DEVICE_ACCESS_POINTS_LIST = "accessPoints";
	/**
	 * True in the success callback and false in the error callback of getDeviceAccessPoints.
	 */
	private static final String RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS = "isGotDeviceAccessPoints";

	/**
	 * ARGS_GET_DEVICE_SSIDS_*
	 */
	private static final Integer ARGS_GET_DEVICE_SSIDS_TIMEOUT_IN_SECONDS = 0;

	/**
	 * ARGS_CONNECT_AP_*
	 */
	private static final Integer ARGS_CONNECT_AP_SSID = 0;
	/**
	 * connectDeviceAccessPoint expects data as [ssid, password, securityType, timeoutSeconds]; the
	 * password goes through FGLJSONUtil.getStringOrNullFromArray, while the other three use
	 * getString/getInt, which throw JSONException when missing or of the wrong type.
	 */
	private static final Integer ARGS_CONNECT_AP_PASSWORD = 1;
	private static final Integer ARGS_CONNECT_AP_WIFI_SECRITY_TYPE = 2;
	private static final Integer ARGS_CONNECT_AP_TIMEOUT_IN_SECONDS = 3;

	/* connectDeviceAccessPoint レスポンスキー */
	private static final String RESPONSE_CONNECT_AP_SUCCESS = "isConnectedDeviceAccessPoint";

	/* getRouterAccessPoints レスポンスキー */
	private static final String RESPONSE_GET_ROUTER_ACCESS_POINTS_LIST = "accessPoints";
	/**
	 * Holds the phone's own network (ssid, bssid) from WifiInfoWrapper, returned alongside the
	 * router list.
	 */
	private static final String RESPONSE_GET_ROUTER_ACCESS_POINTS_MOBILE_CONNECTED_ACCESS_POINT = "mobileConnectedAccessPoint";
	/**
	 * Success flag shared by the early failure in getRouterAccessPoints and both outcomes of
	 * fetchRouterAccessPoints.
	 */
	private static final String RESPONSE_GET_ROUTER_ACCESS_POIINTS_SUCCESS = "isGotRouterAccessPoints";

	/**
	 * ARGS_CONNECT_RT_*
	 */
	private static final Integer ARGS_CONNECT_RT_AP = 0;
	/**
	 * connectRouterAccessPoint expects [ssid, password, connectTimeout, reconnectTimeout,
	 * confirmTimeout]; all five are required, and the password is read with getString, so it must
	 * be present.
	 */
	private static final Integer ARGS_CONNECT_RT_PASSWORD = 1;
	private static final Integer ARGS_CONNECT_RT_TIMEOUT_IN_SECONDS = 2;
	private static final Integer ARGS_CONNECT_RT_ORIGINAL_NETWORK_TIMEOUT_IN_SECONDS = 3;
	private static final Integer ARGS_CONNECT_RT_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS = 4;

	/**
	 * ARGS_RECONNECT_TO_ORG_NW_*
	 */
	private static final Integer ARGS_RECONNECT_TO_ORG_NW_TIMEOUT_IN_SECONDS = 0;
	/**
	 * Same meaning as indexes 3 and 4 of the router arguments, but read by
	 * reconnectToOriginalNetwork from positions 0 and 1.
	 */
	private static final Integer ARGS_RECONNECT_TO_ORG_NW_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS = 1;

	/**
	 * Created by getAylaSetupWrapper on the first public step and reused after that;
	 * fetchRouterAccessPoints, connectToOriginalNetwork and confirmDeviceConnected read the field
	 * directly, so an earlier step must have created it. It is cleared only inside onDestroy.
	 */
	private FGLAylaSetupWrapper mSetupWrapper;
	/**
	 * Snapshot of the phone's Wi-Fi taken at construction or at the last setWifiInfoFrom call;
	 * nothing else here refreshes it.
	 */
	private WifiInfoWrapper mWifiInfoWrapper;
	/**
	 * Set only when connectDeviceAccessPoint succeeds; its DSN feeds confirmDeviceConnected,
	 * fetchCandidate and registCandidate.
	 */
	private AylaSetupDevice mSetupDevice;
	/**
	 * Regenerated with generateRandomToken(8) on each connectRouterAccessPoint call, sent to the
	 * device, and later required by confirmDeviceConnected and registCandidate.
	 */
	private String mSetupToken;
	/**
	 * Router SSID from the last connectRouterAccessPoint call; it is stored before the other
	 * arguments are parsed, so it is set even when a later argument fails.
	 */
	private String mSelectedRouterAccessPointName;
	/**
	 * Created by fetchCandidate; registCandidate refuses to run while it is null.
	 */
	private FGLDeviceCandidateRegistCommand mRegistCommand;

	/**
	 * コンストラクタ
	 * @param cordova CordovaInterface
	 */
	public FGLDeviceManualConnectCommand(CordovaInterface cordova) {
		// Captures the phone's SSID right away, because the router-list filter and the
		// fetchCandidate check both compare against it.
		this.setWifiInfoFrom(cordova);
	}

	/**
	 *  現在のアプリ側の接続中SSIDクラスWifiInfoWrapper生成
	 *
	 * @param cordova
	 * @return this
	 */
	public FGLDeviceManualConnectCommand setWifiInfoFrom(CordovaInterface cordova) {
		// Reads WifiManager through the application context and takes the current connection info.
		WifiManager wifiManager = (WifiManager)cordova.getActivity().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Replaces the previous snapshot; returns this so the call can be chained.
		mWifiInfoWrapper = new WifiInfoWrapper(wifiInfo);
		return this;
	}

	/**
	 * デバイスのアクセスポイント（SSID）一覧を取得する
	 * @param context Context
	 * @param data JSONArray
	 * @param callbackContext callbackContext
	 */
	public void getDeviceAccessPoints(final Context context, JSONArray data,final CallbackContext callbackContext) {
		// Every setup step opens this way; null means getAylaSetupWrapper has already sent an
		// ERROR result, so the step just returns.
		FGLAylaSetupWrapper wrapper = getAylaSetupWrapper(context, callbackContext);
		if(wrapper == null){
			return;
		}

		int timeoutInSeconds = 0;
		try {
			// A missing or non-numeric timeout sends JSON_EXCEPTION and no scan starts.
			timeoutInSeconds = data.getInt(ARGS_GET_DEVICE_SSIDS_TIMEOUT_IN_SECONDS);
		} catch (JSONException e) {
			e.printStackTrace();
			sendJsonExceptionResult(callbackContext);
			return;
		}

		// The scan filter DEFAULT_HOST_SCAN_REGEX matches three SSID prefixes, each followed by
		// twelve characters; only the start is anchored, so longer names such as a prefix plus
		// fourteen hex digits still match.
		final FGLCallbackResponse response = new FGLCallbackResponse("getDeviceSSIDs");

		// デバイス側をスキャンして、アクセスポイント（SSID）一覧を取得する
		wrapper.scanAPsWithRegex(timeoutInSeconds, DEFAULT_HOST_SCAN_REGEX, new Response.Listener<ScanResult[]>() {
			@Override
			public void onResponse(ScanResult[] results) {
				try {
					JSONArray json = new JSONArray();
					// Each ScanResult becomes {ssid, bssid, capabilities}; an empty results array
					// still answers success with an empty list.
					for (ScanResult result : results) {
						JSONObject obj = new JSONObject();
						obj.put("ssid", result.SSID);
						obj.put("bssid", result.BSSID);
						obj.put("capabilities", result.capabilities);
						json.put(obj);
					}

					response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_LIST, json);
					response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS, true);
					// コールバックして終了
					callbackContext.success(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				// The AylaError is logged, and AylaErrorWrapper.toResponse() is placed under
				// "error" next to a false success flag.
				AylaLog.e(TAG, error.getMessage());
				AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
				try {
					response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS, false);
					response.set(RESPONSE_ERROR, errWrapper.toResponse());
					// 失敗コールバック実行
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		});
	}

	/**
	 * スキャンしたアクセスポイントの情報を使いデバイス（無線モジュール）のアクセスポイントへ接続する
	 * @param context Context
	 * @param data JSONArray
	 * @param callbackContext callbackContext
	 */
	public void connectDeviceAccessPoint(final Context context, JSONArray data, final CallbackContext callbackContext) {
		FGLAylaSetupWrapper wrapper = getAylaSetupWrapper(context, callbackContext);
		if(wrapper == null){
			return;
		}

		String ssid = null;
		String password = null;
		String type = null;
		int timeoutInSeconds = 0;
		try {
			// All four arguments are parsed before connectToNewDevice is called, so a bad argument
			// fails without any connection attempt.
			ssid = data.getString(ARGS_CONNECT_AP_SSID);
			password = FGLJSONUtil.getStringOrNullFromArray(data, ARGS_CONNECT_AP_PASSWORD);
			type = data.getString(ARGS_CONNECT_AP_WIFI_SECRITY_TYPE);
			timeoutInSeconds = data.getInt(ARGS_CONNECT_AP_TIMEOUT_IN_SECONDS);
		} catch (JSONException e) {
			e.printStackTrace();
			sendJsonExceptionResult(callbackContext);
			return;
		}
		final FGLCallbackResponse response = new FGLCallbackResponse("connectDeviceAccessPoint");

		// デバイス（無線モジュール）のアクセスポイントへ接続する
		wrapper.connectToNewDevice(ssid, password, type, timeoutInSeconds, new Response.Listener<AylaSetupDevice>() {
			@Override
			public void onResponse(AylaSetupDevice setupDevice) {
				// Stored before success is reported; this is what unlocks getRouterAccessPoints
				// and the later steps. A failure does not clear a device selected earlier.
				mSetupDevice = setupDevice;
				try {
					response.set(RESPONSE_CONNECT_AP_SUCCESS, true);
					// コールバックして終了
					callbackContext.success(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());
				AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
				try {
					response.set(RESPONSE_CONNECT_AP_SUCCESS, false);
					response.set(RESPONSE_ERROR, errWrapper.toResponse());
					// 失敗コールバック実行
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		});
	}

	/**
	 * デバイスからルーターのアクセスポイント一覧を取得する
	 * @param context Context
	 * @param callbackContext callbackContext
	 */
	public void getRouterAccessPoints(final Context context,final CallbackContext callbackContext) {
		FGLAylaSetupWrapper wrapper = getAylaSetupWrapper(context, callbackContext);
		if(wrapper == null){
			return;
		}

		// セットアップ対象デバイスが未選択なら失敗
		if (mSetupDevice == null) {
			// Checked before asking the device to scan, because router APs can only be listed by a
			// device joined through connectDeviceAccessPoint.
			AylaLog.e(TAG, "AylaSetupDevice is not selected.");
			try {
				FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");
				response.set(RESPONSE_GET_ROUTER_ACCESS_POIINTS_SUCCESS, false);
				response.setErrorMessage("AylaSetupDevice is not selected.");
				// 失敗コールバック実行
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				sendJsonExceptionResult(callbackContext);
			}
			return;
		}

		// デバイスにルーターのアクセスポイントの検出をリクエストする
		wrapper.startDeviceScanForAccessPoints(new Response.Listener<EmptyResponse>() {
			// The scan request only acknowledges; the list is read by fetchRouterAccessPoints,
			// which sends the single callback answer.
			@Override
			public void onResponse(EmptyResponse response) {
				// 検出されたアクセスポイント一覧を取得
				fetchRouterAccessPoints(callbackContext);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());
				AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
				try {
					FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");
					response.set(RESPONSE_GET_ROUTER_ACCESS_POIINTS_SUCCESS, false);
					response.set(RESPONSE_ERROR, errWrapper.toResponse());
					// 失敗コールバック実行
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		});
	}

	/**
	 * デバイスのリクエストからアクセスポイントがあったらそれを取得してコールバック実行
	 *
	 * @param callbackContext
	 */
	private void fetchRouterAccessPoints(final CallbackContext callbackContext) {
		// One response object is filled by whichever listener fires.
		final FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");

		// Ayla製のSSIDは除外される条件を作成
		AylaPredicate accessPointFilter = new AylaPredicate<Result>() {
			@Override
			public boolean test(Result result) {
				// Keeps a result only if its SSID is non-null, does not start with "Ayla-", and
				// matches the phone's snapshot SSID; with the phone on "HomeNet", the entries
				// "HomeNet", "Ayla-1" and "Other" leave only "HomeNet".
				if (result.ssid == null) {
					return false;
				}

				if (result.ssid.startsWith("Ayla-")) {
					return false;
				}

				// アプリが接続中のSSIDと同じものを対象とする
				return ObjectUtils.equals(result.ssid, mWifiInfoWrapper.getSSID());
			}
		};
		// デバイスからアクセスポイント一覧を取得してコールバックを実行
		mSetupWrapper.fetchDeviceAccessPoints(accessPointFilter, new Response.Listener<AylaWifiScanResults>() {
			@Override
			public void onResponse(AylaWifiScanResults response2) {
				// Copied into a new ArrayList so that sorting leaves the array in response2
				// unchanged.
				ArrayList<Result> results = new ArrayList<AylaWifiScanResults.Result>(Arrays.asList(response2.results));
				Collections.sort(results, new Comparator<Result>() {
					@Override
					public int compare(Result lhs, Result rhs) {
						// Strongest first: for signals -40 and -70, rhs - lhs = -70 - (-40) = -30,
						// so -40 sorts ahead; equal signals fall back to a case-insensitive SSID
						// order.
						if (lhs.signal == rhs.signal) {
							return lhs.ssid.compareToIgnoreCase(rhs.ssid);
						} else {
							return rhs.signal - lhs.signal;
						}
					}
				});

				try {
					// Converted in sorted order to {security, signal, ssid} objects by
					// RouterAccessPoint.
					JSONArray json = RouterAccessPoint.jsonifyForList(results);

					response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_LIST, json);
					// The phone's snapshot is returned with the list, so the caller sees which
					// network the filter matched.
					response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_MOBILE_CONNECTED_ACCESS_POINT, mWifiInfoWrapper.toJSON());
					response.set(RESPONSE_GET_ROUTER_ACCESS_POIINTS_SUCCESS, true);
					// コールバックして終了
					callbackContext.success(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());
				AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
				try {
					response.set(RESPONSE_GET_ROUTER_ACCESS_POIINTS_SUCCESS, false);
					response.set(RESPONSE_ERROR, errWrapper.toResponse());
					// 失敗コールバック実行
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		});
	}

	/**
	 * 取得したルーターアクセスポイント一覧から選択されたアクセスポイントへ接続する<br>
	 *
	 * 1.選択されたアクセスポイントとパスワード、時間パラメーターを設定してデバイスのアクセスポイントへ接続確認<br>
	 * 2.元のネットワークへ再接続確認 <br>
	 * 3.デバイスの接続確認を実行してコールバック実行<br>
	 *
	 *
	 * @param context Context
	 * @param location 位置情報
	 * @param data JSONArray
	 * @param callbackContext CallbackContext
	 */
	public void connectRouterAccessPoint(final Context context, final FGLLocation location, JSONArray data, final CallbackContext callbackContext) {
		FGLAylaSetupWrapper wrapper = getAylaSetupWrapper(context, callbackContext);
		if(wrapper == null){
			return;
		}

		// The reconnect and confirm timeouts are final because both listeners below capture them
		// for the later steps.
		int connectRtTimeout = 0;
		final int reconnectTimeout;
		final int confirmConnectedTimeout;
		String ssid = null;
		String password = null;
		try {
			ssid = data.getString(ARGS_CONNECT_RT_AP);
			// Stored before the password and timeouts are read, so fetchCandidate later compares
			// against this value even if parsing stopped here.
			mSelectedRouterAccessPointName = ssid;
			password = data.getString(ARGS_CONNECT_RT_PASSWORD);
			connectRtTimeout = data.getInt(ARGS_CONNECT_RT_TIMEOUT_IN_SECONDS);
			reconnectTimeout = data.getInt(ARGS_CONNECT_RT_ORIGINAL_NETWORK_TIMEOUT_IN_SECONDS);
			confirmConnectedTimeout = data.getInt(ARGS_CONNECT_RT_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS);
		} catch (JSONException e) {
			e.printStackTrace();
			sendJsonExceptionResult(callbackContext);
			return;
		}
		// セットアップトークンをランダム生成
		mSetupToken = ObjectUtils.generateRandomToken(8);

		// 接続失敗時のコールバック
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());

				// Two NetworkError cases are treated as undecided rather than failed: the flow
				// moves on to connectToOriginalNetwork, and confirmDeviceConnected then decides
				// the outcome.
				if (error instanceof NetworkError) {

					String message = "Network state changed while polling WiFi connect status on the setup device. Unable to determine if the device has joined the WiFi network";
					// Matched by exact string equality, so any other wording falls through to the
					// status-code branch below.
					if (error.getMessage().equals(message)) {
						AylaLog.w(TAG, "Skip & go to next step. -- " + message);
						connectToOriginalNetwork(reconnectTimeout, confirmConnectedTimeout,
								callbackContext);
						return;
					}

					Throwable cause = error.getCause();
					if (cause != null && cause instanceof NoConnectionError) {
						// Here the cause is Volley's NoConnectionError; the same skip applies.
						AylaLog.w(TAG, "Skip & go to next step. -- " + cause.getMessage());
                        connectToOriginalNetwork(reconnectTimeout, confirmConnectedTimeout,
                                callbackContext);
						return;
					}
				}

                int statusCode;
                String errorMessage = error.getMessage();
                // Example: "Setup device is not in LAN mode" gives status 1107, while any other
                // message, such as a timeout, gives 1101.
                if(errorMessage.equals("Setup device is not in LAN mode")) {
                    statusCode = RESPONSE_STATUS_CODE_CONNECT_RT_NOT_LAN_MODE_ERROR;
                } else {
                    statusCode = RESPONSE_STATUS_CODE_CONNECT_RT_ERROR;
                }

				AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
				try {
					// This error response carries a status code and the wrapped error but no
					// success flag, unlike the access-point steps.
					FGLCallbackResponse response = new FGLCallbackResponse("connectRouterAccessPoint");
					response.set(RESPONSE_STATUS_CODE, statusCode);
					response.set(RESPONSE_ERROR, errWrapper.toResponse());
					// 失敗コールバック実行
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					sendJsonExceptionResult(callbackContext);
				}
			}
		};

		// 選択したルーターのアクセスポイントへ接続確認リクエスト
		wrapper.connectDeviceToService(
										mSelectedRouterAccessPointName,
										password,
										mSetupToken,
										location.getLatitude(),
										location.getLongitude(),
										connectRtTimeout,
										new Response.Listener<AylaWifiStatus>() {
											// This success path never answers the callback itself;
											// the one answer comes later from
											// confirmDeviceConnected.
											@Override
											public void onResponse(AylaWifiStatus response) {
												// 元ネットワークへ再接続を実行
												AylaLog.d(TAG,"RUN connectToOriginalNetwork");
												connectToOriginalNetwork(reconnectTimeout, confirmConnectedTimeout, callbackContext);
											}
										},
										errorListener);
	}

	/**
	 * 元のネットワークへ再接続する
	 *
	 * @param data
	 * @param callbackContext
	 */
	public void reconnectToOriginalNetwork(JSONArray data, final CallbackContext callbackContext) {
		// Runs only the last two stages of connectRouterAccessPoint; it does not call
		// getAylaSetupWrapper, so an earlier step must already have created mSetupWrapper.
		int reconnectTimeout = 0;
		final int confirmConnectedTimeout;
		try {
			reconnectTimeout = data.getInt(ARGS_RECONNECT_TO_ORG_NW_TIMEOUT_IN_SECONDS);
			confirmConnectedTimeout = data.getInt(ARGS_RECONNECT_TO_ORG_NW_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS);
		} catch (JSONException e) {
			e.printStackTrace();
			sendJsonExceptionResult(callbackContext);
			return;
		}
		connectToOriginalNetwork(reconnectTimeout, confirmConnectedTimeout, callbackContext);
	}

	/**
	 * 元ネットワークへの接続確認リクエスト
	 *
	 */
	private void connectToOriginalNetwork(final int reconnectTimeout, final int confirmConnectedTimeout, final CallbackContext callbackContext) {
		// 元ネットワークへ再接続
		mSetupWrapper.reconnectToOriginalNetwork(reconnectTimeout, new Response.Listener<EmptyResponse>() {
			// On a successful reconnect, the flow goes straight on to confirmation.
			@Override
			public void onResponse(EmptyResponse response) {
				// 当該SSIDにデバイスが接続できているかの確認リクエストを実施
				AylaLog.d(TAG,"RUN confirmDeviceConnected");
				confirmDeviceConnected(confirmConnectedTimeout, callbackContext);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(final AylaError error) {
				// Only this listener guards against a null error before logging it.
				if (error == null) {
					AylaLog.e(TAG, "Unknown error occured. -- AylaError is null");
				} else {
					error.printStackTrace();
					AylaLog.e(TAG, error.getMessage());
				}

				// 接続に失敗しても止めずに次のステップへ実行する
				AylaLog.w(TAG,"[#connectToOriginalNetwork] Fail. But run next step. -- RUN confirmDeviceConnected");
				// A failed reconnect does not stop the flow, so the callback result always comes
				// from confirmDeviceConnected.
				confirmDeviceConnected(confirmConnectedTimeout, callbackContext);
			}
		});
	}

	/**
	 * DSNとセットアップトークンを設定して接続確認リクエスト実行
	 *
	 * @param confirmConnectedTimeout
	 * @param callbackContext
	 */
	private void confirmDeviceConnected(final int confirmConnectedTimeout, final CallbackContext callbackContext) {
		// One response object is shared by the precondition failure and both listeners.
		final FGLCallbackResponse response = new FGLCallbackResponse("confirmDeviceConnected");


		// 変数設定の確認（デバイス側の接続確認で設定される）
		if (mSetupDevice == null || mSetupToken == null) {
			// mSetupToken is null when connectRouterAccessPoint never ran, for example when
			// reconnectToOriginalNetwork is called first; either gap yields status 1103 and no
			// request.
			AylaLog.e(TAG, "AylaSetupDevice or SetupToken is not found.");
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage("AylaSetupDevice or SetupToken is not found.");
				// 失敗コールバック
				callbackContext.error(response.toJSON());
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				sendJsonExceptionResult(callbackContext);
				return;
			}
		}

		// DSNとセットアップトークンを設定して接続確認リクエスト実行
		mSetupWrapper.confirmDeviceConnected(
		                                confirmConnectedTimeout,
		                                mSetupDevice.getDsn(),
		                                mSetupToken,
		                                new Response.Listener<AylaSetupDevice>() {
											@Override
											public void onResponse(AylaSetupDevice newDevice) {
												try {
													// すでに登録済みデバイスかチェック
												    AylaDevice origDevice = AylaNetworkWrapper.deviceWithDSN(newDevice.getDsn());
													if (origDevice != null) {
														response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_ALREADY_SETUP);
														response.set("message", "Already setup.");
														// 失敗コールバック
														callbackContext.error(response.toJSON());
														return;
													}

													// 変数設定の確認
													if (mSetupDevice == null) {
														response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
														response.setErrorMessage("AylaSetupDevice or SetupToken is not found.");
														// 失敗コールバック
														callbackContext.error(response.toJSON());
														return;
													}

													// 成功コールバック
													callbackContext.success(response.toJSON());
												} catch (JSONException e) {
													e.printStackTrace();
													sendJsonExceptionResult(callbackContext);
												}
											}

										}, new ErrorListener() {
											@Override
											public void onErrorResponse(AylaError error) {
												AylaLog.e(TAG, error.getMessage());
												AylaErrorWrapper errWrapper = new AylaErrorWrapper(error);
												try {
													// Any failure of the confirmation request is
													// reported with status 1105 and the wrapped error.
													response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_CONFIRM_CONNECTED_ERROR);
													response.set(RESPONSE_ERROR, errWrapper.toResponse());
													// 失敗コールバック
													callbackContext.error(response.toJSON());
												} catch (JSONException e) {
													e.printStackTrace();
													sendJsonExceptionResult(callbackContext);
												}
											}
		                                });
	}

	/**
	 * Requires a setup device and a phone SSID equal to the chosen router SSID; on success it
	 * builds a new FGLDeviceCandidateRegistCommand, which answers the callback itself.
	 */
	public void fetchCandidate(CallbackContext context) {
		FGLCallbackResponse response = new FGLCallbackResponse("fetchCandidate");
		// 変数設定の確認
		if (mSetupDevice == null) {
			AylaLog.e(TAG, "AylaSetupDevice is not found.");
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage("AylaSetupDevice is not found.");
				context.error(response.toJSON());
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				sendJsonExceptionResult(context);
				return;
			}
		}

		// SSIDが同じかのチェック
		if (!mWifiInfoWrapper.isSameSSIDWith( mSelectedRouterAccessPointName )) {
			AylaLog.e(TAG, "SSID is not same.");
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_SAME_LAN);
				response.setErrorMessage("SSID is not same.");
				context.error(response.toJSON());
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				sendJsonExceptionResult(context);
				return;
			}
		}

		// Replaces any command from an earlier call, so registCandidate uses the candidate fetched
		// most recently.
		mRegistCommand = new FGLDeviceCandidateRegistCommand();
		mRegistCommand.fetchCandidateBy(mSetupDevice.getDsn(), context);
	}

	/**
	 * Needs the device, the token and a fetched candidate, and reports 1103 if any is missing. The
	 * token the device received in connectRouterAccessPoint is attached to the candidate before
	 * the registration request is made.
	 */
	public void registCandidate(CallbackContext context, DeviceRegistedListener listener) {
		FGLCallbackResponse response = new FGLCallbackResponse("registCandidate");

		// 変数設定の確認
		if (mSetupDevice == null || mSetupToken == null || mRegistCommand == null) {
			AylaLog.e(TAG, "AylaSetupDevice or SetupToken is not found.");
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage("AylaSetupDevice or SetupToken is not found.");
				context.error(response.toJSON());
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				sendJsonExceptionResult(context);
				return;
			}
		}

		// AylaDeviceCandidate デバイスのSetupToken補完
		mRegistCommand.setCandidateSetupTokenFor(mSetupDevice.getDsn(), mSetupToken);

		// デバイス登録リクエスト
		mRegistCommand.registCandidate(context, listener);
	}


	/**
	 * Clears the session fields first; mSelectedRouterAccessPointName and mWifiInfoWrapper are
	 * kept.
	 */
	public void onDestroy(final CallbackContext callbackContext) {
		mRegistCommand = null;
		mSetupToken = null;
		mSetupDevice = null;

		// When no wrapper was ever created there is no setup to exit, so success is sent at once.
		if (mSetupWrapper == null) {
			AylaLog.d(TAG, "[#onDestory()] mSetupWrapper is null. So finish.");
			callbackContext.success();
			return;
		}

		// On both outcomes of exitSetup the wrapper is destroyed and nulled, and the caller always
		// receives success.
		mSetupWrapper.exitSetup(new Response.Listener<EmptyResponse>() {
			@Override
			public void onResponse(EmptyResponse response) {
				mSetupWrapper.onDestroy();
				mSetupWrapper = null;
				callbackContext.success();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());
				mSetupWrapper.onDestroy();
				mSetupWrapper = null;
				callbackContext.success();
			}
		});
	}

	/**
	 * Returns the cached wrapper or creates one. If the constructor throws AylaError, an ERROR
	 * result with its localized message is sent and null is returned, and the field stays null so
	 * the next call tries again.
	 */
	private FGLAylaSetupWrapper getAylaSetupWrapper(Context context, CallbackContext callbackContext) {
		if(mSetupWrapper != null) {
			return mSetupWrapper;
		}

		try {
			mSetupWrapper = new FGLAylaSetupWrapper(context);
			return mSetupWrapper;
		} catch (AylaError error) {
			error.printStackTrace();
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, error.getLocalizedMessage());
			callbackContext.sendPluginResult(result);
			return null;
		}
	}

	/**
	 * エラーコールバックを送信する
	 * @param callbackContext callbackContext
	 */
	private void sendJsonExceptionResult(CallbackContext callbackContext) {
		// JSON_EXCEPTION with an empty message is the single reply used for every argument-parsing
		// and response-building failure.
		PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
		callbackContext.sendPluginResult(result);
	}

	/**
	 * WifiInfo(Wifi情報)ラッパークラス
	 *
	 */
	private static class WifiInfoWrapper {

		/**
		 * Removes one leading and one trailing double quote, since WifiInfo.getSSID() wraps
		 * readable names in quotes: "\"HomeNet\"" becomes HomeNet.
		 */
		private static final String REGEX = "^\"|\"$";
		private String mSSID;
		private String mBSSID;

		public WifiInfoWrapper(WifiInfo info) {
			// A null WifiInfo, or an empty SSID or BSSID, leaves the matching field null.
			if (info != null) {
				// SSID取得
                String ssid = info.getSSID();
                if (!TextUtils.isEmpty(ssid)) {
                	mSSID = ssid.replaceAll(REGEX, "");
                	AylaLog.i(TAG, "Current Wifi SSID: " + mSSID);
                } else {
                	AylaLog.i(TAG, "Current Wifi SSID: EMPTY");
                }

                // BSSID取得
                String bssid = info.getBSSID();
                if (!TextUtils.isEmpty(bssid)) {
                	mBSSID = bssid.replaceAll(REGEX, "");
                }
			}
		}

		public String getSSID() {
			return mSSID;
		}

		public String getBSSID() {
			return mBSSID;
		}

		/**
		 * アプリ側のSSIDと引数のSSIDと同じかチェック
		 *
		 * @param selectedSsid 選択されたSSID
		 * @return SSIDが同じならtrue.それ以外はfalse.
		 */
		public boolean isSameSSIDWith(String selectedSsid) {
			// パラメータのチェック
			if (TextUtils.isEmpty(selectedSsid) || TextUtils.isEmpty(this.getSSID())) {
				return false;
			}
			AylaLog.i(TAG, "check Same SSID: current wifi: " + mSSID + " / user selected wifi: " + selectedSsid);

			// Exact, case-sensitive match; if either side is null or empty, the check above has
			// already returned false.
			return (this.getSSID().equals(selectedSsid));
		}

		/**
		 * Null fields make JSONObject.put drop the key, so an empty snapshot yields {}.
		 */
		public JSONObject toJSON() {
			try {
				JSONObject json = new JSONObject();
				json.put("ssid", this.getSSID());
				json.put("bssid", this.getBSSID());
				return json;
			} catch (JSONException e) {
				e.printStackTrace();
				// Returns null on failure, and the caller then stores null under the
				// mobileConnectedAccessPoint key.
				return null;
			}
		}

	}

	/**
	 * ルーター側のアクセスポイント情報ラッパークラス
	 *
	 */
	private static class RouterAccessPoint {

		private AylaWifiScanResults.Result mAccessPoint;

		/**
		 * リスト用のJSONArrayを返す
		 *
		 * @param accessPoints アクセスポイント一覧
		 * @return アクセスポイント情報のJSONArray
		 * @throws JSONException
		 */
		public static JSONArray jsonifyForList(List<AylaWifiScanResults.Result> accessPoints) throws JSONException {
			// Keeps the input order, so the sorted order from fetchRouterAccessPoints reaches the
			// JSON unchanged.
			JSONArray data = new JSONArray();

			for (AylaWifiScanResults.Result ap : accessPoints) {
				data.put(new RouterAccessPoint(ap).toResponse());
			}

			return data;
		}

		/**
		 * コンストラクタ
		 *
		 * @param accessPoint アクセスポイント
		 */
		RouterAccessPoint(AylaWifiScanResults.Result accessPoint) {
			mAccessPoint = accessPoint;
		}

		/**
		 * アクセスポイント情報をJSONObjectに変換する
		 *
		 * @return security, signal, ssid を持つJSONObject
		 * @throws JSONException
		 */
		public JSONObject toResponse() throws JSONException {
			JSONObject res = new JSONObject();
			// Security and signal are copied as given; only the SSID is transformed.
			res.put("security", mAccessPoint.security);
			res.put("signal", mAccessPoint.signal);
			res.put("ssid", decodedSSID());

			return res;
		}

		/**
		 * SSID文字列をUTF-8として再デコードする
		 *
		 * @return デコードしたSSID。失敗時は元のSSID
		 */
		private String decodedSSID() {
			try {
				// Encodes the SSID with the platform default charset and decodes the bytes as
				// UTF-8; where the default is UTF-8, the result equals the input.
				return new String(mAccessPoint.ssid.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Falls back to the unchanged SSID if UTF-8 is reported as unsupported.
				return mAccessPoint.ssid;
			}
		}
	}

}
