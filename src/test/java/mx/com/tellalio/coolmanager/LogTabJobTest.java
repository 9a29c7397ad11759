/*
 * Tests the Log tab against a controller holding a prepared log. Records are added before
 * connecting and downloaded into a file under external storage named by the device address. From
 * there they are shown for a time window, mailed and erased, and the sample time is set from the
 * menu. Times are whole minutes, so timestamps written to the minute compare exactly.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import controller.CoolManagerStart;
import controller.CtBleController;
import mx.com.tellalio.coolmanager.tabs.FragmentLog;

/** The Log tab of a DTC control: download, chart, mail, erase, sample time. */
@RunWith(RobolectricTestRunner.class)
public class LogTabJobTest {

	private static final long MINUTE = 60000;
	private AppDriver app;
	/**
	 * The current time cut to the minute: 12:34:56.789 becomes 12:34:00.000.
	 */
	private final long now = System.currentTimeMillis() / MINUTE * MINUTE;

	@After
	public void tearDown() {
		app.stop();
	}

	/** Hourly records back from half an hour ago, the older half in °C and the newer in °F. */
	private void logHours(int hours) {
		// Adds the oldest first; record i sits i*60-30 minutes back. With 72 that runs from 71.5 h
		// to 0.5 h ago, and i up to 36 is the newer °F half at 41, all with relay byte 0x0A.
		for (int i = hours; i > 0; i--) {
			boolean f = i <= hours / 2;
			app.controller.log.add(new CtBleController.LogRecord(new Date(now - (i * 60 - 30) * MINUTE), f ? 41 : 5.0, f, 0x0A));
		}
	}

	private void menu(int item) {
		app.coolManager.onOptionsItemSelected(new RoboMenuItem(item));
		AppDriver.pump(100);
	}

	private List<String> localLog() throws Exception {
		// The downloaded log is the file Coolmanager/<device address> under external storage.
		return Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Coolmanager/" + CoolManager.DeviceAddress).toPath());
	}

	private String logTab() {
		return CoolManagerStart.screen(FragmentLog.view);
	}

	private void openLogTab() {
		// Page 1 is the Log tab; the flag confirms that it became current.
		app.coolManager.mViewPager.setCurrentItem(1);
		AppDriver.pump(200);
		assertTrue(CoolManager.flagInFragmentLogTab);
	}

	@Test
	public void downloadChartMailAndErase() throws Exception {
		app = new AppDriver();
		logHours(72);
		app.start().connect("1234");
		openLogTab();
		menu(CoolManager.MNU_OPCION_DOWNLOAD);
		// All 72 are stored, but the tab shows 24 records, the ones from 0.5 h to 23.5 h back.
		AppDriver.waitFor(() -> logTab().contains("24 records"), 5000);
		assertEquals(72, localLog().size());
		// The last line is the newest °F record: it ends in 1, then the relay byte 0x0A as 10,
		// then (41*10+310)/10 = 720/10 = 72.
		assertTrue(localLog().get(71).endsWith("-1-10-" + (41 * 10 + 310) / 10));

		menu(CoolManager.SMNU_OPCION_1WEEK);
		// The one-week window covers all 72 records, the oldest being 71.5 h back.
		assertTrue(logTab().contains("72 records"));
		menu(CoolManager.MNU_OPCION_MAIL_TABLE);
		// The mail is wrapped in a chooser; the ACTION_SEND is its EXTRA_INTENT, and the table
		// file is its EXTRA_STREAM.
		Intent mail = shadowOf(app.coolManager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		File table = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(72, Files.readAllLines(table.toPath()).size());
		assertTrue(Files.readAllLines(table.toPath()).get(0).contains("5.0°C\tCompressor:1\tLamp:0\tResistor:1"));

		// A new record stamped now; the next download adds only it, for 73 in all.
		app.controller.log.add(new CtBleController.LogRecord(new Date(now), 6.0, false, 0));
		menu(CoolManager.MNU_OPCION_DOWNLOAD);
		AppDriver.waitFor(() -> logTab().contains("73 records"), 5000);
		assertEquals(73, localLog().size());

		menu(CoolManager.MNU_OPCION_EREASEDATA);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> logTab().contains("Log erased"), 3000);
		assertTrue(app.controller.log.isEmpty());
		// Erasing clears both the controller's log and the local file.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Coolmanager/" + CoolManager.DeviceAddress).exists());
	}

	@Test
	public void framesDecodeIntoTimedLines() throws Exception {
		app = new AppDriver();
		long start = now - 3 * 60 * MINUTE;
		// Eleven records five minutes apart, then one 70 minutes after the last.
		for (long minutes : new long[] { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 120 }) {
			app.controller.log.add(new CtBleController.LogRecord(new Date(start + minutes * MINUTE), -2.5, false, 0x11));
		}
		app.start().connect("1234");
		openLogTab();
		menu(CoolManager.MNU_OPCION_DOWNLOAD);
		AppDriver.waitFor(() -> logTab().contains("12 records"), 5000);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yy-MM-dd-HH-mm");
		List<String> lines = localLog();
		// Each line is the yy-MM-dd-HH-mm time followed by -0-17-65, where 17 is the relay byte
		// 0x11; the gap adds no lines, so index 11 is the 120-minute record.
		assertEquals(format.format(new Date(start)) + "-0-17-65", lines.get(0));
		assertEquals(format.format(new Date(start + 50 * MINUTE)) + "-0-17-65", lines.get(10));
		assertEquals(format.format(new Date(start + 120 * MINUTE)) + "-0-17-65", lines.get(11));
	}

	@Test
	public void emptyLogSaysTheDeviceHasNoData() {
		app = new AppDriver().start().connect("1234");
		openLogTab();
		menu(CoolManager.MNU_OPCION_DOWNLOAD);
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("The device has no data recorded"), 3000);
	}

	@Test
	public void sampleTimeReachesTheControllerAndIsChecked() {
		app = new AppDriver().start().connect("1234");
		openLogTab();
		menu(CoolManager.SMNU_OPCION_5MIN);
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Your change was successful"), 3000);
		assertEquals(5, app.controller.sampleTime);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);

		menu(CoolManager.SMNU_OPCION_CUSTOMER);
		Dialog custom = ShadowDialog.getLatestDialog();
		// The same custom dialog takes three tries: 61 is out of range, abc is not a number and 7
		// is accepted; both error messages are checked among the shown dialogs at the end.
		for (String typed : new String[] { "61", "abc", "7" }) {
			((EditText) custom.findViewById(R.id.edit_customer)).setText(typed);
			custom.findViewById(R.id.dialogdismiss).performClick();
			AppDriver.pump(200);
		}
		AppDriver.waitFor(() -> app.controller.sampleTime == 7 && CoolManager.sampleTime == 7, 3000);
		// A fresh menu is built so the custom entry, submenu item 5, carries the new time in its
		// title and is checked.
		RoboMenu menu = new RoboMenu(app.coolManager);
		app.coolManager.onCreateOptionsMenu(menu);
		MenuItem custom7 = menu.findItem(CoolManager.MNU_OPCION_SAMPLE_TIME).getSubMenu().getItem(5);
		assertEquals("7 Minutes (Log up to 7 months)", custom7.getTitle());
		assertTrue(custom7.isChecked());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		String messages = "";
		for (Dialog d : shown) messages += CoolManagerStart.screen(d.getWindow().getDecorView());
		assertTrue(messages.contains("Sample time must be from 1 to 60") && messages.contains("Invalid format"));
	}
}
