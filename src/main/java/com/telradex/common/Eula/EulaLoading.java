package com.telradex.common.Eula;

import android.os.Bundle;

import com.telradex.common.R;
import com.telradex.common.model.LocaleBaseActivity;

/**
 * Wait screen shown while EulaActivity records the acceptance. EulaActivity closes it through
 * the static activity field when the request is done.
 */
public class EulaLoading extends LocaleBaseActivity {
    public static EulaLoading activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_loading);
        activity = this;
    }
}
