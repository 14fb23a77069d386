/*
 * Shows the speed-tracker shot strings saved on one gun profile and the live connection state of
 * the device. The profile is read from the "guid" extra in onCreate. refresh() then reloads every
 * stage through speedtrackerManager and fills in the active-stage card. The remaining stages go to
 * the RecyclerView adapter. Stage edits from the adapter callback and the active card's menu go
 * back through the manager and then call refresh(). A BroadcastReceiver, registered only while the
 * screen is resumed, updates the connection icon and the battery text from Bluetooth broadcasts.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.STStageCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import java.util.List;
import java.util.Locale;

public class SpeedtrackerListActivity extends ABMobileNavigationBaseActivity {

    private RecyclerView recyclerViewInsertionPoint;
    /**
     * Set on each refresh() and read later by the active card's click and menu listeners, so those
     * listeners always act on the stage from the latest refresh.
     */
    private STStage activeStage;

    /**
     * Whether the extra statistics group is expanded; it starts false to match the group being
     * hidden in onCreate.
     */
    private boolean showActiveExtra = false;
    private GunProfile profile;

    /**
     * Built once in onCreate; refresh() later gives it the stage list without the active stage.
     */
    private SpeedTrackerCardInsertionPointViewAdapter insertionPointViewAdapter;
    /**
     * Written by setSpeedtrackerStatus each time a status broadcast arrives; null means no status
     * was available.
     */
    private SpeedtrackerStatus speedtrackerStatus;
    private SpeedtrackerStatus deviceStatus;

    public SpeedtrackerListActivity() {
        super(R.layout.activity_speed_tracker_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.iv_speedtracker_back).setOnClickListener(new HapticOnClickListener(view -> finish()));

        // The profile is found by the "guid" extra, and the listeners below read profile.guid, so
        // a profile must exist for that GUID.
        String pro = getIntent().getStringExtra("guid");
        profile = (GunProfile) profileManager.getProfileByGUID(pro);

        // Launched through the result launcher so that the list is reloaded when the edit screen
        // returns.
        findViewById(R.id.iv_st_add_string).setOnClickListener(new HapticOnClickListener(view -> {
                    // launch new string activity
                    Intent intent = new Intent(SpeedtrackerListActivity.this, SpeedtrackerEditActivity.class);
                    intent.putExtra("newString", true);
                    intent.putExtra("pro", profile.guid);
                    result.launch(intent);
                }
        ));

        // Hidden at start to match showActiveExtra being false; the "see more" toggle below flips
        // both the flag and this group.
        findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);

        // Each tap flips the flag and then sets the visibility, label and arrow icon to the new
        // state.
        findViewById(R.id.ll_see_more).setOnClickListener(new HapticOnClickListener(view -> {
            showActiveExtra = !showActiveExtra;
            if (showActiveExtra) {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_less));
                ((ImageView)findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_more));
                ((ImageView)findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));

            }
        }));
        recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);

        // deleteStage and setActive save the change through the manager before refresh() re-reads
        // it. editStage uses startActivity with no result, so the list is reloaded by the
        // refresh() in onResume when this screen comes back.
        STStageCallback callback = new STStageCallback() {
            @Override
            public void deleteStage(STStage stage) {
                speedtrackerManager.removeStage(stage, profile);
                refresh();
            }

            @Override
            public void setActive(STStage stage) {
                speedtrackerManager.setActiveStage(stage, profile);
                refresh();

            }

            @Override
            public void editStage(STStage stage) {
                Intent intent = new Intent(SpeedtrackerListActivity.this, SpeedtrackerEditActivity.class);
                intent.putExtra("guid", stage.guid);
                intent.putExtra("pro", profile.guid);
                startActivity(intent);
            }

            // Left empty; the other callbacks call refresh() themselves.
            @Override
            public void refreshCaller() {
            }

            // Uses the result launcher so that shots captured on the capture screen show up once
            // it returns.
            @Override
            public void goToCapture(String stageguid) {
                Intent intent = new Intent(SpeedtrackerListActivity.this, SpeedtrackerCaptureActivity.class);
                intent.putExtra("pro", profile.guid);
                intent.putExtra("stage", stageguid);
                result.launch(intent);
            }
        };

        // The adapter first gets the full stage list, including the active stage; refresh() in
        // onResume later swaps in the filtered list.
        insertionPointViewAdapter = new SpeedTrackerCardInsertionPointViewAdapter(this, speedtrackerManager.getStages(profile), callback);
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(insertionPointViewAdapter);
        insertionPointViewAdapter.setShotList(speedtrackerManager.getStages(profile));
        insertionPointViewAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver below handles the status, connect and disconnect actions. Registering here
        // and unregistering in onPause keeps the registration paired with the visible lifetime.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ST_MEASUREMENT_RECEIVED");
        filter.addAction("ST_STATUS_RECEIVED");
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        // Starts a reconnect only when no link is up and the last known device name matches a
        // speed tracker.
        if (!BluetoothLeService.btConnected && speedtrackerManager.isSpeedtrackerDevice()) {
            BluetoothLeService.mBluetoothLeService.runConnectThread();
        }
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Ends this screen directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }




    /**
     * Reloads the stages on each call. With no stages only the empty view is shown. Otherwise the
     * active card is filled in, and the list holder and sort row are shown only when at least one
     * stage besides the active one exists.
     */
    @Override
    public void refresh() {
        super.refresh();
        List<STStage> sl = speedtrackerManager.getStages(profile);
        if (sl.isEmpty()) {
            findViewById(R.id.main_st_layout).setVisibility(View.GONE);
            findViewById(R.id.no_strings).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.main_st_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.no_strings).setVisibility(View.GONE);
            // Active String Card setup:
            activeStage = speedtrackerManager.getActiveStage(profile);

            if (activeStage != null) {
                findViewById(R.id.iv_corner_image).setVisibility(View.INVISIBLE);
                // If a card has been organised then click on it navigates to capture screen
                findViewById(R.id.ll_active_card).setOnClickListener(new HapticOnClickListener(view -> {
                    Intent intent = new Intent(SpeedtrackerListActivity.this, SpeedtrackerCaptureActivity.class);
                    intent.putExtra("pro", profile.guid);
                    intent.putExtra("stage", activeStage.guid);
                    startActivity(intent);
                }));

                ((TextView) findViewById(R.id.st_active_name)).setText(activeStage.name);

                // Shows the number of shots in the active stage.
                FieldFormatter.Update(((TextView) findViewById(R.id.st_active_shots)), activeStage.shots.size(), 0x1b);

                FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.st_active_avg)), activeStage.averageSpeed, 0x09);


                // A stage with no shots skips this, so the last-shot field keeps whatever text it
                // had before.
                if (activeStage.shots != null && !activeStage.shots.isEmpty()) {
                    STShot lastShot = activeStage.shots.get(activeStage.shots.size() - 1);
                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.st_active_last)), lastShot.average, 0x09);
                }

                FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.st_active_sd)), activeStage.sdSpeed, 0x09);

                FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.st_active_min)), activeStage.minSpeed, 0x09);

                FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.st_active_max)), activeStage.maxSpeed, 0x09);

                // Menu items are matched by comparing their title with the localized string
                // resources, ignoring case, instead of by item id.
                findViewById(R.id.iv_options_active).setOnClickListener(new HapticOnClickListener(view -> {
                    PopupMenu popup = new PopupMenu(SpeedtrackerListActivity.this, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.shot_string_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            String title = menuItem.getTitle().toString();
                            if (title.equalsIgnoreCase(getString(R.string.menu_view_profile))) {
                                Intent intent = new Intent(SpeedtrackerListActivity.this, SpeedtrackerEditActivity.class);
                                intent.putExtra("guid", activeStage.guid);
                                intent.putExtra("pro", profile.guid);
                                startActivity(intent);
                            } else if (title.equalsIgnoreCase(getString(R.string.menu_delete_profile))) {
                                // After the delete, the first remaining stage becomes active, so
                                // the card always shows a stage while any stage is left.
                                speedtrackerManager.removeStage(activeStage, profile);
                                // sl was read before the removal, so the list is read again
                                // here to see the updated stages.
                                List<STStage> remaining = speedtrackerManager.getStages(profile);
                                if (!remaining.isEmpty()) {
                                    STStage mostRecent = remaining.get(0);
                                    speedtrackerManager.setActiveStage(mostRecent, profile);
                                }
                                refresh();
                            }
                            // Returning false reports the click as not consumed.
                            return false;
                        }
                    });
                    popup.show();
                }));
            }

            if ((sl == null || sl.isEmpty())) {
                findViewById(R.id.ll_st_list_holder).setVisibility(View.GONE);
                findViewById(R.id.ll_sort_row).setVisibility(View.GONE);
            } else {
                // With one stage, that stage is the active one on the card, so the list and sort
                // row would be empty and are hidden. The adapter keeps its old list but is not
                // visible.
                if (sl.size() == 1) {
                    // There's nothing else left so don't show the dangling card and button rows
                    findViewById(R.id.ll_st_list_holder).setVisibility(View.GONE);
                    findViewById(R.id.ll_sort_row).setVisibility(View.GONE);
                } else {
                    // Show the list of the remaining strings
                    findViewById(R.id.ll_st_list_holder).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_sort_row).setVisibility(View.VISIBLE);
                    // Remove the active string that's already been displayed
                    sl.removeIf(stage -> stage.guid.equals(activeStage.guid));
                    insertionPointViewAdapter.setShotList(sl);
                    insertionPointViewAdapter.notifyDataSetChanged();
                }
            }

        }
    }


    /**
     * Reacts to status broadcasts by reloading the status, and to GATT connect and disconnect
     * broadcasts by swapping the Bluetooth icon and the connection label.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case, so the checks do not depend on the exact casing
            // of the broadcast action.
            if ("ST_STATUS_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                setSpeedtrackerStatus();
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(getString(R.string.disconnected));
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(getString(R.string.connected));
            }
        }
    };

    /**
     * A null status is shown as disconnected and leaves the battery text unchanged. Otherwise the
     * battery is formatted with the US locale, so a battery of 85 shows "Battery: 85%", where %%
     * prints the percent sign.
     */
    private void setSpeedtrackerStatus() {
        speedtrackerStatus = getSpeedtrackerStatus();
        // Show the connected status...
        TextView statusText = findViewById(R.id.tv_st_conn_strength);

        if (speedtrackerStatus != null) {
            statusText.setText(getString(R.string.connected));
            ((TextView) findViewById(R.id.tv_st_battery)).setText(String.format(Locale.US, "Battery: %d%%", speedtrackerStatus.battery));
        } else {
            statusText.setText(getString(R.string.disconnected));
        }
    }

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity is started. Every launch made through it, whatever its result code, ends
     * in refresh().
     */
    ActivityResultLauncher<Intent> result = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Reload the strings once the launched screen returns
                    refresh();
                }
            }
    );


}
