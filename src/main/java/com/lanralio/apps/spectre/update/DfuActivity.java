package com.lanralio.apps.spectre.update;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Sends the firmware package to the stored watch through the library's DfuService and shows its
 * progress. On completion the hands are set again in EditTimeActivity (fromDFU).
 */
public class DfuActivity extends AppCompatActivity {
    TextView textViewProgress;
    ProgressBar progressBar;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        textViewProgress = (TextView) findViewById(R.id.textViewProgress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        // The service's notification needs its channel from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // Only a fresh start sends the package. A recreated screen, or one opened from the
        // service's notification (its intent carries the address), follows the running update.
        if (savedInstanceState == null
                && !getIntent().hasExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String watchMacSp = settings.getString("watchMacSp", "");
            new DfuServiceInitiator(watchMacSp)
                    .setZip(R.raw.firmware_placeholder)
                    .start(this, DfuService.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed,
                                      float avgSpeed, int currentPart, int partsTotal) {
            textViewProgress.setText(percent + "%");
            progressBar.setProgress(percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Intent intent = new Intent(DfuActivity.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromDFU", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            showFailed();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            showFailed();
        }
    };

    // The stored watch is left as it was; the user may go back and try again.
    void showFailed() {
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.notice))
                .setMessage(R.string.update_failed)
                .setPositiveButton(getText(R.string.confirm), null)
                .show();
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
