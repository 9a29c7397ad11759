package mx.com.tellalio.coolmanager.shinobi;

import java.util.Date;

/**
 * One logged temperature, as PanAndZoomApplication reads it from the log file.
 */
public class TemperatureReport {
	private final Date date;
	private final double temperature;

	public TemperatureReport(Date date, double temperature) {
		this.date = date;
		this.temperature = temperature;
	}

	public Date getDate() {
		return date;
	}

	public double getTemperature() {
		return temperature;
	}
}
