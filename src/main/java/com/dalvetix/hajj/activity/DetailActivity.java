/*
 * Shows one pilgrim's profile, received in the launching Intent under DATA, and keeps its
 * estimated distance current from beacon broadcasts while the activity is in front. On creation it
 * asks Data for the pilgrim's last logged geolocation, shows the coordinates, and passes them to
 * FetchAddressIntentService, whose reply arrives through AddressResultReceiver in
 * onReceiveAddress. That log is shared state: the single-point map button needs it, and the
 * address reply writes into it. A second button fetches the last five locations and opens
 * MapsActivity in multi-point mode.
 */
package com.dalvetix.hajj.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.constant.Constants;
import com.dalvetix.hajj.helper.Data;
import com.dalvetix.hajj.helper.UIUtils;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.hajj.model.LogJamaah;
import com.dalvetix.hajj.receiver.AddressResultReceiver;
import com.dalvetix.hajj.receiver.BeaconReceiver;
import com.dalvetix.hajj.service.FetchAddressIntentService;
import com.dalvetix.sdk.Beacon;
import com.dalvetix.sdk.CBRegion;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both listener interfaces so the BeaconReceiver and AddressResultReceiver built in
 * onCreate can call back into this activity.
 */
public class DetailActivity extends AppCompatActivity implements BeaconReceiver.BeaconReceiverListener,
        AddressResultReceiver.AddressReceiverListener {
    /**
     * Intent extra key under which a caller must put the Jamaah parcelable; onCreate throws if it
     * is missing.
     */
    public static final String DATA = "DATA";
    private static final String TAG = DetailActivity.class.getSimpleName();
    private Jamaah jamaah;
    /**
     * Last known location log, null until Data.getLastGeolocation succeeds; onOpenMapsClicked
     * checks it for null and onReceiveAddress writes its address.
     */
    private LogJamaah logJamaah;
    /**
     * Receiver and filter are built once in onCreate but registered only between onResume and
     * onPause.
     */
    private IntentFilter intentFilter;
    private BeaconReceiver receiver;
    private ProgressDialog loading;
    /**
     * Sent to the address service inside the Intent so the service's result comes back to this
     * activity.
     */
    private AddressResultReceiver mResultReceiver;

    private ImageView imageProfile;
    private TextView major;
    private TextView minor;
    private TextView estimasiJarak;
    private TextView noRegistrasi;
    private TextView namaLengkap;
    private TextView namaAyah;
    private TextView tempatTanggalLahir;
    private TextView jenisKelamin;
    private TextView kewarganegaraan;
    private TextView alamat;
    private TextView nomorTelepon;
    private TextView golonganDarah;
    private TextView umur;
    private TextView namaMahram;
    private TextView hubunganMahram;
    private TextView pernahHaji;
    private TextView catatanPenyakit;
    private TextView kesehatan;
    private TextView latitude;
    private TextView longitude;
    private TextView place;
    private ProgressBar loadingPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Detail pilgrim");
            }
        }

        // Every view filled below reads fields of jamaah, so it must be set before
        // initViewAndListener runs.
        jamaah = getIntent().getParcelableExtra(DATA);

        // A missing extra fails here with a clear message rather than later inside the view setup.
        if (jamaah == null) throw new IllegalArgumentException("Pilgrim cannot be null!");

        receiver = new BeaconReceiver(this);
        intentFilter = new IntentFilter("com.dalvetix.hajj.BROADCAST_BEACON");

        // Must come after jamaah is read and before loadingPosition is used below, since this
        // method binds that view.
        initViewAndListener();

        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);

        // The Handler is created on the main thread, so onReceiveAddress runs there and can update
        // views.
        mResultReceiver = new AddressResultReceiver(this, new Handler());

        // The spinner stays visible until either the location query fails or the address lookup
        // replies.
        loadingPosition.setVisibility(View.VISIBLE);
        Data.getLastGeolocation(jamaah.objectId, new Data.DataCallback<LogJamaah>() {
            @Override
            public void done(ParseException e, LogJamaah result) {
                // On a query error the coordinates stay empty and logJamaah stays null, so the
                // single-point map button only shows a toast.
                if (e != null) {
                    String message = "Error getting last location, cause : " + e.getMessage();
                    Log.d(TAG, message);
                    Toast.makeText(DetailActivity.this, message, Toast.LENGTH_LONG).show();

                    loadingPosition.setVisibility(View.INVISIBLE);
                } else {
                    // Stored before the service starts, so onReceiveAddress always finds it set.
                    logJamaah = result;
                    latitude.setText(getString(R.string.value_location, result.latitude));
                    longitude.setText(getString(R.string.value_location, result.longitude));

                    // The spinner is hidden later in onReceiveAddress, not here.
                    startIntentService(result.latitude, result.longitude);
                }
            }
        });

    }

    /**
     * Binds every view and fills it from jamaah once; afterwards only estimasiJarak changes,
     * through onReceive.
     */
    private void initViewAndListener() {
        imageProfile = (ImageView) findViewById(R.id.image_profile);
        estimasiJarak = (TextView) findViewById(R.id.estimasiJarak);
        major = (TextView) findViewById(R.id.major);
        minor = (TextView) findViewById(R.id.minor);
        noRegistrasi = (TextView) findViewById(R.id.noRegistrasi);
        namaLengkap = (TextView) findViewById(R.id.namaLengkap);
        namaAyah = (TextView) findViewById(R.id.namaAyah);
        tempatTanggalLahir = (TextView) findViewById(R.id.tempatTanggalLahir);
        umur = (TextView) findViewById(R.id.umur);
        jenisKelamin = (TextView) findViewById(R.id.jenisKelamin);
        golonganDarah = (TextView) findViewById(R.id.golonganDarah);
        kewarganegaraan = (TextView) findViewById(R.id.kewarganegaraan);
        alamat = (TextView) findViewById(R.id.alamat);
        nomorTelepon = (TextView) findViewById(R.id.nomorTelepon);
        namaMahram = (TextView) findViewById(R.id.namaMahram);
        hubunganMahram = (TextView) findViewById(R.id.hubunganMahram);
        pernahHaji = (TextView) findViewById(R.id.pernahHaji);
        catatanPenyakit = (TextView) findViewById(R.id.catatanPenyakit);
        kesehatan = (TextView) findViewById(R.id.kesehatan);
        latitude = (TextView) findViewById(R.id.latitude);
        longitude = (TextView) findViewById(R.id.longitude);
        place = (TextView) findViewById(R.id.place);

        loadingPosition = (ProgressBar) findViewById(R.id.loadingPosition);

        // The avatar is set as a background resource from the pilgrim's resource id.
        imageProfile.setBackgroundResource(jamaah.avatarResource);
        // A pilgrim with no beacon attached yet shows a placeholder instead of a distance.
        if (jamaah.beacon != null) {
            estimasiJarak.setText(getString(R.string.label_jarak2, jamaah.beacon.getAccuracy()));
        } else {
            estimasiJarak.setText("--.--");
        }
        major.setText(getString(R.string.label_major, jamaah.major));
        minor.setText(getString(R.string.label_minor, jamaah.minor));
        noRegistrasi.setText(jamaah.nomorRegistrasi);
        namaLengkap.setText(jamaah.namaLengkap);
        namaAyah.setText(jamaah.namaAyah);
        // Birthplace and birth date are joined with a comma and a space, for example "City, date".
        tempatTanggalLahir.setText(String.format("%s, %s", jamaah.tempatLahir, jamaah.getTanggalLahir()));
        umur.setText(getString(R.string.label_umur_tahun, jamaah.getUmur()));
        jenisKelamin.setText(jamaah.jenisKelamin.getSexTypeConstant());
        golonganDarah.setText(jamaah.golonganDarah.name());
        kewarganegaraan.setText(jamaah.kewarganegaraan);
        alamat.setText(jamaah.alamat);
        nomorTelepon.setText(jamaah.nomorTelepon);
        namaMahram.setText(jamaah.namaMahram);
        hubunganMahram.setText(jamaah.hubunganMahram);
        pernahHaji.setText(jamaah.pernahHaji());
        catatanPenyakit.setText(jamaah.catatanPenyakit);
        // %% prints a literal percent sign, so a value of 80 shows as "80%".
        kesehatan.setText(String.format("%d%%", jamaah.kesehatan));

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
    public void onReceive(CBRegion region, List<Beacon> beaconList) {
        // Only broadcasts for this pilgrim's region are handled; a list without this pilgrim's
        // beacon shows the placeholder instead of a stale distance.
        if (region.equals(jamaah.region)) {
            // The region holds every pilgrim's beacon, so this pilgrim's own one gives the distance.
            int index = beaconList != null ? beaconList.indexOf(jamaah.beacon) : -1;
            if (index >= 0) {
                Beacon beacon = beaconList.get(index);
                estimasiJarak.setText(getString(R.string.label_jarak2, beacon.getAccuracy()));
            } else {
                estimasiJarak.setText("--.--");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is tied to the foreground: MainActivity rebroadcasts beacon lists only
        // while it is paused, which is when this activity covers it.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(receiver);
    }

    /**
     * Opens the map at the single last location; before the location query finishes, or after it
     * fails, only a toast appears.
     */
    public void onOpenMapsClicked(View view) {
        if (logJamaah == null) {
            Toast.makeText(this, "There is no last known location!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, MapsActivity.class);
            intent.putExtra(MapsActivity.INTENT_POINT, MapsActivity.SINGLE_POINT);
            intent.putExtra(MapsActivity.INTENT_LOG, logJamaah);
            UIUtils.openNextActivity(this, intent);
        }
    }

    public void onOpenMapsMultipleClicked(View view) {
        // The dialog is not cancelable, so it blocks the screen until the query answers.
        loading.setMessage("Getting 5 last locations...");
        loading.show();
        Data.getLast5Geolocation(jamaah.objectId, new Data.DataCallback<List<LogJamaah>>() {
            @Override
            public void done(ParseException e, List<LogJamaah> result) {
                // On an error or an empty result the dialog just closes and only a log line is
                // written; nothing else is shown to the user.
                loading.dismiss();
                if (e != null) {
                    Log.wtf(TAG, "Error getting last 5 locations, cause : " + e.getMessage());
                } else if (result == null || result.isEmpty()) {
                    Log.wtf(TAG, "Empty result!");
                } else {
                    Intent intent = new Intent(DetailActivity.this, MapsActivity.class);
                    intent.putExtra(MapsActivity.INTENT_POINT, MapsActivity.MULTIPLE_POINT);
                    // Copied into an ArrayList because putParcelableArrayListExtra requires that
                    // type.
                    intent.putParcelableArrayListExtra(MapsActivity.INTENT_LOG, new ArrayList<LogJamaah>(result));
                    UIUtils.openNextActivity(DetailActivity.this, intent);
                }
            }
        });
    }

    /**
     * Puts the receiver and the coordinates under Constants keys; FetchAddressIntentService reads
     * them and replies through mResultReceiver.
     */
    private void startIntentService(double latitude, double longitude) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(Constants.RECEIVER, mResultReceiver);
        intent.putExtra(Constants.LOCATION_DATA_LATITUDE, latitude);
        intent.putExtra(Constants.LOCATION_DATA_LONGITUDE, longitude);
        startService(intent);
    }

    @Override
    public void onReceiveAddress(int resultCode, String message) {
        // Hidden for every result code, so the spinner never outlives the reply.
        loadingPosition.setVisibility(View.INVISIBLE);
        // On SUCCESS_RESULT the message is the address; any other code shows the message as an
        // error and clears the stored address.
        if (resultCode == Constants.SUCCESS_RESULT) {
            logJamaah.address = message;
            place.setText(message);
        } else {
            logJamaah.address = null;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
