/*
 * Asks the user to opt in. The continue button passes the checkbox state to updateOptInStatus and
 * closes the screen, which returns to the splash screen that launched it with CODE_OPTIN.
 */
package com.tellelio.appliedballistics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.tellelio.appliedballistics.models.HapticOnClickListener;

public class OptInActivity extends ABMobileNavigationBaseActivity {
    protected static final float ALPHA_DISABLED = 0.3f;
    protected static final float ALPHA_ENABLED = 1.0f;
    private Button btn_continue;
    private CheckBox checkBox;

    public OptInActivity() {
        super(R.layout.activity_opt_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.btn_continue = (Button) findViewById(R.id.optin_accept);
        this.checkBox = (CheckBox) findViewById(R.id.optin_checkbox);
        this.btn_continue.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OptInActivity.this.onContinueClick(view);
            }
        }));
    }

    void onContinueClick(View view) {
        // No result is set, so the caller gets RESULT_CANCELED. Splash still sets KEY_OPT_IN, so
        // this screen is passed whether or not the box is ticked.
        updateOptInStatus(this.checkBox.isChecked());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
