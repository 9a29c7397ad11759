/*
 * Loads Model.Items and turns each item into a Mode with its name and a drawable found by the icon
 * file name. The modes are shown in a ListView. A tap returns the tapped position as a string
 * extra and finishes.
 */
package mx.com.tellalio.coolmanager.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the lights (eco) mode among Model.Items; returns its position as MODE:
 * "0" ON, "1" OFF, "2" AUTO.
 */
public class TemperatureModeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Model.LoadModel();
		List<Mode> modes = new ArrayList<Mode>();
		for (Item item : Model.Items) {
			// Drops the extension to get the resource name, e.g. "on.png" becomes "on";
			// getIdentifier returns 0 when no drawable has that name.
			String icon = item.IconFile.substring(0, item.IconFile.lastIndexOf('.'));
			modes.add(new Mode(item.Name, getResources().getIdentifier(icon, "drawable", getPackageName())));
		}
		ListView list = new ListView(this);
		list.setAdapter(new TemperatureModeAdapter(modes, this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("MODE", String.valueOf(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
