/*
 * Robolectric tests of the app's start-up path: the launcher activity in the manifest must be
 * coveractivity, and it moves on to MainActivity only when the location and storage permissions
 * are held. When they are missing, a dialog asks for them and the permission result decides the
 * next step. launch() is shared by three tests: it starts the real launcher intent and advances
 * the main looper one second so the delayed hand-off can run. Permissions must be granted before
 * launch() for the splash to skip its dialog.
 */
package kr.co.talbelio.bizone_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The launcher from the manifest, its permission check and the way on to MainActivity. */
public class StartTest extends AppTestBase {
    /**
     * Every result array passed to onRequestPermissionsResult pairs with these three entries in
     * this order, and the request is expected to ask for exactly three.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Resolves the activity class from the package's launch intent rather than naming it, so a
     * changed manifest launcher fails the class assertion.
     */
    private Activity launch() throws Exception {
        assertTrue(app instanceof ScannerApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(coveractivity.class, cls);
        Activity cover = Robolectric.buildActivity(cls, launcher).setup().get();
        // peek does not consume the intent, so this only proves nothing was started during setup
        // and the move waits for the delay.
        assertNull(shadowOf(cover).peekNextStartedActivity());
        // One second of main-looper time lets the splash's delayed step run before the caller
        // inspects it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return cover;
    }

    @Test
    public void grantedPermissionsOpenMainActivityAfterOneSecond() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity cover = launch();

        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cover.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A non-null adapter shows MainActivity built its visitor list from the intent it was
        // given.
        assertTrue(((ListView) main.findViewById(R.id.visitorlist)).getAdapter() != null);
    }

    @Test
    public void backDuringTheDelayClosesTheSplashWithoutOpeningMainActivity() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity cover = Robolectric.buildActivity(coveractivity.class).setup().get();
        // Back is pressed before the delay runs, and idling a full second afterwards checks that
        // the pending start never fires.
        cover.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(cover.isFinishing());
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionsTheDialogRequestsThemAndADenialCloses() throws Exception {
        Activity cover = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button triggers the permission request, and idling lets the click finish
        // before the request is inspected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Request code 1 is the code later handed back to onRequestPermissionsResult.
        assertEquals(1, shadowOf(cover).getLastRequestedPermission().requestCode);
        assertEquals(3, shadowOf(cover).getLastRequestedPermission().requestedPermissions.length);
        // A single denial among three grants is enough to show the file-access toast and finish
        // the splash.
        cover.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("파일 접근 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(cover.isFinishing());
        // Robolectric records the permission request as a started activity with this action, so it
        // comes first, and the following null proves MainActivity was never started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(cover).getNextStartedActivity().getAction());
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void noClosesTheSplashAndAResultGrantingAllOpensMainActivity() throws Exception {
        Activity cover = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cover.isFinishing());
        assertNull(shadowOf(cover).getNextStartedActivity());

        // A fresh splash is launched, and a result granting all three opens MainActivity even
        // though no dialog button was pressed.
        cover = launch();
        cover.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cover.isFinishing());
    }
}
