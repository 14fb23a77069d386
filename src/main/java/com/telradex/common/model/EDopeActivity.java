package com.telradex.common.model;

/**
 * Base for the app's screens that show firing solutions and talk to Bluetooth devices.
 */
public abstract class EDopeActivity extends BluetoothBaseActivity {

    public EDopeActivity(int contentLayoutId) {
        super(contentLayoutId);
    }
}
