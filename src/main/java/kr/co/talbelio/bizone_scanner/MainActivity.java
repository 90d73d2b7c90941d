/*
 * Runs the main scanner screen. Byte chunks arriving on a Bluetooth handler are either appended to
 * pending QR text or read as a temperature. Each QR and temperature pair is stored as one visitor
 * row in the local SQLite table visitorinfo. The on-screen list shows at most five of today's
 * rows: selectTodayData reloads them on each resume, and insertData appends after each insert. The
 * shared preferences file Pref holds the per-day visitor counter and the business name. qrdata and
 * tempdata carry state from readResponse into insertData.
 */
package kr.co.talbelio.bizone_scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;
import kr.co.talbelio.bizone_scanner.adapter.VisitorListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Main";

    private Button btn_dailyvisitorlist, btn_dailyvisitorlist2;
    private ImageView btn_setting;
    private TextView tv_bizname;
    private DBHelper dbHelper = null;
    SQLiteDatabase database = null;
    /**
     * QR text built up from successive non-temperature chunks. It is cleared only after a
     * successful insert.
     */
    String qrdata = "";
    /**
     * Backing list shared with mAdapter, holding one JSONObject per row with every column read as
     * a string. Any change must be followed by notifyDataSetChanged.
     */
    ArrayList<JSONObject> list;

    /**
     * Fever flag for the row about to be inserted, set by readResponse just before it calls
     * insertData.
     */
    String tempdata = "";

    private VisitorListAdapter mAdapter;
    private ListView listView;


    private EZBle mEZble = null;
    private Handler _soundBackgroundHandler;

    private ProgressDialog progressDialog = null;
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Handed to EZBle in init, and each message is expected to carry the received bytes in obj. It
     * is created on the main thread, so readResponse and its toasts run there. A message with a
     * null obj only shows a failure toast and nothing is parsed.
     */
    private final Handler _handlerBT = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.obj == null) {

                Toast.makeText(MainActivity.this, "요청이 실패되었습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                return;
            }


            byte[] data = (byte[]) msg.obj;
            readResponse(data);

        }
    };

    /**
     * Called with the connect result. Success and failure alike just close the connecting dialog
     * that onActivityResult opened.
     */
    SdkLinstener.Connectlistener connectlistener = new SdkLinstener.Connectlistener() {
        @Override
        public void onConnectResultlistener(boolean state) {
            dismissDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        setContentView(R.layout.main);
        init();

        // Applies the starting orientation by calling the change handler directly. This must come
        // after init, which looks up the buttons the handler toggles.
        Configuration config = getResources().getConfiguration();
        onConfigurationChanged(config);

        // Sets the music stream volume to index 12 and shows the system volume panel each time the
        // screen is created.
        AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, AudioManager.FLAG_SHOW_UI);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // One of the two visitor-list buttons is visible at a time: the first in portrait, the
        // second in landscape. Any other orientation value leaves both as they were.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            btn_dailyvisitorlist.setVisibility(View.VISIBLE);
            btn_dailyvisitorlist2.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btn_dailyvisitorlist.setVisibility(View.GONE);
            btn_dailyvisitorlist2.setVisibility(View.VISIBLE);
        }
    }

    //초기화 함수
    private void init() {
        btn_dailyvisitorlist = findViewById(R.id.btn_dailyvisitorlist);
        btn_dailyvisitorlist2 = findViewById(R.id.btn_dailyvisitorlist2);
        tv_bizname = findViewById(R.id.tv_bizname);
        btn_setting = findViewById(R.id.btn_setting);
        listView = findViewById(R.id.visitorlist);

        btn_setting.setOnClickListener(this);
        btn_dailyvisitorlist.setOnClickListener(this);
        btn_dailyvisitorlist2.setOnClickListener(this);

        // EZBle receives the application object, the byte handler and the connect listener.
        mEZble = new EZBle(ScannerApplication.getInstance(), _handlerBT, connectlistener);


        // The writable database stays in the database field for the activity's life and is shared
        // by the select, insert and delete methods.
        dbHelper = DBHelper.getInstance(this);

        //DB를 열고 생성한다.
        database = dbHelper.getWritableDatabase();
        dbHelper.onCreate(database);

        // One background thread queues sound playback, so MediaPlayer setup runs off the main
        // thread and requests play one after another.
        HandlerThread soundBackgroundThread = new HandlerThread("soundBackground");
        soundBackgroundThread.start();
        _soundBackgroundHandler = new Handler(soundBackgroundThread.getLooper());

        list = new ArrayList<JSONObject>();
        mAdapter = new VisitorListAdapter(this, list);
        listView.setAdapter(mAdapter);
        // Each start removes rows dated more than 28 days back.
        deleteTo("28");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the business name saved by SigupActivity. An empty value leaves the layout's own
        // text in place.
        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        String bizname = prefs.getString("Bizname", "");
        if (!bizname.equals("")) {
            tv_bizname.setText(bizname);
        }

        // Reloads today's rows, so the list follows the current date after returning from other
        // screens.
        selectTodayData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }


    //가장 최근 데이터 5개만 가져옴
    private void selectTodayData() {
        if (database != null) {
            list.clear();
            StringBuilder sb = new StringBuilder();
            // Today means the device's local date as SQLite computes it.
            sb.append("\nSELECT * FROM visitorinfo WHERE _date = (DATE('now', 'localtime'))");

            Cursor cursor = database.rawQuery(sb.toString(), null);
            // Positions the cursor at row 0 first, so the relative move below counts from there.
            cursor.moveToFirst();
            String[] columnNames = cursor.getColumnNames();
            // Keeps only the last five rows. With 7 rows, the cursor moves from row 0 by 2 to row
            // 2, and the loop reads rows 2 to 6. With no rows it returns before the loop, leaving
            // the list cleared and the ListView told so.
            if (cursor.getCount() >= 5) {
                cursor.move(cursor.getCount() - 5);
            } else if (cursor.getCount() == 0) {
                cursor.close();
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                cursor.moveToFirst();
            }

            do {
                JSONObject row = new JSONObject();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        // Every column is read as a string keyed by its column name. A column that
                        // throws is left out of the row, and the load carries on.
                        row.put(columnNames[i], cursor.getString(cursor.getColumnIndex(columnNames[i])));
                    } catch (NoSuchMethodError e) {
                    } catch (JSONException e) {
                    }
                }
                list.add(row);
            } while (cursor.moveToNext());
            cursor.close();
            mAdapter.notifyDataSetChanged();
        }
    }


    //DB에 데이터를 추가함
    private void insertData() {
        if (database != null) {
            String count = "";
            SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);

            // insertdate and count form a per-day counter. If insertdate equals today's yyyy/MM/dd
            // date, count goes up by one; otherwise both reset to today and 1. For example, a
            // stored date of today with count 3 gives this row 4.
            String insertdate = prefs.getString("insertdate", "");

            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd");

            String formatDate = sdfNow.format(date);

            if (!insertdate.equals("")) {
                if (insertdate.equals(formatDate)) {
                    prefs = getSharedPreferences("Pref", MODE_PRIVATE);
                    count = String.valueOf(prefs.getInt("count", 0) + 1);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("count", Integer.parseInt(count));
                    edit.commit();
                } else {
                    prefs = getSharedPreferences("Pref", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();

                    count = "1";
                    edit.putString("insertdate", formatDate);
                    edit.putInt("count", 1);

                    edit.commit();
                }
            } else {
                prefs = getSharedPreferences("Pref", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();

                count = "1";
                edit.putString("insertdate", formatDate);
                edit.putInt("count", 1);

                edit.commit();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\nINSERT INTO visitorinfo (_id, _qrdata, _tempdata)");
            sb.append(" VALUES (?,?,?)");


            try {
                // The day counter is bound as the _id value, along with the pending QR text and
                // fever flag. The date column is not written here.
                database.execSQL(sb.toString(), new Object[]{count, qrdata, tempdata});

                StringBuilder sb2 = new StringBuilder();
                // Reads back today's rows and takes the last one as the new row, so its keys match
                // those loaded by selectTodayData.
                sb2.append("\nSELECT * FROM visitorinfo WHERE _date = (DATE('now', 'localtime'))");

                Cursor cursor = database.rawQuery(sb2.toString(), null);
                cursor.moveToLast();

                JSONObject row = new JSONObject();
                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        row.put(columnNames[i], cursor.getString(cursor.getColumnIndex(columnNames[i])));
                    } catch (NoSuchMethodError e) {
                    } catch (JSONException e) {
                    }
                }
                cursor.close();
                // Matches the five-row limit in selectTodayData by dropping the oldest row before
                // appending.
                if (list.size() > 4) {
                    list.remove(0);
                }
                list.add(row);
                mAdapter.notifyDataSetChanged();
                // With the pending pair cleared, the next temperature needs a fresh QR scan first.
                // If an exception is thrown, both values are kept.
                qrdata = "";
                tempdata ="";
            } catch (Exception e) {
                // The failure is only logged. By this point the counter in preferences has already
                // been advanced.
                Log.d(TAG, sb.toString());

                e.printStackTrace();
            }
        }
    }

    //특정기간 다되면 데이터 삭제함
    public int deleteTo(String days) {
        // days is a day count placed directly into the SQL text. Null or empty deletes nothing and
        // returns 0. Otherwise it returns 1 on success and 0 if execSQL throws.
        if (days == null || days.equals("")) {
            Log.d("DBHelper", "data is empty.\ndays->" + days);
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\nDELETE FROM visitorinfo");
        // With days set to 28, the condition reads _date < DATETIME('now','-28 days').
        sb.append(" WHERE _date < DATETIME('now','-" + days + " days')");
        try {
            database.execSQL(sb.toString());
            return 1;
        } catch (Exception e) {
            Log.d("DBHelper", sb.toString());
            e.printStackTrace();
            return 0;
        }
    }

    private boolean readResponse(byte[] respBuf) {
        // Decodes the bytes with the platform default charset.
        String chunk = new String(respBuf);

        // The route is chosen by length or the word Temperature alone. Any five-character chunk
        // goes down the temperature path. Everything else is appended to qrdata, so a QR code can
        // arrive in several chunks.
        if (chunk.length() == 5 || chunk.contains("Temperature")) {
            // A reading that comes before any QR data is refused with the fail sound, and nothing
            // is stored.
            if (qrdata.equals("")) {
                Toast.makeText(MainActivity.this, "QR코드를 먼저 찍어주세요", Toast.LENGTH_LONG).show();
                exeSoundRing(false);
                return false;
            }
            // A chunk containing Temperature counts as a failed measurement. qrdata is kept, so
            // the next reading can still pair with it.
            if (chunk.contains("Temperature")) {
                Toast.makeText(MainActivity.this, "체온측정을 다시 해주세요", Toast.LENGTH_LONG).show();
                exeSoundRing(false);
                return false;
            }

            // Readings below 37.5 pass. "36.58" is stored as no fever with the pass sound; "37.50"
            // is stored as fever with the fail sound. Both cases insert a row. A reading that is no
            // number is rejected like "Temperature".
            float temperature;
            try {
                temperature = Float.valueOf(chunk);
            } catch (NumberFormatException e) {
                Toast.makeText(MainActivity.this, "체온측정을 다시 해주세요", Toast.LENGTH_LONG).show();
                exeSoundRing(false);
                return false;
            }
            if (temperature < 37.5) {
                tempdata = "발열X";
                if (!qrdata.equals("")) {
                    insertData();
                }
                exeSoundRing(true);
            } else {
                tempdata = "발열O";
                if (!qrdata.equals("")) {
                    insertData();
                }
                exeSoundRing(false);
                return false;
            }
        } else {
            qrdata += chunk;
        }
        // True means the chunk was accepted, either as QR text added or as a passing temperature
        // handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both list buttons open the same screen; only the one matching the current orientation is
        // shown.
        switch (v.getId()) {
            case R.id.btn_setting:
                new CustomDialog(this).callFunction();
                break;
            case R.id.btn_dailyvisitorlist:
                Intent intent = new Intent(this, DailyVisitorList.class);

                startActivity(intent);
                break;
            case R.id.btn_dailyvisitorlist2:
                Intent intent2 = new Intent(this, DailyVisitorList.class);

                startActivity(intent2);
                break;
        }
    }

    //블루투소 설정 다이얼로그
    class CustomDialog {
        private Context context;

        public CustomDialog(Context context) {
            this.context = context;
        }

        /**
         * Shows a menu dialog with no title and two entries: Bluetooth connect or disconnect, and
         * the store info screen. Each entry closes the dialog after it acts.
         */
        public void callFunction() {

            final Dialog dlg = new Dialog(context);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);//타이틀바 없애기
            dlg.setContentView(R.layout.view_main_menu);
            dlg.show();

            TextView bluetoothConnectTv = dlg.findViewById(R.id.v_menu_main_bluetoothConnectTv);
            TextView storeinfo = dlg.findViewById(R.id.menu_storeinfo);
            bluetoothConnectTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disconnected state opens the device picker; any other state disconnects.
                    int state = mEZble.getConnectState();
                    if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        Intent serverIntent = new Intent(MainActivity.this, ActivityDevicesList.class);
                        // The picker's result comes back through onActivityResult under REQ_CODE.
                        startActivityForResult(serverIntent, ActivityDevicesList.REQ_CODE);
                    } else {
                        mEZble.onDisconnected();
                    }
                    dlg.dismiss();
                }
            });
            storeinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SigupActivity.class);
                    startActivity(intent);
                    dlg.dismiss();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the device picker starts the connecting dialog, which
        // connectlistener later closes.
        switch (requestCode) {
            case ActivityDevicesList.REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ShowDialog();
                }
        }
    }

    //프로그레스 바표시
    private void ShowDialog() {
        // If a reference already exists, it is dropped and the method runs again, so every call
        // ends with a new dialog shown. dismissDialog keeps the reference, so any later call takes
        // the else branch.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("연결중입니다...");
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Horizontal);
            progressDialog.show();
        } else {
            progressDialog = null;
            ShowDialog();
        }
    }

    //프로그래스 바 종료
    private void dismissDialog() {
        // Does nothing if no dialog was ever created. The reference stays set after dismissal.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //소리 재생
    public void exeSoundRing(final boolean pass) {

        // Each call creates a new MediaPlayer on the sound thread and releases it when the sound
        // ends. Exceptions are ignored, so a failed sound never affects recording.
        _soundBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // true plays the pass sound; false plays the restriction sound.
                int RINGING_RESID = pass ? R.raw.tempcheck_pass : R.raw.tempcheck_restriction;//pass true, false
                try {
                    final MediaPlayer soundMediaPlayer = MediaPlayer.create(getApplicationContext(), RINGING_RESID);
                    if (soundMediaPlayer != null) {
                        soundMediaPlayer.setVolume(1.0f, 1.0f);
                        soundMediaPlayer.setLooping(false);
                        soundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        soundMediaPlayer.start();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
