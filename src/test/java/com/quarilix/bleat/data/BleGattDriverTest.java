/*
 * Runs BleGattDriver under Robolectric against a SensorNode that serves the GATT connection and
 * answers each request written to it. Each test queues RPC packets and control packets, then
 * starts the session through transmit, which gathers every report into the shared lists. It then
 * checks the node's state, decodes the payloads with the matching RPC classes, and checks that the
 * shadow BluetoothGatt ends up closed. The lists are copy-on-write because the driver reports from
 * another thread while the test thread polls their size.
 */
package com.quarilix.bleat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import com.alvevo.rpc.CRCCCITT;
import com.alvevo.rpc.FlashCrcRPC;
import com.alvevo.rpc.LedRPC;
import com.alvevo.rpc.RPC;
import com.alvevo.rpc.UptimeRPC;
import com.alvevo.rpc.Upload;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sensornode.SensorNode;

@RunWith(RobolectricTestRunner.class)
public class BleGattDriverTest {
    /**
     * One entry per report, in arrival order, matched by index with payloads.
     */
    private final List<BleGattDriver.ResponseType> types = new CopyOnWriteArrayList<>();
    private final List<byte[]> payloads = new CopyOnWriteArrayList<>();

    private BleGattDriver driver(SensorNode node) {
        // An RSSI of -60 and a timestamp of 0 are arbitrary, and no scan record is given.
        return new BleGattDriver(RuntimeEnvironment.getApplication(), new ScanResult(node.device, null, -60, 0L));
    }

    /** Starts the session and waits until the driver has reported count times. */
    private void transmit(BleGattDriver driver, int count, long timeoutMs) throws InterruptedException {
        // The payload is added before the type, so once types reaches count, payloads already
        // holds the matching entry for each report.
        driver.startTransmit((type, payload) -> {
            payloads.add(payload);
            types.add(type);
        });
        // Polls every 20 ms; the assertion fails on timeout, and also if more than count reports
        // have arrived by the time of the check.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (types.size() < count && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(count, types.size());
    }

    @Test
    public void nodeAnswersLedThenUptime() throws Exception {
        SensorNode node = new SensorNode("D8:97:90:12:34:56");
        node.serve();
        BleGattDriver driver = driver(node);
        LedRPC led = new LedRPC(node.uuid, (byte) 0x05);
        UptimeRPC uptime = new UptimeRPC(node.uuid);
        driver.addCsiroPacketToQueue((byte) RPC.TYPE, led.toRawPayload(), true);
        driver.addCsiroPacketToQueue((byte) RPC.TYPE, uptime.toRawPayload(), true);
        driver.addReadNackCsiroPacket();
        driver.addReadAckCsiroPacket();
        transmit(driver, 2, 10000);

        // The 0x05 mask sent in the LedRPC reached the node's state.
        assertEquals(0x05, node.ledMask);
        assertEquals(Arrays.asList(BleGattDriver.ResponseType.DATA_OUT_RPC_RESPONSE,
                BleGattDriver.ResponseType.DATA_OUT_RPC_RESPONSE), types);
        // SensorNode echoes the request's command byte first, and 0x08 is its LED command.
        assertEquals(8, payloads.get(0)[0]);
        assertTrue(uptime.processRpcResponse(node.uuid, payloads.get(1)));
        assertEquals(RPC.ResponseStatus.SUCCESS, uptime.getResponseStatus());
        // SensorNode reports milliseconds since it was built, so this needs at least 1 ms to pass
        // before the request.
        assertTrue(uptime.getResponseUpTime() > 0);

        // The queue is empty: the driver disconnects and closes the connection
        awaitClosed(node);
    }

