/*
 * Posts two notifications with ids 7 and 8, then calls onReceive with an intent whose
 * notificationId extra is 7. Only notification 7 is gone afterwards, so the receiver cancels the
 * id named in the extra and leaves every other notification in place.
 */
package com.zallemex.android.broadcastreceivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationDismissedReceiverTest {

    @Test
    public void cancelsTheNotificationItsIntentNames() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // One notification object is reused for both ids; only the id tells them apart.
        Notification notification = new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.star_on).build();
        manager.notify(7, notification);
        manager.notify(8, notification);

        // onReceive is called directly, so the test needs no broadcast or looper idling.
        new NotificationDismissedReceiver().onReceive(app,
                new Intent(app, NotificationDismissedReceiver.class).putExtra("notificationId", 7));

        assertNull(shadowOf(manager).getNotification(7));
        assertNotNull(shadowOf(manager).getNotification(8));
    }
}
