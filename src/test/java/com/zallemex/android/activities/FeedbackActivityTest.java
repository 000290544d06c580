/*
 * Fills in and sends the feedback form, then checks what the backend stores and how the screen
 * answers. Setup saves user id 17, builds the REST client from the saved preferences and opens
 * FeedbackActivity with review type online. A sent message should produce a feedback record, a
 * status 1 record, a thank-you toast and the screen finishing. An empty message should produce
 * only a refusal toast.
 */
package com.zallemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.zallemex.android.BackendProcess;
import com.zallemex.android.RestAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity feedback;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        BackendProcess.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("4.2.0_clear_cache", true).putString("user_id", "17").commit();
        // The main screen has set the client up before it opens this screen.
        RestAPI.INSTANCE.setSharedPreferences(prefs);
        RestAPI.INSTANCE.setClient();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("reviewType", "online");
        feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private void send(String message) {
        // The form is reached by position rather than by id: the content view's first child, then
        // its first column, with the text field at index 0 and the send button at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) form.getChildAt(0);
        ((EditText) column.getChildAt(0)).setText(message);
        View button = column.getChildAt(1);
        button.performClick();
    }

    @Test
    public void messageIsSentWithTheUserIdThenThanksAndClose() throws Exception {
        send("Loving the trip log");

        BackendProcess.awaitStored("{\"user_id\":\"17\",\"message\":\"Loving the trip log\",\"os\":\"android\"}");
        BackendProcess.awaitStored("{\"status\":\"1\",\"review_type\":\"online\"}");
        BackendProcess.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Thanks for your response! We appreciate your feedback. Returning to app..", ShadowToast.getTextOfLatestToast());
        // Advances the main looper clock by 2000 ms, so a delayed close posted after the toast
        // runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void emptyMessageIsRefused() {
        send("");

        // No await is needed, because the refusal toast is expected straight from the click,
        // before any request is made.
        assertEquals("You need to fill out this form before sending", ShadowToast.getTextOfLatestToast());
    }
}
