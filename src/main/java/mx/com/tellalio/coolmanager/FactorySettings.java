/*
 * Lets a user read, step and write a controller's factory-setting parameters through CoolManager's
 * static calls and flags. onCreate binds views, wires the minus, plus and set buttons, picks
 * limits from CoolManager.uCF and posts READ_VALUES to its own handler, which requests every value
 * while a progress dialog and a ten-second timer run. Outside code pushes reported values back
 * through the static update methods and ends the wait with cancelGetFactorySettingsTimer. Plus and
 * minus only edit the text on screen within the current limits, and a set button sends that text
 * to CoolManager. Views, limits and the handler are static, so they hold the latest instance's
 * objects.
 */
package mx.com.tellalio.coolmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mx.com.tellalio.coolmanager.popup.HelpActivity;

/**
 * Most state here is static so that CoolManager and other code can reach this screen through
 * static methods without holding the instance. onCreate fills the static fields and onDestroy
 * clears the handler and restores the CoolManager flags.
 */
public class FactorySettings extends Activity {

    //Variables
    final static String TAG = "FragmentFactorySettings1";
    /**
     * Handled by mHandler: it lowers CoolManager.flagInSetFactorySetting, which each set button
     * raises, and then shows a "Changes Saved" dialog.
     */
    public final static int SAVE_MESSAGE = 1;
    /**
     * This is the message code posted to FactorySettings.mHandler by the read-values
     * button.
     */
    public final static int READ_VALUES = 2;
    /**
     * Delay in milliseconds passed to Timer.schedule, so the wait for values gives up after 10
     * seconds.
     */
    private final static int PROGRES_DIALOG_TIMEOUT = 10000;
    /**
     * Shared by the instance method that opens it, the static cancel method and the timer task. A
     * non-null value means a read is still waiting for its answer, and every path that closes the
     * dialog sets it back to null.
     */
    private static ProgressDialog progDialog = null;
    /**
     * A new Timer is made on each initGetFactorySettingsTimer call and replaces the earlier one in
     * this field. The field is never set back to null, so cancelGetFactorySettingsTimer may cancel
     * the same Timer again, which has no further effect.
     */
    static Timer getSettingsTimer;

    static int limitSPC;
    //Getting limit values
    static int limitMaxLISPC;
    /**
     * Each max and min pair bounds the plus and minus buttons of the field with the same suffix.
     * limitCentigrades or limitFahrenheit sets every pair at once. As static ints they start at 0
     * until one of those runs.
     */
    static int limitMinLISPC;
    static int limitMaxLSSPC;
    static int limitMinLSSPC;
    static int limitMaxSID;
    static int limitMinSID;
    static int limitMaxSTD;
    static int limitMinSTD;
    static int limitMaxSDIF;
    static int limitMinSDIF;
    static int limitMaxtDI;
    static int limitMintDI;
    static int limitMaxtESO;
    static int limitMintESO;
    static int limitMaxtDUD;
    static int limitMintDUD;
    static int limitMaxtDESH;
    static int limitMintDESH;
    static int limitMaxtRAD;
    static int limitMintRAD;
    static int limitMaxtTCC;
    static int limitMintTCC;
    static int limitMaxSPSL;
    static int limitMinSPSL;
    static int limitMaxCALMV;
    static int limitMinCALMV;
    static int limitMaxtDESH2;
    static int limitMintDESH2;
    static int limitMaxcDESH;
    static int limitMincDESH;
    static int limitMaxTMAX;
    static int limitMinTMAX;
    static int limitMaxtDUDM;
    static int limitMintDUDM;
    static int limitMaxtUD;
    static int limitMintUD;
    static int limitMaxZ;
    static int limitMinZ;
    static int limitMaxtGOTEO;
    static int limitMintGOTEO;
    ///////////////////

    //Setting degree symbol to factory settings menu.
    public static String FAHRENHEIT_SYMBOL;

    /**
     * Both symbols get their text from string resources in onCreate, with a leading space so they
     * can follow a number directly. Until an instance is created they are null.
     */
    public static String CENTIGRADE_SYMBOL;

    //Step value to decide how much will value increase or decrease in centigrades
    final private static double LIMIT_STEP = 0.5;

    /**
     * Created in onCreate on the main thread and set to null in onDestroy. The read-values button
     * and onCreate post READ_VALUES through it.
     */
    public static Handler mHandler;

    //Editable textviews
    static TextView viewtESO;
    /**
     * findEditTextViews fills these fields. The static updateFactorySettings methods write to them
     * with no null check, so those methods must only run after an instance's onCreate has found
     * the views.
     */
    static TextView viewtDESH2;
    static TextView viewSDIF;
    static TextView viewSPSL;
    static TextView viewTMAX;
    static TextView viewSID;
    static TextView viewSTD;
    static TextView viewtTCC;
    static TextView viewSPC;
    static TextView viewtDI;
    static TextView viewCALMV;
    static TextView viewZ;
    static TextView viewtDUD;
    static TextView viewLISPC;
    static TextView viewtGOTEO;
    static TextView viewtRAD;
    static TextView viewtDESH;
    static TextView viewLSSPC;
    static TextView viewtUD;
    static TextView viewcDESH;
    static TextView viewtDUDM;

    //Buttons that will decide what degree unit will be showed
    static Button btnUnitC;
    /**
     * updateDegreeButton changes the background and clickability of the C and F buttons to match
     * the unit that was reported.
     */
    static Button btnUnitF;

    //Buttons that will decide if hours of frozen will be showed
    static Button btnHfdOn;
    /**
     * updateuHDFButton changes these two buttons in the same way, based on CoolManager.uHFD.
     */
    static Button btnHfdOff;

    //Text views
    static TextView viewdisplayCamera;
    /**
     * The temperature update methods check these for null first, so readings that arrive before
     * any instance exists are ignored.
     */
    static TextView viewdisplayEvaporator;
    /**
     * updateTypeControl writes the controller label here and does nothing while the field is null.
     */
    static TextView viewControlerName;

