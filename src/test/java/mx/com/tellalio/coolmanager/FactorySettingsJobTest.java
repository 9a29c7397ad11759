/*
 * Exercises FactorySettings over a live connection. open() connects, unlocks the service page with
 * its password and opens the settings from there. Tests then read fields by their edit_ ids. The
 * cases are the first read, stepping and sending single values, switching to °F, the hours-frozen
 * option, factory reset, a read that gets no answer, and the help pages.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import mx.com.tellalio.coolmanager.popup.HelpActivity;

/** Factory settings, opened from the service page, and their help. */
@RunWith(RobolectricTestRunner.class)
public class FactorySettingsJobTest {

	private AppDriver app;
	/**
	 * Kept as activity controllers so the test can run pause, stop and destroy on each page
	 * itself.
	 */
	private ActivityController<RelayStatusActivity> servicePage;
	private ActivityController<FactorySettings> factory;

	@After
	public void tearDown() {
		app.stop();
	}

	/** Connects, opens the service page with the service password and from it the factory settings. */
	private FactorySettings open() {
		app = new AppDriver().start().connect("1234");
		app.coolManager.optionService();
		// The service option asks for a password in a dialog whose custom view is the text field.
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(dialog).getView()).setText("SERVICE_PASSWORD_PLACEHOLDER");
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The service page, and then the settings page, are built from the intents their parent
		// activities started.
		servicePage = Robolectric.buildActivity(RelayStatusActivity.class, shadowOf(app.coolManager).getNextStartedActivity()).setup();
		servicePage.get().findViewById(R.id.rs_factory).performClick();
		factory = Robolectric.buildActivity(FactorySettings.class, shadowOf(servicePage.get()).getNextStartedActivity()).setup();
		return factory.get();
	}

	private String field(String code) {
		// Ids are looked up by name as edit_ plus the field code, so a code with no such view
		// fails here.
		int id = factory.get().getResources().getIdentifier("edit_" + code, "id", factory.get().getPackageName());
		return ((TextView) factory.get().findViewById(id)).getText().toString();
	}

	private void click(String id) {
		factory.get().findViewById(factory.get().getResources().getIdentifier(id, "id", factory.get().getPackageName())).performClick();
		// 50 ms of pumping after each click lets dialogs and sends begin before the next step.
		AppDriver.pump(50);
	}

	@Test
	public void readStepSetUnitAndLeave() {
		FactorySettings screen = open();
		assertTrue(AppDriver.dialogText().contains("Getting data"));
		// tGOTEO showing 3 marks the end of the first read, together with the read flag being
		// cleared.
		AppDriver.waitFor(() -> field("tGOTEO").equals("3"), 8000);
		assertFalse(CoolManager.flagInGetFactoySettings);
		assertEquals("4.0", field("SPC"));
		assertEquals("-10.0", field("LISPC"));
		assertEquals("60", field("tDI"));
		assertTrue(app.screen(screen).contains("Refrigerator - CoolCT-01"));

		// Two + presses in °C step 4.0 to 4.5 to 5.0, which is then sent under 'A'.
		click("plus_SPC");
		click("plus_SPC");
		assertEquals("5.0", field("SPC"));
		click("set_SPC");
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Changes Saved"), 3000);
		assertEquals(5.0, app.controller.settings.get('A'), 0);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// tDI steps by whole units: 60 becomes 59, stored under 'G'.
		click("minus_tDI");
		click("set_tDI");
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Changes Saved"), 3000);
		assertEquals(59, app.controller.settings.get('G'), 0);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);

		click("btn_unit_f");
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Switching to °F reads everything again: 5.0 °C shows as 41 (5 × 9/5 + 32) and -10.0 as
		// 14, and a + press then adds a whole degree, giving 42.
		AppDriver.waitFor(() -> CoolManager.uCF && field("SPC").equals("41") && !CoolManager.flagInGetFactoySettings, 8000);
		assertEquals("14", field("LISPC"));
		// The button of the unit already in use is disabled.
		assertFalse(screen.findViewById(R.id.btn_unit_f).isClickable());
		click("plus_SPC");
		assertEquals("42", field("SPC"));

		click("btn_hfd_on");
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Changes Saved") && app.controller.hoursOfFrozen, 3000);
		assertFalse(screen.findViewById(R.id.btn_hfd_on).isClickable());
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);

		// Run twice so that a reset still works after an earlier reset; each round first sends tDI
		// one below its current value, then resets and waits for 60.
		for (int reset = 0; reset < 2; reset++) {
			int lower = Integer.parseInt(field("tDI")) - 1;
			click("minus_tDI");
			click("set_tDI");
			// lower is declared inside the loop so the lambda can capture it as effectively final.
			AppDriver.waitFor(() -> app.controller.settings.get('G') == lower, 3000);
			AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
			click("btn_factory_reset");
			AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
			AppDriver.waitFor(() -> field("tDI").equals("60") && !CoolManager.flagInGetFactoySettings, 8000);
			AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		}

		// Closing the settings page must leave the service page flag set and no read in progress.
		factory.pause().stop().destroy();
		AppDriver.pump(100);
		assertTrue(CoolManager.flagRelayStatusActivity);
		assertFalse(CoolManager.flagInGetFactoySettings);
		servicePage.pause().stop().destroy();
	}

	@Test
	public void controllerThatDoesNotAnswerGivesUnableToGetDataThenTheTemperatureGoesOn() {
		FactorySettings screen = open();
		AppDriver.waitFor(() -> !CoolManager.flagInGetFactoySettings, 8000);
		app.controller.answering = false;
		click("btn_read_values");
		// 9 s of pumping without an answer still shows Getting data; the error follows within 3 s
		// more.
		AppDriver.pump(9000);
		assertTrue(AppDriver.dialogText().contains("Getting data"));
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("UNABLE TO GET DATA"), 3000);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		app.controller.answering = true;
		app.controller.tc = 7.5f;
		TextView camera = (TextView) screen.findViewById(R.id.viewTemperature);
		// the unanswered command keeps the one permit: a poll waits TRY_LIMIT for it, the next one reads
		AppDriver.waitFor(() -> camera.getText().toString().equals("7.5 °C"), 12000);
	}

	@Test
	public void helpListsEachFieldAndShowsItsDetail() {
		open();
		AppDriver.waitFor(() -> !CoolManager.flagInGetFactoySettings, 8000);
		click("btnViewHelp");
		Intent helpIntent = shadowOf(factory.get()).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
		ListView list = (ListView) help.findViewById(android.R.id.list);
		// The help list has 21 entries with SID at index 3; clicking it passes its definition to
		// DetailsActivity as the DEFINITION extra.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("SID", list.getAdapter().getItem(3));
		list.performItemClick(null, 3, 0);
		Intent detailIntent = shadowOf(help).getNextStartedActivity();
		assertEquals("SID: in °C, from -35 to 24.", detailIntent.getStringExtra("DEFINITION"));
		DetailsActivity detail = Robolectric.buildActivity(DetailsActivity.class, detailIntent).setup().get();
		assertTrue(app.screen(detail).startsWith("SID: in °C, from -35 to 24.\nPress + or - to move it 1 °C at a time"));
	}
}
