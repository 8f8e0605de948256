/*
 * Public entry point that collects which scanning requirements are unmet and passes them to a
 * callback. The public method binds the shared SystemRequirementHelper to the given activity, so
 * an unmet set opens its checker screen, and returns whether everything was already in place.
 */
package com.dalvetix.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks various system requirements for beacon scanning.
 *
 */
public class SystemRequirementManager {
    public static boolean checkAllRequirementUsingDefaultDialog(Activity activity) {
        return internalCheck(activity, SystemRequirementHelper.getInstance().setActivity(activity));
    }

    /**
     * Each failed check adds one Requirement. The HashSet is copied into an EnumSet, so the
     * callback sees the requirements in declaration order. EnumSet.copyOf rejects an empty plain
     * collection, which the isEmpty test rules out. The return value reflects state at call time
     * only.
     */
    private static boolean internalCheck(@NonNull Context context, @NonNull Callback callback) {
        Preconditions.checkNotNull(callback, "callback == null");
        Set<Requirement> requirements  = new HashSet<>();

        if(!SystemRequirementChecker.hasAnyLocationPermission(context)){
            Logger.d("Enabling permission for location service...");
            requirements.add(Requirement.LOCATION_PERMISSION);
        }

        if(!SystemRequirementChecker.isLocationServiceForBluetoothLeEnabled(context)){
            Logger.d("Enabling location service for bluetooth low energy...");
            requirements.add(Requirement.LOCATION_DISABLED);
        }
        if(!SystemRequirementChecker.isBluetoothEnabled(context)) {
            Logger.d("Enabling bluetooth...");
            requirements.add(Requirement.BLUETOOTH_DISABLED);
        }

        boolean complied = requirements.isEmpty();
        if(!complied) {
            callback.onRequirementsMissing(EnumSet.copyOf(requirements));
        }else {
            Logger.d("All requirements complied...");
        }
        return complied;
    }

    interface Callback {
        void onRequirementsMissing(EnumSet<Requirement> requirements);
    }

    /**
     * The declaration order of these constants decides the order in which CheckerActivity handles
     * them.
     */
    enum Requirement {
        LOCATION_PERMISSION,
        LOCATION_DISABLED,
        BLUETOOTH_DISABLED
    }
}
