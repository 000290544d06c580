/*
 * Drives the review prompt on the main screen the way the web page does, through the androidApp
 * JavaScript bridge, and checks the prompt texts, what each button opens and which status the
 * backend stores. Each test boots the phone setup, makes sure the local backend is listening, sets
 * a preference flag and builds a fresh MainActivity. The prompt is the view of the AlertFragment
 * in relativeMain: its first child holds the message and its text children are the buttons.
 * Declining to give feedback stores status 0, and agreeing to review stores status 2.
 */
package com.zallemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zallemex.android.activities.AlertFragment;
import com.zallemex.android.activities.FeedbackActivity;
import com.zallemex.android.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FeedbackBuilderTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        BackendProcess.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("4.2.0_clear_cache", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the web page does: androidApp.showUserReview(type). */
    private void showUserReview(String reviewType) throws Exception {
        // The bridge is reached as a plain Object, so its method is looked up by reflection and
        // made accessible. Idling the main looper afterwards runs any work the call posted, such
        // as showing the prompt.
        Object bridge = shadowOf((android.webkit.WebView) main.findViewById(R.id.webViewScreen)).getJavascriptInterface("androidApp");
        Method showUserReview = bridge.getClass().getDeclaredMethod("showUserReview", String.class);
        showUserReview.setAccessible(true);
        showUserReview.invoke(bridge, reviewType);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup prompt() {
        return (ViewGroup) ((AlertFragment) main.getFragmentManager().findFragmentById(R.id.relativeMain)).getView();
    }

    private void tap(String label) {
        // Calls prompt() again on each pass, so it always reads the fragment now in relativeMain.
        // The label must match exactly, and the first match wins.
        for (int i = 0; i < prompt().getChildCount(); i++) {
            View child = prompt().getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                child.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " on the prompt");
    }

    private String message() {
        return ((TextView) prompt().getChildAt(0)).getText().toString();
    }

    @Test
    public void notReallyThenNoThanksSendsStatus0() throws Exception {
        showUserReview("walmart");
        assertEquals("Are you enjoying Drivelink?", message());

        tap("NOT REALLY");
        assertEquals("Would you mind giving us feedback?", message());
        tap("No Thanks");

        // awaitStored polls the backend, which gives the status request sent in the background
        // time to arrive.
        BackendProcess.awaitStored("{\"status\":\"0\",\"review_type\":\"walmart\"}");
    }

    @Test
    public void absolutelyThenSureOpensTheReviewPageAndSendsStatus2() throws Exception {
        showUserReview("amazon");
        tap("ABSOLUTELY!");
        assertEquals("Will you review us on Amazon?", message());
        tap("Sure!");

        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertTrue(review.getDataString().startsWith("https://www.amazon.com/review/create-review/"));
        BackendProcess.awaitStored("{\"status\":\"2\",\"review_type\":\"amazon\"}");
    }

    @Test
    public void aReviewTypeWithoutAReviewPageStillSendsStatus2() throws Exception {
        // The phone throws when no app can open a link, as a real one does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Status 2 must still reach the backend, so sending the status cannot depend on the link
        // opening.
        showUserReview("store");
        tap("ABSOLUTELY!");
        tap("Sure!");

        BackendProcess.awaitStored("{\"status\":\"2\",\"review_type\":\"store\"}");
    }

    @Test
    public void sureOnTheFeedbackPromptOpensTheFeedbackScreen() throws Exception {
        showUserReview("online");
        tap("NOT REALLY");
        tap("Sure!");

        // Agreeing to give feedback opens FeedbackActivity with the review type as the reviewType
        // extra, which that screen later sends with its status.
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("online", feedback.getStringExtra("reviewType"));
    }
}
