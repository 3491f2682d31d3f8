/*
 * Scans the device for a fixed list of package names and lets the user look up any package by
 * name, all through the package manager. A scan shows a progress dialog that a timer dismisses
 * after ten seconds, and the dialog's dismiss listener then runs the checks, appends one line per
 * package to the log view and sets detection flags. The results button reads those flags and the
 * log text to choose one of three dialogs, so it only reports findings after a scan's dismiss
 * listener has run. All work happens inside listeners wired up in onCreate, and state is shared
 * through the activity's fields.
 */
package telvidex.antitracking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that hosts the scan, results and manual lookup buttons; the listeners and the helper
 * methods below all share its fields.
 */
public class AppTrackActivity extends AppCompatActivity {

    Button scanSpywareBtn;
    Button checkSpywareResultBtn;
    Button scanManual;
    TextView spyPackageLog;

    /**
     * Detection flags, one per category; several packages can map to the same flag. Code in this
     * class only ever sets them to true and never clears them, so a hit from an earlier scan still
     * counts when results are checked.
     */
    boolean smsTrackerDetected;
    boolean earSpyDetected;
    boolean systemSpyDetected;
    boolean professionalSpyDetected;
    boolean fakeServiceDetected;
    boolean fakePlayStoreDetected;
    boolean maxxSpyDetected;
    boolean hiddenTrackerDetected;
    boolean locationTrackerDetected;
    boolean keyloggerDetected;
    boolean callRecorderDetected;
    boolean contactThiefDetected;
    boolean cameraSpyDetected;
    boolean messageInterceptDetected;
    boolean browserSpyDetected;
    boolean remoteAccessDetected = false;

    /**
     * Holds the text from the last manual lookup; it is overwritten on each OK press and read only
     * within that same handler.
     */
    private String m_Text = "";

    /**
     * The running scan's timer, cancelled when it fires or when the activity is destroyed.
     */
    Timer timer;


