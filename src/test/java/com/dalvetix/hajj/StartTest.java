/*
 * Covers login and logout against a Parse backend under Robolectric. SplashActivity's form signs
 * an officer in, loads that officer's pilgrims into Hajj.localDataObject and hands over to
 * MainActivity, while a failed login leaves the form in place. setUp signs out, clears the pilgrim
 * cache and prepares the fake Bluetooth device, so each test starts signed out with nothing
 * loaded.
 */
package com.dalvetix.hajj;

import static com.dalvetix.hajj.Backend.await;
import static com.dalvetix.hajj.Backend.awaitStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dalvetix.hajj.activity.MainActivity;
import com.dalvetix.hajj.activity.SplashActivity;
import com.dalvetix.hajj.constant.BloodType;
import com.dalvetix.hajj.constant.SexType;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.sdk.BeaconRig;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        ParseUser.logOut();
        // Clearing the shared pilgrim cache stops one test's loaded pilgrims from leaking into the
        // next.
        Hajj.localDataObject = null;
        BeaconRig.setUpDevice();
    }

    /**
     * Fills in and submits the login form after checking that the form is shown to a signed-out
     * user; the outcome arrives later, so callers wait for it.
     */
    private static SplashActivity logIn(String username, String password) {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
        ((EditText) splash.findViewById(R.id.username)).setText(username);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.login).performClick();
        return splash;
    }

    @Test
    public void loggingInLoadsTheOfficersPilgrimsAndOpensMainWithItsTabs() throws Exception {
        SplashActivity splash = logIn(Backend.OFFICER, Backend.PASSWORD);
        // Login completes asynchronously, so the test waits for the next started activity instead
        // of reading it at once.
        Intent next = awaitStartedActivity(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The officer has three pilgrims, and each one is linked to the signed-in user.
        assertEquals(3, Hajj.localDataObject.size());
        for (ParseObject pilgrim : Hajj.localDataObject) {
            assertEquals(ParseUser.getCurrentUser().getObjectId(), pilgrim.getParseUser("objectIdUser").getObjectId());
        }
        // A pilgrim kept without a blood type or a sex still builds, as O and Laki_Laki.
        Hajj.localDataObject.get(0).remove("golonganDarah");
        Hajj.localDataObject.get(0).remove("jenisKelamin");
        Jamaah unset = new Jamaah(Hajj.localDataObject.get(0));
        assertEquals(BloodType.O, unset.golonganDarah);
        assertEquals(SexType.Laki_Laki, unset.jenisKelamin);

        // MainActivity is built from the same intent the splash screen started, and it shows
        // exactly two tabs: List, then Radar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("List", tabs.getTabAt(0).getText());
        assertEquals("Radar", tabs.getTabAt(1).getText());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsParsesMessageAndKeepsTheForm() throws Exception {
        // Two failed logins: the right user with a wrong password, and an empty username with the
        // right password.
        for (String[] login : new String[][]{{Backend.OFFICER, "wrong"}, {"", Backend.PASSWORD}}) {
            // Resetting first ensures the toast read below comes from this attempt.
            ShadowToast.reset();
            SplashActivity splash = logIn(login[0], login[1]);
            // The toast appears only once the backend answers, so the test waits for it.
            await(() -> ShadowToast.getLatestToast() != null);
            String message = ShadowToast.getTextOfLatestToast();
            // An empty username gives a message that mentions the username; a wrong password gives
            // the invalid-credentials text.
            assertTrue(message, message.contains(login[0].isEmpty() ? "username" : "Invalid username/password"));
            assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
            // After either failure nothing has been started and no user is signed in.
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertNull(ParseUser.getCurrentUser());
        }
    }

    @Test
    public void loggingOutReturnsToTheLoginForm() throws Exception {
        Backend.loginAndLoadPilgrims();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the settings dialog, whose first item is Log Out, and chooses it.
        shadowOf(main).clickMenuItem(R.id.action_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log Out", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog.getListView()).performItemClick(0);

        // The splash screen is started and the user is signed out; rebuilding the splash from that
        // intent shows the login form again.
        Intent next = awaitStartedActivity(main);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
    }
}
