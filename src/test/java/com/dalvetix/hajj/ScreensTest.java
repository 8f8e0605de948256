/*
 * Drives MainActivity and DetailActivity under Robolectric with simulated beacon sightings. It
 * checks the list rows, the saved sort choice, the radar drawing with its touch targets, and the
 * detail screen's live distance. Each test starts from setUp, which seeds the officer and
 * pilgrims, prepares the fake Bluetooth device and service, then starts MainActivity and lets its
 * work settle. Sightings go in through BeaconRig.hear, time moves with passTime, and the screens
 * are then read back through their views.
 */
package com.dalvetix.hajj;

import static com.dalvetix.sdk.BeaconRig.REGION_UUID;
import static com.dalvetix.sdk.BeaconRig.hear;
import static com.dalvetix.sdk.BeaconRig.passTime;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.hajj.activity.DetailActivity;
import com.dalvetix.hajj.activity.MainActivity;
import com.dalvetix.hajj.adapter.SectionsPagerAdapter;
import com.dalvetix.hajj.helper.DateHelper;
import com.dalvetix.hajj.helper.RadarView;
import com.dalvetix.hajj.helper.SessionManager;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.sdk.BeaconRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MainActivity ranging the seeded officer's pilgrims: Siti Aminah (major 101, minor 2), Budi
 * Santoso (102, 3) and Ahmad Fauzi (103, 7).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The running main screen; tests read its views or pause it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Seeding comes first and the device second, both before MainActivity is built, so the
        // activity starts with pilgrims and a ready Bluetooth setup.
        Backend.loginAndLoadPilgrims();
        BeaconRig.setUpDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the service's and the main thread's queued work, so scanning is under way before a
        // test feeds sightings.
        BeaconRig.settle();
    }

    /**
     * Expected distance text for a signal strength: the accuracy of a beacon heard at that rssi,
     * to two decimals; major and minor play no part.
     */
    private static String distance(int rssi) {
        return String.format("%.2f m", BeaconRig.beacon(1, 1, rssi).getAccuracy());
    }

    private TextView rowLabel(int position, int id) {
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        // The row must be scrolled into view and laid out, after 100 ms of clock, before its view
        // holder exists; otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        BeaconRig.passTime(100);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void rangedPilgrimsShowTheirDistanceAndTheOthersAreOutOfRange() {
        View progressBar = main.get().findViewById(R.id.progressBar);
        // The progress bar shows while no beacon has been heard.
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        // Only Ahmad Fauzi's beacon is heard, at -59 dBm.
        hear(REGION_UUID, 103, 7, -59);
        passTime(1000);

        // After a second of ranging, the progress bar is hidden.
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        // Rows follow the default RegID order, so Ahmad Fauzi (103) sits at position 2, with his
        // name in capitals.
        assertEquals("AHMAD FAUZI", rowLabel(2, R.id.labelFullName).getText().toString());
        assertEquals("Embarkasi: Jakarta", rowLabel(2, R.id.labelAsal).getText().toString());
        assertEquals("Jarak: " + distance(-59), rowLabel(2, R.id.labelJarak).getText().toString());
        assertEquals("Kloter: JKS-01", rowLabel(2, R.id.labelKloter).getText().toString());
        assertEquals("RegID: 103", rowLabel(2, R.id.labelRegId).getText().toString());
        // An in-range distance is not drawn in red.
        assertNotEquals(Color.RED, rowLabel(2, R.id.labelJarak).getCurrentTextColor());

        assertEquals("SITI AMINAH", rowLabel(0, R.id.labelFullName).getText().toString());
        // Siti Aminah, never heard, shows the out-of-range label in red.
        assertEquals(main.get().getString(R.string.label_jarak_out), rowLabel(0, R.id.labelJarak).getText().toString());
        assertEquals(Color.RED, rowLabel(0, R.id.labelJarak).getCurrentTextColor());
    }

    @Test
    public void theChosenSortIsKeptAcrossRestartsAndOrdersTheNextList() {
        // Opens the sort dialog from the options menu; its three choices appear in this order.
        shadowOf(main.get()).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals("Pilgrim RegID", choices.getAdapter().getItem(0));
        assertEquals("Estimated Distance", choices.getAdapter().getItem(1));
        assertEquals("Full Name", choices.getAdapter().getItem(2));
        // Picks Estimated Distance and confirms with the positive button; settle lets the saved
        // choice and the re-sort finish.
        shadowOf(choices).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BeaconRig.settle();

        // Re-initialising the session manager reads the stored value afresh, showing that the
        // choice survives a restart.
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        assertEquals("DISTANCE", SessionManager.getInstance().getPilgrimListSortMode());

        // Budi Santoso at -59 dBm is nearer than Ahmad Fauzi at -75 dBm, and Siti Aminah, unheard,
        // must come last.
        hear(REGION_UUID, 103, 7, -75);
        hear(REGION_UUID, 102, 3, -59);
        passTime(1000);
        assertEquals("BUDI SANTOSO", rowLabel(0, R.id.labelFullName).getText().toString());
        assertEquals("AHMAD FAUZI", rowLabel(1, R.id.labelFullName).getText().toString());
        assertEquals("SITI AMINAH", rowLabel(2, R.id.labelFullName).getText().toString());
    }

    @Test
    public void theRadarDrawsAnAvatarPerPilgrimInRangeAndATouchOpensItsDetail() {
        // Siti Aminah and Budi Santoso are in the list but out of range: no avatar, no hit region.
        ViewPager pager = main.get().findViewById(R.id.container);
        // Switches to the radar page without animation; the 100 ms let its fragment lay out before
        // the sighting.
        pager.setCurrentItem(1, false);
        passTime(100);
        hear(REGION_UUID, 103, 7, -75);
        passTime(1000);

        RadarView radar = (RadarView) ((SectionsPagerAdapter) pager.getAdapter()).getCurrentFragment().getView();
        final int avatarSize = main.get().getResources().getInteger(R.integer.radar_item_beacon);
        final List<Rect> avatars = new ArrayList<>();
        // A canvas that records where each avatar-sized bitmap is drawn, telling avatars apart
        // from other bitmaps by their width.
        Canvas canvas = new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap.getWidth() == avatarSize) {
                    avatars.add(new Rect((int) left, (int) top, (int) (avatarSize + left), (int) (avatarSize + top)));
                }
                super.drawBitmap(bitmap, left, top, paint);
            }
        };
        // Draws three frames but keeps only the last frame's avatars, so the count covers a single
        // frame.
        for (int frame = 0; frame < 3; frame++) {
            avatars.clear();
            radar.draw(canvas);
        }
        // One avatar, because only Ahmad Fauzi is in range.
        assertEquals(1, avatars.size());

        // The radar's private map from touch region to pilgrim, read by reflection, should hold
        // one entry whose bounds match the drawn avatar.
        Map<Region, Jamaah> placed = ReflectionHelpers.getField(radar, "mapRegion");
        assertEquals(1, placed.size());
        Map.Entry<Region, Jamaah> entry = placed.entrySet().iterator().next();
        Rect bounds = entry.getKey().getBounds();
        assertEquals(avatars.get(0), bounds);
        assertEquals("Ahmad Fauzi", entry.getValue().namaLengkap);
        // A press at the centre of the hit region must start DetailActivity with that pilgrim as
        // its parcelable extra.
        radar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ahmad Fauzi", ((Jamaah) next.getParcelableExtra(DetailActivity.DATA)).namaLengkap);
    }

    @Test
    public void theDetailShowsThePilgrimAndFollowsTheBeaconWhileMainIsPaused() {
        hear(REGION_UUID, 103, 7, -59);
        passTime(1000);
        ((View) rowLabel(2, R.id.labelFullName).getParent().getParent()).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        Jamaah jamaah = next.getParcelableExtra(DetailActivity.DATA);

        // Main is paused before the detail screen is built, as happens when one activity opens
        // over another.
        main.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        String[][] shown = {
                {"namaLengkap", "Ahmad Fauzi"}, {"namaAyah", "Abdul Karim"},
                {"tempatTanggalLahir", "Bogor, 12 April 1958"},
                {"umur", String.format("%.1f tahun", DateHelper.getAge(jamaah.tanggalLahir))},
                {"jenisKelamin", "Laki - Laki"}, {"golonganDarah", "AB"}, {"kewarganegaraan", "Indonesia"},
                {"alamat", "Jl. Merdeka 10, Bogor"}, {"nomorTelepon", "081200000001"},
                {"namaMahram", "Siti Aminah"}, {"hubunganMahram", "Istri"}, {"pernahHaji", "Sudah (2 kali)"},
                {"catatanPenyakit", "Hipertensi"}, {"kesehatan", "80%"}, {"noRegistrasi", "3201003"},
                {"major", "Major: 103"}, {"minor", "Minor: 7"}, {"estimasiJarak", distance(-59)},
        };
        for (String[] field : shown) {
            // Each view is found by its id name, so the names in the table must match the layout's
            // ids.
            int id = detail.getResources().getIdentifier(field[0], "id", detail.getPackageName());
            assertEquals(field[0], field[1], ((TextView) detail.findViewById(id)).getText().toString());
        }

        // Budi Santoso's beacon, nearer, comes first in the broadcast list.
        hear(REGION_UUID, 102, 3, -59);
        hear(REGION_UUID, 103, 7, -75);
        passTime(1000);
        // The detail shows the -75 dBm distance, so it follows its own pilgrim's beacon rather
        // than the first one in the list.
        assertEquals(distance(-75), ((TextView) detail.findViewById(R.id.estimasiJarak)).getText().toString());
    }
}
