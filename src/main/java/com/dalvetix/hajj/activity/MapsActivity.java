/*
 * Shows pilgrim locations on a Google map: either one LogJamaah as a marker titled with its
 * address, or a list as markers titled with their update times and joined by a blue line. The
 * Intent supplies both the mode and the data: only SINGLE_POINT reads a single log, and any other
 * mode reads a list. Drawing waits for onMapReady and happens only if the SDK's requirement check
 * passes.
 */
package com.dalvetix.hajj.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.helper.UIUtils;
import com.dalvetix.hajj.model.LogJamaah;
import com.dalvetix.sdk.SystemRequirementManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Values sent under INTENT_POINT; only SINGLE_POINT is tested, so MULTIPLE_POINT and any other
     * value lead to the list branch.
     */
    public static final int SINGLE_POINT = 0x1000;
    public static final int MULTIPLE_POINT = 0x1001;
    public static final String INTENT_POINT = "IntentPointMode";
    public static final String INTENT_LOG = "IntentLogJamaah";
    private static final String TAG = MapsActivity.class.getSimpleName();

    private GoogleMap googleMap;
    private LogJamaah logJamaah;
    private List<LogJamaah> logJamaahList;
    private int pointMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // A missing mode defaults to Integer.MIN_VALUE, which also takes the list branch.
        pointMode = getIntent().getIntExtra(INTENT_POINT, Integer.MIN_VALUE);
        if (pointMode == SINGLE_POINT) {
            logJamaah = getIntent().getParcelableExtra(INTENT_LOG);
        } else {
            logJamaahList = getIntent().getParcelableArrayListExtra(INTENT_LOG);
        }

        // Fails at once when the extra for the chosen mode is absent, since onMapReady reads it
        // without a null check.
        if (logJamaah == null && logJamaahList == null)
            throw new RuntimeException("No LogJamaah received.");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Last Pilgrim Geolocation");
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Drawing waits until the map is loaded and onMapReady is called.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        UIUtils.closeActivityAndSlideRight(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // If the requirement check fails, the map stays empty and nothing is drawn.
        if (SystemRequirementManager.checkAllRequirementUsingDefaultDialog(this)) {
            this.googleMap.setMyLocationEnabled(true);

            if (pointMode == SINGLE_POINT) {
                // The marker title is the log's address field, which can be null if no address was
                // stored.
                LatLng point = new LatLng(logJamaah.latitude, logJamaah.longitude);
                MarkerOptions options = new MarkerOptions().position(point)
                        .title(logJamaah.address);

                Marker marker = this.googleMap.addMarker(options);
                marker.showInfoWindow();
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16.0f));
            } else {
                LatLng[] points = new LatLng[logJamaahList.size()];
                // The division is done in integers before ceil, so this is the size halved and
                // rounded down: 5 points give index 2, 4 points give 2, 1 point gives 0.
                int zoomPosition = (int) Math.ceil(logJamaahList.size() / 2);

                int count = 0;
                // count follows the list order, so the line joins the logs in the order they were
                // received.
                for (LogJamaah jamaah : logJamaahList) {
                    points[count] = new LatLng(jamaah.latitude, jamaah.longitude);
                    MarkerOptions options = new MarkerOptions().position(points[count])
                            .title(new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(jamaah.updatedAt));

                    Marker marker = this.googleMap.addMarker(options);
                    // The map shows only one info window at a time, so only the last marker's
                    // window stays open.
                    marker.showInfoWindow();

                    count++;
                }

                PolylineOptions polylineOptions = new PolylineOptions().add(points).width(5).color(Color.BLUE);
                this.googleMap.addPolyline(polylineOptions);

                // An empty list leaves the map with no markers and the camera where it was.
                if (points.length > 0) {
                    this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(points[zoomPosition], 15.0f));
                }

            }


        }
    }
}
