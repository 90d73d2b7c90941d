/*
 * Exercises device choice, connection, disconnection and leaving the device list against
 * Robolectric's Bluetooth shadows. setUp gives a named fake scanner whose connection interceptor
 * builds a service with one notify characteristic and its CCCD, and it registers a
 * BluetoothService binder for bindService. The helpers build on each other: openDeviceList goes
 * through the settings menu, report feeds scan results, choose taps the first entry and hands
 * RESULT_OK to MainActivity, and connect also reports the link and reroutes later state changes.
 * gatt and chr stay null until the app calls connectGatt.
 */
package kr.co.talbelio.bizone_scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kr.co.talbelio.bizone_scanner.Service.BluetoothService;
import kr.co.talbelio.bizone_scanner.gatt.Gatt;

/** Choosing, connecting, disconnecting and leaving the scanner; Robolectric's BLE shadows play it. */
public class ScannerTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The standard Client Characteristic Configuration descriptor UUID; the app writes the enable
     * bytes to it.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothDevice scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic chr;
    private MainActivity main;
    private Intent listIntent;

    @Before
    public void setUp() {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = device(ADDRESS, "BLE-TEMP");
        // Runs when the app calls connectGatt, so the gatt and chr fields are filled only then,
        // and each new connection rebuilds the service.
        shadowOf(scanner).setGattConnectionInterceptor(newGatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("0000feea-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            chr = new BluetoothGattCharacteristic(UUID.fromString("00002aa1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // Write permission lets the app store the enable-notification bytes in this
            // descriptor.
            chr.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(chr);
            // Makes discoverServices find this service on the shadow connection.
            shadowOf(newGatt).addDiscoverableService(service);
            // Lets the shadow accept setCharacteristicNotification for chr.
            shadowOf(newGatt).allowCharacteristicNotification(chr);
            gatt = newGatt;
        });
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        // Registers this service's binder before MainActivity is built, so any bind made during
        // setup gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(new Intent()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ActivityDevicesList openDeviceList() {
        main.findViewById(R.id.btn_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.v_menu_main_bluetoothConnectTv).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(513, started.requestCode);
        listIntent = started.intent;
        // Built from the intent MainActivity started, so the result given back in choose matches
        // that request.
        return Robolectric.buildActivity(ActivityDevicesList.class, listIntent).setup().get();
    }

    private Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private void report(BluetoothDevice device) {
        // Every registered callback gets the result; when nothing is scanning the set is empty and
        // the report reaches no one.
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        // Runs whatever the scan callbacks posted to the main thread before the test reads the
        // list.
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the scanner in the list, as a tap does, and hands the result to MainActivity. */
    private void choose() {
        ActivityDevicesList list = openDeviceList();
        report(scanner);
        shadowOf((ListView) list.findViewById(R.id.devices_list)).performItemClick(0);
        // Advances the main looper clock by 100 ms, so delayed work from the tap runs before the
        // result and finishing are checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        // Robolectric does not hand results back on its own, so MainActivity receives the list's
        // RESULT_OK here.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, null);
    }

    private void connect() {
        choose();
        // Reports the connection to the app, which goes on to discover services and enable
        // notification.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        // Android reports a disconnection later, on another thread; the shadow reports it inside
        // disconnect(), before the app has closed the Gatt.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The replacement callback overrides only onConnectionStateChange, so after connect()
        // other callbacks such as onCharacteristicChanged reach no app code. That is why the
        // notification test connects through choose and notifyConnection instead.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Posting to the main looper delivers the state change after the app's disconnect
                // call returns, so tests idle the looper to see it.
                new Handler(Looper.getMainLooper()).post(() -> callback.onConnectionStateChange(g, status, newState));
            }
        });
    }

    private void notifyValue(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Sets the value on chr first, because the wrapper's getValue reads it from chr rather
        // than from the bytes argument.
        chr.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr, bytes);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theListShowsEachBleDeviceOnceAndATapConnectsToIt() {
        ActivityDevicesList list = openDeviceList();
        report(scanner);
        // Reporting the scanner twice still yields one entry.
        report(scanner);
        report(device("66:11:22:33:44:55", "Phone"));
        report(adapter.getRemoteDevice("77:11:22:33:44:55"));
        ListView devices = list.findViewById(R.id.devices_list);
        // Of the three distinct addresses reported, only the scanner's appears in the list.
        assertEquals(1, devices.getAdapter().getCount());
        devices.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_menu_title), shadowOf(menu).getTitle().toString());
        // The long-press menu on an entry offers two items.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        menu.dismiss();

        shadowOf(devices).performItemClick(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Once a device is tapped, no scan callback stays registered, so scanning has stopped.
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(ADDRESS, ScannerApplication.getInstance().getblueToothDevice().getAddress());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(gatt);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, null);
        // After the result, MainActivity shows a ProgressDialog while it connects.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aConnectedScannerGetsNotificationEnabledAndItsValuesRecordAVisit() throws Exception {
        choose();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        // Discovery and the descriptor write ran inside the connection report, so the CCCD already
        // holds the enable bytes and the dialog is gone.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, chr.getDescriptor(CCCD).getValue());
        assertFalse(progress.isShowing());

        // A QR notification followed by a temperature notification forms one visitor row; 36.50 is
        // stored with the same temperature text that addVisitor uses.
        notifyValue("QR-0001");
        notifyValue("36.50");
        ListView visitors = main.findViewById(R.id.visitorlist);
        assertEquals(1, visitors.getAdapter().getCount());
        JSONObject row = (JSONObject) visitors.getAdapter().getItem(0);
        assertEquals("QR-0001", row.getString("_qrdata"));
        assertEquals("발열X", row.getString("_tempdata"));
    }

    @Test
    public void aScannerWithoutTheServiceEndsTheConnectingDialog() {
        // Replaces the interceptor with one offering only a service with another UUID, so the
        // app's service lookup finds nothing.
        shadowOf(scanner).setGattConnectionInterceptor(newGatt -> {
            shadowOf(newGatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            gatt = newGatt;
        });
        choose();
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Two seconds of looper time are allowed, so the dialog must close within that span,
        // whether it closes at once or after a delay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(progress.isShowing());
    }

    @Test
    public void aListenerAddedFromAnotherThreadWaitsForTheCallbackInProgress() throws Exception {
        // A fresh service not bound to MainActivity, so only the listeners added here are called.
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        Thread adder = new Thread(() -> service.addListener(new Gatt.ListenerHelper("added")));
        service.addListener(new Gatt.ListenerHelper("first") {
            @Override
            public void onConnectStateChangeForDisplayMessage() {
                // The adder thread calls addListener while this callback is still being
                // dispatched. The 200 ms limit on join keeps the dispatch from waiting forever if
                // addListener blocks until dispatch ends.
                adder.start();
                try {
                    adder.join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Reaches the private mCallback by reflection; renaming that field breaks this test.
        Field callback = BluetoothService.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((Gatt.Listener) callback.get(service)).onConnectStateChangeForDisplayMessage();
        // Waits without a limit, so a deadlock between dispatch and addListener would hang the
        // test instead of passing.
        adder.join();
    }

    @Test
    public void theBluetoothEntryDisconnectsAConnectedScanner() {
        connect();
        // Makes BluetoothManager report the scanner as GATT-connected, which turns the Bluetooth
        // menu entry into a disconnect instead of opening the list.
        shadowOf(app.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, scanner);
        main.findViewById(R.id.btn_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.v_menu_main_bluetoothConnectTv).performClick();
        // Runs the disconnection callback that connect() reposted to the main looper.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void leavingOrCancelClosesTheListAndDisconnectsOnlyAConnectionThatExists() {
        // A list that is created and destroyed without a choice leaves no scan running.
        Robolectric.buildActivity(ActivityDevicesList.class).setup().pause().stop().destroy();
        assertTrue(scanCallbacks().isEmpty());

        // As on a device, unbinding a connection that was never bound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityDevicesList list = openDeviceList();
        // With unbinding set to throw, this cancel passes only if the list unbinds nothing when no
        // connection exists.
        list.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        assertTrue(scanCallbacks().isEmpty());

        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
        connect();
        list = openDeviceList();
        list.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertTrue(shadowOf(gatt).isClosed());
        // Cancelling after a real connection closes the gatt and unbinds exactly one service
        // connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
