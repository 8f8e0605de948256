/*
 * Shared constants: result codes, intent extra keys prefixed with the package name, and two sets
 * of avatar drawables.
 */
package com.dalvetix.hajj.constant;

import android.support.annotation.IntDef;

import com.dalvetix.hajj.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Constants {

    public static final String PACKAGE_NAME = "com.dalvetix.hajj";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_LATITUDE = PACKAGE_NAME + ".LATITUDE";
    public static final String LOCATION_DATA_LONGITUDE = PACKAGE_NAME + ".LONGITUDE";

    /**
     * Each set holds seven avatar drawables, at indexes 0 to 6. The arrays are public and not
     * final, so any code can replace or alter them.
     */
    public static int[] MuslimArray = new int[]{
            R.drawable.muslim_1,
            R.drawable.muslim_2,
            R.drawable.muslim_3,
            R.drawable.muslim_4,
            R.drawable.muslim_5,
            R.drawable.muslim_6,
            R.drawable.muslim_7
    };

    public static int[] MuslimahArray = new int[]{
            R.drawable.muslimah_1,
            R.drawable.muslimah_2,
            R.drawable.muslimah_3,
            R.drawable.muslimah_4,
            R.drawable.muslimah_5,
            R.drawable.muslimah_6,
            R.drawable.muslimah_7
    };

    /**
     * Source-only annotation that lets lint restrict annotated ints to SUCCESS_RESULT or
     * FAILURE_RESULT; it has no runtime effect.
     */
    @IntDef({SUCCESS_RESULT, FAILURE_RESULT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultCode {
    }
}