    /**
     * Binds the four views and installs the three click listeners; the views must be looked up
     * before the listeners run, because every handler reads or writes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_track);

        scanSpywareBtn = findViewById(R.id.scanSpywareBtn);
        checkSpywareResultBtn = findViewById(R.id.checkSpywareResultBtn);
        scanManual = findViewById(R.id.scanManualBtn);
        spyPackageLog = findViewById(R.id.spyPackageLog);

        // A scan runs in two stages: the progress dialog is shown first, and the package checks
        // run only in its dismiss listener, after the delay has passed.
        scanSpywareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(AppTrackActivity.this);
                dialog.setTitle("Scanning for Suspicious Applications");
                dialog.setMessage("Please wait...");
                dialog.setIndeterminate(true);
                // Not cancelable, so the back button cannot dismiss it early; the timer is the
                // normal way it closes, and closing it is what starts the checks.
                dialog.setCancelable(false);
                dialog.show();

                // To dismiss the dialog

                long delayInMillis = 10000;

                // Each scan makes a new Timer and stores it in the field, so onDestroy can reach
                // the latest one. The modal, non-cancelable dialog prevents a second scan from
                // starting while this one is pending.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer is cancelled inside its own task so its background thread ends
                        // after this single run; dismissing the dialog then triggers the listener
                        // below.
                        timer.cancel();
                        dialog.dismiss();
                    }
                }, delayInMillis);
                // Attached right after scheduling. The delay is 10000 ms, so the listener is in
                // place long before the task can dismiss the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each check appends to the existing log text rather than replacing it, so
                        // repeated scans pile up lines beneath earlier results.
                        if (isPackageInstalled("com.gizmoquip.smstracker", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.gizmoquip.smstracker: Installed!");
                            smsTrackerDetected = true;
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.gizmoquip.smstracker: Not installed.");
                        }
                        if (isPackageInstalled("com.microphone.earspy", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.microphone.earspy: Installed!");
                            earSpyDetected = true;
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.microphone.earspy: Not installed.");
                        }
                        // This package and the next one both set the same flag. Either one alone
                        // is enough to make the results dialog show the warning.
                        if (isPackageInstalled("com.idraobvsrab", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.idraobvsrab: Installed!");
                            systemSpyDetected = true;
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.idraobvsrab: Not installed.");
                        }
                        if (isPackageInstalled("com.systemservice", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.systemservice: Installed! \nWarning: Advanced Spyware! Delete Immediately!");
                            systemSpyDetected = true;
                            Toast.makeText(AppTrackActivity.this, "App posing as system service detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.systemservice: Not installed.");
                        }
                        if (isPackageInstalled("com.appmspy.pro", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.appmspy.pro: Installed! \nWarning: Advanced Spyware! Delete Immediately!");
                            professionalSpyDetected = true;
                            Toast.makeText(AppTrackActivity.this, "Professional spyware tool detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.appmspy.pro: Not installed.");
                        }
                        if (isPackageInstalled("com.mcell.tracker", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.mcell.tracker: Installed!");
                            professionalSpyDetected = true;
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.mcell.tracker: Not installed.");
                        }
                        if (isPackageInstalled("com.android.service", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.android.service: Installed! \nWarning: Advanced Spyware! Delete Immediately!");
                            fakeServiceDetected = true;
                            Toast.makeText(AppTrackActivity.this, "App posing as system service detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.android.service: Not installed.");
                        }
                        if (isPackageInstalled("org.benews", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\norg.benews: Installed! \nWarning: Advanced Spyware! Delete Immediately!");
                            fakePlayStoreDetected = true;
                            Toast.makeText(AppTrackActivity.this, "App posing as Google Play Store detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\norg.benews: Not installed.");
                        }
                        if (isPackageInstalled("com.hellospy", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.hellospy: Installed!");
                            maxxSpyDetected = true;
                            Toast.makeText(AppTrackActivity.this, "MaxxSpy detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.hellospy: Not installed.");
                        }
                        if (isPackageInstalled("com.hellospy.system", AppTrackActivity.this)) {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.hellospy.system: Installed!");
                            maxxSpyDetected = true;
                            Toast.makeText(AppTrackActivity.this, "HelloSpy detected", Toast.LENGTH_SHORT).show();
                        } else {
                            spyPackageLog.setText(spyPackageLog.getText()+ "\ncom.hellospy.system: Not installed.");
                        }
                        // Runs after all eleven checks whether or not anything was found, then
                        // tells the user how to proceed.
                        Toast.makeText(AppTrackActivity.this, "Application scan completed.", Toast.LENGTH_SHORT).show();
                        spyPackageLog.setText(spyPackageLog.getText().toString()+"\nPress Check Results to view the scan results.");
                        // Turns the results button's text green so it stands out once a scan has
                        // finished.
                        changeBtnTxtColor();
                    }
                });
            }
        });

        checkSpywareResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the log's exact text as a "never scanned" marker. Any appended scan line
                // changes it, so this prompt appears only before the first scan has added output.
                if (spyPackageLog.getText().toString().equals("Press Scan for Spyware to begin!")) {
                    new AlertDialog.Builder(AppTrackActivity.this)
                            .setTitle("Perform a spyware scan first!")
                            .setMessage("You must scan your device for tracking tools in order to view results.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(R.drawable.info)
                            .show();
                }
                // Clean only if every flag is false; any single true flag leads to the warning
                // dialog. For example, finding one package that sets professionalSpyDetected is
                // enough, whatever the others show.
                if (smsTrackerDetected == false && earSpyDetected == false && systemSpyDetected == false && professionalSpyDetected == false && fakeServiceDetected == false && fakePlayStoreDetected == false && maxxSpyDetected == false && hiddenTrackerDetected == false && locationTrackerDetected == false && keyloggerDetected == false && callRecorderDetected == false && contactThiefDetected == false && cameraSpyDetected == false && messageInterceptDetected == false && browserSpyDetected == false && remoteAccessDetected == false) {
                    // The empty branch keeps the "clean" dialog from appearing before any scan,
                    // when the prompt above is already showing.
                    if (spyPackageLog.getText().toString().equals("Press Scan for Spyware to begin!")) {

                    } else {
                        new AlertDialog.Builder(AppTrackActivity.this)
                                .setTitle("Your device is clean")
                                .setMessage("Your device is free of spyware and contains no installed monitoring or tracking tools.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(R.drawable.check)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(AppTrackActivity.this)
                            .setTitle("Someone may be tracking you")
                            .setMessage("Your device might be being monitored by an unknown source!\nWe recommend that you reset your phone immediately to prevent further theft of your personal details and information.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(R.drawable.warning)
                            .show();
                }
            }
        });

        scanManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppTrackActivity.this);
                builder.setTitle("Input Package Name");
                builder.setMessage("Input a package name to check if it exists on your device.");

                // The input box is created in code and used as the dialog's whole content view.
                // The OK handler reads it through this final reference.
                final EditText input = new EditText(AppTrackActivity.this);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes the text exactly as typed. Surrounding spaces are kept, so a
                        // padded name will not match an installed package.
                        m_Text = input.getText().toString();
                        // An empty name shows a hint and returns without opening a result dialog,
                        // so isPackageInstalled is never called with an empty string from here.
                        if (m_Text.length() < 1) {
                            Toast.makeText(AppTrackActivity.this, "Please input a package name.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The result dialog uses a red message for an installed package and a
                        // black one otherwise; apart from that colour and the wording, the two
                        // branches are the same.
                        if (isPackageInstalled(m_Text, AppTrackActivity.this)) {
                            AlertDialog.Builder dialog1 = new AlertDialog.Builder(AppTrackActivity.this);
                            dialog1.setTitle(m_Text);

                            TextView text = new TextView(AppTrackActivity.this);
                            text.setTextSize(20);
                            text.setTextColor(Color.RED);
                            text.setText("Package " + m_Text + " is installed.");
                            dialog1.setView(text);

                            dialog1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog2, int which) {

                                }});
                            dialog1.show();
                        } else {
                            AlertDialog.Builder dialog2 = new AlertDialog.Builder(AppTrackActivity.this);
                            dialog2.setTitle(m_Text);

                            TextView text = new TextView(AppTrackActivity.this);
                            text.setTextSize(20);
                            text.setTextColor(Color.BLACK);
                            text.setText("Package " + m_Text + " is not installed.");
                            dialog2.setView(text);

                            dialog2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog2, int which) {

                                }});
                            dialog2.show();
                        }
                    }
                });
                // Cancel closes the input dialog without reading the text, so the stored lookup
                // text keeps its previous value.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Cancels only the timer in the field, which belongs to the most recent scan.
     */
    @Override
    protected void onDestroy() {
        // A timer left running would dismiss the dialog after its window is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reports whether a package is installed by asking the package manager for its info and
     * treating NameNotFoundException as "absent". Any other exception propagates to the caller.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The returned PackageInfo is discarded; only whether this call throws matters.
            // GET_ACTIVITIES just asks for activity details to be filled in, which has no effect
            // on the result.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Public, but in this class it is called only at the end of a scan's dismiss listener. Nothing
     * here resets the colour later.
     */
    public void changeBtnTxtColor() {
        checkSpywareResultBtn.setTextColor(Color.GREEN);
    }

}
