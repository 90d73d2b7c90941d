/*
 * Shows a splash layout for one second, then checks the coarse location, fine location and
 * external storage permissions. If all three are granted, it opens MainActivity and finishes.
 * Otherwise a dialog asks whether to go on: Yes requests the three permissions, and No closes the
 * screen. onRequestPermissionsResult shows a toast naming the missing kind and finishes on any
 * denial, and opens MainActivity only when every returned result is granted.
 */
package kr.co.talbelio.bizone_scanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class coveractivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coveractivity);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the delay has already closed the splash.
                if (!isFinishing())
                    checkPermission();
            }
        }, 1000);
    }
    private void checkPermission(){
        // checkSelfPermission is the Context method from API 23. All three permissions must be
        // granted to skip the prompt.
        if(   checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)     // 위치 접근
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)     // 위치 접근
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)     // 저장소 접근
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("권한이 필요합니다.")
                    .setMessage("이 기능을 사용하기 위해서는 단말기의 \"위치, 저장소 \"권한이 필요합니다. 계속 하시겠습니까?")
                    .setPositiveButton("네", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1 is the code that onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions( coveractivity.this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 'NO' 에 대한 이벤트 리스너
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result, as when the request is interrupted, does nothing and leaves the
                // splash open.
                if (permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // Stops without acting if there are fewer results than permissions.
                        if (grantResults.length <= i) {
                            return;
                        }

                        boolean isGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        String showMessage = "";

                        // Picks the toast text by permission kind. Any other permission gets an
                        // empty message.
                        if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                                || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showMessage = "위치 접근 권한이 필요합니다.";
                        }
                        else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessage = "파일 접근 권한이 필요합니다.";
                        }
                        if (!isGranted) {
                            Toast.makeText(this, showMessage, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    // Reached only when every result was granted.
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            return;
        }
    }
}
