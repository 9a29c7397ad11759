/*
 * Checks the Control tab against a connected controller. Live temperature and relay changes must
 * reach the screen. The set point edited with + and - must be sent and read back. An eco mode
 * picked in TemperatureModeActivity must reach the controller.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mx.com.tellalio.coolmanager.popup.TemperatureModeActivity;

/** The Control tab: live temperature and relays, the set point, the lights (eco) mode. */
@RunWith(RobolectricTestRunner.class)
public class ControlTabJobTest {

	private AppDriver app;

	@After
	public void tearDown() {
		app.stop();
	}

	private String control() {
		return app.screen(app.coolManager);
	}

	@Test
	public void tabFollowsTheControllerAndSendsTheSetPoint() {
		app = new AppDriver().start().connect("1234");
		assertTrue(control().contains("Compressor: ON\nLamp: OFF"));
		app.controller.tc = 7.0f;
		app.controller.relays[CoolManager.RELAY_DOOR] = '1';
		// The controller changes its temperature and door relay on its own; polling must show both
		// within 7 s.
		AppDriver.waitFor(() -> control().contains("7.0 °C") && control().contains("Door: OPEN"), 7000);

		// From the 4.0 set point the factory test reads, +0.5, +0.5 and -0.5 leave 4.5; both
		// set-point flags stay raised while editing.
		app.coolManager.findViewById(R.id.setpoint_plus).performClick();
		app.coolManager.findViewById(R.id.setpoint_plus).performClick();
		app.coolManager.findViewById(R.id.setpoint_minus).performClick();
		assertTrue(CoolManager.flagInModifyingSetPoint && CoolManager.fgChangingSetPoint);
		assertTrue(control().contains("-\n4.5 °C\n+"));
		app.coolManager.findViewById(R.id.setpoint_send).performClick();
		AppDriver.waitFor(() -> AppDriver.dialogText().contains("Changes Saved"), 3000);
		assertEquals(4.5, app.controller.settings.get('A'), 0);
		// After Changes Saved, fSpc takes the sent 4.5, and the shown set point stays at that
		// value.
		AppDriver.waitFor(() -> CoolManager.fSpc == 4.5, 3000);
		assertTrue(control().contains("-\n4.5 °C\n+"));
	}

	@Test
	public void ecoModeIsChosenSentAndShown() {
		app = new AppDriver().start().connect("1234");
		app.coolManager.findViewById(R.id.eco_mode).performClick();
		// The chooser is started for result; its intent is kept to hand the result back
		// afterwards.
		Intent chooser = shadowOf(app.coolManager).getNextStartedActivityForResult().intent;
		TemperatureModeActivity modes = Robolectric.buildActivity(TemperatureModeActivity.class, chooser).setup().get();
		String shown = app.screen(modes);
		assertTrue(shown.startsWith("ON: Lights always ON") && shown.contains("OFF: Lights always OFF") && shown.contains("AUTO: Lights"));
		// The chooser's list is the first child of its content view.
		ListView list = (ListView) ((android.view.ViewGroup) modes.findViewById(android.R.id.content)).getChildAt(0);
		// The third entry, index 2, must reach the controller as '2' and show Eco: ON on the tab.
		list.performItemClick(null, 2, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(modes).getResultCode());
		shadowOf(app.coolManager).receiveResult(chooser, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
		AppDriver.waitFor(() -> control().contains("Eco: ON"), 3000);
		assertEquals('2', app.controller.ecoMode);
	}
}
