/*
 * Checks the Settings menu and the service page of CoolManager end to end, through an AppDriver
 * connected with password "1234" to a controller object whose fields the asserts read. Each step
 * opens Settings from the options menu, checks and clicks a list entry by position, fills the next
 * dialog's fields, and presses its positive button. The test then waits, with a time bound, for
 * the message dialog, toast or controller field that the controller's late answer produces. The
 * `app` field is shared state: every test must assign it before doing anything else, because
 * tearDown calls stop on it.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The Settings menu and the service page, connected to the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceJobTest {

	/**
	 * Set by each test to a started, connected driver; tearDown stops it after every test.
	 */
	private AppDriver app;

	@After
	public void tearDown() {
		app.stop();
	}

	/** Opens Settings and picks the item at that position. */
	private void settings(int position, String expectedItem) {
		// The latest dialog after this menu item is taken to be the Settings list; its label at
		// that position is asserted before clicking, so a reordered list fails here and not at a
		// later, less clear step.
		app.coolManager.onOptionsItemSelected(new RoboMenuItem(CoolManager.MENU_OPCION_SETTINGS));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(expectedItem, dialog.getListView().getAdapter().getItem(position));
		dialog.getListView().performItemClick(null, position, 0);
		// Gives the main looper 100 ms to run what the click posted, so the next dialog is shown
		// before the caller looks for it.
		AppDriver.pump(100);
	}

	/**
	 * Fills the latest dialog and presses its positive button: a lone EditText gets each text in
	 * turn, so only the last one stays; in a LinearLayout text i goes to child i + 1, leaving
	 * child 0 untouched (three password texts land in children 1, 2 and 3).
	 */
	private static void type(String... texts) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		android.view.View view = shadowOf(dialog).getView();
		for (int i = 0; i < texts.length; i++) {
			EditText edit = view instanceof EditText ? (EditText) view : (EditText) ((LinearLayout) view).getChildAt(i + 1);
			edit.setText(texts[i]);
		}
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void nameButtonsAndSavedPasswords() {
		app = new AppDriver().start().connect("1234");
		settings(0, "Change device name");
		type("Ab");
		assertTrue(AppDriver.dialogText().contains("Name must be from 3 to 15 characters long"));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		settings(0, "Change device name");
		type("Dairy-Cooler");
		// Saving goes through the controller's answer, which arrives later on another thread, so
		// this polls for up to 3000 ms.
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("New device name \"Dairy-Cooler\" saved!"), 3000);
		assertTrue(app.screen(app.coolManager).contains("Refrigerator - Dairy-Cooler"));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);

		// Entry 2's label follows the controller's state: "Disable" while the buttons are on,
		// "Enable" after they were turned off, as checked at 119.
		settings(2, "Disable set point buttons");
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> "The setpoint buttons has been disabled".equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertFalse(app.controller.buttonsEnabled);
		settings(2, "Enable set point buttons");
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> "The setpoint buttons has been enabled".equals(ShadowToast.getTextOfLatestToast()), 3000);

		settings(4, "Erase saved passwords");
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Passwords Erased", ShadowToast.getTextOfLatestToast());
		// Once the saved passwords are erased, none is left for the controller's address.
		assertNull(app.coolManager.SQdb.getDevicePassword(app.controller.address));
	}

	@Test
	public void passwordChangeChecksEachFieldAndTheNextLoginNeedsTheNewOne() {
		app = new AppDriver().start().connect("1234");
		// Each row is current, new and confirm password, and row i must bring messages[i]; for
		// example { "1234", "567", "567" } has a three-character new password, under the minimum
		// of 4, so it brings the fourth message.
		String[][] attempts = { { "", "5678", "5678" }, { "1111", "5678", "5678" }, { "1234", "", "" }, { "1234", "567", "567" },
				{ "1234", "5678", "" }, { "1234", "5678", "5679" } };
		String[] messages = { "Please enter Current password", "Current password does not match with device password",
				"Please enter New password", "New password must be from 4 to 8 characters", "Please enter Confirm password",
				"Confrimation password does not match with the New password" };
		for (int i = 0; i < attempts.length; i++) {
			settings(1, "Change device password");
			type(attempts[i]);
			assertTrue(messages[i], AppDriver.dialogText().contains(messages[i]));
			AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
			// After the error is closed the password form is still open, as the dialog shown just
			// before the error; it is dismissed here so the next settings() call starts from the
			// menu again.
			ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).dismiss();
		}
		settings(1, "Change device password");
		type("1234", "5678", "5678");
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Changes Saved"), 3000);
		assertEquals("5678", app.controller.password);

		app.coolManager.disconnectCTBLE();
		// mState is static; the search starts only once the link is really down, otherwise the old
		// connection could still answer.
		AppDriver.waitFor(() -> CoolManager.mState == STATE.STATUS_CTBLE_DISCONNECTED, 3000);
		app.coolManager.searchBluetoothDevices();
		app.openedList().choose(null);
		// After the change, the reconnection leads to the "Write a correct password" prompt, so
		// the login does not get through with the old password; up to 5000 ms is allowed for the
		// scan and the link.
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Write a correct password"), 5000);
	}

	@Test
	public void servicePageShowsAndTogglesInTestMode() {
		app = new AppDriver().start().connect("1234");
		settings(3, "Service");
		type("0000");
		assertTrue(AppDriver.dialogText().contains("Your password was incorrect"));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		settings(3, "Service");
		// A wrong password at 160 only shows an error. This accepted one starts
		// RelayStatusActivity, which the test builds itself from the intent CoolManager started.
		type("SERVICE_PASSWORD_PLACEHOLDER");
		ActivityController<RelayStatusActivity> page = Robolectric.buildActivity(RelayStatusActivity.class,
				shadowOf(app.coolManager).getNextStartedActivity()).setup();
		RelayStatusActivity service = page.get();
		// Opening the service page must put the controller in test mode before the relay buttons
		// are used below.
		AppDriver.waitFor(() -> app.controller.testMode, 2000);
		String shown = app.screen(service);
		assertTrue(shown, shown.contains("Refrigerator - CoolCT-01\nControl: DTCR - 2.10   BLE: BLE1.3\nCamera: 4.5 °C\nEvaporator: -2.0 °C"));
		app.controller.voltage = "119";
		// The page must read the voltage again on its own; after the change to 119 the new value
		// has to appear within 7000 ms, next to the controller's MVR count 3 and light sensor 512.
		AppDriver.waitFor(() -> app.screen(service).contains("Input voltage: 119 V\nMVR failures: 3\nLight sensor: 512"), 7000);

		// The compressor starts on, so one click turns it off, both on screen and in the
		// controller's relay character '0'.
		service.findViewById(R.id.rs_compressor).performClick();
		AppDriver.waitFor(() -> app.screen(service).contains("Compressor: OFF\nLamp: OFF"), 3000);
		assertEquals('0', app.controller.relays[CoolManager.RELAY_COMPRESOR]);
		service.findViewById(R.id.rs_lamp).performClick();
		AppDriver.waitFor(() -> app.screen(service).contains("Lamp: ON"), 3000);
		service.findViewById(R.id.rs_hfd_on).performClick();
		AppDriver.waitFor(() -> CoolManager.uHFD && app.controller.hoursOfFrozen, 3000);
		// Once hours of frozen is on, the button that turns it on can no longer be clicked.
		assertFalse(service.findViewById(R.id.rs_hfd_on).isClickable());

		service.findViewById(R.id.rs_factory).performClick();
		assertEquals(FactorySettings.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		// Tearing the page down must take the controller out of test mode and clear the static
		// flag that marks the page as open.
		page.pause().stop().destroy();
		AppDriver.waitFor(() -> !app.controller.testMode, 3000);
		assertFalse(CoolManager.flagRelayStatusActivity);
	}
}
