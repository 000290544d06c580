/*
 * Builds the messaging service under Robolectric with the backend process running, feeds it
 * RemoteMessages built from data maps, and reads what the notification manager shows. A message
 * with a push id is reported to the backend and shown with its title and no custom expanded view.
 * A message with an image URL gets the big_text_and_picture expanded layout, and an empty data map
 * shows nothing.
 */
package com.zallemex.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.zallemex.android.BackendProcess;
import com.zallemex.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ABFirebaseMessagingServiceTest {

    private ABFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        BackendProcess.start();
        // create() runs onCreate, so the service is ready before onMessageReceived is called
        // directly.
        service = Robolectric.buildService(ABFirebaseMessagingService.class).create().get();
    }

    private List<Notification> receive(Map<String, String> data) {
        // The message carries only data, with no notification payload, so everything shown is
        // built from the map.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        // Returns every notification the manager holds, including any posted earlier in the same
        // test.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageIsReportedAndShown() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Oil change due");
        data.put("body", "Book a service this week");
        data.put("push_notification_id", "77");

        List<Notification> shown = receive(data);

        // Waits until the backend has stored a body holding just this push id.
        BackendProcess.awaitStored("{\"push_notification_id\":\"77\"}");
        assertEquals(1, shown.size());
        assertEquals("Oil change due", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Without an image URL no custom expanded view is set.
        assertNull(shown.get(0).bigContentView);
    }

    @Test
    public void imageUrlUsesThePictureLayout() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New feature");
        data.put("image_url", "https://app.vendor.example/images/feature.png");

        List<Notification> shown = receive(data);

        // The expanded view uses the picture layout whenever image_url is present.
        assertEquals(R.layout.big_text_and_picture, shown.get(0).bigContentView.getLayoutId());
    }

    @Test
    public void messageWithoutDataShowsNothing() {
        assertTrue(receive(new HashMap<>()).isEmpty());
    }
}
