/*
 * Runs the app's single activity. It binds CTBLEService, lets the user pick a device, logs in with
 * a password, and then exchanges short text commands with the controller, parsing each reply in
 * mHandler. Replies fill public static fields that the tab fragments and the relay and
 * factory-settings screens read. Most replies also send the next command, so connecting is a
 * chain: password, control type, clock and sample time (one model only), button setting, HFD and
 * BLE version. A five-second temperature poll starts after that chain. Shared static flags choose
 * the branch each reply takes and are reset in setStateDisconnected. The static senders act only
 * while mState is STATE_READY.
 */
package mx.com.tellalio.coolmanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mx.com.tellalio.coolmanager.tabs.FragmentControl;
import mx.com.tellalio.coolmanager.tabs.FragmentLog;
import mx.com.tellalio.coolmanager.tabs.FragmentSearch;
import mx.com.tellalio.coolmanager.tabs.ViewPagerSearchAdapter;
import mx.com.tellalio.coolmanager.tabs.ViewPagerTabsAdapter;

/**
 * Implements TabListener, but every tab created in onCreate and addTabs registers the separate
 * tabListener field. The interface methods below therefore run only for a tab that is given the
 * activity itself as its listener.
 */
public class CoolManager extends FragmentActivity implements ActionBar.TabListener  {

	static final String TAG = "CoolManager";
	/**
	 * Request codes that onActivityResult switches on: the result of the device picker and the
	 * result of the system prompt that switches Bluetooth on.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Public request code for the eco-mode picker. onActivityResult forwards its result only when
	 * the "MODE" extra is "0", "1" or "2", and then sends it through setEcoMode.
	 */
	public static final int REQUEST_ECOMODE = 3;
	/**
	 * Milliseconds that ConnectionTimer waits after a connection attempt starts. If the progress
	 * dialog is still set by then, it forces a disconnect. The BLE version reply cancels this
	 * timer before it fires.
	 */
	private static final int PROGRES_DIALOG_TIMEOUT = 10000;
	/**
	 * Period in milliseconds of TemperatureTimer. It is scheduled with a delay of 0, so the first
	 * temperature request goes out at once.
	 */
	private static final int TEMPERATURE_TIMEOUT = 5000;
	/**
	 * Bounds used by changeDevicePassword. The maximum is enforced as an input length filter on
	 * every field. The minimum is checked only when OK is pressed, and only on the new password.
	 */
	private static final int MIN_DEVICE_PASSWORD_LENGTH = 4;
	private static final int MAX_DEVICE_PASSWORD_LENGTH = 8;
	/**
	 * Bounds used by changeDeviceName. The 15-character maximum is an input filter. The
	 * 3-character minimum is checked when OK is pressed.
	 */
	private static final int MIN_DEVICE_NAME_LENGTH = 3;
	private static final int MAX_DEVICE_NAME_LENGTH = 15;
	
	/**
	 * Keys of the extras read from the device picker's result. userPasswordType is later compared
	 * against the value of EXTRA_REQUESTTYPE itself to decide whether a failed login reopens the
	 * password prompt.
	 */
	public static final String EXTRA_PASSWORD = "PASSWORD";
	public static final String EXTRA_REQUESTTYPE = "PASSFROMDB";
	
	//DEVELOPER FLAG
	public static final boolean DEBUG = false;
	/**
	 * The two values stored in controlModel by the TPC reply. With false, the log tab and log menu
	 * exist and the device clock is set at connection. With true, neither happens and the button
	 * setting is read instead.
	 */
	public static final boolean MODEL_DTC = false;
	public static final boolean MODEL_LDTC = true;
	
	public static final double EcoModeShowLimitCelsius = 2.0;
	public static final double EcoModeShowLimitFahrenh = 36.0;
	
	//MENU
	public static final int MNU_OPCION_DOWNLOAD = 1;
	/**
	 * Item ids for the options menu and its submenus. onOptionsItemSelected switches on them, so
	 * every item id here must stay distinct from the submenu ids below.
	 */
	public static final int MNU_OPCION_CHARTTIME = 2;	
	public static final int MNU_OPCION_MAIL_TABLE = 3;
	public static final int MNU_OPCION_MAIL_SCREENSHOT = 4;
	public static final int MNU_OPCION_SAMPLE_TIME = 5;
	public static final int MNU_OPCION_EREASEDATA = 6;
	public static final int MENU_OPCION_DISCONNECT = 201;
	public static final int MENU_OPCION_SETTINGS = 202;
	
	/**
	 * Group ids. Only GROUP_SAMPLE_TIME is made exclusively checkable, so the custom-time entry in
	 * GROUP_CUSTOMER never carries a check mark.
	 */
	public static final int GROUP_SAMPLE_TIME = 101;
	public static final int GROUP_CUSTOMER = 102;
	
	/**
	 * Chart-range submenu ids. Each one is forwarded unchanged to FragmentLog as the "menu_option"
	 * int of message code 6.
	 */
	public static final int SMNU_OPCION_1DAY = 21;
	public static final int SMNU_OPCION_1WEEK = 22;
	public static final int SMNU_OPCION_1MON = 23;
	public static final int SMNU_OPCION_3MON = 24;
	public static final int SMNU_OPCION_6MON = 25;
	
	/**
	 * Sample-time submenu ids. SMNU_OPCION_NMIN is added only when sampleTime matches none of the
	 * fixed intervals. SMNU_OPCION_CUSTOMER opens the custom-time dialog.
	 */
	public static final int SMNU_OPCION_1MIN = 51;
	public static final int SMNU_OPCION_2MIN = 52;
	public static final int SMNU_OPCION_5MIN = 53;
	public static final int SMNU_OPCION_10MIN = 54;
	public static final int SMNU_OPCION_60MIN = 55;
	public static final int SMNU_OPCION_NMIN = 56;
	public static final int SMNU_OPCION_CUSTOMER = 57;
	
	//SAMPLE TIMES (minutes)
	public static final int STIME_1_MIN = 1;
	/**
	 * Fixed logging intervals in minutes. The number is sent as text after CTBLE_TLOGGER, so 10
	 * goes out as "410" and 60 as "460".
	 */
	public static final int STIME_2_MIN = 2;
	public static final int STIME_5_MIN = 5;
	public static final int STIME_10_MIN = 10;
	public static final int STIME_60_MIN = 60;
	
	/**
	 * Result code from the device picker that makes onActivityResult restart a scan and reopen the
	 * picker instead of finishing the app.
	 */
	static final int RESULT_CANCELLED_BYUSER = 39;
	
	//CTBLE data transmission commands
	public static final char OK = '0';
	public static final char ON = '1';
	public static final char OFF = '0';	 
	/**
	 * Command characters. Every command is one of these characters followed by optional payload
	 * text. Every reply starts with the same character, then its data, then one checksum
	 * character. The reply handler treats data "0" as success, "1" as failure and anything else as
	 * a value read back. OK, OFF and CTBLE_SETTIME all share '0', so they are told apart only by
	 * where they are used.
	 */
	public static final char CTBLE_SETTIME = '0';
	public static final char CTBLE_TESTMODE = '1';
	public static final char CTBLE_ECOMODE = '2';
	public static final char CTBLE_CFRV = '3';
	public static final char CTBLE_TLOGGER = '4';
	public static final char CTBLE_SETLOG = '5';
	public static final char CTBLE_NAME = '6';
	public static final char CTBLE_VOLTAGE = '8';
	public static final char CTBLE_LIGHTSENSOR= '9';
	public static final char CTBLE_SPC= 'A';
	public static final char CTBLE_LISPC= 'B';
	public static final char CTBLE_LSSPC = 'C';
	public static final char CTBLE_SID = 'D';
	public static final char CTBLE_STD = 'E';
	public static final char CTBLE_SDIF = 'F';
	public static final char CTBLE_tDI = 'G';
	public static final char CTBLE_tES0 = 'H';
	public static final char CTBLE_tDUD = 'I';
	public static final char CTBLE_tDESH = 'J';
	public static final char CTBLE_tRAD = 'K';
	public static final char CTBLE_tTCC = 'L';
	public static final char CTBLE_SPSL = 'M';
	public static final char CTBLE_CALMV = 'N';
	public static final char CTBLE_tDESH2 = 'O';
	public static final char CTBLE_CDESH = 'P';
	public static final char CTBLE_TMAX = 'Q';
	public static final char CTBLE_tDUDM = 'R';
	public static final char CTBLE_tUD = 'S';
	public static final char CTBLE_HFD = 'T';
	public static final char CTBLE_CUT = 'U';
	public static final char CTBLE_DEL = 'V';
	public static final char CTBLE_BLK = 'W';
	public static final char CTBLE_TPC = 'X';
	public static final char CTBLE_PSS = 'Y';
	public static final char CTBLE_RSF = 'Z';
	public static final char CTBLE_Z = 'a';
	public static final char CTBLE_BTN = 'f';
	public static final char CTBLE_tGOTEO = 'b';
	
	/**
	 * Payload characters. The two unit values match the first character of a raw temperature
	 * reply, where '1' makes uCF true.
	 */
	public static final char WRITE = '0';
	public static final char READ = '1';
	public static final char CELSIUS = '0';
	public static final char FAHRENHETIS = '1';
	
	//RELAYS
	public static final int RELAY_DOOR = 0;
	/**
	 * Relay numbers passed to toogleServiceRelays. Only RELAY_COMPRESOR, RELAY_FOCO,
	 * RELAY_RESISTENCIA and RELAY_VENTILADOR flip a character of the CFRV payload. Any other
	 * number resends the current states unchanged.
	 */
	public static final int RELAY_COMPRESOR = 1;
	public static final int RELAY_FOCO = 2;
	public static final int RELAY_RESISTENCIA = 3;
	public static final int RELAY_VENTILADOR = 4;
	public static final int RELAY_ENGINE = 5;
	public static final int RELAY_DEFROST = 6;
	public static final int RELAY_MODEECO = 7;
	
	//CTBLE DATA
	public static String VERSION_NAME = null;
	/**
	 * Static so the static senders at the end of the class can reach the service and device
	 * without an activity instance. mService is set by mServiceConnection; mDevice is set by the
	 * picker result and cleared by the Bluetooth receiver.
	 */
	private static CTBLEService mService = null;
	private static BluetoothDevice mDevice= null;
	/**
	 * Link state as last reported through mHandler. Every static sender checks it for STATE_READY.
	 * The adapter-off broadcast also forces it to disconnected.
	 */
	public static STATE mState = STATE.STATUS_CTBLE_DISCONNECTED;
	
	//Common For all Fragments
	public static boolean FragmentSearchCreated = false;
	/**
	 * DeviceName and DeviceAddress are set by the TPC reply, and a name change replaces
	 * DeviceName. setStateDisconnected clears both.
	 */
	public static String DeviceName = null;
	public static String DeviceAddress = null;
	
	//CONTROL FRAGMENT DATA
	public static char TypeControl = 0;
	/**
	 * Firmware text taken from index 5 of the TPC reply data, with whitespace removed. TypeControl
	 * just above holds that reply's first character, lowered by 3 for the MODEL_LDTC types.
	 */
	public static String FirmwareVersion = null;
	public static String BLEVersion = null;
	/**
	 * The three temperatures from each raw temperature reply, in the order they appear in it.
	 * Their unit follows uCF.
	 */
	public static float fTc = 0f;
	public static float fTmd = 0f;
	public static float fTerm3 = 0f;
	
	/**
	 * Values filled during the factory-settings read, each by the reply whose command letter
	 * matches its name. The chain runs SPC, LISPC, LSSPC, SID, STD, SDIF, tDI, tES0, tDUD, tDESH,
	 * tRAD, tTCC, SPSL, CALMV, tDESH2, CDESH, TMAX, tDUDM, tUD, Z, tGOTEO and ends with HFD.
	 */
	public static double fSpc = 0d;
	public static double fLi_Spc = 0d;
	public static double fLs_Spc = 0d;
	public static int iSid = 0;
	public static int iStd = 0;
	public static int iSdif = 0;
	public static int iTdi = 0;
	public static int iTeso = 0; //CTBLE_tES0
	public static int iTdud = 0;
	public static int iTdesh = 0;
	public static int iTrad = 0;
	public static int iTtcc = 0;
	public static int iSpsl = 0;
	public static int iCalmv = 0;
	public static int iTdesh2 = 0;
	public static int uCdesh = 0;
	public static int iTmax = 0;
	public static int iTDUDM = 0;
	public static int iTud = 0;
	public static boolean uHFD = false;
	public static double fz = 0d;
	public static int iTgoteo = 0;
	
	/**
	 * uCF is true when a temperature reply starts with '1'. relays holds the last relay reply
	 * without its checksum character. Within this class the relay booleans below are read only by
	 * toogleServiceRelays.
	 */
	public static boolean uCF = false;
	public static String relays = null;
	public static char uModeEco = 0;
	public static boolean uDoor = false;
	public static boolean uCompresor = false;
	public static boolean uFoco = false;
	public static boolean uResistencia = false; 
	public static boolean uVentilador = false;
	public static boolean uEngine = false;
	public static boolean uDefrost = false;
	
	//User input values
	public static double userfSpc = 0d;
	
	//LOG FRAGMENT DATA
	public static int sampleTime = STIME_2_MIN;//Default Sample time
	/**
	 * The MNU_OPCION_MAIL_TABLE menu item hands the mail-table action to FragmentLog as message
	 * code 9.
	 */
	public static final String MailTableFile = "TableLog.txt";
	
