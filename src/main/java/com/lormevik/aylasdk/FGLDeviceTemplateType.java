/*
 * Maps a device's OEM model to a fixed list of the property names managed for that model family.
 * ManagedPropertyNames.getAllBy tries TemplateTypeA, then TemplateTypeB, then TemplateTypeF, and
 * each findBy matches the model against its own list through filteredOemModelFrom. A trailing
 * "-dev" is ignored when matching. The model lists of the three types share no entries, so at most
 * one type matches. When no type matches, getAllBy logs a warning and returns null, and callers
 * must handle that.
 */
package com.lormevik.aylasdk;

import android.text.TextUtils;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;

import java.util.Arrays;
import java.util.List;

/**
 * 各デバイスのオブジェクトのAylaプロパティ名を管理する
 */
public class FGLDeviceTemplateType {
    /**
     * Entry point for callers that only need the names and not the template object.
     */
    public static class ManagedPropertyNames {
        private static final String TAG = "ManagedPropertyNames";

        /**
         * The fallback chain is nested, so a device matching A never reaches the B or F lookups.
         * For example, "AP-WB2E-dev" fails A, matches B and returns B's list, while "AP-WZ1E"
         * matches none and returns null.
         */
        public static String[] getAllBy(AylaDevice device) {
            TemplateType templateType = TemplateTypeA.findBy(device);
            if (templateType == null) {
                templateType = TemplateTypeB.findBy(device);
                if (templateType == null) {
                    templateType = TemplateTypeF.findBy(device);
                    if (templateType == null) {
                        AylaLog.w(TAG, "Not found TemplateType class --" + device.getOemModel());
                        return null;
                    }
                }
            }
            return templateType.getManagedPropertyNames();
        }
    }

    /**
     * Subclasses supply the name list and a static findBy of their own; static methods are hidden
     * rather than overridden, so lookups must name the subclass, as getAllBy does.
     */
    public abstract static class TemplateType {
        /**
         * Holds the model exactly as the device reported it, including any "-dev" suffix.
         */
        protected String mOemModel;

        public TemplateType(String oemModel) {
            mOemModel = oemModel;
        }

        public abstract String[] getManagedPropertyNames();

        /**
         * Calling findBy on the base type gives null, so it never matches a device.
         */
        public static TemplateType findBy(AylaDevice device) {
            return null;
        }

        /**
         * The suffix is removed only for the comparison, and the unstripped model is returned. For
         * example, "AP-WA3E-dev" is compared as "AP-WA3E", and "AP-WA3E-dev" is returned and
         * stored. replace removes every "-dev" occurrence, not just a trailing one.
         */
        public static String filteredOemModelFrom(String[] oemModelList, AylaDevice device) {
            String targetOemModel = device.getOemModel();
            String currentOemModel = targetOemModel.replace("-dev", "");
            List<String> validOemModelList = Arrays.asList(oemModelList);

            // Matching is exact after stripping, so models not in the list, or with extra
            // suffixes, return null.
            if (validOemModelList.contains(currentOemModel)) {
                return targetOemModel;
            }

            return null;
        }
    }

    /**
     * Covers the AP-WA, AP-WC and AP-WD models listed in its findBy.
     */
    public static class TemplateTypeA extends TemplateType {
        /**
         * Each call builds a new array, so a caller can change the result without affecting later
         * calls. The list includes error_code, device_name, building_name and refresh, the
         * properties FGLDeviceRefreshCommand reads.
         */
        @Override
        public String[] getManagedPropertyNames() {
            return new String[]{
                    // Templateに合わせて変更
                    "operation_mode",               // 運転モード切替
                    "fan_speed",                    // 風量切替
                    "adjust_temperature",           // 設定温度切替
                    "af_vertical_direction",        // 上下風向切替（方向）
                    "af_vertical_swing",            // 上下風向切替（上下スウィング）
                    "af_horizontal_direction",      // 左右風向切替（方向）
                    "af_horizontal_swing",          // 左右風向切替（左右スウィング）
                    "outdoor_low_noise",            // 屋外機静音制御
                    "indoor_fan_control",           // 室内機送風スタイル
                    "human_det_auto_save",          // 自動消灯設定
                    "min_heat",                     // 吹出し温度下限設定（ヒートポンプ）
                    "powerful_mode",                // パワフル運転切替
                    "coil_dry_mode",                // コイル乾燥
                    "economy_mode",                 // エコモード切替
                    "master_timer_on_off_1",        // 主設定タイマー１
                    "master_timer_on_off_2",        // 主設定タイマー２
                    "error_code",                   // エラーコード
                    "demand_control",               // デマンド制御
                    "filter_sign_reset_display",    // フィルタ/内部クリーン設定
                    "op_status",                    // 機器の状態
                    "device_name",                  // セットアップ
                    "building_name",                // セットアップ
                    "wifi_led_enable",              // セットアップ
                    "service_contact_name",         // セットアップ
                    "service_contact_phone",        // セットアップ
                    "service_contact_email",        // セットアップ
                    "af_horizontal_num_dir",        // 左右風向
                    "af_vertical_num_dir",          // 上下風向
                    "device_capabilities",          // 機器情報
                    "display_temperature",          // 機器情報
                    "get_prop",
                    "human_det",
                    "refresh",
            };
        }

        public TemplateTypeA(String oemModel) {
            super(oemModel);
        }

