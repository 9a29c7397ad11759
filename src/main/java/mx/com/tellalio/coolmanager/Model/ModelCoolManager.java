/*
 * Checks whether the device has a Bluetooth adapter and builds Handlers that sort CTBLEService
 * messages by their what code. The MSG_VALUE branch pulls the temperature, relay, configuration,
 * BLE version and log fields out of the message bundle.
 */
package mx.com.tellalio.coolmanager.Model;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import mx.com.tellalio.coolmanager.CTBLEService;

public class ModelCoolManager {

	/**
	 * getDefaultAdapter returns null when the device has no Bluetooth support, and that is the
	 * only case that yields false.
	 */
	boolean isBluetoothAvailable(){
		
		BluetoothAdapter BTle = BluetoothAdapter.getDefaultAdapter();

		if (BTle == null) return false;
		return true;
	}

	void InitBluetooth(){
		
	}
	
	
	/**
	 * Each call builds a new Handler bound to the calling thread's looper. Codes other than
	 * CTBLEService's MSG_ codes go to the base Handler.
	 */
	public Handler getmHandler(){
		 // The no-argument Handler constructor throws a RuntimeException when the calling thread
		 // has no Looper, so callers must be on a looper thread such as the main one.
		 Handler mHandler = new Handler() {
		        @Override
		        public void handleMessage (Message msg){
		            Bundle data;
		            switch (msg.what) {
		                case CTBLEService.MSG_CONNECT:
		                    break;
		                case CTBLEService.MSG_DISCONNECT:
		                    break;
		                case CTBLEService.MSG_READY:
		                    break;
		                case CTBLEService.MSG_VALUE: {
		                    // read the fields sent with the processed data
		                    data = msg.getData();
		                    // Bundle.getString returns null for any key the sender did not put, so
		                    // each of these strings may be null.
		                    String _RawTemp = data.getString(CTBLEService.RAWTEMP_STRING);
		                    String _RawRelays = data.getString(CTBLEService.RAWRELAYS_STRING);
		                    String _Config = data.getString(CTBLEService.CONFIG_STRING);
		                    String _BleVersion = data.getString(CTBLEService.BLEVERSION_STRING);
		                    // Like the strings above, this array is null when the message carries
		                    // no log data.
		                    byte[] _LogData = data.getByteArray(CTBLEService.LOGDATA_STRING);

		                    break;
		                }
		                case CTBLEService.MSG_FORZE_DISCONNECT:
		                    break;
		                case CTBLEService.MSG_FINISH_APP:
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
