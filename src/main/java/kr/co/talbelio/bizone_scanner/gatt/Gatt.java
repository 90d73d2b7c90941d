/*
 * Describes one GATT client connection in two halves. Requests are issued on Gatt, and each one
 * answers only with a boolean or a looked-up object. Their outcomes arrive later at a Listener,
 * which gets the Gatt back, so one listener can serve several connections. Services,
 * characteristics and descriptors are reached only through the GattService, GattCharacteristic and
 * GattDescriptor interfaces, so callers never handle android.bluetooth types. ListenerHelper gives
 * every callback a default body, so a listener can extend it and override only the events it uses.
 */
package kr.co.talbelio.bizone_scanner.gatt;

import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * One GATT connection to a BLE device. Its results come back through the Listener given when it
 * was made.
 */
public interface Gatt {
    boolean connect();

    void disconnect();

    void close();

    boolean requestMtu(int mtu);

    boolean discoverServices();

    /**
     * In AospGattAdapter this returns null when the connection has no service with that UUID, so
     * callers must check for null before asking it for a characteristic.
     */
    GattService getService(UUID uuid);

    List<GattService> getServices();

    boolean readCharacteristic(GattCharacteristic characteristic);

    boolean readDescriptor(GattDescriptor descriptor);

    boolean writeDescriptor(GattDescriptor descriptor);

    boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enable);

    /**
     * Has one method for each BluetoothGattCallback method it forwards, plus
     * onConnectStateChangeForDisplayMessage. AospGattAdapter's callback never raises that extra
     * method; ScannerTest reaches it through BluetoothService's mCallback instead.
     */
    interface Listener {
        void onMtuChanged(Gatt gatt, int mtu, int status);

        void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic);

        void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status);

        void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status);

        void onConnectionStateChange(Gatt gatt, int status, int newState);

        void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status);

        void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status);

        void onReadRemoteRssi(Gatt gatt, int rssi, int status);

        void onServicesDiscovered(Gatt gatt, int status);

        void onConnectStateChangeForDisplayMessage();
    }

    /**
     * Logs every callback under the given tag, so a subclass overrides only those it handles.
     */
    class ListenerHelper implements Listener {
        /**
         * Tag handed to Log.d by every callback below.
         */
        private final String mTag;

        public ListenerHelper(String tag) {
            mTag = tag;
        }

        @Override
        public void onMtuChanged(Gatt gatt, int mtu, int status) {
            Log.d(mTag, "onMtuChanged mtu=" + mtu + " status=" + status);
        }

        @Override
        public void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic) {
            // The characteristic callbacks read getUuid, so a null characteristic throws here. The
            // descriptor callbacks log only the status and so accept a null descriptor.
            Log.d(mTag, "onCharacteristicChanged " + characteristic.getUuid());
        }

        @Override
        public void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status) {
            Log.d(mTag, "onCharacteristicRead " + characteristic.getUuid() + " status=" + status);
        }

        @Override
        public void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status) {
            Log.d(mTag, "onCharacteristicWrite " + characteristic.getUuid() + " status=" + status);
        }

        @Override
        public void onConnectionStateChange(Gatt gatt, int status, int newState) {
            Log.d(mTag, "onConnectionStateChange status=" + status + " newState=" + newState);
        }

        @Override
        public void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status) {
            Log.d(mTag, "onDescriptorRead status=" + status);
        }

        @Override
        public void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
            Log.d(mTag, "onDescriptorWrite status=" + status);
        }

        @Override
        public void onReadRemoteRssi(Gatt gatt, int rssi, int status) {
            Log.d(mTag, "onReadRemoteRssi rssi=" + rssi + " status=" + status);
        }

        @Override
        public void onServicesDiscovered(Gatt gatt, int status) {
            Log.d(mTag, "onServicesDiscovered status=" + status);
        }

        @Override
        public void onConnectStateChangeForDisplayMessage() {
            Log.d(mTag, "onConnectStateChangeForDisplayMessage");
        }
    }
}
