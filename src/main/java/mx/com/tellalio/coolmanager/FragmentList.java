/*
 * Builds a list of HelpModel entries each time the activity is created: one for the set point, one
 * for its lower limit, and one for each code in TEMPERATURE_FIELDS and OTHER_FIELDS. The texts use
 * the unit that uCF selects. Ranges come from FactorySettings' limitMin/limitMax fields, looked up
 * by name through reflection. The list shows each entry's getDe() value, and a click passes the
 * model at the same position to the listener.
 */
package mx.com.tellalio.coolmanager;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mx.com.tellalio.coolmanager.popup.HelpModel;

/**
 * Lists one help entry per factory-settings field, with the range the screen allows it in the
 * current unit, and hands the chosen one to its ModelListener.
 */
public class FragmentList extends ListFragment {

	public interface ModelListener {
		void onModelSelect(HelpModel model);
	}

	private static final String[] TEMPERATURE_FIELDS = { "LSSPC", "SID", "STD", "SDIF", "TMAX", "Z" };
	private static final String[] OTHER_FIELDS = { "tDI", "tESO", "tDUD", "tDESH", "tRAD", "tTCC", "SPSL", "CALMV",
			"tDESH2", "cDESH", "tDUDM", "tUD", "tGOTEO" };

	private ModelListener listener;
	private final List<HelpModel> models = new ArrayList<HelpModel>();

	public void setModelListener(ModelListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared first so that a second onActivityCreated does not append another copy of every
		// entry.
		models.clear();
		String unit = CoolManager.uCF ? "°F" : "°C";
		String step = CoolManager.uCF ? "1 " + unit : "0.5 " + unit;
		models.add(new HelpModel("SPC", "SPC: set point, in " + unit + ", from the value of LISPC to the value of LSSPC.",
				"Press + or - to move it " + step + " at a time within LISPC and LSSPC, then Set to send it to the control."));
		models.add(new HelpModel("LISPC", "LISPC: lowest set point, in " + unit + ", from "
				+ FactorySettings.limitMinLISPC + " to " + FactorySettings.limitMaxLISPC + ".",
				"Shown as the control holds it; SPC cannot go below it."));
		for (String code : TEMPERATURE_FIELDS) {
			// Only LSSPC and Z use the unit-dependent step (1 °F or 0.5 °C); the other temperature
			// fields move 1 degree.
			boolean halfStep = code.equals("LSSPC") || code.equals("Z");
			models.add(new HelpModel(code, code + ": in " + unit + ", from " + limit(code, "Min") + " to " + limit(code, "Max") + ".",
					"Press + or - to move it " + (halfStep ? step : "1 " + unit) + " at a time, then Set to send it to the control."));
		}
		for (String code : OTHER_FIELDS) {
			models.add(new HelpModel(code, code + ": from " + limit(code, "Min") + " to " + limit(code, "Max") + ".",
					"Press + or - to move it 1 at a time, then Set to send it to the control."));
		}
		List<String> codes = new ArrayList<String>();
		for (HelpModel model : models) {
			codes.add(model.getDe());
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, codes));
	}

	/** The screen's limit for a field, read from FactorySettings' limitMin/limitMax fields. */
	private static int limit(String code, String which) {
		try {
			// Builds the field name from its parts, e.g. limit("SID", "Max") reads
			// FactorySettings.limitMaxSID; getInt(null) reads it as a static field.
			return FactorySettings.class.getDeclaredField("limit" + which + code).getInt(null);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// With no listener set, clicks do nothing.
		if (listener != null) {
			listener.onModelSelect(models.get(position));
		}
	}
}
