/*
 * Holds the process-wide application object, published in onCreate and read through getInstance,
 * which returns null before onCreate and after onTerminate. It also carries a Bluetooth device
 * reference that any screen can set or read; passing null clears it.
 */
package kr.co.talbelio.bizone_scanner;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import kr.co.talbelio.bizone_scanner.Service.BluetoothService;

public class ScannerApplication extends Application {
    private static volatile ScannerApplication _instance = null;

    /*전역 변수로 사용할 변수들을 정의한다.*/

    private BluetoothDevice m_bleDevice = null;//블루투소 장치
    private BluetoothService bt_service = null;

    public BluetoothService getbt_service() {
        return bt_service;
    }

    public void setbt_service(BluetoothService m_service) {
    }

    public static synchronized ScannerApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // MainActivity passes this instance to EZBle, which works because Application.onCreate
        // runs before any activity starts.
        _instance = this;
    }

    public void setblueToothDevice(BluetoothDevice device) {
        if(device==null) {
            m_bleDevice = null;
            return;
        }
        this.m_bleDevice=device;
    }

    public BluetoothDevice getblueToothDevice(){
        return m_bleDevice;
    }

    @Override
    public void onTerminate() {
        _instance = null;
        System.gc();
        System.exit(0);
        super.onTerminate();
    }
}
