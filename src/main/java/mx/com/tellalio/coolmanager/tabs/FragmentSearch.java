/*
 * Inflates the search page and, once CoolManager has a device name, fills in that name and its
 * address and shows the connected-device block; either way it then raises
 * CoolManager.FragmentSearchCreated before returning the view.
 */
package mx.com.tellalio.coolmanager.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mx.com.tellalio.coolmanager.CoolManager;
import mx.com.tellalio.coolmanager.R;

/**
 * The page shown while no control is connected: the connected device's name and address, hidden
 * until there is one.
 */
public class FragmentSearch extends Fragment {

	/**
	 * Static, so every instance shares it, and each onCreateView replaces it with the newly
	 * inflated page.
	 */
	public static View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_search, container, false);
		if (CoolManager.DeviceName != null) {
			((TextView) view.findViewById(R.id.device_name)).setText(CoolManager.DeviceName);
			((TextView) view.findViewById(R.id.device_address)).setText(CoolManager.DeviceAddress);
			view.findViewById(R.id.connected_device).setVisibility(View.VISIBLE);
		}
		CoolManager.FragmentSearchCreated = true;
		return view;
	}
}
