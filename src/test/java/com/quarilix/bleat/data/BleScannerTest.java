/*
 * Runs BleScanner under Robolectric: SensorNode hands advertisements into the scan callbacks
 * registered on the shadow BluetoothLeScanner, and listeners added through BleScanner's static
 * methods record what they get as strings in received. Listener registration is static, so @After
 * removes every listener and stops any scan still running, to keep the tests independent. Other
 * tests cover start and stop with Bluetooth unsupported, and the recovery after a scan failure,
 * for which the main looper is advanced by hand.
 */
package com.quarilix.bleat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.quarilix.bleat.interfaces.data.RawDataListener;
import com.quarilix.bleat.interfaces.data.RawOtiListener;
import com.quarilix.bleat.interfaces.data.RawRpcRespListener;
import com.quarilix.bleat.interfaces.data.RawTdf3Listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import sensornode.SensorNode;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    /**
     * Each entry starts with the listener kind, in the order the calls arrive.
     */
    private final List<String> received = new ArrayList<>();
    private final RawTdf3Listener tdf3 = (uuid, payload, rssi) -> received.add("tdf3 " + uuid + " " + text(payload) + " " + rssi);
    private final RawOtiListener oti = (uuid, payload, rssi, scanResult) ->
            received.add("oti " + scanResult.getDevice().getAddress() + " " + text(payload));
    private final RawRpcRespListener rpc = (uuid, payload) -> received.add("rpc " + uuid + " " + text(payload));
    /**
     * Records only the packet type, so it shows every packet, including types that have no
     * listener of their own.
     */
    private final RawDataListener raw = (uuid, packetType, payload, rssi) -> received.add("raw " + packetType);
    private BleScanner scanner;

    private static String text(byte[] payload) {
        // Zero bytes are dropped so that any zero padding in a payload does not reach the compared
        // text.
        return new String(payload).replace("\0", "");
    }

    /** BleScanner keeps the first scanner it was given in a static field. */
    private static BluetoothLeScanner leScanner() {
        // Read by reflection, both to feed advertisements into it and to inspect the callbacks
        // registered on it.
        return ReflectionHelpers.getStaticField(BleScanner.class, "mBleScanner");
    }

    @After
    public void stop() {
        BleScanner.removeTdf3Listener(tdf3);
        BleScanner.removeOtiListener(oti);
        BleScanner.removeRpcRespListener(rpc);
        BleScanner.removeRawDataListener(raw);
        // scanner is null when the test has already stopped it.
        if (scanner != null) scanner.stopScanning();
    }

    @Test
    public void packetsHandedToTheirListeners() {
        SensorNode node = new SensorNode("D8:97:90:12:34:56");
        scanner = new BleScanner(RuntimeEnvironment.getApplication());
        scanner.startScanning();
        BleScanner.addTdf3Listener(tdf3);
        BleScanner.addOtiListener(oti);
        BleScanner.addRpcRespListener(rpc);
        BleScanner.addRawDataListener(raw);

        // Types 0, 1, 4 and 2 go to the tdf3, oti, rpc and no listener, with encryption both on
        // and off.
        node.advertise(leScanner(), 0, "temperature 21.5".getBytes(), true);
        node.advertise(leScanner(), 1, "location".getBytes(), false);
        node.advertise(leScanner(), 4, "uptime".getBytes(), true);
        node.advertise(leScanner(), 2, "no listener".getBytes(), false);
        // For each packet the raw entry comes before the typed one, and -60 is the RSSI that
        // SensorNode puts in its results.
        assertEquals(Arrays.asList("raw 0", "tdf3 D8:97:90:12:34:56 temperature 21.5 -60", "raw 1", "oti D8:97:90:12:34:56 location",
                "raw 4", "rpc D8:97:90:12:34:56 uptime", "raw 2"), received);

        received.clear();
        // Removal returns true for a listener that was registered.
        assertTrue(BleScanner.removeRawDataListener(raw));
        assertTrue(BleScanner.removeTdf3Listener(tdf3));
        node.advertise(leScanner(), 0, "temperature 21.6".getBytes(), true);
        node.advertise(leScanner(), 1, "location".getBytes(), false);
        assertEquals(Arrays.asList("oti D8:97:90:12:34:56 location"), received);

        scanner.stopScanning();
        scanner = null;
        // stopScanning unregisters the callback that startScanning registered.
        assertTrue(shadowOf(leScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void noScannerWithoutBluetooth() {
        // Clearing the static scanner means the new BleScanner must look it up again, with
        // Bluetooth unsupported; the test passes if no exception is thrown.
        ReflectionHelpers.setStaticField(BleScanner.class, "mBleScanner", null);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        scanner = new BleScanner(RuntimeEnvironment.getApplication());
        scanner.startScanning();
        scanner.stopScanning();
        scanner = null;
    }

    @Test
    public void scanFailurePowerCyclesBluetooth() throws Exception {
        scanner = new BleScanner(RuntimeEnvironment.getApplication());
        scanner.startScanning();
        // The single callback that startScanning registered.
        ScanCallback callback = shadowOf(leScanner()).getScanCallbacks().iterator().next();

        // No result within the second after the failure: Bluetooth goes off and on again, and the
        // scan that was lost is started again
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An array so that the lambda can write to it.
        boolean[] sawOff = {false};
        // Polls on its own thread for up to 5 s, because the adapter is off only between its
        // disable and enable.
        Thread watcher = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (!sawOff[0] && System.currentTimeMillis() < end) sawOff[0] = !adapter.isEnabled();
        });
        watcher.start();
        // Stopped first, so that finding the callback again at the end shows the scan was
        // restarted.
        leScanner().stopScan(callback);
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // Advances the main looper by 1.1 s, just past the one-second window.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        watcher.join();
        assertTrue(sawOff[0]);
        assertTrue(adapter.isEnabled());
        assertTrue(shadowOf(leScanner()).getScanCallbacks().contains(callback));

        // A result within the second: nothing is done
        leScanner().stopScan(callback);
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // A result, with a null device and record, arrives inside the window.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(null, null, 0, 0L));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The scan stopped above stays stopped: there was no restart.
        assertTrue(shadowOf(leScanner()).getScanCallbacks().isEmpty());
    }
}
