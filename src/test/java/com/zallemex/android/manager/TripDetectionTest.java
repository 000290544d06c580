/*
 * Covers the recognition manager that asks Play services for in-vehicle enter and exit
 * transitions, and the receiver that turns them into starting and stopping ForegroundService.
 * listen stubs the static ActivityRecognition client, saves a device MAC, starts listening and
 * captures the PendingIntent the manager registered. deliver sends that intent with a serialized
 * ActivityTransitionResult, as Play services would. A running service starts a BLE scan after 5 s
 * of scheduler time, and destroying it ends the scan. The static mock opens with each test
 * instance and is closed in tearDown.
 */
package com.zallemex.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER;
import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT;
import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.ON_FOOT;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.pixplicity.easyprefs.library.Prefs;
import com.zallemex.android.App;
import com.zallemex.android.R;
import com.zallemex.android.activities.LoginActivity;
import com.zallemex.android.broadcastreceivers.ActivityTransitionBroadcastReceiver;
import com.zallemex.android.service.ForegroundService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Activity recognition is the phone's Play services: a static mock stands in for it. */
@RunWith(RobolectricTestRunner.class)
public class TripDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ActivityRecognitionClient client = mock(ActivityRecognitionClient.class);
    /**
     * Opened as a field initializer, so one static mock per test instance; tearDown closes it.
     */
    private final MockedStatic<ActivityRecognition> recognition = mockStatic(ActivityRecognition.class);

    private PendingIntent listen(Task<Void> answer) {
        // Every getClient call returns the one client mock, so verify on it sees every request the
        // manager makes.
        recognition.when(() -> ActivityRecognition.getClient(any(Context.class))).thenReturn(client);
        when(client.requestActivityTransitionUpdates(any(), any())).thenReturn(answer);
        // A saved dongle MAC is needed: starting without one never asks for a client.
        Prefs.putString("zallemex_mac", "00:11:22:33:44:55");
        App.getComponent().getRecognitionManager().startListenMoveUpdates();
        idle();
        // Captures the PendingIntent the manager handed to the client; deliver fires this intent
        // later.
        var target = ArgumentCaptor.forClass(PendingIntent.class);
        verify(client).requestActivityTransitionUpdates(any(), target.capture());
        return target.getValue();
    }

    /** Fires the PendingIntent the way Play services does, with the result in its extra. */
    private void deliver(PendingIntent target, int activity, int transition, long nanos) throws Exception {
        Intent fillIn = new Intent();
        // The result goes under the extra key from which the library's ActivityTransitionResult
        // extraction reads it back.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(activity, transition, nanos))),
                fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        // Sending with a fill-in intent merges the extra into the saved broadcast intent before
        // delivery.
        target.send(app, 0, fillIn);
        idle();
    }

    private static void idle() {
        // Runs broadcast receivers and anything else queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        recognition.close();
        RxJavaPlugins.reset();
    }

    @Test
    public void vehicleEnterStartsTheTripServiceAndExitStopsIt() throws Exception {
        // The scheduler is installed only in this test, where the 5 s scan delay is checked.
        TestScheduler time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        PendingIntent target = listen(Tasks.forResult(null));
        var request = ArgumentCaptor.forClass(ActivityTransitionRequest.class);
        verify(client).requestActivityTransitionUpdates(request.capture(), any());
        // The request must be exactly these two IN_VEHICLE transitions, enter then exit.
        assertEquals(new ActivityTransitionRequest(Arrays.asList(
                new ActivityTransition.Builder().setActivityType(IN_VEHICLE).setActivityTransition(ACTIVITY_TRANSITION_ENTER).build(),
                new ActivityTransition.Builder().setActivityType(IN_VEHICLE).setActivityTransition(ACTIVITY_TRANSITION_EXIT).build())),
                request.getValue());
        // The broadcast is addressed explicitly to the receiver class with its action.
        Intent broadcast = shadowOf(target).getSavedIntent();
        assertEquals(ActivityTransitionBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(ActivityTransitionBroadcastReceiver.INTENT_ACTION, broadcast.getAction());

        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_ENTER, 100L);
        // The receiver only asks for the service to start; the test then builds the service from
        // that intent to run it.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        var service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        assertEquals(13524, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("zallemex_service_channel", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("zallemex_service_channel"));
        assertEquals(R.mipmap.zallemex_icon, notification.getSmallIcon().getResId());
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After 5 s of scheduler time the service's scan is running.
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_EXIT, 200L);
        // The exit only requests the stop; destroy is then called so the test can check that the
        // scan ends.
        assertEquals(ForegroundService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void repeatedRequestsAndTransitionsActOnceAndOtherActivitiesAreIgnored() throws Exception {
        // No MAC is saved yet, so starting does not even ask for a client.
        App.getComponent().getRecognitionManager().startListenMoveUpdates();
        recognition.verify(() -> ActivityRecognition.getClient(any(Context.class)), never());

        PendingIntent target = listen(Tasks.forResult(null));
        // A second start while already listening sends no new request.
        App.getComponent().getRecognitionManager().startListenMoveUpdates();
        verify(client, times(1)).requestActivityTransitionUpdates(any(), any());

        // Only IN_VEHICLE transitions act, so an ON_FOOT enter starts nothing.
        deliver(target, ON_FOOT, ACTIVITY_TRANSITION_ENTER, 50L);
        assertNull(shadowApp.peekNextStartedService());
        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_ENTER, 100L);
        // A repeated enter adds no second start: exactly one started service is queued, and none
        // after it.
        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_ENTER, 100L);
        assertNotNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.peekNextStartedService());
        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_EXIT, 200L);
        // Likewise a repeated exit records only one stop.
        deliver(target, IN_VEHICLE, ACTIVITY_TRANSITION_EXIT, 200L);
        assertNotNull(shadowApp.getNextStoppedService());
        // getNextStoppedService consumes the queue, so a second call returns null when only one
        // stop was made.
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void bootAndPackageReplacedBroadcastsStartListeningAgain() {
        // A request Play services has not answered yet leaves the manager free to ask again.
        listen(new TaskCompletionSource<Void>().getTask());
        // A boot broadcast makes the manager request updates again, the second request in all.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        verify(client, times(2)).requestActivityTransitionUpdates(any(), any());
        // A package-replaced broadcast does the same, bringing the count to three.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        verify(client, times(3)).requestActivityTransitionUpdates(any(), any());
    }
}
