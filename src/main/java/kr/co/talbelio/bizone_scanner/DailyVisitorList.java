/*
 * Loads every row of the visitorinfo table into JSON objects for the list. On the send button it
 * writes them to an .xls workbook in the public Documents folder and shares it with the app whose
 * package is com.kakao.talk. init opens the database and binds the adapter to list. selectAllData
 * fills list and records columnNames, which makeExcel then uses to order the cells of each
 * exported row. The export stops with a toast when that app is missing, when there is no data, or
 * when the file cannot be written.
 */
package kr.co.talbelio.bizone_scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;
import kr.co.talbelio.bizone_scanner.adapter.VisitorListAdapter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows every visitorinfo row and exports them as an .xls file sent to the messaging package
 * checked in makeExcel.
 */
public class DailyVisitorList extends AppCompatActivity implements View.OnClickListener {
    private DBHelper dbHelper = null;
    SQLiteDatabase database = null;

    private VisitorListAdapter mAdapter;
    /**
     * Filled by selectAllData and read by both the adapter and makeExcel; each object maps a
     * column name to that column's string value.
     */
    ArrayList<JSONObject> list;
    /**
     * Column order of the last query; makeExcel writes cells in this order, so selectAllData must
     * have run before an export.
     */
    String[] columnNames;

    private Button btn_kakaosend;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_visitor_list);

        init();
        selectAllData();
    }

    private void init() {
        btn_kakaosend=findViewById(R.id.btn_kakaosend);
        listView=findViewById(R.id.dailyvisitorlist);


        btn_kakaosend.setOnClickListener(this);
        dbHelper = DBHelper.getInstance(this);
        database = dbHelper.getWritableDatabase();
        dbHelper.onCreate(database);

        list = new ArrayList<JSONObject>();
        mAdapter = new VisitorListAdapter(this, list);
        listView.setAdapter(mAdapter);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_kakaosend:
                makeExcel();
                break;
        }
    }

    private void selectAllData(){
        if (database == null) {
            return;
        }
        list.clear();
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("SELECT * FROM visitorinfo");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        cursor.moveToFirst();
        // Column names are taken before the empty check, so they are set even when the table has
        // no rows.
        columnNames = cursor.getColumnNames();
        if(cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        do {
            JSONObject objResult = new JSONObject();
            for (int i = 0; i < columnNames.length; i++) {
                try {
                    // Every column is read as a string. A SQL NULL gives a null value, which
                    // JSONObject.put treats as removing the key, so that column is absent from the
                    // object.
                    objResult.put(columnNames[i], cursor.getString(cursor.getColumnIndex(columnNames[i])));
                } catch (JSONException e) {

                } catch (NoSuchMethodError t) {
                }
            }
            list.add(objResult);
        } while (cursor.moveToNext());
        cursor.close();
        // The adapter holds this same list, so notifying is enough to redraw it.
        mAdapter.notifyDataSetChanged();
    }

    private void makeExcel(){
        // The package check comes first so no workbook is built when the target app is absent.
        if( isPackageInstalled(DailyVisitorList.this, "com.kakao.talk") == false ){
            Toast.makeText(DailyVisitorList.this,"카카오톡이 설치되어있지 않습니다.", Toast.LENGTH_LONG).show();
        }else {
            //HSSFWorkbook 기본 엑셀파일 객체 생성
            Workbook wb = new HSSFWorkbook();
            //HSSFSheet 기본 sheet 생성
            Sheet sheet = wb.createSheet("Sheet");

            if(list.size() != 0){
                // Row 0 is the header and each record takes the next row, so three records fill
                // rows 0 to 3.
                int mRowNum = 0;
                int mCellNum;
                String strTo = null;

                //HSSFRow 줄 생성
                Row rowTitle = sheet.createRow(mRowNum++);
                // The header has five fixed labels, while data rows get one cell per entry in
                // columnNames; labels and values line up only when the query returns five columns
                // in that order.
                String[] columnNamesKor = {" ", "날짜", "방문시간", "QR코드", "체온"};
                //HSSFCell 셀 생성
                for (mCellNum = 0; mCellNum < columnNamesKor.length; mCellNum++) {
                    Cell cell = rowTitle.createCell(mCellNum);
                    cell.setCellValue(columnNamesKor[mCellNum]);
                }
                //리스트의 내용물 셀과 행에 넣어주기
                for (int i = 0; i < list.size(); i++) {
                    //한 행에 값을 넣어주기 위한 객체 생성 및 루프로 돌려주기
                    JSONObject objJson = list.get(i);
                    Row rows = sheet.createRow(mRowNum++);
                    for (mCellNum = 0; mCellNum < columnNames.length; mCellNum++) {
                        try {
                            // The cell is created before the lookup, so a column missing from the
                            // object throws JSONException and leaves that cell empty without
                            // shifting later cells.
                            Cell cell = rows.createCell(mCellNum);

                            strTo = (String) objJson.get(columnNames[mCellNum]);
                            cell.setCellValue(strTo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //엑셀을 임시저장하기 위한 임의 sd카드경로 및 파일명 생성
                File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                // The same file name is reused and opened with append false, so each export
                // overwrites the previous file.
                File file = new File(filePath, "visitorlist.xls");

                //엑셀을 외부에서 내보낼 수 있도록 파일 아웃풋 생성
                FileOutputStream fos;

                try {
                    //지정한 파일 경로에 엑셀 파일 생성
                    fos = new FileOutputStream(file, false);
                    wb.write(fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(DailyVisitorList.this,"파일을 저장하지 못했습니다.", Toast.LENGTH_LONG).show();
                    // Returning here skips the share, so the target app is never sent a file that
                    // failed to write.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(DailyVisitorList.this,"파일을 저장하지 못했습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                //카카오톡 실행을 위한 패키지명으로 인텐트 생성
                Intent ShareIntent = getPackageManager().getLaunchIntentForPackage("com.kakao.talk");


                //임시로 저장한 파일을 가지고 올 uri 생성 방식은 안드로이드 버전 마다 다르기 때문에 구분해 주어야 한다.
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    ShareIntent.setAction(Intent.ACTION_SEND);

                    // getUriForFile throws IllegalArgumentException unless the Documents path is
                    // covered by the paths configured for this provider authority.
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), "kr.co.talbelio.bizone_scanner.fileprovider", file);

                    ShareIntent.setDataAndType(fileUri, "application/excel");
                    ShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }else{
                    //전송할 행동을 지정해 준다.
                    ShareIntent.setAction(Intent.ACTION_SEND);

                    //엑셀 파일 타입을 지정한다.
                    ShareIntent.setType("application/excel");

                    //위에 만들어서 생성한 임시 엑셀파일을 매개변수로 가져온다.
                    fileUri = Uri.parse("file://" + file.getAbsolutePath());
                    ShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
                startActivity(ShareIntent);

            }else{
                Toast.makeText(DailyVisitorList.this,"저장된 데이터가 없습니다.", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Returns false only when getPackageInfo throws NameNotFoundException for the name, and true
     * otherwise.
     */
    public static  boolean isPackageInstalled(Context context, String packagename){
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