	//RELAY STATUS ACTIVITY DATA
	public static String inputVoltage = null;
	/**
	 * inputVoltage just above, mvrFCount and lightSensor are filled by the VOLTAGE and LIGHTSENSOR
	 * replies. Those replies run as a chain from a temperature reply while in test mode with
	 * flagRelayStatusActivity set.
	 */
	public static String mvrFCount = null;
	public static String lightSensor = null;
	
	//FLAGS
	public static boolean controlModel = false; //controlModel = 0 DTC ,controlModel = 1 LDTC
	/**
	 * setStateDisconnected resets every flag from here through flagUniversalPasswordEnter except
	 * this one. Once this flag is set, a later factory-reset success reply no longer posts its two
	 * messages.
	 */
	public static boolean flagFactoryResetMessageDisplayed = false;
	public static boolean flagInModifyingSetPoint = false;
	public static boolean flagInFragmentLogTab = false;
	public static boolean flagAddNewMenu = false;
	public static boolean flagNewDeviceConnection = false;
	/**
	 * Private, but read by every temperature reply. In test mode that reply starts the
	 * factory-settings or relay-status chain instead of reading relays. Only setTestMode changes
	 * it, and only while the state is READY.
	 */
	private static boolean flagInTestMode = false;
	public static boolean flagInGetFactoySettings = false;
	public static boolean flagInSetFactorySetting = false;
	public static boolean flagInSetRelayState = false;
	/**
	 * Shared by the HFD and BTN replies. setFactorySettingHFD and setSPButton set it so the next
	 * reply of that letter is handled as a write result rather than as a value.
	 */
	public static boolean flagExpectingOKMessage = false;
	/**
	 * While true, log frames are processed and TemperatureTimer stays quiet. A successful SETLOG
	 * reply sets it; the final frame or the no-data frame clears it.
	 */
	public static boolean flagInGetHistoricLogs = false;
	public static boolean flagInSetSampleTime = false;
	public static boolean flagRelayStatusActivity = false;
	public static boolean flagUniversalPasswordEnter = false;
	
	//COMMUNICATION INFORMATION
	public static final int LOG_REVISION_FRAME = 0;
	/**
	 * Byte positions of the frame kind and the record-type byte in a log frame, plus the largest
	 * frame length accepted. Longer frames are logged and dropped.
	 */
	public static final int LOG_LOGGER_FRAME = 1;
	public static final int LOG_MAX_FRAME_LENGTH = 20;
	
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * State at the previous transition. setStateDisconnected uses it to tell a failed connection
	 * or login apart from the loss of an established link.
	 */
	public STATE previousmState =  STATE.STATUS_CTBLE_DISCONNECTED; 
	/**
	 * ctblePassword is the device password from the last PSS read. userPassword is what the user
	 * typed and is compared with it at login. userPasswordType comes from the picker or from the
	 * retry prompt.
	 */
	public String ctblePassword = null;
	public String userPassword = null;
	public String userPasswordType = null;
	/**
	 * Fixed alternative login text. Entering it passes the PSS check without saving the device,
	 * and it sets flagUniversalPasswordEnter.
	 */
	public String universalPassword = "UNIVERSAL_PASSWORD_PLACEHOLDER";

	/**
	 * Shown while a connection attempt runs. Its presence tells setStateDisconnected and
	 * ConnectionTimer that the attempt has not finished. The first temperature reply after the BLE
	 * version clears it.
	 */
	private ProgressDialog progDialog = null;
	/**
	 * Set when the PSS check fails. The disconnect that follows then offers a password retry or a
	 * password alert instead of the generic failure message.
	 */
	private boolean InvalidPassword = false;
	/**
	 * Marks a disconnect the user chose, so the link drop reopens the device picker with no alert.
	 */
	private boolean flagDisconnectOption = false;
	/**
	 * Makes the next valid relay reply request a set-point read. It is set after the BLE version
	 * reply and after a unit change.
	 */
	private boolean flagReadSetPoint = false;
	/**
	 * Flipped each time a blink command is acknowledged, whichever way that command switched the
	 * blinking.
	 */
	private boolean flagCTBLEisBlinking = false;
	private boolean flagOnChangePassword = false;
	private boolean flagInApplicationExit = false;
	/**
	 * flagExternalButtonsAreEnabled mirrors the last BTN value, "s0" or "s1" reply, and it selects
	 * the settings list. flagIsSettingExternalButtons stays set from a button change until "s0" or
	 * "s1" arrives, and meanwhile keeps a BTN value reply from starting an HFD read.
	 */
	private boolean flagExternalButtonsAreEnabled = false;
	private boolean flagIsSettingExternalButtons = false;
	/**
	 * fgIsConnecting covers the span from the BLE version reply to the first temperature reply
	 * after it. fgTurnOffBlinking makes the next temperature reply send a second blink-stop
	 * command.
	 */
	private boolean fgIsConnecting = false;
	private boolean fgTurnOffBlinking = false;
	
	/**
	 * logDate is the timestamp of the last log record written. A header frame sets it, and each
	 * logger record adds logTimerLogs minutes before it is stamped.
	 */
	public static Date logDate = null;
	public static int logTimerLogs = 0;

	/**
	 * While true, TemperatureTimer skips its periodic set-point read. It is not set anywhere in
	 * this class.
	 */
	public static boolean fgChangingSetPoint = false;
	
	//DATABASE DEVICES
	DBHelper SQdb;  
	
	//ACTIVITY COMPONENTS
	ViewPager mViewPager;
	ActionBar.Tab tab;
    ActionBar.TabListener tabListener;
    ActionBar ab;
    /**
     * The last settings or confirmation dialog created through the builder here.
     * setStateDisconnected dismisses it if it is still showing.
     */
    AlertDialog currentAlertDialog = null;
    /**
     * connectionTimer limits a connection attempt. temperatureTimer drives the five-second poll.
     * Both run their tasks on Timer threads, not on the UI thread.
     */
    Timer connectionTimer;
    Timer temperatureTimer;
    /**
     * Dialog id handled by onCreateDialog and used with showDialog and dismissDialog for the
     * custom sample time.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    public static final int DIALOG_NOTHING = 0;
    public static final int DIALOG_REMOVE_TABS = 1;
    public static final int DIALOG_SEARCH_DEVICES = 2;
    public static final int DIALOG_CANCEL_BLINK = 3;
    EditText customDialogEdit;
    Button customDialogDismiss;
    Button customDialogCancel;
    Button customDialogUpdate;
    
    /**
     * Sets up the Bluetooth service and receiver first, then the tabbed action bar and the pager,
     * and finally opens the device search. The pager starts with the search adapter. addTabs and
     * removeTabs later swap adapters as devices connect and disconnect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SQdb = new DBHelper(this);
        
        // A failed package lookup leaves VERSION_NAME as "??" rather than null.
        try {
            VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            VERSION_NAME = "??";
        }
        
        // Must run before searchBluetoothDevices at the end of onCreate, which reads mBtAdapter.
        initBluetooth();
        ab = getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
    
        //Definicion del componente
    	tabListener = new ActionBar.TabListener(){
        	@Override
        	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        		// Tab clicks only move the pager. The page listener below keeps the tabs in step
        		// when the user swipes.
        		mViewPager.setCurrentItem(tab.getPosition());

        	}
        	@Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		    @Override
		    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}        	
        };

        // Keeps the selected tab in step with swipes and tells the fragment that comes into view
        // to refresh. Any exception thrown inside is caught and ignored, so a failed message
        // cannot crash the pager.
        ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) 
            {
            	try{
	                super.onPageSelected(position);
	                ab.setSelectedNavigationItem(position);
	                
	                // The control fragment's static handler receives message code 1 each time page
	                // 0 is selected.
	                if( position == 0 ){//Fragment Control
	                	Message.obtain( FragmentControl.mHandler,  1   ).sendToTarget();
	                }
	            
	                // The log page logic applies only to the MODEL_DTC value. Entering page 1
	                // switches the options menu to the log menu and sends code 1 to FragmentLog.
	                // Leaving it rebuilds the menu back to Settings and Disconnect.
	                if(!controlModel){
		                if( position ==  1  ){//Fragment Log
		                	flagInFragmentLogTab = true;
		                	invalidateOptionsMenu();
		                	Message.obtain(FragmentLog.mHandler, 1).sendToTarget();
		                }
		                else if( flagInFragmentLogTab){
		                	flagInFragmentLogTab = false;
	                    	invalidateOptionsMenu();
		                }	
	                }
            	}
            	catch(Exception ex){
            		ex.getMessage();
            	}
	           
            }
        };
        
        mViewPager.setOnPageChangeListener(ViewPagerListener);   
        
        // Begin with the search adapter. The TPC reply calls addTabs once the control type is
        // known.
        ViewPagerSearchAdapter viewpageradapter = new ViewPagerSearchAdapter(fm);   
        mViewPager.setAdapter(viewpageradapter);

        //Agrrega tab
        ab.addTab(ab.newTab().setText( getResources().getString(R.string.title_fragment_control) ).setTabListener(tabListener));	
        // Both tab headers are added up front, before any device is connected.
        ab.addTab(ab.newTab().setText( getResources().getString(R.string.title_fragment_log) ).setTabListener(tabListener));

        // Opens the device picker, or first asks the user to switch Bluetooth on.
        searchBluetoothDevices();
        
    }
    
    /**
     * Called from the TPC reply with the model just stored in controlModel. It replaces the pager
     * adapter with the tabs adapter for that model.
     */
    public void addTabs(boolean model){
    	FragmentManager fm = getSupportFragmentManager();
    	ViewPagerTabsAdapter viewpageradapter = new ViewPagerTabsAdapter(fm);
    	viewpageradapter.setControlModel(model);
    	mViewPager.setAdapter(viewpageradapter);
    	
    	
    	// A log tab is added only for MODEL_DTC, and only when the new adapter has more pages than
    	// the bar has tabs. If one tab remains after removeTabs and the adapter reports two pages,
    	// one tab is added; with two tabs already present nothing changes.
    	if(ab.getTabCount() < mViewPager.getAdapter().getCount()  && controlModel  == false){ 
    		tab  = ab.newTab().setText( getResources().getString(R.string.title_fragment_log) ).setTabListener(tabListener);
    		ab.addTab(tab);
    	}
    	
    }
    
    /**
     * Puts the search adapter back. disconnectCTBLE calls it on every disconnect, and the okOption
     * 1 alert calls it when acknowledged.
     */
    public void removeTabs(){
    	FragmentManager fm = getSupportFragmentManager();
        ViewPagerSearchAdapter viewpageradapter = new ViewPagerSearchAdapter(fm);
        mViewPager.setAdapter(viewpageradapter);
        
        // The last tab is removed only for MODEL_DTC, and only while the bar has more tabs than
        // the search adapter has pages.
        if(ab.getTabCount() > viewpageradapter.getCount() && controlModel  == false){
        	ab.removeTabAt(ab.getTabCount()-1);
        }
    }
    
    /**
     * Asks the factory-settings and relay-status screens to close, but only those whose static
     * handler is currently set. Used when an established link drops without the user asking.
     */
    public void endActivities(){
    	if( FactorySettingsActivity.mHandler != null )
    	{
    		Message.obtain( FactorySettingsActivity.mHandler, FactorySettingsActivity.END_ACTIVITY ).sendToTarget();	
    	}
    	
    	if( RelayStatusActivity.mHandler != null )
    	{
    		Message.obtain( RelayStatusActivity.mHandler,  2   ).sendToTarget();
    	}
    }
    
