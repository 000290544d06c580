package com.zallemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.zallemex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void rememberMeFillsInTheLastUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("4.2.0_clear_cache", true)
                .putBoolean("remember_me", true)
                .putString("last_user", "driver@vendor.example")
                .commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("driver@vendor.example", ((EditText) login.findViewById(R.id.emailInput)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.passwordInput)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox)).isChecked());
    }
}