        /**
         * A null or empty result from filteredOemModelFrom means no match; otherwise the type is
         * built with the device's unstripped model.
         */
        public static TemplateType findBy(AylaDevice device) {
            String targetOemModel = filteredOemModelFrom(new String[]{
                    "AP-WA1E",
                    "AP-WA2E",
                    "AP-WA3E",
                    "AP-WA4E",
                    "AP-WA5E",
                    "AP-WA6E",
                    "AP-WC1E",
                    "AP-WC2E",
                    "AP-WC3E",
                    "AP-WC4E",
                    "AP-WD1E",
            }, device);
            if (TextUtils.isEmpty(targetOemModel)) {
                return null;
            }
            return new TemplateTypeA(targetOemModel);
        }
    }

    /**
     * The AP-WB models use the *_move_step1 direction properties and lack the swing, timer-style
     * and display properties that A and F list.
     */
    public static class TemplateTypeB extends TemplateType {
        /**
         * A shorter list than A or F, but it still contains the four properties the refresh
         * command needs.
         */
        @Override
        public String[] getManagedPropertyNames() {
            return new String[]{
                    // Templateに合わせて変更
                    "operation_mode",               // 運転モード切替
                    "fan_speed",                    // 風量切替
                    "adjust_temperature",           // 設定温度切替
                    "af_vertical_move_step1",       // 上下風向切替（方向）
                    "af_horizontal_move_step1",     // 左右風向切替（方向）
                    "economy_mode",                 // エコモード切替
                    "master_timer_on_off_1",        // 主設定タイマー１
                    "master_timer_on_off_2",        // 主設定タイマー２
                    "error_code",                   // エラーコード
                    "demand_control",               // デマンド制御
                    "filter_sign_reset_display",    // フィルタ/内部クリーン設定
                    "op_status",                    // 機器の状態
                    "device_name",                  // セットアップ
                    "building_name",                // セットアップ
                    "wifi_led_enable",              // セットアップ
                    "service_contact_name",         // セットアップ
                    "service_contact_phone",        // セットアップ
                    "service_contact_email",        // セットアップ
                    "device_capabilities",          // 機器情報
                    "refresh",                      // 更新
            };
        }

        public TemplateTypeB(String oemModel) {
            super(oemModel);
        }

        /**
         * Only the four AP-WB entries below match; any other model, with or without "-dev", gives
         * null.
         */
        public static TemplateType findBy(AylaDevice device) {
            String targetOemModel = filteredOemModelFrom(new String[]{
                    "AP-WB1E",
                    "AP-WB2E",
                    "AP-WB3E",
                    "AP-WB4E",
            }, device);
            if (TextUtils.isEmpty(targetOemModel)) {
                return null;
            }
            return new TemplateTypeB(targetOemModel);
        }
    }

    /**
     * Covers the AP-WF models, which FGLDeviceRefreshCommand also treats specially when it builds
     * a default device name.
     */
    public static class TemplateTypeF extends TemplateType {
        /**
         * Compared with A, this list adds monitor1 and filter_sign_reset and leaves out
         * filter_sign_reset_display.
         */
        @Override
        public String[] getManagedPropertyNames() {
            return new String[]{
                    // Templateに合わせて変更
                    "operation_mode",               // 運転モード切替
                    "fan_speed",                    // 風量切替
                    "adjust_temperature",           // 設定温度切替
                    "af_vertical_direction",        // 上下風向切替（方向）
                    "af_vertical_swing",            // 上下風向切替（上下スウィング）
                    "af_horizontal_direction",      // 左右風向切替（方向）
                    "af_horizontal_swing",          // 左右風向切替（左右スウィング）
                    "outdoor_low_noise",            // 屋外機静音制御
                    "indoor_fan_control",           // 室内機送風スタイル
                    "human_det_auto_save",          // 自動消灯設定
                    "min_heat",                     // 吹出し温度下限設定（ヒートポンプ）
                    "powerful_mode",                // パワフル運転切替
                    "coil_dry_mode",                // コイル乾燥
                    "economy_mode",                 // エコモード切替
                    "master_timer_on_off_1",        // 主設定タイマー１
                    "master_timer_on_off_2",        // 主設定タイマー２
                    "error_code",                   // エラーコード
                    "demand_control",               // デマンド制御
                    "monitor1",                     // 機器の状態
                    "op_status",                    // 機器の状態
                    "device_name",                  // セットアップ
                    "building_name",                // セットアップ
                    "wifi_led_enable",              // セットアップ
                    "service_contact_name",         // セットアップ
                    "service_contact_phone",        // セットアップ
                    "service_contact_email",        // セットアップ
                    "af_horizontal_num_dir",        // 左右風向
                    "af_vertical_num_dir",          // 上下風向
                    "device_capabilities",          // 機器情報
                    "display_temperature",          // 機器情報
                    "filter_sign_reset",            // フィルター交換
                    "get_prop",
                    "human_det",
                    "refresh",
            };
        }

        public TemplateTypeF(String oemModel) {
            super(oemModel);
        }

        /**
         * Last lookup in getAllBy, so a null here is what makes getAllBy log its warning and
         * return null.
         */
        public static TemplateType findBy(AylaDevice device) {
            String targetOemModel = filteredOemModelFrom(new String[]{
                    "AP-WF1E",
                    "AP-WF2E",
                    "AP-WF3E",
                    "AP-WF4E",
            }, device);
            if (TextUtils.isEmpty(targetOemModel)) {
                return null;
            }
            return new TemplateTypeF(targetOemModel);
        }
    }
}
