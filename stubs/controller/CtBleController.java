/*
 * Plays a CT BLE controller for the app under Robolectric. A scheduled task advertises a scan
 * record with flags and the name every 200 ms until a GATT link exists. A connection interceptor
 * builds the CT service with seven characteristics, swaps in its own callback, and answers reads,
 * writes and descriptor writes 20 ms later from one executor thread. Config writes are checked
 * with CTBLEService.checkSum, run as one-letter commands on the public fields, and answered by
 * notification only after the app enabled it. Log transfers are cut into frames, and each
 * activate-log write hands out the next one.
 */
package controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mx.com.tellalio.coolmanager.CTBLEService;

/**
 * STAND-IN for the CT BLE temperature controller (a device, not rebuilt). It advertises to the
 * app's LE scan and serves the CT service through Robolectric's Bluetooth shadows, keeping its own
 * state and answering every command and read the app sends, in the formats the app parses, from its
 * own thread a moment after the app's call returned, as a device does.
 */
public class CtBleController {

	static final UUID SERVICE = CTBLEService.CT_BLE_SERVICE_UUID;
	/** The standard client characteristic configuration descriptor, which turns notifications on. */
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final long ANSWER_DELAY_MS = 20;
	static final int SPC = 'A', LISPC = 'B', LSSPC = 'C', Z = 'a';

	public final String address;
	public volatile String name = "CoolCT-01";
	public volatile String password = "1234";
	public volatile boolean fahrenheit = false;
	public volatile float tc = 4.5f, tmd = -2.0f, term3 = 0f;
	/** door, compressor, lamp, resistor, fan, engine, defrost, eco: '0' or '1'. */
	public final char[] relays = "01001000".toCharArray();
	public volatile char ecoMode = '0';
	public volatile char typeControl = '1';
	public volatile String firmware = "2.10", bleVersion = "BLE 1.3";
	public volatile String voltage = "127", mvrFailures = "3", lightSensor = "512";
	public volatile int sampleTime = 2;
	public volatile boolean buttonsEnabled = true, hoursOfFrozen = false, testMode = false, blinking = false;
	public volatile String clock = null;
	/** Factory settings by command letter, in the control's current unit. */
	public final Map<Character, Double> settings = new LinkedHashMap<Character, Double>();
	public final List<LogRecord> log = new ArrayList<LogRecord>();
	/** false: the controller hears nothing and answers nothing. */
	public volatile boolean answering = true;

	private final BluetoothDevice device;
	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> advertising;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private BluetoothGattService service;
	private final List<byte[]> pendingFrames = new ArrayList<byte[]>();
	/** The characteristics whose client configuration the app has set to notify, on this link. */
	private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

	public static class LogRecord {
		public final Date time;
		public final boolean fahrenheit;
		public final int status;
		public final double temperature;

		public LogRecord(Date time, double temperature, boolean fahrenheit, int status) {
			this.time = time;
			this.temperature = temperature;
			this.fahrenheit = fahrenheit;
			this.status = status;
		}

		/** The log's temperature index: (i*5-350)/10 °C, or (i*10-310)/10 °F. */
		int index() {
			return (int) Math.round(fahrenheit ? (temperature * 10 + 310) / 10 : (temperature * 10 + 350) / 5);
		}
	}

