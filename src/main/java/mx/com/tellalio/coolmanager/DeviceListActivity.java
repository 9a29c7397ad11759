/*
 * Binds to CTBLEService, registers a Handler for its found-device messages and starts a scan once
 * the binding connects. Each new address is appended both to addresses and to the adapter, so a
 * list position indexes the same device in both. A tap stops the scan and looks the address up in
 * DBHelper. The device is then returned at once with the saved password, or only after the user
 * types a numeric one. The result carries the address, the password and a request type whose value
 * differs between the two cases.
 */
package mx.com.tellalio.coolmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the controls that CTBLEService's scan finds. Choosing one returns its address and password:
 * the saved one when DBHelper has it, else the one the user types.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Request-type value for a password the user typed; a password from DBHelper goes back with
	 * CoolManager.EXTRA_REQUESTTYPE as its value instead.
	 */
	private static final String TYPED_PASSWORD = "TYPED";

	private CTBLEService mService = null;
	private final ArrayList<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> devicesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.device_list);
		list.setAdapter(devicesAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes addresses because both lists grow only together in mHandler,
				// and in the same order.
				selectDevice(addresses.get(position));
			}
		});
		bindService(new Intent(this, CTBLEService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// mService is null if the binding never connected or was lost, so the scan is stopped only
		// when there is a service to stop it on.
		if (mService != null) {
			mService.scan(false);
		}
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CTBLEService.GATT_DEVICE_FOUND_MSG) {
				BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// A scan can report the same device more than once; checking addresses keeps one
				// row per address.
				if (device != null && !addresses.contains(device.getAddress())) {
					addresses.add(device.getAddress());
					String name = device.getName() != null ? device.getName() : "(no name)";
					devicesAdapter.add(name + "\n" + device.getAddress());
				}
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((CTBLEService.LocalBinder) rawBinder).getService();
			mService.setDeviceListHandler(mHandler);
			mService.scan(true);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private void selectDevice(final String address) {
		if (mService != null) {
			mService.scan(false);
		}
		DBHelper db = new DBHelper(this);
		String savedPassword = db.getDevicePassword(address);
		db.close();
		// A saved password skips the dialog; getDevicePassword returns null when the address has
		// no row.
		if (savedPassword != null) {
			returnDevice(address, savedPassword, CoolManager.EXTRA_REQUESTTYPE);
			return;
		}
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// The dialog is not cancelable, so it ends only through OK or CANCEL. OK returns the typed
		// text, even if empty. CANCEL finishes with RESULT_CANCELLED_BYUSER and no data.
		new AlertDialog.Builder(this).setTitle("Login").setMessage("Write the device password")
				.setView(input).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnDevice(address, input.getText().toString(), TYPED_PASSWORD);
					}
				})
				.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(CoolManager.RESULT_CANCELLED_BYUSER);
						finish();
					}
				}).show();
	}

	private void returnDevice(String address, String password, String requestType) {
		Intent result = new Intent();
		result.putExtra(BluetoothDevice.EXTRA_DEVICE, address);
		result.putExtra(CoolManager.EXTRA_PASSWORD, password);
		result.putExtra(CoolManager.EXTRA_REQUESTTYPE, requestType);
		setResult(RESULT_OK, result);
		finish();
	}
}
