/*
 * Shows the saved match list for the active gun profile and lets the user reorder matches by
 * long-press drag, add a match or open one for editing. onCreate builds the navigation, wires the
 * RecyclerView to MatchListRecyclerView with an ItemTouchHelper, seeds default matches when
 * matchManager's history is empty and loads that history into the adapter. MatchEditorActivity is
 * started for a result, and onActivityResult reloads the history so edits show on return. Between
 * onResume and onPause a receiver listens for connection and refresh broadcasts, and refresh keeps
 * the Bluetooth status icon in step with BluetoothLeService.btConnected.
 */
package com.tellelio.appliedballistics.matches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.MatchListCallback;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.recyclers.MatchListRecyclerView;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;

public class MatchListActivity  extends ABMobileNavigationBaseActivity {

    LinearLayout sub_nav_home;
    ImageView iv_sub_nav_home;
    TextView tv_sub_nav_home;
    View v_sub_nav_home_active;

    ImageView iv_sub_nav_support;
    LinearLayout sub_nav_support;
    TextView tv_sub_nav_support;
    View v_sub_nav_support_active;

    /**
     * List view from the layout; the drag helper, layout manager and adapter are all attached to
     * it in onCreate.
     */
    private RecyclerView recyclerViewInsertionPoint;

    /**
     * Adapter shared by onCreate, the drag callback and onActivityResult; every history reload
     * goes through its setMatches.
     */
    private MatchListRecyclerView matchListRecycler;

