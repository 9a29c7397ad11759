/*
 * Drives the app through Robolectric as a user would. The constructor clears CoolManager's static
 * state and starts an advertising CtBleController. start() launches CoolManager and follows it
 * into the device list, and choose and connect pick the first entry and log in. Robolectric only
 * records started activities, so each one is built by hand and its result is returned with
 * returnFromList.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import controller.CoolManagerStart;
import controller.CtBleController;

/** Drives CoolManager as a user does, against the controller stand-in. */
class AppDriver {
	final BluetoothAdapter adapter;
	final CtBleController controller;
	CoolManager coolManager;
	DeviceListActivity list;

	AppDriver() {
		// a fresh process: the statics other tests left behind start over
		CoolManager.mState = STATE.STATUS_CTBLE_DISCONNECTED;
		// Only static, non-final boolean fields are reset here; mState, relays and DeviceName are
		// reset by name around this loop.
		for (java.lang.reflect.Field flag : CoolManager.class.getDeclaredFields()) {
			int modifiers = flag.getModifiers();
			if (flag.getType() == boolean.class && java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
				flag.setAccessible(true);
				try {
					flag.setBoolean(null, false);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		CoolManager.relays = CoolManager.DeviceName = null;
		// The controller is built against this adapter and advertises on it, so CoolManager's
		// later scan can find it.
		adapter = CoolManagerStart.phoneWithBle();
		controller = new CtBleController(adapter, CoolManagerStart.ADDRESS);
		controller.advertise(adapter);
	}

	AppDriver start() {
		coolManager = Robolectric.buildActivity(CoolManager.class).setup().get();
		// 300 ms of pumping lets CoolManager start the device list before openedList looks for
		// that intent.
		pump(300);
		return openedList();
	}

	/** The device list CoolManager opened last, once the scan found the stand-in. */
	AppDriver openedList() {
		Intent intent = shadowOf(coolManager).getNextStartedActivity();
		// getNextStartedActivity takes the intent out of the queue, so each call needs a fresh
		// start of the list by CoolManager.
		assertTrue("the device list is opened", intent != null && intent.getComponent().getClassName().endsWith("DeviceListActivity"));
		list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		// The list is usable only once the scan has put at least one entry in it, within 3 s.
		waitFor(() -> listView().getCount() > 0, 3000);
		return this;
	}

	ListView listView() {
		return (ListView) list.findViewById(R.id.device_list);
	}

	/** Chooses the stand-in in the list and, when asked, types the password. */
	void choose(String typedPassword) {
		ListView devices = listView();
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// A null password skips the dialog step, for logins that should not prompt, such as one
		// with a saved password.
		if (typedPassword != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(typedPassword);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			pump(50);
		}
		returnFromList();
	}

	void returnFromList() {
		// The list must have finished itself; its result code and data are then delivered to
		// CoolManager as an activity result.
		assertTrue(list.isFinishing());
		shadowOf(coolManager).receiveResult(new Intent(coolManager, DeviceListActivity.class),
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Logs in with a typed password and waits until the handshake has read the set point. */
	AppDriver connect(String password) {
		choose(password);
		// The ready state alone is not enough: the device name and relay state must also be set,
		// and the extra 500 ms lets pending work reach the screen.
		waitFor(() -> CoolManager.mState == STATE.STATE_READY && CoolManager.DeviceName != null && CoolManager.relays != null, 8000);
		pump(500);
		return this;
	}

	String screen(Activity activity) {
		return CoolManagerStart.screen(activity.getWindow().getDecorView());
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty string stands for no dialog, or a closed one, so callers can test with contains
		// or isEmpty.
		return dialog == null || !dialog.isShowing() ? "" : CoolManagerStart.screen(dialog.getWindow().getDecorView());
	}

	static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		pump(100);
	}

	static void pump(long millis) {
		CoolManagerStart.pump(millis);
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each 20 ms pump until a wall-clock deadline and asserted
		// once more afterwards, with the state and any dialog text in the failure message.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			pump(20);
		}
		assertTrue("condition met within " + millis + " ms; state " + CoolManager.mState + ", dialog: " + dialogText(), condition.getAsBoolean());
	}

	void stop() {
		controller.shutdown();
		// coolManager is null for a driver that was never started, so the timers are cancelled
		// only when it exists.
		if (coolManager != null && coolManager.temperatureTimer != null) coolManager.temperatureTimer.cancel();
		if (coolManager != null && coolManager.connectionTimer != null) coolManager.connectionTimer.cancel();
		CoolManager.mState = STATE.STATUS_CTBLE_DISCONNECTED;
	}
}
