package valmeMex.valmeMex.activities;

import android.os.Bundle;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;

/**
 * Shows the device and app information and offers to send it, with the log, by email.
 */
public class DiagnosticsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayErrorDialog(getString(R.string.diagnostics_title), DiagnosticsHelper.getAllDiagnosticInfoAsString(this),
                getString(R.string.diagnostics_send_button),
                (dialog, which) -> {
                    DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(this);
                    finish();
                },
                dialog -> finish());
    }
}