    /**
     * Builds one of two menus: the log menu when flagInFragmentLogTab is true, otherwise Settings
     * and Disconnect. The page listener and the TLOGGER reply call invalidateOptionsMenu to
     * rebuild it after the flag or sampleTime changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){  
    	if( flagInFragmentLogTab ){//Fragment Log
	        SubMenu smnu_st = menu.addSubMenu(0, MNU_OPCION_SAMPLE_TIME, 0, "Sample Time").setIcon(android.R.drawable.ic_menu_recent_history);
	        smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_1MIN, 0, "1 Minute (Log up to 1 month)");
	        smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_2MIN, 0, "2 Minutes (Log up to 2 months)");
	        smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_5MIN, 0, "5 Minutes (Log up to 5 months)");
	        smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_10MIN, 0, "10 Minutes (Log up to 10 months)");
	        smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_60MIN, 0, "60 Minutes (Log up to 60 months)");
	        
	        // Checks the entry matching sampleTime. With sampleTime 15, no fixed case matches, so
	        // a sixth entry "15 Minutes (Log up to 15 months)" is added at index 5 and checked. A
	        // sampleTime of 0 leaves every entry unchecked.
	        if(sampleTime != 0){
	        	switch(sampleTime){
	        	case STIME_1_MIN:
	        		smnu_st.getItem(0).setChecked(true);
	        		break;
	        	case STIME_2_MIN:
	        		smnu_st.getItem(1).setChecked(true);
	        		break;
	        	case STIME_5_MIN:
	        		smnu_st.getItem(2).setChecked(true);
	        		break;
	        	case STIME_10_MIN:
	        		smnu_st.getItem(3).setChecked(true);
	        		break;
	        	case STIME_60_MIN:
	        		smnu_st.getItem(4).setChecked(true);
	        		break;
	        	default:
	        		smnu_st.add(GROUP_SAMPLE_TIME, SMNU_OPCION_NMIN, 0, sampleTime + " Minutes (Log up to " + sampleTime + " months)");
	        		smnu_st.getItem(5).setChecked(true);
	        		break;
	        	}

	        }
	        // Added in its own group after the check marks are set, so the exclusive-check rule
	        // below does not apply to it.
	        smnu_st.add(GROUP_CUSTOMER, SMNU_OPCION_CUSTOMER, 0 ,"Set Custom Sample Time");
	        
	        // Exclusive checking means ticking one interval unticks the others in the group.
	        smnu_st.setGroupCheckable(GROUP_SAMPLE_TIME, true, true);
	        
	        menu.add(0, MNU_OPCION_MAIL_TABLE, 0, "Mail-Table").setIcon(android.R.drawable.ic_menu_send);
	        
	        SubMenu smnu = menu.addSubMenu(0, MNU_OPCION_CHARTTIME, 0, "Chart Time").setIcon(android.R.drawable.ic_menu_month);
	        smnu.add(0, SMNU_OPCION_1DAY, 0, "1 day");
	        smnu.add(0, SMNU_OPCION_1WEEK, 0, "1 week");
	        smnu.add(0, SMNU_OPCION_1MON, 0, "1 month");
	        smnu.add(0, SMNU_OPCION_3MON, 0, "3 months");
	        smnu.add(0, SMNU_OPCION_6MON, 0, "6 months");
	        menu.add(0, MNU_OPCION_EREASEDATA, 0, "Erase Data").setIcon(android.R.drawable.ic_menu_delete);
	        menu.add(0, MNU_OPCION_DOWNLOAD, 0, "Download").setIcon(android.R.drawable.ic_menu_upload);	        
        }
        else{
        	menu.add(0, MENU_OPCION_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_delete);
        	menu.add(0, MENU_OPCION_DISCONNECT, 0, "Disconnect").setIcon(android.R.drawable.ic_menu_upload); 
        }
			
        return(true);

    }
    
    /**
     * Dispatches menu choices. Log actions become numbered messages to FragmentLog's static
     * handler, intervals go to the device through setSampleTime, and Settings and Disconnect open
     * dialogs. Submenu headers do nothing themselves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean resultado=true;
    	
    	switch(item.getItemId()) {
	    	case MNU_OPCION_DOWNLOAD:
	    		Message.obtain(FragmentLog.mHandler,2).sendToTarget();
	            break;
	            
	    	// All five chart ranges build the same message: code 6 with the chosen item id stored
	    	// under "menu_option".
	    	case SMNU_OPCION_1DAY:
	            Bundle mBundleOneDay = new Bundle();
                Message msgOneDay = Message.obtain(FragmentLog.mHandler, 6);
                mBundleOneDay.putInt("menu_option",SMNU_OPCION_1DAY);
                msgOneDay.setData(mBundleOneDay);
                msgOneDay.sendToTarget();
	            break;
	            
	        case SMNU_OPCION_1WEEK:
	            Bundle mBundleOneWeek = new Bundle();
                Message msgOneWeek = Message.obtain(FragmentLog.mHandler, 6);
                mBundleOneWeek.putInt("menu_option",SMNU_OPCION_1WEEK);
                msgOneWeek.setData(mBundleOneWeek);
                msgOneWeek.sendToTarget();
	            break;
	            
	        case SMNU_OPCION_1MON:
	        	 Bundle mBundleOneMonth = new Bundle();
	                Message msgOneMonth = Message.obtain(FragmentLog.mHandler, 6);
	                mBundleOneMonth.putInt("menu_option",SMNU_OPCION_1MON);
	                msgOneMonth.setData(mBundleOneMonth);
	                msgOneMonth.sendToTarget();
	            break;
	        
	        case SMNU_OPCION_3MON:
	        	  Bundle mBundleThreeMonth = new Bundle();
	                Message msgThreeMonth = Message.obtain(FragmentLog.mHandler, 6);
	                mBundleThreeMonth.putInt("menu_option",SMNU_OPCION_3MON);
	                msgThreeMonth.setData(mBundleThreeMonth);
	                msgThreeMonth.sendToTarget();
	                break;
	        
	        case SMNU_OPCION_6MON:
	        	  Bundle mBundleSixMonth = new Bundle();
	                Message msgSixMonth = Message.obtain(FragmentLog.mHandler, 6); 
	                mBundleSixMonth.putInt("menu_option",SMNU_OPCION_6MON);
	                msgSixMonth.setData(mBundleSixMonth);
	                msgSixMonth.sendToTarget();
	                break;
	        
	        case MNU_OPCION_MAIL_SCREENSHOT:
	        	Message.obtain(FragmentLog.mHandler, 10 ).sendToTarget();
	        	break;
	        
	        case MNU_OPCION_MAIL_TABLE:
	        	Message.obtain(FragmentLog.mHandler, 9 ).sendToTarget();
	        	break;
	        
	        case MNU_OPCION_CHARTTIME:
	        case MNU_OPCION_SAMPLE_TIME:
	        	break;
	        
	        case MENU_OPCION_DISCONNECT:
	        	optionDisconnect();
	        	break;
	        case MENU_OPCION_SETTINGS:
	        	changeChoose();
	        	break;
	        case MNU_OPCION_EREASEDATA:
	        	Message.obtain(FragmentLog.mHandler, 11 ).sendToTarget();
	        	break;

	        case SMNU_OPCION_1MIN:
	        	setSampleTime( STIME_1_MIN );
	        	break;
	        case SMNU_OPCION_2MIN:
	        	setSampleTime( STIME_2_MIN );
	        	break;
	        case SMNU_OPCION_5MIN:
	        	setSampleTime( STIME_5_MIN );
	        	break;
	        case SMNU_OPCION_10MIN:
	        	setSampleTime( STIME_10_MIN );
	        	break;
	        case SMNU_OPCION_60MIN:
	        	setSampleTime( STIME_60_MIN );
	        	break;
	        // Resends the current custom interval. Its TLOGGER reply then shows the success
	        // message and rebuilds the menu, the same as for a fixed interval.
	        case SMNU_OPCION_NMIN:
	        	setSampleTime( sampleTime );
	        	break;
	        // showDialog builds this dialog once through onCreateDialog and reuses it afterwards,
	        // so its listeners are attached only once.
	        case SMNU_OPCION_CUSTOMER:
	        	 showDialog(CUSTOM_DIALOG_ID);
	        	break;
	        default:
	    		resultado=super.onOptionsItemSelected(item);
	    		break;
    	}
    	
    	return resultado;
    }    

    /**
     * Builds the custom sample-time dialog. OK sends a whole number from 1 to 60 with
     * setSampleTime and closes the dialog. Cancel just closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	switch(id){
    	case CUSTOM_DIALOG_ID:
	    	dialog = new Dialog(this);			
	    	dialog.setContentView(R.layout.dialog_customer);
	    	dialog.setTitle("Sample Time");
	    	customDialogEdit = (EditText) dialog.findViewById(R.id.edit_customer);
	    	customDialogDismiss = (Button)dialog.findViewById(R.id.dialogdismiss);
	    	customDialogCancel = (Button)dialog.findViewById(R.id.dialogcancel);
	    	
	    	customDialogDismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = customDialogEdit.getText().toString();
					try{
						int iSampleTime = Integer.parseInt(str);
						// "15" passes and goes out as "415". "0" or "75" shows the range alert and
						// "abc" shows the format alert; in both cases the dialog stays open for
						// another try.
						if(iSampleTime >= 1 && iSampleTime <= 60 ){
							setSampleTime(iSampleTime);
							dismissDialog(CUSTOM_DIALOG_ID);
						}
						else{
							showMessage("ALERT", "Sample time must be from 1 to 60", 0);
						}
					}catch(java.lang.NumberFormatException e){
						showMessage("ALERT", "Invalid format", 0);
					}
				}
			});
	    	
	    	customDialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(CUSTOM_DIALOG_ID);
				}
			});
	    	
	    	break;
    	}
    	return dialog;
    }  
    
    /**
     * Shows its "section_number" argument as text. It reads getArguments() unconditionally, so
     * arguments must be set before the view is created.
     */
    public static class DummySectionFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_cool_manager_dummy, container, false);
            TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
            dummyTextView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }
  
    /**
     * Moves the pager to the tab's position. This runs only for tabs whose listener is the
     * activity itself.
     */
    @Override
	public void onTabSelected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {}
   
	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ends the activity when the phone has no Bluetooth LE support or no adapter. Otherwise it
     * starts CTBLEService, binds to it, and registers for bond-state and adapter-state broadcasts.
     * Because the service is started as well as bound, it keeps running until onDestroy stops it.
     */
    private void initBluetooth(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        if (mBtAdapter == null) {
            Toast.makeText(this,
            		"Bluetooth is not available on this phone", 
            		Toast.LENGTH_LONG).show();
            finish();
        }
        else{
        	Intent bindIntent = new Intent(this, CTBLEService.class);
            startService(bindIntent);
            // Binding is asynchronous. mService stays null until mServiceConnection runs, and
            // every command path depends on it.
            bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        	IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.registerReceiver(deviceStateListener, filter); 	
        }
    }
    
	/**
	 * Handles the results of the device picker, the Bluetooth enable prompt and the eco-mode
	 * picker. Any other request code is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {    	
        case REQUEST_SELECT_DEVICE:
        	// A chosen device starts a connection attempt in this order: store the entered
        	// password and its type, show a non-cancelable progress dialog, restart the
        	// ConnectionTimer, then ask the service to connect. The login then continues in
        	// mHandler when the service reports READY.
        	if(resultCode == RESULT_OK && data != null) {
        		//If "Ok" is pressed within the DeviceListActivity
            	String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
               	userPassword = data.getStringExtra(EXTRA_PASSWORD);
                userPasswordType = data.getStringExtra(EXTRA_REQUESTTYPE);
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                
				progDialog = ProgressDialog.show(this, "Connecting", "Please wait...", true,false); 		
				if (connectionTimer != null) connectionTimer.cancel();
				connectionTimer = new Timer();
				connectionTimer.schedule(new ConnectionTimer(), PROGRES_DIALOG_TIMEOUT);
				mService.connect(mDevice, false);
            }
        	else if ( resultCode == RESULT_CANCELLED_BYUSER )
    		{
        		// A user cancel restarts the scan and reopens the picker. Any other non-OK result
        		// closes the app.
        		mService.scan(true);
        		searchBluetoothDevices();
    		}
            else{
                finish();
            }
            break;
            
        case REQUEST_ENABLE_BT:  //Result of the dialog box asking to turn on the phone's Bluetooth
            if (resultCode == RESULT_OK) {
            	searchBluetoothDevices();
            }
            else{//User has not turned On the Bluetooth.
	        	finish();
	        }
            break;
            
        case REQUEST_ECOMODE:
        	if(resultCode == RESULT_OK && data != null){
            	String selectedEcoMode = data.getStringExtra("MODE");
            		
            	// Only these three mode strings are sent, as the eco-mode letter plus the mode,
            	// for example "21". Anything else is logged and ignored.
            	if(selectedEcoMode.equals("0") || selectedEcoMode.equals("1") || selectedEcoMode.equals("2")){
            		setEcoMode(selectedEcoMode);
            	}	
            	else
            		Log.e(TAG, "Unexpected selection " + selectedEcoMode );
            }
        	
        	break;
        	default:
        		Log.e(TAG,"onActivityResult() - wrong requst Code " + requestCode);
        		break;
        }
    }
    
	/**
	 * The link is up but not yet ready. Recording CONNECTED here means a drop before READY is
	 * reported as a failed connection.
	 */
	public void setStateConnected(){
		previousmState = STATE.STATUS_CTBLE_CONNECTED;
		flagNewDeviceConnection = true;
	}
	
	/**
	 * Runs on every disconnect report. With the progress dialog still set, the attempt failed.
	 * After READY that means a wrong-password retry or alert, or otherwise an "unable to connect"
	 * message. With no dialog, a drop after READY either reopens the picker for a chosen
	 * disconnect or closes the extra screens and reports the loss. It then resets the connection
	 * state.
	 */
	public void setStateDisconnected(){
		
		if ( currentAlertDialog != null && currentAlertDialog.isShowing() )
		{
			currentAlertDialog.dismiss();
		}

		if ( progDialog != null ){
			progDialog.dismiss();
			progDialog = null;
			
			if(previousmState == STATE.STATE_READY){
				if (InvalidPassword){	
					// The retry prompt sets userPasswordType to this same value. Once a retry has
					// failed, every further wrong password brings the prompt back instead of the
					// alert.
					if(userPasswordType.equals(EXTRA_REQUESTTYPE))
						AskForPAsswordDialogBOX();

					else
						showMessage("ALERT", "You need a valid password!", 2);
				}
				else
					showMessage("UNABLE TO CONNECT", "Connection could not be established", 2);
				
			}
			else if (previousmState == STATE.STATUS_CTBLE_CONNECTED || previousmState == STATE.STATUS_CTBLE_DISCONNECTED ){
				
				// The attempt never reached READY, so the pending timeout is cancelled before the
				// failure alert appears.
				if (connectionTimer != null) connectionTimer.cancel();
				
				showMessage("UNABLE TO CONNECT", "Connection could not be established..", 2);
			}
		} 
		else
		{
			if (previousmState == STATE.STATE_READY)
			{
				if (flagDisconnectOption)// "Disconnect" option was called
				{
					searchBluetoothDevices();
				}
				else{
					endActivities();
					showMessage("DISCONNECTED", "Could not establish connection", 1);
				}
			}
			else if (previousmState == STATE.STATUS_CTBLE_CONNECTED)
			{
				if (connectionTimer != null) connectionTimer.cancel();
			}
		}
		
		// These views belong to the search page. A missing view throws a NullPointerException,
		// which is caught and ignored.
		if(FragmentSearchCreated) {
			try{
				((TextView) findViewById(R.id.device_name)).setText("");
				((TextView) findViewById(R.id.device_address)).setText("");
				findViewById(R.id.connected_device).setVisibility(View.GONE);
			}catch (NullPointerException e){}
		}
		
		//Clear the flags
		flagDisconnectOption = false;
		flagReadSetPoint = false;
		flagCTBLEisBlinking = false;
		flagOnChangePassword = false;
		flagInModifyingSetPoint = false;
		flagInFragmentLogTab = false;
		flagAddNewMenu = false;
		flagNewDeviceConnection = false;
		flagInTestMode = false;
		flagInGetFactoySettings = false;
		flagInSetFactorySetting = false;
		flagInSetRelayState = false;
		flagExpectingOKMessage = false;
		flagInGetHistoricLogs = false;
		flagInSetSampleTime = false;
		flagRelayStatusActivity = false;
		flagUniversalPasswordEnter = false;
		InvalidPassword = false;
		DeviceName = null;
		DeviceAddress = null;
		
		// Stops the five-second poll. searchBluetoothDevices also cancels it.
		if (temperatureTimer != null) temperatureTimer.cancel();
		previousmState = STATE.STATUS_CTBLE_DISCONNECTED;
		FragmentLog.HideChartLayer();
	}
	
	/**
	 * At READY the first command is the bare PSS read, which starts the login chain in mHandler. A
	 * device that CTBLEService does not accept as CTBLE is disconnected at once, but the state is
	 * still recorded as READY.
	 */
	public void setStateReady(){
		if (mService.isCTBLE(mDevice)){
			mService.sendCommandCTBLE(mDevice, CTBLE_PSS + "");
		}
		else{
			disconnectCTBLE();
		}
		previousmState = STATE.STATE_READY;
	}
	
	/**
	 * Runs the handler for the current mState, so callers must set mState first. Calling it again
	 * for the same state repeats that handler; at READY, for example, it sends a second PSS read.
	 */
	private void setUiState()
	{
		switch (mState) {
			case STATUS_CTBLE_CONNECTED:
				setStateConnected();
				break;
				
			case STATUS_CTBLE_DISCONNECTED:
				setStateDisconnected();
				break;
					
			case STATE_READY:
				setStateReady();
				
				break;
				default:
					break;
			}
	}

	/**
	 * Listens to system Bluetooth broadcasts. Only events for the current mDevice and adapter
	 * power-off change anything.
	 */
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver()
    {
    	@Override
        public void onReceive(Context context, Intent intent) 
        {
                String action = intent.getAction();
                
                if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int devState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);                    
                    // Any bond change of the current device re-runs the handler for the current
                    // state. Losing the bond also clears mDevice, on the UI thread, and then runs
                    // the handler again.
                    if (device.equals(mDevice))
                    	setUiState();
                    
                    if (device.equals(mDevice) && devState == BluetoothDevice.BOND_NONE)
                    {
                    	runOnUiThread(new Runnable()
						{
							public void run()
							{
								mDevice = null;
								setUiState();
							}
						});
                        
                    }
                }
                
                if( action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) )
                {
                	// Adapter power-off only clears mDevice and sets mState; no state handler runs
                	// in this receiver.
                	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{ 
							if(state == BluetoothAdapter.STATE_OFF )
							{ //Bluetooth is turned off
								mDevice = null;
								mState = STATE.STATUS_CTBLE_DISCONNECTED;
							}
						} 
					});
                }

        }
    };
	
	/**
	 * Receives every report from CTBLEService. State messages set mState and call setUiState.
	 * MSG_VALUE carries one reply in a bundle, and only the first non-null of raw temperature, raw
	 * relays, BLE version, log bytes and config string is handled, in that order. Most branches
	 * send the next command, so replies must arrive in the order the chains expect.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
	    		switch (msg.what) {
		    		
		    		 case CTBLEService.MSG_CONNECT: //State connected
		         	  runOnUiThread(new Runnable()
		         		{
		             		public  void run()
		             		{
		             			mState = STATE.STATUS_CTBLE_CONNECTED;
		              			setUiState();
		     
		             	} 
		         	  });
		        	  break;
		          
		          case CTBLEService.MSG_DISCONNECT: //State disconnected
		        	  runOnUiThread(new Runnable()
		         		{
		             		public  void run()
		             		{
		             			mState = STATE.STATUS_CTBLE_DISCONNECTED;
		             			setUiState();
		             	} 
		         	  });
		        	  break;
		        	  
		          case CTBLEService.MSG_READY: //State ready
		        	  runOnUiThread(new Runnable()
		         		{
		             		public  void run()
		             		{
		             			mState = STATE.STATE_READY;
		             			setUiState();
		             	} 
		         	  });
		        	  break;		
		          case CTBLEService.MSG_VALUE: //Data received from the device
		        	  
		        	  
		        	  // All bundle fields are read before posting. The final locals carry them
		        	  // into the runnable.
		        	  Bundle data = msg.getData();
		        	  final String rawtemp_string = data.getString(CTBLEService.RAWTEMP_STRING);
		        	  final String rawrelays_string = data.getString(CTBLEService.RAWRELAYS_STRING);
		        	  final String config_string = data.getString(CTBLEService.CONFIG_STRING);
		        	  final String bleversion_string = data.getString(CTBLEService.BLEVERSION_STRING);
		        	  final byte[] logdata_string = data.getByteArray(CTBLEService.LOGDATA_STRING);
		        	  
		        	  runOnUiThread(new Runnable()
		         		{
		             		public  void run()
		             		{
		             			if( rawtemp_string != null ){//Data stored is raw temperatures
		             				
		             				if(!receivedCommandCheckSum(rawtemp_string)){
		             					Log.e(TAG, "mHandler.handleMessage() - rawtemp, checksum error" );
		             					
		             				}
		             				else{
		             					//checksum ok, parse data
		             					uCF =(rawtemp_string.charAt(0) == '1' ? true : false);//0x30 = 0 = Celcius , 0x31 = 1 = Fahrenheit
		             					// The unit character is dropped from the front and the
		             					// checksum from the end, then the rest is split on '|'.
		             					// Say the frame is "1 38.5| 20.1| 40.0" followed by its
		             					// checksum. Then uCF is true, and after whitespace removal
		             					// fTc is 38.5, fTmd 20.1 and fTerm3 40.0.
		             					String[] temeperatures = rawtemp_string.substring(1, rawtemp_string.length() - 1 ).split("\\|");
		             					fTc = Float.parseFloat( temeperatures[0].replaceAll("\\s+","") ); 
		             					fTmd = Float.parseFloat( temeperatures[1].replaceAll("\\s+","") );
		             					fTerm3 = Float.parseFloat( temeperatures[2].replaceAll("\\s+","") );
		             					
		             					FragmentControl.updateDegrees(uCF);
		             					FragmentControl.updateTemperature(fTc);
		             					FragmentLog.updateTemperature(fTc);
		             					
		             					RelayStatusActivity.updateTemperature(fTc);
		             					RelayStatusActivity.updateTemperatureEvaporator(fTmd);
		             					
		             					FactorySettings.updateTemperature(fTc);
		             					FactorySettings.updateTemperatureEvaporator(fTmd);
		             					
		             					// Outside test mode, every temperature reply is followed
		             					// by a relay read, so each poll refreshes both values. In
		             					// test mode the reply instead starts the factory read with
		             					// a set-point request, or starts the voltage and
		             					// light-sensor reads for the relay status screen.
		             					if(flagInTestMode){
		             						if(flagInGetFactoySettings){
		             							mService.sendCommandCTBLE(mDevice, CTBLE_SPC + "");
		             						}
		             						else if ( flagRelayStatusActivity ){
		             							mService.sendCommandCTBLE(mDevice, CTBLE_VOLTAGE + "" );
		             						}
		             						
		             					}
		             					else{
		             						CTBLEService.getRawRelaysCTBLE(mDevice);
		             					}
		             					
	             						// The second blink-stop command, sent on the poll after
	             						// the one that finished connecting.
	             						if (fgTurnOffBlinking ){
		             						mService.sendCommandCTBLE(mDevice, CTBLE_BLK + "2");
		             						fgTurnOffBlinking = false;
		             					}
		             					
		             					
		             					// The first temperature reply after the BLE version
		             					// finishes the connection. It stops the blinking,
		             					// announces the device, closes the progress dialog, and
		             					// ends the connecting phase.
		             					if( fgIsConnecting ){
		             						
		             						if(mState == STATE.STATE_READY ){
		             							//Stop the LED blinking
		             							mService.sendCommandCTBLE(mDevice, CTBLE_BLK + "2");
		             							Toast.makeText(getApplicationContext(), "Now connected to '" + CoolManager.DeviceName + "'", Toast.LENGTH_LONG).show();
		             							fgTurnOffBlinking = true;
		             						}
		             						
		             						if (progDialog != null) {
		        								progDialog.dismiss();
		        								progDialog = null;
		        							}
		                					fgIsConnecting = false;
		             					}
		             				}
		             			}
		             			else if( rawrelays_string != null){//Data stored is RelaysStatus
		             				
		             				// Relay reply. The relay string without its checksum goes to
		             				// the control fragment. When flagReadSetPoint is set, the flag
		             				// is cleared and a set-point read follows, which in turn
		             				// continues to LISPC and LSSPC.
		             				if( !receivedCommandCheckSum( rawrelays_string) ){
		             					Log.e(TAG, "mHandler.handleMessage() - rawrelays, checksum error" );
		             				}
		             				else{
		             					//checksum ok
		             					relays = rawrelays_string.substring(0, rawrelays_string.length() - 1);
		             					FragmentControl.updateControlRelays(relays);
		             					
		             					if( flagReadSetPoint ){
		             						flagReadSetPoint = false;
		             						mService.sendCommandCTBLE(mDevice, CTBLE_SPC + "");
		             					}

		             				}
		             			}
		             			else if (bleversion_string != null){//Data stored is bleversion
		             				// The BLE version reply is the last step of the connection
		             				// chain. It cancels the timeout, turns on blinking, starts
		             				// polling at once and then every five seconds, arms the
		             				// set-point read, and deletes the old mail table file.
		             				BLEVersion = bleversion_string.replaceAll("\\s", "");
		             				if (connectionTimer != null) connectionTimer.cancel();
		        					
		             				fgIsConnecting = true;
		             				
		    						//Turn on LED Blink, even when the app screen is off.
		    						mService.sendCommandCTBLE(mDevice, CTBLE_BLK + "1");
		             				
		             				
		    						temperatureTimer = new Timer();
		    						temperatureTimer.schedule(new TemperatureTimer(), 0, TEMPERATURE_TIMEOUT);//Five seconds
		    						flagReadSetPoint = true;//after reading relays status read setpoint.
		    						FragmentLog.deleteMailTableFile();
		             			}
		             			else if( logdata_string != null ){
		             				
		             				// Log frames that arrive while no download is active are
		             				// logged and dropped.
		             				if( flagInGetHistoricLogs == false ){
		             					Log.e(TAG,"mHandler.handleMessage() - config, checksum error or flagInGetHistoricLogs false");
		             				}
		             				else{
		             					
		             					if( logdata_string.length <= LOG_MAX_FRAME_LENGTH  ){
		             						String mLogDate;
		             						String mLogUnits;
		             						String mLogStatus;
		             						String mLogIndex;
		             						byte[] mData = logdata_string;

		             						// Continue and final frames are acknowledged before
		             						// their records are parsed. Message code 4 goes to the
		             						// log fragment only while that fragment has no
		             						// progress dialog. The no-data and unknown kinds
		             						// return early, so nothing below them runs.
		             						switch( mData[LOG_REVISION_FRAME] ){
		             						case 0x30:
		             							/*
		             							 * 0x30 = 0 -> Continue transmision frames.
		             							 * Response = 0 
		             							 */
		             							CTBLEService.acknowledgeLogDataRecived(mDevice);
		             							if( FragmentLog.progDialog == null){
		             								Message.obtain(FragmentLog.mHandler, 4  ).sendToTarget();
		             							}
		             							break;
		             							
		             						case 0x31:
		             							/*
		             							 * 0x31 = 1 -> Final transmission frame.
		             							 * Response = 0
		             							 */
		             							flagInGetHistoricLogs = false;
		             							CTBLEService.acknowledgeLogDataRecived(mDevice);
		             							// On the final frame, messages 5 and 3 are queued to
		             							// the log fragment, in that order, before this
		             							// frame's own records are parsed below.
		             							Message.obtain(FragmentLog.mHandler, 5 ).sendToTarget();
		             							Message.obtain(FragmentLog.mHandler, 3 ).sendToTarget();
		             							break;
		             							
		             						case 0x32:
		             							/*
		             							 * 0x32 = 2 -> No data recorded and stored
		             							 */
		             							flagInGetHistoricLogs = false;
		             							Message.obtain(FragmentLog.mHandler, 8 ).sendToTarget();
		             							return;
		             							
		             						default:
		             							Log.e(TAG, "mHandler.handleMessage() - LOG DATA, ERROR. FRAME (DATA 0) IS INVALID FOR VALUE = 0x" + String.format("%H", mData[LOG_REVISION_FRAME]) );
		             							return;
		             							
		             						}
		             						
		             						// A clear top bit in byte 1 marks a header frame. The
		             						// low six bits of byte 1 are the minutes between
		             						// records. Bytes 2 to 6 are year, month, day, hour and
		             						// minute, and bytes 7 and 8 hold the first record.
		             						// Frames shorter than 9 bytes are refused.
		             						if( ( mData[LOG_LOGGER_FRAME] & 0x80 /* 0b10000000 */) == 0x00 ){//Data represents the 7 ID Record.
		             								
		               							if(logdata_string.length < 9){
		             								Log.e(TAG, "Frame data, unknown error");
		             							}
		             							else
		             							{
													logTimerLogs = (mData[LOG_LOGGER_FRAME] & 0x3F /* 0b00111111 */);
													String year = String.valueOf(mData[2]); 
			             							String month = String.valueOf(mData[3]); 
			             							String day = String.valueOf(mData[4]); 
			             							String hour = String.valueOf(mData[5]); 
			             							String min = String.valueOf(mData[6]); 
			             							// Byte 7 carries the unit in bit 6 and the status in
			             							// the low five bits. Byte 8 is read unsigned, so the
			             							// byte 0xC8 gives 200 rather than -56.
			             							String units = String.valueOf((mData[7] & 0x40 /* 0b01000000 */ )>>6);
			             							String status = String.valueOf(mData[7] & 0x1F /* 0b00011111 */);
			             							String index = String.valueOf(mData[8] & 0xFF /* 0b11111111 */); 

			             							// The fields are joined without padding, so month 3
			             							// becomes "3". Parsing with "yy-MM-dd-HH-mm" accepts
			             							// that, and formatting back pads it to "03", which
			             							// gives every stored date the same width. A failed
			             							// parse keeps the previous logDate.
			             							String recievedDate = year + "-" + month + "-" + day + "-" + hour + "-" + min;
			             							SimpleDateFormat sdf2 = new SimpleDateFormat("yy-MM-dd-HH-mm");

			             							try {
			             							    logDate = sdf2.parse(recievedDate);
			             							} catch (ParseException e) {
			             							    e.printStackTrace();
			             							}
			             							
			             							String revisionDate = sdf2.format(logDate);
			             							// Stored line: the date, then unit, status and
			             							// index, all joined by '-'. It is passed to
			             							// FragmentLog.writeData together with DeviceAddress.
			             							String formatedLogData = revisionDate + "-" + units + "-" + status + "-" + index;
			             							FragmentLog.writeData(formatedLogData,DeviceAddress);
		             							}
		             							
		             						}
		             						else{//Logger frame: pairs of bytes, each one a record taken one sample time after the previous
		             							// Logger frame: each byte pair starting at byte 1 is
		             							// one record. In a 20-byte frame i runs 1, 3, ...,
		             							// 17, giving nine records. Each record is stamped
		             							// logTimerLogs minutes after the previous one, and
		             							// this carries across frames. With 5 minutes and a
		             							// header at 10:00, the records read 10:05, 10:10 and
		             							// so on.
		             							for(int i = LOG_LOGGER_FRAME ; i < logdata_string.length - 2 ; i  = i + 2 ){
		             								mLogUnits = String.valueOf( (mData[i] & 0x40 /* 0b01000000 */ )>>6);
				             						mLogStatus = String.valueOf(mData[i] & 0x1F /* 0b00011111 */ );
				             						mLogIndex = String.valueOf( mData[i+1] & 0xFF /* 0b11111111 */);
				             						// Without a header date these records cannot be
				             						// stamped, so each one is skipped with an error log.
				             						if(logDate != null){
				             							
				             							SimpleDateFormat sdf2 = new SimpleDateFormat("yy-MM-dd-HH-mm");
				             							
				             							Calendar c = Calendar.getInstance();
				             							c.setTime(logDate);
				             							c.add(Calendar.MINUTE, logTimerLogs);
				             							logDate = c.getTime();
				             							
				             							String loggerDate = sdf2.format(logDate);		
					             						mLogDate = loggerDate +"-" + mLogUnits + "-" + mLogStatus + "-" + mLogIndex;
					             						FragmentLog.writeData(mLogDate,DeviceAddress);
				             						}
				             						else Log.e(TAG,"mHandler.handleMessage() - Log, Error logDate null");
		             							}
		             						}

		             					}
		             					else{
		             						Log.e(TAG, "mHandler.handleMessage() - LOG DATA, FRAME LENGTH ERROR");
		             					}
		             					
		             				}

		             					
		             			}
		             			else if( config_string != null ){
	             				
		             				// Config reply. The first character selects the command, the
		             				// last is the checksum, and obtainDataFromCommand returns what
		             				// lies between them.
		             				if(!receivedCommandCheckSum(config_string)){
		             					Log.e(TAG, "mHandler.handleMessage() - config, checksum error" );
		             				}
		             				else{
		             					//checksum ok, parse data
		             					switch( config_string.charAt(0) ){
		             					case CTBLE_SETTIME:{
		             						// Clock accepted: the sample time is read next,
		             						// continuing the connection chain for the model that
		             						// has the log.
		             						if( obtainDataFromCommand( config_string ).equals("0") ){ 
		                						mService.sendCommandCTBLE(mDevice, CTBLE_TLOGGER + "");
		             						}
		             						else{
		             							Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SETTIME, ERROR ");
		             						}
		             						
		             					}break;
		             					
		             					case CTBLE_TESTMODE:{
		             						
		             					}break;
		             					
		             					case CTBLE_ECOMODE:{
		             						
		             						// Eco mode accepted: relays are read again. Any other
		             						// reply is only logged.
		             						if( obtainDataFromCommand( config_string ).equals("0") ){
		             							CTBLEService.getRawRelaysCTBLE(mDevice);
		             						}
		             						else{
		             							Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_ECOMODE, ERROR ");
		             						}
		             					}break;
		             					
		             					case CTBLE_CFRV:{
		             						
		             						
		                					// Service relay write accepted: the relay status
		                					// screen refreshes. A "1" is only logged, and any
		                					// other data is ignored.
		                					String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals("0") ){//Command works
		                						RelayStatusActivity.updateServiceRelays();
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_CFRV, ERROR ");
		                					}
		             					}break;
		             					
		             					case CTBLE_TLOGGER:{
		             						
		             						// A write reply of "0" triggers a read. Any other data
		             						// must be the interval in minutes as an integer.
		             						// During a user change that value shows success and
		             						// rebuilds the menu. During connection it moves on to
		             						// the button-setting read.
		             						String auxData = obtainDataFromCommand( config_string );
		             						if( auxData.equals("0") ){//Command works, read the sample time back
		             							mService.sendCommandCTBLE(mDevice, CTBLE_TLOGGER + "");
		             						}
		             						else{
		             							sampleTime = Integer.parseInt( auxData );
		             							if( flagInSetSampleTime ){
		             								flagInSetSampleTime = false;
		             								showMessage("MESSAGE", "Your change was successful", 0);
		             								invalidateOptionsMenu();
		             							}
		             							else{
		             								mService.sendCommandCTBLE(mDevice, CTBLE_BTN + "");
		             							}
		             						}
		             					}break;
		             					
		             					case CTBLE_SETLOG:{

		                					
		                					// Log request accepted: the service starts the
		                					// transfer, and log frames become accepted from now
		                					// on.
		                					String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals("0") ){ 
		                						CTBLEService.activateLogLecture(mDevice);
		        							 	flagInGetHistoricLogs = true;	
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SETLOG, ERROR ");
		                					}
		             						
		             					}break;
		             					
		             					case CTBLE_NAME:{
		             						
		             						// Name write accepted: the name is read back. The
		             						// returned name becomes DeviceName and is pushed to
		             						// every screen that shows it.
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals("0") ){//Command works
		                						mService.sendCommandCTBLE(mDevice, CTBLE_NAME + "");
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_NAME, ERROR ");
		                					}
		                					else {//Command referenced by itself
		                						showMessage("MESSAGE","New device name \"" + auxData + "\" saved!", 0);
		                						CoolManager.DeviceName = auxData;
		                						
		                						FragmentControl.updateTypeControl(CoolManager.DeviceName);
		                						FragmentLog.updateTypeControl(CoolManager.DeviceName);
		                						RelayStatusActivity.updateTypeControl(CoolManager.DeviceName);
		                						FactorySettings.updateTypeControl(CoolManager.DeviceName);
		                								
		                						// The name view exists only while the search page is
		                						// inflated. Otherwise the failed lookup is only
		                						// logged.
		                						try{
		                							((TextView) findViewById(R.id.device_name)).setText(DeviceName);
		                						}catch (NullPointerException e){
		                							Log.e("CoolManager", " NullPointerExeption when changing name");
		                						}
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_VOLTAGE:{
		                					
		                					// Voltage data holds two values joined by '-'.
		                					// "12.1-3" gives inputVoltage "12.1" and mvrFCount
		                					// "3". The light-sensor read follows, and its reply
		                					// ends this chain.
		                					String auxData = obtainDataFromCommand( config_string.replaceAll("\\s","") );
		                					String [] auxArray = auxData.split("-");
		                				
		                					inputVoltage = auxArray[0];
		                					mvrFCount = auxArray[1];
		                					
		                					RelayStatusActivity.updateInputVoltage( inputVoltage );
		                					RelayStatusActivity.updateMvrFailureCount( mvrFCount );
		                					
		                					mService.sendCommandCTBLE(mDevice, CTBLE_LIGHTSENSOR + "");
		                				
		             					}break;
		             					
		             					case CTBLE_LIGHTSENSOR:{
		             						
		                					lightSensor = obtainDataFromCommand( config_string.replaceAll("\\s","") ); 

		                					RelayStatusActivity.updateLightSensor( lightSensor );
						
		             					}break;
		             					
		             					// Set-point reply. "0" means a write was accepted: the
		             					// value is read back, and success is confirmed either to
		             					// the factory screen or with a dialog. A value updates
		             					// fSpc and notifies the control fragment. Outside factory
		             					// writes it then reads LISPC.
		             					case CTBLE_SPC:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals( "0" ) ){//Command works
		                						mService.sendCommandCTBLE(mDevice, CTBLE_SPC + "");
		                						if( flagInSetFactorySetting ){
		                							Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						}
		                						else
		                							showMessage( "MESSAGE","Changes Saved", 0 );
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SPC, ERROR");
		                						//Uninmportant response its better not to change the old value
		                					}
		                					else{ 
		                						fSpc = Double.parseDouble( auxData );
		                						Message.obtain( FragmentControl.mHandler, 1  ).sendToTarget();

		                						if( !flagInSetFactorySetting ){
			                						mService.sendCommandCTBLE(mDevice, CTBLE_LISPC + "");
		                						}
		                						
		                					}
		             						
		             					}break;
		             					
		             					case CTBLE_LISPC:{
		             						
		             						// LISPC and LSSPC follow the same pattern. In a normal
		             						// read LISPC leads to LSSPC, and LSSPC continues to
		             						// SID only during a factory read.
		             						String auxData = obtainDataFromCommand( config_string ).replaceAll("\\s","");
		                					if( auxData.equals("0") ){ 
		                						if( flagInSetFactorySetting ){
		                							Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						}
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_LISPC, ERROR ");
		                					}
		                					else{
		                						fLi_Spc = Double.parseDouble( auxData );
		                						if( !flagInSetFactorySetting ){
		                							mService.sendCommandCTBLE(mDevice, CTBLE_LSSPC + "");
		                						}	
		                					}
		             						
		             					}break;
		             					
		             					case CTBLE_LSSPC:{
		             						
		             						String auxData = obtainDataFromCommand( config_string ).replaceAll("\\s","");
		                					if( auxData.equals("0") ){
		                						if( flagInSetFactorySetting ){
		                							Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						}
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_LSSPC, ERROR ");
		                					}
		                					else{ 
		                     					fLs_Spc = Double.parseDouble( auxData );
		                					    if( flagInGetFactoySettings){
		                					    	mService.sendCommandCTBLE(mDevice, CTBLE_SID + "");
		                					    }
		                					}
		             						
		             					}break;
		             					
		             					case CTBLE_SID:{
		             						
		             						// From SID to tGOTEO, each reply's meaning depends on
		             						// flagInGetFactoySettings. During a factory read the
		             						// data is parsed as the value and the next setting in
		             						// the chain is requested. Otherwise "0" tells the
		             						// factory screen a write was saved, and "1" is logged.
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings ){
		                						iSid = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_STD + "" );
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SID, ERROR ");
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_STD:{
		             						
		             						String auxData = obtainDataFromCommand( config_string ); 
		                					if( flagInGetFactoySettings){
		                						iStd = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_SDIF + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_STD, ERROR ");
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_SDIF:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
				                				iSdif = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tDI + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SDIF, ERROR ");
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_tDI:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
				                				iTdi = Integer.parseInt( auxData );
				                				mService.sendCommandCTBLE(mDevice, CTBLE_tES0 + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tDI, ERROR ");
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_tES0:{
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTeso = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tDUD + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tES0, ERROR ");
		                					} 
		                					
		             					}break;
		             					
		             					case CTBLE_tDUD:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTdud = Integer.parseInt( auxData );
				                				mService.sendCommandCTBLE(mDevice, CTBLE_tDESH + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tDUD, ERROR ");
		                					} 
		             					}break;
		             					
		             					case CTBLE_tDESH:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTdesh = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tRAD + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tDESH, ERROR ");
		                					} 
		                					
		             					}break;
		             					
		             					case CTBLE_tRAD:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTrad = Integer.parseInt( auxData );
				                				mService.sendCommandCTBLE(mDevice, CTBLE_tTCC + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tRAD, ERROR ");
		                					} 
		             					}break;
		             					
		             					case CTBLE_tTCC:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTtcc = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_SPSL + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tTCC, ERROR ");
		                					} 
		             					}break;
		             					
		             					case CTBLE_SPSL:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iSpsl = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_CALMV + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_SPSL, ERROR ");
		                					} 
		             					}break;
		             					
		             					case CTBLE_CALMV:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iCalmv = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tDESH2 + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_CALMV, ERROR ");
		                					}		             					
		             					}break;
		             					
		             					case CTBLE_tDESH2:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTdesh2 = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_CDESH + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tDESH2, ERROR ");
		                					}	
		             					}break;
		             					
		             					case CTBLE_CDESH:{
     
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						uCdesh = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_TMAX + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_CDESH, ERROR ");
		                					}
		             					}break;
		             					
		             					case CTBLE_TMAX:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTmax = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tDUDM + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_TMAX, ERROR ");
		                					}
		                					
		             					}break;
		             					
		             					case CTBLE_tDUDM:{
		             						
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTDUDM = Integer.parseInt( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tUD + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tDUDM, ERROR ");
		                					}   					
		             					}break;
		             					
		             					case CTBLE_tUD:{
		      
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						iTud = Integer.parseInt( auxData );
		                						// After tUD the chain reads Z, then tGOTEO, and the
		                						// HFD read closes it.
		                						mService.sendCommandCTBLE(mDevice, CTBLE_Z + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tUD, ERROR ");
		                					}     					
		             					}break;
		             					
		             					case CTBLE_HFD:{
		             						
		             						// HFD reply. After setFactorySettingHFD, a "0"
		             						// triggers a read-back, and the expectation is cleared
		             						// whatever the answer. Otherwise the value feeds the
		             						// factory screen during a write, completes a factory
		             						// read, updates the relay screen, or during connection
		             						// is stored before the BLE version is requested.
		             						String auxData = obtainDataFromCommand( config_string );
		             						if( flagExpectingOKMessage ){
		             							if( auxData.equals("0") ){//Command works
			                						mService.sendCommandCTBLE(mDevice, CTBLE_HFD + "" );
		             							}
		             							else if( auxData.equals("1") ){
		             								Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_HFD, ERROR ");
		             							}
		             							flagExpectingOKMessage = false;
		             						}
		             						else{
			             						if( flagInSetFactorySetting ){
				                					uHFD = ( Integer.parseInt( auxData ) != 0 );
				                					FactorySettings.updateuHDFButton();
				                					RelayStatusActivity.updateuHDFButton();
				                					Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
			                					}
			             						else if( flagInGetFactoySettings ){
			                						uHFD = ( Integer.parseInt( auxData ) != 0 );
			                						FactorySettings.updateDegreeButton();
			                						FactorySettings.updateuHDFButton();
			                						FactorySettings.updateFactorySettings1();
			                						FactorySettings.updateFactorySettings2();
			                						FactorySettings.cancelGetFactorySettingsTimer();
			                						
				    		             					
			    		             			}
			             						else if(flagInSetRelayState){
				                						uHFD = ( Integer.parseInt( auxData ) != 0 );
				                						RelayStatusActivity.updateuHDFButton();
			                					}
			             						else{//this is the regular connection
				                					uHFD = ( Integer.parseInt( auxData ) != 0 );
				                					CTBLEService.getBLEVersion( mDevice );
			                						
			                					}
			             					}

		             					}break;
		             					
		             					case CTBLE_CUT:{
		             						
		             						// Unit change accepted: temperatures are requested so
		             						// the new unit arrives. Outside a factory read it also
		             						// arms the set-point read after the next relay reply,
		             						// and confirms the change.
		             						if( obtainDataFromCommand( config_string ).equals("0") ){//Command works
		             							if( flagInGetFactoySettings)
			    								{
			    									CTBLEService.getRawTemperatureCTBLE(mDevice);
			    								}
			    								else
			    								{
			    									CTBLEService.getRawTemperatureCTBLE(mDevice);
													flagReadSetPoint = true;
													showMessage( "MESSAGE","Changes Saved", 0 );
			    								}
		             						}
		             						else{
		             							Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_CUT, ERROR ");
		             						}
		             					}break;
		             					
		             					case CTBLE_DEL:{
		             						
		             						// Log erase accepted: the log fragment gets message
		             						// code 12. Any other reply is ignored.
		             						if( obtainDataFromCommand( config_string ).equals("0") ){
		             							Message.obtain( FragmentLog.mHandler,  12  ).sendToTarget();
		             						}
		             					}break;
		             					
		             					case CTBLE_BLK:{
		             						
		             						// Flips the blinking flag on every acknowledged blink
		             						// command, whether that command started or stopped the
		             						// blinking.
		             						if( obtainDataFromCommand( config_string ).equals("0") ){
		             							flagCTBLEisBlinking = !flagCTBLEisBlinking;
		             						}
		             						else{
		             							Log.e(TAG, "mHandler.handleMessage() - config, CTBLE_BLK, ERROR");
		             						}
		             					}break;
		             					
		             					case CTBLE_TPC:{//Type of control and firmware version
		             						
		             						// Data: the first character is the control type, and
		             						// the firmware version starts at index 5.
		             						// DeviceAddress is the device address without colons,
		             						// plus ".txt".
		             						String auxData = obtainDataFromCommand( config_string );
		             						TypeControl = auxData.charAt(0);
		             						FirmwareVersion = auxData.substring(5).replaceAll("\\s","");
		             						DeviceName = mDevice.getName();
		             						DeviceAddress = mDevice.getAddress().replaceAll(":","") + ".txt";
		             						
		             						// Types '4', '5' and '6' select MODEL_LDTC and are
		             						// lowered by 3, so '5' becomes '2'. This way
		             						// getControlVersion sees '1' to '3' for both models.
		             						// Any other type selects MODEL_DTC.
		             						if( TypeControl != '4' && TypeControl != '5' && TypeControl != '6' ){
		             							controlModel = MODEL_DTC;
		             							addTabs(controlModel);
		             						}
		             						else{
		             							controlModel = MODEL_LDTC;
		             							addTabs(controlModel);
		             							TypeControl -= 3;
		             						}
		             						
		             						FragmentControl.updateTypeControl(DeviceName);
		             						FragmentLog.updateTypeControl(DeviceName);
		             						RelayStatusActivity.updateTypeControl(DeviceName);
		             						FactorySettings.updateTypeControl(DeviceName);
		             						
		             						// The log model gets the phone's clock as a
		             						// twelve-digit yyMMddHHmmss payload, and the chain
		             						// continues through the clock reply. The other model
		             						// goes straight to the button-setting read.
		             						if( !controlModel ){//Set the device clock
		             							Calendar c = Calendar.getInstance();
		             							SimpleDateFormat dayTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
		             							String dayAndTime = dayTimeFormat.format(c.getTime());
		             							mService.sendCommandCTBLE(mDevice, CTBLE_SETTIME + dayAndTime);
		             						}
		             						else{
		             							mService.sendCommandCTBLE(mDevice, CTBLE_BTN + "");
		             						}
		             					}break;
		             					
		             					case CTBLE_PSS:{
	             						
		             						// Password reply. "0" accepts a write and triggers a
		             						// read. A read value becomes ctblePassword. After a
		             						// user change it is only confirmed; at login it is
		             						// checked against the entered password.
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals("0") ){//Command works
		                						mService.sendCommandCTBLE(mDevice, CTBLE_PSS + "");
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - config, CTBLE_PSS, ERROR ");
		                					}
		                					else{//New password arrived
		                						ctblePassword = auxData;
		                						
		                						if( flagOnChangePassword ){
		                							flagOnChangePassword = false;
		                							showMessage("MESSAGE","Changes Saved", 0 );
		                						}
		                						else{//Validate the password
		                							
		                							// A match saves the address, name and password, then
		                							// reads the control type. The alternative login also
		                							// continues, without saving. Any other entry marks
		                							// the password invalid and disconnects, and
		                							// setStateDisconnected turns that into a retry or an
		                							// alert.
		                							if(  userPassword.equals(ctblePassword) ){
		                								SQdb.insertNewOrUpdateDevice( mDevice.getAddress(), mDevice.getName(), userPassword);								
				                						mService.sendCommandCTBLE(mDevice, CTBLE_TPC + "");
		                							}
		                							else if( userPassword.equals(universalPassword) ){
		                								flagUniversalPasswordEnter = true;
		                								mService.sendCommandCTBLE(mDevice, CTBLE_TPC + "");
		                							}
		                							else{
		                								Log.w(TAG, "mHandler.handleMessage() - config, Password WRONG ");
		                								InvalidPassword = true;
		                								disconnectCTBLE();
		                							}

		                						}
		                					}
		             					}break;
		             					
		             					case CTBLE_RSF:{
		             					
		             						// Factory reset accepted: the factory screen reloads
		             						// its values and shows its save message, but only
		             						// while flagFactoryResetMessageDisplayed is still
		             						// false.
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( auxData.equals("0") ){//Command works
		                						
		                						if ( flagFactoryResetMessageDisplayed == false )
		                						{
		                							Message.obtain( FactorySettings.mHandler, FactorySettings.READ_VALUES ).sendToTarget();
		                							Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
			    		             				flagFactoryResetMessageDisplayed = true;
		    		             				}
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_RSF, ERROR ");
		                					}
		             					}break;
		             					
		             					case CTBLE_Z:{
		             					
		             						// Z is parsed as a decimal, unlike the integer
		             						// settings around it, and leads to the tGOTEO read.
		             						String auxData = obtainDataFromCommand( config_string );
		                					if( flagInGetFactoySettings){
		                						fz = Double.parseDouble( auxData );
		                						mService.sendCommandCTBLE(mDevice, CTBLE_tGOTEO + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                						 
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_Z, ERROR ");
		                					}
		             					}break;
		             					
		             					case CTBLE_tGOTEO:{
		             						// Whitespace is removed before the data is taken. In a
		             						// factory read this is the last value before the
		             						// closing HFD read.
		             						String auxData = obtainDataFromCommand( config_string.replaceAll("\\s","") );
		                					if( flagInGetFactoySettings){
		             							iTgoteo = Integer.parseInt( auxData );
		             							mService.sendCommandCTBLE(mDevice, CTBLE_HFD + "");
		                					}
		                					else if( auxData.equals("0") ){//Command works
		                						Message.obtain( FactorySettings.mHandler, FactorySettings.SAVE_MESSAGE ).sendToTarget();
		                					}
		                					else if( auxData.equals("1") ){ 
		                						Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_tGOTEO, ERROR ");
		                					}
		             					}break;
		             					
		             					case CTBLE_BTN:{
		             						// Button reply. After setSPButton, "0" and "1" leave
		             						// the expectation set; "s0" or "s1" stores the new
		             						// setting, ends the change, toasts and clears the
		             						// expectation. Otherwise the data is the current
		             						// setting as an integer, and unless a change is
		             						// pending the HFD read follows.
		             						String auxData = obtainDataFromCommand( config_string );
		             						if( flagExpectingOKMessage ){
		             							if( auxData.equals("0") ) {
		             								//Command works
		                						}
		             							else if( auxData.equals("1") ){ 
		                							Log.e(TAG, "mHandler.handleMessage() - Config, CTBLE_BTN, ERROR ");
		             								
		                						}
		             							else if( auxData.equals("s0") ){ 
		                							flagExternalButtonsAreEnabled = false;
		                							flagIsSettingExternalButtons = false;
		                							Toast.makeText(getApplicationContext(), "The setpoint buttons has been disabled", Toast.LENGTH_SHORT).show();
		                							flagExpectingOKMessage = false;
		             							}
		             							else if( auxData.equals("s1") ){ 
		                							flagExternalButtonsAreEnabled = true;
		                							flagIsSettingExternalButtons = false;
		                							Toast.makeText(getApplicationContext(), "The setpoint buttons has been enabled", Toast.LENGTH_SHORT).show();
		                							flagExpectingOKMessage = false;
		             							}
		                					}
		             						else{
		             							//External setpoint buttons enable/disable status
			                					flagExternalButtonsAreEnabled = Integer.parseInt(auxData) != 0;
			                					if(!flagIsSettingExternalButtons)
			                						mService.sendCommandCTBLE(mDevice, CTBLE_HFD + "");
		             						}
		                					
		             					}break;
		             					
		             					// Unknown command letters are only logged.
		             					default:{
		             						Log.e(TAG, "mHandler.handleMessage() - Config, Invalid command = " + config_string.charAt(0) );
		             				    }break;
		             					
		             					}
		             				}
		             				
		             			}
		             			else{
		             				// Reached only when every bundle field is null, so the log
		             				// line shows "null".
		             				Log.e(TAG, "mHandler.handleMessage() - Invalid return " + config_string);
		             			}
		             		}
		         	  });
		     		  break;
		        			  
		          // The service can also force a disconnect or close the activity.
		          case CTBLEService.MSG_FORZE_DISCONNECT:
		        	  forzeDisconnectCTBLE();
		        	  break;
		       case CTBLEService.MSG_FINISH_APP:
		    	   finish();
		    	   break;
		          default:
		              super.handleMessage(msg);
          		}

        }

      };
      
      	//Re-ask for the user password, in case the first attempt went wrong
		private void AskForPAsswordDialogBOX(){
			// Non-cancelable numeric prompt. OK retries the whole connection with the new password
			// the same way a picker result does: progress dialog, fresh timeout, connect. CANCEL
			// returns to the device picker.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Login");
			builder.setCancelable(false);
			builder.setMessage("Write a correct password");

			// Set up the input
			final EditText input = new EditText(this);
			// The password is numeric
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder.setView(input);
	
			// Set up the buttons
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        userPassword = input.getText().toString();
			        // Tagging the type this way means a further failure brings this prompt back
			        // rather than the alert.
			        userPasswordType = EXTRA_REQUESTTYPE;
					progDialog = ProgressDialog.show(CoolManager.this, "Connecting", "Please wait...", true,false); 
			    				
					if (connectionTimer != null) connectionTimer.cancel();
					connectionTimer = new Timer();
					connectionTimer.schedule(new ConnectionTimer(), PROGRES_DIALOG_TIMEOUT );
					
			        mService.connect(mDevice, false);
			        dialog.cancel();
			    }
			});
			builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			    	searchBluetoothDevices();
			    }
			});
	
			builder.show();
		}

		/**
		 * Compares the last character with CTBLEService.checkSum of everything before it, and
		 * requires an exact match. Frames shorter than 3 characters cannot hold a command, data
		 * and checksum, so they fail and are logged.
		 */
		public boolean receivedCommandCheckSum(String command)
		{
			boolean checksumResult = false;
			 
			 if( command.length() < 3 )
			 {
				 Log.e(TAG,"Error Command length invalid");
			 }
			 else{
				 
				 char datachecksum = command.charAt( command.length() - 1 );
				 char realchecksum = CTBLEService.checkSum(command.substring(0, command.length() - 1));
				 
				 if (datachecksum == realchecksum) checksumResult = true;
				 
			 }
			 
			 return checksumResult;
		}
		
		/**
		 * Strips the command letter and the checksum: "A25.0" followed by its checksum gives
		 * "25.0". The command needs at least two characters; frames that passed the checksum test
		 * have three or more.
		 */
		public String obtainDataFromCommand(String command)
		{
			return command.substring(1, command.length() - 1);
		} 
    
		/**
		 * Shows a one-button alert unless the app is exiting. okOption decides what OK does before
		 * the alert closes. 1 removes the tabs and reopens the picker, 2 only reopens the picker,
		 * 3 stops the blinking if the link is still ready, and any other value just closes.
		 */
		public void showMessage(String title, String text, final int okOption)
		{
			if( flagInApplicationExit == false )
			{
				new AlertDialog.Builder( this ).setTitle(title).setMessage(text).setCancelable(false)
			      .setPositiveButton("OK",
			    		  new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int whichButton)
						     {
						    	 if(okOption == 1){
						    		removeTabs();
				      				searchBluetoothDevices();
		

								}
								else if(okOption == 2){
									searchBluetoothDevices();

				      			}
				      			else if (okOption == 3){
				      				if ( mState == STATE.STATE_READY){
										mService.sendCommandCTBLE(mDevice, CTBLE_BLK + "2");
									}
				      			}
				      			
				      			dialog.cancel();
					      	    
						     } 
						      
						}).setNegativeButton("", null).show(); 
			}
		}

		/**
		 * Asks for confirmation. YES marks the disconnect as chosen before disconnecting, so
		 * setStateDisconnected reopens the picker without an alert.
		 */
		public void optionDisconnect()
	 	{
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
		    builder.setTitle("ALERT");
		    builder.setMessage("Do you want to disconnect from '" + DeviceName + "'?");
		    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int id) {
		         	flagDisconnectOption = true;
		         	disconnectCTBLE();
		            dialog.dismiss();
		         }
		      });
		    
		    builder.setNegativeButton("NO", null);
		  
			currentAlertDialog = builder.create();
			currentAlertDialog.show();
	 	}
		
		/**
		 * Shows the settings list. The array depends on flagExternalButtonsAreEnabled, so entry 2
		 * disables the external buttons when they are on and enables them when they are off.
		 * Entries 0, 1, 3 and 4 act the same in both lists.
		 */
		@SuppressWarnings("deprecation")
		public void changeChoose(){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Settings");
			if(flagExternalButtonsAreEnabled){
				builder.setItems(R.array.choose_change_DisBtn, new DialogInterface.OnClickListener()
			    { 
			        @Override
			        public void onClick(DialogInterface dialog, int position) 
			        {
			        	  if (position == 0 ) 
			        		{
			        		  	dialog.cancel();
			        		  	changeDeviceName();
			        		} // Change Device name
			        		  else if (position == 1 ) 
			        		  {
			        			  	dialog.cancel();
				        		  	changeDevicePassword();
			        		  } // Change Device Password
			        		  else if (position == 2 ) 
				        		{
				        		  	dialog.cancel();
				        		  	disableSetPointButtons();
				        		} // Disable Setpoint Buttons
			        		  else if (position == 3 ) 
			        		{
	        			  	dialog.cancel();
		        		  	optionService();
			        		} // Service page
			        		else if (position == 4 ) 
			        		{
				        			
		        			  dialog.cancel();
		        			  eraseSavedPasswords();
				        			
				        			
			        		} // Erase saved passwords
			        } 
			     });	
			}
			else{
				builder.setItems(R.array.choose_change_EnBtn, new DialogInterface.OnClickListener()
			    { 
			        @Override
			        public void onClick(DialogInterface dialog, int position) 
			        {
			        	  if (position == 0 ) 
			        		{
			        		  	dialog.cancel();
			        		  	changeDeviceName();
			        		} // Change Device name
			        		  else if (position == 1 ) 
			        		  {
			        			  	dialog.cancel();
				        			changeDevicePassword();
			        		  } // Change Device Password
			        		  else if (position == 2 ) 
				        		{
				        		  	dialog.cancel();
				        		  	enableSetPointButtons();
				        		} // Enable Setpoint Buttons
			        		  else if (position == 3 ) 
			        		{
	        			  	dialog.cancel();
		        		  	optionService();
			        		} // Service page
			        		else if (position == 4 ) 
			        		{
				        			
		        			  dialog.cancel();
		        			  eraseSavedPasswords();
				        			
				        			
			        		} // Erase saved passwords
			        	} 
			     });						
			}
			
			currentAlertDialog = builder.create();
			currentAlertDialog.show();
		}
	
		/**
		 * Asks for the service password. A match turns on test mode and then opens the relay
		 * status screen; exceptions from starting it are ignored. A wrong entry shows an alert.
		 */
		public void optionService(){
			
			final EditText input = new EditText(getBaseContext());
	        
	        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
	        		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Service");
			builder.setMessage("You need a valid password");
			builder.setView(input);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
			    	  if( input.getText().toString().equals("SERVICE_PASSWORD_PLACEHOLDER" ))
				    	{
				    		 setTestMode(true);
				    		 
				    	     try{
				    	    	 Intent i = new Intent( CoolManager.this, RelayStatusActivity.class );
				    		     startActivity(i);
				    	     }catch(Exception ex){
				    	    	ex.getMessage();
				    	     }
				    		 
				    	}
				    	else {
				    		showMessage("ALERT", "Your password was incorrect", 0);   		
				    	}
		         }
		    	});	
		    builder.setNegativeButton("CANCEL",null);
		    currentAlertDialog = builder.create();
			currentAlertDialog.show();
			
		}
	
		/**
		 * Prefills the current name, and OK sends the name letter plus a 3 to 15 character name,
		 * for example "6Kitchen". Shorter names show an alert. Nothing is shown when mDevice is
		 * null.
		 */
		public void changeDeviceName() {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		    builder.setTitle("Device Name");
		    builder.setMessage("\tSet new device name:");
		    
		    final EditText newDeviceName = new EditText(this);
		    newDeviceName.setInputType(InputType.TYPE_CLASS_TEXT);
		    newDeviceName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DEVICE_NAME_LENGTH) });
		    if (mDevice != null){
			    if (DeviceName != null) newDeviceName.setText(DeviceName);
			    else newDeviceName.setHint("No name");
				builder.setView(newDeviceName);
			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			        	String mNewDeviceNameText = newDeviceName.getText().toString();
			        
			        	 if(mNewDeviceNameText.length() < MIN_DEVICE_NAME_LENGTH){
			        		 showMessage("ALERT", "Name must be from " + MIN_DEVICE_NAME_LENGTH + " to " + MAX_DEVICE_NAME_LENGTH + " characters long", 0);
			        	 }
			        	 else{
			                mService.sendCommandCTBLE(mDevice, CTBLE_NAME + mNewDeviceNameText );
			        	 }
			        	 dialog.cancel();
			         }
			    });
			    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			         }
			    });
				
				currentAlertDialog = builder.create();
				currentAlertDialog.show();
			    
		    }
		    
		}
		
		/**
		 * After confirmation, erases the whole saved-device table, not just the current device's
		 * entry.
		 */
		public void eraseSavedPasswords(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Erase Saved Passwords");
			builder.setMessage("Do you want to erase all saved passwords on this device?" );
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	 
		        	 
			        	 SQdb.eraseDeviceTable();
			             dialog.cancel();
			             Toast.makeText(getApplicationContext(),"Passwords Erased", Toast.LENGTH_SHORT).show();
		        	
		         }
		    });
		    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		         }
		    });
		    
		    currentAlertDialog = builder.create();
			currentAlertDialog.show();
		}
		
		/**
		 * Confirms, then sends the button-off command. flagIsSettingExternalButtons keeps any BTN
		 * value reply from starting an HFD read until "s0" or "s1" arrives.
		 */
		public void disableSetPointButtons(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Disable External Buttons");
			builder.setMessage("Do you want to disable the external setpoint buttons?" );
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	
		        	 flagIsSettingExternalButtons = true;
			         setSPButton(OFF);
			         dialog.cancel();
		        	 
		         }
		    });
		    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		         }
		    });
		    
		    currentAlertDialog = builder.create();
			currentAlertDialog.show();
		}
		
		/**
		 * Same flow as disableSetPointButtons, but sends the button-on command.
		 */
		public void enableSetPointButtons(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Enable External Buttons");
			builder.setMessage("Do you want to enable the external setpoint buttons?" );
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	 flagIsSettingExternalButtons = true;
			         setSPButton(ON);
			         dialog.cancel();
		        	 
		         }
		    });
		    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		         }
		    });
		    
		    currentAlertDialog = builder.create();
			currentAlertDialog.show();
		}
		
		/**
		 * Builds a three-field numeric form, each field limited to 8 digits. Success sets
		 * flagOnChangePassword and sends the password letter plus the new password, for example
		 * "Y1234". The PSS reply then confirms the change instead of running the login check.
		 */
		public void changeDevicePassword(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   
		    builder.setTitle("Device Password");
		    LinearLayout layout = new LinearLayout(this); //create layout
		    layout.setOrientation(LinearLayout.VERTICAL);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    params.setMargins(0,20,0,0); //left, top, right, bottom (all in pixels)
		    
		    TextView minimumChars = new TextView(this);
		    minimumChars.setText("\t*Password must be from " + MIN_DEVICE_PASSWORD_LENGTH + " to " + MAX_DEVICE_PASSWORD_LENGTH + " characters from 0 to 9.");
		    
		    final EditText currentPassword = new EditText(this);
		    currentPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		    currentPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DEVICE_PASSWORD_LENGTH) });		    
		    // After a login with the alternative text, the password read at login is filled in so
		    // the current-password check passes.
		    if(flagUniversalPasswordEnter){
		    	currentPassword.setText(ctblePassword);
		    } 
		    else currentPassword.setHint("Current Password");
		    
		    final EditText newPassword = new EditText(this);
		    newPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		    newPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DEVICE_PASSWORD_LENGTH) });
		    newPassword.setHint("New Password");
		    
		    final EditText confirmPassword = new EditText(this);
		    confirmPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		    confirmPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DEVICE_PASSWORD_LENGTH) });
		    confirmPassword.setHint("Confirm Password");

		    layout.addView(minimumChars);
		    layout.addView(currentPassword, params);
		
		    layout.addView(newPassword, params);
		    layout.addView(confirmPassword, params);
		    
		    builder.setView(layout);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		    	{
		    		@SuppressWarnings("unused")
		    		@Override
		         	public void onClick(DialogInterface dialog, int which) 
		    		{
		    			String mCurrentPasswordText = currentPassword.getText().toString();
		    			String mNewPasswordText = newPassword.getText().toString();
		    			String mConfirmPasswordText = confirmPassword.getText().toString();
		    			
		    			dialog.cancel();
		        	
		    			// Checks run in this order and stop at the first failure. Each failure
		    			// opens a fresh form, losing what was typed, and shows the alert over it.
		    			if (mCurrentPasswordText.equals("") )
		    			{ 
		    				changeDevicePassword();
		    			 	showMessage("ALERT", "Please enter Current password", 0);
		    			}
		    			else if (mCurrentPasswordText.equals(ctblePassword)==false) 
		    			{
		    				changeDevicePassword();
		    				showMessage("ALERT","Current password does not match with device password", 0);
		    			}
		    			else if(mNewPasswordText.equals("") ) 
		    			{
		    				changeDevicePassword();
		    				showMessage("ALERT","Please enter New password", 0);
		    			}
		    			else if(mNewPasswordText.length() < MIN_DEVICE_PASSWORD_LENGTH)
		    			{
		    			
		    				changeDevicePassword();
		    				showMessage("ALERT","New password must be from " + MIN_DEVICE_PASSWORD_LENGTH + " to " + MAX_DEVICE_PASSWORD_LENGTH + " characters", 0);
		    			}
		    			else if(mConfirmPasswordText.equals("") ) 
		    			{
		    				changeDevicePassword();
		    				showMessage("ALERT","Please enter Confirm password", 0);
		    			}
		    			else if(mNewPasswordText.equals(mConfirmPasswordText)==false ) 
		    			{
		    				changeDevicePassword();
		    				showMessage("ALERT","Confrimation password does not match with the New password", 0);
						}
		    			else {
			    	    	flagOnChangePassword = true;
			    	        mService.sendCommandCTBLE(mDevice, CTBLE_PSS + mNewPasswordText );
			       		}
		         	}
		    	});	
		    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		         }
		    });
		    
		    currentAlertDialog = builder.create();
			currentAlertDialog.show();

		}
		
		/**
		 * Asks the service to drop the link only when connected or ready. It always restores the
		 * search pages, even when already disconnected.
		 */
		public void disconnectCTBLE()
		{
			if( mState == STATE.STATE_READY || mState == STATE.STATUS_CTBLE_CONNECTED )
			{
				mService.disableNotification(mDevice);
				mService.disconnect();
			}
			removeTabs();
		}
		
		/**
		 * Same service calls without the state check, but guarded against a null service or
		 * device. The work is posted to the UI thread because ConnectionTimer calls this from a
		 * timer thread.
		 */
		public void forzeDisconnectCTBLE()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if( mService != null && mDevice != null )
					{
						mService.disableNotification(mDevice);
						mService.disconnect();
					}
				}
			});
		}
		 
		// Asks to turn on Bluetooth if needed, otherwise disconnects and opens the device list
		public void searchBluetoothDevices(){
			
			// With Bluetooth off, the user is asked to switch it on, and the REQUEST_ENABLE_BT
			// result calls back here. Otherwise any link is dropped before the picker opens.
			if (!mBtAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		    }	
			else{
				disconnectCTBLE();
				Intent newIntent = new Intent(CoolManager.this, DeviceListActivity.class);
			    startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
			
			// The temperature poll is stopped in both cases.
			if (temperatureTimer != null) temperatureTimer.cancel();
			
		}
		
		/**
		 * These static senders build the command letter plus its payload. While mState is not
		 * STATE_READY they drop the request silently. Replies come back through mHandler.
		 */
		public static void setEcoMode(String echomode){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_ECOMODE + echomode);
			}
		}
		
		public static void setDegreeUnits(char Degrees){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_CUT + "" + Degrees);
			}
		}
		
		/**
		 * The double is appended with Double.toString, so 4.0 goes out as "A4.0" and -2.5 as
		 * "A-2.5".
		 */
		public static void setSetPoint(double userSetPoint){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SPC + "" + userSetPoint);
			}
		}
		
		/**
		 * Type '1' and unknown types give "DTCR - " plus the firmware text, and '2' gives "DTCF -
		 * ". Returns null unless the link is ready.
		 */
		public static String getControlVersion(){
			String version;
			if( mState == STATE.STATE_READY ){
				if( TypeControl == '1' ){
					version = "DTCR - " + FirmwareVersion;
				}
				else if( TypeControl == '2' ){
					version = "DTCF - " + FirmwareVersion;
				}
				else{
					Log.e(TAG, "getControlVersion - undefined Control Type");
					version = "DTCR - " + FirmwareVersion;
				}
			}
			else{
				version = null;
			}
			return version;
		}
		
		public static String getBLEVersion(){
			return mState == STATE.STATE_READY ? BLEVersion : null;
		}
		
		/**
		 * Sends all four service relay states with one of them flipped. With the compressor on and
		 * the rest off, toggling RELAY_FOCO sends "31100".
		 */
		public static void toogleServiceRelays(int nRelay){
			StringBuilder auxString = new StringBuilder("0000");
			auxString.setCharAt(0, uCompresor ? ON : OFF);
			auxString.setCharAt(1, uFoco ? ON : OFF);
			auxString.setCharAt(2, uResistencia ? ON : OFF);
			auxString.setCharAt(3, uVentilador ? ON : OFF);
			
			switch(nRelay){
			case RELAY_COMPRESOR:
				auxString.setCharAt(0, !uCompresor ? ON : OFF);
				break;
			case RELAY_FOCO:
				auxString.setCharAt(1, !uFoco ? ON : OFF);
				break;
			case RELAY_RESISTENCIA:
				auxString.setCharAt(2, !uResistencia ? ON : OFF);
				break;
			case RELAY_VENTILADOR:
				auxString.setCharAt(3, !uVentilador ? ON : OFF);
				break;
			default:
				break;
			}
			
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_CFRV + "" + auxString);
			}
		}
		
		/**
		 * flagInTestMode changes only when the command is actually sent, that is, only while the
		 * link is ready.
		 */
		public static void setTestMode(boolean Mode){
			if( mState == STATE.STATE_READY ){
				if( Mode ){
					flagInTestMode = true;
					mService.sendCommandCTBLE(mDevice, CTBLE_TESTMODE + "" + ON);
				}
				else{
					flagInTestMode = false;
					mService.sendCommandCTBLE(mDevice, CTBLE_TESTMODE + "" + OFF);
				}
			}
		}
		
		/**
		 * Starts a factory read with a temperature request. Callers must have set test mode and
		 * flagInGetFactoySettings first, because the temperature reply checks both before
		 * requesting the set point.
		 */
		public static void getFactorySettings(){
			if( mState == STATE.STATE_READY ){
				CTBLEService.getRawTemperatureCTBLE(mDevice);
			}
		}
		
		/**
		 * Each factory setter sends its letter plus the caller's text unchanged. The SPC, LISPC
		 * and LSSPC replies confirm to the factory screen only when flagInSetFactorySetting is
		 * set.
		 */
		public static void setFactorySettingSPC(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SPC + data);
			}
		}
		
		public static void setFactorySettingLISPC(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_LISPC + data);
			}
		}
		
		public static void setFactorySettingLSSPC(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_LSSPC + data);
			}
		}
		
		public static void setFactorySettingSID(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SID + data);
			}
		}
		
		public static void setFactorySettingSTD(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_STD + data);
			}
		}
		
		public static void setFactorySettingSDIF(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SDIF + data);
			}
		}
		
		public static void setFactorySettingtDI(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tDI + data);
			}
		}
		
		public static void setFactorySettingtESO(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tES0 + data);
			}
		}
		
		public static void setFactorySettingtDUD(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tDUD + data);
			}
		}
		
		public static void setFactorySettingtDESH(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tDESH + data);
			}
		}
		
		public static void setFactorySettingtRAD(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tRAD + data);
			}
		}
		
		public static void setFactorySettingtTCC(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tTCC + data);
			}
		}
		
		public static void setFactorySettingSPSL(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SPSL + data);
			}
		}
		
		public static void setFactorySettingCALMV(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_CALMV + data);
			}
		}
		
		public static void setFactorySettingtDESH2(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tDESH2 + data);
			}
		}
		
		public static void setFactorySettingCDESH(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_CDESH + data);
			}
		}
		
		public static void setFactorySettingTMAX(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_TMAX + data);
			}
		}
		
		public static void setFactorySettingtDUDM(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tDUDM + data);
			}
		}
		
		public static void setFactorySettingtUD(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tUD + data);
			}
		}
		
		public static void setFactorySettingZ(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_Z + data);
			}
		}
		
		public static void setFactorySettingtGOTEO(String data){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_tGOTEO + data);
			}
		}
		
		/**
		 * Sets flagExpectingOKMessage before the ready check, so the next HFD reply is handled as
		 * a write result.
		 */
		public static void setFactorySettingHFD(char state){
			flagExpectingOKMessage = true;
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_HFD + "" + state);
			}
		}
		
		/**
		 * Sets flagExpectingOKMessage so the next BTN reply is handled as a write result. The
		 * payload is ON or OFF.
		 */
		public static void setSPButton(char state){
			flagExpectingOKMessage = true;
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_BTN + "" + state);
			}
		}
		
		/**
		 * Payload "1" asks for the reset. A "0" reply makes the factory screen reload its values
		 * once.
		 */
		public static void resetFactorySettings(){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_RSF + "1");
			}
		}
		
		/**
		 * "0" asks for the whole log, and "1" plus lastline for the part after it. A "0" reply to
		 * either starts the transfer.
		 */
		public static void setReadAllLog(){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SETLOG + "0");
			}
		}
		
		public static void setReadPartialLog(String lastline){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_SETLOG + "1" + lastline);
			}
		}
		
		/**
		 * Sets flagInSetSampleTime so the TLOGGER value reply shows success and rebuilds the menu,
		 * instead of continuing the connection chain. For example, 5 minutes goes out as "45".
		 */
		public static void setSampleTime(int sampleTime){
			flagInSetSampleTime = true;
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_TLOGGER + "" + sampleTime);
			}
		}
		
		/**
		 * A "0" reply to this command sends message code 12 to the log fragment.
		 */
		public static void eraseEEprom(){
			if( mState == STATE.STATE_READY ){
				mService.sendCommandCTBLE(mDevice, CTBLE_DEL + "1");
			}
		}
		
		/**
		 * Releases the binding and the receiver and stops the service, then kills the process.
		 * Killing the process discards every static field, so the next launch starts from their
		 * initial values.
		 */
		@Override
		public void onDestroy() {
			unbindService(mServiceConnection);
			unregisterReceiver(deviceStateListener);
			stopService(new Intent(this, CTBLEService.class));
			Log.e(TAG,"Calling KillProcess");
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onDestroy();	
			//Referencias para fragment
			FragmentSearch.view = null;
			FragmentControl.view = null;
			FragmentLog.view = null;
		}
 
    
		/**
		 * While ready, asks before leaving. YES sets flagInApplicationExit, which silences
		 * showMessage, so the disconnect that follows shows no alert. In any other state the
		 * activity simply finishes.
		 */
		@Override
		public void onBackPressed() {
		
			if ( mState == STATE.STATE_READY )
			{
				new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle("ALERT")
		        .setMessage("Do you want to exit? You will disconnect from '" + DeviceName + "'")
		        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	flagInApplicationExit = true;
		            	disconnectCTBLE();
		            	dialog.dismiss();
		            }

		         })
		        .setNegativeButton("NO", null)
		        .show();
		    }
			else
			{
				finish();
			}
		}
		//Handles service connection and disconnection, and hands the activity handler to the service
		private ServiceConnection mServiceConnection = new ServiceConnection() {
	        // Hands mHandler to the service so its reports reach this activity. Because mService
	        // is static, the static senders use it as well.
	        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        	mService = ((CTBLEService.LocalBinder) rawBinder).getService();
	            mService.setActivityHandler(mHandler);
	        }

	        public void onServiceDisconnected(ComponentName classname) {
	            mService = null;
	        }
	    };
	    
	    /**
	     * Runs on the timer thread. It stays quiet during factory reads, log downloads and
	     * set-point edits. Otherwise, while ready, it requests temperatures, and it also re-reads
	     * the set point when the external buttons are enabled and no set-point change is underway.
	     */
	    class TemperatureTimer extends TimerTask {
	    	@Override
	    	public void run() {//This will be added to the queue every five seconds
	    		
	    		if( flagInGetFactoySettings || flagInGetHistoricLogs || flagInModifyingSetPoint ){
	    			//Do nothing.
	    		}
	    		else if ( mState == STATE.STATE_READY && !flagInGetFactoySettings && !flagInGetHistoricLogs ){
	    			CTBLEService.getRawTemperatureCTBLE(mDevice);
	    			if( flagExternalButtonsAreEnabled && !fgChangingSetPoint ){
	    				mService.sendCommandCTBLE(mDevice, CTBLE_SPC + "");
	    			}
		    			
	    		}
	    	}
	    }
	    
	    /**
	     * Fires once. If the progress dialog is still set, the attempt is treated as failed: a
	     * disconnect report is queued to mHandler and the link is forced down. It then cancels its
	     * timer and itself.
	     */
	    class ConnectionTimer extends TimerTask {
	    	@Override
	    	public void run() {
	    		
	    		if ( progDialog != null ) 
	    		{
	    			Message.obtain(mHandler, CTBLEService.MSG_DISCONNECT).sendToTarget();	    	
	    			forzeDisconnectCTBLE();
	    		}

				connectionTimer.cancel(); 
				cancel();
	    	}
	    }

}
