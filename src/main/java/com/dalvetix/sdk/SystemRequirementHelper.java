/*
 * Walks the user through fixing missing scanning requirements in a dedicated activity that handles
 * them one at a time. A process-wide singleton receives the missing set from
 * SystemRequirementManager, keeps a weak reference to the activity to launch from, and starts
 * CheckerActivity at most once per activity. CheckerActivity queues the requirements and removes
 * one each time complyNextRequirement runs. For that requirement it shows a dialog, a system
 * screen or a permission request, and records it in a map. Each resume runs the next step. The activity
 * finishes only when the queue is empty and every recorded entry is TRUE.
 */
package com.dalvetix.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalvetix.hajj.R;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class SystemRequirementHelper implements SystemRequirementManager.Callback {

    /**
     * The nested Singleton class is initialised on first call, so all callers share one helper and
     * its isStarted flag.
     */
    static SystemRequirementHelper getInstance() {
        return SystemRequirementHelper.Singleton.INSTANCE;
    }

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private boolean isStarted;

    /**
     * Switching to a different activity clears isStarted, so the checker screen can be launched
     * again for it. Passing the same activity keeps the flag.
     */
    SystemRequirementHelper setActivity(@NonNull Activity activity) {
        if (this.activity.get() != activity) {
            isStarted = false;
        }
        this.activity = new WeakReference<>(activity);
        return this;
    }

    @Override
    public void onRequirementsMissing(EnumSet<SystemRequirementManager.Requirement> requirements) {
        // Only setActivity resets isStarted. After the first launch, later missing-requirement
        // callbacks for the same activity launch nothing.
        if (isStarted) return;
        isStarted = true;
        // setActivity must have been called first, because the launch uses the stored activity.
        activity.get().startActivity(SystemRequirementHelper.CheckerActivity.createIntent(activity.get(), requirements));
    }

    public static class CheckerActivity extends AppCompatActivity {
        /**
         * Extra key under which the requirement set travels from createIntent to onCreate.
         */
        private static final String REQUIREMENTS = "requirements";
        /**
         * These request codes are matched in onActivityResult and onRequestPermissionsResult to
         * tell the two prompts apart.
         */
        private static final int REQUEST_ENABLE_BT = 4097;
        private static final int REQUEST_LOCATION_PERMISSION = 4098;

        /**
         * Requirements not yet handled, consumed from the front.
         */
        private LinkedList<SystemRequirementManager.Requirement> requirementsToComply;
        /**
         * Records each requirement handled so far: null while it is being set up, FALSE once its
         * prompt is shown, TRUE once it counts as done. The activity finishes only when every
         * entry is TRUE.
         */
        private Map<SystemRequirementManager.Requirement, Boolean> compliedSysReqMap = new HashMap<>();

        static Intent createIntent(Context context, EnumSet<SystemRequirementManager.Requirement> requirements ) {
            Intent intent = new Intent(context, CheckerActivity.class);
            // EnumSet is Serializable, so the set is carried as a serializable extra and read back
            // with the same key.
            intent.putExtra(REQUIREMENTS, Preconditions.checkNotNull(requirements, "Requirements == null"));
            return intent;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Copying the EnumSet into a LinkedList keeps declaration order. With all three
            // missing, the queue is LOCATION_PERMISSION, LOCATION_DISABLED, BLUETOOTH_DISABLED.
            EnumSet<SystemRequirementManager.Requirement> requirements = (EnumSet<SystemRequirementManager.Requirement>) getIntent().getSerializableExtra(REQUIREMENTS);
            requirementsToComply = new LinkedList<>(requirements);
            Logger.d("Requirements to comply=" + requirementsToComply);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The location mode is re-read on every resume. Returning from the location settings
            // screen with location switched on therefore marks LOCATION_DISABLED as done, even
            // though no callback reports it.
            if (SystemRequirementChecker.isLocationServiceForBluetoothLeEnabled(this)) {
                compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, Boolean.TRUE);
            }
            // Each resume advances the queue by at most one requirement. Results from the
            // Bluetooth prompt are delivered before onResume, so they are already recorded here.
            complyNextRequirement();
        }

        private void complyNextRequirement() {
            // Once the queue is drained, the activity closes only if every handled entry is TRUE.
            // A FALSE or null entry leaves it open until a later resume re-evaluates.
            if (requirementsToComply.isEmpty()) {
                boolean isCompliedAll = true;
                for (Map.Entry<SystemRequirementManager.Requirement, Boolean> map : compliedSysReqMap.entrySet()) {
                    Boolean isComply = map.getValue();
                    // The reference comparison works because the map holds only the Boolean.TRUE
                    // and Boolean.FALSE constants or null.
                    if (isComply != Boolean.TRUE) {
                        isCompliedAll = false;
                        break;
                    }
                }
                if (isCompliedAll) {
                    finish();
                }
                return;
            }

            // The entry is set to null first and overwritten with FALSE after its prompt is shown.
            SystemRequirementManager.Requirement requirement = requirementsToComply.removeFirst();
            compliedSysReqMap.put(requirement, null);
            switch (requirement) {
                case LOCATION_DISABLED:
                    buildLocationAccessDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).show();
                    // Stays FALSE until a resume finds location on, or the dialog is declined or
                    // cancelled.
                    compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, Boolean.FALSE);
                    break;
                case BLUETOOTH_DISABLED:
                    // The system Bluetooth prompt reports back through onActivityResult with
                    // REQUEST_ENABLE_BT.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                    compliedSysReqMap.put(SystemRequirementManager.Requirement.BLUETOOTH_DISABLED, Boolean.FALSE);
                    break;
                case LOCATION_PERMISSION:
                    // When a rationale is due, the permission request waits for the dialog's OK,
                    // and cancelling skips to the next requirement. Otherwise the request is made
                    // directly, only on API 23 and above.
                    if (SystemRequirementChecker.shouldShowAccessCoarseLocationRequestPermissionRationale(this)) {
                        buildPermissionRationaleDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                                }
                            }
                        }).show();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    }
                    compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_PERMISSION, Boolean.FALSE);
                    break;
                // Not reached for the three declared constants. A new enum constant without a case
                // here would throw.
                default: throw new RuntimeException("Unknown requirement: " + requirement);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result for the Bluetooth request, including refusal, marks BLUETOOTH_DISABLED as
            // done. Refusal only adds a toast, so the checker does not ask again.
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.error_no_bluetooth_enabled), Toast.LENGTH_LONG).show();
                }
                compliedSysReqMap.put(SystemRequirementManager.Requirement.BLUETOOTH_DISABLED, Boolean.TRUE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the first result is inspected, matching the single ACCESS_FINE_LOCATION
            // request. A denial still marks the requirement done after a toast, and an empty array
            // leaves the entry unchanged.
            if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_no_location_permission, Toast.LENGTH_LONG).show();
                }
                compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_PERMISSION, Boolean.TRUE);
            }
        }

        /**
         * Only the positive button runs the caller's listener. Cancelling with back or an outside
         * touch marks LOCATION_PERMISSION as done and advances to the next requirement without
         * requesting the permission.
         */
        private AlertDialog.Builder buildPermissionRationaleDialog(final DialogInterface.OnClickListener listener) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.requesting_location_permission)
                    .setMessage(R.string.requesting_location_access_rationale)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_PERMISSION, Boolean.TRUE);
                            complyNextRequirement();
                        }
                    }).setCancelable(true);
        }

        /**
         * The positive button runs the caller's listener, which opens location settings;
         * completion is then detected by the onResume check. Declining or cancelling marks
         * LOCATION_DISABLED as done and advances the queue, so the user can move on without
         * enabling location.
         */
        private AlertDialog.Builder buildLocationAccessDialog(DialogInterface.OnClickListener listener) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.requesting_location_access)
                    .setMessage(R.string.requesting_location_access_rationale)
                    .setPositiveButton(R.string.requesting_location_access_ok, listener)
                    .setNegativeButton(R.string.requesting_location_access_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, Boolean.TRUE);
                                    complyNextRequirement();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, Boolean.TRUE);
                            complyNextRequirement();
                        }
                    })
                    .setCancelable(true);
        }
    }

    /**
     * INSTANCE is created once, when getInstance first touches this class.
     */
    private static class Singleton {
        static final SystemRequirementHelper INSTANCE = new SystemRequirementHelper();
    }
}
