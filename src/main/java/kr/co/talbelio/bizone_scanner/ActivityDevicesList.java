/*
 * Lists nearby Bluetooth LE devices whose advertised name contains "BLE" and passes the tapped one
 * to EZBle for connection. onCreate builds a SimpleAdapter over mRecords and starts an unfiltered
 * scan. Scan callbacks arrive off the UI thread and go through appendDevice to uiAppendDevice,
 * which drops duplicate addresses before adding a row. A tap stops the scan, stores the device in
 * ScannerApplication, binds the service and connects 100 ms later. Cancel clears the stored device
 * and tears the service down; either way, and on any pause, the activity finishes.
 */
package kr.co.talbelio.bizone_scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.talbelio.bizone_scanner.Service.BluetoothService;

public class ActivityDevicesList extends Activity
{
    private static final String TAG = "ActivityDevicesList";
    public static final int REQ_CODE=0x0201;

    Button btn_cancel;

    /**
     * Keys of each row map in mRecords; sName, sAddr and sExtra are bound to the row's three text
     * views by initAdapter, while sDevice carries the BluetoothDevice itself for the click
     * handler.
     */
    private static final String sName = "_name";
    private static final String sAddr = "_address";
    private static final String sExtra = "_come_from";
    private static final String sDevice = "_bluetooth_device";

    private boolean fake;

    private ListView mListView;
    private BaseAdapter mAdapter;
    private List<Map<String, Object>> mRecords;

    private static final int MENU_DETAIL   = 0;
    private static final int MENU_CHOOSE   = 1;

    private BluetoothService bt_service;

    //BLE를 이용하는데 필요한 객체
    private BluetoothAdapter mBluetoothAdapter; //블루투스 어댑터 객체
    private BluetoothLeScanner ble_scanner_; //BLE 스캔 객체
    private ScanCallback scan_cb_; //스캔에 대한 Callback 객체
    private Map<String, BluetoothDevice> scan_results_; //스캔 결과를 저장하기 위한 Map

    /**
     * Guards stopScan so the scanner is stopped only after startScan got as far as starting; it
     * stays false when there is no Bluetooth adapter.
     */
    private boolean is_scanning_ = false; //현재 스캔 유무

