/*
 * Keeps one GATT connection and relays its events to any number of in-process listeners. Starting
 * or binding the service builds a GATT adapter tied to the single TheCallback. connectGatt then
 * asks that adapter for a Gatt, closing any earlier one first, and most other public methods
 * forward to that Gatt. Events come back through TheCallback, which hands each one to every
 * registered listener in turn. Call order matters: the adapter exists only after a start or bind,
 * and connect, requestMtu, discoverServices, getService(s), read and write need connectGatt to
 * have set mGatt.
 */
package kr.co.talbelio.bizone_scanner.Service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.talbelio.bizone_scanner.gatt.Gatt;
import kr.co.talbelio.bizone_scanner.gatt.GattAdapter;
import kr.co.talbelio.bizone_scanner.gatt.GattCharacteristic;
import kr.co.talbelio.bizone_scanner.gatt.GattDescriptor;
import kr.co.talbelio.bizone_scanner.gatt.GattService;
import kr.co.talbelio.bizone_scanner.gatt.impl.AospGattAdapter;

public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";

    /**
     * Guards mGatt and mGattReady in releaseGatt. The listener list is guarded by its own monitor,
     * in addListener, clearListener and rmListener as in the callbacks that iterate it.
     */
    private Object mLock;
    private  boolean mGattReady = false;
    private GattAdapter mGattAdapter = null;
    /**
     * The one current connection: replaced by connectGatt and set to null by closeGatt and
     * releaseGatt.
     */
    private Gatt mGatt = null;
    /**
     * The same TheCallback instance is given to every adapter and every connectGatt, so all events
     * reach mListeners whichever adapter produced them.
     */
    private Gatt.Listener mCallback;
    private List <Gatt.Listener> mListeners;
    private IBinder mBinder;
    /**
     * Returned from onBind so a client in the same process can call getService and use this
     * instance's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }
    public BluetoothService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than in field initializers; the listener and lock methods rely on
        // these objects, so they work only after onCreate has run.
        mLock = new Object();
        mCallback = new TheCallback();
        mBinder = new LocalBinder();
        mListeners = new ArrayList<>();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the connection before leaving the foreground.
        releaseGatt();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the adapter with a new one using the same callback;
        // START_STICKY asks the system to restart the service if it is killed.
        mGattAdapter = new AospGattAdapter(this, mCallback);
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding also builds a fresh adapter, so a client that only binds still has one for
        // connectGatt.
        mGattAdapter = new AospGattAdapter(this, mCallback);

        return mBinder;
    }


    private void releaseGatt() {

        synchronized (mLock) {
            mGattReady = false;
            if( mGatt!= null) {
                // Disconnects before closing; any exception is swallowed so mGatt is still cleared
                // below.
                try {
                    mGatt.disconnect();
                    mGatt.close();
                }
                catch (Exception e){
                }

            }
            mGatt = null;
        }
    }

    public void addListener(Gatt.Listener listener)
    {
        // Uses the list's own monitor, the one each callback holds while iterating, so a listener
        // cannot be added part-way through a dispatch from another thread.
        synchronized (mListeners){
            mListeners.add(listener);
        }
    }

    public  void clearListener()
    {
        synchronized (mListeners){
            mListeners.clear();
        }
    }

    public boolean rmListener(Gatt.Listener listener)
    {
        synchronized (mListeners){
           // Returns true only if the listener was present; since addListener allows duplicates,
           // this removes one entry at a time.
           return  mListeners.remove(listener);
        }
    }

    public Gatt connectGatt(Context context, boolean auto,  BluetoothDevice device)
    {
        Log.d("LeService", "connectGatt : " + context+ ", " +"auto :" + auto  + ", device : " + device);
        // Closing any existing Gatt first keeps at most one connection held.
        if(mGatt != null)
            closeGatt(device);

        // Needs the adapter from onStartCommand or onBind.
        mGatt = mGattAdapter.connectGatt(context,auto,mCallback,device);
        return mGatt;
    }

    public void closeGatt(BluetoothDevice device)
    {

        // Unlike releaseGatt, this closes without a disconnect call first.
        if(mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

    }

    public boolean connect(BluetoothDevice device, boolean autoConnect)
    {
        // Reconnects the Gatt made by connectGatt; both arguments go unused.
        return  mGatt.connect();

    }

    public boolean  requestMtu(BluetoothDevice device , int mtu)
    {
        return mGatt.requestMtu(mtu);

    }

    public void disconnect(BluetoothDevice device){
        // Keeps mGatt so connect can reuse it later; closeGatt is what drops it.
        if(mGatt != null) {
            mGatt.disconnect();
        }
       
    }

    public Gatt getGatt()
    {
        return mGatt;
    }

    public  List<BluetoothDevice> getConnectedDevices()
    {
        // Answered by the adapter, so it works even when no Gatt is held.
        return  mGattAdapter.getConnectedDevices();
    }

    public boolean  discoverServices(BluetoothDevice device)
    {
        return mGatt.discoverServices();
    }
    public int getConnectionState(BluetoothDevice device)
    {
        return  mGattAdapter.getConnectionState(device);
    }

    public GattService getService(BluetoothDevice device, UUID uuid)
    {

        return mGatt.getService(uuid);
    }

    public List<GattService> getServices(BluetoothDevice device)
    {
        return mGatt.getServices();
    }


    public boolean readCharacteristic(GattCharacteristic gattCharacteristic)
    {
        return mGatt.readCharacteristic(gattCharacteristic);
    }

    public boolean readDescriptor(GattDescriptor gd){
        return mGatt.readDescriptor(gd);
    }

    public boolean writeDescriptor(GattDescriptor gd){
        return mGatt.writeDescriptor(gd);
    }

    public boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enable) {
        // Returns false without calling anything when there is no connection or no characteristic.
        if(mGatt != null && characteristic != null)
            return  mGatt.setCharacteristicNotification(characteristic,enable);
        else return false;
    }


    private void startMyOwnForeground(){

    }

    /**
     * Each event is passed to the listeners in the order they were added, on the thread that
     * delivered it, while the list monitor is held; a slow listener delays the ones after it and
     * blocks addListener and rmListener.
     */
    class TheCallback implements Gatt.Listener {
        @Override
        public void onMtuChanged(Gatt gatt, int mtu, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onMtuChanged(gatt,mtu,status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onCharacteristicChanged(gatt,characteristic);
                    // Logs once per listener, after that listener has run.
                    Log.d("\ub370\uc774\ud130\ud1b5\uc2e0333  :  ", "CharacteristicChanged In" + characteristic.getValue().toString());
                }
            }
        }

        @Override
        public void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onCharacteristicRead(gatt,characteristic,status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onCharacteristicWrite(gatt,characteristic,status);
                }
            }
        }

        @Override
        public void onConnectionStateChange(Gatt gatt, int status, int newState) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onConnectionStateChange(gatt,status,newState);
                }
            }
        }

        @Override
        public void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onDescriptorRead(gatt,descriptor,status);
                }
            }
        }

        @Override
        public void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onDescriptorWrite(gatt,descriptor,status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(Gatt gatt, int rssi, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onReadRemoteRssi(gatt,rssi,status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(Gatt gatt, int status) {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                    listener.onServicesDiscovered(gatt,status);
                }
            }
        }
        @Override
        public void onConnectStateChangeForDisplayMessage() {
            synchronized (mListeners){
                for ( Gatt.Listener listener : mListeners  ){
                 listener.onConnectStateChangeForDisplayMessage();
                }
            }
        }

    }
}
