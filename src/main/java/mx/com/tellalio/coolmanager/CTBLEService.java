package mx.com.tellalio.coolmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**************************
 * BLUETOOTH LOW ENERGY 
 * 
 **************************/

public class CTBLEService extends Service {
	/**
	 * Bound service that keeps the one GATT connection in static fields, so the static helpers and
	 * the callbacks share it. Reads and command writes are serialized by bleSemaphore: a helper
	 * takes the single permit, and releaseBle returns it when a GATT callback reports the result.
	 */
	static final String TAG = "CTBLEService";
	static final boolean DEBUG = false;
	
	/* CT BLE SERVICE UUID */
	public static final UUID CT_BLE_SERVICE_UUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
	
	/* CT BLE CHARACTERISTIC UUIDS */
	public static final UUID CT_BLE_TMP_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
	public static final UUID CT_BLE_GRL_UUID = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
	public static final UUID CT_BLE_ECO_UUID = UUID.fromString("0000ffaf-0000-1000-8000-00805f9b34fb");
	
	public static final UUID CT_BLE_CONFIG_UUID = UUID.fromString("0000ffae-0000-1000-8000-00805f9b34fb");
	
	public static final UUID CT_BLE_VERSION_UUID = UUID.fromString("0000ffaa-0000-1000-8000-00805f9b34fb");
	
	/* Nuevo UUID para activar Lectura de Logs desde Servidor */
	public static final UUID CT_BLE_ACTIVATELOG_UUID = UUID.fromString("0000ffab-0000-1000-8000-00805f9b34fb");
	public static final UUID CT_BLE_LOGS_UUID = UUID.fromString("0000ffac-0000-1000-8000-00805f9b34fb");
	
	/* Client characteristic configuration descriptor: the controller notifies once it is written */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Set by connect and cleared by onUnbind. The callbacks check it, but enableNotification and
	 * disableNotification assume it is non-null.
	 */
	public static BluetoothGatt mBluetoothGatt = null;
	
	/* Handler de la actividad que despliega el Panel de Control */
	public static Handler mActivityHandler = null;
	
    public static boolean tryingToConnect = false;
    
    /**
     * Together with DELAY_TIME this bounds how often an unanswered operation repeats: the first
     * issue plus 3 repeats, 500 ms apart, with the last one at 1500 ms.
     */
    public static final int MAX_RETRYS = 3;
    public static final int DELAY_TIME = 500; // in milliseconds
    
    public static final String BLEVERSION_STRING = "com.tellalio.coolmanager.hrpservice.bleversion_string";
    public static final String RAWTEMP_STRING = "com.tellalio.coolmanager.hrpservice.rawtemp_string";
    public static final String RAWRELAYS_STRING = "com.tellalio.coolmanager.hrpservice.rawrelays_string";
    public static final String LOGDATA_STRING = "com.tellalio.coolmanager.hrpservice.logdata_string";
    
    
    public static final String CONFIG_STRING = "com.tellalio.coolmanager.hrpservice.config_string";
    
    /* Semaphore for BLE Write Retry */
    private static final Semaphore bleSemaphore = new Semaphore(1, true);
 
    /* Nuevo Handler + Runnable para IMPLEMENTAR RETRYS post BLE Write */
    static Handler mDelayHandler = new Handler();
    /**
     * Counts the repeats already scheduled. Only releaseBle resets it, so an operation started
     * before a release keeps the old count and gets fewer repeats.
     */
    public static int retrys_count = 0;
    
    /* For Post delay Retry- Prepare variables to be used outside context */
    private static String retryValue;
	static BluetoothDevice retryDevice;
	public static UUID retryService;
	public static UUID retryCharac;
	public static boolean retryType;
    
