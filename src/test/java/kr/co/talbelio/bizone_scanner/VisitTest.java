/*
 * Tests that feed scanner chunks into MainActivity's private Bluetooth handler as message code 2
 * with UTF-8 bytes, the way the scanner would. After each chunk the main looper is idled, so the
 * activity has handled it before the checks run. Results are read from four places: the
 * visitorinfo table through DBHelper, the visitorlist adapter, the latest toast, and the raw
 * resource of the last MediaPlayer created. setUp must run first because it registers the player
 * listener and fetches the handler that scan() uses.
 */
package kr.co.talbelio.bizone_scanner;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;

/** Scanner chunks on MainActivity's handler record a visit with its sound. */
public class VisitTest extends AppTestBase {
    /**
     * Filled by the create listener with every MediaPlayer the activity makes, so the last entry
     * is the most recent sound.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private MainActivity main;
    private Handler scannerHandler;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is read by reflection, so renaming the _handlerBT field breaks every test
        // here.
        Field handler = MainActivity.class.getDeclaredField("_handlerBT");
        handler.setAccessible(true);
        scannerHandler = (Handler) handler.get(main);
    }

    private void scan(String chunk) {
        // A null chunk sends a null payload, which drives the activity's failure path.
        scannerHandler.obtainMessage(2, chunk == null ? null : chunk.getBytes(StandardCharsets.UTF_8)).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the sound thread and returns the raw resource of the last sound. */
    private int lastSound() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return sounds.get(sounds.size() - 1).getSourceResId();
    }

    private JSONObject shownRow(int position) {
        // Each list item is a JSONObject with the _id, _qrdata and _tempdata keys.
        return (JSONObject) shown().getItem(position);
    }

    private ListAdapter shown() {
        return ((ListView) main.findViewById(R.id.visitorlist)).getAdapter();
    }

    private long storedRows() {
        // Counts rows in the table directly, because the list shows only part of them.
        return DatabaseUtils.queryNumEntries(DBHelper.getInstance(main).getReadableDatabase(), "visitorinfo");
    }

    @Test
    public void qrChunksThenANormalTemperatureStoreOneVisitWithThePassSound() throws Exception {
        // Chunks are joined until a temperature arrives, so "QR-0001-" and "ABCD" are stored as
        // QR-0001-ABCD.
        scan("QR-0001-");
        scan("ABCD");
        scan("36.58");

        assertEquals(1, storedRows());
        assertEquals(1, shown().getCount());
        assertEquals("1", shownRow(0).getString("_id"));
        assertEquals("QR-0001-ABCD", shownRow(0).getString("_qrdata"));
        assertEquals("발열X", shownRow(0).getString("_tempdata"));
        assertEquals(R.raw.tempcheck_pass, lastSound());
    }

    @Test
    public void aTemperatureOf37Point5IsStoredAsFeverWithTheFailSound() throws Exception {
        scan("QR-0002");
        // 37.50 counts as fever, so the fever bound includes 37.5.
        scan("37.50");

        assertEquals("발열O", shownRow(0).getString("_tempdata"));
        assertEquals(R.raw.tempcheck_restriction, lastSound());
    }

    @Test
    public void readingsThatCannotMakeAVisitOnlyWarn() {
        // A temperature arriving before any QR code only warns and plays the restriction sound.
        scan("36.50");
        assertEquals("QR코드를 먼저 찍어주세요", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.tempcheck_restriction, lastSound());

        scan("QR-0003");
        // After a QR code, a chunk that is not a temperature, such as ABCDE or an error text, asks
        // for the measurement to be repeated.
        scan("ABCDE");
        assertEquals("체온측정을 다시 해주세요", ShadowToast.getTextOfLatestToast());
        scan("Temperature error");
        assertEquals("체온측정을 다시 해주세요", ShadowToast.getTextOfLatestToast());

        scan(null);
        assertEquals("요청이 실패되었습니다. 잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRows());
    }

    @Test
    public void idsCountPerDayAndTheListKeepsTheFiveNewest() throws Exception {
        // Six visits with temperatures from 36.51 to 36.56 are all below the fever bound.
        for (int i = 1; i <= 6; i++) {
            scan("QR-000" + i);
            scan("36.5" + i);
        }
        assertEquals(6, storedRows());
        // Six rows are stored but the list keeps five, oldest first: ids 2 to 6 at positions 0 to
        // 4.
        assertEquals(5, shown().getCount());
        assertEquals("2", shownRow(0).getString("_id"));
        assertEquals("6", shownRow(4).getString("_id"));

        // commit writes synchronously, so the stored date is already in the past when the next
        // visit is saved, and its id restarts at 1.
        main.getSharedPreferences("Pref", MODE_PRIVATE).edit().putString("insertdate", "2000/01/01").commit();
        scan("QR-0007");
        scan("36.57");
        assertEquals("1", shownRow(4).getString("_id"));
        assertEquals("QR-0007", shownRow(4).getString("_qrdata"));
    }
}
