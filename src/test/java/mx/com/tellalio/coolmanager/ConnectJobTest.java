/*
 * Runs the connection flow end to end through AppDriver. It covers the start and device list, a
 * host without BLE, wrong and saved passwords, and a controller that stops answering. It also
 * covers cancel and back from the list, a dropped link, and back while connected. Each test builds
 * its own driver first, and tearDown stops it.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Start, find the controller, log in, connect and disconnect, from CoolManager's start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

	private AppDriver app;

	@After
	public void tearDown() {
		// This also works for the driver that is never started, because stop checks coolManager
		// for null.
		app.stop();
	}

	@Test
	public void startBindsTheServiceShowsControlTabAndOpensDeviceList() {
		app = new AppDriver().start();
		assertEquals("Control", app.coolManager.getActionBar().getTabAt(0).getText());
		// The list row shows the device name on one line and the controller's address on the next.
		assertTrue(app.screen(app.list).contains("CoolCT-01\n" + app.controller.address));
	}

	@Test
	public void hostWithoutBleSaysSoAndFinishes() {
		app = new AppDriver();
		// BLE is switched off after the driver exists but before CoolManager is created, and only
		// create() is run; the toast and finishing are expected from that step alone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		CoolManager coolManager = org.robolectric.Robolectric.buildActivity(CoolManager.class).create().get();
		assertEquals("BLE is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(coolManager.isFinishing());
	}

	@Test
	public void loginSavesThePasswordAndTheNextConnectionTakesIt() throws Exception {
		app = new AppDriver().start();
		// A wrong password comes first; once its dialog is dismissed, CoolManager opens the list
		// again for the second attempt.
		app.choose("9999");
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("You need a valid password!"), 5000);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		app.openedList().connect("1234");
		assertEquals("Now connected to 'CoolCT-01'", ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen(app.coolManager).contains("Refrigerator - CoolCT-01\n4.5 °C"));
		// Only the password that worked, 1234, is stored for this address.
		assertEquals("1234", app.coolManager.SQdb.getDevicePassword(app.controller.address));
		// one operation at a time: the connection leaves the single permit, not a second one
		java.lang.reflect.Field permit = CTBLEService.class.getDeclaredField("bleSemaphore");
		permit.setAccessible(true);
		// The private static semaphore is read by reflection; after connecting, no more than one
		// permit may be free.
		assertTrue(((java.util.concurrent.Semaphore) permit.get(null)).availablePermits() <= 1);

		app.coolManager.onOptionsItemSelected(new RoboMenuItem(CoolManager.MENU_OPCION_DISCONNECT));
		assertTrue(AppDriver.dialogText().contains("Do you want to disconnect from 'CoolCT-01'?"));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Disconnecting needs the confirmation; its positive button must bring the state back to
		// disconnected within 3 s.
		AppDriver.waitFor(() -> CoolManager.mState == STATE.STATUS_CTBLE_DISCONNECTED, 3000);
		// choose(null) types nothing, so this reconnection must use the saved 1234.
		app.openedList().choose(null);
		AppDriver.waitFor(() -> CoolManager.mState == STATE.STATE_READY && CoolManager.DeviceName != null, 5000);

		// the wrong password above stood for its own attempt only: a later silent controller is not a password fault
		AppDriver.waitFor(() -> AppDriver.dialogText().isEmpty(), 3000);
		app.coolManager.onOptionsItemSelected(new RoboMenuItem(CoolManager.MENU_OPCION_DISCONNECT));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> CoolManager.mState == STATE.STATUS_CTBLE_DISCONNECTED, 3000);
		app.openedList().choose(null);
		Thread.sleep(300); // the link comes up and its services are found; the app has not yet asked for the password
		app.controller.answering = false;
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("UNABLE TO CONNECT"), 12000);
	}

	@Test
	public void wrongSavedPasswordAsksForTheRightOne() {
		app = new AppDriver().start();
		// Saves 4321 for this address before choosing, so the login uses a saved password the
		// controller rejects.
		new DBHelper(app.list).insertNewOrUpdateDevice(app.controller.address, "CoolCT-01", "4321");
		app.choose(null);
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Write a correct password"), 5000);
	}

	@Test
	public void controllerThatDoesNotAnswerGivesUnableToConnect() {
		app = new AppDriver().start();
		app.controller.answering = false;
		app.choose("1234");
		AppDriver.pump(9000);
		// After 9 s of pumping there is no failure yet, and it appears within 3 s more, which
		// bounds the connect timeout between those two times.
		assertFalse(AppDriver.dialogText().contains("UNABLE TO CONNECT"));
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("UNABLE TO CONNECT"), 3000);
	}

	@Test
	public void cancelScansAgainAndBackLeaves() {
		app = new AppDriver().start();
		// Clicking entry 0 with a null view opens a dialog whose negative button cancels the
		// choice.
		app.listView().performItemClick(null, 0, 0);
		AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(CoolManager.RESULT_CANCELLED_BYUSER, shadowOf(app.list).getResultCode());
		app.returnFromList();
		// After a cancel, CoolManager opens the list again; back on that list returns
		// RESULT_CANCELED, and CoolManager finishes.
		app.openedList();
		app.list.onBackPressed();
		app.returnFromList();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(app.list).getResultCode());
		assertTrue(app.coolManager.isFinishing());
	}

	@Test
	public void lostConnectionSaysDisconnectedAndClosesTheServicePage() {
		app = new AppDriver().start().connect("1234");
		// Replaces the service page's static handler with one that clears itself on any message,
		// so a null afterwards shows that the disconnect reached it.
		RelayStatusActivity.mHandler = new android.os.Handler() {
			@Override
			public void handleMessage(Message msg) {
				RelayStatusActivity.mHandler = null;
			}
		};
		app.controller.dropConnection();
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("DISCONNECTED"), 3000);
		assertNull(RelayStatusActivity.mHandler);
		// Once disconnected, back finishes at once without an exit question.
		app.coolManager.onBackPressed();
		assertTrue(app.coolManager.isFinishing());
	}

	@Test
	public void backWhileConnectedAsksFirst() {
		app = new AppDriver().start().connect("1234");
		// While connected, back only asks; the activity keeps running until the question is
		// answered.
		app.coolManager.onBackPressed();
		assertTrue(AppDriver.dialogText().contains("Do you want to exit? You will disconnect from 'CoolCT-01'"));
		assertFalse(app.coolManager.isFinishing());
	}
}
