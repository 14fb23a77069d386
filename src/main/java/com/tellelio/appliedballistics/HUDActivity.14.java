package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tellelio.appliedballistics.supportdevices.garmin.Tactix8Device;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class HUDActivity extends ABMobileNavigationBaseActivity {

    private boolean isEditingField = false;
    private Dialog syncDialog=null;
    List<GPSTarget> targetList=null;

    /**
     * Handles the event where targets are sent to the connected device.
     * It checks for the type of connected device and sends the target list accordingly.
     */
    private void sendTargetsToDevice() {
        // The environment is read once on the calling thread and shared by every target sent from
        // the worker threads.
        Environment env = getEnvironment();
        List<GPSTarget> targetList=this.targetList;
        // An empty list returns before the dialog is shown, so nothing is left on screen.
        if (targetList.isEmpty()) {
            return;
        }

        showSyncDialog();

        if (BluetoothLeService.activeDevice != null) {
            // The casts below rely on deviceBrand matching the runtime class of activeDevice. A
            // mismatch throws ClassCastException.
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                ABKestrelDevice device = (ABKestrelDevice) BluetoothLeService.activeDevice;
                // Each target is followed by a 1200 ms sleep, so the transfer runs on its own
                // thread to keep the UI thread free. Streaming is stopped before the first target
                // and started again after the last.
                new Thread(() -> {
                    device.sendStopStreaming();
                    // This reads the field again when the thread runs, not the list checked above,
                    // so a list assigned in between is the one sent.
                    List<GPSTarget> localTargetList = this.targetList;
                    int maxTargets = 10; // Limit to 10 targets for Kestrel
                    // Only the first ten are sent. For example, 14 targets go to slots 0 to 9,
                    // which takes about 12 seconds of sleeps.
                    int numberOfTargets = localTargetList.size() > maxTargets ? maxTargets : localTargetList.size();

                    for (int i = 0; i < numberOfTargets; i++) {
                        device.sendTargetToWatch(localTargetList.get(i), i , env);
                        Utilities.sleep(1200);
                    }
                    // The dialog is hidden before streaming restarts, once every target has been
                    // sent.
                    Utilities.UIHandler.post(this::hideSyncDialog);
                    device.sendStartStreaming();
                }).start();
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                ABVectronixDevice device = (ABVectronixDevice) BluetoothLeService.activeDevice;
                // Lists of more than 26 targets are cut down to the first 25
                List<GPSTarget> batch = targetList.size() > 26 ? targetList.subList(0,25) : targetList;
                device.sendTargetList(batch);
                Utilities.UIHandler.post(this::hideSyncDialog);
            } else if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                final Tactix8Device device = new Tactix8Device(1, "", "", "");
                // This clear runs on the calling thread before the sending thread starts, so the
                // new targets go to a cleared list from index 0.
                device.clearTargetsOnWatch();
                try {
                    com.telradex.common.Log.d("debug","begin sending targets to new comms Garmin");
                    new Thread(() -> {
                        for (int i = 0; i < targetList.size(); i++) {
                            device.sendTargetToWatch(targetList.get(i), i , env);
                            Utilities.sleep(1200);
                        }
                        Utilities.UIHandler.post(this::hideSyncDialog);
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    hideSyncDialog();
                }
            }
        }
    }

    private void getTargetsFromDevice() {
        showSyncDialog();

        if (BluetoothLeService.activeDevice != null) {
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                ABKestrelDevice device = (ABKestrelDevice) BluetoothLeService.activeDevice;
                device.getTargets();
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                ABVectronixDevice device = (ABVectronixDevice) BluetoothLeService.activeDevice;
                device.startDownloadingTargets();
            }
        }
    }

    /**
     * All dialog work is posted to the UI handler, so this can be called from worker threads. The
     * screen is kept on while syncing so it does not sleep during a transfer that lasts several
     * seconds.
     */
    private void showSyncDialog() {
        Utilities.UIHandler.post(()->{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            syncDialog = new Dialog(this);
            syncDialog.setContentView(R.layout.dialog_device_syncing);
            ((TextView) syncDialog.findViewById(R.id.text)).setText(this.getString(R.string.sync_targets));
            // A tap outside the dialog does not dismiss it; only hideSyncDialog does.
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            syncDialog.getWindow().setDimAmount(0);
            syncDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            syncDialog.show();
        });
    }


    /**
     * The null check makes repeated calls harmless, since both the finished transfer and other
     * paths may hide the dialog.
     */
    private void hideSyncDialog() {
    	Utilities.UIHandler.post(()->{
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        if (syncDialog != null) {
	            syncDialog.dismiss();
	            syncDialog = null;
	        }
    	});
    }

    /**
     * The click listener is attached whether the field is enabled or not.
     */
    @Override
    public void setupField(final LinearLayout fieldView, final EditText editText, boolean state) {
        fieldView.setEnabled(state);
        editText.setEnabled(state);
        setupField(fieldView, editText);
    }
    
    @Override
    public void setupField(final LinearLayout fieldView, final EditText editText) {
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setSelectAllOnFocus(true);
                isEditingField = true;

                // clear and re-request focus, then show the soft keyboard
                editText.clearFocus();
                // Focus is requested in a later message, after the clearFocus above has been
                // handled. With selectAllOnFocus set first, refocusing selects the existing text.
                editText.post(() -> {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                });
            }
        });
    }

    /*This method actually scales the elevation points for the graphs*/
    private float scaleElevationForChart(double value, double toStart, double toEnd, double fromStart, double fromEnd) {
        // This is a linear map from the range fromStart..fromEnd onto toStart..toEnd. For example,
        // 50 in 0..100 maps to 100 in 0..200. Equal fromStart and fromEnd divide by zero and give
        // Infinity or NaN, not an exception.
        return (float)((((value-fromStart)/(fromEnd-fromStart))*(toEnd-toStart))+ toStart);
    }

    /*This method actually scales the velocity points for the graphs*/
    private float scaleVelocityForChart(double value, double toStart, double toEnd, double fromStart, double fromEnd) {
        return (float)((((value-fromStart)/(fromEnd-fromStart))*(toEnd-toStart))+ toStart);
    }

    //Wind direction calculator:
    private double updateWindDirectionBasedOnTapLocation(double x, double y, double windDirectionDegree) {
        double windDirection;

        //0 - 90 cases:
        if(x>=0 && y<=0) {
            if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                windDirection = 90;
            else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                windDirection = 75;
            else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                windDirection = 60;
            else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                windDirection = 45;
            else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                windDirection = 30;
            else if(windDirectionDegree > 75.0 && windDirectionDegree <=85.0)
                windDirection = 15;
            else
                windDirection = 0;
        } else if(x>=0 && y>0) {
            if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                windDirection = 90;
            else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                windDirection = 105;
            else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                windDirection = 120;
            else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                windDirection = 135;
            else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                windDirection = 150;
            else if(windDirectionDegree > 75.0 && windDirectionDegree <85.0)
                windDirection = 165;
            else
                windDirection = 180;
        } else {
            windDirection = 270;

            if(!(x<0 && y>0)) {
                if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                    windDirection = 270;
                else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                    windDirection = 285;
                else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                    windDirection = 300;
                else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                    windDirection = 315;
                else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                    windDirection = 330;
                else if(windDirectionDegree > 75.0 && windDirectionDegree <=85.0)
                    windDirection = 345;
                else
                    windDirection = 0;
            } else {

                if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                    windDirection = 270;
                else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                    windDirection = 255;
                else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                    windDirection = 240;
                else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                    windDirection = 225;
                else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                    windDirection = 210;
                else if(windDirectionDegree > 75.0 && windDirectionDegree <85.0)
                    windDirection = 195;
                else
                    windDirection = 180;
            }
        }

        return windDirection;
    }

    enum CUSTOM_GRAPH {
        DROP("- Drop"),
        DRIFT("- Drift"),
        VELOCITY("- Velocity"),
        ELEVATION("- Elevation"),
        WINDAGE("- Windage"),
        LEAD("- Target Lead"),
        TOF("- Time of Flight"),
        ENERGY("- Energy"),
        MACH("- Mach"),
        SPINDRIFT("- Spin Drift"),
        HCOR("- Hor. Cor"),
        VCOR("- Ver. Cor");

        private final String displayName;

        CUSTOM_GRAPH(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Lists show the display name with its leading dash, while name() still gives the constant
         * name.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    enum CONTROLS {
        SOLUTION,
        RETICLE,
        WEZ,
        A1,
        RANGE_CARD,
        TARGET,
        CHRONO,
        PATH,
        CUSTOM
    }

    private enum CTRL {
        ENV(0),
        TARGET(1),
        WEZ(2),
        GRAPH(3),
        CALIBRATION(4),
        RETICLE(5),
        SPEEDTRACKER(6);

        private final int value;

        CTRL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This is a linear search by value. For example, 3 gives GRAPH, and any value outside 0 to
         * 6 throws IllegalArgumentException.
         */
        public static CTRL fromInt(int value) {
            for (CTRL state : CTRL.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("No enum constant for CTRL value: " + value);
        }
    }
}
