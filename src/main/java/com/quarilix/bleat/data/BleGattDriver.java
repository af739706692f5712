package com.quarilix.bleat.data;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alvevo.parser.PacpParserDecoder;
import com.alvevo.parser.PacpParserDecoderGattResponse;
import com.alvevo.parser.PacpParserEncoder;
import com.quarilix.bleat.interfaces.data.BleGattListener;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs one GATT session with one device. It connects, then after service discovery applies the
 * notification setups queued in descriptorQueue. Next it writes each writeQueue payload to the
 * data-in characteristic, one at a time, and waits for an RPC response on the data-out-nacked
 * characteristic before sending the next. It disconnects when the queue is empty or cancel() was
 * called. Both queues should be filled before startTransmit.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleGattDriver {
  /**
   * Of these, this class only reports DATA_OUT_RPC_RESPONSE (one per decoded response) and DONE
   * (when startTransmit's reconnect attempts give up).
   */
  public enum ResponseType {
    CHARACTERISTIC_READ,
    DATA_OUT_ACKED,
    DATA_OUT_RPC_RESPONSE,
    DONE
  }

  public static final String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

  public static final String CSIRO_PAYLOADS_SERVICE_UUID = "9ac90001-c517-0d61-0c95-0d5593949597";
  public static final String DATA_IN_CHARACTERISTIC_UUID = "9ac90002-c517-0d61-0c95-0d5593949597";
  public static final String DATA_OUT_ACKED_CHARACTERISTIC_UUID = "9ac90003-c517-0d61-0c95-0d5593949597";
  public static final String DATA_OUT_NACKED_CHARACTERISTIC_UUID = "9ac90004-c517-0d61-0c95-0d5593949597";
  public static final String DATA_OUT_DESCRIPTOR_UUID = "2902";

  /**
   * Pause before service discovery, each notification setup, each RPC write and the final
   * disconnect, so a request is not issued straight from the previous callback.
   */
  private static final int DELAY_MS = 100;

  /**
   * How long to wait for an RPC response before rewriting the same payload; the three-argument
   * constructor can override it.
   */
  private int RPC_RESPONSE_TIMEOUT_MS = 1000;
  /**
   * How long startTransmit waits for a connection-state callback before tearing the connection
   * down and reconnecting.
   */
  private int GATT_RESPONSE_TIMEOUT_MS = 2500;

  private Context context;
  private BluetoothDevice device;
  boolean connected = false;
  /**
   * Set on the first STATE_CONNECTED and cleared on disconnect, so a repeated connected callback
   * does not start service discovery twice.
   */
  boolean queueActive = false;  // poor mans mutex
  BluetoothGattService deviceInfoService = null;
  BluetoothGattService csiroPayloadsService = null;

  protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
      .fromString("00002902-0000-1000-8000-00805f9b34fb");


  Thread rpcThread;
  Thread gattThread;


  private enum Task {
    IDLE, CSIRO_CHRACTERISTIC_WRITE, CSIRO_CHARACTERISTIC_READ_NACK, CSIRO_CHARACTERISTIC_READ_ACK
  }

  class QueueItem {
    Task action = Task.IDLE;
    byte[] payload = null;
    /** The request before packing: command, then sequence. */
    byte[] request = null;
  }

  /**
   * The head of writeQueue stays queued until its response arrives (peek in sendNextRpc, pollFirst
   * on response), so every retry resends the same item.
   */
  private LinkedList<QueueItem> descriptorQueue = new LinkedList<>();
  private LinkedList<QueueItem> writeQueue = new LinkedList<>();

  int expectedRpcCount = 0;
  boolean cancelled = false;
  /** Set once notifications on the nack characteristic are on. */
  boolean nackNotifying = false;

  /************************* GATT Callbacks  *******************************/
  BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
      // While the bond state is BOND_BONDING this callback only logs; a later callback after
      // bonding finishes does the work.
      int bondstate = device.getBondState();

      // Take action depending on the bond state
      if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
        if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
          // Any successful state change answers the connection attempt, so the reconnect thread in
          // startTransmit is stopped. A link lost with an error status is torn down below too,
          // while a reconnect thread that is still trying carries on.
          if (status == BluetoothGatt.GATT_SUCCESS) killThread(gattThread);
          switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
              Log.e("Bleat", "STATE_DISCONNECTED");
              connected = false;
              // Stops the RPC retry thread so it does not keep writing to a gatt that is about to
              // be closed.
              killThread(rpcThread);
              queueActive = false;

              // After close this gatt cannot be reused; a new session needs a new connectGatt.
              gatt.close();
              break;
            case BluetoothProfile.STATE_CONNECTED:
              connected = true;

              if (!queueActive) {
                queueActive = true;

                Log.e("Bleat", "STATE_CONNECTED");
                try {
                  Thread.sleep(DELAY_MS);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                // Classic discovery is stopped before service discovery because an ongoing inquiry
                // competes with the connection for the radio.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.cancelDiscovery();

                gatt.discoverServices();
              } else {
                Log.e("Bleat", "STATE_CONNECTED BUT QUEUE ALREADY ACTIVE");
              }

              break;
          }
        } else {
          Log.e("Bleat", "Gatt state change reported an error (disconnecting): " + status);

          // On a non-success status the link is disconnected here rather than closed; closing
          // happens on STATE_DISCONNECTED.
          gatt.disconnect();
        }
      } else if (bondstate == BluetoothDevice.BOND_BONDING) {
        Log.i("Bleat", "waiting for bonding to complete");
      }

      Log.e("Bleat", "STATE_CHANGE " + newState);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        int status) {

      Log.e("Bleat", "onCharacteristicRead");

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.e("Bleat", "onDescriptorRead");
      gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.e("Bleat", "onDescriptorWrite");
      nackNotifying |= characteristicIsDataOutNack(descriptor.getCharacteristic());
      // The next queued setup is written now that this one has completed. Sending starts after the
      // last one, once the nack characteristic's notifications are on: without a queued READ_NACK
      // item no RPC is ever written.
      if (!descriptorQueue.isEmpty()) {
        onServicesDiscovered(gatt, status);
      } else if (nackNotifying) {
        Log.e("Bleat", "start sending!");
        sendNextRpc(gatt);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {

      byte[] data = ch.getValue();
      byte packetType = 0x00;
      // The packet type is the low three bits of the first byte, e.g. 0x0C & 0x07 = 4. Values of
      // one byte or shorter count as type 0 and are ignored.
      if (data.length > 1) {
        packetType = (byte) (data[0] & 0x07);
      }
      // 4 is the RPC response packet type
      if (packetType == 4) {
        if (characteristicIsDataOutNack(ch)) {
          PacpParserDecoderGattResponse resp = new PacpParserDecoderGattResponse() {
            @Override
            public void response(byte[] payload, boolean encrypted, boolean productionKey, byte keyId) {
              // Only the response to the head item (same command and sequence) removes it, so that
              // sendNextRpc moves on to the next one. A request written again is answered again,
              // and that second answer is dropped.
              QueueItem head = writeQueue.peek();
              int start = encrypted ? 0 : 1;
              if (head == null || payload.length < start + 2 || payload[start] != head.request[0]
                  || payload[start + 1] != head.request[1]) {
                return;
              }
              writeQueue.pollFirst();

              if (encrypted) {
                responseListener.response(ResponseType.DATA_OUT_RPC_RESPONSE, payload);
              } else /* mimic ack result */ {
                // Drops the leading byte so the listener gets the same layout as an encrypted
                // response, e.g. {0x01, 0x02, 0x03} becomes {0x02, 0x03}.
                byte[] ackPayload = new byte[payload.length - 1];
                System.arraycopy(payload, 1, ackPayload, 0, ackPayload.length);
                responseListener.response(ResponseType.DATA_OUT_RPC_RESPONSE, ackPayload);
              }

              Log.e("Bleat", "onCharacteristicChanged");

              // Each decoded response triggers the next write, so at most one RPC is outstanding.
              sendNextRpc(gatt);
            }
          };
          PacpParserDecoder pacpDecoder = new PacpParserDecoder(resp);
          pacpDecoder.deconstructCSIROGattPacket(data);
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.e("Bleat", "onServicesDiscovered");

      for (BluetoothGattService service : gatt.getServices()) {
        // UUID.toString() yields lowercase hex, so these constants must stay lowercase to match.
        if (service.getUuid().toString().equals(DEVICE_INFO_SERVICE_UUID)) {
          Log.e("Bleat", "DEVICE_INFO_SERVICE_UUID FOUND");
          deviceInfoService = service;
        } else if (service.getUuid().toString().equals(CSIRO_PAYLOADS_SERVICE_UUID)) {
          Log.e("Bleat", "CSIRO_PAYLOADS_SERVICE_UUID FOUND");
          csiroPayloadsService = service;
        }
      }

      // Without the payloads service there is nothing to set up or send: the session ends
      if (csiroPayloadsService == null) {
        gatt.disconnect();
        return;
      }

      QueueItem item;

      // Applies the queued setups in order, each after a pause, up to the first descriptor write;
      // onDescriptorWrite comes back here for the next one once that write has completed.
      item = descriptorQueue.pollFirst();

      while (item != null) {
        try {
          Thread.sleep(DELAY_MS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        BluetoothGattCharacteristic characteristic =
            csiroPayloadsService.getCharacteristic(UUID.fromString(DATA_OUT_ACKED_CHARACTERISTIC_UUID));
        BluetoothGattDescriptor descriptor;

        switch (item.action) {
          case IDLE:
            break;
          case CSIRO_CHRACTERISTIC_WRITE:
            break;
          case CSIRO_CHARACTERISTIC_READ_NACK:
            setCharacteristicReadNackDescriptor(gatt);
            return;
          case CSIRO_CHARACTERISTIC_READ_ACK:
            Log.e("Bleat", "CSIRO_CHARACTERISTIC_READ_ACK");
            gatt.setCharacteristicNotification(characteristic, true);
            descriptor =
                characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            // The ack characteristic is set up for indications, while the nack characteristic uses
            // notifications.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            return;
          default:

            break;
        }
        item = descriptorQueue.pollFirst();
      }
    }

    private void setCharacteristicReadNackDescriptor(BluetoothGatt gatt) {
      BluetoothGattCharacteristic characteristic =
          csiroPayloadsService.getCharacteristic(UUID.fromString(DATA_OUT_NACKED_CHARACTERISTIC_UUID));
      BluetoothGattDescriptor descriptor;
      Log.e("Bleat", "CSIRO_CHARACTERISTIC_READ_NACK");
      gatt.setCharacteristicNotification(characteristic, true);
      descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.writeDescriptor(descriptor);
    }

    private boolean characteristicIsDataOutNack(BluetoothGattCharacteristic characteristic) {
      BluetoothGattCharacteristic characteristicOutNack =
          csiroPayloadsService.getCharacteristic(UUID.fromString(DATA_OUT_NACKED_CHARACTERISTIC_UUID));
      return (characteristic.getUuid().toString())
          .equals(characteristicOutNack.getUuid().toString());
    }

    // Only interrupts. The retry loops check isInterrupted, and a pending Thread.sleep throws,
    // which ends them.
    private void killThread(Thread thread) {
      if (thread != null) {
        if (thread.isAlive()) {
          thread.interrupt();
        }
      }
    }

    private void sendNextRpc(final BluetoothGatt gatt) {
      // concurrency handling
      try {
        Thread.sleep(DELAY_MS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      Log.e("Bleat", "sendNextRpc");
      // Stops the previous retry thread so only one loop ever resends.
      killThread(rpcThread);

      if (writeQueue.size() != 0 && !cancelled) {
        final BluetoothGattCharacteristic dataInCh;
        dataInCh =
            csiroPayloadsService.getCharacteristic(UUID.fromString(DATA_IN_CHARACTERISTIC_UUID));

        QueueItem item = writeQueue.peek();

        Log.e("Bleat", "CSIRO_CHRACTERISTIC_WRITE");
        Log.e("Bleat", BleScanner.bytesToHex(item.payload));

        dataInCh.setValue(item.payload);
        gatt.writeCharacteristic(dataInCh);

        // wait for response and retry
        rpcThread = new Thread() {
          @Override
          public void run() {

            try {
              Thread.sleep(RPC_RESPONSE_TIMEOUT_MS);

              int retry = 0;
              while (!isInterrupted()) {
                if (retry > 3) {
                  gatt.disconnect();
                  return;
                }

                Log.e("Bleat", "CSIRO_CHRACTERISTIC_WRITE AGAIN");
                gatt.writeCharacteristic(dataInCh);

                Thread.sleep(RPC_RESPONSE_TIMEOUT_MS);
                retry++;
              }

            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

        };
        rpcThread.start();
      } else {
        // short delay before disconnecting
        try {
          Thread.sleep(DELAY_MS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        // Reached when the queue is empty or cancel() was called; cancel() only takes effect at
        // the next sendNextRpc.
        Log.e("Bleat", "DONE. DISCONNECTING GATT");
        gatt.disconnect();
      }
    }
  };

  BleGattListener responseListener;

  /******************************* Public  *******************************/
  public BleGattDriver(Context context, ScanResult device) {
    this.context = context;
    this.device = device.getDevice();
  }

  public BleGattDriver(Context context, ScanResult device, int responseTimeOutMs) {
    this.context = context;
    this.device = device.getDevice();
    this.RPC_RESPONSE_TIMEOUT_MS = responseTimeOutMs;
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Sends the data raw with only the type byte prepended, e.g. type 0x02 and {0xAA, 0xBB} give
   * {0x02, 0xAA, 0xBB}.
   */
  public void addCsiroPacketToQueue(byte packetType, byte[] data) {
    byte[] packet = new byte[data.length + 1];
    packet[0] = packetType;

    System.arraycopy(data, 0, packet, 1, data.length);
    QueueItem item = new QueueItem();
    item.action = Task.CSIRO_CHRACTERISTIC_WRITE;
    item.payload = packet;
    item.request = data;

    writeQueue.add(item);
  }

  public void addCsiroPacketToQueue(byte packetType, byte[] data, boolean isRpc) {
    byte[] packet = PacpParserEncoder.constructCSIROGattPacket(packetType, data, false, isRpc);
    QueueItem item = new QueueItem();
    item.action = Task.CSIRO_CHRACTERISTIC_WRITE;
    item.payload = packet;
    item.request = data;

    writeQueue.add(item);
  }

  /**
   * Enabling notifications on the nack characteristic is what starts RPC sending, once its
   * descriptor write and those of any other queued setups have completed.
   */
  public void addReadNackCsiroPacket() {
    QueueItem item = new QueueItem();
    item.action = Task.CSIRO_CHARACTERISTIC_READ_NACK;

    descriptorQueue.add(item);
  }

  public void addReadAckCsiroPacket() {
    QueueItem item = new QueueItem();
    item.action = Task.CSIRO_CHARACTERISTIC_READ_ACK;

    descriptorQueue.add(item);
  }

  /**
   * Sets the listener, then connects on a background thread. Unless a connection-state callback
   * interrupts it, the thread disconnects, closes and reconnects up to 4 times, then closes the
   * last attempt and reports DONE with a null payload. That takes 2500 + 4 × (100 + 2500) =
   * 12900 ms by default.
   */
  public void startTransmit(BleGattListener listener) {
    responseListener = listener;
    gattThread = new Thread() {

      @Override
      public void run() {
        // start connect
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Forces services to be read from the device rather than from the cached table.
        refreshDeviceCache(gatt);

        expectedRpcCount = writeQueue.size();

        // total connect timeout which cancels gatt
        try {
          Thread.sleep(GATT_RESPONSE_TIMEOUT_MS);

          int retry = 0;
          while (!isInterrupted()) {
            if (retry > 3) {
              Log.e("Bleat", "GATT THREAD GIVE UP");
              gatt.disconnect();
              gatt.close();

              responseListener.response(ResponseType.DONE, null);
              return;
            }

            gatt.disconnect();
            Log.e("Bleat", "GATT THREAD RETRY");
            Thread.sleep(DELAY_MS);
            gatt.close();

            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            refreshDeviceCache(gatt);

            Thread.sleep(GATT_RESPONSE_TIMEOUT_MS);
            retry++;
          }

        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    gattThread.start();
  }

  /*
   * Clears the internal cache and forces a refresh of the services from the
   * remote device.
   */
  private boolean refreshDeviceCache(BluetoothGatt gatt) {
    try {
      Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
      if (refresh != null) {
        return (Boolean) refresh.invoke(gatt, new Object[0]);
      }
    } catch (Exception e) {
      Log.e("Bleat", "An exception occured while refreshing device");
    }
    return false;
  }
}
