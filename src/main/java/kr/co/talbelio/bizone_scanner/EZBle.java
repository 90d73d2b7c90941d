/*
 * Manages one BLE connection through the bound BluetoothService and relays the device's
 * notifications to a Handler. startService binds the service; onServiceConnected reads the chosen
 * device from ScannerApplication and attaches GattListener, after which connect opens GATT. A
 * connected state leads through onConnected and service discovery to onDiscovered, which enables
 * notifications; the descriptor write's completion reports the outcome to the connect listener.
 * Each changed value is posted to the Handler, and every other state change, and stopService, goes
 * through onDisconnected.
 */
package kr.co.talbelio.bizone_scanner;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import kr.co.talbelio.bizone_scanner.Service.BluetoothService;
import kr.co.talbelio.bizone_scanner.gatt.Gatt;
import kr.co.talbelio.bizone_scanner.gatt.GattCharacteristic;
import kr.co.talbelio.bizone_scanner.gatt.GattDescriptor;
import kr.co.talbelio.bizone_scanner.gatt.GattService;

public class EZBle {
    /**
     * UUIDs used by onDiscovered: the service to look up, the notifying characteristic within it,
     * and the standard Client Characteristic Configuration descriptor that switches notifications
     * on.
     */
    private static final UUID ServiceUUID = UUID.fromString("0000feea-0000-1000-8000-00805f9b34fb");
    private static final UUID Magnetic_Flux_Density = UUID.fromString("00002aa1-0000-1000-8000-00805f9b34fb");
    private static final UUID ClientCharacteristicConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothService mService = null;                   //서비스 정의
    private BluetoothDevice mDevice = null;

    /**
     * Set by each constructor call, so getInstance returns the most recently built EZBle, or null
     * before one exists.
     */
    private static volatile EZBle _instance = null;

    private static final int MAX_LINES = 50;                    // 로그 사이즈

    private Gatt.Listener mListener = null;                     //BLE 정보를 받기위한 통신

    private ArrayList<CharSequence> mLogBuf;

    private GattCharacteristic   mAirPatch;
    private GattCharacteristic   mTransRx;
    private GattCharacteristic   mTransTx;
    private GattCharacteristic   mTransCtrl;
    private int mResult;
    private static final int MAX_PACKAGE_LEN    = 128;

    private SrvConnection mConn = null;

    private OutputStream mStream = null;            //파일을 Write 하기 위한 Stream

    private boolean mRunning;

    String FileString = "";

    private int mSuccess = 0;
    private int mFail = 0;
    private int total_bytes = 0;
    private int total_received_bytes = 0;

    /**
     * Set in onServicesDiscovered and read by the delayed retry in onConnected.
     */
    private boolean isDiscovered;

    private String time = null;
    private float duration = 0.0f;
    private float speed = 0.0f;

    private Calendar mStartTime = null;
    private Calendar mTotalTime  = null;
    private Calendar mEndTime = null;

    private Calendar mTempStartTime = null;

    /**
     * Receives every notification value as message what 2 with the byte array as obj.
     */
    private Handler packetReceivers = null;

    private Application mApplication;

    private Runnable mRunnable = null;

    private boolean throughput_update = true;

    private Handler writeThread;

    private boolean reTry = false;

    private boolean enableTCP = false;

    private String _encKeyData = null;
    boolean isStreamOpen = false;
    private int _packetLen = 0;
    private int _packetPoint = 0;
    private byte[] _dstPacket = null;
    private Timer _timer = null;

    private SdkLinstener.Connectlistener mConnectListener;


    public EZBle(Application application, Handler h, SdkLinstener.Connectlistener connectListener) {

        _instance = this;

        mApplication = application;

        packetReceivers = h;

        mListener = new GattListener();

        mConn = new SrvConnection();

        mConnectListener = connectListener;

    }

    public static synchronized EZBle getInstance() {
        return _instance;
    }

