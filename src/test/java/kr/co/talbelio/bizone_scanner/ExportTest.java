/*
 * Drives DailyVisitorList's KakaoTalk button. installKakaoTalk makes the package look installed in
 * the shadow package manager. send builds the activity and clicks the button, and each test then
 * checks the next started intent or the latest toast. The first test follows a successful export
 * down to the cells of the .xls file. The second walks through three refusals in turn, each ending
 * in its own toast.
 */
package kr.co.talbelio.bizone_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import kr.co.talbelio.bizone_scanner.DB.DBHelper;

/** The visitor list exported as .xls and handed to KakaoTalk. */
public class ExportTest extends AppTestBase {

    /**
     * Registers the package together with a MAIN/LAUNCHER activity, so lookups by package name and
     * by launcher intent both find KakaoTalk.
     */
    private void installKakaoTalk() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.kakao.talk";
        pm.installPackage(info);
        ComponentName launcher = new ComponentName("com.kakao.talk", "com.kakao.talk.Launcher");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private DailyVisitorList send() {
        // setup() runs create, start and resume before the click, so rows must be stored before
        // send is called.
        DailyVisitorList visitors = Robolectric.buildActivity(DailyVisitorList.class).setup().get();
        visitors.findViewById(R.id.btn_kakaosend).performClick();
        return visitors;
    }

    @Test
    public void everyRowIsWrittenToVisitorlistXlsAndSentToKakaoTalk() throws Exception {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // As on Android, the public Documents folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(documents.getParentFile().toPath());
        installKakaoTalk();
        // Rows from yesterday and today are both exported, so the export is not limited to today's
        // rows.
        addVisitor(1, 1, "QR-0001");
        addVisitor(1, 0, "QR-0002");

        Intent sent = shadowOf(send()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.kakao.talk", sent.getComponent().getPackageName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI path is the FileProvider's mapped name, not the file-system path, which is why
        // the real file is located separately from the Documents folder.
        assertEquals("kr.co.talbelio.bizone_scanner.fileprovider", uri.getAuthority());
        File file = new File(documents, "visitorlist.xls");
        assertEquals("/documents/visitorlist.xls", uri.getPath());

        try (InputStream in = new FileInputStream(file)) {
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            // Row 0 is the header, so two visitors give 3 physical rows; the visitor inserted
            // second lands in row 2.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            Row header = sheet.getRow(0);
            // Header cell 1 holds the date label and cell 4 the temperature label; data rows keep
            // the QR text in cell 3.
            assertEquals("날짜", header.getCell(1).getStringCellValue());
            assertEquals("체온", header.getCell(4).getStringCellValue());
            Row last = sheet.getRow(2);
            assertEquals("QR-0002", last.getCell(3).getStringCellValue());
            assertEquals("발열X", last.getCell(4).getStringCellValue());
        }
    }

    @Test
    public void withoutKakaoTalkOrWithoutRowsNothingIsSent() {
        addVisitor(1, 0, "QR-0001");
        assertNull(shadowOf(send()).getNextStartedActivity());
        assertEquals("카카오톡이 설치되어있지 않습니다.", ShadowToast.getTextOfLatestToast());

        installKakaoTalk();
        // Empties the table, so only the missing-data case is left to refuse the send.
        DBHelper.getInstance(app).getWritableDatabase().delete("visitorinfo", null, null);
        assertNull(shadowOf(send()).getNextStartedActivity());
        assertEquals("저장된 데이터가 없습니다.", ShadowToast.getTextOfLatestToast());

        // A file that cannot be written is not sent.
        addVisitor(1, 0, "QR-0001");
        // A directory with the file's name makes opening visitorlist.xls for writing fail.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "visitorlist.xls").mkdir();
        assertNull(shadowOf(send()).getNextStartedActivity());
        assertEquals("파일을 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }
}