    private static void awaitClosed(SensorNode node) throws InterruptedException {
        // Only one connection is opened to this device here, so index 0 is the driver's.
        BluetoothGatt gatt = shadowOf(node.device).getBluetoothGatts().get(0);
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(gatt).isClosed() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void answersToARequestWrittenAgainAreTakenOnce() throws Exception {
        // The node answers each write, and the driver writes a request again after 60 ms, before
        // it moves on: the first request is answered more than once
        SensorNode node = new SensorNode("D8:97:90:12:34:5A");
        node.serve();
        BleGattDriver driver = new BleGattDriver(RuntimeEnvironment.getApplication(), new ScanResult(node.device, null, -60, 0L), 60);
        driver.addCsiroPacketToQueue((byte) RPC.TYPE, new LedRPC(node.uuid, (byte) 0x01).toRawPayload(), true);
        UptimeRPC uptime = new UptimeRPC(node.uuid);
        driver.addCsiroPacketToQueue((byte) RPC.TYPE, uptime.toRawPayload(), true);
        driver.addReadNackCsiroPacket();
        transmit(driver, 2, 10000);
        awaitClosed(node);

        // The repeated answers to the LED request give one report in total, and the uptime answer
        // still comes second.
        assertEquals(2, payloads.size());
        assertTrue(uptime.processRpcResponse(node.uuid, payloads.get(1)));
    }

    @Test
    public void linkLostMidSessionIsClosed() throws Exception {
        SensorNode node = new SensorNode("D8:97:90:12:34:5B");
        node.serve();
        BleGattDriver driver = driver(node);
        // Five requests keep the session open after the first answer, so the link is lost
        // mid-session.
        for (int i = 0; i < 5; i++) driver.addCsiroPacketToQueue((byte) RPC.TYPE, new UptimeRPC(node.uuid).toRawPayload(), true);
        driver.addReadNackCsiroPacket();
        transmit(driver, 1, 10000);

        // The link times out (status 8): the connection is gone, and the stack says so
        BluetoothGatt gatt = shadowOf(node.device).getBluetoothGatts().get(0);
        // Sets the shadow's private flag so the connection state the driver can see agrees with
        // the callback below.
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        // This goes through the callback SensorNode installed, which forwards it to the driver.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        // Checked at once, without waiting, so the close must happen within the callback.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void firmwareUpload() throws Exception {
        // Three full 128-byte pages plus 40 bytes makes 424 bytes, filled with i*7 truncated to a
        // byte.
        byte[] program = new byte[3 * 128 + 40];
        for (int i = 0; i < program.length; i++) program[i] = (byte) (i * 7);
        // The second page, bytes 128 to 255, is all 0xFF.
        Arrays.fill(program, 128, 256, (byte) 0xFF);
        SensorNode node = new SensorNode("D8:97:90:12:34:57");
        node.serve();
        BleGattDriver driver = driver(node);
        // The cast below expects the last RPC of this list to be a FlashCrcRPC.
        List<RPC> rpcs = new Upload().start(node.uuid, program, 0, Upload.CHUNK_TYPE.PAGE_WRITE, null);
        for (RPC rpc : rpcs) driver.addCsiroPacketToQueue((byte) RPC.TYPE, rpc.toRawPayload(), true);
        driver.addReadNackCsiroPacket();
        transmit(driver, rpcs.size(), 20000);

        FlashCrcRPC crc = (FlashCrcRPC) rpcs.get(rpcs.size() - 1);
        assertTrue(crc.processRpcResponse(node.uuid, payloads.get(rpcs.size() - 1)));
        // The same little-endian CRC-CCITT computed here over the whole program must match the one
        // the node computed over its flash.
        assertEquals(new CRCCCITT(null, CRCCCITT.Endian.LITTLE_ENDIAN).calculate(program), crc.getResponseCrc());
    }

    @Test
    public void doneWhenTheDeviceNeverConnects() throws Exception {
        // serve is never called, so nothing brings the connection up.
        SensorNode absent = new SensorNode("D8:97:90:12:34:58");
        BleGattDriver driver = driver(absent);
        // UUID 1L is arbitrary because no answer is expected.
        driver.addCsiroPacketToQueue((byte) RPC.TYPE, new UptimeRPC(1L).toRawPayload(), true);
        driver.addReadNackCsiroPacket();
        transmit(driver, 1, 20000);
        assertEquals(BleGattDriver.ResponseType.DONE, types.get(0));
        // The one report is DONE with a null payload.
        assertNull(payloads.get(0));
        // Every attempt is closed, the last one too
        for (BluetoothGatt gatt : shadowOf(absent.device).getBluetoothGatts()) assertTrue(shadowOf(gatt).isClosed());
    }
}