    public  void startService() {
        //BLE를 위한 서비스를 바인딩한다.
        Intent intent = new Intent(mApplication, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding completes later in
        // SrvConnection.onServiceConnected, so mService is still null when this returns.
        mApplication.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    public  void connect(){
        connectToDevice();
    }

    public  void stopService() {

        // Before the service has connected, as on a cancel before any device was chosen, there is
        // nothing to disconnect or unbind. Once unbound it is not unbound again.
        if (mService == null)
            return;
        // Disconnects and closes GATT while mService is still set, because onDisconnected returns
        // early once it is null.
        onDisconnected();
        mApplication.unbindService(mConn);
        mService = null;
    }

    public void Destroy() {
        closeStream();

        if (mService != null)
            mService = null;

        if (mConn != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // as after stopService, so that case is ignored.
                mApplication.unbindService(mConn);
            } catch(IllegalArgumentException e) {

            }
        }
    }

    private void connectToDevice() {
        // Uses the service and device captured in onServiceConnected, so it must run after the
        // bind has completed.
        Log.d("C1itBTDevice2", mService.connectGatt(mApplication, false, mDevice).toString());
    }

    private void openStream(String fn) {
        try {
            File f = new File(fn);
            if (!f.exists()) {
                // Missing parent directories and the file are created first; opening with append
                // false then truncates any existing content.
                f.getParentFile().mkdirs();
                f.createNewFile();
            }

            mStream = new FileOutputStream(f, false);
        } catch (IOException e) {
            msgShow("open stream fail", e.toString());
            e.printStackTrace();
        }
    }

    private void closeStream() {

        try {
            if (mStream != null) {
                mStream.flush();
                mStream.close();
            }
        } catch (IOException e) {
            msgShow("close stream fail", e.toString());
            e.printStackTrace();
        }

        // mStream is cleared even when flush or close failed, so a closed stream is never used
        // again.
        mStream = null;
    }

    public void initPacket() {
        _packetLen = 0;
        _packetPoint = 0;
        _dstPacket = null;
    }

    private void cancelTimeoutTimer() {

        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void onReceiveSeq(byte[] value) {

        // Posting through the Handler moves the value off the Bluetooth callback thread onto the
        // Handler's looper.
        Message msg = packetReceivers.obtainMessage(2, value);
        msg.sendToTarget();

    }

    private void msgShow(CharSequence title, CharSequence msg) {
        StringBuffer buffer = new StringBuffer();
        msgShowCount++;
        buffer.append(title).append(msg);

        Log.d("EZBle", buffer.toString());
    }

    static int msgShowCount = 0;
    public int getConnectState() {
        // Without a bound service or a chosen device the state is reported as disconnected without
        // asking the service.
        if (mService == null || mDevice == null)
            return        BluetoothProfile.STATE_DISCONNECTED;
        return mService.getConnectionState(mDevice);
    }

    private void stopTimer() {

        mRunning = false;
    }

    private void appendMsg(CharSequence msg) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(msg);
        mLogBuf.add(buffer);

        // Keeps at most MAX_LINES entries: the 51st append raises the size to 51 and removes the
        // oldest entry at index 0.
        if (mLogBuf.size() > MAX_LINES)
            mLogBuf.remove(0);

        buffer = new StringBuffer();

        for (int i = 0 ; i < mLogBuf.size(); i++) {
            buffer.append(mLogBuf.get(i));
        }
    }

    private void onConnected(){
        try {
            // A NullPointerException here, as when no service is bound, is only logged and no
            // connect result is reported.
            List serviceinfo = mService.getServices(mDevice);
            // If services are not cached yet, discovery starts and is retried once after 2000 ms
            // unless onServicesDiscovered has set isDiscovered by then.
            if(serviceinfo==null||serviceinfo.size()==0){
                mService.discoverServices(mDevice);
                // The retry runs on the main looper; a NullPointerException there, as when the
                // service was unbound meanwhile, goes to onDisconnected.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isDiscovered&&mDevice!=null){
                            try {
                                mService.discoverServices(mDevice);

                            } catch (NullPointerException t){
                                onDisconnected();
                            }
                        }
                    }
                }, 2000);
            }else{
                // Services already cached skip discovery and go straight to enabling
                // notifications.
                onDiscovered();

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every state change other than connected, and from stopService. Does nothing while
     * no service is bound.
     */
    public void onDisconnected() {
        if (mService == null)
            return;
        // Disconnect is requested before the GATT handle is closed, and the timer flag and start
        // times are cleared after both.
        mService.disconnect(mDevice);

        mService.closeGatt(mDevice);
        stopTimer();
        mStartTime = null;
        mTempStartTime = null;
        Log.d("EZBle", "disconnected");

    }

    private void onDiscovered(){

        Log.d("C1itBTDevice", "on discovered:");
        if (mService != null) {
            List<GattService> sl = mService.getServices(mDevice);
            Log.d("C1itBTDevice", "discovered result:" + sl.size());
        }

        // Order matters: notification is enabled locally first, then the descriptor write is sent.
        // Its completion in onDescriptorWrite is what reports the connect result. A device without
        // the service or characteristic is reported as a failed connect at once.
        GattService s = mService.getService(mDevice, ServiceUUID);
        if (s == null || s.getCharacteristic(Magnetic_Flux_Density) == null) {
            mConnectListener.onConnectResultlistener(false);
            return;
        }
        mService.setCharacteristicNotification(s.getCharacteristic(Magnetic_Flux_Density), true);
        GattDescriptor descriptor = s.getCharacteristic(Magnetic_Flux_Density).getDescriptor(ClientCharacteristicConfig);
        byte[] arr = descriptor.getConstantBytes(GattDescriptor.ENABLE_NOTIFICATION_VALUE);
        descriptor.setValue(arr);
        mService.writeDescriptor(descriptor);

    }

    class SrvConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The device is read at bind time, so ActivityDevicesList must store it in
            // ScannerApplication before calling startService.
            mService = ((BluetoothService.LocalBinder) service).getService();
            mDevice = ScannerApplication.getInstance().getblueToothDevice();
            //Gatt에 대한 Connection을 위함
            mService.addListener(mListener);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    class GattListener extends Gatt.ListenerHelper {
        GattListener() {
            super("EZBleDialog");
        }

        @Override
        public void onConnectionStateChange(Gatt gatt, int status, int newState) {
            // Every new state other than STATE_CONNECTED, including connecting and disconnecting,
            // is handled as a disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                onConnected();
            else
                onDisconnected();
            Log.d("EZBleDialog", "onConnectionStateChange: DATA TRANSFER ");


        }

        @Override
        public void onServicesDiscovered(Gatt gatt, int status) {
            // Setting the flag before onDiscovered stops the 2000 ms retry in onConnected from
            // starting another discovery.
            isDiscovered = true;
            onDiscovered();
        }

        @Override
        public void onCharacteristicRead(Gatt gatt, GattCharacteristic chrc, int status) {
            Log.d("EZBleDialog", "read char, uuid=" + chrc.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(Gatt gatt, GattCharacteristic chrc) {

            Log.d("////확인////", "chrc =  " + chrc.getUuid());
            Log.d("////확인////", " 연결 상태 확인 = " + chrc.getValue());
            // Only the raw value is forwarded and the characteristic UUID is not checked, so any
            // notifying characteristic reaches the Handler.
            onReceiveSeq(chrc.getValue());
        }

        @Override
        public void onCharacteristicWrite(Gatt gatt, GattCharacteristic chrc, int status) {
            Log.d("EZBleDialog", "onCharacteristicWrite");
        }

        @Override
        public void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
            // Only a successful write has enabled notifications.
            mConnectListener.onConnectResultlistener(status == BluetoothGatt.GATT_SUCCESS);

            Log.d("EZBleDialog", "onDescriptorWrite status = " + status);
        }

    }

}
