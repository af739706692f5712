package com.quarilix.bleat.data;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alvevo.parser.PacpParserEncoder;
import com.alvevo.parser.PacpParserEncoderResponse;
import com.alvevo.parser.UUID;

import java.util.ArrayList;

/**
 * Sends encoded packets through the adapter's device name, advertising them one after another in a
 * repeating loop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleAdvertiser {
    Context mContext;
    private BluetoothAdapter bluetoothAdapter = null;
    BluetoothLeAdvertiser mAdvertiser;
    volatile boolean advertising = false;
    /** The adapter's name before advertising, given back when the sender ends. */
    private String originalName;
    /** The thread sending the current message's packets. */
    private Thread sender;
    private static int sequenceNum = 0;

    ArrayList<byte[]> packetsToSend = new ArrayList<>();
    /**
     * Appends every encoded packet to whichever list packetsToSend currently refers to.
     */
    private final PacpParserEncoderResponse responseHandler = new PacpParserEncoderResponse() {
        @Override
        public void response(byte[] response) {
            packetsToSend.add(response);
        }
    };

    public BleAdvertiser(Context context)
    {
        mContext = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // This can be null when Bluetooth is off or LE advertising is unsupported, which is why
        // stopAdvertise checks for it. Without an adapter it stays null as well.
        if (bluetoothAdapter != null) {
            originalName = bluetoothAdapter.getName();
            mAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }

    }

    public void advertiseCSIROPacket(
            UUID uuid, int packetType, byte[] message, boolean encrypted, boolean preferGateway) {
        // A sender still running for an earlier message is stopped before its packets are replaced
        if (sender != null) {
            sender.interrupt();
            try {
                sender.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The list must be replaced before encoding, because the handler adds to whatever list
        // this field holds.
        packetsToSend = new ArrayList<>();
        PacpParserEncoder.advertiseCSIROPacket(uuid, packetType, message, preferGateway, encrypted, responseHandler);
        advertising = true;
        Log.i("Bleat", "Packets: " + packetsToSend.size());

        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each packet stops the previous advertisement, starts its own, then waits one
                // second, also when it failed. Passes repeat until advertising is cleared or the
                // thread is interrupted.
                do {
                    int i = 0;

                    for (byte[] toSend: packetsToSend) {
                        try {
                            try {
                                mAdvertiser.stopAdvertising(mAdvertisingCallback);
                                Log.i("Bleat", "Sending..." + i++);
                                startAdvertising(toSend);
                            } catch (RuntimeException e) {
                                Log.e("Bleat", "Advertising failed: " + e);
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            advertising = false;
                            break;
                        }

                    }
                } while (advertising);

                stopAdvertise();
                // The adapter gets its own name back
                if (originalName != null)
                    bluetoothAdapter.setName(originalName);
            }
        });
        sender.start();
    }

    public void startAdvertising(byte[] adData) throws InterruptedException {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build();

        // Leaving out the TX power level keeps more of the advertisement free for the device name.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .build();

        // The packet is carried in the adapter's device name
        String deviceName = new String(adData);

        // getName may not report the new name at once, so this polls every millisecond until it
        // does. An interrupt ends the wait with an exception.
        bluetoothAdapter.setName(deviceName);

        while (!bluetoothAdapter.getName().equals(deviceName)) {
            Thread.sleep(1);
        }

        mAdvertiser.startAdvertising(settings, data, mAdvertisingCallback);

    }

    private AdvertiseCallback mAdvertisingCallback = new AdvertiseCallback() {
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.i("Bleat", "Advertising start");
        }

        public void onStartFailure(int errorCode) {
            Log.e("Bleat", "Advertising onStartFailure: " + errorCode);
            super.onStartFailure( errorCode);
        }
    };


    public void stopAdvertise()
    {
        // Clearing the flag ends the send loop after its current pass, and the loop then calls
        // this method once more.
        advertising = false;
        Log.i("Bleat", "advertise stop");
        if (mAdvertiser != null)
            mAdvertiser.stopAdvertising(mAdvertisingCallback);

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

}
