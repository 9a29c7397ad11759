package mx.com.tellalio.coolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the BLE exchange rests on: check characters and the scan-record filter. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

	@Test
	public void checkCharacterIsWeightedModEleven() {
		assertEquals('2', CTBLEService.checkSum("AB"));
		assertEquals('0', CTBLEService.checkSum(""));
		// the weights wrap from 8 back to 2 after the seventh character
		assertEquals('7', CTBLEService.checkSum("AAAAAAAAA"));
		// remainder 10 is sent as ':'
		assertEquals(':', CTBLEService.checkSum("H"));
	}

	@Test
	public void answersAreAcceptedOnlyWithTheirCheckCharacter() {
		CoolManager coolManager = new CoolManager();
		assertTrue(coolManager.receivedCommandCheckSum("AB2"));
		assertFalse(coolManager.receivedCommandCheckSum("AB3"));
		assertFalse(coolManager.receivedCommandCheckSum("A2"));
		assertEquals("B", coolManager.obtainDataFromCommand("AB2"));
	}

	@Test
	public void scanKeepsDiscoverableAdvertisersOnly() {
		CTBLEService service = Robolectric.buildService(CTBLEService.class).get();
		assertFalse(service.checkIfBroadcastMode(new byte[] { 2, 1, 6, 0, 0 }));
		assertTrue(service.checkIfBroadcastMode(new byte[] { 2, 1, 4, 0, 0 }));
		assertFalse(service.checkIfBroadcastMode(new byte[] { 3, 9, 'A', 'B', 2, 1, 5, 0 }));
		assertFalse(service.checkIfBroadcastMode(new byte[] { 3, 9, 'A', 'B', 0, 0 }));
		// a length byte of 0x80 or more is a long field, skipped forward
		assertFalse(service.checkIfBroadcastMode(new byte[] { (byte) 0x80, 9, 'A', 'B', 2, 1, 4, 0 }));
	}
}
