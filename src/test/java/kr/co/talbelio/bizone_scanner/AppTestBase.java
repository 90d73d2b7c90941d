/*
 * Base for the Robolectric tests. Before each test it clears DBHelper's static instance field by
 * reflection, so the next getInstance call builds a new helper. addVisitor writes rows straight
 * into visitorinfo, bypassing the screens, and every test clears RuntimeEnvironment.application
 * after it runs.
 */
package kr.co.talbelio.bizone_scanner;

import android.app.Application;
import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;

/**
 * Each test gets a fresh database, and ScannerApplication.onTerminate (System.exit) is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Relies on DBHelper keeping a static field named exactly "instance"; renaming that field
        // makes every test fail with NoSuchFieldException.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Stores a visitor row dated daysAgo days before today. */
    protected void addVisitor(int id, int daysAgo, String qrdata) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        // LocalDate.toString gives ISO yyyy-MM-dd text, so daysAgo 0 stores today's date in that
        // form.
        values.put("_date", LocalDate.now().minusDays(daysAgo).toString());
        values.put("_qrdata", qrdata);
        values.put("_tempdata", "발열X");
        // Tests reuse ids, such as _id 1 twice in ExportTest and ScreensTest, and still count both
        // rows.
        DBHelper.getInstance(app).getWritableDatabase().insert("visitorinfo", null, values);
    }

    @After
    public void skipTerminate() {
        RuntimeEnvironment.application = null;
    }
}
