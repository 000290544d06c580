/*
 * Checks under Robolectric that application start-up leaves a component bound to the application
 * context, a component that returns the same scanner on every call, and an event bus that delivers
 * what is sent.
 */
package com.zallemex.android;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.rxjava3.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateBuildsTheComponentAndTheBus() {
        // Robolectric has run App.onCreate, as the phone does when the process starts.
        assertSame(RuntimeEnvironment.getApplication(), App.getComponent().getContext());
        assertSame(App.getComponent().getBluetoothScanner(), App.getComponent().getBluetoothScanner());

        // Subscribes before sending, so the event reaches this observer as a current subscriber.
        TestObserver<Object> received = App.bus().toObservable().test();
        App.bus().send("event");
        received.assertValue("event");
    }
}
