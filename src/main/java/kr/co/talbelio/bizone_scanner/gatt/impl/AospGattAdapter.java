/*
 * Implements the Gatt abstraction over android.bluetooth. connectGatt builds an AospGatt, whose
 * BluetoothGattCallback already exists, then asks the device to connect with that callback and
 * stores the BluetoothGatt it gets back. From then on each platform callback is forwarded to the
 * chosen Listener, with the platform objects wrapped in new Service, Characteristic or Descriptor
 * instances. Calls in the other direction unwrap those instances by casting them back to this
 * adapter's classes. Connection-state queries go to BluetoothManager for the GATT profile.
 */
package kr.co.talbelio.bizone_scanner.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.talbelio.bizone_scanner.gatt.Gatt;
import kr.co.talbelio.bizone_scanner.gatt.GattAdapter;
import kr.co.talbelio.bizone_scanner.gatt.GattCharacteristic;
import kr.co.talbelio.bizone_scanner.gatt.GattDescriptor;
import kr.co.talbelio.bizone_scanner.gatt.GattService;

/**
 * GattAdapter over android.bluetooth. Each Gatt wraps a BluetoothGatt and hands every
 * BluetoothGattCallback call on to its Listener with the wrapped objects.
 */
public class AospGattAdapter implements GattAdapter {
    /**
     * Taken from the context once; only the two connection-state queries use it.
     */
    private final BluetoothManager mManager;
    /**
     * Default listener, used for any connection whose connectGatt call passes a null listener.
     */
    private final Gatt.Listener mListener;

    public AospGattAdapter(Context context, Gatt.Listener listener) {
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mListener = listener;
    }

    @Override
    public Gatt connectGatt(Context context, boolean autoConnect, Gatt.Listener listener, BluetoothDevice device) {
        // The listener chosen here is captured by the callback and stays fixed for the life of
        // this connection; there is no way to swap it later.
        AospGatt gatt = new AospGatt(listener != null ? listener : mListener);
        // connectGatt needs the callback up front, which is why AospGatt builds it in its
        // constructor and mGatt is only filled in once this call returns.
        gatt.mGatt = device.connectGatt(context, autoConnect, gatt.mCallback);
        return gatt;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return mManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        // Returns one of the BluetoothProfile STATE_ values, asked for the GATT profile only.
        return mManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * Listeners always receive AospGatt.this rather than the platform BluetoothGatt, so a listener
     * can compare the Gatt it is handed with the object connectGatt returned.
     */
    static class AospGatt implements Gatt {
        /**
         * Not final because connectGatt assigns it after construction; every request method below
         * delegates to it.
         */
        private BluetoothGatt mGatt;
        private final BluetoothGattCallback mCallback;

        AospGatt(final Listener listener) {
            mCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    listener.onConnectionStateChange(AospGatt.this, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    listener.onServicesDiscovered(AospGatt.this, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
                    // Each callback wraps the platform object anew, and Characteristic does not
                    // override equals. Two callbacks about the same characteristic therefore hand
                    // over different objects, and a listener should match them by getUuid.
                    listener.onCharacteristicRead(AospGatt.this, new Characteristic(chr), status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
                    listener.onCharacteristicWrite(AospGatt.this, new Characteristic(chr), status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
                    listener.onCharacteristicChanged(AospGatt.this, new Characteristic(chr));
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    listener.onDescriptorRead(AospGatt.this, new Descriptor(descriptor), status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    listener.onDescriptorWrite(AospGatt.this, new Descriptor(descriptor), status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    listener.onReadRemoteRssi(AospGatt.this, rssi, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    listener.onMtuChanged(AospGatt.this, mtu, status);
                }
            };
        }

        @Override
        public boolean connect() {
            return mGatt.connect();
        }

        @Override
        public void disconnect() {
            mGatt.disconnect();
        }

        @Override
        public void close() {
            mGatt.close();
        }

        @Override
        public boolean requestMtu(int mtu) {
            return mGatt.requestMtu(mtu);
        }

        @Override
        public boolean discoverServices() {
            return mGatt.discoverServices();
        }

        @Override
        public GattService getService(UUID uuid) {
            BluetoothGattService service = mGatt.getService(uuid);
            // A missing service passes through as null instead of an empty wrapper.
            return service == null ? null : new Service(service);
        }

        @Override
        public List<GattService> getServices() {
            List<GattService> services = new ArrayList<>();
            // Builds a new list of new wrappers on each call; changing the list has no effect on
            // the BluetoothGatt.
            for (BluetoothGattService service : mGatt.getServices()) {
                services.add(new Service(service));
            }
            return services;
        }

        @Override
        public boolean readCharacteristic(GattCharacteristic characteristic) {
            // The cast accepts only Characteristic objects made by this adapter; any other
            // GattCharacteristic implementation throws ClassCastException. The same holds for the
            // Descriptor casts below.
            return mGatt.readCharacteristic(((Characteristic) characteristic).mChr);
        }

        @Override
        public boolean readDescriptor(GattDescriptor descriptor) {
            return mGatt.readDescriptor(((Descriptor) descriptor).mDescriptor);
        }

        @Override
        public boolean writeDescriptor(GattDescriptor descriptor) {
            return mGatt.writeDescriptor(((Descriptor) descriptor).mDescriptor);
        }

        @Override
        public boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enable) {
            return mGatt.setCharacteristicNotification(((Characteristic) characteristic).mChr, enable);
        }
    }

    /**
     * Wraps one BluetoothGattService; each characteristic lookup yields a new wrapper, or null
     * when the UUID is absent.
     */
    static class Service implements GattService {
        private final BluetoothGattService mService;

        Service(BluetoothGattService service) {
            mService = service;
        }

        @Override
        public GattCharacteristic getCharacteristic(UUID uuid) {
            BluetoothGattCharacteristic chr = mService.getCharacteristic(uuid);
            return chr == null ? null : new Characteristic(chr);
        }
    }

    static class Characteristic implements GattCharacteristic {
        private final BluetoothGattCharacteristic mChr;

        Characteristic(BluetoothGattCharacteristic chr) {
            mChr = chr;
        }

        @Override
        public UUID getUuid() {
            return mChr.getUuid();
        }

        @Override
        public byte[] getValue() {
            return mChr.getValue();
        }

        @Override
        public GattDescriptor getDescriptor(UUID uuid) {
            BluetoothGattDescriptor descriptor = mChr.getDescriptor(uuid);
            return descriptor == null ? null : new Descriptor(descriptor);
        }
    }

    static class Descriptor implements GattDescriptor {
        private final BluetoothGattDescriptor mDescriptor;

        Descriptor(BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        public boolean setValue(byte[] value) {
            // Only stores the bytes in the local descriptor object; they reach the device once
            // writeDescriptor is called on the Gatt.
            return mDescriptor.setValue(value);
        }

        @Override
        public byte[] getConstantBytes(int id) {
            // The result depends on no descriptor state, so every Descriptor gives the same
            // answer. The only id it maps is ENABLE_NOTIFICATION_VALUE, which becomes the
            // platform's enable-notification bytes. ScannerTest checks that these bytes end up on
            // the scanner's client configuration descriptor.
            return id == ENABLE_NOTIFICATION_VALUE ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : null;
        }
    }
}