    /**
     * The order of steps matters. Views must be found before anything writes to them or wires
     * them. Limits must be loaded before the first plus or minus press. mHandler must exist before
     * READ_VALUES is posted to it, or the message would have no target.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_settings);

        // The leading space separates the symbol from the number it follows.
        FAHRENHEIT_SYMBOL = " " + getResources().getString(R.string.fahreinheit_symbol);
        CENTIGRADE_SYMBOL = " " + getResources().getString(R.string.centigrade_symbol);

        //Find controlview
        findControlViews();
        // This has to come after findControlViews, because updateTypeControl skips its work while
        // viewControlerName is still null.
        updateTypeControl(CoolManager.DeviceName);

        //Find editText views
        findEditTextViews();

        //These are all de buttons for minus button in fragment factory settings
        minusButtonsMethods();

        //These are all de buttons for plus button in fragment factory settings
        plusButtonsMethods();

        //These buttons allow to set values in configuration of control device
        setButtonsMethods();

        //These buttons acquire factory settings or reset config
        extraButtonsMethods();

        //These buttons will turn hours of frozen on or off and change the temperature unit
        buttonMethods();




        // The limits start with the unit the controller last reported. Later unit reports reload
        // them through updateDegreeButton.
        if (CoolManager.uCF) {
            limitFahrenheit();

        } else {
            limitCentigrades();
        }

        //Button for opening info
        findViewById(R.id.btnViewHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(FactorySettings.this, HelpActivity.class);
                startActivity(i);
            }
        });

        // Cleared while this screen is open, as FactorySettingsActivity does; onDestroy sets it back.
        CoolManager.flagRelayStatusActivity = false;
        // A Handler built with no arguments binds to the looper of the thread that creates it.
        // Here that is the main thread, so handleMessage can show dialogs and touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // SAVE_MESSAGE closes a write and READ_VALUES starts a full read. Any other code
                // is ignored.
                if (msg.what == SAVE_MESSAGE) {
                    CoolManager.flagInSetFactorySetting = false;
                    showMessage("MESSAGE", "Changes Saved");
                } else if (msg.what == READ_VALUES) {
                    acquireAllFactorySettings();
                }
            }
        };
        // The fields are filled with the control's values before + and - can be used.
        Message.obtain(mHandler, READ_VALUES).sendToTarget();
    }

    /**
     * This teardown reverses the flags and objects that onCreate and the buttons set up, so other
     * screens do not see a read or write still marked as running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the CoolManager flags as FactorySettingsActivity.onDestroy does and hands back to
        // the service page.
        cancelGetFactorySettingsTimer();
        CoolManager.flagRelayStatusActivity = true;
        CoolManager.flagInSetFactorySetting = false;
        mHandler = null;
        // What code 3 does is up to RelayStatusActivity's handler. The null check skips the post
        // when that handler is not set.
        if (RelayStatusActivity.mHandler != null) {
            Message.obtain(RelayStatusActivity.mHandler, 3).sendToTarget();
        }
    }

    //Step 1- Find all control views of factory settings
    public void findControlViews() {
        //Buttons that will send command to change hours of frozen in control
        btnHfdOn = (Button) findViewById(R.id.btn_hfd_on);
        btnHfdOff = (Button) findViewById(R.id.btn_hfd_off);

        // Buttons that will send command to change type of temperature unit
        btnUnitC = (Button) findViewById(R.id.btn_unit_c);
        btnUnitF = (Button) findViewById(R.id.btn_unit_f);

        //This is the textview that will display temperature of camera on factory settings menu
        viewdisplayCamera = (TextView) findViewById(R.id.viewTemperature);

        //This is the textview that will display temperature of evaporator on factory settings menu
        viewdisplayEvaporator = (TextView) findViewById(R.id.viewTemperature2);

        //This text view will show the device which is using app
        viewControlerName = (TextView) findViewById(R.id.textView2);
    }

    //Step 2 - Find all editText ViewS
    public void findEditTextViews() {
        // Each TextView found here belongs to one parameter. The plus, minus and set listeners
        // read its text and the update methods write to it.
        viewSPC = (TextView) findViewById(R.id.edit_SPC);
        viewtESO = (TextView) findViewById(R.id.edit_tESO);
        viewtDESH2 = (TextView) findViewById(R.id.edit_tDESH2);
        viewLISPC = (TextView) findViewById(R.id.edit_LISPC);
        viewtDUD = (TextView) findViewById(R.id.edit_tDUD);
        viewcDESH = (TextView) findViewById(R.id.edit_cDESH);
        viewLSSPC = (TextView) findViewById(R.id.edit_LSSPC);
        viewtDESH = (TextView) findViewById(R.id.edit_tDESH);
        viewTMAX = (TextView) findViewById(R.id.edit_TMAX);
        viewSID = (TextView) findViewById(R.id.edit_SID);
        viewtRAD = (TextView) findViewById(R.id.edit_tRAD);
        viewtDUDM = (TextView) findViewById(R.id.edit_tDUDM);
        viewSTD = (TextView) findViewById(R.id.edit_STD);
        viewtTCC = (TextView) findViewById(R.id.edit_tTCC);
        viewtUD = (TextView) findViewById(R.id.edit_tUD);
        viewSDIF = (TextView) findViewById(R.id.edit_SDIF);
        viewSPSL = (TextView) findViewById(R.id.edit_SPSL);
        viewtDI = (TextView) findViewById(R.id.edit_tDI);
        viewCALMV = (TextView) findViewById(R.id.edit_CALMV);
        viewZ = (TextView) findViewById(R.id.edit_Z);
        viewtGOTEO = (TextView) findViewById(R.id.edit_tGOTEO);
    }


    /**
     * Wires the two hours-of-frozen buttons and the two unit buttons. None of these listeners
     * changes the look of the buttons. That waits for the controller's report through
     * updateuHDFButton or updateDegreeButton.
     */
    public void buttonMethods() {
        findViewById(R.id.btn_hfd_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is raised before the command is sent. The SAVE_MESSAGE handler or
                // onDestroy lowers it again.
                CoolManager.flagInSetFactorySetting = true;
                // ON turns the setting on and OFF turns it off. The button look is changed only
                // later, by updateuHDFButton.
                CoolManager.setFactorySettingHFD(CoolManager.ON);
            }
        });

        findViewById(R.id.btn_hfd_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                // OFF mirrors the ON button and raises the same flag.
                CoolManager.setFactorySettingHFD(CoolManager.OFF);
            }
        });

        // The unit change asks for confirmation first, because a unit switch changes how every
        // temperature field is shown and stepped.
        findViewById(R.id.btn_unit_c).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FactorySettings.this);
                // setCancelable(false) stops the back key from closing the dialog, so the user
                // must choose NO or YES.
                builder.setTitle("CAUTION")
                        .setMessage("Are you sure you want to change TEMPERATURE UNIT?")
                        .setCancelable(false)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress dialog and the timeout start before the command is
                                // sent, so an answer that comes back fast is still caught by
                                // cancelGetFactorySettingsTimer.
                                initGetFactorySettingsTimer();
                                // The C button sends CELSIUS and the F button sends FAHRENHETIS.
                                // The on-screen limits are not switched here; updateDegreeButton
                                // does that once the new unit is reported.
                                CoolManager.setDegreeUnits(CoolManager.CELSIUS);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Same confirmation flow as the C button, ending with a FAHRENHETIS command.
        findViewById(R.id.btn_unit_f).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FactorySettings.this);
                builder.setTitle("CAUTION")
                        .setMessage("Are you sure you want to change TEMPERATURE UNIT?")
                        .setCancelable(false)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // As with the C button, the wait starts before setDegreeUnits is
                                // called.
                                initGetFactorySettingsTimer();
                                CoolManager.setDegreeUnits(CoolManager.FAHRENHETIS);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    /**
     * Each plus listener parses its field's current text, checks it against an upper bound and
     * writes the stepped value back. Nothing is sent to the controller. Text that is not a number,
     * including empty text, makes Double.parseDouble throw NumberFormatException. The comparison
     * is strict, so a value equal to its maximum stays where it is.
     */
    public void plusButtonsMethods() {
        findViewById(R.id.plus_SPC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // SPC's upper bound is read from the text the LSSPC field shows at that moment,
                // unsaved edits included, and not from a static limit. For example, with LSSPC
                // showing 5.0 in Celsius, SPC steps 4.5 to 5.0 and then stops.
                double limitMaxSPC = 0;
                limitMaxSPC = Double.parseDouble(viewLSSPC.getText().toString());
                double valueSPC = Double.parseDouble(viewSPC.getText().toString());
                // In Fahrenheit the step is 1 and the value is shown as a whole number. In Celsius
                // the step is LIMIT_STEP, 0.5, and the double is shown as it is.
                if (CoolManager.uCF) {
                    if (limitMaxSPC > valueSPC) {
                        valueSPC = valueSPC + 1;
                        // The (int) cast drops the fraction, so 71.0 is shown as "71".
                        viewSPC.setText("" + (int) valueSPC);
                    }
                } else if (limitMaxSPC > valueSPC) {
                    valueSPC = valueSPC + LIMIT_STEP;
                    Log.i("valor de spc sum", ""+valueSPC);
                    // Joining a double to a string keeps one decimal at least, so 23.5 plus 0.5 is
                    // shown as "24.0".
                    viewSPC.setText("" + valueSPC);
                }
            }
        });

        // LSSPC uses the static limitMaxLSSPC, which is 24 in Celsius and 80 in Fahrenheit.
        findViewById(R.id.plus_LSSPC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueLSSPC = Double.parseDouble(viewLSSPC.getText().toString());
                if (CoolManager.uCF) {
                    // Fahrenheit example: the value 79 steps to 80, and a press at 80 does nothing
                    // because 80 > 80 is false.
                    if (limitMaxLSSPC > valueLSSPC) {
                        valueLSSPC = valueLSSPC + 1;
                        viewLSSPC.setText("" + (int) valueLSSPC);
                    }
                } else if (limitMaxLSSPC > valueLSSPC) {
                    valueLSSPC = valueLSSPC + LIMIT_STEP;
                    viewLSSPC.setText("" + valueLSSPC);
                }
            }
        });


        // SID, and each field after it apart from Z, always steps by a whole 1 whatever the unit.
        // Only some of these fields' limits change between the units.
        findViewById(R.id.plus_SID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSID = Double.parseDouble(viewSID.getText().toString());
                Log.i("valor de sid", ""+valueSID);
                 if (limitMaxSID > valueSID) {
                    valueSID = valueSID + 1;
                    // The (int) cast truncates toward zero, so any fraction in the parsed text is
                    // lost when the value is written back.
                    viewSID.setText("" + (int) valueSID);
                  }
            }
        });

        // STD is bounded by limitMaxSTD: 24 in Celsius, 80 in Fahrenheit.
        findViewById(R.id.plus_STD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSTD = Double.parseDouble(viewSTD.getText().toString());
                if (limitMaxSTD > valueSTD) {
                    valueSTD = valueSTD + 1;
                    viewSTD.setText("" + (int) valueSTD);
                }
            }
        });

        findViewById(R.id.plus_SDIF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSDIF = Double.parseDouble(viewSDIF.getText().toString());
                if (limitMaxSDIF > valueSDIF) {
                    valueSDIF = valueSDIF + 1;
                    viewSDIF.setText("" + (int) valueSDIF);
                }
            }
        });

        // tDI is bounded by 180 in both units.
        findViewById(R.id.plus_tDI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDI = Double.parseDouble(viewtDI.getText().toString());
                if (limitMaxtDI > valuetDI) {
                    valuetDI = valuetDI + 1;
                    viewtDI.setText("" + (int) valuetDI);
                }
            }
        });

        // tESO stops at 10 in both units.
        findViewById(R.id.plus_tESO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetESO = Double.parseDouble(viewtESO.getText().toString());
                if (limitMaxtESO > valuetESO) {
                    valuetESO = valuetESO + 1;
                    viewtESO.setText("" + (int) valuetESO);
                }
            }
        });

        // tDUD, tDUDM, tUD and tGOTEO all share a 1500 upper bound in both units.
        findViewById(R.id.plus_tDUD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDUD = Double.parseDouble(viewtDUD.getText().toString());
                if (limitMaxtDUD > valuetDUD) {
                    valuetDUD = valuetDUD + 1;
                    viewtDUD.setText("" + (int) valuetDUD);
                }
            }
        });

        // tDESH and tDESH2 stop at 200 in both units.
        findViewById(R.id.plus_tDESH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDESH = Double.parseDouble(viewtDESH.getText().toString());
                if (limitMaxtDESH > valuetDESH) {
                    valuetDESH = valuetDESH + 1;
                    viewtDESH.setText("" + (int) valuetDESH);
                }
            }
        });

        findViewById(R.id.plus_tDESH2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDESH2 = Double.parseDouble(viewtDESH2.getText().toString());
                if (limitMaxtDESH2 > valuetDESH2) {
                    valuetDESH2 = valuetDESH2 + 1;
                    viewtDESH2.setText("" + (int) valuetDESH2);
                }
            }
        });

        // cDESH stops at 20 in both units.
        findViewById(R.id.plus_cDESH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuecDESH = Double.parseDouble(viewcDESH.getText().toString());
                if (limitMaxcDESH > valuecDESH) {
                    valuecDESH = valuecDESH + 1;
                    viewcDESH.setText("" + (int) valuecDESH);
                }
            }
        });

        // TMAX is bounded like the other temperature-style fields: 24 in Celsius, 80 in
        // Fahrenheit.
        findViewById(R.id.plus_TMAX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueTMAX = Double.parseDouble(viewTMAX.getText().toString());
                if (limitMaxTMAX > valueTMAX) {
                    valueTMAX = valueTMAX + 1;
                    viewTMAX.setText("" + (int) valueTMAX);
                }
            }
        });

        // tRAD stops at 20 in both units.
        findViewById(R.id.plus_tRAD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetRAD = Double.parseDouble(viewtRAD.getText().toString());
                if (limitMaxtRAD > valuetRAD) {
                    valuetRAD = valuetRAD + 1;
                    viewtRAD.setText("" + (int) valuetRAD);
                }
            }
        });

        findViewById(R.id.plus_tDUDM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDUDM = Double.parseDouble(viewtDUDM.getText().toString());
                if (limitMaxtDUDM > valuetDUDM) {
                    valuetDUDM = valuetDUDM + 1;
                    viewtDUDM.setText("" + (int) valuetDUDM);
                }
            }
        });

        // tTCC stops at 200 in both units.
        findViewById(R.id.plus_tTCC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetTCC = Double.parseDouble(viewtTCC.getText().toString());
                if (limitMaxtTCC > valuetTCC) {
                    valuetTCC = valuetTCC + 1;
                    viewtTCC.setText("" + (int) valuetTCC);
                }
            }
        });

        findViewById(R.id.plus_tUD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetUD = Double.parseDouble(viewtUD.getText().toString());
                if (limitMaxtUD > valuetUD) {
                    valuetUD = valuetUD + 1;
                    viewtUD.setText("" + (int) valuetUD);
                }
            }
        });

        // SPSL and CALMV stop at 1000 in both units.
        findViewById(R.id.plus_SPSL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSPSL = Double.parseDouble(viewSPSL.getText().toString());
                if (limitMaxSPSL > valueSPSL) {
                    valueSPSL = valueSPSL + 1;
                    viewSPSL.setText("" + (int) valueSPSL);
                }
            }
        });

        findViewById(R.id.plus_CALMV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueCALMV = Double.parseDouble(viewCALMV.getText().toString());
                if (limitMaxCALMV > valueCALMV) {
                    valueCALMV = valueCALMV + 1;
                    viewCALMV.setText("" + (int) valueCALMV);
                }
            }
        });

        // Z steps like SPC, by 1 in Fahrenheit and by 0.5 in Celsius, but its bound is the static
        // limitMaxZ: 18 in Fahrenheit and 10 in Celsius. For example, in Celsius 9.5 becomes 10.0
        // and the next press stops.
        findViewById(R.id.plus_Z).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueZ = Double.parseDouble(viewZ.getText().toString());
                if (CoolManager.uCF) {
                    if (limitMaxZ > valueZ) {
                        valueZ = valueZ + 1;
                        viewZ.setText("" + (int) valueZ);
                    }
                } else if (limitMaxZ > valueZ) {
                    valueZ = valueZ + LIMIT_STEP;
                    viewZ.setText("" + valueZ);
                }
            }
        });

        // tGOTEO is bounded by limitMaxtGOTEO, 1500 in both units.
        findViewById(R.id.plus_tGOTEO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetGOTEO = Double.parseDouble(viewtGOTEO.getText().toString());
                if (limitMaxtGOTEO > valuetGOTEO) {
                    valuetGOTEO = valuetGOTEO + 1;
                    viewtGOTEO.setText("" + (int) valuetGOTEO);
                }
            }
        });
    }

    /**
     * Mirrors plusButtonsMethods. Each listener parses the text, steps down only while the value
     * is strictly above its lower bound, and writes it back. SPC, LSSPC and Z step by 0.5 in
     * Celsius and by 1 in Fahrenheit, and all other fields step by 1.
     */
    public void minusButtonsMethods() {

        findViewById(R.id.minus_SPC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // SPC's lower bound is the text the LISPC field shows at that moment. For example,
                // with LISPC at -2.0 in Celsius, SPC steps -1.5 to -2.0 and then stops.
                double limitMinSPC = 0;
                limitMinSPC = Double.parseDouble(viewLISPC.getText().toString());
                double valueSPC = Double.parseDouble(viewSPC.getText().toString());
                // The Fahrenheit branch keeps whole numbers through the (int) cast, and the
                // Celsius branch keeps half steps.
                if (CoolManager.uCF) {
                    if (valueSPC > limitMinSPC) {
                        valueSPC = valueSPC - 1;
                        viewSPC.setText("" + (int) valueSPC);
                    }
                } else if (valueSPC > limitMinSPC) {
                    valueSPC = valueSPC - LIMIT_STEP;
                    viewSPC.setText("" + valueSPC);
                }
            }
        });

        // LSSPC is bounded below only by the static limitMinLSSPC, -35 in Celsius and -30 in
        // Fahrenheit.
        findViewById(R.id.minus_LSSPC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueLSSPC = Double.parseDouble(viewLSSPC.getText().toString());
                if (CoolManager.uCF) {
                    if (valueLSSPC > limitMinLSSPC) {
                        valueLSSPC = valueLSSPC - 1;
                        viewLSSPC.setText("" + (int) valueLSSPC);
                    }
                } else if (valueLSSPC > limitMinLSSPC) {
                    valueLSSPC = valueLSSPC - LIMIT_STEP;
                    viewLSSPC.setText("" + valueLSSPC);
                }
            }
        });


        // Fahrenheit example: SID at -29 steps to -30, and a press at -30 does nothing.
        findViewById(R.id.minus_SID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSID = Double.parseDouble(viewSID.getText().toString());
                if (valueSID > limitMinSID) {
                    valueSID = valueSID - 1;
                    viewSID.setText("" + (int) valueSID);
                }
            }
        });

        findViewById(R.id.minus_STD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSTD = Double.parseDouble(viewSTD.getText().toString());
                if (valueSTD > limitMinSTD) {
                    valueSTD = valueSTD - 1;
                    viewSTD.setText("" + (int) valueSTD);
                }
            }
        });

        findViewById(R.id.minus_SDIF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSDIF = Double.parseDouble(viewSDIF.getText().toString());
                if (valueSDIF > limitMinSDIF) {
                    valueSDIF = valueSDIF - 1;
                    viewSDIF.setText("" + (int) valueSDIF);
                }
            }
        });

        // tDI has the only nonzero lower bound among the timing fields, 10, in both units.
        findViewById(R.id.minus_tDI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDI = Double.parseDouble(viewtDI.getText().toString());
                if (valuetDI > limitMintDI) {
                    valuetDI = valuetDI - 1;
                    viewtDI.setText("" + (int) valuetDI);
                }
            }
        });

        // This field and the ones after it, apart from TMAX and Z, have a lower bound of 0 in both
        // units.
        findViewById(R.id.minus_tESO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetESO = Double.parseDouble(viewtESO.getText().toString());
                if (valuetESO > limitMintESO) {
                    valuetESO = valuetESO - 1;
                    viewtESO.setText("" + (int) valuetESO);
                }
            }
        });

        findViewById(R.id.minus_tDUD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDUD = Double.parseDouble(viewtDUD.getText().toString());
                if (valuetDUD > limitMintDUD) {
                    valuetDUD = valuetDUD - 1;
                    viewtDUD.setText("" + (int) valuetDUD);
                }
            }
        });

        findViewById(R.id.minus_tDESH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDESH = Double.parseDouble(viewtDESH.getText().toString());
                if (valuetDESH > limitMintDESH) {
                    valuetDESH = valuetDESH - 1;
                    viewtDESH.setText("" + (int) valuetDESH);
                }
            }
        });

        findViewById(R.id.minus_tDESH2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDESH2 = Double.parseDouble(viewtDESH2.getText().toString());
                if (valuetDESH2 > limitMintDESH2) {
                    valuetDESH2 = valuetDESH2 - 1;
                    viewtDESH2.setText("" + (int) valuetDESH2);
                }
            }
        });

        findViewById(R.id.minus_cDESH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuecDESH = Double.parseDouble(viewcDESH.getText().toString());
                if (valuecDESH > limitMincDESH) {
                    valuecDESH = valuecDESH - 1;
                    viewcDESH.setText("" + (int) valuecDESH);
                }
            }
        });

        // TMAX goes down to -35 in Celsius and -30 in Fahrenheit.
        findViewById(R.id.minus_TMAX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueTMAX = Double.parseDouble(viewTMAX.getText().toString());
                if (valueTMAX > limitMinTMAX) {
                    valueTMAX = valueTMAX - 1;
                    viewTMAX.setText("" + (int) valueTMAX);
                }
            }
        });

        findViewById(R.id.minus_tRAD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetRAD = Double.parseDouble(viewtRAD.getText().toString());
                if (valuetRAD > limitMintRAD) {
                    valuetRAD = valuetRAD - 1;
                    viewtRAD.setText("" + (int) valuetRAD);
                }
            }
        });

        findViewById(R.id.minus_tDUDM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetDUDM = Double.parseDouble(viewtDUDM.getText().toString());
                if (valuetDUDM > limitMintDUDM) {
                    valuetDUDM = valuetDUDM - 1;
                    viewtDUDM.setText("" + (int) valuetDUDM);
                }
            }
        });

        findViewById(R.id.minus_tTCC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetTCC = Double.parseDouble(viewtTCC.getText().toString());
                if (valuetTCC > limitMintTCC) {
                    valuetTCC = valuetTCC - 1;
                    viewtTCC.setText("" + (int) valuetTCC);
                }
            }
        });

        findViewById(R.id.minus_tUD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetUD = Double.parseDouble(viewtUD.getText().toString());
                if (valuetUD > limitMintUD) {
                    valuetUD = valuetUD - 1;
                    viewtUD.setText("" + (int) valuetUD);
                }
            }
        });

        findViewById(R.id.minus_SPSL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueSPSL = Double.parseDouble(viewSPSL.getText().toString());
                if (valueSPSL > limitMinSPSL) {
                    valueSPSL = valueSPSL - 1;
                    viewSPSL.setText("" + (int) valueSPSL);
                }
            }
        });

        findViewById(R.id.minus_CALMV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueCALMV = Double.parseDouble(viewCALMV.getText().toString());
                if (valueCALMV > limitMinCALMV) {
                    valueCALMV = valueCALMV - 1;
                    viewCALMV.setText("" + (int) valueCALMV);
                }
            }
        });

        // Z goes down to 0 in both units, by 0.5 in Celsius, for example 0.5 to 0.0, and by 1 in
        // Fahrenheit.
        findViewById(R.id.minus_Z).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valueZ = Double.parseDouble(viewZ.getText().toString());
                if (CoolManager.uCF) {
                    if (valueZ > limitMinZ) {
                        valueZ = valueZ - 1;
                        viewZ.setText("" + (int) valueZ);
                    }
                } else if (valueZ > limitMinZ) {
                    valueZ = valueZ - LIMIT_STEP;
                    viewZ.setText("" + valueZ);
                }
            }
        });

        findViewById(R.id.minus_tGOTEO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double valuetGOTEO = Double.parseDouble(viewtGOTEO.getText().toString());
                if (valuetGOTEO > limitMintGOTEO) {
                    valuetGOTEO = valuetGOTEO - 1;
                    viewtGOTEO.setText("" + (int) valuetGOTEO);
                }
            }
        });
    }

    /**
     * Each set button sends its field's text as it is shown, for example "24.0" in Celsius or "71"
     * in Fahrenheit, so the string format follows from how plus, minus and the update methods
     * wrote it. The flag is raised before each send, and SAVE_MESSAGE or onDestroy lowers it.
     */
    private void setButtonsMethods() {

        // Only these buttons send anything to the controller. Plus and minus leave the controller
        // untouched until set is pressed.
        findViewById(R.id.set_SPC).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This flag is raised by every set listener in the same order: flag first, then
                // the CoolManager call with the field's text.
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingSPC(viewSPC.getText().toString());
            }
        });

        findViewById(R.id.set_LSSPC).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingLSSPC(viewLSSPC.getText().toString());
            }
        });

        findViewById(R.id.set_SID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingSID(viewSID.getText().toString());
            }
        });

        findViewById(R.id.set_STD).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingSTD(viewSTD.getText().toString());
            }
        });

        findViewById(R.id.set_SDIF).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingSDIF(viewSDIF.getText().toString());
            }
        });

        findViewById(R.id.set_tDI).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtDI(viewtDI.getText().toString());
            }
        });

        findViewById(R.id.set_tESO).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtESO(viewtESO.getText().toString());
            }
        });

        findViewById(R.id.set_tDUD).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtDUD(viewtDUD.getText().toString());
            }
        });

        findViewById(R.id.set_tDESH).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtDESH(viewtDESH.getText().toString());
            }
        });

        findViewById(R.id.set_tDESH2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtDESH2(viewtDESH2.getText().toString());
            }
        });

        findViewById(R.id.set_cDESH).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingCDESH(viewcDESH.getText().toString());
            }
        });

        findViewById(R.id.set_TMAX).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingTMAX(viewTMAX.getText().toString());
            }
        });

        findViewById(R.id.set_tRAD).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtRAD(viewtRAD.getText().toString());
            }
        });

        findViewById(R.id.set_tDUDM).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtDUDM(viewtDUDM.getText().toString());
            }
        });

        findViewById(R.id.set_tTCC).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtTCC(viewtTCC.getText().toString());
            }
        });

        findViewById(R.id.set_tUD).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtUD(viewtUD.getText().toString());
            }
        });

        findViewById(R.id.set_SPSL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingSPSL(viewSPSL.getText().toString());
            }
        });

        findViewById(R.id.set_CALMV).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingCALMV(viewCALMV.getText().toString());
            }
        });

        findViewById(R.id.set_Z).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingZ(viewZ.getText().toString());
            }
        });

        findViewById(R.id.set_tGOTEO).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CoolManager.flagInSetFactorySetting = true;
                CoolManager.setFactorySettingtGOTEO(viewtGOTEO.getText().toString());
            }
        });
    }

    /**
     * Loads the Celsius bounds. The temperature-style pairs LISPC, LSSPC, SID, STD, SDIF and TMAX
     * run from -35 to 24, and Z runs from 0 to 10. All other pairs match limitFahrenheit.
     */
    public static void limitCentigrades() {

        limitMaxLISPC = 24;
        limitMinLISPC = -35;
        limitMaxLSSPC = 24;
        limitMinLSSPC = -35;
        limitMaxSID = 24;
        limitMinSID = -35;
        limitMaxSTD = 24;
        limitMinSTD = -35;
        limitMaxSDIF = 24;
        limitMinSDIF = -35;
        limitMaxtDI = 180;
        limitMintDI = 10;
        limitMaxtESO = 10;
        limitMintESO = 0;
        limitMaxtDUD = 1500;
        limitMintDUD = 0;
        limitMaxtDESH = 200;
        limitMintDESH = 0;
        limitMaxtRAD = 20;
        limitMintRAD = 0;
        limitMaxtTCC = 200;
        limitMintTCC = 0;
        limitMaxSPSL = 1000;
        limitMinSPSL = 0;
        limitMaxCALMV = 1000;
        limitMinCALMV = 0;
        limitMaxtDESH2 = 200;
        limitMintDESH2 = 0;
        limitMaxcDESH = 20;
        limitMincDESH = 0;
        limitMaxTMAX = 24;
        limitMinTMAX = -35;
        limitMaxtDUDM = 1500;
        limitMintDUDM = 0;
        limitMaxtUD = 1500;
        limitMintUD = 0;
        limitMaxZ = 10;
        limitMinZ = 0;
        limitMaxtGOTEO = 1500;
        limitMintGOTEO = 0;

    }

    /**
     * Loads the Fahrenheit bounds. It differs from limitCentigrades only in the -30 to 80 range of
     * LISPC, LSSPC, SID, STD, SDIF and TMAX, and in Z's maximum of 18. Any pair added here has to
     * be added there as well, or it keeps its old value when the unit changes.
     */
    public static void limitFahrenheit() {

        limitMaxLISPC = 80;
        limitMinLISPC = -30;
        limitMaxLSSPC = 80;
        limitMinLSSPC = -30;
        limitMaxSID = 80;
        limitMinSID = -30;
        limitMaxSTD = 80;
        limitMinSTD = -30;
        limitMaxSDIF = 80;
        limitMinSDIF = -30;
        limitMaxtDI = 180;
        limitMintDI = 10;
        limitMaxtESO = 10;
        limitMintESO = 0;
        limitMaxtDUD = 1500;
        limitMintDUD = 0;
        limitMaxtDESH = 200;
        limitMintDESH = 0;
        limitMaxtRAD = 20;
        limitMintRAD = 0;
        limitMaxtTCC = 200;
        limitMintTCC = 0;
        limitMaxSPSL = 1000;
        limitMinSPSL = 0;
        limitMaxCALMV = 1000;
        limitMinCALMV = 0;
        limitMaxtDESH2 = 200;
        limitMintDESH2 = 0;
        limitMaxcDESH = 20;
        limitMincDESH = 0;
        limitMaxTMAX = 80;
        limitMinTMAX = -30;
        limitMaxtDUDM = 1500;
        limitMintDUDM = 0;
        limitMaxtUD = 1500;
        limitMintUD = 0;
        limitMaxZ = 18;
        limitMinZ = 0;
        limitMaxtGOTEO = 1500;
        limitMintGOTEO = 0;
    }


    /**
     * Runs on the main thread through the READ_VALUES handler.
     */
    public void acquireAllFactorySettings() {
        Log.i(TAG, "acquireAllFactorySettings() - In Function");


        // When CoolManager is not in STATE_READY the call does nothing. No dialog opens and the
        // fields keep their current text.
        if (CoolManager.mState == STATE.STATE_READY) {
            //Start timer so time out for getting data will be 10 seconds
            initGetFactorySettingsTimer();
            // The request goes out after the timer has started. The answers then arrive through
            // updateFactorySettings1, updateFactorySettings2 and cancelGetFactorySettingsTimer.
            CoolManager.getFactorySettings();
        }
    }

    /**
     * Fills the first group of fields from CoolManager's stored values. For SPC, LISPC and LSSPC
     * the format follows uCF: Fahrenheit truncates, so 71.6 is shown as "71", while Celsius shows
     * the float as it is, such as "-3.5". This keeps the text in the form that the plus and minus
     * listeners expect.
     */
    public static void updateFactorySettings1() {
        if (CoolManager.uCF) {
            viewSPC.setText("" + (int) CoolManager.fSpc);
        } else {
            viewSPC.setText("" + CoolManager.fSpc);
        }

        if (CoolManager.uCF) {
            viewLISPC.setText("" + (int) CoolManager.fLi_Spc);
        } else {
            viewLISPC.setText("" + CoolManager.fLi_Spc);
        }

        if (CoolManager.uCF) {
            viewLSSPC.setText("" + (int) CoolManager.fLs_Spc);
        } else {
            viewLSSPC.setText("" + CoolManager.fLs_Spc);
        }

        // The remaining fields here are shown through plain string joining, without any unit-based
        // formatting.
        viewSID.setText("" + CoolManager.iSid);

        viewSTD.setText("" + CoolManager.iStd);

        viewSDIF.setText("" + CoolManager.iSdif);

        viewtDI.setText("" + CoolManager.iTdi);

        viewtESO.setText("" + CoolManager.iTeso);

        viewtDUD.setText("" + CoolManager.iTdud);

        viewtDESH.setText("" + CoolManager.iTdesh);
    }

    /**
     * Fills the rest of the fields. Only Z is formatted by unit, in the same way as SPC.
     */
    public static void updateFactorySettings2() {
        viewtRAD.setText("" + CoolManager.iTrad);

        viewtTCC.setText("" + CoolManager.iTtcc);

        viewSPSL.setText("" + CoolManager.iSpsl);

        viewCALMV.setText("" + CoolManager.iCalmv);

        viewtDESH2.setText("" + CoolManager.iTdesh2);

        viewcDESH.setText("" + CoolManager.uCdesh);

        viewTMAX.setText("" + CoolManager.iTmax);

        viewtDUDM.setText("" + CoolManager.iTDUDM);

        viewtUD.setText("" + CoolManager.iTud);

        if (CoolManager.uCF) {
            // For example, a Fahrenheit Z of 12.0 is shown as "12", and in Celsius 4.5 stays
            // "4.5".
            viewZ.setText("" + (int) CoolManager.fz);
        } else {
            viewZ.setText("" + CoolManager.fz);
        }

        viewtGOTEO.setText("" + CoolManager.iTgoteo);

    }

    //Extra buttons methods are methods to get and reset configuration of factory settings
    private void extraButtonsMethods() {
        // The reset asks for confirmation. Unlike the unit dialogs this one uses the default
        // cancelable setting, so the back key closes it like NO.
        findViewById(R.id.btn_factory_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                new AlertDialog.Builder(FactorySettings.this)
                        .setTitle("CAUTION")
                        .setMessage("Are you sure that you want to reset values to factory settings?")
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Method for reseting values; the values are read again each time.
                                CoolManager.flagFactoryResetMessageDisplayed = false;
                                CoolManager.resetFactorySettings();
                            }
                        }).show();
            }
        });

        // Reading goes through the handler rather than calling acquireAllFactorySettings directly,
        // so onCreate and this button share the same single entry point.
        findViewById(R.id.btn_read_values).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reading values only posts READ_VALUES to this screen's handler, set in onCreate.
                Message.obtain(FactorySettings.mHandler, READ_VALUES).sendToTarget();
            }
        });
    }


    //Init alarm timer in case that connection is lost when requesting factory settings data
    public void initGetFactorySettingsTimer() {
        // Opens the wait and arms the timeout. It must run on the main thread because it creates a
        // dialog.
        Log.i(TAG, "initGetFactorySettingsTimer() - In Function");
        // The indeterminate argument is true and the cancelable argument is false, so the user
        // cannot close the dialog. It stays until cancelGetFactorySettingsTimer or the timeout
        // task dismisses it.
        progDialog = ProgressDialog.show(this, "Getting data", "Please wait...", true, false);
        // CoolManager's read chain runs only while this flag is up; cancelGetFactorySettingsTimer
        // lowers it when the last value has come.
        CoolManager.flagInGetFactoySettings = true;
        // A java.util.Timer runs its task on its own background thread, not the main thread. That
        // is why the timeout task sends its error dialog through runOnUiThread.
        getSettingsTimer = new Timer();
        // A one-shot task that fires once after PROGRES_DIALOG_TIMEOUT milliseconds.
        getSettingsTimer.schedule(new GetSettingsTimer(), PROGRES_DIALOG_TIMEOUT);
    }

    //Kill alarm timer after connection was successfully
    public static synchronized void cancelGetFactorySettingsTimer() {
        // The method is static and synchronized on the class lock, which is the same lock the
        // timeout task takes. A reply and a timeout therefore cannot both see the dialog as still
        // open. The null checks make a repeated call, for example from onDestroy after a reply, do
        // nothing further.
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
        if (getSettingsTimer != null) {
            // Cancelling the Timer throws away the pending timeout task, so no error message
            // follows a reply that came in time.
            getSettingsTimer.cancel();
        }
        // This is lowered even when no dialog was open, so any call here ends the read state.
        CoolManager.flagInGetFactoySettings = false;
    }

    /**
     * This method will make degree unit buttons look pressed or not
     */
    public static void updateDegreeButton() {
        // The active unit's button gets the dark background and is made unclickable, so only the
        // other unit can be chosen. This activity's limits are reloaded for the same unit.
        if (CoolManager.uCF == true) {
            btnUnitC.setBackgroundResource(R.drawable.button_round_gray);
            btnUnitF.setBackgroundResource(R.drawable.button_round_gray_dark);
            btnUnitC.setClickable(true);
            btnUnitF.setClickable(false);
            limitFahrenheit();

        } else {
            btnUnitC.setBackgroundResource(R.drawable.button_round_gray_dark);
            btnUnitF.setBackgroundResource(R.drawable.button_round_gray);
            btnUnitC.setClickable(false);
            btnUnitF.setClickable(true);
            limitCentigrades();
        }
    }

    /**
     * This method updates look of Hours of frozen buttons
     */
    public static void updateuHDFButton() {
        // Same pattern as updateDegreeButton: the active state's button is dark and cannot be
        // clicked, which leaves only the opposite choice open.
        if (CoolManager.uHFD == true) {
            btnHfdOn.setBackgroundResource(R.drawable.button_round_gray_dark);
            btnHfdOff.setBackgroundResource(R.drawable.button_round_gray);
            btnHfdOn.setClickable(false);
            btnHfdOff.setClickable(true);

        } else {
            btnHfdOn.setBackgroundResource(R.drawable.button_round_gray);
            btnHfdOff.setBackgroundResource(R.drawable.button_round_gray_dark);
            btnHfdOn.setClickable(true);
            btnHfdOff.setClickable(false);
        }
    }

    //Formula to convert fahrenheit to centigrades
    public double fahrenheitToC(double fahrenheit) {
        // 5.0 / 9 is computed in floating point. With 5 / 9 in int arithmetic the factor would be
        // 0. Example: 41 gives (41 - 32) * 0.555… = 5.0.
        return (fahrenheit - 32) * (5.0 / 9);
    }

    //Formula to convert centigrade to fahrenheit
    public double centigradeToF(double centigrade) {
        // Example: -35 gives -63 + 32 = -31.0, and 24 gives 43.2 + 32 = 75.2.
        return centigrade * 1.8 + 32;

    }

    /**
     * Rounds to the nearest half unit. For example, 23.8 gives 24.0, 23.6 gives 23.5 and 23.2
     * gives 23.0; a negative value rounds as its magnitude does, so -3.6 gives -3.5.
     */
    public double roundToOne(double temp) {
        // The (int) cast below truncates toward zero, so the rounding is done on the magnitude and
        // the sign is put back afterwards. Without this a negative fraction would never match the
        // positive thresholds.
        if (temp < 0) return 0.0 - roundToOne(-temp);
        //Declaring variables
        int intNumber;
        double decNumber;

        //Getting intNumber and decNumber
        intNumber = (int) temp;
        // The comparisons are strict, so a fraction of exactly 0.75 gives 0.5 and exactly 0.25
        // gives 0.
        decNumber = temp - intNumber;

        //Round the decimal part to 0, 0.5 or 1
        if (decNumber > 0.75) {
            // A fraction above 0.75 carries into the whole part: 23.8 becomes 23 + 1.
            decNumber = 1;
        } else if (decNumber > 0.25) {
            decNumber = 0.5;
        } else {
            decNumber = 0;
        }

        //Add intNumber to decNumber
        return intNumber + decNumber;

    }

    //Method to round a centigrade value to an integer.
    public int roundToInt(double setpoint) {
        // Math.round on a double rounds halves up and returns a long, which is cast to int. For
        // example, 23.5 gives 24 and -3.5 gives -3.
        return (int) Math.round(setpoint);
    }

    public void showMessage(String Title, String Message) {
        // Builds a dialog, so callers must be on the main thread. The handler and the timeout
        // task's runOnUiThread both ensure that.
        new AlertDialog.Builder(this).setTitle(Title).setMessage(Message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // OK only closes the dialog and has no other effect.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setNegativeButton("", null).show();
    }

    /**
     * This method will update the value of temperature view in Fragment Factory Settings
     *
     * @param temperature this will show temperature showed in control
     */
    public static void updateTemperature(float temperature) {


            //Update TextView of temperature
            if (null != viewdisplayCamera) {
                if (CoolManager.uCF) {
                    viewdisplayCamera.setText(Math.round(temperature) + " \u00B0F");
                } else {
                    viewdisplayCamera.setText(String.format(Locale.US, "%.1f", (temperature)) + " \u00B0C");
                }
            }

    }

    /**
     * This method will update value of evaporator temperature view in fragment factory settings
     *
     * @param temperature this will show temperature showed in control of evaporator
     */
    public static void updateTemperatureEvaporator(float temperature) {

            // Formatted the same way as the camera temperature, and likewise ignored until the
            // view has been found.
            if (null != viewdisplayEvaporator) {
                if (CoolManager.uCF) {
                    viewdisplayEvaporator.setText(Math.round(temperature) + " \u00B0F");
                } else {
                    viewdisplayEvaporator.setText(String.format(Locale.US, "%.1f", (temperature)) + " \u00B0C");
                }
            }
    }

    /**
     * This method will display on screen name of control and what device is
     *
     * @param deviceName name of the connected device, may be null
     */
    public static void updateTypeControl(String deviceName) {
        // The field is null until findControlViews runs, so a call that comes earlier does
        // nothing. onCreate calls this again once the view exists.
        if (viewControlerName != null) {
            // TypeControl is compared with the characters '1' and '2', not with the numbers 1 and
            // 2. Any other value falls through to the last branch.
            if (CoolManager.TypeControl == '1') {
                if (deviceName != null) {
                    viewControlerName.setText("Refrigerator - " + deviceName);
                } else {
                    viewControlerName.setText("Refrigerator - (no name)");
                }
            } else if (CoolManager.TypeControl == '2') {
                if (deviceName != null) {
                    viewControlerName.setText("Freezer - " + deviceName);
                } else {
                    viewControlerName.setText("Freezer - (no name)");
                }
            } else {
                // An unrecognised type still gets a generic label, and the case is logged as an
                // error.
                viewControlerName.setText("Refrigerator - ");
                Log.e(TAG, "updateTypeControl - Undefined Type of control");
            }
        }

    }

    /**
     * TimerTask to stop progress dialog.
     */
    class GetSettingsTimer extends TimerTask {
        /**
         * An inner class, so its calls to runOnUiThread and showMessage go to the activity
         * instance that scheduled it. It runs once on the Timer's background thread.
         */
        @Override
        public void run() {
            Log.i(TAG, "TimerTask ConnectionTimer() - Time Out");
            // Only a dialog that is still non-null means no answer has come in.
            // cancelGetFactorySettingsTimer nulls it, so a timely reply stops the error message.
            // Dismissing here and nulling the field also keeps the error from being shown twice.
            // The check and the nulling hold the class lock, as cancelGetFactorySettingsTimer
            // does, so a reply at the same moment cannot come between them.
            synchronized (FactorySettings.class) {
                if (progDialog != null) {
                    progDialog.dismiss();
                    progDialog = null;
                    CoolManager.flagInGetFactoySettings = false;
                    //Dialogs must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The enclosing activity shows this error dialog on the main thread.
                            showMessage("UNABLE TO GET DATA", "Connection error");
                        }
                    });
                }
            }
            // After the single run, cancelling the Timer leaves it with no work, so its background
            // thread can end.
            getSettingsTimer.cancel();
            cancel();
        }
    }
}
