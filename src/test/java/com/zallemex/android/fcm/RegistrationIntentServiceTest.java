/*
 * Runs RegistrationIntentService twice with FirebaseInstanceId statically mocked. The first
 * getToken call returns null and the second a token, and the test passes only if the log under the
 * tag RegIntentService holds a line with the second token.
 */
package com.zallemex.android.fcm;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void logsTheToken() {
        FirebaseInstanceId instanceId = mock(FirebaseInstanceId.class);
        // On the first start Firebase may have no token yet.
        when(instanceId.getToken()).thenReturn(null, "push-token-2");
        // try-with-resources closes the static mock once both runs are done.
        try (MockedStatic<FirebaseInstanceId> firebase = mockStatic(FirebaseInstanceId.class)) {
            firebase.when(FirebaseInstanceId::getInstance).thenReturn(instanceId);

            // Two separate service instances; onHandleIntent is called directly and runs
            // synchronously on the test thread.
            Robolectric.buildIntentService(RegistrationIntentService.class).get().onHandleIntent(new Intent());
            Robolectric.buildIntentService(RegistrationIntentService.class).get().onHandleIntent(new Intent());
        }

        assertTrue(ShadowLog.getLogsForTag("RegIntentService").stream()
                .anyMatch(log -> log.msg.equals("FCM Registration Token: push-token-2")));
    }
}
