/*
 * Main screen: a tabbed ViewPager whose current fragment, if it implements PilgrimListener,
 * receives the full pilgrim list each time the beacon SDK reports beacons. Pilgrims come from the
 * Parse objects in Hajj.localDataObject and are keyed by UUID, major and minor; each report
 * matches a beacon's string form against those keys and attaches beacon and region to the pilgrim.
 * Reports that arrive while paused are also rebroadcast so DetailActivity can update its distance.
 * The menu stores a sort mode in SessionManager and logs out through Parse, returning to
 * SplashActivity.
 */
package com.dalvetix.hajj.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvetix.hajj.Hajj;
import com.dalvetix.hajj.R;
import com.dalvetix.hajj.adapter.SectionsPagerAdapter;
import com.dalvetix.hajj.constant.PilgrimListSortType;
import com.dalvetix.hajj.helper.SessionManager;
import com.dalvetix.hajj.helper.UIUtils;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.hajj.receiver.BeaconReceiver;
import com.dalvetix.sdk.Beacon;
import com.dalvetix.sdk.CBAppCompatActivity;
import com.dalvetix.sdk.CBRegion;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends CBAppCompatActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Entries are added only in onCreate and never removed, so every loaded pilgrim stays listed
     * even when its beacon is not in the latest report, and insertion order follows
     * Hajj.localDataObject.
     */
    private final LinkedHashMap<String, Jamaah> pilgrimMap = new LinkedHashMap<>();
    /**
     * Written in onPause and onResume and read on the UI thread to decide whether beacon reports
     * are rebroadcast.
     */
    private boolean isPaused;
    private List<CBRegion> regionList = new ArrayList<>();
    /**
     * Null until onCreateOptionsMenu runs; onPageScrolled skips its work until then.
     */
    private Menu menu;

    private ProgressDialog loading;
    /**
     * Dialog index of the last tapped sort choice; -1 means nothing has been tapped yet.
     */
    private int selectedSort = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each section of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are created from the adapter's pages by this call, so icons can be set only
        // afterwards.
        tabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(mSectionsPagerAdapter.getPageIcon(i));
            }
        }

        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);

        // Each key has the form UUID-major-minor; for example UUID "U", major 1 and minor 2 give
        // "U-1-2", and onBeaconsDiscovered finds a pilgrim only if Beacon.toString() yields the
        // same text. A second object with the same triple replaces the first.
        for (int i = 0; i < Hajj.localDataObject.size(); i++) {
            ParseObject parseObject = Hajj.localDataObject.get(i);
            Jamaah jamaah = new Jamaah(parseObject);
            String key = String.format("%s-%d-%d", jamaah.UUID, jamaah.major, jamaah.minor);
            pilgrimMap.put(key, jamaah);
        }

        // This one-region list is handed to setRegionRanging; beacon reports arrive in
        // onBeaconsDiscovered together with the region they belong to.
        regionList.add(new CBRegion("Dalvetix-Hajj-Region", "CB10023F-A318-3394-4199-A8730C7C1AEC", null, null));
        setRegionRanging(regionList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onBackPressed() {
        UIUtils.closeActivityAndSlideRight(this);
    }

    /**
     * Implemented by a pager fragment that wants the pilgrim list; onBeaconsDiscovered calls it
     * only while that fragment is the current one.
     */
    public interface PilgrimListener {
        void onPilgrimDiscovered(List<Jamaah> pilgrimList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == R.id.action_sort) {
            String modeString = SessionManager.getInstance().getPilgrimListSortMode();
            int menuIdSort = -1;
            // With no saved mode, -1 leaves every item in the dialog unchecked.
            if (!TextUtils.isEmpty(modeString)) {
                // The saved value is an enum name written by the OK handler below, so valueOf
                // reads it back.
                PilgrimListSortType data = PilgrimListSortType.valueOf(modeString);
                menuIdSort = data.getMenuId();
            }
            builder.setTitle("Sort result list by :")
                    .setCancelable(true)
                    .setSingleChoiceItems(new String[]{
                            PilgrimListSortType.REG_ID.getMenuName(),
                            PilgrimListSortType.DISTANCE.getMenuName(),
                            PilgrimListSortType.NAME.getMenuName()
                    }, menuIdSort, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the tap; nothing is saved until OK is pressed.
                            selectedSort = which;
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the dialog index back to a sort type; if no type is returned,
                            // nothing is saved.
                            PilgrimListSortType data = PilgrimListSortType.getEnumByMenuId(selectedSort);
                            if (data != null) {
                                SessionManager.getInstance().setPilgrimListSortMode(data.name());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (id == R.id.action_setting) {
            String[] items = new String[]{"Log Out"};
            // The list has a single item, so index 0 is the only choice to handle.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            logout();
                        }
                        break;
                    }
                }
            }).show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void logout() {
        loading.setMessage("Logging out...");
        loading.show();
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The dialog closes on both success and failure; only a successful log out leaves
                // this screen.
                loading.dismiss();
                if (e != null) {
                    Toast.makeText(MainActivity.this, "Error when logging out, cause: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    // Opens SplashActivity and closes this activity; after an error the user stays
                    // here.
                    UIUtils.openPrevAndCloseActivity(MainActivity.this, intent);
                }
            }
        });
    }

    @Override
    public void onBeaconsDiscovered(final CBRegion region, final List<Beacon> beaconList) {
        // All work runs on the UI thread, where isPaused is written and the fragment is read, so
        // no locking is needed around the map.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While another activity such as DetailActivity covers this one, the report is
                // sent as a broadcast, with the list copied into an ArrayList for the extra.
                if (isPaused) {
                    Intent intent = new Intent();
                    intent.setAction("com.dalvetix.hajj.BROADCAST_BEACON");
                    intent.putExtra(BeaconReceiver.REGION, region);
                    intent.putParcelableArrayListExtra(BeaconReceiver.BEACON_LIST, new ArrayList<>(beaconList));
                    MainActivity.this.sendBroadcast(intent);
                }

                Fragment fragment = mSectionsPagerAdapter.getCurrentFragment();
                if (fragment instanceof PilgrimListener) {
                    // Beacons whose string form matches no key are ignored; a matched pilgrim
                    // keeps its beacon and region until a later report replaces them.
                    for (Beacon beacon : beaconList) {
                        String key = beacon.toString();
                        Jamaah p = pilgrimMap.get(key);
                        if (p != null) {
                            p.beacon = beacon;
                            p.region = region;
                        }
                    }

                    // Fill with all AVAILABLE pilgrim in the pilgrimMap
                    List<Jamaah> pilgrimList = new ArrayList<>();
                    for (Map.Entry<String, Jamaah> map : pilgrimMap.entrySet()) {
                        pilgrimList.add(map.getValue());
                    }

                    PilgrimListener homeFragment = (PilgrimListener) fragment;
                    // Sorted by the registration-id comparator before the list is handed to the
                    // fragment.
                    Collections.sort(pilgrimList, Jamaah.PILGRIM_REGID_COMPARATOR);
                    homeFragment.onPilgrimDiscovered(pilgrimList);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Does nothing until the options menu exists.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_sort);
            // The sort action is shown on page 0 and hidden on page 1; any other position leaves
            // it unchanged.
            switch (position) {
                case 1: {
                    item.setVisible(false);
                }
                break;
                case 0: {
                    item.setVisible(true);
                }
                break;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
