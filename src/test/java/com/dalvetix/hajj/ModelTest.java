/*
 * Checks the Jamaah model and DateHelper under Robolectric, so the bundled asset, Parcel and other
 * Android types all work. Pilgrims come either from the JSON array that Data.initialize returns or
 * from the pilgrim helper. Each test builds its own objects, so no state passes between tests.
 */
package com.dalvetix.hajj;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.dalvetix.hajj.constant.BloodType;
import com.dalvetix.hajj.constant.SexType;
import com.dalvetix.hajj.helper.Data;
import com.dalvetix.hajj.helper.DateHelper;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.sdk.BeaconRig;
import com.dalvetix.sdk.CBRegion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Builds a minimal pilgrim from JSON that holds only a full name and a major; the comparator
     * test relies on these two values alone.
     */
    private static Jamaah pilgrim(String name, int major) throws Exception {
        return new Jamaah(new JSONObject().put("namaLengkap", name).put("major", major));
    }

    private static List<String> names(List<Jamaah> pilgrims) {
        List<String> names = new ArrayList<>();
        for (Jamaah pilgrim : pilgrims) names.add(pilgrim.namaLengkap);
        return names;
    }

    @Test
    public void theBundledPilgrimsBuildFromTheAsset() throws Exception {
        JSONArray bundled = Data.initialize(RuntimeEnvironment.getApplication());
        // The bundled data holds exactly two pilgrims: the first is a man and the second a woman.
        assertEquals(2, bundled.length());
        Jamaah first = new Jamaah(bundled.getJSONObject(0));
        // The key joins UUID, major and minor with hyphens, the same form Beacon.toString gives in
        // the SDK tests.
        assertEquals("CB10023F-A318-3394-4199-A8730C7C1AEC-101-1", first.UUID + "-" + first.major + "-" + first.minor);
        assertEquals("101", first.regId);
        assertEquals("Ahmad Fauzi", first.namaLengkap);
        assertEquals(SexType.Laki_Laki, first.jenisKelamin);
        assertEquals(BloodType.A, first.golonganDarah);
        assertEquals("12 April 1958", first.getTanggalLahir());
        assertEquals(SexType.Perempuan, new Jamaah(bundled.getJSONObject(1)).jenisKelamin);
    }

    @Test
    public void theComparatorsOrderByRegIdNumberNameAndDistanceWithTheUnrangedLast() throws Exception {
        Jamaah nine = pilgrim("budi", 9);
        Jamaah ten = pilgrim("Ahmad", 10);
        // Citra is never given a beacon, so it stands for a pilgrim who is out of range.
        Jamaah unranged = pilgrim("Citra", 2);
        nine.beacon = BeaconRig.beacon(9, 1, -80);
        ten.beacon = BeaconRig.beacon(10, 1, -60);
        List<Jamaah> list = new ArrayList<>(Arrays.asList(ten, unranged, nine));

        // The expected order follows the majors 2, 9 and 10 as numbers; compared as text, "10"
        // would sort before "2".
        Collections.sort(list, Jamaah.PILGRIM_REGID_COMPARATOR);
        assertEquals(Arrays.asList("Citra", "budi", "Ahmad"), names(list));
        // Name order ignores case: "budi" falls between "Ahmad" and "Citra", whereas plain
        // code-point order would put every capital first.
        Collections.sort(list, Jamaah.PILGRIM_NAME_COMPARATOR);
        assertEquals(Arrays.asList("Ahmad", "budi", "Citra"), names(list));
        // Ahmad at -60 dBm is nearer than budi at -80 dBm, and Citra, who has no beacon, goes
        // last.
        Collections.sort(list, Jamaah.PILGRIM_DISTANCE_COMPARATOR);
        assertEquals(Arrays.asList("Ahmad", "budi", "Citra"), names(list));
    }

    @Test
    public void theAgeCountsYearsAndTwelfthsFromTheBirthDate() {
        // GregorianCalendar counts months from zero, so these dates are 1 January 1960 and 2 July
        // 1990.
        GregorianCalendar born = new GregorianCalendar(1960, 0, 1);
        GregorianCalendar now = new GregorianCalendar(1990, 6, 2);
        // Thirty whole years plus six months gives 30 + 6/12 = 30.5; the extra day adds no
        // fraction.
        assertEquals(30.5f, DateHelper.getAge(now.getTime(), born.getTime()), 0.001f);
        // A missing birth date gives an age of 0 rather than an exception.
        assertEquals(0f, DateHelper.getAge(now.getTime(), null), 0f);
    }

    @Test
    public void aPilgrimSurvivesItsParcelWithBeaconAndRegion() throws Exception {
        Jamaah jamaah = new Jamaah(Data.initialize(RuntimeEnvironment.getApplication()).getJSONObject(1));
        jamaah.beacon = BeaconRig.beacon(102, 1, -70);
        jamaah.region = new CBRegion("r", BeaconRig.REGION_UUID, null, null);

        // Round-trips the pilgrim through a Parcel, as an Intent extra would, with its beacon and
        // region set so those nested values are written too.
        Parcel parcel = Parcel.obtain();
        jamaah.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end and a read from
        // there would find nothing.
        parcel.setDataPosition(0);
        Jamaah copy = Jamaah.CREATOR.createFromParcel(parcel);

        assertEquals(jamaah.namaLengkap, copy.namaLengkap);
        assertEquals(jamaah.tanggalLahir, copy.tanggalLahir);
        assertEquals(jamaah.jenisKelamin, copy.jenisKelamin);
        assertEquals(jamaah.golonganDarah, copy.golonganDarah);
        assertEquals(jamaah.pernahHaji, copy.pernahHaji);
        assertEquals(jamaah.kesehatan, copy.kesehatan);
        assertEquals(jamaah.avatarResource, copy.avatarResource);
        assertEquals(jamaah.beacon, copy.beacon);
        // The accuracy is checked apart from beacon equality, so a distance lost in the parcel is
        // still caught.
        assertEquals(jamaah.beacon.getAccuracy(), copy.beacon.getAccuracy(), 0);
        assertEquals(jamaah.region, copy.region);
    }
}