    private EZBle mEZble = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_list);

        bt_service = ScannerApplication.getInstance().getbt_service();

        mListView = findViewById(R.id.devices_list);
        btn_cancel = findViewById(R.id.btn_cancel);
        mListView.setOnItemClickListener(new ItemClickListener());
        registerForContextMenu(mListView);

        // initAdapter must run before startScan because scan results add rows to mRecords and
        // notify mAdapter.
        initAdapter();

        mEZble = EZBle.getInstance();

        //블루투스 검색
        startScan();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Leaving with Back or Home, without a tap or Cancel, must not leave the scan running.
        stopScan();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as another app coming to the front, finishes the activity, so onDestroy
        // then stops the scan and this list is never shown again with old rows.
        finish();
    }

    //데이터를 표현하기 위한 Adapter 생성
    private void initAdapter() {

        String[] from  = new String[]{sName, sAddr, sExtra};
        int[]    to    = new int[] {R.id.row_title, R.id.row_description, R.id.row_extra};
        mRecords = new ArrayList<Map<String, Object>>();
        // SimpleAdapter reads mRecords by reference, so rows are added by changing this list and
        // calling notifyDataSetChanged; assigning a new list object would not reach the adapter.
        mAdapter = new SimpleAdapter(this, mRecords, R.layout.row_device, from, to);
        mListView.setAdapter(mAdapter);
        // While mRecords is empty the R.id.empty view is shown in place of the list.
        mListView.setEmptyView(findViewById(R.id.empty));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == mListView)
        {
            menu.setHeaderTitle(R.string.device_menu_title);
            menu.add(0, MENU_DETAIL, 0, R.string.device_menu_detail);
            menu.add(0, MENU_CHOOSE, 0, R.string.device_menu_choose);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return true;
    }
    //검색 시작
    private void startScan() {

        //블루투스  지원 여부 확인
        if (!getBluetoothAdapter()) {
            return;
        }
        //스캔 결과를 저장하기 위한 Map 생성
        scan_results_ = new HashMap<String, BluetoothDevice>();
        //스캔 Callback 생성
        scan_cb_ = new BLEScanCallback(scan_results_);

        //조건 없는 스캔 필터 생성
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // An empty ScanFilter matches every advertisement; narrowing to named "BLE" devices
        // happens later in uiAppendDevice.
        filters.add(new ScanFilter.Builder().build());

        //BLE 스캔 설정 객체 생성
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        //스캔 시작
        ble_scanner_.startScan(filters, settings, scan_cb_);
        is_scanning_ = true; //스캔 유무 변경
    }

    //스캔 종료
    private void stopScan() {
        //스캔 중인 경우만
        if(is_scanning_) {
            // The same callback object used to start the scan is passed, since the scanner
            // identifies the scan by it.
            ble_scanner_.stopScan(scan_cb_); //스캔 종료
            is_scanning_ = false; //스캔 유무 변경
        }
    }

    //이전 연결 디바이스에 대한 정보 초기화
    private void resetList() {
        // Posted to the UI thread because mRecords and the adapter are only changed there, as in
        // uiAppendDevice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecords.clear();
                mAdapter.notifyDataSetChanged();

            }
        });
    }
    //블루투스 매니저 객체를 이용해서 어댑터 객체 변수와 BLE 스캐너 객체 변수 초기화
    private boolean getBluetoothAdapter(){

        //블루투스 매니저 객체 변수를 얻기
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A device without Bluetooth hardware has no adapter; returning false stops startScan
        // before it touches ble_scanner_.
        if(mBluetoothAdapter == null){
            Log.v("err", "디바이스에서 블루투스를 지원 하지 않음");
            return false;
        }
        //BLE 스캐너 객체 변수를 얻기
        ble_scanner_ = mBluetoothAdapter.getBluetoothLeScanner();

        return true;
    }

    //BLE 스캔 결과를 받는 Callback 클래스
    private class BLEScanCallback extends ScanCallback {

        BLEScanCallback(Map<String, BluetoothDevice> cb_devices){
        }


        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d("BLEScanCallback", "onScanResult");
            BluetoothDevice device = result.getDevice(); //스캔된 기기

            appendDevice(device);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice(); //스캔된 기기

                appendDevice(device);
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLEScanCallback", "BLE scan failed with code " + errorCode);
        }
    };

    private void appendDevice(final BluetoothDevice device)
    {
        // Scan callbacks run off the UI thread, and the list and adapter may only be changed on
        // it, so every insertion is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiAppendDevice(device);
            }
        });
    }

    private void uiAppendDevice(final BluetoothDevice device)
    {
        // Devices are checked for duplicates before the name test. Only a non-null name containing
        // "BLE" is listed: a device named "XYZ BLE 01" gets a row, while an unnamed one or one
        // named "XYZ" is dropped and tested again on its next advertisement.
        if (uiIsInList(device))
            return;

        Map<String, Object> map = new HashMap<String, Object>();
        if(device.getName() == null){
            return;
        }else if(device.getName().contains("BLE")){
            map.put(sName,  device.getName());
            map.put(sAddr,  device.getAddress());
            map.put(sDevice,  device);
            Log.d(TAG,"device name "+device.getName()+", device address"+device.getAddress() +" ,device"+device);
            mRecords.add(map);
            mAdapter.notifyDataSetChanged();
        }else{
            return;
        }
    }



    /**
     * Linear scan comparing stored address strings, so with n rows each advertisement costs n
     * comparisons; running on the UI thread, it never overlaps an insertion.
     */
    private boolean uiIsInList(BluetoothDevice device)
    {
        for (Map<String, Object> map : mRecords)
        {
            // Every stored map has an sAddr entry because uiAppendDevice adds only complete maps.
            String sAddress = map.get(sAddr).toString();
            if (sAddress.equals(device.getAddress()))
                return true;
        }
        return false;
    }



    //터치한 기기를 선택하고 연결
    class ItemClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            stopScan();

            // The device is stored before binding because EZBle's onServiceConnected reads it from
            // ScannerApplication.
            ScannerApplication.getInstance().setblueToothDevice((BluetoothDevice)mRecords.get(position).get(sDevice));
            mEZble.startService();
            // connect is delayed 100 ms to give the asynchronous bind time to deliver
            // onServiceConnected, which sets the service and device that connectToDevice uses.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mEZble.connect();
                }
            }, 100);

            // RESULT_OK only means a device was chosen; whether notifications were enabled is
            // reported later through EZBle's connect listener.
            setResult(RESULT_OK);
            finish();


        }
    }

    public void onClickCancel(View v) {
        stopScan();
        // Clearing the stored device means a later bind picks up no device; onDisconnected and
        // stopService each return early when the service was never bound.
        ScannerApplication.getInstance().setblueToothDevice(null);
        mEZble.onDisconnected();
        mEZble.stopService();
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
