/*
 * Fills a service screen from CoolManager's static state and lets the user toggle four relays, set
 * HFD on or off and open FactorySettings. view, mHandler and pendingRelay are static so
 * CoolManager can call the static update methods without holding the activity. View writes are
 * skipped while view is null. A relay tap records which relay is pending and sends the toggle;
 * updateServiceRelays then flips that relay's flag and redraws. onDestroy clears the static
 * references and the screen's flags and leaves test mode.
 */
package mx.com.tellalio.coolmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.com.tellalio.coolmanager.tabs.FragmentControl;

/**
 * The service page, opened in test mode: temperatures, versions, input voltage, MVR failures and
 * light sensor, the relays the user toggles, hours-of-frozen, and the way to the factory settings.
 */
public class RelayStatusActivity extends Activity {

	/** 2: the connection was lost, end; 3: the factory settings screen closed. */
	public static Handler mHandler = null;
	/**
	 * Window decor view of the live instance, or null when no screen is shown; every view lookup
	 * here is guarded by it.
	 */
	static View view = null;
	/**
	 * Relay number waiting for confirmation, -1 when none; only one is tracked, so a second tap
	 * before confirmation replaces the first.
	 */
	private static int pendingRelay = -1;
	/**
	 * Kept in the same order as the relay numbers from RELAY_COMPRESOR upward, and as RELAY_NAMES,
	 * since onCreate maps index i to relay RELAY_COMPRESOR + i.
	 */
	private static final int[] RELAY_BUTTONS = { R.id.rs_compressor, R.id.rs_lamp, R.id.rs_resistor, R.id.rs_fan };
	private static final String[] RELAY_NAMES = { "Compressor", "Lamp", "Resistor", "Fan" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_status);
		view = getWindow().getDecorView();
		CoolManager.flagRelayStatusActivity = true;
		for (int i = 0; i < RELAY_BUTTONS.length; i++) {
			final int relay = CoolManager.RELAY_COMPRESOR + i;
			findViewById(RELAY_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pendingRelay is set before the toggle is sent, so it is already in place
					// when updateServiceRelays reads it.
					pendingRelay = relay;
					CoolManager.toogleServiceRelays(relay);
				}
			});
		}
		findViewById(R.id.rs_hfd_on).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks a relay-state command in progress before the HFD setting is sent;
				// onDestroy clears the mark.
				CoolManager.flagInSetRelayState = true;
				CoolManager.setFactorySettingHFD(CoolManager.ON);
			}
		});
		findViewById(R.id.rs_hfd_off).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoolManager.flagInSetRelayState = true;
				CoolManager.setFactorySettingHFD(CoolManager.OFF);
			}
		});
		findViewById(R.id.rs_factory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RelayStatusActivity.this, FactorySettings.class));
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					finish();
				} else if (msg.what == 3) {
					showAll();
				}
			}
		};
		showAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling view and mHandler makes later calls from CoolManager skip this screen instead of
		// writing to a destroyed window.
		mHandler = null;
		view = null;
		CoolManager.flagRelayStatusActivity = false;
		CoolManager.flagInSetRelayState = false;
		// Leaving the page also turns test mode off through CoolManager.
		CoolManager.setTestMode(false);
	}

	private static void showAll() {
		updateTypeControl(CoolManager.DeviceName);
		updateTemperature(CoolManager.fTc);
		updateTemperatureEvaporator(CoolManager.fTmd);
		updateInputVoltage(CoolManager.inputVoltage);
		updateMvrFailureCount(CoolManager.mvrFCount);
		updateLightSensor(CoolManager.lightSensor);
		showRelays();
		updateuHDFButton();
	}

	private static void setText(int id, String text) {
		if (view != null) {
			((TextView) view.findViewById(id)).setText(text);
		}
	}

	public static void updateTemperature(float temperature) {
		setText(R.id.rs_temperature, "Camera: " + FragmentControl.formatTemperature(temperature));
	}

	public static void updateTemperatureEvaporator(float temperature) {
		setText(R.id.rs_evaporator, "Evaporator: " + FragmentControl.formatTemperature(temperature));
	}

	public static void updateTypeControl(String deviceName) {
		setText(R.id.rs_name, (CoolManager.TypeControl == '2' ? "Freezer - " : "Refrigerator - ") + (deviceName != null ? deviceName : "(no name)"));
		setText(R.id.rs_versions, "Control: " + CoolManager.getControlVersion() + "   BLE: " + CoolManager.getBLEVersion());
	}

	public static void updateInputVoltage(String voltage) {
		setText(R.id.rs_voltage, "Input voltage: " + (voltage != null ? voltage + " V" : "-"));
	}

	public static void updateMvrFailureCount(String count) {
		setText(R.id.rs_mvr, "MVR failures: " + (count != null ? count : "-"));
	}

	public static void updateLightSensor(String light) {
		setText(R.id.rs_light, "Light sensor: " + (light != null ? light : "-"));
	}

	/** The control confirmed the relay command: the relay the user toggled changes state. */
	public static void updateServiceRelays() {
		// Flips only the relay recorded at tap time; with nothing pending (-1) no flag changes,
		// but the buttons are still redrawn.
		switch (pendingRelay) {
		case CoolManager.RELAY_COMPRESOR:
			CoolManager.uCompresor = !CoolManager.uCompresor;
			break;
		case CoolManager.RELAY_FOCO:
			CoolManager.uFoco = !CoolManager.uFoco;
			break;
		case CoolManager.RELAY_RESISTENCIA:
			CoolManager.uResistencia = !CoolManager.uResistencia;
			break;
		case CoolManager.RELAY_VENTILADOR:
			CoolManager.uVentilador = !CoolManager.uVentilador;
			break;
		default:
			break;
		}
		pendingRelay = -1;
		showRelays();
	}

	private static void showRelays() {
		if (view == null) return;
		// Same order as RELAY_BUTTONS and RELAY_NAMES, so states[i] belongs to button i; an ON
		// relay gets the dark background.
		boolean[] states = { CoolManager.uCompresor, CoolManager.uFoco, CoolManager.uResistencia, CoolManager.uVentilador };
		for (int i = 0; i < RELAY_BUTTONS.length; i++) {
			Button button = (Button) view.findViewById(RELAY_BUTTONS[i]);
			button.setText(RELAY_NAMES[i] + ": " + (states[i] ? "ON" : "OFF"));
			button.setBackgroundResource(states[i] ? R.drawable.button_round_gray_dark : R.drawable.button_round_gray);
		}
	}

	public static void updateuHDFButton() {
		if (view == null) return;
		// Only the button for the state HFD is not in stays clickable, e.g. with uHFD true only
		// Off can be tapped, while On shows dark.
		view.findViewById(R.id.rs_hfd_on).setBackgroundResource(CoolManager.uHFD ? R.drawable.button_round_gray_dark : R.drawable.button_round_gray);
		view.findViewById(R.id.rs_hfd_off).setBackgroundResource(CoolManager.uHFD ? R.drawable.button_round_gray : R.drawable.button_round_gray_dark);
		view.findViewById(R.id.rs_hfd_on).setClickable(!CoolManager.uHFD);
		view.findViewById(R.id.rs_hfd_off).setClickable(CoolManager.uHFD);
	}
}
