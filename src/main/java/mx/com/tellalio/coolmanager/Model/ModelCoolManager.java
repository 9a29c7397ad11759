package mx.com.tellalio.coolmanager.Model;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ModelCoolManager {

	/**
	 * True only when the platform returns a default Bluetooth adapter; null means the device has
	 * no Bluetooth hardware.
	 */
	boolean isBluetoothAvailable(){
		
		BluetoothAdapter BTle = BluetoothAdapter.getDefaultAdapter();

		if (BTle == null) return false;
		return true;
	}

	void InitBluetooth(){
		
	}
	
	
	/**
	 * Each call builds a new Handler bound to the calling thread's looper. Codes other than 1 to
	 * 4, 7 and 8 go to the base Handler.
	 */
	public Handler getmHandler(){
		 Handler mHandler = new Handler() {
		        @Override
		        public void handleMessage (Message msg){
		            Bundle data;
		            switch (msg.what) {
		                case 1:
		                    break;
		                case 2:
		                    break;
		                case 3:
		                    break;
		                case 4: {
		                    // read the fields sent with the processed data
		                    data = msg.getData();
		                    String _WriteData = data.getString("com.tellalio.coolmanager.hrpservice.rawtemp_string");
		                    String _ReadData = data.getString("com.tellalio.coolmanager.hrpservice.rawrelays_string");
		                    String _RawData2 = data.getString("com.tellalio.coolmanager.hrpservice.config_string");
		                    String _RawData3 = data.getString("com.tellalio.coolmanager.hrpservice.bleversion_string");
		                    byte[] _LogData = data.getByteArray("com.tellalio.coolmanager.hrpservice.logdata_string");

		                    break;
		                }
		                case 7:
		                    break;
		                case 8:
		                    break;
		                    
		                default:
		                    super.handleMessage (msg);
		                    break;
		            }
		        }
		    };
		
		 return mHandler;
	}
	
	
}
