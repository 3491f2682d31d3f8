/*
 * Robolectric tests that launch the app's launcher activity and drive it through its buttons,
 * dialogs and toasts. Each helper clicks a view and then drains the main looper, so whatever the
 * click posts is visible to the next assertion. Assertions read the latest dialog or toast from
 * Robolectric's shared shadow records, so each check must follow the action that produced it. A
 * scan is awaited by polling in real time, because the activity closes its progress dialog on its
 * own timer.
 */
package telvidex.antitracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTrackActivityTest {

    /**
     * This is the log text before any scan; scan output is appended after it, which the startsWith
     * and endsWith checks depend on.
     */
    private static final String START = "Press Scan for Spyware to begin!";

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    private ActivityController<? extends Activity> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the class through the launch intent, not by name, lets the first test prove
        // that the manifest's launcher entry points at AppTrackActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start, resume and visible, so its views
        // exist before any click.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private Activity launch() throws Exception {
        return start().get();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The shadow package manager reports this package as installed from now on, so it must be
        // installed before the scan or check that is expected to find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the messages the click posted, so dialogs and toasts exist before the caller
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log(Activity activity) {
        return ((TextView) activity.findViewById(R.id.spyPackageLog)).getText().toString();
    }

    /** Presses Scan and waits, idling the main looper, until the activity's own timer ends it. */
    private ProgressDialog scan(Activity activity) throws InterruptedException {
        click(activity, R.id.scanSpywareBtn);
        return awaitScan();
    }

    private ProgressDialog awaitScan() throws InterruptedException {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The 30-second deadline bounds the wait, so a dialog that never closes makes the
        // assertFalse below fail instead of hanging the run.
        long deadline = System.currentTimeMillis() + 30000;
        while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
            // Sleeping lets wall-clock time pass, and the idle that follows runs whatever has
            // become due by then.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private void pressResults(Activity activity, String title, int icon) {
        click(activity, R.id.checkSpywareResultBtn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        ImageView iconView = dialog.findViewById(android.R.id.icon);
        // The icon is compared by the resource id it was created from, not by its pixels.
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
        dialog.dismiss();
    }

    /** Types a name into the manual-check dialog and presses one of its buttons. */
    private void checkByName(Activity activity, String name, int button) {
        click(activity, R.id.scanManualBtn);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Input Package Name", shadowOf(input).getTitle().toString());
        ((EditText) shadowOf(input).getView()).setText(name);
        input.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView manualResult(String title) {
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals(title, shadowOf(result).getTitle().toString());
        return (TextView) shadowOf(result).getView();
    }

    @Test
    public void opensWithThreeButtonsAndThePrompt() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof AppTrackActivity);
        assertEquals("Scan for Spyware", ((Button) activity.findViewById(R.id.scanSpywareBtn)).getText().toString());
        assertEquals("Check Results", ((Button) activity.findViewById(R.id.checkSpywareResultBtn)).getText().toString());
        assertTrue(((Button) activity.findViewById(R.id.scanManualBtn)).getText().length() > 0);
        assertEquals(START, log(activity));
    }

    @Test
    public void scanLogsEveryPackageAfterTheTimer() throws Exception {
        install("com.systemservice");
        ActivityController<? extends Activity> controller = start();
        click(controller.get(), R.id.scanSpywareBtn);
        // Rotated during the delay: the results still reach the screen that is shown.
        RuntimeEnvironment.setQualifiers("+land");
        // Changing the qualifiers and then calling configurationChange can recreate the activity,
        // so controller.get() below fetches the instance that is currently shown.
        controller.configurationChange();
        ProgressDialog dialog = awaitScan();
        Activity activity = controller.get();
        assertFalse(shadowOf(dialog).isCancelable());
        String log = log(activity);
        // Each package gets one line, either "name: Installed!" or "name: Not installed."; the
        // first is com.gizmoquip.smstracker and the last is com.hellospy.system.
        assertTrue(log.startsWith(START + "\ncom.gizmoquip.smstracker: Not installed.\n"));
        assertTrue(log.contains("\ncom.systemservice: Installed! \nWarning: Advanced Spyware! Delete Immediately!\n"));
        assertTrue(log.endsWith("\ncom.hellospy.system: Not installed.\nPress Check Results to view the scan results."));
        // The multiline anchors count only lines that begin with a package name, so the scan
        // covers exactly 10 packages.
        assertEquals(10, Pattern.compile("(?m)^[\\w.]+: (Installed!|Not installed\\.)").matcher(log).results().count());
        // showedToast searches every toast shown, while the latest toast is the completion
        // message, so the detection toast came before it.
        assertTrue(ShadowToast.showedToast("App posing as system service detected"));
        assertEquals("Application scan completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, ((Button) activity.findViewById(R.id.checkSpywareResultBtn)).getCurrentTextColor());

        // Closed during the delay: the timer stops with the screen and no scan runs for it.
        ShadowToast.reset();
        click(activity, R.id.scanSpywareBtn);
        // The screen is destroyed while the scan delay is still pending, and the looper is drained
        // only after an 11-second real-time wait; zero toasts means no scan finished for that
        // screen.
        controller.pause().stop().destroy();
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void verdictFollowsTheScans() throws Exception {
        Activity activity = launch();
        pressResults(activity, "Perform a spyware scan first!", R.drawable.info);
        // Only this one dialog has been shown, so pressing Check Results before any scan starts no
        // progress dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        scan(activity);
        pressResults(activity, "Your device is clean", R.drawable.check);

        install("org.benews");
        scan(activity);
        pressResults(activity, "Someone may be tracking you", R.drawable.warning);
        String log = log(activity);
        // The log ends with the trailer, and split drops the trailing empty piece, so two scans
        // give exactly 2 pieces.
        assertEquals(2, log.split("Press Check Results to view the scan results.").length);
        // Both verdicts for org.benews appear, so the log accumulates across scans and is not
        // reset.
        assertTrue(log.contains("org.benews: Not installed.") && log.contains("org.benews: Installed!"));
    }

    @Test
    public void manualCheckShowsAnInstalledPackageInRed() throws Exception {
        install("com.example.found");
        Activity activity = launch();
        checkByName(activity, "com.example.found", DialogInterface.BUTTON_POSITIVE);
        TextView text = manualResult("com.example.found");
        assertEquals("Package com.example.found is installed.", text.getText().toString());
        // An installed package is shown in red, and a missing one in black.
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    @Test
    public void manualCheckOfMissingEmptyAndCancelled() throws Exception {
        Activity activity = launch();
        checkByName(activity, "com.example.missing", DialogInterface.BUTTON_POSITIVE);
        TextView text = manualResult("com.example.missing");
        assertEquals("Package com.example.missing is not installed.", text.getText().toString());
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        int shown = ShadowDialog.getShownDialogs().size();
        checkByName(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please input a package name.", ShadowToast.getTextOfLatestToast());
        // An empty name shows a toast and no result dialog, so only the input dialog adds to the
        // count.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        checkByName(activity, "com.example.missing", DialogInterface.BUTTON_NEGATIVE);
        // The negative button only closes the input dialog: the count rises by that dialog alone,
        // and it is no longer showing.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
