package com.tellelio.appliedballistics;

import com.telradex.common.Eula.EulaActivity;
import com.telradex.common.EulaManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.ABDeviceRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's own application class, started as a fresh process would be: Robolectric runs the
 * tests of a class in one JVM, so the singletons and flags that the app keeps in static fields
 * are cleared before ABMobile.onCreate builds them again (robolectric.properties names it).
 */
public class TestApp extends ABMobile {
    private static final String[] SINGLETONS = {
            "com.telradex.common.PreferencesManager", "com.telradex.common.Preferences",
            "com.telradex.common.ProfileManager", "com.telradex.common.ReticleManager",
            "com.telradex.common.EulaManager", "com.telradex.common.bluetooth.MetaDataManager",
            "com.tellelio.appliedballistics.managers.AmplitudeManager"};

    @Override
    public void onCreate() {
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("instance");
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EulaActivity.accepted = false;
        EulaActivity.EULADeclined = false;
        EulaManager.Companion.setLaunchedEula(false);
        BluetoothLeService.registry = new ABDeviceRegistry();
        BluetoothLeService.gattHandlers.clear();
        super.onCreate();
    }
}