	public CtBleController(BluetoothAdapter adapter, String address) {
		this.address = address;
		this.device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		factoryReset();
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				connected(newGatt);
			}
		});
	}

	/** The control's factory values, in its current unit. */
	public synchronized void factoryReset() {
		double[] celsius = { 4, -10, 10, 2, 8, 2, 60, 5, 30, 20, 5, 10, 100, 0, 20, 2, 12, 45, 30, 2, 3 };
		char[] codes = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'a', 'b' };
		for (int i = 0; i < codes.length; i++) {
			double value = celsius[i];
			if (fahrenheit && isTemperature(codes[i])) value = codes[i] == Z ? Math.round(value * 1.8) : Math.round(value * 1.8 + 32);
			settings.put(codes[i], value);
		}
	}

	static boolean isTemperature(char code) {
		return code == SPC || code == LISPC || code == LSSPC || code == 'D' || code == 'E' || code == 'F' || code == 'Q' || code == Z;
	}

	/** Starts sending advertisements (flags 02 01 06 and the name) to every LE scan of the adapter. */
	public void advertise(final BluetoothAdapter adapter) {
		advertising = thread.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (gatt != null) return;
				byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
				ByteArrayOutputStream record = new ByteArrayOutputStream();
				record.write(new byte[] { 2, 1, 6 }, 0, 3);
				record.write(nameBytes.length + 1);
				record.write(9);
				record.write(nameBytes, 0, nameBytes.length);
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
					callback.onLeScan(device, -60, record.toByteArray());
				}
			}
		}, 0, 200, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		thread.shutdownNow();
	}

	/** The link is lost, as when the control is switched off. */
	public void dropConnection() {
		later(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt lost = gatt;
				gatt = null;
				if (lost != null) shadowOf(lost).notifyDisconnection(address);
			}
		});
	}

	private void later(final Runnable task) {
		thread.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private void connected(final BluetoothGatt newGatt) {
		if (!answering) return; // it did not hear the app, so it goes on advertising
		gatt = newGatt;
		notifying.clear();
		app = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(listener);
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] { CTBLEService.CT_BLE_TMP_UUID, CTBLEService.CT_BLE_GRL_UUID, CTBLEService.CT_BLE_ECO_UUID,
				CTBLEService.CT_BLE_CONFIG_UUID, CTBLEService.CT_BLE_VERSION_UUID, CTBLEService.CT_BLE_ACTIVATELOG_UUID,
				CTBLEService.CT_BLE_LOGS_UUID }) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			c.setValue(new byte[] { '0' });
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
			shadowOf(newGatt).allowCharacteristicNotification(c);
		}
		shadowOf(newGatt).addDiscoverableService(service);
		later(new Runnable() {
			@Override
			public void run() {
				if (answering) shadowOf(newGatt).notifyConnection(address);
			}
		});
	}

	/** Sees each of the app's GATT calls first, and answers it later from this controller's thread. */
	private final BluetoothGattCallback listener = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			later(new Runnable() {
				@Override
				public void run() {
					if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) gatt = null; // advertises again
					app.onConnectionStateChange(g, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			later(new Runnable() {
				@Override
				public void run() {
					app.onServicesDiscovered(g, status);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
			final byte[] written = c.getValue().clone();
			if (!answering) return;
			later(new Runnable() {
				@Override
				public void run() {
					written(c.getUuid(), written);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			final boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!answering) return;
			later(new Runnable() {
				@Override
				public void run() {
					if (on) notifying.add(d.getCharacteristic().getUuid());
					else notifying.remove(d.getCharacteristic().getUuid());
					app.onDescriptorWrite(g, d, status);
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
			if (!answering) return;
			later(new Runnable() {
				@Override
				public void run() {
					String answer = read(c.getUuid());
					if (answer == null) return;
					c.setValue(answer);
					app.onCharacteristicRead(g, c, BluetoothGatt.GATT_SUCCESS);
				}
			});
		}
	};

	private void notifyApp(UUID uuid, byte[] value) {
		BluetoothGatt g = gatt;
		if (g == null || !notifying.contains(uuid)) return; // a characteristic notifies only once the app asked for it
		BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
		c.setValue(value);
		app.onCharacteristicChanged(g, c);
	}

	static String withCheck(String text) {
		return text + CTBLEService.checkSum(text);
	}

	synchronized String read(UUID uuid) {
		if (uuid.equals(CTBLEService.CT_BLE_TMP_UUID)) {
			return withCheck((fahrenheit ? "1" : "0") + String.format(Locale.US, "%5.1f|%5.1f|%5.1f", tc, tmd, term3));
		} else if (uuid.equals(CTBLEService.CT_BLE_GRL_UUID)) {
			return withCheck(new String(relays));
		} else if (uuid.equals(CTBLEService.CT_BLE_VERSION_UUID)) {
			return bleVersion;
		}
		return null;
	}

	synchronized void written(UUID uuid, byte[] value) {
		if (uuid.equals(CTBLEService.CT_BLE_ACTIVATELOG_UUID)) {
			// 01 01 starts the transfer, 02 01 asks for the next frame.
			if (value.length == 2 && (value[0] == 1 || value[0] == 2) && !pendingFrames.isEmpty()) {
				notifyApp(CTBLEService.CT_BLE_LOGS_UUID, pendingFrames.remove(0));
			}
			return;
		}
		if (!uuid.equals(CTBLEService.CT_BLE_CONFIG_UUID)) return;
		String text = new String(value, StandardCharsets.UTF_8);
		if (text.length() < 2 || CTBLEService.checkSum(text.substring(0, text.length() - 1)) != text.charAt(text.length() - 1)) {
			return; // a garbled command is not answered
		}
		char command = text.charAt(0);
		String answer = command(command, text.substring(1, text.length() - 1));
		if (answer != null) {
			notifyApp(CTBLEService.CT_BLE_CONFIG_UUID, withCheck(command + answer).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One command: data empty reads the value, data given sets it ("0" done, "1" refused). */
	String command(char command, String data) {
		boolean read = data.isEmpty();
		switch (command) {
		case '0':
			clock = data;
			return "0";
		case '1':
			testMode = data.equals("1");
			return "0";
		case '2':
			ecoMode = data.charAt(0);
			relays[2] = ecoMode == '0' ? '1' : '0';
			relays[7] = ecoMode == '2' ? '1' : '0';
			return "0";
		case '3':
			if (!testMode || data.length() != 4) return "1";
			relays[1] = data.charAt(0);
			relays[2] = data.charAt(1);
			relays[3] = data.charAt(2);
			relays[4] = data.charAt(3);
			return "0";
		case '4':
			if (read) return String.valueOf(sampleTime);
			sampleTime = Integer.parseInt(data);
			return "0";
		case '5':
			return prepareLog(data);
		case '6':
			if (read) return name;
			if (data.length() < 3 || data.length() > 15) return "1";
			name = data;
			shadowOf(device).setName(name);
			return "0";
		case '8':
			return voltage + "-" + mvrFailures;
		case '9':
			return lightSensor;
		case 'T':
			if (read) return hoursOfFrozen ? "1" : "0";
			hoursOfFrozen = data.equals("1");
			return "0";
		case 'U':
			setUnit(data.equals("1"));
			return "0";
		case 'V':
			log.clear();
			return "0";
		case 'W':
			blinking = data.equals("1");
			return "0";
		case 'X':
			return typeControl + "0000" + firmware;
		case 'Y':
			if (read) return password;
			password = data;
			return "0";
		case 'Z':
			factoryReset();
			return "0";
		case 'f':
			if (read) return buttonsEnabled ? "1" : "0";
			buttonsEnabled = data.equals("1");
			return "s" + data;
		default:
			return setting(command, data);
		}
	}

	private String setting(char code, String data) {
		if (!settings.containsKey(code)) return null;
		boolean half = code == SPC || code == LISPC || code == LSSPC || code == Z;
		if (data.isEmpty()) {
			double value = settings.get(code);
			return half && !fahrenheit ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value));
		}
		double value;
		try {
			value = Double.parseDouble(data);
		} catch (NumberFormatException e) {
			return "1";
		}
		if (code == SPC && (value < settings.get((char) LISPC) || value > settings.get((char) LSSPC))) return "1";
		settings.put(code, value);
		return "0";
	}

	private void setUnit(boolean toFahrenheit) {
		if (toFahrenheit == fahrenheit) return;
		for (Map.Entry<Character, Double> e : settings.entrySet()) {
			if (!isTemperature(e.getKey())) continue;
			double v = e.getValue();
			double offset = e.getKey() == Z ? 0 : 32;
			e.setValue(toFahrenheit ? Math.round(v * 1.8 + offset) : Math.round((v - offset) / 1.8 * 2) / 2.0);
		}
		tc = (float) (toFahrenheit ? tc * 1.8 + 32 : (tc - 32) / 1.8);
		tmd = (float) (toFahrenheit ? tmd * 1.8 + 32 : (tmd - 32) / 1.8);
		fahrenheit = toFahrenheit;
	}

	/** SETLOG "0": the whole log; "1" + a log line: what is newer than that line. */
	private String prepareLog(String data) {
		Date since = null;
		if (data.startsWith("1")) {
			String[] f = data.substring(1).split("-");
			try {
				since = new SimpleDateFormat("yy-MM-dd-HH-mm", Locale.US).parse(f[0] + "-" + f[1] + "-" + f[2] + "-" + f[3] + "-" + f[4]);
			} catch (ParseException | ArrayIndexOutOfBoundsException e) {
				return "1";
			}
		}
		List<LogRecord> records = new ArrayList<LogRecord>();
		for (LogRecord r : log) {
			if (since == null || r.time.after(since)) records.add(r);
		}
		pendingFrames.clear();
		pendingFrames.addAll(frames(records));
		return "0";
	}

	/**
	 * Header frames (sample minutes, yy MM dd HH mm, unit and status, index) start each run of
	 * records one sample apart; logger frames carry the rest of the run as pairs, at most 20 bytes.
	 */
	static List<byte[]> frames(List<LogRecord> records) {
		List<byte[]> frames = new ArrayList<byte[]>();
		if (records.isEmpty()) {
			frames.add(new byte[] { 0x32, 0, 0 });
			return frames;
		}
		int i = 0;
		while (i < records.size()) {
			LogRecord first = records.get(i);
			int minutes = i + 1 < records.size() ? minutesBetween(first, records.get(i + 1)) : 1;
			if (minutes < 1 || minutes > 63) minutes = 1;
			Calendar c = Calendar.getInstance();
			c.setTime(first.time);
			frames.add(new byte[] { 0x30, (byte) minutes, (byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
					(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
					(byte) ((first.fahrenheit ? 0x40 : 0) | first.status), (byte) first.index(), 0 });
			i++;
			ByteArrayOutputStream pairs = new ByteArrayOutputStream();
			pairs.write(0x30);
			while (i < records.size() && minutesBetween(records.get(i - 1), records.get(i)) == minutes) {
				LogRecord r = records.get(i);
				pairs.write(0x80 | (r.fahrenheit ? 0x40 : 0) | r.status);
				pairs.write(r.index());
				i++;
				if (pairs.size() == 19) {
					pairs.write(0);
					frames.add(pairs.toByteArray());
					pairs.reset();
					pairs.write(0x30);
				}
			}
			if (pairs.size() > 1) {
				pairs.write(0);
				frames.add(pairs.toByteArray());
			}
		}
		frames.get(frames.size() - 1)[0] = 0x31;
		return frames;
	}

	private static int minutesBetween(LogRecord a, LogRecord b) {
		return (int) ((b.time.getTime() - a.time.getTime()) / 60000);
	}
}
