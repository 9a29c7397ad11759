/*
 * Checks the + and - buttons of FactorySettings alone, with no connection. The unit comes from
 * CoolManager.uCF, set before the activity is built. Each case may type a start value, presses
 * once and reads the field back.
 */
package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The + and - buttons: each field's limits in both units, and the half step in °C. */
@RunWith(RobolectricTestRunner.class)
public class FactorySettingsRulesTest {

	private FactorySettings screen;

	/**
	 * uCF is static, so it is set back to °C after every test.
	 */
	@After
	public void celsiusAgain() {
		CoolManager.uCF = false;
	}

	/**
	 * With no start value the press works on what the field already holds, which lets a second
	 * press check that the value stays at its stop.
	 */
	private String press(String button, String code, String... start) {
		TextView field = screen.findViewById(screen.getResources().getIdentifier("edit_" + code, "id", screen.getPackageName()));
		if (start.length > 0) field.setText(start[0]);
		screen.findViewById(screen.getResources().getIdentifier(button + "_" + code, "id", screen.getPackageName())).performClick();
		return field.getText().toString();
	}

	@Test
	public void celsiusMovesSetPointAndZByHalfDegreesWithinTheirLimits() {
		CoolManager.uCF = false;
		screen = Robolectric.buildActivity(FactorySettings.class).setup().get();
		((TextView) screen.findViewById(R.id.edit_LSSPC)).setText("24.0");
		((TextView) screen.findViewById(R.id.edit_LISPC)).setText("-35.0");
		// With LSSPC at 24.0 and LISPC at -35.0, 23.5 + 0.5 reaches 24.0, and the next + leaves it
		// there; -34.5 likewise stops at -35.0.
		assertEquals("24.0", press("plus", "SPC", "23.5"));
		assertEquals("24.0", press("plus", "SPC"));
		assertEquals("-35.0", press("minus", "SPC", "-34.5"));
		assertEquals("-35.0", press("minus", "SPC"));
		assertEquals("24.0", press("plus", "LSSPC", "23.5"));
		assertEquals("10.0", press("plus", "Z", "9.5"));
		assertEquals("10.0", press("plus", "Z"));
		// SID, TMAX and tDI step by whole numbers and hold at 24, -35, 180 and 10.
		assertEquals("24", press("plus", "SID", "24"));
		assertEquals("-35", press("minus", "TMAX", "-35"));
		assertEquals("180", press("plus", "tDI", "179"));
		assertEquals("10", press("minus", "tDI", "10"));
	}

	@Test
	public void fahrenheitMovesByWholeDegreesWithinItsLimits() {
		CoolManager.uCF = true;
		screen = Robolectric.buildActivity(FactorySettings.class).setup().get();
		((TextView) screen.findViewById(R.id.edit_LSSPC)).setText("45");
		assertEquals("45", press("plus", "SPC", "44"));
		assertEquals("45", press("plus", "SPC"));
		assertEquals("18", press("plus", "Z", "17"));
		assertEquals("18", press("plus", "Z"));
		assertEquals("80", press("plus", "STD", "80"));
		assertEquals("-30", press("minus", "SDIF", "-29"));
		assertEquals("-30", press("minus", "SDIF"));
	}
}
