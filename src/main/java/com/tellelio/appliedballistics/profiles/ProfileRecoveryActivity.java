/*
 * Shows recoverable profiles from the older format in a scrolling list, and closes itself once
 * none remain. onCreate wires the close button and gives the list a ProfileRecoveryRecycler tied
 * to the inherited ogpm manager. refresh runs on every resume and after any returning activity
 * result, and pulls the current list from ogpm into that adapter.
 */
package com.tellelio.appliedballistics.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

public class ProfileRecoveryActivity extends ABMobileNavigationBaseActivity {

    private ProfileRecoveryRecycler pointViewAdapter;
    private RecyclerView recyclerViewInsertionPoint;

    public ProfileRecoveryActivity() {
        super(R.layout.activity_profile_recovery);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        findViewById(R.id.iv_close).setOnClickListener(new HapticOnClickListener(view -> finish()));

        recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);

        // The adapter starts with no list and counts zero rows; its data arrives only in refresh,
        // which onResume runs after onCreate has built the adapter.
        pointViewAdapter = new ProfileRecoveryRecycler(this, ogpm);
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned result reloads the list, whatever its request or result code.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        // With no profiles left the screen starts closing, but the adapter is still handed the
        // current list below.
        if (!ogpm.hasProfiles()){
            finish();
        }

        pointViewAdapter.setOGProfiles(ogpm.getOGProfiles());

    }

    private void setBulletText(GunProfile profile) {
        TextView textview = findViewById(R.id.active_bullet_text);
        textview.setText(getBulletTextFromLibrary(profile));
    }


    private double getCaliber(Profile p) {
        double caliber;

        if (p instanceof GunProfile) {
            GunProfile gp = (GunProfile) p;
            caliber = gp.bd;
        } else {
            caliber = -1.0;
        }
        return caliber;
    }


}
