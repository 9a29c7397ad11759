package controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mx.com.tellalio.coolmanager.CTBLEService;
import mx.com.tellalio.coolmanager.CoolManager;
import mx.com.tellalio.coolmanager.DeviceListActivity;

/**
 * The host's part of the start: a phone with Bluetooth LE, the controller stand-in advertising,
 * and CoolManager launched under Robolectric. Prints what the front screen shows and saves a PNG
 * of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoolManagerStart {

	public static final String ADDRESS = "00:1A:7D:DA:71:13";

	/**
	 * Bluetooth LE present and on, and CTBLEService created and bound as the system does it;
	 * returns the adapter the app will use.
	 */
	public static BluetoothAdapter phoneWithBle() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent bind = new Intent(app, CTBLEService.class);
		CTBLEService service = Robolectric.buildService(CTBLEService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CTBLEService.class), service.onBind(bind));
		return adapter;
	}

	/** Lets real time pass while the main thread runs what was posted to it. */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the given one started last, created and shown. */
	public static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of the visible views, one a line. */
	public static String screen(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static void savePng(View root, String name) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file.getAbsolutePath());
	}

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = phoneWithBle();
		CtBleController controller = new CtBleController(adapter, ADDRESS);
		controller.advertise(adapter);
		CoolManager coolManager = Robolectric.buildActivity(CoolManager.class).setup().get();
		pump(300);
		DeviceListActivity list = started(coolManager, DeviceListActivity.class);
		pump(1000);
		View screen = list.getWindow().getDecorView();
		System.out.println("=== CoolManager: " + list.getTitle() + " ===\n" + screen(screen) + "===");
		savePng(screen, "coolmanager-start.png");
		controller.shutdown();
	}
}