    /**
     * Re-issues the last operation recorded by bluetoothCharIO. It does not take the semaphore
     * again, because the permit from the first attempt is held until releaseBle. It runs on
     * mDelayHandler, which is bound to the looper of the thread that first initializes this class.
     */
    private static Runnable mDelay = new Runnable() 
    {
		@Override
		public void run() {
			
			Log.e(TAG, "Excecuting Post Delay Retry !");
			bluetoothCharIO(retryDevice, retryValue, retryService, retryCharac, retryType);
			
		}
	};
    

    public static final int SCAN_REFRESH_TIME = 5000;
    private BluetoothManager mBtManager = null;
    private BluetoothAdapter mBtAdapter = null;
    
    private Handler mDeviceListHandler =  null;
    
    /**
     * Seconds each helper waits for the permit before giving up.
     */
    public static final long TRY_LIMIT = 2;
    
    /* Scan Handler Messages & Tags*/
    public static final int GATT_DEVICE_FOUND_MSG = 6;
    public static final int LIMITED_AND_GENERAL_DISC_MASK = 0x03;
    public static final int ADV_DATA_FLAG = 1;
    public static final int DEVICE_SOURCE_SCAN = 0;
    public static final int DEVICE_SOURCE_BONDED = 1;
    public static final int DEVICE_SOURCE_CONNECTED = 2;
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_SOURCE = "SOURCE";
	public static final String EXTRA_STATUS = "STATUS";
	public static final String EXTRA_UUID = "UUID";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_CONNECTED = "CONNECTED";
    
    // Message types sent to the activity Handler */
    public static final int MSG_CONNECT = 1;
    public static final int MSG_DISCONNECT = 2;
    public static final int MSG_READY = 3;
    public static final int MSG_VALUE = 4;
    public static final int MSG_FORZE_DISCONNECT = 7; 
    public static final int MSG_FINISH_APP = 8;
	
    public static final int RESET_ENERGY_EXPANDED = 1;
    
    public boolean isNoti = false;
    
	public class LocalBinder extends Binder {
        CTBLEService getService() {
            return CTBLEService.this;
        }
    }
	
    private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;		
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Once the shared connection is nulled here, the callbacks that check mBluetoothGatt send
		// nothing.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}
	@Override
	public void onCreate() {
		// If the manager or adapter cannot be obtained, mBtAdapter stays null and scan does
		// nothing.
		if (mBtManager == null) {
			mBtManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBtManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return;
			}
		}
		
