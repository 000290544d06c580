/*
 * Exercises the login screen against the local backend process. Each test types credentials into
 * the form, then reads the result from the next started activity, an alert dialog title and the
 * saved preferences. Before each test the phone setup is booted, the backend is listening and a
 * preference flag is set. A successful login should save the token, user id, last user and server
 * index, and clear the password field. The screen should also skip the form when a token is saved,
 * fill in the remembered user, and route its links.
 */
package com.zallemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.zallemex.android.BackendProcess;
import com.zallemex.android.BuildConfig;
import com.zallemex.android.R;
import com.zallemex.android.RestAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        BackendProcess.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("4.2.0_clear_cache", true).commit();
    }

    /**
     * Builds a new screen on each call and submits the form. It then polls until either a dialog
     * appears or an activity start is queued, whichever the outcome turns out to be.
     */
    private LoginActivity logIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailInput)).setText(email);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // peek leaves the intent queued, so the test can still take it later with
        // getNextStartedActivity.
        BackendProcess.await(() -> ShadowDialog.getLatestDialog() != null
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void rightPasswordOpensTheMainScreenAndSavesTheSession() throws Exception {
        LoginActivity login = logIn("driver@vendor.example", "secret1");

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", main.getStringExtra("path"));
        assertFalse(prefs.getString("auth_token", "").isEmpty());
        // The saved token and the one RestAPI sends as X-Auth-Token must match, so later requests
        // carry the saved session.
        assertEquals(prefs.getString("auth_token", ""), RestAPI.INSTANCE.getMAuthToken());
        assertEquals("17", prefs.getString("user_id", null));
        assertEquals("driver@vendor.example", prefs.getString("last_user", null));
        // 0 is the ordinal of PRODUCTION in RestAPI.Environment, the index setClient() reads back
        // from last_server. The default of -1 makes a missing value fail.
        assertEquals(0, prefs.getInt("last_server", -1));
        assertEquals("", ((EditText) login.findViewById(R.id.passwordInput)).getText().toString());
    }

    @Test
    public void stagingAccountSwitchesToTheStagingServer() throws Exception {
        logIn("tester@vendor.example", "secret2");

        // 1 is the ordinal of STAGING, and getServer() confirms the client was rebuilt for that
        // environment.
        assertEquals(1, prefs.getInt("last_server", -1));
        assertEquals(BuildConfig.STAGING_URL_FE, RestAPI.INSTANCE.getServer());
    }

    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        LoginActivity login = logIn("driver@vendor.example", "wrong");

        assertEquals("Login Error", alertTitle());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs.getString("auth_token", ""));
    }

    @Test
    public void serverDownShowsServerError() throws Exception {
        // Stopping the backend makes the login request fail to connect. The finally block restarts
        // it so later tests find it listening.
        BackendProcess.stop();
        try {
            logIn("driver@vendor.example", "secret1");
            assertEquals("Server Error", alertTitle());
        } finally {
            BackendProcess.start();
        }
    }

    @Test
    public void rememberMeFillsInTheLastUser() {
        prefs.edit().putBoolean("remember_me", true).putString("last_user", "driver@vendor.example").commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("driver@vendor.example", ((EditText) login.findViewById(R.id.emailInput)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void savedTokenGoesStraightToTheMainScreen() {
        // A saved token alone should skip the form, open the main screen and load that token into
        // RestAPI.
        prefs.edit().putString("auth_token", "saved-token").commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("saved-token", RestAPI.INSTANCE.getMAuthToken());
    }

    @Test
    public void linksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] buttons = {R.id.signupButton, R.id.forgotPasswordButton, R.id.termsButton, R.id.privacyButton};
        // paths[i] is the path extra expected for buttons[i]. These pages open inside
        // MainActivity, while the buy button afterwards opens an outside link with ACTION_VIEW.
        String[] paths = {"/users/sign_up", "/users/password/new", "/terms", "/privacy_policy"};
        for (int i = 0; i < buttons.length; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(paths[i], page.getStringExtra("path"));
        }

        login.findViewById(R.id.buyButton).performClick();
        Intent buy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://app.company.example/buy", buy.getDataString());
    }
}
