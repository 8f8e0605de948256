package com.dalvetix.hajj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalvetix.hajj.helper.Data;
import com.dalvetix.hajj.model.Jamaah;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The local Parse server that server/start.sh seeds, as the tests reach it.
 */
public final class Backend {
    public static final String OFFICER = "officer";
    public static final String PASSWORD = "hajj2024";

    /** Runs the main looper until the condition holds, as Parse answers on other threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    public static Intent awaitStartedActivity(final Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The officer logged in and the officer's pilgrims loaded, as SplashActivity leaves them. */
    public static List<ParseObject> loginAndLoadPilgrims() throws Exception {
        ParseUser.logIn(OFFICER, PASSWORD);
        final List<List<ParseObject>> loaded = new ArrayList<>();
        Data.initialize((e, result) -> loaded.add(result));
        await(() -> !loaded.isEmpty());
        Hajj.localDataObject = loaded.get(0);
        return loaded.get(0);
    }

    public static Jamaah pilgrim(String name) throws Exception {
        for (ParseObject object : loginAndLoadPilgrims()) {
            if (name.equals(object.getString("namaLengkap"))) return new Jamaah(object);
        }
        throw new AssertionError("no pilgrim " + name);
    }
}