    public MatchListActivity() {
        super(R.layout.activity_match_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupNavigation(ABMobileNavigationBaseActivity.SCREENS.MATCH, this);
        setSubMenu(this);

        // The active profile is cast to GunProfile; when there is none, the header shows the
        // generic active_profile string instead of a profile name.
        GunProfile gp = (GunProfile) profileManager.getActive();
        if(gp == null) {
            TextView profile_name_text = (TextView) findViewById(R.id.tv_match_list_profile_name);
            profile_name_text.setText(R.string.active_profile);
        } else {
            TextView profile_name_text = (TextView) findViewById(R.id.tv_match_list_profile_name);
            profile_name_text.setText(gp.pro);
        }

        recyclerViewInsertionPoint = (RecyclerView) findViewById(R.id.rv_matches_view);
        // Row actions from the adapter come back through this callback; editMatch opens the editor
        // on the tapped match's id, the same path the add button takes with no id.
        MatchListCallback matchListCallback = new MatchListCallback() {
            @Override
            public void editMatch(String id) {
                openEditMatch(id);
            }
            @Override
            public void viewMatch(String id) {
            }
            @Override
            public void deleteMatch(String id) {
            }

            @Override
            public void forceRefresh() { }
        };

        matchListRecycler = new MatchListRecyclerView(this, matchListCallback);

        // Drag flags UP|DOWN with swipe flags 0 allow vertical reordering only, so no swipe
        // gesture is started.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();

                // Reordering is handed to the adapter with both current adapter positions;
                // returning true tells ItemTouchHelper the move took effect, so it keeps dragging
                // from the new slot.
                matchListRecycler.moveItem(fromPos, toPos);

                return true;
            }
            @Override
            public boolean isLongPressDragEnabled() { return true; }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { }
            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The border is set only when a drag begins with a holder; clearView below puts
                // profile_card back when the drag ends, otherwise a reused row would keep the drag
                // border.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.drag_border);
                }
            }
            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundResource(R.drawable.profile_card);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerViewInsertionPoint);

        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(matchListRecycler);

        // Seeds default matches on an empty history; loadHistory is called again on the next line
        // so the seeded entries reach the adapter.
        if (matchManager.loadHistory().isEmpty()) createDefaultMatches();

        // setMatches reports whether the list changed, and the adapter is told to rebind only when
        // it returns true.
        if(matchListRecycler.setMatches(matchManager.loadHistory())) {
            matchListRecycler.notifyDataSetChanged();
        }

        ImageView ivAdd = findViewById(R.id.iv_add_match);
        // The no-argument openEditMatch passes an empty id, so the editor is started without a
        // guid extra.
        ivAdd.setOnClickListener(new HapticOnClickListener(v -> openEditMatch()));

        // Prompt for app review
        if(Preferences.subscription_level >= 1) {
            // Only subscription levels of 1 and above reach the review prompt.
            app().reviewManager.askForReview(this);
        }

        // Both checks run independently, so the what's-new and subscription promo displays can
        // both fire in one onCreate.
        if (shouldDisplayChanges()) displayWhatsNew();
        if (shouldDisplaySubscriptionPromo()) displaySubscriptionPromo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOpenPage("PAGE_MATCHES");
        // Actions are matched by these exact strings; the receiver is registered here and
        // unregistered in onPause, so it only hears broadcasts while the screen is in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_TRIGGER_REFRESH");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        // Connection broadcasts missed while paused are covered by refreshing the icon on every
        // resume.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume; each pause removes the one registration
        // made by the resume before it.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any request or result code, so a cancelled edit also re-reads the history.
        if(matchListRecycler.setMatches(matchManager.loadHistory())) {
            matchListRecycler.notifyDataSetChanged();
        }
        refresh();
    }

    public void refreshDisplayExternal() {
        // For callers off the UI thread: refresh is posted to Utilities.UIHandler rather than run
        // on the caller's thread.
        Utilities.UIHandler.post(this::refresh);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Reads the static btConnected flag, so the icon shows what BluetoothLeService last
        // recorded; only the HUD icon changes here, while the receiver also sets the nav devices
        // icon.
        if(BluetoothLeService.btConnected) {
            ImageView iv_hud_connected = findViewById(R.id.iv_hud_bt_connected);
            iv_hud_connected.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        } else {
            ImageView iv_hud_connected = findViewById(R.id.iv_hud_bt_connected);
            iv_hud_connected.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }
    }

    /**
     * Created with the activity so the same instance is registered and unregistered; a refresh
     * action reruns refresh, and connect or disconnect actions switch both the HUD and nav device
     * icons.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new ProfileManager(context);
            // An intent carries one action and the three strings differ, so at most one of these
            // branches acts per broadcast.
            if("ACTION_TRIGGER_REFRESH".equals(intent.getAction())) {
                refresh();
            }
            //===================================
            //Bluetooth connection changed
            //===================================
            if(intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")){
                ImageView iv_hud_bt_connected = (ImageView) findViewById(R.id.iv_hud_bt_connected);
                ImageView iv_nav_devices = (ImageView) findViewById(R.id.iv_nav_devices);
                iv_hud_bt_connected.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }
            if(intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")){
                ImageView iv_hud_bt_connected = (ImageView) findViewById(R.id.iv_hud_bt_connected);
                ImageView iv_nav_devices = (ImageView) findViewById(R.id.iv_nav_devices);
                iv_hud_bt_connected.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }
        }
    };

    @Override
    public void setSubMenu(ABMobileNavigationBaseActivity currentActivity){
        // Every sub-nav item is tinted c_40_60 and its active marker hidden, so neither home nor
        // support shows as selected on this screen.
        sub_nav_home =          (LinearLayout) findViewById(R.id.ll_sub_nav_home);
        iv_sub_nav_home =       (ImageView) findViewById(R.id.iv_sub_nav_home);
        iv_sub_nav_home.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_home =       (TextView) findViewById(R.id.tv_sub_nav_home);
        tv_sub_nav_home.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_home_active = findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);

        sub_nav_support =               (LinearLayout) findViewById(R.id.sub_nav_support);
        iv_sub_nav_support =            (ImageView) findViewById(R.id.iv_sub_nav_support);
        iv_sub_nav_support.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_support =            (TextView) findViewById(R.id.tv_sub_nav_support);
        tv_sub_nav_support.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_support_active = findViewById(R.id.v_sub_nav_support_active);
        v_sub_nav_support_active.setVisibility(View.INVISIBLE);


        //Disable sub-menu
        findViewById(R.id.ll_shoot_menu).setVisibility(View.GONE);

        sub_nav_home.setOnClickListener(new HapticOnClickListener(v -> {
            subNavHomeAction(currentActivity);
        }));

        sub_nav_support.setOnClickListener(new HapticOnClickListener(v -> {
            isShowingSubMenu = false;
            showSubMenu();

            Dialogs.create_confirmation_dialog(currentActivity, this.getString(R.string.support_dialog_title), this.getString(R.string.support_dialog_text), this.getString(R.string.support_email_button), new OnPopupFinished() {
                @Override
                public void ValueChanged(int value) {
                    // Only a positive result from the confirmation dialog sends the support email;
                    // zero or below does nothing.
                    if(value > 0) {
                        sendSupportEmail();
                    }
                }
            });
        }));
    }

    private void openEditMatch() { openEditMatch(""); }

    /**
     * A null or empty guid adds no extra, so the editor gets no guid; request code 1000 is not
     * checked on return, since onActivityResult reloads for any code.
     */
    private void openEditMatch(String guid) {
        Intent intent = new Intent(this, MatchEditorActivity.class);
        if(guid != null && !guid.isEmpty()) intent.putExtra("guid", guid);

        startActivityForResult(intent, 1000);
    }
}
