/*
 * Drives the Log tab from messages posted to the static mHandler: download, progress frames,
 * completion, chart range, mail and erase. writeData appends lines to a file named after the
 * device under Coolmanager on external storage. That file's last line decides whether a download
 * asks for a partial log or the whole one. Charts come from
 * PanAndZoomApplication.getTemperatureModel for the chosen range and are drawn by ChartView. view,
 * progDialog and chartRange are static and shared, and view-touching methods return early while
 * view is null.
 */
package mx.com.tellalio.coolmanager.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.com.tellalio.coolmanager.CoolManager;
import mx.com.tellalio.coolmanager.R;
import mx.com.tellalio.coolmanager.shinobi.PanAndZoomApplication;
import mx.com.tellalio.coolmanager.shinobi.TemperatureReport;

/**
 * The Log tab of a DTC control: downloads the control's log into Coolmanager/&lt;device&gt;.txt,
 * charts the chosen window of it, mails its table and erases it.
 */
public class FragmentLog extends Fragment {

	static final String TAG = "FragmentLog";
	private static final String PATH_DIRECTORY = "Coolmanager";
	public static View view = null;
	public static ProgressDialog progDialog = null;
	/**
	 * Chart window number starting at 1, set in case 6 from the menu option and passed to
	 * getTemperatureModel.
	 */
	private static int chartRange = 1;

	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // tab shown
				drawChart();
				break;
			case 2: // download
				// With no file for this device, or only blank lines in it, lastLine is null and
				// the whole log is requested. Otherwise the last stored line is passed to
				// setReadPartialLog.
				String lastLine = lastLine(CoolManager.DeviceAddress);
				if (lastLine != null) {
					CoolManager.setReadPartialLog(lastLine);
				} else {
					CoolManager.setReadAllLog();
				}
				break;
			case 4: // frames arriving
				// Only the first frame opens the dialog, since later frames find progDialog set.
				// The user cannot cancel it; it closes in case 3, 5 or 8.
				if (progDialog == null && view != null) {
					progDialog = ProgressDialog.show(view.getContext(), "Download", "Receiving log...", true, false);
				}
				break;
			case 3:
			case 5: // last frame
				dismissProgress();
				drawChart();
				break;
			case 6: // chart range
				// SMNU_OPCION_1DAY maps to 1, and each following option number to one more.
				chartRange = msg.getData().getInt("menu_option") - CoolManager.SMNU_OPCION_1DAY + 1;
				drawChart();
				break;
			case 7: // nothing in the window
				showChart(new ArrayList<TemperatureReport>(), "No records in this time window");
				break;
			case 8: // no data in the device
				dismissProgress();
				say("LOG", "The device has no data recorded");
				break;
			case 9:
				mailTable();
				break;
			case 11:
				confirmErase();
				break;
			case 12: // erase done
				// After the erase, the local copy and the mail table go too, so lastLine finds no
				// file and the next download requests the whole log.
				File log = logFile(CoolManager.DeviceAddress);
				if (log != null) log.delete();
				deleteMailTableFile();
				showChart(new ArrayList<TemperatureReport>(), "Log erased");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_log, container, false);
		updateTypeControl(CoolManager.DeviceName);
		updateTemperature(CoolManager.fTc);
		return view;
	}

	static File logFile(String fileName) {
		// A null name gives null, which lastLine checks for; the directory is not created here.
		return fileName == null ? null : new File(new File(Environment.getExternalStorageDirectory(), PATH_DIRECTORY), fileName);
	}

	static String lastLine(String fileName) {
		File file = logFile(fileName);
		if (file == null || !file.exists()) return null;
		String last = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			// Reads the whole file to keep its last non-empty line; blank lines, including a
			// trailing one, are skipped.
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (line.length() > 0) last = line;
			}
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "lastLine - " + e.getMessage());
		}
		return last;
	}

	/** Appends one log line to Coolmanager/fileName on external storage. */
	public static void writeData(String line, String fileName) {
		File file = logFile(fileName);
		// Creates Coolmanager on the first write; the FileWriter opens in append mode, so each
		// call adds one line.
		file.getParentFile().mkdirs();
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "writeData - " + e.getMessage());
		}
	}

	public static void deleteMailTableFile() {
		logFile(CoolManager.MailTableFile).delete();
	}

	public static void HideChartLayer() {
		if (view != null) {
			view.findViewById(R.id.log_chart).setVisibility(View.GONE);
		}
	}

	public static void updateTemperature(float temperature) {
		if (view != null) {
			((TextView) view.findViewById(R.id.log_temperature)).setText(FragmentControl.formatTemperature(temperature));
		}
	}

	public static void updateTypeControl(String deviceName) {
		if (view != null) {
			((TextView) view.findViewById(R.id.log_name)).setText(deviceName != null ? deviceName : "(no name)");
		}
	}

	static void drawChart() {
		if (view == null) return;
		// An empty result shows the no-records text instead of a count.
		List<TemperatureReport> reports = new PanAndZoomApplication().getTemperatureModel(chartRange);
		showChart(reports, reports.isEmpty() ? "No records in this time window" : reports.size() + " records");
	}

	static void showChart(List<TemperatureReport> reports, String message) {
		if (view == null) return;
		((TextView) view.findViewById(R.id.log_message)).setText(message);
		ChartView chart = (ChartView) view.findViewById(R.id.log_chart);
		chart.reports = reports;
		chart.setVisibility(View.VISIBLE);
		chart.invalidate();
	}

	private static void dismissProgress() {
		if (progDialog != null) {
			progDialog.dismiss();
			progDialog = null;
		}
	}

	private static void say(String title, String text) {
		if (view != null) {
			new AlertDialog.Builder(view.getContext()).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
		}
	}

	private static void mailTable() {
		File table = logFile(CoolManager.MailTableFile);
		// Mailing needs the table file to exist. It is attached as a file Uri, and a chooser picks
		// the sending app.
		if (view == null || !table.exists()) {
			say("MAIL", "There is no table to send: choose a chart time with records first");
			return;
		}
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("text/plain");
		mail.putExtra(Intent.EXTRA_SUBJECT, "CoolManager log - " + CoolManager.DeviceName);
		mail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(table));
		view.getContext().startActivity(Intent.createChooser(mail, "Send table"));
	}

	private static void confirmErase() {
		if (view == null) return;
		new AlertDialog.Builder(view.getContext()).setTitle("Erase Data")
				.setMessage("Do you want to erase the log stored in the device?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only YES sends the erase; the local file is removed later, in case 12.
						CoolManager.eraseEEprom();
					}
				}).setNegativeButton("NO", null).show();
	}

	/** Temperature over time, drawn as one line with its range written at the edges. */
	public static class ChartView extends View {
		List<TemperatureReport> reports = new ArrayList<TemperatureReport>();
		private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint frame = new Paint();

		public ChartView(Context context, AttributeSet attrs) {
			super(context, attrs);
			line.setColor(Color.rgb(0, 90, 200));
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeWidth(3);
			text.setColor(Color.DKGRAY);
			text.setTextSize(28);
			frame.setColor(Color.GRAY);
			frame.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// An empty list draws nothing, which leaves the chart blank under the "no records" and
			// "erased" messages.
			if (reports.isEmpty()) return;
			float pad = 40, w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
			long t0 = reports.get(0).getDate().getTime(), t1 = t0;
			double min = reports.get(0).getTemperature(), max = min;
			for (TemperatureReport r : reports) {
				t0 = Math.min(t0, r.getDate().getTime());
				t1 = Math.max(t1, r.getDate().getTime());
				min = Math.min(min, r.getTemperature());
				max = Math.max(max, r.getTemperature());
			}
			// Floors of 1 ms and 1 degree avoid dividing by zero with a single record or a flat
			// temperature; a flat line then sits at the top of the frame.
			long span = Math.max(1, t1 - t0);
			double range = Math.max(1, max - min);
			Path path = new Path();
			for (int i = 0; i < reports.size(); i++) {
				// Time maps left to right, and temperature top to bottom from max to min. E.g.
				// with pad 40, h 400, min 2 and max 6, a reading of 4 lands at y = 40 + 400 * 2 /
				// 4 = 240.
				float x = pad + w * (reports.get(i).getDate().getTime() - t0) / span;
				float y = pad + (float) (h * (max - reports.get(i).getTemperature()) / range);
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			canvas.drawRect(pad, pad, pad + w, pad + h, frame);
			canvas.drawPath(path, line);
			SimpleDateFormat fmt = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);
			canvas.drawText(FragmentControl.formatTemperature(max), pad, pad - 8, text);
			canvas.drawText(FragmentControl.formatTemperature(min), pad, pad + h + 30, text);
			// The date label uses the first and last records in list order, while the x axis uses
			// the earliest and latest times.
			canvas.drawText(fmt.format(reports.get(0).getDate()) + " - " + fmt.format(reports.get(reports.size() - 1).getDate()), pad + w / 3, pad + h + 30, text);
		}
	}
}
