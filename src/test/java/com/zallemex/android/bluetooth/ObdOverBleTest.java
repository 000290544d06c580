/*
 * Drives the app's BLE OBD path end to end under Robolectric. A simulated dongle advertises, the
 * page's JavaScript bridge asks to connect, and the tests check the saved MAC, the uploads the
 * backend holds, and the promise answers the bridge evaluates. All RxJava computation timers run
 * on one TestScheduler, so app delays pass only through clock.advanceTimeBy, and main-looper work
 * runs only when idled. A static mock of LocationServices hands out a fused client that records
 * each callback, which lets locate push a fix. setUp builds MainActivity and finds its web view;
 * tearDown closes the static mock and resets the RxJava hooks.
 */
package com.zallemex.android.bluetooth;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pixplicity.easyprefs.library.Prefs;
import com.zallemex.android.App;
import com.zallemex.android.BackendProcess;
import com.zallemex.android.R;
import com.zallemex.android.activities.MainActivity;
import com.zallemex.android.bus.Events;
import com.zallemex.android.service.ForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dongle.ObdDongle;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import phone.Phone;

/** The dongle found, read and uploaded over BLE, and the web page's bridge to it. */
@RunWith(RobolectricTestRunner.class)
public class ObdOverBleTest {

    /**
     * Installed as RxJava's computation scheduler in setUp, so the second counts in the tests are
     * exact virtual time rather than wall time.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Every LocationCallback the app registers with the mocked fused client, in order; locate
     * feeds only the most recent one.
     */
    private final List<LocationCallback> locationCallbacks = new ArrayList<>();
    /**
     * Vehicle state the simulated dongle answers from. setUp fills it, and tests change fields
     * such as ignition or troubleCodes to alter later replies.
     */
    private final ObdDongle.Vehicle car = new ObdDongle.Vehicle();
    /**
     * Opened in setUp and closed in tearDown; Mockito refuses a second static mock of the same
     * class on a thread while one is still open.
     */
    private MockedStatic<LocationServices> locationServices;
    /**
     * The activity's web view; its shadow exposes the registered JavaScript interface and the last
     * script evaluated.
     */
    private WebView page;

