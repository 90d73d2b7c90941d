/*
 * Checks the screens built on the stored data. Preferences key Bizname in file "Pref" and rows
 * from addVisitor are written before each activity is built, because setup() runs the lifecycle
 * that reads them. The tests cover MainActivity's header, its short visitor list and the purge of
 * old rows, the orientation-dependent list buttons, and the settings menu. They also cover
 * SigupActivity's name form and DailyVisitorList's full list. startedClass reads the next started
 * intent, so each call checks a new start.
 */
package kr.co.talbelio.bizone_scanner;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;

/** The main screen, its settings menu, store info and the visitor list. */
public class ScreensTest extends AppTestBase {

    /**
     * The cast means the view must be a TextView or subclass; anything else throws
     * ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String startedClass(Activity from) {
        // Consumes the recorded intent; if nothing was started it is null and getComponent throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsTheNameAndTodaysFiveNewestAndPurgesRowsOlderThan28Days() {
        // commit() writes synchronously, so the activity built afterwards reads the new name.
        app.getSharedPreferences("Pref", MODE_PRIVATE).edit().putString("Bizname", "행복식당").commit();
        for (int i = 1; i <= 7; i++) {
            addVisitor(i, 0, "QR-CODE-00" + i);
        }
        // Rows 27 and 29 days old place the purge limit between them: the first must survive and
        // the second must go.
        addVisitor(8, 27, "kept");
        addVisitor(9, 29, "purged");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        assertEquals("행복식당", text(main.findViewById(R.id.tv_bizname)));
        ListView list = main.findViewById(R.id.visitorlist);
        // Seven rows exist for today, but five are shown; the first shown carries count 3,
        // matching the rows numbered 3 to 7.
        assertEquals(5, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("3", text(first.findViewById(R.id.tv_count)));
        // "QR-CODE-003" has 11 characters and is shown as its first 10 plus "...".
        assertEquals("QR-CODE-00...", text(first.findViewById(R.id.tv_qrdata)));
        assertEquals("발열X", text(first.findViewById(R.id.tv_tempdata)));
        // 9 rows were inserted and only the 29-day row is purged, leaving 8.
        assertEquals(8, DatabaseUtils.queryNumEntries(DBHelper.getInstance(app).getReadableDatabase(), "visitorinfo"));
        assertEquals(0, DatabaseUtils.queryNumEntries(DBHelper.getInstance(app).getReadableDatabase(), "visitorinfo",
                "_qrdata = ?", new String[]{"purged"}));

        // After midnight today has no rows, and the ListView learns that its list is empty.
        DBHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE visitorinfo SET _date = '2000-01-01'");
        // pause and resume make the screen reload its list after the dates change.
        controller.pause().resume();
        // Uses ListView.getCount, which changes only when the ListView is told that the data
        // changed, unlike the adapter's count.
        assertEquals(0, list.getCount());
    }

    @Test
    public void eachOrientationShowsOneListButtonAndBothOpenTheVisitorList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View portrait = main.findViewById(R.id.btn_dailyvisitorlist);
        View landscape = main.findViewById(R.id.btn_dailyvisitorlist2);
        assertEquals(View.VISIBLE, portrait.getVisibility());
        assertEquals(View.GONE, landscape.getVisibility());

        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called directly with a copied configuration, so only the activity's own handling of the
        // change is exercised.
        main.onConfigurationChanged(config);
        assertEquals(View.GONE, portrait.getVisibility());
        assertEquals(View.VISIBLE, landscape.getVisibility());

        // performClick fires a listener even on a GONE view, so both buttons can be checked in one
        // orientation.
        portrait.performClick();
        assertEquals(DailyVisitorList.class.getName(), startedClass(main));
        landscape.performClick();
        assertEquals(DailyVisitorList.class.getName(), startedClass(main));
    }

    @Test
    public void settingsMenuOffersBluetoothAndOpensStoreInfo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_setting).performClick();

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertNotNull(menu.findViewById(R.id.v_menu_main_bluetoothConnectTv));
        menu.findViewById(R.id.menu_storeinfo).performClick();
        // Choosing store info closes the menu before SigupActivity starts.
        assertFalse(menu.isShowing());
        assertEquals(SigupActivity.class.getName(), startedClass(main));
    }

    @Test
    public void storeInfoSavesTheNameThatTheMainScreenShowsOnResume() {
        app.getSharedPreferences("Pref", MODE_PRIVATE).edit().putString("Bizname", "행복식당").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SigupActivity sigup = Robolectric.buildActivity(SigupActivity.class).setup().get();
        EditText name = sigup.findViewById(R.id.et_Bizname);
        // The form opens already filled with the saved name.
        assertEquals("행복식당", name.getText().toString());

        name.setText("새빛상회");
        sigup.findViewById(R.id.btn_save).performClick();
        // Saving finishes the form, and MainActivity shows the new name only after its next
        // resume.
        assertTrue(sigup.isFinishing());
        main.pause().resume();
        assertEquals("새빛상회", text(main.get().findViewById(R.id.tv_bizname)));
    }

    @Test
    public void visitorListShowsEveryStoredRow() {
        for (int i = 1; i <= 6; i++) {
            addVisitor(i, 0, "QR" + i);
        }
        // Reuses _id 1 with a date three days back; the full list still counts it as a separate
        // row.
        addVisitor(1, 3, "earlier");

        DailyVisitorList visitors = Robolectric.buildActivity(DailyVisitorList.class).setup().get();
        ListView list = visitors.findViewById(R.id.dailyvisitorlist);
        assertEquals(7, list.getAdapter().getCount());
        // The older row comes last, at position 6 after the six rows from today.
        assertEquals("earlier", text(list.getAdapter().getView(6, null, list).findViewById(R.id.tv_qrdata)));
    }
}
