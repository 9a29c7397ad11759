/*
 * Keeps the Control tab's inflated view in a static field so CoolManager can push temperature,
 * type, relay and set-point updates through static methods, each a no-op without a view. Set-point
 * editing keeps fSpc, the value the control reported, and userfSpc, the edited value.
 * flagInModifyingSetPoint picks which one is shown and stops mHandler from overwriting an edit.
 * Plus and minus step userfSpc within fLi_Spc..fLs_Spc, and Set ends the edit and sends it.
 */
package mx.com.tellalio.coolmanager.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import mx.com.tellalio.coolmanager.CoolManager;
import mx.com.tellalio.coolmanager.R;
import mx.com.tellalio.coolmanager.popup.TemperatureModeActivity;

/**
 * The Control tab: live temperature, control type and name, relay indicators, the set point the
 * user changes and sends, and the lights (eco) mode chooser.
 */
public class FragmentControl extends Fragment {

	public static View view = null;
	private static final int COLOR_ON = 0xFF8FD694;
	private static final int COLOR_OFF = 0xFFE0E0E0;
	/**
	 * Both arrays are indexed by character position in the relay string, so their order must match
	 * the positions the RELAY_ constants give.
	 */
	private static final String[] RELAY_NAMES = { "Door", "Compressor", "Lamp", "Resistor", "Fan", "Engine", "Defrost", "Eco" };
	private static final int[] RELAY_VIEWS = { R.id.relay_door, R.id.relay_compressor, R.id.relay_lamp, R.id.relay_resistor,
			R.id.relay_fan, R.id.relay_engine, R.id.relay_defrost, R.id.relay_eco };

	/** 1: the set point was read, show it (unless the user is editing it). */
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && !CoolManager.flagInModifyingSetPoint) {
				CoolManager.userfSpc = CoolManager.fSpc;
				showSetPoint();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_control, container, false);
		view.findViewById(R.id.setpoint_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetPoint(+1);
			}
		});
		view.findViewById(R.id.setpoint_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetPoint(-1);
			}
		});
		view.findViewById(R.id.setpoint_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSetPoint();
			}
		});
		view.findViewById(R.id.eco_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivityForResult(new Intent(getActivity(), TemperatureModeActivity.class), CoolManager.REQUEST_ECOMODE);
			}
		});
		updateTypeControl(CoolManager.DeviceName);
		updateTemperature(CoolManager.fTc);
		// relays stays null until a relay string has arrived; until then the indicators keep their
		// layout text.
		if (CoolManager.relays != null) updateControlRelays(CoolManager.relays);
		showSetPoint();
		return view;
	}

	/** One step of the set point within fLi_Spc..fLs_Spc: 1 °F, or 0.5 °C. */
	static void changeSetPoint(int direction) {
		// The first step of an edit starts from the control's value; later steps build on the
		// edited one.
		if (!CoolManager.flagInModifyingSetPoint) {
			CoolManager.userfSpc = CoolManager.fSpc;
		}
		CoolManager.flagInModifyingSetPoint = true;
		CoolManager.fgChangingSetPoint = true;
		// Example in °C at 4.0 with limits 2.0..8.0: minus gives 3.5. At 2.0, minus would give
		// 1.5, which is out of range, so the value stays 2.0 but the edit flags are still set.
		double next = CoolManager.userfSpc + direction * (CoolManager.uCF ? 1.0 : 0.5);
		if (next >= CoolManager.fLi_Spc && next <= CoolManager.fLs_Spc) {
			CoolManager.userfSpc = next;
		}
		showSetPoint();
	}

	/** Sends the edited set point when it lies within the limits, and ends the editing. */
	static void sendSetPoint() {
		// The flags clear even when the value is out of limits and nothing is sent, so the display
		// falls back to fSpc.
		CoolManager.flagInModifyingSetPoint = false;
		CoolManager.fgChangingSetPoint = false;
		if (CoolManager.userfSpc >= CoolManager.fLi_Spc && CoolManager.userfSpc <= CoolManager.fLs_Spc) {
			CoolManager.setSetPoint(CoolManager.userfSpc);
		}
	}

	static void showSetPoint() {
		if (view == null) return;
		double shown = CoolManager.flagInModifyingSetPoint ? CoolManager.userfSpc : CoolManager.fSpc;
		((TextView) view.findViewById(R.id.setpoint_value)).setText(formatTemperature(shown));
		// The eco-mode button is shown only while the reported set point, not the edited one, is
		// at or above the limit for the current unit.
		boolean offerEco = CoolManager.fSpc >= (CoolManager.uCF ? CoolManager.EcoModeShowLimitFahrenh : CoolManager.EcoModeShowLimitCelsius);
		view.findViewById(R.id.eco_mode).setVisibility(offerEco ? View.VISIBLE : View.GONE);
	}

	public static String formatTemperature(double temperature) {
		if (CoolManager.uCF) {
			// °F shows whole degrees and °C one decimal with a dot from Locale.US, e.g. 37.6 gives
			// "38 °F" and 4 gives "4.0 °C".
			return Math.round(temperature) + " \u00B0F";
		}
		return String.format(Locale.US, "%.1f", temperature) + " \u00B0C";
	}

	public static void updateDegrees(boolean uCF) {
		showSetPoint();
	}

	public static void updateTemperature(float temperature) {
		if (view != null) {
			((TextView) view.findViewById(R.id.control_temperature)).setText(formatTemperature(temperature));
		}
	}

	/** Positions RELAY_DOOR..RELAY_MODEECO of the relay string, '1' meaning on. */
	public static void updateControlRelays(String relays) {
		// A string that does not reach the RELAY_MODEECO position changes nothing, neither the
		// flags nor the view.
		if (relays.length() <= CoolManager.RELAY_MODEECO) return;
		CoolManager.uDoor = relays.charAt(CoolManager.RELAY_DOOR) == '1';
		CoolManager.uCompresor = relays.charAt(CoolManager.RELAY_COMPRESOR) == '1';
		CoolManager.uFoco = relays.charAt(CoolManager.RELAY_FOCO) == '1';
		CoolManager.uResistencia = relays.charAt(CoolManager.RELAY_RESISTENCIA) == '1';
		CoolManager.uVentilador = relays.charAt(CoolManager.RELAY_VENTILADOR) == '1';
		CoolManager.uEngine = relays.charAt(CoolManager.RELAY_ENGINE) == '1';
		CoolManager.uDefrost = relays.charAt(CoolManager.RELAY_DEFROST) == '1';
		CoolManager.uModeEco = relays.charAt(CoolManager.RELAY_MODEECO);
		if (view == null) return;
		for (int i = 0; i < RELAY_VIEWS.length; i++) {
			boolean on = relays.charAt(i) == '1';
			// The door reads OPEN/CLOSED and the other relays ON/OFF; the background follows the
			// same '1' test.
			String state = i == CoolManager.RELAY_DOOR ? (on ? "OPEN" : "CLOSED") : (on ? "ON" : "OFF");
			TextView relay = (TextView) view.findViewById(RELAY_VIEWS[i]);
			relay.setText(RELAY_NAMES[i] + ": " + state);
			relay.setBackgroundColor(on ? COLOR_ON : COLOR_OFF);
		}
	}

	public static void updateTypeControl(String deviceName) {
		if (view != null) {
			String type = CoolManager.TypeControl == '2' ? "Freezer - " : "Refrigerator - ";
			((TextView) view.findViewById(R.id.control_name)).setText(type + (deviceName != null ? deviceName : "(no name)"));
		}
	}
}
