package com.tellelio.appliedballistics;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {
	public static String lastHighlighted = "";
	/**
	 * Recomputed in onResume, so a license change takes effect when the screen comes back.
	 */
	double maxRange = CTLicenseManager.isABEliteOrGreater() ? 8500 : 875;
	private GunProfile gp;
	private boolean isEditingField = false;
	ImageView streamWindButton;

	private void bindSpotterToTitles() {
		bindSpotter(findViewById(R.id.tv_hud_temp), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_hud_hum), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_humidity));
		bindSpotter(findViewById(R.id.tv_hud_pres), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_pressure));
		bindSpotter(findViewById(R.id.tv_hud_lat), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_lat));
		bindSpotter(findViewById(R.id.tv_hud_da), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.da));

		bindSpotter(findViewById(R.id.tv_azimuth), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_inclination), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_hud_speed), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.speed));
		bindSpotter(findViewById(R.id.tv_hud_ws1), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_hud_ws2), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_reticle_view_type), ABMobileNavigationBaseActivity.SPOTTER.RETICLE_MODE, "");

		bindSpotter(findViewById(R.id.tv_remote_temp), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_remote_hum), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_humidity));
		bindSpotter(findViewById(R.id.tv_remote_pres), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_pressure));

		bindSpotter(findViewById(R.id.tv_azimuth), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_inclination), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_remote_lat), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_lat));
		bindSpotter(findViewById(R.id.tv_remote_ws1), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_remote_ws2), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_wind_speed));

		bindSpotter(findViewById(R.id.tv_mv_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");
		bindSpotter(findViewById(R.id.tv_cdf_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");
		bindSpotter(findViewById(R.id.tv_dsf_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");

		bindSpotter(findViewById(R.id.wezsettings_confidencelevel_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_confidencelevel_label));
		bindSpotter(findViewById(R.id.wezsettings_range_uncertainty_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_range_uncertainty_label));
		bindSpotter(findViewById(R.id.wezsettings_mv_uncertainty_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_mv_uncertainty_label));

		bindSpotter(findViewById(R.id.title_wind_speed), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.drag_uncert), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.drag_uncert));
		bindSpotter(findViewById(R.id.wezsettings_rifleprecision_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(com.telradex.common.R.string.wezsettings_rifleprecision_label));
		bindSpotter(findViewById(R.id.tv_wez_temp), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_wez_press), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.pressure));
		bindSpotter(findViewById(R.id.tv_wez_hum), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.humidity));
		bindSpotter(findViewById(R.id.tv_wez_az), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_wez_inc), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_wez_lat), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.latitude));

	}

	private String[] getControlOptions() {
		// The SpeedTracker entry appears when either a tracker device is connected or the current
		// gun profile already has stages.
		boolean hasSpeedTracker = BluetoothLeService.isSpeedtrackerDevice()
				|| !speedtrackerManager.getStages(gp).isEmpty();
		boolean showWezButton = CTLicenseManager.isABProOrGreater();

		// Entry positions are not fixed. WEZ is present only with a Pro-or-greater license and
		// SpeedTracker only when a tracker is connected or the gun profile has stages, so every
		// entry after Target can shift by one.
		List<String> options = new ArrayList<>(Arrays.asList(getString(R.string.environment), getString(R.string.target)));
		if (showWezButton) {
			options.add(getString(R.string.wez));
		}
		options.add(getString(R.string.graphs));
		options.add(getString(R.string.ballistic_calibration));
		options.add(getString(R.string.reticle));
		if (hasSpeedTracker) {
			options.add(getString(R.string.speedtracker));
		}
		return options.toArray(new String[0]);
	}

	private void streamWindPressed() {
		// The toggle is saved right away. A refresh runs only when streaming is switched off, so
		// the fields show the stored values again.
		Preferences.stream_wind = !Preferences.stream_wind;
		if (Preferences.stream_wind) {
			streamWindButton.setColorFilter(getColor(R.color.ab_blue_enabled));
		} else {
			streamWindButton.setColorFilter(getColor(R.color.menu_disabled));
		}
		Preferences.instance.saveSettings();
		if (!Preferences.stream_wind) {
			refresh();
		}
	}

	private View.OnFocusChangeListener getRangeFocusChangeListener() {
		return new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// An unreadable entry leaves the stored range unchanged
					try {
						double value = FieldGrabber.GetValue((TextView) v, 7);

						// The limit is read from the license on every edit. Without Elite an entry
						// of 900 becomes 875; with Elite the cap is 12000.
						double availMax = CTLicenseManager.isABEliteOrGreater() ? 12000 : 875;
						// Negative ranges become 0 and the toast names the allowed span from 0 to
						// the cap.
						if (value < 0) {
							value = 0;

							Utilities.showExternalToast(HUDActivity.this,
									String.format(Locale.US, getString(R.string.unit_range_error),
											FieldFormatter.Convert(0, 7), FieldFormatter.Convert(availMax, 7)));
						} else if (value > availMax) {
							value = availMax;

							// Below Elite an over-limit entry offers an upgrade instead of the
							// plain range toast. The clamped value is stored either way.
							if (!CTLicenseManager.isABEliteOrGreater()) {
								Dialogs.create_need_to_upgrade_dialog(HUDActivity.this, "Max Range Exceeded",
										getString(R.string.upgrade_required_range), new OnPopupFinished() {
											@Override
											public void ValueChanged(int result) {
												// Only a positive result from the dialog opens the
												// subscription screen.
												if (result > 0) {
													displaySubscriptionModal();
												}
											}
										});
							} else {
								Utilities.showExternalToast(HUDActivity.this,
										String.format(Locale.US, getString(R.string.unit_range_error),
												FieldFormatter.Convert(0, 7), FieldFormatter.Convert(availMax, 7)));
							}
						}
						// The clamped value, not the typed one, is what gets stored.
						Preferences.range = value;
					} catch (Exception ex) {
					}
				}
				// This is set on both focus gain and loss. Refresh runs only when focus leaves, so
				// the field being typed in is not rewritten mid-edit.
				isEditingField = hasFocus;
				if (!hasFocus) {
					refresh();
				} else {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);

				}
			}
		};
	}

	/**
	 * Returns null unless the Target screen is open and a target in the active sector has a guid
	 * equal to lastHighlighted. lastHighlighted is static and shared by all instances.
	 */
	private GPSTarget getSelectedTarget() {
		if (currentSubMenuScreen == SCREENS.TARGET) {
			List<GPSTarget> targets = abSectorSelectorManager.getActiveSector().targets;
			for (int i = 0; i < targets.size(); i++) {
				GPSTarget t = targets.get(i);
				if (t.guid.equals(lastHighlighted)) {
					return t;
				}

			}
		}
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.ab.broadcast.TABLE_ROW_SELECTED");
		filter.addAction("com.ab.broadcast.TABLE_ROW_EDITING");
		filter.addAction("ACTION_BALLISTICS_DUMP");
		filter.addAction("ACTION_GATT_CONNECTED");
		filter.addAction("ACTION_GATT_DISCONNECTED");
		filter.addAction("KESTREL_WIND_RECEIVED");
		filter.addAction("CALYPSO_WIND_RECEIVED");
		filter.addAction("ACTION_DEVICE_ENVIRONMENT_UPDATED");
		filter.addAction("com.ab.broadcast.WEATHER_UPDATED");
		filter.addAction("CALYPSO_BATTERY");
		filter.addAction("CREATE_TARGETS_FOR_SECTOR");
		filter.addAction("TARGET_SYNC_COMPLETE");

		// Only broadcasts from this app are delivered. The receiver is registered here and
		// unregistered in onPause, so the two calls must stay paired.
		this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		updateOpenPage("PAGE_HUD");

		maxRange = CTLicenseManager.isABEliteOrGreater() ? 8500 : 875;
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		Preferences.instance.saveSettings();
		// Pulling focus to this view takes it off any field being edited, which fires that field's
		// focus-lost handling.
		View focusRequest = findViewById(R.id.v_focus_request);
		focusRequest.requestFocus();

	}

	@Override
	public void finish() {
		Preferences.instance.saveSettings();

	}

	private Environment getEnvironment() {
		Environment e = new Environment();
		e.loadPreferences();

		return e;
	}

	/**
	 * Values are parsed back from the displayed remote fields, so they carry only the shown
	 * precision. Wind direction comes straight from DeviceData.
	 */
	private Environment getDeviceEnvironment() {
		Environment e = new Environment();
		e.temperature = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_temp), 3);
		e.pressure = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_pres), 10);
		e.humidity = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_hum), 11);
		e.azimuth = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_az), 25);
		e.inclination = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_inclination), 25);
		e.latitude = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_lat), 27);
		e.windspeed = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws1), 6);
		e.windspeed2 = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws2), 6);
		e.winddirection = DeviceData.wd;

		return e;
	}

	private void populateEnvironmentFields() {
		Environment currentEnvironment = new Environment();
		currentEnvironment.loadPreferences();
		// Second wind speed is raised to at least the first, so the shown span is never inverted.
		// For example, 5 and 3 display as 5 and 5. Only this local copy changes, not the stored
		// preferences.
		if (currentEnvironment.windspeed > currentEnvironment.windspeed2) {
			currentEnvironment.windspeed2 = currentEnvironment.windspeed;
		}

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp), currentEnvironment.temperature, 3);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), currentEnvironment.humidity, 11);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), currentEnvironment.pressure, 10);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1), currentEnvironment.windspeed, 6);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2), currentEnvironment.windspeed2, 6);
		FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), currentEnvironment.winddirection, 25);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), currentEnvironment.azimuth, 12);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), currentEnvironment.inclination, 12);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_lat), currentEnvironment.latitude, 12);

		setWindDirectionImage(currentEnvironment.winddirection,
				(ImageView) findViewById(R.id.hud_wd));

	}

	@Override
	public void refresh() {
		refresh(true);
	}

	public void refreshAfterWindReader() {

		// Device wind is copied into preferences and saved first, because refresh fills the fields
		// from preferences.
		Preferences.wd = DeviceData.wd;

		Preferences.ws = DeviceData.ws1;
		Preferences.ws2 = DeviceData.ws2;
		Preferences.instance.saveSettings();
		refresh(true);

	}

}
