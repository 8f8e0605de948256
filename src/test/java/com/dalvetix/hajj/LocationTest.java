/*
 * Robolectric tests of how a pilgrim's seeded locations reach the screen. DetailActivity shows the
 * last location, starts FetchAddressIntentService for its address and opens MapsActivity with one
 * point or the last five. A shadow Geocoder replaces the platform one and answers only inside a
 * small box around the Haram, so one seeded pilgrim gets an address and another gets the "No
 * address found" failure. Each test logs in and loads pilgrims from the local backend, then runs
 * the service and the main looper by hand so asynchronous results land before the assertions.
 */
package com.dalvetix.hajj;

import static com.dalvetix.hajj.Backend.await;
import static com.dalvetix.hajj.Backend.awaitStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import com.dalvetix.hajj.activity.DetailActivity;
import com.dalvetix.hajj.activity.MapsActivity;
import com.dalvetix.hajj.helper.Data;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.hajj.model.LogJamaah;
import com.dalvetix.hajj.service.FetchAddressIntentService;
import com.dalvetix.sdk.BeaconRig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The seeded logs: Ahmad Fauzi has seven locations, the newest at 21.4225, 39.8262 by the
 * Haram; Budi Santoso one, outside it; Siti Aminah none.
 */
@Config(shadows = LocationTest.HaramGeocoder.class)
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** The geocoding service: names the places within the Haram's box, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class HaramGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the service get past its isPresent check and
            // reach getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            // The box is 21.41 to 21.43 by 39.81 to 39.83. 21.4225, 39.8262 falls inside and gets
            // two lines, the second "21.4225, 39.8262" from the four-decimal format. Outside the
            // box the empty list makes the service report "No address found".
            if (latitude > 21.41 && latitude < 21.43 && longitude > 39.81 && longitude < 39.83) {
                Address address = new Address(Locale.US);
                address.setAddressLine(0, "Masjid al-Haram");
                address.setAddressLine(1, String.format(Locale.US, "%.4f, %.4f", latitude, longitude));
                addresses.add(address);
            }
            return addresses;
        }
    }

    @Before
    public void setUp() {
        BeaconRig.setUpDevice();
    }

    private static DetailActivity openDetail(String name) throws Exception {
        // Backend.pilgrim logs in and loads the pilgrims before returning the named one, so
        // Hajj.localDataObject is filled before the activity starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.DATA, Backend.pilgrim(name));
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static void lookUpAddress() {
        // Robolectric only queues a started service. This takes the queued intent, checks that it
        // targets FetchAddressIntentService and runs onHandleIntent directly.
        Intent lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
        // Idling the main looper lets a reply delivered through it reach the activity before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap openMap(Intent intent) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads MapsActivity's private field googleMap by reflection, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(maps, "googleMap");
    }

    private static void assertAt(double latitude, double longitude, LatLng point) {
        // A tight tolerance, because the coordinates are compared as doubles after travelling
        // through the map.
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }

    @Test
    public void theLastLocationShowsWithItsAddressAndOpensOnTheMap() throws Exception {
        final DetailActivity detail = openDetail("Ahmad Fauzi");
        final TextView latitude = detail.findViewById(R.id.latitude);
        // The last location loads asynchronously, so the test waits for text. It is then shown to
        // six decimals, "21.422500".
        await(() -> latitude.getText().length() > 0);
        assertEquals("21.422500", latitude.getText().toString());
        assertEquals("39.826200", ((TextView) detail.findViewById(R.id.longitude)).getText().toString());

        lookUpAddress();
        String address = "Masjid al-Haram\n21.4225, 39.8262";
        assertEquals(address, ((TextView) detail.findViewById(R.id.place)).getText().toString());

        detail.onOpenMapsClicked(null);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapsActivity.SINGLE_POINT, intent.getIntExtra(MapsActivity.INTENT_POINT, 0));
        GoogleMap map = openMap(intent);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(address, marker.getTitle());
        assertAt(21.4225, 39.8262, marker.getPosition());
        assertAt(21.4225, 39.8262, map.getCamera().target);
        // A single point opens at zoom 16; the five-point map below opens at 15.
        assertEquals(16f, map.getCamera().zoom, 0f);
    }

    @Test
    public void aPlaceWithoutAnAddressShowsTheFailure() throws Exception {
        DetailActivity detail = openDetail("Budi Santoso");
        final TextView latitude = detail.findViewById(R.id.latitude);
        await(() -> latitude.getText().length() > 0);
        lookUpAddress();
        // Budi Santoso's one location lies outside the geocoder's box. The failure comes back as a
        // toast, and the place view is left empty.
        assertEquals("No address found", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) detail.findViewById(R.id.place)).getText().toString());
    }

    @Test
    public void aPilgrimWithoutLogsHasNoLocationToShowOrMap() throws Exception {
        DetailActivity detail = openDetail("Siti Aminah");
        // With no logs the last-location lookup fails. The activity toasts an error with this
        // prefix followed by the cause.
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error getting last location, cause : "));

        detail.onOpenMapsClicked(null);
        assertEquals("There is no last known location!", ShadowToast.getTextOfLatestToast());
        // Opening the map is refused with a toast, so no activity is started.
        assertNull(shadowOf(detail).getNextStartedActivity());

        final List<List<LogJamaah>> logs = new ArrayList<>();
        // Queries the logs directly to confirm the backend returns an empty list for this pilgrim.
        Data.getLast5Geolocation(((Jamaah) detail.getIntent().getParcelableExtra(DetailActivity.DATA)).objectId, (e, result) -> logs.add(result));
        await(() -> !logs.isEmpty());
        assertTrue(logs.get(0).isEmpty());
        // A map opened on that empty list shows no markers.
        GoogleMap map = openMap(new Intent(detail, MapsActivity.class)
                .putExtra(MapsActivity.INTENT_POINT, MapsActivity.MULTIPLE_POINT)
                .putParcelableArrayListExtra(MapsActivity.INTENT_LOG, new ArrayList<>(logs.get(0))));
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void theLastFiveLocationsShowNewestFirstJoinedByABlueLine() throws Exception {
        DetailActivity detail = openDetail("Ahmad Fauzi");
        // Ahmad Fauzi has seven seeded locations, and only five of them are sent to the map.
        detail.onOpenMapsMultipleClicked(null);
        Intent intent = awaitStartedActivity(detail);
        assertEquals(MapsActivity.MULTIPLE_POINT, intent.getIntExtra(MapsActivity.INTENT_POINT, 0));
        List<LogJamaah> logs = intent.getParcelableArrayListExtra(MapsActivity.INTENT_LOG);

        GoogleMap map = openMap(intent);
        // Newest first; the first entry is the same last location the detail screen shows.
        double[][] newestFirst = {{21.4225, 39.8262}, {21.4250, 39.8250}, {21.4240, 39.8240},
                {21.4230, 39.8230}, {21.4220, 39.8220}};
        assertEquals(5, map.getMarkers().size());
        PolylineOptions line = map.getPolylines().get(0);
        assertEquals(Color.BLUE, line.getColor());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < 5; i++) {
            assertAt(newestFirst[i][0], newestFirst[i][1], map.getMarkers().get(i).getPosition());
            assertAt(newestFirst[i][0], newestFirst[i][1], line.getPoints().get(i));
            // The same index ties marker, polyline point and log together. Marker order therefore
            // follows log order, and each title is that log's updatedAt as "dd MMM yyyy HH:mm:ss".
            assertEquals(dateFormat.format(logs.get(i).updatedAt), map.getMarkers().get(i).getTitle());
        }
        // The camera centres on 21.4240, 39.8240, the third of the five points, at zoom 15.
        assertAt(21.4240, 39.8240, map.getCamera().target);
        assertEquals(15f, map.getCamera().zoom, 0f);
    }
}
