/*
 * Reads logged temperature readings for a chosen time range from a per-device file on external
 * storage and turns each into a TemperatureReport in the selected unit. getTemperatureModel loads
 * the list once and caches it. loadTemperatureData parses dash-separated lines, keeps those dated
 * between the range start and now, and writes each kept record as a tab-separated row to a table
 * file; when nothing qualifies, it messages FragmentLog's handler. fGet_Value_Temperature decodes
 * each stored index, and selectUnitGradeValue converts it using the two rounding helpers.
 */
package mx.com.tellalio.coolmanager.shinobi;

import android.app.Activity;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mx.com.tellalio.coolmanager.CoolManager;
import mx.com.tellalio.coolmanager.tabs.FragmentLog;

public class PanAndZoomApplication extends Activity {
	static final String TAG = "panAndZoomApplication";
	/**
	 * Filled on the first getTemperatureModel call; later calls return this same list, whatever
	 * range they pass.
	 */
	private List<TemperatureReport> temperatureModel;
	private static final String PATH_DIRECTORY="Coolmanager";

	/**
	 * The range applies only to the first call. A load that fails part way leaves a partial or
	 * empty list, which is still cached and returned.
	 */
	public List<TemperatureReport> getTemperatureModel(int range) {
		if (temperatureModel == null) {
			temperatureModel = new ArrayList<TemperatureReport>();
            try {
                loadTemperatureData(temperatureModel,range);
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		return temperatureModel;
	}

	/**
	 * Appends kept records to the given list and rewrites the table file from scratch, since
	 * opening a FileOutputStream truncates it.
	 */
	private void loadTemperatureData(List<TemperatureReport> temperatureModel, int val) throws IOException{
        int numLog=0;
        Calendar dateNow= Calendar.getInstance();
        int year,month,day,hour,minute,select;
        double temp;
        String degreeUnit;
        int unit,statusByte;
        // True selects Fahrenheit for the unit suffix written after each temperature in the table.
        boolean uCF=CoolManager.uCF;
        int DoorOpen,Compressor,Lamp,Resistor,Fan;

        try{
            if(uCF) {
                degreeUnit="°F";
            }else{
                degreeUnit="°C";
            }

            File sdcard= Environment.getExternalStorageDirectory();
            // Nothing is loaded unless the Coolmanager directory already exists on external
            // storage.
            if(new File(sdcard+File.separator+PATH_DIRECTORY).exists()) {
                // The log is read from the file named by the device address; the table goes to the
                // file named by MailTableFile in the same directory.
                File file = new File(sdcard.getAbsolutePath() + File.separator + PATH_DIRECTORY, CoolManager.DeviceAddress);
                File tableLogFile = new File(sdcard.getAbsolutePath() + File.separator + PATH_DIRECTORY, CoolManager.MailTableFile);

                // The table file is opened, and so emptied, only when the device's log file
                // exists.
                if (file.exists()) {
                    // Both are closed however the reading ends, so the rows written reach the table.
                    try (InputStreamReader archivo = new InputStreamReader(new FileInputStream(file));
                         BufferedReader br = new BufferedReader(archivo);
                         OutputStreamWriter archivoLogTable = new OutputStreamWriter(new FileOutputStream(tableLogFile))) {
                        String text;
                        while ((text = br.readLine()) != null) {
                            // Each line holds eight dash-separated integers: year offset, month,
                            // day, hour, minute, unit code, status bits and encoded temperature
                            // index.
                            String[] items = text.split("-");
                            year = Integer.parseInt(items[0]);
                            month = Integer.parseInt(items[1]);
                            day = Integer.parseInt(items[2]);
                            hour = Integer.parseInt(items[3]);
                            minute = Integer.parseInt(items[4]);
                            unit = Integer.parseInt(items[5]);
                            statusByte = Integer.parseInt(items[6]);
                            // Status bits are 0x10 door open, 0x08 compressor, 0x04 lamp, 0x02
                            // resistor and 0x01 fan; for example, status 9 (0x09) gives Compressor
                            // 1 and Fan 1 and the rest 0.
                            DoorOpen = (statusByte & 0x10) >> 4;
                            Compressor = (statusByte & 0x08) >> 3;
                            Lamp = (statusByte & 0x04) >> 2;
                            Resistor = (statusByte & 0x02) >> 1;
                            Fan = (statusByte & 0x01) >> 0;
                            select = Integer.parseInt(items[7]);

                            // Years are stored as offsets from 2000 and months start at 1, so
                            // month 1 becomes Calendar's 0.
                            Calendar dateFile=new GregorianCalendar(2000+year,month-1,day,hour,minute);
                            Calendar currentDate = (Calendar) dateNow.clone();
                            // The range start is now minus 24 hours, 7 days, or 1, 3 or 6 months
                            // for val 1 to 5. Any other val leaves the start equal to now, so a
                            // record is kept only if it matches now to the millisecond.
                            switch (val){
                                case 1://last 24 h
                                    currentDate.add(Calendar.HOUR_OF_DAY, -24);
                                    break;
                                case 2://last week
                                    currentDate.add(Calendar.DAY_OF_YEAR, -7);
                                    break;
                                case 3://last month
                                    currentDate.add(Calendar.MONTH, -1);
                                    break;
                                case 4://last 3 months
                                    currentDate.add(Calendar.MONTH, -3);
                                    break;
                                case 5://last 6 months
                                    currentDate.add(Calendar.MONTH, -6);
                                    break;
                            }
                            // Both ends are inclusive, and records dated after now are dropped.
                            if (dateFile.compareTo(dateNow) <= 0 && dateFile.compareTo(currentDate) >= 0) {
                                temp = selectUnitGradeValue(CoolManager.uCF, unit, select);
                                // This calendar has zero seconds and milliseconds, because its
                                // constructor takes only fields down to the minute.
                                temperatureModel.add(new TemperatureReport(new GregorianCalendar(2000 + year, month - 1, day, hour, minute).getTime(), temp));
                                // %02d pads single digits, so minute 5 prints as 05; the row ends
                                // with the compressor, lamp, resistor, fan and door bits.
                                archivoLogTable.write(numLog +"\t"+String.format("%02d",year) + "/"+String.format("%02d",month) + "/"+String.format("%02d",day) + "\t"+String.format("%02d",hour) + ":"+String.format("%02d",minute)+"\t"+ (temp + degreeUnit) + "\tCompressor:" + Compressor + "\tLamp:" + Lamp + "\tResistor:" + Resistor+ "\tFan:" + Fan+ "\tDoorOpen:" + DoorOpen+ "\n");
                                // numLog numbers only the kept rows, starting at 0.
                                numLog++;
                            }
                        }

                        // An empty result removes the table file that was just opened, so no empty
                        // table is left behind.
                        if(temperatureModel.isEmpty()){
                            Message.obtain(FragmentLog.mHandler,7).sendToTarget();//Clear table
                            tableLogFile.delete();
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception, such as a short or non-numeric line, ends loading. Records added
            // before it stay in the list, and their rows in the table.
            android.util.Log.e("Ficheros", "Error al leer fichero desde memoria interna");
        }

	}

    /**
     * Decodes an index as (index × factor − subtractor) / 10. Unit 0 uses 5 and 350, so index 120
     * gives 25.0. Any other unit uses 10 and 310, so index 120 gives 89.0. Index 0 or above 171
     * returns 250.0, and negative indexes are not rejected.
     */
    public double fGet_Value_Temperature(int unit,int iIndex){
        int iFactor, iSustractor;
        int MAX_VALOR_TEMPERATURA = 171;
        int VALOR_INFERIOR = 0;
        double fTemperatura;

        fTemperatura = 0.0;
        if (unit == 0) {
            iFactor = 5;
            iSustractor = 350;
        }
        else {
            iFactor = 10;
            iSustractor = 310;
        }

        if (iIndex > MAX_VALOR_TEMPERATURA || iIndex == VALOR_INFERIOR) {
            //En caso de error.
            fTemperatura = 250.0;
        }
        else {
            // The product is integer arithmetic, but the division acts on the double, so tenths
            // survive; for example, unit 0 index 121 gives 255 / 10 = 25.5.
            fTemperatura = (iIndex * iFactor) - iSustractor;
            fTemperatura = fTemperatura / 10;
        }

        return fTemperatura;
    }

    /**
     * Returns Fahrenheit when unitGrad is true and Celsius otherwise, treating unit 1 as
     * Fahrenheit and unit 0 as Celsius; any other unit yields 0.0. For example, unit 0 index 120
     * with unitGrad true gives 25.0 °C, converted to 77.0 °F. The 250.0 error value is converted
     * like any reading, so unit 0 in Fahrenheit gives 482.0.
     */
    public double selectUnitGradeValue(boolean unitGrad,int unit,int temperature){
        double convertedValue;
        //Select Grade Unit
        convertedValue= fGet_Value_Temperature(unit,temperature);
        if(unitGrad){
            if(unit==1){
                convertedValue=convertedValue;
            }else if(unit==0){
                convertedValue=centigradeToF(convertedValue);
            }else{
                convertedValue=0.0;
            }
        }else{
            if(unit==1){
                convertedValue=fahrenheitToC(convertedValue);
            }else if(unit==0){
                convertedValue=convertedValue;
            }else{
                convertedValue=0.0;
            }
        }
        return convertedValue;
    }

    public double fahrenheitToC (double fahrenheit){
        // Rounds to the nearest half degree; for example, 89.0 °F gives 31.67, which becomes 31.5.
        return  fRedondeo_1_decimal((fahrenheit - 32)*(5.0 / 9));
    }
    public double centigradeToF(double centigrades){
        // Rounds to a whole degree; for example, 25.5 °C gives 77.9, which becomes 78.0.
        return  fRedondeo_0_decimal((centigrades * 1.8)+32);
    }

    /**
     * Rounds half away from zero by working on the magnitude and restoring the sign afterwards;
     * for example, −2.5 becomes 2.5, rounds to 3, and returns −3.0.
     */
    double fRedondeo_0_decimal (double fTemperatura_Promedio){
        byte uFlagSigno = 0;
        int iPart_Int;
        double fPart_Dec;

        if(fTemperatura_Promedio < 0){
            uFlagSigno = 1;
            fTemperatura_Promedio *= -1;
        }

        // The int cast truncates toward zero, which is why the sign is removed first.
        iPart_Int = (int) fTemperatura_Promedio;

        fPart_Dec = fTemperatura_Promedio - iPart_Int;

        if (fPart_Dec >= 0.5){
            fPart_Dec = 1;
        }
        else {
            fPart_Dec = 0;
        }

        fTemperatura_Promedio = iPart_Int + fPart_Dec;

        if(uFlagSigno == 1) fTemperatura_Promedio *= -1;

        return fTemperatura_Promedio;
    }
    /**
     * Rounds the magnitude to the nearest 0.5 and then restores the sign. A fraction above 0.75
     * rounds up, above 0.25 becomes .5, and otherwise rounds down, so exactly 0.25 gives .0 and
     * exactly 0.75 gives .5. For example, −3.8 gives −4.0.
     */
    double fRedondeo_1_decimal(double fTemperatura_Promedio){
        byte uFlagSigno = 0;
        int iPart_Int;
        double fPart_Dec;

        if (fTemperatura_Promedio < 0) {
            uFlagSigno = 1;
            fTemperatura_Promedio *= -1;
        }

        iPart_Int = (int) fTemperatura_Promedio;

        fPart_Dec = fTemperatura_Promedio - iPart_Int;

        if (fPart_Dec > 0.75)
            fPart_Dec = 1.0;
        else if (fPart_Dec > 0.25)
            fPart_Dec = 0.5;
        else
            fPart_Dec = 0.0;

        fTemperatura_Promedio = iPart_Int + fPart_Dec;

        if (uFlagSigno == 1) fTemperatura_Promedio *= -1;

        return fTemperatura_Promedio;
    }


}
