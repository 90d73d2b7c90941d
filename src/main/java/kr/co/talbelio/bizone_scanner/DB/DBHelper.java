package kr.co.talbelio.bizone_scanner.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide helper for the visitor database. It is obtained through getInstance, and onUpgrade
 * runs only when the version number given there is raised above 1.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static DBHelper instance = null;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. It keeps the application
     * context, so the activity of the first call is not held.
     */
    public static synchronized DBHelper getInstance(Context context){
        if(instance == null)
            instance = new DBHelper(context.getApplicationContext(), "visiorinfo",null,1);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // When an insert leaves out _date and _time, SQLite fills them from the device's local
        // clock. _id has no constraint, so duplicate or null ids are stored as given.
        sqLiteDatabase.execSQL("CREATE TABLE if not exists visitorinfo (_id integer,_date date NOT NULL DEFAULT (DATE('now', 'localtime')),_time date NOT NULL DEFAULT (TIME('now', 'localtime')),_qrdata text ,_tempdata text);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE if exists visitorinfo");
        onCreate(sqLiteDatabase);
    }

}
