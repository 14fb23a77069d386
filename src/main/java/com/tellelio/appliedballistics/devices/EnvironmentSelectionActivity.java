/*
 * Presents a two-step choice: first how the environment syncs, then, only when canUseExternalView
 * allows it, whether viewing is internal or external. Auto or manual stores sync mode 0 or 1
 * through deviceManager, sets hideSyncSection, and then either switches to the viewer section or
 * finishes. Internal or external stores view mode 0 or 1 and finishes. refresh switches to the
 * viewer section again whenever hideSyncSection is set, so resuming after the first step reopens
 * the second.
 */
package com.tellelio.appliedballistics.devices;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.bluetooth.BluetoothLeService;

import java.util.Locale;

public class EnvironmentSelectionActivity extends ABMobileNavigationBaseActivity {
    private LinearLayout ll_syncing, ll_viewer;
    private AppCompatButton btn_auto, btn_manual, btn_internal, btn_external;
    /**
     * Set once a sync mode is chosen and never cleared for this instance; refresh reads it.
     */
    private boolean hideSyncSection = false;

    public EnvironmentSelectionActivity() {
        super(R.layout.environment_sync_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ll_syncing = findViewById(R.id.ll_syncing);
        btn_auto = findViewById(R.id.button2);
        btn_manual = findViewById(R.id.button1);

        ll_viewer = findViewById(R.id.ll_default_view);
        btn_internal = findViewById(R.id.button4);
        btn_external = findViewById(R.id.button3);

        btn_auto.setOnClickListener(new HapticOnClickListener(v -> {
            hideSyncSection = true;
            deviceManager.setSync(0);

            if(canUseExternalView()){
                showViewerPicker();
            } else {
                finish();
            }
        }));

        btn_manual.setOnClickListener(new HapticOnClickListener(v -> {
            hideSyncSection = true;
            deviceManager.setSync(1);

            if(canUseExternalView()){
                showViewerPicker();
            } else {
                finish();
            }
        }));

        btn_internal.setOnClickListener(new HapticOnClickListener(v -> {
            deviceManager.setViewMode(0);
            finish();
        }));

        btn_external.setOnClickListener(new HapticOnClickListener(v -> {
            deviceManager.setViewMode(1);
            finish();
        }));

        TextView tv = findViewById(R.id.tv_sync_text);
        // Fills the description's format placeholder with the current rangefinder name from the
        // shared Bluetooth service.
        tv.setText(String.format(Locale.US, getString(R.string.auto_sync_env_desc), BluetoothLeService.rangefinderName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void refresh() {
        super.refresh();

        if(hideSyncSection){
            showViewerPicker();
        }
    }

    /**
     * Only toggles visibility, so repeated calls from refresh leave the same state.
     */
    private void showViewerPicker(){
        ll_syncing.setVisibility(View.GONE);
        ll_viewer.setVisibility(View.VISIBLE);
    }
}
