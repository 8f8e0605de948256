/*
 * Static checks that decide whether beacon scanning can run: BLE support and API level, Bluetooth
 * adapter state, the system location mode, granted location and Bluetooth permissions, and whether
 * CBService is declared. Each method queries the Context afresh and keeps no state, so the checks
 * can be called in any order and repeated. checkAllPermissions chains the manifest,
 * location-service and location-permission checks and stops at the first failure. The requirement
 * manager and the checker activity also call the single checks directly. Most failures are logged
 * through Logger with fixed messages rather than thrown.
 */
package com.dalvetix.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Checks various system requirements for beacon scanning.
 *
 */
 class SystemRequirementChecker {
    /**
     * Logged by checkAllPermissions when the location mode is off on API 23 and above.
     */
    private static final String LOCATION_SERVICE_REQUIRED_MSG = "On Android M and above detecting beacons requires Location to be turned on. You should ask user to enable it. See SystemRequirementChecker#isLocationServiceForBluetoothLeEnabled.";
    /**
     * Logged by hasBluetoothPermissions when either Bluetooth permission is missing.
     */
    private static final String BLUETOOTH_PERMISSIONS_MSG = "AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. You need to have declared both permissions.";
    /**
     * Built once at class load from the simple name of CBService.
     */
    private static final String SERVICE_MISSING_MSG = "AndroidManifest.xml does not contain " + CBService.class.getSimpleName() + " declaration.";
    private static final String TARGETING_M_OR_ABOVE_PERMISSION_MSG =
            "Your app is targeting Android M (SDK 23). You need to acquire one the location permissions: " +
                    "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";
    private static final String TARGETING_NOT_M_LOCATION_PERMISSION_MSG =
            "Although your app is not targeting Android M (SDK 23) in order to scan in " +
                    "background you need to acquire one of the location permissions: " +
                    "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";

    /**
     * Checks whether BLE bluetooth is supported on the device.
     *
     * @param context the applicaion context
     * @return true if supported, false if not.
     */
    static boolean isBluetoothLeAvailable(@NonNull Context context) {
        // The API level is tested first, so the feature query only runs on API 18 and above; below
        // that the result is false without touching the package manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Check if bluetooth is enabled on the device.
     *
     * @param context The application context.
     * @return true if bluetooth is enabled
     */
    static boolean isBluetoothEnabled(@NonNull Context context) {
        boolean isBluetoothEnabled = false;
        // Below API 18 the result is false without reading the adapter, matching
        // isBluetoothLeAvailable. A device with no Bluetooth adapter gives a null adapter, which
        // also yields false rather than throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter myAdapter = bluetoothManager.getAdapter();
            isBluetoothEnabled = myAdapter != null && myAdapter.isEnabled();
        }
        return isBluetoothEnabled;
    }

    /**
     * Checks if the scanning device has location service enabled.<br />
     * Only applicable for android M and above. For lower versions this will return true.
     *
     * @param context The application context.
     * @return true if location service is enabled
     */
    static boolean isLocationServiceForBluetoothLeEnabled(@NonNull Context context) {
        // Below API 23 the location mode is not read at all and the method reports true, so
        // callers treat older devices as compliant.
        boolean locationServiceNeedNotBeEnabled =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (locationServiceNeedNotBeEnabled) {
            return true;
        }

        // Check whether Location service is enabled or not

        int locationMode = -1;
        // If the LOCATION_MODE setting cannot be found, the method reports false, so an unknown
        // mode counts as disabled.
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        // Any mode other than LOCATION_MODE_OFF, such as battery saving or high accuracy, counts
        // as enabled.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Checks whether at least one location permission are acquired by application.
     *
     * @param context The application context.
     * @return true if either ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION are granted.
     */
    static boolean hasAnyLocationPermission(@NonNull Context context) {
        // Either grant is enough, so an app holding only coarse location returns true.
        int rs = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int rs2 = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return rs == PackageManager.PERMISSION_GRANTED || rs2 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if bluetooth permissions, Service declaration, location permission and Location service are in place.
     *
     * @param context The application context.
     * @return true if all are valid and enabled.
     */
    static boolean checkAllPermissions(@NonNull Context context) {
        // The manifest-level checks run first and log their own messages. Because ||
        // short-circuits, the service lookup is skipped when the Bluetooth permissions are
        // missing.
        if (!hasBluetoothPermissions(context) || !hasServiceDeclaration(context)) {
            return false;
        }


        // Location mode is checked before the runtime permission, so when both are missing only
        // the location-service message is logged.
        if (!isLocationServiceForBluetoothLeEnabled(context)) {
            Logger.e(LOCATION_SERVICE_REQUIRED_MSG);
            return false;
        }

        // A missing location permission fails without a log entry.
        if (!hasAnyLocationPermission(context)) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether a rationale for ACCESS_COARSE_LOCATION should be shown.<br />
     * Always returns false if the device runs below Android M.
     *
     * @return False if "Don't ask again" was selected or has never been denied.
     */
    static boolean shouldShowAccessCoarseLocationRequestPermissionRationale(Activity activity) {
        // shouldShowRequestPermissionRationale only exists from API 23, so the version test guards
        // the call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * BLUETOOTH and BLUETOOTH_ADMIN must both be granted. If either is missing, the method logs
     * BLUETOOTH_PERMISSIONS_MSG and returns false.
     */
    private static boolean hasBluetoothPermissions(Context context) {
        boolean hasPermissions;
        int rs = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int rs2 = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        if (rs == PackageManager.PERMISSION_GRANTED && rs2 == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
        } else {
            hasPermissions = false;
            Logger.e(BLUETOOTH_PERMISSIONS_MSG);
        }
        return hasPermissions;
    }

    /**
     * Resolves an explicit intent for CBService. An empty result list means no matching service
     * entry, which is logged and reported as false.
     */
    private static boolean hasServiceDeclaration(Context context) {
        Intent intent = new Intent(context, CBService.class);
        List<ResolveInfo> resolveInfo = context.getPackageManager()
                .queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasDeclaration = false;
        if (resolveInfo.isEmpty()) {
            Logger.e(SERVICE_MISSING_MSG);
        } else {
            hasDeclaration = true;
        }
        return hasDeclaration;
    }

    /**
     * Compares the app's declared targetSdkVersion with 23, not the API level of the device.
     */
    private static boolean isAppTargetingMarshmallowOrLater(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

}
