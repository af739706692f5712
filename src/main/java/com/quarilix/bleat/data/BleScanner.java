/*
 * Scans Bluetooth LE advertisements in low-latency mode, decodes packets carried in each
 * advertised device name, and passes them to static listener lists grouped by packet type. Each
 * scan result is wrapped with its RSSI in a ScanData, parsed by the shared decoder, and returned
 * through pacpParserDecoderResponse into callRspHandlers. The scanner, listener lists, decoder and
 * both flags are static, so every instance shares them. After a scan failure, the adapter is
 * power-cycled if no result has arrived since startScanning. When scanning is still wanted, the
 * scan is then restarted.
 */
package com.quarilix.bleat.data;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alvevo.parser.PacpParserDecoder;
import com.alvevo.parser.PacpParserDecoderResponse;
import com.alvevo.parser.UUID;
import com.quarilix.bleat.interfaces.data.RawDataListener;
import com.quarilix.bleat.interfaces.data.RawOtiListener;
import com.quarilix.bleat.interfaces.data.RawRpcRespListener;
import com.quarilix.bleat.interfaces.data.RawTdf3Listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * BleScanner will call the callback when a tdf3, raw otipacket or rpc response packet is found.
 *
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {

  private static BluetoothLeScanner mBleScanner;
  static ScanSettings settings =
      new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

  private static List<RawTdf3Listener> mTdfListeners =
      Collections.synchronizedList(new ArrayList<RawTdf3Listener>());
  private static List<RawOtiListener> mRawOtiListeners =
      Collections.synchronizedList(new ArrayList<RawOtiListener>());
  private static List<RawRpcRespListener> mRpcListeners =
      Collections.synchronizedList(new ArrayList<RawRpcRespListener>());
  private static List<RawDataListener> mRawDataListeners =
      Collections.synchronizedList(new ArrayList<RawDataListener>());

  /**
   * Cleared by startScanning and set by every scan result; onScanFailed reads it to skip the power
   * cycle while results are still arriving.
   */
  private static boolean gotCallBack = false;
  /**
   * Records whether a scan is wanted: set by startScanning, cleared by stopScanning or a failed
   * start, and read by powerCycleBle to decide whether to restart.
   */
  private static boolean isScanningFlag = false;
  /**
   * Carries the RSSI and the result through the decoder as its opaque argument, so the response
   * callback can hand both to the listeners.
   */
  class ScanData {
    int rssi;
    ScanResult scanResult;
  }

  static final PacpParserDecoderResponse pacpParserDecoderResponse = new PacpParserDecoderResponse() {
    @Override
    public void response(Object arg, UUID uuid, int packetType, byte[] payload) {
       // The cast holds because pacpDecoder is private and onScanResult is the only code shown
       // that passes it an argument, always a ScanData.
       ScanData scanData = (ScanData)arg;
       callRspHandlers(uuid, packetType, payload, scanData.rssi, scanData.scanResult);
    }
  };
  /**
   * One decoder is shared by all instances, so packets from every scanner go through the same
   * parser state.
   */
  private static PacpParserDecoder pacpDecoder = new PacpParserDecoder(pacpParserDecoderResponse);

  private Context mContext;

  public BleScanner(Context context) {

    if (mBleScanner == null) {
      // The scanner is shared; it is only set when a Bluetooth adapter is available.
      Log.i("Bleat", "Called getBluetoothLeScanner");
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) mBleScanner = adapter.getBluetoothLeScanner();
    }

    mContext = context;
  }

  public void startScanning() {

      isScanningFlag = true;
      setGotCallBack(false);
      try {
        // Null filters mean every advertisement is reported. Any exception, including a null
        // mBleScanner when no adapter exists, is logged, and no scan is running.
        mBleScanner.startScan(null, settings, mScanCallback);
      }catch (Exception e) {
        isScanningFlag = false;
        Log.e("Bleat", "Failed to start scan: " + e);
      }

      Log.i("Bleat", "START");

  }

  public void stopScanning() {
    isScanningFlag = false;
    Log.i("Bleat", "STOP");
    if (mBleScanner != null)
      mBleScanner.stopScan(mScanCallback);
  }

  private ScanCallback mScanCallback = new ScanCallback() {

    @Override
    public void onScanFailed(final int errorCode) {
      // The check runs one second later on a Handler bound to the calling thread's looper. A
      // result that arrives in that second cancels the power cycle, and error codes other than the
      // two below are ignored.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          if (getGotCallBack())
            return;

          switch (errorCode) {
          case SCAN_FAILED_INTERNAL_ERROR : {
            powerCycleBle();
          }
          break;
          case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED : {
            powerCycleBle();
          }
          break;
          }
        }
      }, 1000);

    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
      super.onScanResult(callbackType, scanResult);

      setGotCallBack(true);

      // Results are dropped before decoding when nothing listens. gotCallBack is already set by
      // then, so failures still count as recovered.
      if (mRpcListeners.size() == 0 &&
          mTdfListeners.size() == 0 &&
          mRawOtiListeners.size() == 0 &&
          mRawDataListeners.size() == 0) {
        return;
      }

      ScanRecord scanRecord = scanResult.getScanRecord();
      int rssi = scanResult.getRssi();

      // Packets are carried in the advertised device name
      String deviceName = scanRecord.getDeviceName();
      if (deviceName == null) {
        return;
      }

      // The name is converted with the platform's default charset before decoding, so name
      // characters outside that charset become replacement bytes.
      byte[] packet = deviceName.getBytes();

      ScanData scanData = new ScanData();
      scanData.rssi = rssi;
      scanData.scanResult = scanResult;

      pacpDecoder.packetReceiver(scanData, packet);
    }
  };

  public static void setGotCallBack(boolean value) {
    gotCallBack = value;
  }

  public static boolean getGotCallBack() {
    return gotCallBack;
  }

  private static final int TDF3_TYPE = 0;
  private static final int OTI_TYPE = 1;
  private static final int RPC_RESP_TYPE = 4;
  /**
   * Hands every packet to the raw data listeners, then dispatches by packet type; types other than
   * 0, 1 and 4 go no further. A ConcurrentModificationException while iterating a list is caught,
   * which skips the remaining listeners for that packet.
   */
  private static void callRspHandlers(UUID uuid, int packetType, byte[] payload, int rssi,
      ScanResult scanResult) {
    try {
      for (RawDataListener listener : mRawDataListeners) {
        listener.newRawData(uuid, packetType, payload, rssi);
      }
      switch (packetType) {
        case TDF3_TYPE:
          Log.e("Bleat", "Got TDF3 packet");
          for (RawTdf3Listener listener : mTdfListeners) {
            listener.newTdfPacket(uuid, payload, rssi);
          }
          break;
        case OTI_TYPE:
          Log.e("Bleat", "Got XTI packet");
          Log.e("Bleat", scanResult.getDevice().getAddress());
          for (RawOtiListener listener : mRawOtiListeners) {
            listener.newOtiPacket(uuid, payload, rssi, scanResult);
          }
          break;
        case RPC_RESP_TYPE:
          Log.e("Bleat", "Got RPC resp packet");
          for (RawRpcRespListener listener : mRpcListeners) {
            listener.newRpcResp(uuid, payload );
          }
          break;
      }
    } catch (ConcurrentModificationException e) {
      Log.e("Bleat", "ConcurrentModificationException");
    }
  }

  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  public static String bytesToHex(byte[] bytes) {
    // Bytes are written in reverse order, two uppercase hex digits each. For example, {0x01, 0xAB}
    // gives j=0 → 0xAB → "AB" and j=1 → 0x01 → "01", so the result is "AB01". An empty array gives
    // an empty string.
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[bytes.length - 1 - j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * True if any of the four lists has at least one listener; the same test appears inline in
   * onScanResult.
   */
  private boolean activeListeners() {
    if (mTdfListeners.size() != 0 || mRawOtiListeners.size() != 0 || mRpcListeners.size() != 0
        || mRawDataListeners.size() != 0) {
      return true;
    }
    return false;
  }

  /**
   * The lists allow duplicates, so a listener added twice receives each packet twice and needs two
   * removals.
   */
  public static void addTdf3Listener(RawTdf3Listener listener) {
    mTdfListeners.add(listener);
  }

  public static void addOtiListener(RawOtiListener listener) {
    mRawOtiListeners.add(listener);
  }

  public static void addRpcRespListener(RawRpcRespListener listener) {
    mRpcListeners.add(listener);
  }

  public static void addRawDataListener(RawDataListener listener) {
    mRawDataListeners.add(listener);
  }

  /**
   * Each remove returns whether the listener was present and removes only one occurrence.
   */
  public static boolean removeTdf3Listener(RawTdf3Listener listener) {
    return mTdfListeners.remove(listener);
  }

  public static boolean removeOtiListener(RawOtiListener listener) {
    return mRawOtiListeners.remove(listener);
  }

  public static boolean removeRpcRespListener(RawRpcRespListener listener) {
    return mRpcListeners.remove(listener);
  }

  public static boolean removeRawDataListener(RawDataListener listener) {
    return mRawDataListeners.remove(listener);
  }

  /**
   * Blocks the calling thread for at least three seconds: it disables the adapter, waits 1 s,
   * enables it, waits 2 s, then, if a scan is still wanted, stops and restarts it with the same
   * callback. Any exception, including a missing adapter, is only logged.
   */
  public void powerCycleBle() {
    try {
      BluetoothAdapter.getDefaultAdapter().disable();

      Thread.sleep(1000);

      BluetoothAdapter.getDefaultAdapter().enable();

      Thread.sleep(2000);

      if (isScanningFlag) {
          mBleScanner.stopScan(mScanCallback);
          mBleScanner.startScan(null, settings, mScanCallback);
      }
    } catch (Exception e) {
      Log.e("Bleat", "Failed to restart ble: " + e);
    }
  }
}
