/*
 * Tests FragmentControl's static helpers, which read and write CoolManager's static fields. The
 * limits method resets those fields before each test: set point limits -2 to 5, set point 4.5, no
 * edit in progress. Because the fields are static and shared, a test that changes the unit must
 * set it back.
 */
package mx.com.tellalio.coolmanager.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mx.com.tellalio.coolmanager.CoolManager;

/** The relay string and the set point's steps and limits. */
@RunWith(RobolectricTestRunner.class)
public class FragmentControlRulesTest {

	@Before
	public void limits() {
		CoolManager.flagInModifyingSetPoint = false;
		CoolManager.fLi_Spc = -2;
		CoolManager.fLs_Spc = 5;
		CoolManager.fSpc = 4.5;
	}

	@Test
	public void relayStringSetsEachIndicatorByPosition() {
		// Positions map in order to door, compressor, lamp, resistor, fan, engine and defrost as
		// '1' or '0'; the eighth character, here '2', is kept as the eco mode.
		FragmentControl.updateControlRelays("10100102");
		assertTrue(CoolManager.uDoor);
		assertFalse(CoolManager.uCompresor);
		assertTrue(CoolManager.uFoco);
		assertFalse(CoolManager.uResistencia);
		assertFalse(CoolManager.uVentilador);
		assertTrue(CoolManager.uEngine);
		assertFalse(CoolManager.uDefrost);
		assertEquals('2', CoolManager.uModeEco);
	}

	@Test
	public void celsiusStepsByHalfADegreeWithinTheLimits() {
		CoolManager.uCF = false;
		// In Celsius a step is 0.5: 4.5 + 0.5 reaches the upper limit 5.0, and a second step stays
		// there. Stepping down then gives 4.5, so each step starts from the value already chosen,
		// not from fSpc.
		FragmentControl.changeSetPoint(+1);
		assertEquals(5.0, CoolManager.userfSpc, 0);
		FragmentControl.changeSetPoint(+1);
		assertEquals(5.0, CoolManager.userfSpc, 0);
		FragmentControl.changeSetPoint(-1);
		assertEquals(4.5, CoolManager.userfSpc, 0);
	}

	@Test
	public void fahrenheitStepsByOneDegree() {
		CoolManager.uCF = true;
		CoolManager.fLi_Spc = 30;
		CoolManager.fLs_Spc = 45;
		CoolManager.fSpc = 40;
		FragmentControl.changeSetPoint(-1);
		// In Fahrenheit a step is one whole degree: 40 - 1 = 39, inside the limits 30 to 45.
		assertEquals(39, CoolManager.userfSpc, 0);
		// uCF is static, so it is set back to Celsius for the tests that follow.
		CoolManager.uCF = false;
	}
}
