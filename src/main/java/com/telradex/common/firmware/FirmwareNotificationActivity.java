package com.telradex.common.firmware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when the firmware updater is done. Shows nothing itself: it brings back launchClass, the
 * screen the update was started from, and closes.
 */
public class FirmwareNotificationActivity extends Activity {

	/**
	 * Screen to come back to; set by the caller before FirmwareUpdater starts. When it is null this
	 * activity only closes.
	 */
	public static Class<?> launchClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (launchClass != null) {
			// CLEAR_TOP closes the updater and anything else above an existing instance of the
			// screen; SINGLE_TOP reuses that instance instead of creating a new one.
			Intent intent = new Intent(this, launchClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
