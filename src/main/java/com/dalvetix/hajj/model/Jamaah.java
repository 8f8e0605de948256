/*
 * Holds one pilgrim's record, built either from a Parse pilgrim object with nested kloter and
 * embarkasi pointers or from a flat JSON object, and passed between Android components as a
 * Parcelable. Both constructors reduce sex to Perempuan or Laki_Laki and blood type to A, B, AB or
 * O, and parse the birth date from yyyyMMdd text. Both then call pickAvatar, which needs
 * jenisKelamin and major to be set first. Three static comparators sort lists by numeric regId, by
 * full name ignoring case, or by beacon accuracy. Neither constructor fills beacon, region or
 * avatar.
 */
package com.dalvetix.hajj.model;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.dalvetix.hajj.constant.BloodType;
import com.dalvetix.hajj.constant.Constants;
import com.dalvetix.hajj.constant.SexType;
import com.dalvetix.hajj.helper.DateHelper;
import com.dalvetix.sdk.Beacon;
import com.dalvetix.sdk.CBRegion;
import com.parse.ParseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Jamaah implements Parcelable
{
    public static final Comparator<Jamaah> PILGRIM_REGID_COMPARATOR = new Comparator<Jamaah>()
    {
        @Override
        public int compare(Jamaah pilgrim1, Jamaah pilgrim2)
        {
            // regId must hold plain decimal digits, since Integer.parseInt throws
            // NumberFormatException on anything else, an empty string included.
            int regId1 = Integer.parseInt(pilgrim1.regId);
            int regId2 = Integer.parseInt(pilgrim2.regId);
            // Integer.compare only exists from API 19, so older devices get the same -1, 0 or 1
            // ordering from the nested ternary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Integer.compare(regId1, regId2);
            }
            else
                return regId1 < regId2 ? -1 : regId1 == regId2 ? 0 : 1;
        }
    };
    public static final Comparator<Jamaah> PILGRIM_NAME_COMPARATOR = new Comparator<Jamaah>()
    {
        @Override
        public int compare(Jamaah pilgrim1, Jamaah pilgrim2)
        {
            String name1 = pilgrim1.namaLengkap;
            String name2 = pilgrim2.namaLengkap;
            // Both names must be non-null, because compareToIgnoreCase is called on the first and
            // passed the second; "ahmad" and "Ahmad" compare equal.
            return name1.compareToIgnoreCase(name2);
        }
    };
    public static final Comparator<Jamaah> PILGRIM_DISTANCE_COMPARATOR = new Comparator<Jamaah>()
    {
        @Override
        public int compare(Jamaah pilgrim1, Jamaah pilgrim2)
        {
            int compare = 0;
            // Pilgrims with no beacon sort after every pilgrim that has one, and two without
            // beacons count as equal, so a sorted list shows the nearest first and the unseen
            // last.
            if (pilgrim1.beacon == null && pilgrim2.beacon == null)
            {
                compare = 0;
            } else if (pilgrim1.beacon == null)
            {
                compare = 1;
            } else if (pilgrim2.beacon == null)
            {
                compare = -1;
            } else
            {
                Double distance1 = pilgrim1.beacon.getAccuracy();
                Double distance2 = pilgrim2.beacon.getAccuracy();
                // Double.compareTo gives an ascending order by accuracy, for example 1.5 before
                // 3.2; it also puts NaN after every other value.
                compare = distance1.compareTo(distance2);
            }
            return compare;
        }
    };

    /**
     * ObjectId dari collection pilgrim di server parse
     *
     */
    public String objectId;

    //region beacon
    /**
     * UUID yang diberikan untuk suatu beacon
     *
     */
    public String UUID;

    /**
     * major yang diberikan untuk suatu beacon
     *
     */
    public int major;

    /**
     * minor yang diberikan untuk suatu beacon
     *
     */
    public int minor;
    //endregion

    //region regId
    /**
     * regId (Registration ID) jamaah, digeneralisir ini adalah nilai 'major'
     *
     */
    public String regId;

    /**
     * Nomor registrasi jamaah
     *
     */
    public String nomorRegistrasi;

    /**
     * Nama embarkasi jamaah
     *
     */
    public String embarkasi;

    /**
     * Nama kloter jamaah
     *
     */
    public String kloter;
    //endregion

    //region data-data diri jamaah
    /**
     * Nama lengkap jamaah
     *
     */
    public String namaLengkap;

    /**
     * Nama ayah jamaah
     *
     */
    public String namaAyah;

    /**
     * Tempat lahir jamaah
     *
     */
    public String tempatLahir;

    /**
     * Tanggal lahir jamaah
     *
     */
    public Date tanggalLahir;

    /**
     * Jenis kelamin jamaah
     *
     */
    public SexType jenisKelamin;

    /**
     * Golongan darah jamaah
     *
     */
    public BloodType golonganDarah;

    /**
     * Kewarganegaraan jamaah
     *
     */
    public String kewarganegaraan;

    /**
     * Alamat jamaah
     *
     */
    public String alamat;

    /**
     * Nomor telepon jamaah
     *
     */
    public String nomorTelepon;
    //endregion

    //region data lainnya
    /**
     * Nama mahram jamaah
     *
     */
    public String namaMahram;

    /**
     * Hubungan mahram dengan jamaah
     *
     */
    public String hubunganMahram;

    /**
     * Berapa kali jamaah pernah berangkat ber-Haji?
     *
     */
    public int pernahHaji;

    /**
     * Catatan penyakit apa yg dimiliki jamaah
     *
     */
    public String catatanPenyakit;

    /**
     * Tingkat kesehatan jamaah
     *
     */
    public int kesehatan;
    //endregion

    //region data non server
    /**
     * Pembaruan nilai jarak dari objek beacon milik jamaah
     *
     */
    public Beacon beacon;

    /**
     * Wilayah dari jamaah ditentukan oleh pengumpulan beacon saat scanning
     *
     */
    public CBRegion region;

    /**
     * Foto pasfoto dari jamaah
     *
     */
    public Bitmap avatar;

    /**
     * Alokasi foto berdasarkan res drawable
     *
     */
    @DrawableRes
    public int avatarResource;
    //endregion
    
    private void pickAvatar() {
        // The male or female picture set is chosen from jenisKelamin, so this must run after the
        // sex field is assigned.
        int [] avatars;
        if (jenisKelamin == SexType.Laki_Laki) {
            avatars = Constants.MuslimArray;
        } else {
            avatars = Constants.MuslimahArray;
        }
        // The avatar is picked from major, so the same pilgrim always gets the same picture: with
        // major 9 and seven avatars, the index is 2.
        int modNumber = major % avatars.length;
        this.avatarResource = avatars[modNumber];
    }

    public Jamaah(ParseObject pilgrim)
    {
        this.objectId = pilgrim.getObjectId();
        this.UUID = pilgrim.getString("UUID");
        this.major = pilgrim.getInt("major");
        this.minor = pilgrim.getInt("minor");
        // regId is always the text of major here, so PILGRIM_REGID_COMPARATOR gets a parseable
        // number.
        this.regId = String.valueOf(this.major);
        this.nomorRegistrasi = String.valueOf(pilgrim.getInt("nomorRegistrasi"));
        // Both the kloter pointer and its embarkasi pointer must be set, since each is read
        // through with no null check.
        ParseObject kloterinfo = pilgrim.getParseObject("objectIdKloter");
        ParseObject embarkasi = kloterinfo.getParseObject("objectIdEmbarkasi");
        this.embarkasi = embarkasi.getString("namaEmbarkasi");
        this.kloter = kloterinfo.getString("nomorKloter");

        this.namaLengkap = pilgrim.getString("namaLengkap");
        this.namaAyah = pilgrim.getString("namaAyah");

        this.tempatLahir = pilgrim.getString("tempatLahir");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // The birth date is stored as an integer such as 19650412, turned into the text "19650412"
        // and parsed with yyyyMMdd into 12 April 1965.
        String dateOfBirth = String.valueOf(pilgrim.getInt("tanggalLahir"));
        try
        {
            this.tanggalLahir = dateFormat.parse(dateOfBirth);
        } catch (ParseException parseException)
        {
            // An unparseable date leaves tanggalLahir null, which getTanggalLahir shows as "-" and
            // getUmur as 0.
            this.tanggalLahir = null;
        }

        // Any value other than exactly "Perempuan", a missing one included, maps to Laki_Laki.
        this.jenisKelamin = "Perempuan".equals(pilgrim.getString("jenisKelamin")) ? SexType.Perempuan : SexType.Laki_Laki;
        // String.valueOf turns a missing blood type into the text "null", so the switch gets a
        // non-null string and falls to the default case.
        switch (String.valueOf(pilgrim.getString("golonganDarah")))
        {
            case "AB":
                this.golonganDarah = BloodType.AB;
                break;
            case "A":
                this.golonganDarah = BloodType.A;
                break;
            case "B":
                this.golonganDarah = BloodType.B;
                break;
            // Unknown, empty or missing blood types fall back to O.
            default:
                this.golonganDarah = BloodType.O;
                break;
        }
        this.kewarganegaraan = pilgrim.getString("kewarganegaraan");
        this.alamat = pilgrim.getString("alamat");
        this.nomorTelepon = pilgrim.getString("nomorTelepon");
        this.namaMahram = pilgrim.getString("namaMahram");
        this.hubunganMahram = pilgrim.getString("hubunganMahram");
        this.pernahHaji = pilgrim.getInt("pernahHaji");
        this.catatanPenyakit = pilgrim.getString("catatanPenyakit");
        this.kesehatan = pilgrim.getInt("kesehatan");

        pickAvatar();
    }

    /**
     * objectId stays null for records built from JSON; optString and optInt return "" and 0 for
     * missing keys instead of throwing.
     */
    public Jamaah(@NonNull JSONObject pilgrim) {
        this.UUID = pilgrim.optString("UUID");
        this.major = pilgrim.optInt("major");
        this.minor = pilgrim.optInt("minor");
        // regId is the raw text of the major entry, so it matches major only when that entry is a
        // plain number; a missing key gives "".
        this.regId = pilgrim.optString("major");
        this.nomorRegistrasi = pilgrim.optString("nomorRegistrasi");
        this.embarkasi = pilgrim.optString("embarkasi");
        this.kloter = pilgrim.optString("kloter");

        this.namaLengkap = pilgrim.optString("namaLengkap");
        this.namaAyah = pilgrim.optString("namaAyah");

        this.tempatLahir = pilgrim.optString("tempatLahir");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // A missing birth date gives "", which the parser rejects, so tanggalLahir ends up null.
        String dateOfBirth = pilgrim.optString("tanggalLahir");
        try
        {
            this.tanggalLahir = dateFormat.parse(dateOfBirth);
        } catch (ParseException parseException)
        {
            this.tanggalLahir = null;
        }

        // optString never returns null, so calling equals on it needs no guard; anything but
        // exactly "Perempuan" maps to Laki_Laki.
        this.jenisKelamin = pilgrim.optString("jenisKelamin").equals("Perempuan") ? SexType.Perempuan : SexType.Laki_Laki;
        // Unknown, empty or missing blood types fall back to O, as in the Parse constructor.
        switch (pilgrim.optString("golonganDarah"))
        {
            case "AB":
                this.golonganDarah = BloodType.AB;
                break;
            case "A":
                this.golonganDarah = BloodType.A;
                break;
            case "B":
                this.golonganDarah = BloodType.B;
                break;
            default:
                this.golonganDarah = BloodType.O;
                break;
        }
        this.kewarganegaraan = pilgrim.optString("kewarganegaraan");
        this.alamat = pilgrim.optString("alamat");
        this.nomorTelepon = pilgrim.optString("nomorTelepon");
        this.namaMahram = pilgrim.optString("namaMahram");
        this.hubunganMahram = pilgrim.optString("hubunganMahram");
        this.pernahHaji = pilgrim.optInt("pernahHaji");
        this.catatanPenyakit = pilgrim.optString("catatanPenyakit");
        this.kesehatan = pilgrim.optInt("kesehatan");

        pickAvatar();
    }

    @Override
    public String toString()
    {
        // Gives the registration number and full name joined by a dash, for example "12345-Ahmad".
        return nomorRegistrasi + '-' + namaLengkap;
    }

    public String getTanggalLahir()
    {
        String strTanggalLahir = "";
        if (this.tanggalLahir == null)
        {
            strTanggalLahir = "-";
        } else
        {
            // Month names follow the device's default locale, so an English device prints "12
            // April 1965".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            strTanggalLahir = dateFormat.format(this.tanggalLahir);
        }
        return strTanggalLahir;
    }

    public float getUmur()
    {
        // The age itself comes from DateHelper.getAge; an unknown birth date yields 0.
        return this.tanggalLahir == null ? 0 : DateHelper.getAge(this.tanggalLahir);
    }

    public String pernahHaji()
    {
        // A count of 2 gives "Sudah (2 kali)"; zero or a negative count gives "Belum".
        return pernahHaji > 0 ? String.format("Sudah (%d kali)", pernahHaji) : "Belum";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fields are written in a fixed order that the Parcel constructor reads back one to one,
        // so any field added or moved here must be changed there in the same place.
        dest.writeString(this.objectId);
        dest.writeString(this.UUID);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeString(this.regId);
        dest.writeString(this.nomorRegistrasi);
        dest.writeString(this.embarkasi);
        dest.writeString(this.kloter);
        dest.writeString(this.namaLengkap);
        dest.writeString(this.namaAyah);
        dest.writeString(this.tempatLahir);
        // A null date is written as -1, and the reader turns -1 back into null.
        dest.writeLong(this.tanggalLahir != null ? this.tanggalLahir.getTime() : -1);
        // Enums travel as their ordinal with -1 for null, so reordering the constants of SexType
        // or BloodType changes how parcels are read back.
        dest.writeInt(this.jenisKelamin == null ? -1 : this.jenisKelamin.ordinal());
        dest.writeInt(this.golonganDarah == null ? -1 : this.golonganDarah.ordinal());
        dest.writeString(this.kewarganegaraan);
        dest.writeString(this.alamat);
        dest.writeString(this.nomorTelepon);
        dest.writeString(this.namaMahram);
        dest.writeString(this.hubunganMahram);
        dest.writeInt(this.pernahHaji);
        dest.writeString(this.catatanPenyakit);
        dest.writeInt(this.kesehatan);
        dest.writeParcelable(this.beacon, 0);
        dest.writeParcelable(this.region, 0);
        // avatar is not written, so a Jamaah read back from a parcel always has a null avatar and
        // only avatarResource to show.
        dest.writeInt(this.avatarResource);
    }

    public static final Parcelable.Creator<Jamaah> CREATOR = new Parcelable.Creator<Jamaah>()
    {
        public Jamaah createFromParcel(Parcel source)
        {
            return new Jamaah(source);
        }

        public Jamaah[] newArray(int size)
        {
            return new Jamaah[size];
        }
    };

    protected Jamaah(Parcel in)
    {
        this.objectId = in.readString();
        this.UUID = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.regId = in.readString();
        this.nomorRegistrasi = in.readString();
        this.embarkasi = in.readString();
        this.kloter = in.readString();
        this.namaLengkap = in.readString();
        this.namaAyah = in.readString();
        this.tempatLahir = in.readString();
        // The -1 marker written for a null date is mapped back to null here.
        long tmpDateOfBirth = in.readLong();
        this.tanggalLahir = tmpDateOfBirth == -1 ? null : new Date(tmpDateOfBirth);
        int tmpSex = in.readInt();
        this.jenisKelamin = tmpSex == -1 ? null : SexType.values()[tmpSex];
        int tmpBlood = in.readInt();
        this.golonganDarah = tmpBlood == -1 ? null : BloodType.values()[tmpBlood];
        this.kewarganegaraan = in.readString();
        this.alamat = in.readString();
        this.nomorTelepon = in.readString();
        this.namaMahram = in.readString();
        this.hubunganMahram = in.readString();
        this.pernahHaji = in.readInt();
        this.catatanPenyakit = in.readString();
        this.kesehatan = in.readInt();
        // beacon and region are read with their own class loaders because they are nested
        // Parcelables.
        this.beacon = in.readParcelable(Beacon.class.getClassLoader());
        this.region = in.readParcelable(CBRegion.class.getClassLoader());
        this.avatarResource = in.readInt();
    }
}
