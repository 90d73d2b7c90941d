package kr.co.talbelio.bizone_scanner.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

/**
 * Opens Gatt connections and reports the GATT connection state of devices.
 */
public interface GattAdapter {
    Gatt connectGatt(Context context, boolean autoConnect, Gatt.Listener listener, BluetoothDevice device);

    List<BluetoothDevice> getConnectedDevices();

    int getConnectionState(BluetoothDevice device);
}
