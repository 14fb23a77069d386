package com.tellelio.appliedballistics;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.firmware.BluetoothLeFirmwareService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part Android plays for the app and Robolectric leaves out: binding the app's own local
 * services hands their real binders to the activities that bind them.
 */
public final class Host {
    private Host() {
    }

    /** Android's share sheet: the system answers ACTION_CHOOSER, so a chooser resolves. */
    public static void installChooser() {
        android.content.pm.ResolveInfo chooser = new android.content.pm.ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
    }

    public static void bindLocalServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : java.util.List.of(BluetoothLeService.class, BluetoothLeFirmwareService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }
}
