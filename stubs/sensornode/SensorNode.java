/*
 * Stand-in for the sensor node on the far side of the radio: a device, not rebuilt. It lets the
 * library's Android classes run against something under Robolectric. It advertises messages,
 * encoded with the project's PacpParserEncoder, into the scans running on a BluetoothLeScanner,
 * and it serves a BleGattDriver's connection: it offers the payloads service, reads each request
 * written to data-in with the project's PacpParserDecoder, carries it out on its own state (LED
 * mask, uptime, an in-memory flash, NVM keys, flash-to-ROM) and answers [command, sequence,
 * status, data] on data-out-nacked as an encrypted GATT packet of type RPC.RESPONSE_TYPE.
 */
package sensornode;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.alvevo.parser.PacpParserDecoder;
import com.alvevo.parser.PacpParserDecoderGattResponse;
import com.alvevo.parser.PacpParserEncoder;
import com.alvevo.parser.UUID;
import com.alvevo.rpc.CRCCCITT;
import com.alvevo.rpc.RPC;
import com.quarilix.bleat.data.BleGattDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SensorNode {
    private static final byte STATUS_ERROR = (byte) 0xFF;
    private static final byte STATUS_NO_SUCH_COMMAND = (byte) 0xFD;

    public final BluetoothDevice device;
    public final long uuid;
    private final long startedAt = System.currentTimeMillis();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    public volatile byte ledMask;
    /** Flash as it comes from the factory: not erased. */
    public final byte[] flash = new byte[1 << 20];
    public final Map<Integer, byte[]> nvm = new ConcurrentHashMap<>();
    public volatile int romImagePage = -1;

    public SensorNode(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        uuid = new UUID(address).getValue();
    }

    /** Hands each packet of the message, as a scan result whose device name is the packet, to every scan running on scanner. */
    public void advertise(BluetoothLeScanner scanner, int type, byte[] message, boolean encrypted) {
        PacpParserEncoder.advertiseCSIROPacket(new UUID(uuid), type, message, false, encrypted, packet -> {
            // Advertising data: length, 0x09 (complete local name), the name
            byte[] advertisingData = new byte[packet.length + 2];
            advertisingData[0] = (byte) (packet.length + 1);
            advertisingData[1] = 0x09;
            System.arraycopy(packet, 0, advertisingData, 2, packet.length);
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ClassParameter.from(byte[].class, advertisingData));
            ScanResult result = new ScanResult(device, record, -60, 0L);
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }

    /** Waits, on its own thread, for the driver to connect, then offers its service and brings the connection up. */
    public void serve() {
        new Thread(() -> {
            BluetoothGatt gatt = null;
            while (gatt == null) {
                try {
                    for (BluetoothGatt candidate : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
                        if (!shadowOf(candidate).isClosed()) gatt = candidate;
                    }
                    Thread.sleep(10);
                } catch (RuntimeException | InterruptedException stillConnecting) {
                }
            }
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(payloadsService());
            BluetoothGattCallback driver = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    driver.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    driver.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    driver.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                    byte[] packet = ch.getValue().clone();
                    radio.execute(() -> answer(gatt, driver, packet));
                }
            });
            shadow.notifyConnection(device.getAddress());
        }).start();
    }

    private static java.util.UUID uuidOf(String uuid) {
        return java.util.UUID.fromString(uuid);
    }

    private static BluetoothGattService payloadsService() {
        BluetoothGattService service = new BluetoothGattService(uuidOf(BleGattDriver.CSIRO_PAYLOADS_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuidOf(BleGattDriver.DATA_IN_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (String dataOut : new String[] {BleGattDriver.DATA_OUT_ACKED_CHARACTERISTIC_UUID,
                BleGattDriver.DATA_OUT_NACKED_CHARACTERISTIC_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuidOf(dataOut),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuidOf("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private void answer(BluetoothGatt gatt, BluetoothGattCallback driver, byte[] packet) {
        new PacpParserDecoder((PacpParserDecoderGattResponse) (request, encrypted, productionKey, keyId) -> {
            BluetoothGattCharacteristic nacked = gatt.getService(uuidOf(BleGattDriver.CSIRO_PAYLOADS_SERVICE_UUID))
                    .getCharacteristic(uuidOf(BleGattDriver.DATA_OUT_NACKED_CHARACTERISTIC_UUID));
            nacked.setValue(PacpParserEncoder.constructCSIROGattPacket((byte) RPC.RESPONSE_TYPE, carryOut(request), false, true));
            driver.onCharacteristicChanged(gatt, nacked);
        }).deconstructCSIROGattPacket(packet);
    }

    /** Carries out [command, sequence, parameters...] and gives [command, sequence, status, data...]. */
    private byte[] carryOut(byte[] request) {
        ByteBuffer parameters = ByteBuffer.wrap(request, 2, request.length - 2).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byte status = 0;
        try {
            switch (request[0]) {
                case 0x08: // LED
                    ledMask = request[2];
                    break;
                case 29: // uptime, in milliseconds
                    data.putInt((int) (System.currentTimeMillis() - startedAt));
                    break;
                case 0x02: { // erase pageCount 128-byte pages from pageOffset (256-byte units)
                    int start = parameters.getInt() * 256;
                    Arrays.fill(flash, start, start + parameters.getInt() * 128, (byte) 0xFF);
                    break;
                }
                case 0x07: case 0x06: case 39: { // write sequential: address, length, buffer
                    int address = parameters.getInt();
                    parameters.get(flash, address, parameters.get() & 0xFF);
                    break;
                }
                case 0x01: { // CRC over address, byte count
                    int address = parameters.getInt();
                    byte[] range = Arrays.copyOfRange(flash, address, address + parameters.getInt());
                    data.putShort((short) new CRCCCITT(null, CRCCCITT.Endian.LITTLE_ENDIAN).calculate(range));
                    break;
                }
                case 0x04: // flash to ROM: page, then 0xBEAD
                    if ((parameters.getShort(3) & 0xFFFF) != 0xBEAD) status = STATUS_ERROR;
                    else romImagePage = request[2] & 0xFF;
                    break;
                case 0x25: // NVM: key, data
                    nvm.put((int) request[2], Arrays.copyOfRange(request, 3, request.length));
                    break;
                case 0x26: // NVM: key, data length, total length, data
                    nvm.put((int) request[2], Arrays.copyOfRange(request, 5, 5 + (request[3] & 0xFF)));
                    break;
                default:
                    status = STATUS_NO_SUCH_COMMAND;
            }
        } catch (RuntimeException outOfRange) {
            status = STATUS_ERROR;
        }
        byte[] response = new byte[3 + data.position()];
        response[0] = request[0];
        response[1] = request[1];
        response[2] = status;
        System.arraycopy(data.array(), 0, response, 3, data.position());
        return response;
    }
}