    @Before
    public void setUp() throws Exception {
        // Timers the app creates on the computation scheduler from here on use the test clock
        // instead of real threads.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        BackendProcess.start();
        Phone.boot();
        // Play services on the phone feed the fused location client; here the test does.
        FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class);
        // The answer keeps argument 1, the LocationCallback, so the test can later call it with a
        // fix.
        when(fused.requestLocationUpdates(any(LocationRequest.class), any(LocationCallback.class), any(Looper.class)))
                .thenAnswer(call -> {
                    locationCallbacks.add(call.getArgument(1));
                    return null;
                });
        // From here on, any call to getFusedLocationProviderClient returns the fused mock above
        // instead of reaching Play services.
        locationServices = mockStatic(LocationServices.class);
        locationServices.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);

        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass and no prompt is needed before
        // scanning or location updates.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
                ACTIVITY_RECOGNITION, ACCESS_BACKGROUND_LOCATION);
        // The package is reported as exempt from battery optimizations on the shadow power
        // manager.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The adapter starts enabled; tests that need it off switch it off themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() runs the activity through create, start and resume, so the web view and its
        // androidApp interface exist before bridge is called.
        page = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webViewScreen);

        // These readings are what the dongle reports; the tests compare some of them against the
        // uploads, for example the VIN.
        car.rpm = 1726;
        car.speedKmh = 100;
        car.batteryVolts = 12.345;
        car.fuelPercent = 50.2;
        car.odometerKm = 10000;
        car.vin = "1D4GP00R55B123456";
        // troubleCodes starts with P0133, so tests that add C0300 expect "P0133,C0300" in that
        // order.
        car.troubleCodes.add("P0133");
    }

    @After
    public void tearDown() {
        // Deregisters the static mock from this thread so the next test can open it again.
        locationServices.close();
        // Removes the computation scheduler handler so later tests get real schedulers unless they
        // install their own.
        RxJavaPlugins.reset();
    }

    @Test
    public void connectBluetoothFindsTheDongleUploadsItsReadingsAndScansAgainAfterADisconnect() throws Exception {
        ObdDongle dongle = new ObdDongle("00:1D:A5:00:00:01", car);
        // connect returns just before the first round of data commands, so a fix delivered now is
        // there for the first upload.
        connect(dongle);
        // locate needs at least one registered callback; by this point the app has registered one.
        locate(45.52, -122.68);
        // The connected dongle's MAC is saved under this key; other tests seed the same key to
        // make the scanner look for a given device.
        assertEquals("00:1D:A5:00:00:01", Prefs.getString("zallemex_mac", ""));
        // The extra 18 s cover the first round of data commands, after which exactly one upload
        // exists.
        clock.advanceTimeBy(18, SECONDS);

        JSONObject upload = uploads("00:1D:A5:00:00:01", 1).get(0);
        // A delta of 0 means the coordinates must pass through unchanged.
        assertEquals(45.52, upload.getDouble("lt"), 0);
        assertEquals(-122.68, upload.getDouble("ln"), 0);
        // The VIN's reply spans four notifications, joined before decoding.
        assertEquals("1D4GP00R55B123456", upload.getString("vn"));

        // dropLink ends the link from the dongle's side; 5 s later the app has scanned again,
        // which is the scan delay from connect's doc.
        dongle.dropLink();
        clock.advanceTimeBy(5, SECONDS);
        List<BluetoothGatt> connections = shadowOf(dongle.device).getBluetoothGatts();
        // Two GATT objects on the device, the first closed and the second connected: the lost
        // connection is released and a new one is opened, not reused.
        assertEquals(2, connections.size());
        assertTrue(shadowOf(connections.get(0)).isClosed());
        assertTrue(shadowOf(connections.get(1)).isConnected());
    }

    @Test
    public void aLinkLostBeforeDiscoveryOrAStoppedServiceReleasesTheConnection() throws Exception {
        ObdDongle dongle = new ObdDongle("00:1D:A5:00:00:07", car);
        dongle.advertise();
        bridge("connectBluetooth", "c1");
        // 5 s is the scan delay, so the app is connected but has not yet discovered services,
        // which come 1 s after connecting.
        clock.advanceTimeBy(5, SECONDS);
        dongle.dropLink();
        // 5 s to scan again plus 1 s; the first GATT must be closed even though services were
        // never discovered, and a second GATT exists by now.
        clock.advanceTimeBy(5 + 1, SECONDS);
        List<BluetoothGatt> connections = shadowOf(dongle.device).getBluetoothGatts();
        assertTrue(shadowOf(connections.get(0)).isClosed());

        // A service built and destroyed on its own closes the connection opened by the rescan.
        Robolectric.buildService(ForegroundService.class).create().destroy();
        assertTrue(shadowOf(connections.get(1)).isClosed());
    }

    @Test
    public void aDongleWithoutTheWriteCharacteristicCountsAsDisconnected() throws Exception {
        // This device offers one primary service and no characteristics in it, so the write
        // characteristic is never found.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:00:00:06");
        // The interceptor runs when the app opens the GATT: it adds the service and reports the
        // connection at once.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        // Connects through the scanner directly, skipping the scan and its 5 s delay.
        App.getComponent().getBluetoothScanner().connectDevice(RuntimeEnvironment.getApplication(), device);
        // 1 s is the discovery delay; after it the app has seen that the service lacks the write
        // characteristic.
        clock.advanceTimeBy(1, SECONDS);

        // The bridge answers at once, exactly as with no dongle at all.
        assertEquals("resolvePromise('d1', '{\"success\":false,\"message\":\"could not fetch dtcs\",\"error\":\"Device not connected\"}', null)",
                bridge("fetchDtc", "d1"));
    }

    @Test
    public void aScanThatFindsNothingStopsTheForegroundServiceAfter15Minutes() {
        // Seeds a saved MAC that no dongle advertises, so the scan never finds anything.
        Prefs.putString("zallemex_mac", "00:1D:A5:00:00:05");
        App.getComponent().getBluetoothScanner().startLeScan();
        clock.advanceTimeBy(5, SECONDS);
        // A status request while the scan runs starts the 15 minutes again.
        App.getComponent().getBluetoothScanner().startLeScan();
        // The second start at t = 5 s restarts the 900 s limit, counted from when its scan begins
        // 5 s later (t = 10 s), so the stop is due at 910 s. Advancing 904 s reaches t = 909 s,
        // where nothing has stopped; without the restart the first scan, begun at t = 5 s, would
        // have stopped the service at 905 s.
        clock.advanceTimeBy(5 + 899, SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // One more second reaches t = 910 s, and the stop request for ForegroundService is
        // recorded.
        clock.advanceTimeBy(1, SECONDS);
        assertEquals(ForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aScanStartsAgainWhenBluetoothIsSwitchedBackOn() {
        Prefs.putString("zallemex_mac", "00:1D:A5:00:00:08");
        Application app = RuntimeEnvironment.getApplication();
        // The shadow scanner counts active scans, which tells a fresh scan from a duplicate one.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        App.getComponent().getBluetoothScanner().startLeScan();
        clock.advanceTimeBy(5, SECONDS);
        assertEquals(1, scanner.getActiveScans().size());

        // Switching Bluetooth off ends the phone's scans.
        new ArrayList<>(scanner.getActiveScans()).forEach(scan -> BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scan.scanCallback()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Each broadcast follows setting the adapter shadow to the state it announces, as the
        // system would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling runs the receivers on the main looper; after the ON broadcast a new scan is due
        // on the clock after the usual 5 s.
        shadowOf(Looper.getMainLooper()).idle();
        clock.advanceTimeBy(5, SECONDS);
        // Exactly one scan again: the scan is restarted and not duplicated.
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void uploadsEvent61ThenEvent41AndEvent62OnceTheIgnitionIsOff() throws Exception {
        // No location fix comes in: the packages go out all the same.
        connect(new ObdDongle("00:1D:A5:00:00:02", car));
        // The first upload is already the event 61 package, even though no fix has been delivered.
        clock.advanceTimeBy(18, SECONDS);
        uploads("00:1D:A5:00:00:02", 1);
        // 16 s later the next round of data commands produces the second upload.
        clock.advanceTimeBy(16, SECONDS);
        uploads("00:1D:A5:00:00:02", 2);
        // The ignition is read as off in the next round, whose upload ends with event 62 and an ig
        // of 0.
        car.ignition = false;
        clock.advanceTimeBy(16, SECONDS);

        List<JSONObject> uploads = uploads("00:1D:A5:00:00:02", 3);
        // Upload order is checked by comparing the three ev values as a list.
        assertEquals(List.of(61, 41, 62), List.of(uploads.get(0).getInt("ev"), uploads.get(1).getInt("ev"), uploads.get(2).getInt("ev")));
        assertEquals(0, uploads.get(2).getInt("ig"));
    }

    @Test
    public void theBridgeAnswersFromTheConnectedDongle() throws Exception {
        car.troubleCodes.add("C0300");
        connect(new ObdDongle("00:1D:A5:00:00:03", car));

        // The status answer is synchronous, so bridge's returned script already holds it.
        assertEquals("resolvePromise('s1', '{\"status\":\"connected\",\"identifier\":\"00:1D:A5:00:00:03\"}', null)",
                bridge("isBluetoothConnected", "s1"));
        // Connecting again while connected answers at once with success and the same identifier.
        assertEquals("resolvePromise('c2', '{\"success\":true,\"message\":\"connected\",\"identifier\":\"00:1D:A5:00:00:03\"}', null)",
                bridge("connectBluetooth", "c2"));
        // The trouble code answer needs the dongle's reply, so the test advances 1 s and reads the
        // evaluated script only afterwards.
        bridge("fetchDtc", "d1");
        clock.advanceTimeBy(1, SECONDS);
        assertEquals("resolvePromise('d1', '{\"success\":true,\"message\":\"successfully fetched dtcs\",\"data\":\"P0133,C0300\"}', null)",
                evaluated());
        bridge("resetDtc", "r1");
        clock.advanceTimeBy(1, SECONDS);
        assertEquals("resolvePromise('r1', '{\"success\":true,\"message\":\"successfully reset dtcs\"}', null)",
                evaluated());
    }

    @Test
    public void aTroubleCodeRequestDuringTheSetupWaitsForIt() throws Exception {
        car.troubleCodes.add("C0300");
        new ObdDongle("00:1D:A5:00:00:09", car).advertise();
        bridge("connectBluetooth", "c1");
        // 7 s is the 5 s scan delay plus discovery 1 s after connecting, so the setup commands,
        // sent every 1.3 s, are still going out.
        clock.advanceTimeBy(7, SECONDS);

        bridge("fetchDtc", "d1");
        // The request waits for the setup to end; within 10 s it has been sent and answered with
        // both codes.
        clock.advanceTimeBy(10, SECONDS);
        assertEquals("resolvePromise('d1', '{\"success\":true,\"message\":\"successfully fetched dtcs\",\"data\":\"P0133,C0300\"}', null)",
                evaluated());
    }

    @Test
    public void theBridgeAnswersWithoutADongle() throws Exception {
        // With no connection these answers are synchronous.
        assertEquals("resolvePromise('d1', '{\"success\":false,\"message\":\"could not fetch dtcs\",\"error\":\"Device not connected\"}', null)",
                bridge("fetchDtc", "d1"));
        assertEquals("resolvePromise('r1', '{\"success\":false,\"message\":\"could not reset dtcs\",\"error\":\"Device not connected\"}', null)",
                bridge("resetDtc", "r1"));
        // With no MAC saved, the status carries no identifier.
        assertEquals("resolvePromise('s1', '{\"status\":\"never connected\"}', null)", bridge("isBluetoothConnected", "s1"));

        Prefs.putString("zallemex_mac", "00:1D:A5:00:00:04");
        // With the adapter off and a MAC saved, the status says so at once and still carries the
        // MAC.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("resolvePromise('s2', '{\"status\":\"bluetooth not enabled\",\"identifier\":\"00:1D:A5:00:00:04\"}', null)",
                bridge("isBluetoothConnected", "s2"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on the status request scans, so no answer comes back at once; after 10 s
        // without the device advertising, it reports not in range.
        bridge("isBluetoothConnected", "s3");
        clock.advanceTimeBy(10, SECONDS);
        assertEquals("resolvePromise('s3', '{\"status\":\"device not in range\",\"identifier\":\"00:1D:A5:00:00:04\"}', null)",
                evaluated());

        // Error text is quoted for the page's script, whatever it holds.
        App.bus().send(new Events.ConnectDeviceEvent("c1", false, "can't reach C:\\dongle"));
        assertEquals("resolvePromise('c1', '{\"success\":false,\"message\":\"could not connect to device\",\"error\":\"can\\'t reach C:\\\\\\\\dongle\"}', null)",
                evaluated());
    }

    /**
     * The page connects the dongle in range: the scan starts after 5 s, services are discovered 1 s
     * after connecting, the setup commands go out every 1.3 s.
     * Returns before the first round of data commands (16 s after discovery).
     */
    private void connect(ObdDongle dongle) throws Exception {
        // The dongle must advertise before the request, since the scan that follows looks for it.
        dongle.advertise();
        bridge("connectBluetooth", "c1");
        clock.advanceTimeBy(16, SECONDS);
    }

    private void locate(double latitude, double longitude) {
        // The fix is built directly and reported as from the fused provider.
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An IndexOutOfBoundsException is thrown here if the app has registered no callback yet.
        locationCallbacks.get(locationCallbacks.size() - 1).onLocationResult(LocationResult.create(List.of(fix)));
    }

    /** Calls the page's bridge as the page's JavaScript does; returns the JavaScript evaluated last. */
    private String bridge(String method, String promiseId) throws Exception {
        // Looks up the object by the name the page's script uses.
        Object androidApp = shadowOf(page).getJavascriptInterface("androidApp");
        // getDeclaredMethod finds only a method declared on that class itself with one String
        // parameter; setAccessible allows the call even if it is not public.
        Method call = androidApp.getClass().getDeclaredMethod(method, String.class);
        call.setAccessible(true);
        // The promise id is the only argument; answers come back as resolvePromise(id, json,
        // null).
        call.invoke(androidApp, promiseId);
        return evaluated();
    }

    private String evaluated() {
        // Queued main-looper work runs first, so an answer posted there is in the web view before
        // it is read; otherwise an older script could be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** Waits for the backend to hold this many webhook uploads from the dongle; returns their bodies. */
    private List<JSONObject> uploads(String identifier, int count) throws Exception {
        // Reused across polls and cleared on each pass, so bodies from earlier passes are not
        // counted twice.
        List<JSONObject> bodies = new ArrayList<>();
        BackendProcess.await(() -> {
            try {
                bodies.clear();
                // Records without a body object, or whose body has another identifier, are
                // skipped, so uploads from other tests' dongles do not count.
                JSONArray stored = new JSONArray(BackendProcess.stored());
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject body = stored.getJSONObject(i).optJSONObject("body");
                    if (body != null && identifier.equals(body.optString("identifier"))) {
                        bodies.add(body);
                    }
                }
                // The wait ends once at least count bodies exist; the assertion below then fails
                // if there are more than expected.
                return bodies.size() >= count;
            } catch (Exception e) {
                // JSON parsing errors are rethrown unchecked so the condition fails loudly instead
                // of waiting on.
                throw new RuntimeException(e);
            }
        });
        assertEquals(count, bodies.size());
        return bodies;
    }
}
