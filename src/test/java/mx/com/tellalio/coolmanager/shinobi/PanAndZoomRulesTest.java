/*
 * Tests PanAndZoomApplication's conversions and its chart windows. The log file is named by the
 * static CoolManager.DeviceAddress and kept in a Coolmanager folder on external storage.
 * getTemperatureModel(range) reads it, returns the points in that range's time window, and writes
 * the rows it read to CoolManager.MailTableFile in the same folder. Because the address and unit
 * are static, the test sets them before writing the log.
 */
package mx.com.tellalio.coolmanager.shinobi;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mx.com.tellalio.coolmanager.CoolManager;

/** The chart windows and the unit conversion of the log. */
@RunWith(RobolectricTestRunner.class)
public class PanAndZoomRulesTest {

	@Test
	public void indexesBecomeTemperaturesInTheShownUnit() {
		PanAndZoomApplication chart = new PanAndZoomApplication();
		// Index 90 gives 10.0 in Celsius and 59.0 in Fahrenheit; index 0 in Celsius and 172 in
		// Fahrenheit both give 250.0.
		assertEquals(10.0, chart.fGet_Value_Temperature(0, 90), 0);
		assertEquals(59.0, chart.fGet_Value_Temperature(1, 90), 0);
		assertEquals(250.0, chart.fGet_Value_Temperature(0, 0), 0);
		assertEquals(250.0, chart.fGet_Value_Temperature(1, 172), 0);
		// The first argument picks the other unit: index 90 in Celsius (10 °C) is shown as 50 °F,
		// and index 90 in Fahrenheit (59 °F) is shown as 15 °C.
		assertEquals(50.0, chart.selectUnitGradeValue(true, 0, 90), 0);
		assertEquals(15.0, chart.selectUnitGradeValue(false, 1, 90), 0);
		// Results come out rounded: 25.5 °F is -3.61 °C, given as -3.5, and 10.5 °C is 50.9 °F,
		// given as 51.0.
		assertEquals(-3.5, chart.fahrenheitToC(25.5), 0);
		assertEquals(51.0, chart.centigradeToF(10.5), 0);
	}

	@Test
	public void eachRangeKeepsItsWindowAndWritesTheTable() throws Exception {
		CoolManager.DeviceAddress = "AABBCC.txt";
		CoolManager.uCF = false;
		File dir = new File(Environment.getExternalStorageDirectory(), "Coolmanager");
		dir.mkdirs();
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd-HH-mm", Locale.US);
		FileWriter log = new FileWriter(new File(dir, CoolManager.DeviceAddress));
		// The seven lines are 2 hours, 3, 20, 60, 150 and 200 days back, plus one 2 hours ahead,
		// each with the same status and index 90.
		int[][] ago = { { Calendar.HOUR_OF_DAY, 2 }, { Calendar.DAY_OF_YEAR, 3 }, { Calendar.DAY_OF_YEAR, 20 },
				{ Calendar.DAY_OF_YEAR, 60 }, { Calendar.DAY_OF_YEAR, 150 }, { Calendar.DAY_OF_YEAR, 200 }, { Calendar.HOUR_OF_DAY, -2 } };
		for (int[] back : ago) {
			Calendar c = Calendar.getInstance();
			c.add(back[0], -back[1]);
			log.write(format.format(c.getTime()) + "-0-17-90\n");
		}
		log.close();
		for (int range = 1; range <= 5; range++) {
			// Range r yields exactly r points from these seven lines, so each step widens the
			// window by one past line, and two of the lines fall in none of the ranges.
			assertEquals(range, new PanAndZoomApplication().getTemperatureModel(range).size());
		}
		String row = Files.readAllLines(new File(dir, CoolManager.MailTableFile).toPath()).get(0);
		assertEquals("0", row.split("\t")[0]);
		// The first table row starts with "0" and ends with index 90 as 10.0°C, followed by the
		// relay and door flags.
		assertEquals("10.0°C\tCompressor:0\tLamp:0\tResistor:0\tFan:1\tDoorOpen:1", row.substring(row.indexOf("10.0")));

		// a line cut short ends the reading; the rows before it stay in the table
		Calendar hourAgo = Calendar.getInstance();
		hourAgo.add(Calendar.HOUR_OF_DAY, -1);
		// "23-5" is too short to be a log line; the one valid line before it must still count.
		Files.write(new File(dir, CoolManager.DeviceAddress).toPath(), java.util.Arrays.asList(format.format(hourAgo.getTime()) + "-0-17-90", "23-5"));
		assertEquals(1, new PanAndZoomApplication().getTemperatureModel(1).size());
		assertEquals(1, Files.readAllLines(new File(dir, CoolManager.MailTableFile).toPath()).size());
	}
}