		mBtAdapter = mBtManager.getAdapter(); 
		if (mBtAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return;
		}
	}
	
	public void setActivityHandler(Handler mHandler)
	{
		mActivityHandler = mHandler;
	}
	
	public void setDeviceListHandler(Handler mHandler)
	{
		mDeviceListHandler =  mHandler;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    public void scan(boolean start)
    {
    	if (mBtAdapter != null)
    	{
    		if (start)
    		{
    			mBtAdapter.startLeScan(mLeScanCallback);
    		}
    		else
    		{
    			mBtAdapter.stopLeScan(mLeScanCallback);
    		}
    	}
    }
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback(){

				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					// Devices whose flags mark them as not discoverable are dropped. All others go
					// to the device list handler, including devices with no flags field.
					if (!checkIfBroadcastMode(scanRecord))
					{
						Bundle mBundle = new Bundle();
						Message msg = Message.obtain(mDeviceListHandler, GATT_DEVICE_FOUND_MSG);
						mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
						mBundle.putInt(EXTRA_RSSI, rssi);
						mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
						msg.setData(mBundle);
						msg.sendToTarget();
					}
				}
            	
            };
	
	/**
	 * Walks the advertising record as length/type/data structures, where the length byte counts
	 * the type byte plus the data. Returns true only when a Flags structure has neither the
	 * limited nor the general discoverable bit set. For example, 02 01 06 gives 0x06 & 0x03 = 2,
	 * so false, while flags 0x04 give true. A record with no Flags structure also gives false.
	 */
	public boolean checkIfBroadcastMode(byte[] scanRecord) {

		int index = 0;

		/* Right now we only care for general and limited discoverable for now */
		int flags = -1;
		while (index < scanRecord.length - 2) {
			// The length byte is unsigned, so a long field moves the index forward, never back.
			int field_len = scanRecord[index++] & 0xFF;
			// A zero length marks the padding after the last structure.
			if (field_len == 0) {
				break;
			}

			switch (scanRecord[index++]) {
			case 0x01: /* Flags Advertising Data */
				if (field_len >= 2) {
					flags = scanRecord[index++];
					if ((flags & LIMITED_AND_GENERAL_DISC_MASK) > 0) {
						return false;
					}
					return true;
				} else if (field_len == 1) {
					break;
				}
				break;

			default:
				break;
			}

			// Skip the data bytes. The type byte was already consumed, hence the minus one.
			index += field_len - 1;
		}
		return false;	
	}
	
    /**
     * Returns true only when the connection exposes the CT service with both CONFIG and LOGS.
     * Notifications are enabled for both only in that case. Service discovery must have finished
     * first, since getService looks only at discovered services.
     */
    public boolean isCTBLE(BluetoothDevice device)
    {
    		
    	boolean CTBLE = false;

		if (mBluetoothGatt != null && device != null) {

			BluetoothGattService mCTBL = mBluetoothGatt.getService(CT_BLE_SERVICE_UUID);					
			
			if (mCTBL == null) {
				Log.e(TAG, "isCTBLE - Service not found");
			} 
			else
			{
				BluetoothGattCharacteristic mCTBLcharac = mCTBL.getCharacteristic(CT_BLE_CONFIG_UUID);
				if (mCTBLcharac == null) {
					Log.e(TAG, "CT BLE CONFIG charateristic not found!");
				} else {
					
					BluetoothGattCharacteristic mCTBLcharacLog = mCTBL.getCharacteristic(CT_BLE_LOGS_UUID);
					if(mCTBLcharacLog == null) {
						Log.e(TAG, "CT BLE LOG charateristic not found!");
					}
					else
					{
					enableNotification(true, mCTBLcharac);
                    enableNotification(true, mCTBLcharacLog);
					CTBLE = true;
					}
				}// charateristic not found - END
			}
		} // mBluetoothGatt != null && device != null - END
			return CTBLE;
		}
    
    /* FOR HIGH LEVEL OPERATION */
    /* RAW COMMAND INPUT */
	
	public static synchronized void bluetoothCharIO(BluetoothDevice device, String value, UUID Service, UUID Charac, boolean type)
	{
				 
		    // Issues one read or write; value is ignored for reads. It then records its arguments
		    // and schedules mDelay to repeat the same call, until releaseBle cancels it or
		    // MAX_RETRYS is reached. Nothing is issued or scheduled when the connection, device,
		    // service or characteristic is missing, and the permit is returned, as no callback comes.
		    if (mBluetoothGatt != null && device != null) 
		    {
				BluetoothGattService mCTBL = mBluetoothGatt.getService(Service);
	
				if (mCTBL == null) {
					Log.e(TAG, "Service not found");
					releaseBle();
				} 
				else 
				{
					BluetoothGattCharacteristic mCTBLcharac = mCTBL.getCharacteristic(Charac);
					if (mCTBLcharac == null) 
					{
						Log.e(TAG, "Charateristic not found!");
						releaseBle();
					} 
					else 
					{						
						if(type == WRITE)
						{
							mCTBLcharac.setValue(value);							
							mBluetoothGatt.writeCharacteristic(mCTBLcharac);
						}
						else
						{
							if(mBluetoothGatt.readCharacteristic(mCTBLcharac) == false)
								Log.e(TAG, "Reading has failed!");
						}
						
						// Kept in statics because mDelay runs outside this call.
						retryDevice = device;
						retryValue = value;
						retryService = Service;
						retryCharac = Charac;
						retryType = type;						
						
						// The count goes 0→1 on the first issue, then 1→2 and 2→3 on the repeats.
						// The third repeat sees 3 and schedules nothing.
						if(retrys_count < MAX_RETRYS)
						{
							mDelayHandler.postDelayed(mDelay, DELAY_TIME);												
							retrys_count++;
						}						
					}// Characteristic not found - END
				} // Service != null- END 	    	
		    }// mBluetoothGatt != null && device != null - END
		    else
		    	releaseBle();
	}
	
	/**
	 * Ends the current operation: cancels any pending repeat, returns the permit and resets the
	 * repeat count. It is called from the GATT callbacks and on every failure path of the helpers.
	 * There is one permit: when it is not taken, as after a late or unasked answer, it stays one.
	 */
	public static synchronized void releaseBle()
	{
		mDelayHandler.removeCallbacks(mDelay);
		if (bleSemaphore.availablePermits() == 0)
			bleSemaphore.release();
		retrys_count = 0;
	}
	
    /**
     * Writes the command plus its one-character checksum to CONFIG; for example, "AB" is sent as
     * "AB2".
     */
    public void sendCommandCTBLE(BluetoothDevice device, String command)
    {
    	try {
			if(bleSemaphore.tryAcquire(TRY_LIMIT,TimeUnit.SECONDS))
			{
				String value = command + checkSum(command);
				bluetoothCharIO(device, value, CT_BLE_SERVICE_UUID, CT_BLE_CONFIG_UUID, WRITE);
			}
			else
			{
				/* FOR DEBUGGING */
				Log.e(TAG, "sendCommandCTBLE - TimeOut Error");
				// On timeout the permit is returned anyway, so a lost callback cannot block later
				// commands forever.
				releaseBle();
			}
		} catch (InterruptedException e) {
			releaseBle();
			e.printStackTrace();
		}
		  
    }
    
    /**
     * Values for the type argument of bluetoothCharIO.
     */
    public static final boolean WRITE = true;
    public static final boolean READ = false;    
    
    
	/**
	 * Each read helper takes the permit, waiting up to TRY_LIMIT seconds, and issues the read. The
	 * value arrives in onCharacteristicRead.
	 */
	public static void getRawTemperatureCTBLE(BluetoothDevice device)
    {
	  	try {
			if(bleSemaphore.tryAcquire(TRY_LIMIT,TimeUnit.SECONDS))
				bluetoothCharIO(device, null, CT_BLE_SERVICE_UUID, CT_BLE_TMP_UUID, READ);
			else {
				releaseBle();
				/* FOR DEBUGGING */
				Log.e(TAG, "getRawTemperatureCTBLE - TimeOut Error");
			}
		} catch (InterruptedException e) {
			releaseBle();
			e.printStackTrace();
		}	    	    	
	}
	
	public static void getRawRelaysCTBLE(BluetoothDevice device)
    {
	  	try {
			if(bleSemaphore.tryAcquire(TRY_LIMIT,TimeUnit.SECONDS))
				bluetoothCharIO(device, null, CT_BLE_SERVICE_UUID, CT_BLE_GRL_UUID, READ);
			else {
				releaseBle();
				/* FOR DEBUGGING */
				Log.e(TAG, "getRawRelaysCTBLE - TimeOut Error");
			}
		} catch (InterruptedException e) {
			releaseBle();
			e.printStackTrace();
		}	    	    	
	}
	
	public static void getBLEVersion(BluetoothDevice device)
    {
	  	try {
			if(bleSemaphore.tryAcquire(TRY_LIMIT,TimeUnit.SECONDS))
				bluetoothCharIO(device, null, CT_BLE_SERVICE_UUID, CT_BLE_VERSION_UUID, READ);
			else {
				releaseBle();
				/* FOR DEBUGGING */
				Log.e(TAG, "getBLEVersion - TimeOut Error");
			}
		} catch (InterruptedException e) {
			releaseBle();
			e.printStackTrace();
		}	    	    	
	}
	
	/**
	 * This write does not take the permit, and its arguments replace the ones mDelay repeats. Both
	 * bytes are below 0x80, so decoding them as UTF-8 and setting the value yields the same two
	 * bytes.
	 */
	public static void activateLogLecture(BluetoothDevice device)
    {
    	byte value[] = new byte[] {0x01,0x01};
    	String s = "";
    	try {
			s = new String(value,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	bluetoothCharIO(device, s, CT_BLE_SERVICE_UUID, CT_BLE_ACTIVATELOG_UUID, WRITE);
    	
	}
	
	/**
	 * Same as activateLogLecture; only the first byte differs.
	 */
	public static void acknowledgeLogDataRecived(BluetoothDevice device)
    {
    	byte value[] = new byte[] {0x02,0x01};
    	String s = "";
		try {
			s = new String(value,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	bluetoothCharIO(device, s, CT_BLE_SERVICE_UUID, CT_BLE_ACTIVATELOG_UUID, WRITE);
    	
	}
    
    public static void getHistroicLogs(BluetoothDevice device)
    {
    	try {
			if(bleSemaphore.tryAcquire(TRY_LIMIT,TimeUnit.SECONDS))
				bluetoothCharIO(device, null, CT_BLE_SERVICE_UUID, CT_BLE_LOGS_UUID, READ);
			else {
				releaseBle();
				/* FOR DEBUGGING */
				Log.e(TAG, "getHistroicLogs - TimeOut Error");
			}
		} catch (InterruptedException e) {
			releaseBle();
			e.printStackTrace();
		}	    	    	
    }
	
    /**
     * Weighted mod-11 check character. Weights cycle through 2..8 over the characters; the sum is
     * multiplied by 10, reduced mod 11 and offset to ASCII, giving '0'..'9', or ':' for remainder
     * 10. For example, "AB" gives 65*2 + 66*3 = 328, and 3280 % 11 = 2, so '2'. An empty string
     * gives '0'.
     */
    public static char checkSum(String pT)
	{
	    int  c = 2;   // Weighting Range [2..8]
	    long s = 0;
		for(int k = 0;k < pT.length(); k++)
		{
			s += pT.charAt(k) * c;
		    c++;

		    if(c == 9)
		        c = 2;
		}

	  	// Modulo 11 operation of the weighted sum
	  	s *= 10;
	  	s = (s % 11);
	  	s += 48;
	    // Convert to ASCII value
	  	return  (char)s;
	}
    
	/**
	 * Requires mBluetoothGatt to be non-null. Besides the local setting, it writes the
	 * characteristic's client configuration descriptor, which the controller reads before it
	 * notifies. That write takes the permit like the helpers, and onDescriptorWrite returns it.
	 */
	public boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) 
	{
		boolean set = mBluetoothGatt.setCharacteristicNotification(characteristic,
				enable);
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		try {
			if (clientConfig != null && bleSemaphore.tryAcquire(TRY_LIMIT, TimeUnit.SECONDS)) {
				clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				if (!mBluetoothGatt.writeDescriptor(clientConfig))
					releaseBle();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return set;
	}
	/**
	 * Turns off only the CONFIG notification; LOGS stays enabled.
	 */
	public void disableNotification(BluetoothDevice device) {
		BluetoothGattService mCTBL = mBluetoothGatt
				.getService(CT_BLE_SERVICE_UUID);
		if (mCTBL == null) {
			Log.e(TAG, "CT BLE service not found!");
		} else {
			BluetoothGattCharacteristic mCTBLcharac = mCTBL
					.getCharacteristic(CT_BLE_CONFIG_UUID);
			if (mCTBLcharac == null) {
				Log.e(TAG, "CT BLE CONFIG charateristic not found!");
			} else {
				enableNotification(false, mCTBLcharac);
			}// charateristic not found - END
		}
	}	
	/****************************************************************************/
	public void connect(BluetoothDevice device, boolean autoconnect)
	{
		// The previous connection is closed, so its client slot is given back.
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		mBluetoothGatt = device.connectGatt(this, autoconnect, mGattCallbacks);
	}
	
	/****************************************************************************/
	public void disconnect()
	{
		if(mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}
	
	// Implements callback methods for GATT events that the app cares about.For
		// example,connection change and services discovered.
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() 
	{
		
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// On connect, this reports the address as a String under BluetoothDevice.EXTRA_DEVICE,
			// whereas the scan message carries the device object. It then starts discovery and
			// returns the permit so waiting helpers can run.
			if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
				Bundle mBundle = new Bundle();
				Message msg = Message.obtain(mActivityHandler, MSG_CONNECT);
				mBundle.putString(BluetoothDevice.EXTRA_DEVICE, mBluetoothGatt
						.getDevice().getAddress());
				msg.setData(mBundle);
				msg.sendToTarget();
				
				mBluetoothGatt.discoverServices();
				
				releaseBle();
				
			}

			// The connection is not closed here; the next connect or onUnbind closes it.
			if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null) {
				Message msg = Message.obtain(mActivityHandler, MSG_DISCONNECT);
				msg.sendToTarget();
			}
		}
		
		// MSG_READY is sent whatever the discovery status.
		@Override public void onServicesDiscovered(BluetoothGatt gatt, int
		  status) {
		  
		  Message msg = Message.obtain(mActivityHandler, MSG_READY); msg.sendToTarget();
		}
		 
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			releaseBle();
		}
		 
		@Override public void onCharacteristicChanged(BluetoothGatt gatt,
		  BluetoothGattCharacteristic characteristic) {
			// A notification counts as the answer to the pending operation and returns the permit.
			// CONFIG is forwarded as a string and LOGS as raw bytes. Any other UUID still sends an
			// empty MSG_VALUE.
			Bundle mBundle = new Bundle();

			// send message to activity, to represent the value just as a label
			Message msg = Message.obtain(mActivityHandler, MSG_VALUE);

			UUID charUuid = characteristic.getUuid();
			
			if (charUuid.equals(CT_BLE_CONFIG_UUID)) 
			{
				mBundle.putString(CONFIG_STRING, characteristic.getStringValue(0));
			} 
			else if (charUuid.equals(CT_BLE_LOGS_UUID)) 
			{
				mBundle.putByteArray(LOGDATA_STRING, characteristic.getValue());
			}
			else 
			{
				Log.e(TAG, "onCharacteristicChanged - Invalid charUuid " + charUuid);
			}

			msg.setData(mBundle);
			msg.sendToTarget();			
			
			releaseBle();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac, int status) {
			// A message is sent only on success, but the permit is returned in every case so a
			// failed read does not keep later helpers waiting.
			if (status == BluetoothGatt.GATT_SUCCESS) {

				UUID charUuid = charac.getUuid();
				Bundle mBundle = new Bundle();

				// send message to activity, to represent the value just as a label
				Message msg = Message.obtain(mActivityHandler, MSG_VALUE);

				// Read successful				
				
				if (charUuid.equals(CT_BLE_TMP_UUID))
				{
					mBundle.putString(RAWTEMP_STRING, charac.getStringValue(0));
				}
				else if(charUuid.equals(CT_BLE_GRL_UUID)) 
				{
					mBundle.putString(RAWRELAYS_STRING, charac.getStringValue(0));
				}
				else if(charUuid.equals(CT_BLE_ECO_UUID))
				{
					// ECO value is not forwarded
				}
				else if(charUuid.equals(CT_BLE_VERSION_UUID))
				{
					mBundle.putString(BLEVERSION_STRING, charac.getStringValue(0));
				}// FOR SOFTWARE VERSION - END 
				else if(charUuid.equals(CT_BLE_LOGS_UUID))
				{
					mBundle.putByteArray(LOGDATA_STRING, charac.getValue());
				}// FOR HYSTORIC LOGS - END
				else {
					Log.e(TAG, "onCharacteristicRead - Invalid charUuid " + charUuid);
				}// Not charateristic Supported - END
				msg.setData(mBundle);
				msg.sendToTarget();				
			} 
			
			releaseBle();
		}
	};
   

} // End of Class - CTBLEService
