/*
 * Groups three callback interfaces for Bluetooth work: a connect result, scan results with a
 * finish signal, and reader results with a timeout. MainActivity implements only the connect
 * callback.
 */
package kr.co.talbelio.bizone_scanner;

import android.bluetooth.BluetoothDevice;

public class SdkLinstener{


    public interface Connectlistener
    {
        void onConnectResultlistener(boolean state);
    }

    public interface Scanlistener
    {
        void onScanResultListener(BluetoothDevice bleDevice, String deviceName, String deviceAddr);
        void onScanResultfinishListener(boolean state);

    }

    public interface ReaderResultlistener
    {
        void onResultlistener(byte[] respBuf);//결과 알려줌
        void onErrorTimeOut();//타임 아웃
    }
    

}
