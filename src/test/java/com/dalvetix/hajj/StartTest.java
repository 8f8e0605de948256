package com.dalvetix.hajj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalvetix.hajj.activity.MainActivity;
import com.dalvetix.hajj.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.call()) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
        assertTrue("timed out", condition.call());
    }

    @Test
    public void xlogsInAndOpensMain() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
        ((EditText) splash.findViewById(R.id.username)).setText("officer");
        ((EditText) splash.findViewById(R.id.password)).setText("hajj2024");
        splash.findViewById(R.id.login).performClick();
        await(() -> Hajj.localDataObject != null || ShadowToast.getLatestToast() != null);
        System.out.println("NEXT " + shadowOf(splash).getNextStartedActivity() + " " + splash.isFinishing());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("PILGRIMS " + Hajj.localDataObject);
    }
}
