/*
 * Runs a five-tab Android editor that reads a device's ST and TH parameter blocks over the serial
 * link held by SerialCtrl, shows them as radio groups, seek bars and text fields, and writes the
 * edits back. All values live in one shared IcsData object, currentIcsData. initViewIcsData pushes
 * that object onto the widgets, while the widget listeners and updateCurrentIcsData pull widget
 * state back into it. ReadTask and WriteTask do the link I/O off the UI thread, each behind a
 * cancelable progress dialog, and report through lblStatus and the first tab's icon. Setup must
 * run initTab, then initView, then initViewIcsData, because each step uses views or fields that
 * the step before creates.
 */
package jp.elverix.evo2.ics;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * DroidICSで使用するEdit用メインActivity
 */
public class ICSEdit extends TabActivity implements TabContentFactory{
	
	private static final String LOGTAG = "DroidICS";
	
	/**
	 * Request code for the adapter picker that btnSelectBT starts. onActivityResult acts only on
	 * this code, and only on RESULT_OK.
	 */
	private static final int SELECTBT_ACTIVITY = 100;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Request code sent with the runtime BLUETOOTH_CONNECT permission request that checkBluetooth
	 * makes on newer Android versions.
	 */
	private static final int REQUEST_MULTI_PERMISSIONS = 101;
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Pause in milliseconds that ReadTask and WriteTask sleep after reading each block, before the
	 * next exchange on the link.
	 */
	private static final int CONNECT_WAIT = 500;
	
	/**
	 * Per-group flags that stop a radio group and its seek bar from echoing each other. Index 0 is
	 * low gain, 1 high gain, 2 steering speed, 3 dump, 4 neutral brake, 5 motor const, 6 full
	 * punch, 7 max speed and 8 neutral range. A radio listener sets its flag, moves the bar, and
	 * the bar's callback sees the flag, skips re-checking the radio, then clears it.
	 */
	private final Boolean [] flagRadio = new Boolean[10];
	
	/**
	 * Device link. onCreate creates it with the adapter title and address saved in preferences.
	 * Each task calls begin() before any exchange, and end() is called in onPause and when an ACL
	 * disconnect broadcast arrives.
	 */
	SerialCtrl mSerial=null;
	
	private TabHost tagHost;
	/**
	 * Model shared by every listener, the reset buttons and both tasks. ReadTask replaces it with
	 * the object it builds, and WriteTask fills it from the widgets before encoding it.
	 */
	private IcsData currentIcsData;
	private LinearLayout linearMotorType;
	private LinearLayout linearMotorTypeRange;
	private LinearLayout linearMotorTiming;
	private LinearLayout llMotorTiming;
	private LinearLayout linearMaxSpeedTitle;
	private LinearLayout linearMaxSpeed;
	private LinearLayout llMaxSpeedValue;
	/**
	 * Letters from the Adv tab's U/D/L/R/B/A buttons. commandCheck trims it to the last ten and
	 * clears it after a sequence matches.
	 */
	private StringBuffer commandBuff = new StringBuffer();
	private TextView lblSelectBt;
	private TextView lblStatus;
	/**
	 * Write button. Its visibility comes from the "exmode" preference at start and is changed when
	 * commandCheck matches a toggle sequence.
	 */
	private Button btnSave;

	/**
	 * Built only when bluetoothUsed is true. onResume and onPause register and unregister the
	 * receiver under the same check.
	 */
	private IntentFilter filter;
	/**
	 * Shared by both tasks. Each task creates a new dialog in onPreExecute and dismisses it in
	 * onPostExecute or onCancelled.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Tab root views inflated in initTab. createTabContent hands them to the TabHost, and initView
	 * looks up every widget inside them.
	 */
	private View mainView;
	private View stView;
	private View thView;
	private View jrView;
	private View adView;

	private RadioGroup radioStGainL;
	private RadioGroup radioStGainH;
	private RadioGroup radioStSpeed;
	private RadioGroup radioStDump;
	private EditText textStPowerL;
	private SeekBar seekStPowerL;
	private EditText textStPowerH;
	private SeekBar seekStPowerH;
	private EditText textStSpeed;
	private SeekBar seekStSpeed;
	private SeekBar seekStPnch;
	private EditText textStPnch;
	private EditText textStNeutralBand;
	private SeekBar seekStNeutralBand;
	private EditText textStNeutralOffset;
	private SeekBar seekStNeutralOffset;
	private EditText textServoUpperLimit;
	private EditText textServoLowerLimit;
	private EditText textStDumping;
	private SeekBar seekStDumping;
	private EditText txtStServoConst;
	private SeekBar seekStServoConst;

	private RadioGroup radioBatterySave;
	private EditText txtThNeutral;
	private SeekBar seekThNeutral;
	private RadioGroup radioThCurveCont;
	private DeepRadioGroup radioThFPunch;
	private EditText textFPunch;
	private SeekBar seekFPunch;
	private DeepRadioGroup radioThMaxSpeed;
	private EditText textMaxSP;
	private SeekBar seekMaxSP;
	private DeepRadioGroup radioThMotorConst;
	private EditText textMotorConst;
	private SeekBar seekMotorConst;
	private DeepRadioGroup radioThNeutralBrake;
	private EditText textNeutralBrake;
	private SeekBar seekNeutralBrake;
	private RadioGroup radioThNutralRange;
	private EditText txtThNeutralRange;
	private SeekBar seekThNeutralRange;
 	private RadioGroup radioMotorType;
 	private DeepRadioGroup radioRFModeGroup;
 	private RadioGroup radioMotorTypeRange;
 	private EditText txtMotorTiming;
 	private SeekBar seekMotorTiming;
	private EditText txtThHiPoint;
	private SeekBar seekThHiPoint;
	private EditText txtThBackPoint;
	private SeekBar seekThBackPoint;
	private EditText textThBrakeConst;
	private SeekBar seekThBrakeConst;
	private DeepRadioGroup radioThBaktim;

	private EditText textJrSt;
	private SeekBar seekJrSt;
	private EditText textJrTh;
	private SeekBar seekJrTh;

	/**
	 * Loaded from the "MaxSpeedEx" preference in initView and flipped by commandCheck.
	 * viewMaxSpeedEx and viewThEx read it.
	 */
	private boolean maxSpeedExFlg = false;
	/**
	 * Cleared by checkBluetooth when the device has no adapter. This keeps onCreate from building
	 * the filter and keeps onResume and onPause from touching the receiver.
	 */
	private boolean bluetoothUsed = true;

	/**
	 * Loaded from the "ThExFlg" preference in initView and flipped by commandCheck. viewThEx uses
	 * it to show or hide the extended ST and TH rows.
	 */
	private boolean thExFlg = false;
	
	/**
	 * TabHost calls this for each tab that initTab set up with setContent(this). It returns the
	 * matching view inflated there, and null for a tag not listed.
	 */
	@Override
	public View createTabContent(String tag) {
		if ("MainTab".endsWith(tag)) {
			return mainView;
		} else if ("StTab".endsWith(tag)) {
			return stView;
		} else if ("ThTab".endsWith(tag)) {
			return thView;
		} else if ("JairoTab".endsWith(tag)) {
			return jrView;
		} else if ("AdTab".endsWith(tag)) {
			return adView;
		}
		return null;
	}

	/**
	 * 各種機能の可否をチェック
	 */
	private void checkBluetooth() {
		// With no adapter, the method only warns and clears bluetoothUsed, so the rest of onCreate
		// runs without a broadcast filter.
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null) {
			Toast.makeText(ICSEdit.this, getString(R.string.noBluetooth),
					Toast.LENGTH_LONG).show();
			bluetoothUsed = false;

		} else

		{

			List<String> listPermissionNeeded = new ArrayList<>();
			// On versions above Android 11 (R), the method asks at run time for BLUETOOTH_CONNECT
			// if it is not granted. On older versions it instead asks the user to turn the adapter
			// on, with no permission step.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT )
						!= PackageManager.PERMISSION_GRANTED) {
					listPermissionNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
				}

				if (!listPermissionNeeded.isEmpty()) {
					ActivityCompat.requestPermissions(this, listPermissionNeeded.toArray(new String[0]), REQUEST_MULTI_PERMISSIONS);
				}
			} else
			{
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs inside one try. An exception is logged, and the remaining steps are
		// skipped, so the activity is left partly built.
		try {
			// Keeps the soft keyboard closed on entry, so that no EditText takes focus with the
			// keyboard open.
			this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.edit);

			// Runs before the filter is built, because it decides bluetoothUsed.
			checkBluetooth();
			
			mSerial = new SerialCtrl(this);
			
			// Restores the adapter chosen earlier. "non select" and a null address are used when
			// nothing was saved.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String title = pref.getString("bt-title","non select");
			String adress = pref.getString("bt-adress",null);
			mSerial.setTitle(title);
			mSerial.setAdress(adress);
			mSerial.updateInfo();

			//動的Intent Filter設定
			if (bluetoothUsed) {
				// The receiver reacts only to ACL_DISCONNECTED. Every other action in this filter
				// is only logged.
				filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothDevice.ACTION_UUID);
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			}

			// Order matters. initView finds widgets inside the views that initTab inflates, and
			// initViewIcsData writes to the widget fields that initView assigns.
			initTab();
			initView();
			// initView has already created an IcsData and called init() on it. This line replaces
			// that object with a new one without calling init(), and initViewIcsData then shows
			// the new object's values.
			currentIcsData = new IcsData();
			initViewIcsData();
		} catch (Exception ex) {
			Log.e(LOGTAG, ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onStart() {
		Log.i(LOGTAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.i(LOGTAG, "onResume");
		super.onResume();
		// Registered on every resume and unregistered on every pause, so disconnects are tracked
		// only while the screen is in front.
		if (bluetoothUsed) {
			registerReceiver(ActionFoundReceiver, filter);
		}
	}
	

	@Override
	protected void onPause() {
		Log.i(LOGTAG, "onPause");
		super.onPause();
		// The link is ended whenever the activity leaves the foreground. The next read or write
		// calls begin() again.
		if(mSerial!=null) {
			mSerial.end();
		}
		if (bluetoothUsed) {
			unregisterReceiver(ActionFoundReceiver);
		}
	}
	
	@Override
	protected void onStop() {
		Log.i(LOGTAG, "onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the adapter picker result is handled. Its extras give the title and address, which
		// update the link and the label.
		switch (requestCode) {
			case SELECTBT_ACTIVITY:
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					String title = extras.getString("title");
					String adress = extras.getString("adress");

					mSerial.setTitle(title);
					mSerial.setAdress(adress);
					mSerial.updateInfo();
					
					lblSelectBt.setText("Adapter:" + title);
					// Saved only when the address is not null, so a cancelled or empty pick does
					// not overwrite the stored adapter. The label still shows the new title. Title
					// and address are each committed by a separate edit.
					if( mSerial.getAdress() != null ) {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
						pref.edit().putString("bt-title", mSerial.getTitle()).commit();
						pref.edit().putString("bt-adress", mSerial.getAdress()).commit();
					}
				}
				break;
		}
	}
	
	/**
	 * Shows one of two icons on the first tab, depending on mSerial.isConnected(). It is called
	 * after each task and after a disconnect broadcast.
	 */
	private void setTagIcsIcon() {
		if( mSerial.isConnected() ){
			((ImageView)(tagHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.icon))).setImageDrawable(getResources().getDrawable(R.drawable.ma));
		} else {
			((ImageView)(tagHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.icon))).setImageDrawable(getResources().getDrawable(R.drawable.ma2));
		}
	}
	
	/**
	 * Maps the stored RF mode 0 to 4 onto the mode buttons, and falls back to the first button for
	 * any other value. It must run before initViewIcsData, which reads the checked mode to pick
	 * the reverse-timer slot.
	 */
	private void initRfMode() {
		if( currentIcsData.getRfMode() == 0 ) {
			radioRFModeGroup.check(R.id.radoRFModeMHS);
		} else if( currentIcsData.getRfMode() == 1 ) {
			radioRFModeGroup.check(R.id.radoRFModeASF);
		} else if( currentIcsData.getRfMode() == 2 ) {
			radioRFModeGroup.check(R.id.radoRFModeTLMY);
		} else if( currentIcsData.getRfMode() == 3 ) {
			radioRFModeGroup.check(R.id.radoRFModeADV);
		} else if( currentIcsData.getRfMode() == 4 ) {
			radioRFModeGroup.check(R.id.radoRFModeFlysky);
		} else {
			radioRFModeGroup.check(R.id.radoRFModeMHS);
		}
	}
	/**
	 * currentIcsDataの内容を画面へ反映する
	 */
	private void initViewIcsData() {
		// Clearing every flag lets each seek bar callback fired by the pushes below re-check its
		// radio group to match the new value.
		for( int x=0; x<10; x++ ) flagRadio[x] = false;

    	// Each setProgress that moves a bar fires its listener. The listener clamps the value to
    	// the bar's minimum, calls the callback, which writes the value back into currentIcsData,
    	// and updates the text field.
    	seekStPowerL.setProgress(currentIcsData.getStPowerL());
    	seekStPowerH.setProgress(currentIcsData.getStPowerH());
    	seekStSpeed.setProgress(currentIcsData.getStSpeed());

    	seekStPnch.setProgress(currentIcsData.getStPnch());
    	seekStNeutralBand.setProgress(currentIcsData.getStNutralBand());
    	
    	
    	// The servo limits have no bar; they are shown as plain decimal text and parsed back in
    	// updateCurrentIcsData.
    	textServoUpperLimit.setText(Integer.toString(currentIcsData.getStParamU()));
    	textServoLowerLimit.setText(Integer.toString(currentIcsData.getStParamL()));

    	seekStServoConst.setProgress(currentIcsData.getServoConst());

    	seekStDumping.setProgress(currentIcsData.getDump());
    	
    	seekStNeutralOffset.setProgress(currentIcsData.getStNutralOffset());
    	seekJrSt.setProgress(currentIcsData.getJrSt());
    	seekJrTh.setProgress(currentIcsData.getJrTh());

    	seekThBrakeConst.setProgress(currentIcsData.getThBrakeConst());

    	// Only types 1 and 2 have buttons. Any other value leaves the current selection as it is.
    	switch (currentIcsData.getMotorType()) {
    	case 1:
    		radioMotorType.check(R.id.radioMotorType1);
    		break;
    	case 2:
    		radioMotorType.check(R.id.radioMotorType2);
    		break;
    	default:
    		break;
    	}
    	
    	// The index comes from the button checked on screen, not from the data. With no mode
    	// checked, the default label falls through to 0.
    	int rfTypeIndex = 0;
    	switch (radioRFModeGroup.getCheckedRadioButtonId()) {
        default:
        case R.id.radoRFModeMHS:
        	rfTypeIndex = 0;
        	break;
        case R.id.radoRFModeASF:
        	rfTypeIndex = 1;
        	break;
        case R.id.radoRFModeTLMY:
        	rfTypeIndex = 2;
        	break;
        case R.id.radoRFModeADV:
        	rfTypeIndex = 3;
        	break;
        case R.id.radoRFModeFlysky:
        	rfTypeIndex = 4;
        	break;
    	}	
    	
    	// The reverse timer is kept per RF mode. The slot for the checked mode picks one of ten
    	// buttons, and a value outside 1 to 10 leaves the group unchanged.
    	switch (currentIcsData.getBaktimIndex(rfTypeIndex)) {
    	case 1:
    		radioThBaktim.check(R.id.radioBaktim1);
    		break;
    	case 2:
    		radioThBaktim.check(R.id.radioBaktim2);
    		break;
    	case 3:
    		radioThBaktim.check(R.id.radioBaktim3);
    		break;
    	case 4:
    		radioThBaktim.check(R.id.radioBaktim4);
    		break;
    	case 5:
    		radioThBaktim.check(R.id.radioBaktim5);
    		break;
    	case 6:
    		radioThBaktim.check(R.id.radioBaktim6);
    		break;
    	case 7:
    		radioThBaktim.check(R.id.radioBaktim7);
    		break;
    	case 8:
    		radioThBaktim.check(R.id.radioBaktim8);
    		break;
    	case 9:
    		radioThBaktim.check(R.id.radioBaktim9);
    		break;
    	case 10:
    		radioThBaktim.check(R.id.radioBaktim10);
    		break;
    	default:
    		break;
    	}
    	seekNeutralBrake.setProgress(currentIcsData.getNeutralBrake());
    	seekMotorConst.setProgress(currentIcsData.getMotorConst());

    	// Curve control values outside 1 to 3 leave the current selection as it is.
    	switch (currentIcsData.getCurveControlIndex()) {
    	case 1:
    		radioThCurveCont.check(R.id.radioCurveCont1);
    		break;
    	case 2:
    		radioThCurveCont.check(R.id.radioCurveCont2);
    		break;
    	case 3:
    		radioThCurveCont.check(R.id.radioCurveCont3);
    		break;
    	default:
    		break;
    	}
    	
    	seekFPunch.setProgress(currentIcsData.getThPunch());
    	
    	Log.i(LOGTAG, "getThMaxRevolutionIndexaaa:" + currentIcsData.getThMaxRevolutionIndex());
    	
 		// Version 1 devices show the max speed rows and hide the motor type and timing rows, and
 		// any other version shows the reverse. Because these are the same views that
 		// viewMaxSpeedEx and viewThEx change, whichever method runs last decides what is shown.
 		if( currentIcsData.getEvoVersion() == 1) {
			linearMotorType.setVisibility(View.GONE);
	    	linearMotorTypeRange.setVisibility(View.GONE);
	   		linearMotorTiming.setVisibility(View.GONE);
	   		llMotorTiming.setVisibility(View.GONE);
    		
		   	linearMaxSpeedTitle.setVisibility(View.VISIBLE);
			linearMaxSpeed.setVisibility(View.VISIBLE);
			llMaxSpeedValue.setVisibility(View.VISIBLE);
	   		
		   	seekMaxSP.setProgress(currentIcsData.getThMaxRevolution());

		} else {
			linearMotorType.setVisibility(View.VISIBLE);
	    	linearMotorTypeRange.setVisibility(View.VISIBLE);
	   		linearMotorTiming.setVisibility(View.VISIBLE);
	   		llMotorTiming.setVisibility(View.VISIBLE);
    		
		   	linearMaxSpeedTitle.setVisibility(View.GONE);
			linearMaxSpeed.setVisibility(View.GONE);
			llMaxSpeedValue.setVisibility(View.GONE);
    		
		   	// Motor range 0 to 3 picks Free, Red, Blue or Green, and any other value shows Free.
		   	switch( currentIcsData.getMotoerType() ) {
	    	case 0:
	    		radioMotorTypeRange.check(R.id.radioMotorFree);
	    		break;
	    	case 1:
	    		radioMotorTypeRange.check(R.id.radioMotorRed);
	    		break;
	    	case 2:
	    		radioMotorTypeRange.check(R.id.radioMotorBlue);
	    		break;
	    	case 3:
	    		radioMotorTypeRange.check(R.id.radioMotorGreen);
	    		break;
	    	default:
	    		radioMotorTypeRange.check(R.id.radioMotorFree);
		   	}
			
	   		seekMotorTiming.setProgress(currentIcsData.getMotorTiming());
		}
   		
    	// Throttle bars have null callbacks, so these pushes change only the bar and its text, not
    	// the model.
    	seekThNeutral.setProgress(currentIcsData.getThNutralPos());
    	seekThHiPoint.setProgress(currentIcsData.getThHiPos());
    	seekThBackPoint.setProgress(currentIcsData.getThBackPos());
    	
    	seekThNeutralRange.setProgress(currentIcsData.getThNeutralRange());    
    	
	}
	
	/**
	 * 読み書きの設定
	 * @param prm
	 */
	private void writeEnable( boolean prm ) {
		View v = mainView.findViewById(R.id.btnSave);
		v.setEnabled(prm);
	}
	
	/**
	 * 画面の値をcurrentIcsDataへ反映する
	 */
	private void updateCurrentIcsData() {
		
    	// For each setting that has both presets and a bar, a checked preset wins and is stored by
    	// index. Only when no button is checked (id -1) does the bar's progress go into the model.
    	// For example, with radioGainL3 checked, setStPowerLIndex(3) is called and seekStPowerL is
    	// ignored.
    	switch (radioStGainL.getCheckedRadioButtonId()) {
    	case R.id.radioGainL1:
    		currentIcsData.setStPowerLIndex(1);
    		break;
    	case R.id.radioGainL2:
    		currentIcsData.setStPowerLIndex(2);
    		break;
    	case R.id.radioGainL3:
    		currentIcsData.setStPowerLIndex(3);
    		break;
    	case R.id.radioGainL4:
    		currentIcsData.setStPowerLIndex(4);
    		break;
    	case R.id.radioGainL5:
    		currentIcsData.setStPowerLIndex(5);
    		break;
    	default:
    		currentIcsData.setStPowerL(seekStPowerL.getProgress());
    		break;
    	}

    	switch (radioStGainH.getCheckedRadioButtonId()) {
    	case R.id.radioGainH1:
    		currentIcsData.setStPowerHIndex(1);
    		break;
    	case R.id.radioGainH2:
    		currentIcsData.setStPowerHIndex(2);
    		break;
    	case R.id.radioGainH3:
    		currentIcsData.setStPowerHIndex(3);
    		break;
    	case R.id.radioGainH4:
    		currentIcsData.setStPowerHIndex(4);
    		break;
    	case R.id.radioGainH5:
    		currentIcsData.setStPowerHIndex(5);
    		break;
    	default:
    		currentIcsData.setStPowerH(seekStPowerH.getProgress());
    		break;
    	}

    	switch (radioStSpeed.getCheckedRadioButtonId()) {
    	case R.id.radioStSpeedType1:
    		currentIcsData.setStSpeedIndex(1);
    		break;
    	case R.id.radioStSpeedType2:
    		currentIcsData.setStSpeedIndex(2);
    		break;
    	case R.id.radioStSpeedType3:
    		currentIcsData.setStSpeedIndex(3);
    		break;
    	case R.id.radioStSpeedType4:
    		currentIcsData.setStSpeedIndex(4);
    		break;
    	case R.id.radioStSpeedType5:
    		currentIcsData.setStSpeedIndex(5);
    		break;
    	default:
    		currentIcsData.setStSpeed(seekStSpeed.getProgress());
    		break;
    	}

    	// Bars with no preset group are copied straight across.
    	currentIcsData.setStPnch(seekStPnch.getProgress());
    	currentIcsData.setStNutralBand(seekStNeutralBand.getProgress());
    	currentIcsData.setStNutralOffset(seekStNeutralOffset.getProgress());

    	// A field that does not hold a decimal integer, such as an empty one, keeps the limit
    	// that currentIcsData holds.
    	int upper = currentIcsData.getStParamU();
    	int lower = currentIcsData.getStParamL();
    	try {
    		upper = Integer.parseInt(textServoUpperLimit.getText().toString());
    	} catch (NumberFormatException e) { }
    	try {
    		lower = Integer.parseInt(textServoLowerLimit.getText().toString());
    	} catch (NumberFormatException e) { }
    	
    	currentIcsData.setStParamU(upper);
    	currentIcsData.setStParamL(lower);
    	
    	switch (radioStDump.getCheckedRadioButtonId()) {
    	case R.id.radioDumpNomal:
    		currentIcsData.setDumpIndex(2);
    		break;
    	case R.id.radioDumpOver:
    		currentIcsData.setDumpIndex(1);
    		break;
    	case R.id.radioDumpSmooth:
    		currentIcsData.setDumpIndex(3);
    		break;
    	default:
    		currentIcsData.setDump(seekStDumping.getProgress());
    		break;
    	}

    	// With no motor type checked, a toast is shown and the model keeps its previous type.
    	switch (radioMotorType.getCheckedRadioButtonId()) {
    	case R.id.radioMotorType1:
    		currentIcsData.setMotorType(1);
    		break;
    	case R.id.radioMotorType2:
    		currentIcsData.setMotorType(2);
    		break;
    	default:
    		Toast.makeText(
        			ICSEdit.this,
        			"Not found ESC Mode is value.",
    				Toast.LENGTH_SHORT).show();
    		break;
    	}

    	// Same mapping as in initViewIcsData, so the reverse timer is written to the slot of the
    	// mode now checked.
    	int rfTypeIndex = 0;
    	switch (radioRFModeGroup.getCheckedRadioButtonId()) {
        default:
        case R.id.radoRFModeMHS:
        	rfTypeIndex = 0;
        	break;
        case R.id.radoRFModeASF:
        	rfTypeIndex = 1;
        	break;
        case R.id.radoRFModeTLMY:
        	rfTypeIndex = 2;
        	break;
        case R.id.radoRFModeADV:
        	rfTypeIndex = 3;
        	break;
        case R.id.radoRFModeFlysky:
        	rfTypeIndex = 4;
        	break;
    	}
    	// With no reverse-timer button checked, a toast is shown and the slot is left unchanged.
    	switch (radioThBaktim.getCheckedRadioButtonId()) {
    	case R.id.radioBaktim1:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 1);
    		break;
    	case R.id.radioBaktim2:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 2);
    		break;
    	case R.id.radioBaktim3:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 3);
    		break;
    	case R.id.radioBaktim4:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 4);
    		break;
    	case R.id.radioBaktim5:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 5);
    		break;
    	case R.id.radioBaktim6:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 6);
    		break;
    	case R.id.radioBaktim7:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 7);
    		break;
    	case R.id.radioBaktim8:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 8);
    		break;
    	case R.id.radioBaktim9:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 9);
    		break;
    	case R.id.radioBaktim10:
    		currentIcsData.setBaktimIndex(rfTypeIndex, 10);
    		break;
    	default:
    		Toast.makeText(
        			ICSEdit.this,
        			"Not found Reverse Timer is value.",
    				Toast.LENGTH_SHORT).show();
    		break;
    	}
    	
    	switch (radioThNeutralBrake.getCheckedRadioButtonId()) {
    	case R.id.radioNBrake1:
    		currentIcsData.setNeutralBrakeIndex(1);
    		break;
    	case R.id.radioNBrake2:
    		currentIcsData.setNeutralBrakeIndex(2);
    		break;
    	case R.id.radioNBrake3:
    		currentIcsData.setNeutralBrakeIndex(3);
    		break;
    	case R.id.radioNBrake4:
    		currentIcsData.setNeutralBrakeIndex(4);
    		break;
    	case R.id.radioNBrake5:
    		currentIcsData.setNeutralBrakeIndex(5);
    		break;
    	default:
    		currentIcsData.setNeutralBrake(seekNeutralBrake.getProgress());
    		break;
    	}
    	
    	switch (radioThMotorConst.getCheckedRadioButtonId()) {
    	case R.id.radioMotorConst1:
    		currentIcsData.setMotorConstIndex(1);
    		break;
    	case R.id.radioMotorConst2:
    		currentIcsData.setMotorConstIndex(2);
    		break;
    	case R.id.radioMotorConst3:
    		currentIcsData.setMotorConstIndex(3);
    		break;
    	case R.id.radioMotorConst4:
    		currentIcsData.setMotorConstIndex(4);
    		break;
    	case R.id.radioMotorConst5:
    		currentIcsData.setMotorConstIndex(5);
    		break;
    	default:
    		currentIcsData.setMotorConst(seekMotorConst.getProgress());
    		break;
    	}

    	// With no curve button checked, the model keeps its value.
    	switch (radioThCurveCont.getCheckedRadioButtonId()) {
    	case R.id.radioCurveCont1:
    		currentIcsData.setCurveControlIndex(1);
    		break;
    	case R.id.radioCurveCont2:
    		currentIcsData.setCurveControlIndex(2);
    		break;
    	case R.id.radioCurveCont3:
    		currentIcsData.setCurveControlIndex(3);
    		break;
    	default:
    		break;
    	}
    	
    	switch (radioThFPunch.getCheckedRadioButtonId()) {
    	case R.id.radioFPunch1:
    		currentIcsData.setThPunchIndex(1);
    		break;
    	case R.id.radioFPunch2:
    		currentIcsData.setThPunchIndex(2);
    		break;
    	case R.id.radioFPunch3:
    		currentIcsData.setThPunchIndex(3);
    		break;
    	case R.id.radioFPunch4:
    		currentIcsData.setThPunchIndex(4);
    		break;
    	case R.id.radioFPunch5:
    		currentIcsData.setThPunchIndex(5);
    		break;
    	default:
    		currentIcsData.setThPunch(seekFPunch.getProgress());
    		break;
    	}
    	
    	// The six max speed buttons map to indices 1 to 6. The three low-range buttons are 4, 5
    	// and 6.
    	switch (radioThMaxSpeed.getCheckedRadioButtonId()) {
    	case R.id.radioMaxSpeed1:
    		currentIcsData.setThMaxRevolutionIndex(1);
    		break;
    	case R.id.radioMaxSpeed2:
    		currentIcsData.setThMaxRevolutionIndex(2);
    		break;
    	case R.id.radioMaxSpeed3:
    		currentIcsData.setThMaxRevolutionIndex(3);
    		break;
        case R.id.radioMaxSpeedLowA:
        	currentIcsData.setThMaxRevolutionIndex(4);
        	break;
        case R.id.radioMaxSpeedLowB:
        	currentIcsData.setThMaxRevolutionIndex(5);
        	break;
        case R.id.radioMaxSpeedLowC:
        	currentIcsData.setThMaxRevolutionIndex(6);
        	break;            	
    	default:
    		currentIcsData.setThMaxRevolution(seekMaxSP.getProgress());
    		break;
    	}

    	// モータータイプ
    	switch (radioMotorTypeRange.getCheckedRadioButtonId()) {
    	// Both Free and no selection store motor type 0.
    	case R.id.radioMotorRed:
    		currentIcsData.setMotoerType(1);
    		break;
    	case R.id.radioMotorBlue:
    		currentIcsData.setMotoerType(2);
    		break;
        case R.id.radioMotorGreen:
        	currentIcsData.setMotoerType(3);
        	break;            	
    	case R.id.radioMotorFree:
    		currentIcsData.setMotoerType(0);
    		break;
    	default:
    		currentIcsData.setMotoerType(0);
    		break;
    	}

    	// モータータイミング
		currentIcsData.setMotorTiming(seekMotorTiming.getProgress());

    	// A checked neutral range button sets the index 1 to 3, and otherwise the bar value is
    	// stored.
    	switch (radioThNutralRange.getCheckedRadioButtonId()) {
    	case R.id.radioNutralRangeNarrow:
    		currentIcsData.setNeutralRangeIndex(1);
    		break;
    	case R.id.radioNutralRangeMid:
    		currentIcsData.setNeutralRangeIndex(2);
    		break;
    	case R.id.radioNutralRangeWide:
    		currentIcsData.setNeutralRangeIndex(3);
    		break;
    	default:
    		currentIcsData.setThNeutralRange(seekThNeutralRange.getProgress());
    		break;
    	}

    	//ブレーキレシオ
    	currentIcsData.setThBrakeConst(seekThBrakeConst.getProgress());
    	
    	// The remaining bar-only values are copied last. They do not depend on any radio group.
    	currentIcsData.setThNutralPos(seekThNeutral.getProgress());
    	currentIcsData.setThHiPos(seekThHiPoint.getProgress());
    	currentIcsData.setThBackPos(seekThBackPoint.getProgress());
    	
    	currentIcsData.setServoConst(seekStServoConst.getProgress());
    	
    	
    	currentIcsData.setJrSt(seekJrSt.getProgress());
    	currentIcsData.setJrTh(seekJrTh.getProgress());

	}
	
	/**
	 * Shows a raw ST block on the Adv tab as unsigned decimals separated by spaces. Bytes 0 to 9
	 * go on the first line and bytes 10 to 19 on the second. A null block clears both lines.
	 */
	private void setAdvIcsStData(final byte [] datas) {
		TextView txt = (TextView)adView.findViewById(R.id.txtData1);
		TextView txt2 = (TextView)adView.findViewById(R.id.txtData2);
		if( datas == null ){
			txt.setText("");
			txt2.setText("");
		} else {
			int x = 0;
	    	StringBuffer sb = new StringBuffer();
	    	for( x=0; x<10; x++ ) {
	    		// Masking with 0xff turns a signed byte into 0 to 255; for example, byte -1
	    		// becomes 255 and byte -58 becomes 198.
	    		sb.append(Integer.toString(datas[x] & 0xff));
	    		sb.append(' ');
	    	}
	    	txt.setText(sb.toString());
	    	Log.i(LOGTAG, "Data:" + sb.toString());
	    	sb = new StringBuffer();
	    	// This loop continues from x = 10 and stops at the end of the array or at index 19,
	    	// whichever comes first.
	    	for( ; x<datas.length && x<20; x++ ) {
	    		sb.append(Integer.toString(datas[x] & 0xff));
	    		sb.append(' ');
	    	}
	    	txt2.setText(sb.toString());
	    	Log.i(LOGTAG, "Data:" + sb.toString());
		}
	}
	/**
	 * Same layout for a TH block: bytes 0 to 9 on the first line and 10 to 17 on the second, with
	 * null clearing both lines.
	 */
	private void setAdvIcsThData(final byte [] datas) {
		TextView txt = (TextView)adView.findViewById(R.id.txtEscData1);
		TextView txt2 = (TextView)adView.findViewById(R.id.txtEscData2);
		if( datas == null ){
			txt.setText("");
			txt2.setText("");
		} else {
			int x = 0;
	    	StringBuffer sb = new StringBuffer();
	    	for( x=0; x<10; x++ ) {
	    		sb.append(Integer.toString(datas[x] & 0xff));
	    		sb.append(' ');
	    	}
	    	txt.setText(sb.toString());
	    	Log.i(LOGTAG, "EscData:" + sb.toString());
	    	sb = new StringBuffer();
	    	for( ; x<18; x++ ) {
	    		sb.append(Integer.toString(datas[x] & 0xff));
	    		sb.append(' ');
	    	}
	    	txt2.setText(sb.toString());
	    	Log.i(LOGTAG, "EscData:" + sb.toString());
		}	
	}

	/**
	 * 画面を設定する
	 */
	private void initView() {

		// Reset
		currentIcsData = new IcsData();
		// This gives the initSeekBar calls below a model to read their starting values from and to
		// write callback values into.
		currentIcsData.init();
		// Reset restores the default values, or creates a new model if there is none, and repaints
		// every widget from it.
		Button button = (Button)mainView.findViewById(R.id.btnInit);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( currentIcsData != null ) {
					currentIcsData.init();
				} else {
					currentIcsData = new IcsData();
					currentIcsData.init();					
				}
				initViewIcsData();
				
				Toast.makeText(
							ICSEdit.this,
                			getString(R.string.ResetOK),
            				Toast.LENGTH_SHORT).show();
			}
		});

		// The second reset button uses initMa() instead of init() and otherwise works the same
		// way.
		button = (Button)mainView.findViewById(R.id.btnInitMA);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( currentIcsData != null ) {
					currentIcsData.initMa();
				} else {
					currentIcsData = new IcsData();
					currentIcsData.initMa();					
				}
				initViewIcsData();
				
				Toast.makeText(
							ICSEdit.this,
                			getString(R.string.ResetOK),
            				Toast.LENGTH_SHORT).show();
			}
		});
		
		
		// Read
		button = (Button)mainView.findViewById(R.id.btnLoad);
		button.setTextColor(Color.BLUE);
		// A new ReadTask is made on every click, because an AsyncTask instance can be executed
		// only once.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ReadTask().execute();
			}
		});

		// Write
		btnSave = (Button)mainView.findViewById(R.id.btnSave);
		// The write button shows only when the stored "exmode" preference is "ON". INVISIBLE keeps
		// its space in the layout.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String exWriteMode = pref.getString("exmode", "OFF");
		if( "ON".equals(exWriteMode) ) {
			btnSave.setVisibility(View.VISIBLE);
		} else {
			btnSave.setVisibility(View.INVISIBLE);
		}
		btnSave.setTextColor(Color.RED);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new WriteTask().execute();
			}
		});
		
		
		// These flags must be loaded before viewMaxSpeedEx and viewThEx run further down in this
		// method.
		maxSpeedExFlg = pref.getBoolean("MaxSpeedEx", false);
		thExFlg = pref.getBoolean("ThExFlg",false);
		
		// Opens ICSMain for a result. onActivityResult picks up the chosen title and address under
		// SELECTBT_ACTIVITY.
		button = (Button)mainView.findViewById(R.id.btnSelectBT);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ICSEdit.this,ICSMain.class);
				startActivityForResult(intent, SELECTBT_ACTIVITY);
			}
		});

		// The six Adv buttons each append one letter and let commandCheck test the buffer for a
		// toggle sequence.
		button = (Button)adView.findViewById(R.id.btnU);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("U");
				commandCheck();
			}
		});
		button = (Button)adView.findViewById(R.id.btnD);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("D");
				commandCheck();
			}
		});
		button = (Button)adView.findViewById(R.id.btnL);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("L");
				commandCheck();
			}
		});
		button = (Button)adView.findViewById(R.id.btnR);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("R");
				commandCheck();
			}
		});
		button = (Button)adView.findViewById(R.id.btnB);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("B");
				commandCheck();
			}
		});
		button = (Button)adView.findViewById(R.id.btnA);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandBuff.append("A");
				commandCheck();
			}
		});

		//Adapter status
		lblStatus = (TextView)mainView.findViewById(R.id.lblStatus);
		
		//Select Bluetooth Adapter
		lblSelectBt = (TextView)mainView.findViewById(R.id.lblSelectBt);
		// mSerial must already exist here, which is why onCreate creates it before calling
		// initView.
		lblSelectBt.setText("Adapter:" + mSerial.getTitle());
		
		// These flags start cleared, so the first bar updates from the initSeekBar calls below can
		// set the radio groups.
		for( int x=0; x<10; x++ ) flagRadio[x] = false;

    	// ゲイン
		radioStGainL = (RadioGroup)stView.findViewById(R.id.radioGainL);
		// Choosing a preset stores its index, and the model derives a bar value that is pushed to
		// the bar. The flag set first stops the bar callback from checking the radio again.
		radioStGainL.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				flagRadio[0] = true;
				switch (radioStGainL.getCheckedRadioButtonId()) {
		    	case R.id.radioGainL1:
		    		currentIcsData.setStPowerLIndex(1);
		    		break;
		    	case R.id.radioGainL2:
		    		currentIcsData.setStPowerLIndex(2);
		    		break;
		    	case R.id.radioGainL3:
		    		currentIcsData.setStPowerLIndex(3);
		    		break;
		    	case R.id.radioGainL4:
		    		currentIcsData.setStPowerLIndex(4);
		    		break;
		    	case R.id.radioGainL5:
		    		currentIcsData.setStPowerLIndex(5);
		    		break;
		    	}
				seekStPowerL.setProgress(currentIcsData.getStPowerL());
			}
		});
    	textStPowerL = (EditText)stView.findViewById(R.id.txtStPowerL);
    	seekStPowerL = (SeekBar)stView.findViewById(R.id.seekStPowerL);
    	Button btnStPowerLp = (Button)stView.findViewById(R.id.btnStPowerLp);
    	Button btnStPowerLn = (Button)stView.findViewById(R.id.btnStPowerLn);
    	// The bar runs from 1 to 255. A value set from the bar is stored and then mapped back to a
    	// preset. Index -1 clears the group, so a value that matches no preset shows no checked
    	// button.
    	initSeekBar(textStPowerL, seekStPowerL, 1, 255, currentIcsData.getStPowerL(), btnStPowerLp, btnStPowerLn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setStPowerL(prm);
						if( flagRadio[0] == false ) {
							switch(currentIcsData.getStPowerLIndex()) {
					    	case -1:
					    		radioStGainL.clearCheck();
					    		break;
					    	case 1:
					    		radioStGainL.check(R.id.radioGainL1);
					    		break;
					    	case 2:
					    		radioStGainL.check(R.id.radioGainL2);
					    		break;
					    	case 3:
					    		radioStGainL.check(R.id.radioGainL3);
					    		break;
					    	case 4:
					    		radioStGainL.check(R.id.radioGainL4);
					    		break;
					    	case 5:
					    		radioStGainL.check(R.id.radioGainL5);
					    		break;
					    	}
						}
						flagRadio[0] = false;
					}
				}
    	);

    	//radioStGainH
    	radioStGainH = (RadioGroup)stView.findViewById(R.id.radioGainH);
    	// High gain uses the same listener, callback and flag pattern as low gain, with flag index
    	// 1.
    	radioStGainH.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				flagRadio[1] = true;
				switch (radioStGainH.getCheckedRadioButtonId()) {
		    	case R.id.radioGainH1:
		    		currentIcsData.setStPowerHIndex(1);
		    		break;
		    	case R.id.radioGainH2:
		    		currentIcsData.setStPowerHIndex(2);
		    		break;
		    	case R.id.radioGainH3:
		    		currentIcsData.setStPowerHIndex(3);
		    		break;
		    	case R.id.radioGainH4:
		    		currentIcsData.setStPowerHIndex(4);
		    		break;
		    	case R.id.radioGainH5:
		    		currentIcsData.setStPowerHIndex(5);
		    		break;
		    	}
				seekStPowerH.setProgress(currentIcsData.getStPowerH());
			}
		});
    	textStPowerH = (EditText)stView.findViewById(R.id.txtStPowerH);
    	seekStPowerH = (SeekBar)stView.findViewById(R.id.seekStPowerH);
    	Button btnStPowerHp = (Button)stView.findViewById(R.id.btnStPowerHp);
    	Button btnStPowerHn = (Button)stView.findViewById(R.id.btnStPowerHn);
    	initSeekBar(textStPowerH, seekStPowerH, 1, 255, currentIcsData.getStPowerH(), btnStPowerHp, btnStPowerHn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setStPowerH(prm);
						if( flagRadio[1] == false ) {
							switch(currentIcsData.getStPowerHIndex()) {
					    	case -1:
					    		radioStGainH.clearCheck();
					    		break;
					    	case 1:
					    		radioStGainH.check(R.id.radioGainH1);
					    		break;
					    	case 2:
					    		radioStGainH.check(R.id.radioGainH2);
					    		break;
					    	case 3:
					    		radioStGainH.check(R.id.radioGainH3);
					    		break;
					    	case 4:
					    		radioStGainH.check(R.id.radioGainH4);
					    		break;
					    	case 5:
					    		radioStGainH.check(R.id.radioGainH5);
					    		break;
					    	}
						}
						flagRadio[1] = false;
					}
				}
    	);
    	// スピードタイプ
    	radioStSpeed = (RadioGroup)stView.findViewById(R.id.radioStSpeedType);
    	// Steering speed follows the same pattern with flag index 2 and five presets.
    	radioStSpeed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				flagRadio[2] = true;
				switch (radioStSpeed.getCheckedRadioButtonId()) {
		    	case R.id.radioStSpeedType1:
		    		currentIcsData.setStSpeedIndex(1);
		    		break;
		    	case R.id.radioStSpeedType2:
		    		currentIcsData.setStSpeedIndex(2);
		    		break;
		    	case R.id.radioStSpeedType3:
		    		currentIcsData.setStSpeedIndex(3);
		    		break;
		    	case R.id.radioStSpeedType4:
		    		currentIcsData.setStSpeedIndex(4);
		    		break;
		    	case R.id.radioStSpeedType5:
		    		currentIcsData.setStSpeedIndex(5);
		    		break;
		    	}
				seekStSpeed.setProgress(currentIcsData.getStSpeed());
			}
		});
    	textStSpeed = (EditText)stView.findViewById(R.id.txtStSpeed);
    	seekStSpeed = (SeekBar)stView.findViewById(R.id.seekStSpeed);
    	Button btnStSpeedp = (Button)stView.findViewById(R.id.btnStSpeedp);
    	Button btnStSpeedn = (Button)stView.findViewById(R.id.btnStSpeedn);
    	initSeekBar(textStSpeed, seekStSpeed, 1, 255, currentIcsData.getStSpeed(), btnStSpeedp, btnStSpeedn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setStSpeed(prm);
						if( flagRadio[2] == false ) {
							switch(currentIcsData.getStSpeedIndex()) {
					    	case -1:
					    		radioStSpeed.clearCheck();
					    		break;
					    	case 1:
					    		radioStSpeed.check(R.id.radioStSpeedType1);
					    		break;
					    	case 2:
					    		radioStSpeed.check(R.id.radioStSpeedType2);
					    		break;
					    	case 3:
					    		radioStSpeed.check(R.id.radioStSpeedType3);
					    		break;
					    	case 4:
					    		radioStSpeed.check(R.id.radioStSpeedType4);
					    		break;
					    	case 5:
					    		radioStSpeed.check(R.id.radioStSpeedType5);
					    		break;
					    	}
						}
						flagRadio[2] = false;
					}
				}
    	);
    	
    	// パンチ (1～20)
    	textStPnch = (EditText)stView.findViewById(R.id.textPnch);
    	seekStPnch = (SeekBar)stView.findViewById(R.id.seekPnch);
    	Button btnPnchP = (Button)stView.findViewById(R.id.btnPnchp);
    	Button btnPnchN = (Button)stView.findViewById(R.id.btnPnchn);
    	// The bars with a null callback only move their text. Their values reach the model in
    	// updateCurrentIcsData or when initViewIcsData pushes them.
    	initSeekBar(textStPnch, seekStPnch, 1, 20, 10, btnPnchP, btnPnchN, null);
    	
    	// ニュートラルバンド 0～10
    	textStNeutralBand = (EditText)stView.findViewById(R.id.txtStNeutralBand);
    	seekStNeutralBand = (SeekBar)stView.findViewById(R.id.seekStNeutralBand);
    	Button btnStNeutralBandp = (Button)stView.findViewById(R.id.btnStNeutralBandp);
    	Button btnStNeutralBandn = (Button)stView.findViewById(R.id.btnStNeutralBandn);
    	initSeekBar(textStNeutralBand, seekStNeutralBand, 0, 10, 3, btnStNeutralBandp, btnStNeutralBandn, null);
    	
    	// ニュートラルオフセット 1～255
    	textStNeutralOffset = (EditText)stView.findViewById(R.id.txtStNeutralOffset);
    	seekStNeutralOffset = (SeekBar)stView.findViewById(R.id.seekStNeutralOffset);
    	Button btnStNeutralOffsetp = (Button)stView.findViewById(R.id.btnStNeutralOffsetp);
    	Button btnStNeutralOffsetn = (Button)stView.findViewById(R.id.btnStNeutralOffsetn);
    	initSeekBar(textStNeutralOffset, seekStNeutralOffset, 1, 255, 128, btnStNeutralOffsetp, btnStNeutralOffsetn, null);

    	// 動作限界
    	textServoUpperLimit = (EditText)stView.findViewById(R.id.txtServoUpperLimit);
    	// The servo limits are plain text fields with no listener. They are read only when a write
    	// starts.
    	textServoLowerLimit = (EditText)stView.findViewById(R.id.txtServoLowerLimit);
    	
    	// 微振動吸収
    	radioStDump = (RadioGroup)stView.findViewById(R.id.radioDump);
    	// Dump has three presets. Over stores index 1, Normal 2 and Smooth 3, matching
    	// updateCurrentIcsData, and the group uses flag index 3.
    	radioStDump.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				flagRadio[3] = true;
		    	switch (radioStDump.getCheckedRadioButtonId()) {
		    	case R.id.radioDumpOver:
		    		currentIcsData.setDumpIndex(1);
		    		break;
		    	case R.id.radioDumpNomal:
		    		currentIcsData.setDumpIndex(2);
		    		break;
		    	case R.id.radioDumpSmooth:
		    		currentIcsData.setDumpIndex(3);
		    		break;
		    	default:
		    		break;
		    	}
		    	seekStDumping.setProgress(currentIcsData.getDump());
			}
		});
    	//textStDumping
    	textStDumping = (EditText)stView.findViewById(R.id.txtDumping);
    	seekStDumping = (SeekBar)stView.findViewById(R.id.seekDumping);
    	Button btnDumpingp = (Button)stView.findViewById(R.id.btnDumpingp);
    	Button btnDumpingn = (Button)stView.findViewById(R.id.btnDumpingn);
    	initSeekBar(textStDumping, seekStDumping, 1, 255, currentIcsData.getDump(), btnDumpingp, btnDumpingn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setDump(prm);
						if( flagRadio[3] == false ) {
							switch(currentIcsData.getDumpIndex()) {
					    	case -1:
					    		radioStDump.clearCheck();
					    		break;
					    	case 1:
					    		radioStDump.check(R.id.radioDumpOver);
					    		break;
					    	case 2:
					    		radioStDump.check(R.id.radioDumpNomal);
					    		break;
					    	case 3:
					    		radioStDump.check(R.id.radioDumpSmooth);
					    		break;
					    	}
						}
						flagRadio[3] = false;
					}
				}
    	);
    	
		// バッテリーセーブ
		radioBatterySave = (RadioGroup)jrView.findViewById(R.id.radioBatterySave);
		// Battery save is only set to Off here; no shown code reads it back.
		radioBatterySave.check(R.id.radioBatterySaveOff);

		radioMotorType = (RadioGroup)thView.findViewById(R.id.radioMotorType);
		radioMotorType.check(R.id.radioMotorType1);
		
        // Changing RF mode only relabels the first reverse-timer button with a text chosen for
        // that mode. It does not change the model.
        radioRFModeGroup = (DeepRadioGroup)thView.findViewById(R.id.radoRFModeGroup);
        radioRFModeGroup.check(R.id.radoRFModeMHS);
        radioRFModeGroup.setOnCheckedChangeListener( new DeepRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId) {
				switch( checkedId ){
				case R.id.radoRFModeMHS:
					((RadioButton)thView.findViewById(R.id.radioBaktim1)).setText("2.8");
					break;
				case R.id.radoRFModeASF:
					((RadioButton)thView.findViewById(R.id.radioBaktim1)).setText("8");
					break;
				case R.id.radoRFModeTLMY:
					((RadioButton)thView.findViewById(R.id.radioBaktim1)).setText("2.5");
					break;
				case R.id.radoRFModeADV:
					((RadioButton)thView.findViewById(R.id.radioBaktim1)).setText("0.99");
					break;
				case R.id.radoRFModeFlysky:
					((RadioButton)thView.findViewById(R.id.radioBaktim1)).setText("3.0");
					break;
				}
			}
		} );
    	//拮抗戻し 1～10
    	radioThBaktim = (DeepRadioGroup)thView.findViewById(R.id.radioBaktim);
        // These are the starting selections. initViewIcsData or a read replaces them with the
        // model's values.
        radioThBaktim.check(R.id.radioBaktim2);
    	// カーブコントロール
		radioThCurveCont = (RadioGroup)thView.findViewById(R.id.radioCurveCont);
    	radioThCurveCont.check(R.id.radioCurveCont1);
    	// フルパンチ
    	radioThFPunch = (DeepRadioGroup)thView.findViewById(R.id.radioFPunch);
    	// This group's listener gets the new id as checkedId instead of asking the group. It uses
    	// flag index 6, and its callback maps indices 1 to 6 back to buttons.
    	radioThFPunch.setOnCheckedChangeListener(new DeepRadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId) {
				flagRadio[6] = true;
		    	switch (checkedId) {
		    	case R.id.radioFPunch1:
		    		currentIcsData.setThPunchIndex(1);
		    		break;
		    	case R.id.radioFPunch2:
		    		currentIcsData.setThPunchIndex(2);
		    		break;
		    	case R.id.radioFPunch3:
		    		currentIcsData.setThPunchIndex(3);
		    		break;
		    	case R.id.radioFPunch4:
		    		currentIcsData.setThPunchIndex(4);
		    		break;
		    	case R.id.radioFPunch5:
		    		currentIcsData.setThPunchIndex(5);
		    		break;
		    	case R.id.radioFPunch6:
		    		currentIcsData.setThPunchIndex(6);
		    		break;
		    	default:
		    		break;
		    	}
		    	seekFPunch.setProgress(currentIcsData.getThPunch());
			}
		});
    	textFPunch = (EditText)thView.findViewById(R.id.txtFPunch);
    	seekFPunch = (SeekBar)thView.findViewById(R.id.seekFPunch);
    	Button btnFPunchp = (Button)thView.findViewById(R.id.btnFPunchp);
    	Button btnFPunchn = (Button)thView.findViewById(R.id.btnFPunchn);
    	initSeekBar(textFPunch, seekFPunch, 0, 10, currentIcsData.getThPunch(), btnFPunchp, btnFPunchn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setThPunch(prm);
						if( flagRadio[6] == false ) {
							switch(currentIcsData.getThPunchIndex()) {
					    	case -1:
					    		radioThFPunch.clearCheck();
					    		break;
					    	case 1:
					    		radioThFPunch.check(R.id.radioFPunch1);
					    		break;
					    	case 2:
					    		radioThFPunch.check(R.id.radioFPunch2);
					    		break;
					    	case 3:
					    		radioThFPunch.check(R.id.radioFPunch3);
					    		break;
					    	case 4:
					    		radioThFPunch.check(R.id.radioFPunch4);
					    		break;
					    	case 5:
					    		radioThFPunch.check(R.id.radioFPunch5);
					    		break;
					    	case 6:
					    		radioThFPunch.check(R.id.radioFPunch6);
					    		break;
					    	}
						}
						flagRadio[6] = false;
					}
				}
    	);

    	//radioThMaxSpeed
    	radioThMaxSpeed = (DeepRadioGroup)thView.findViewById(R.id.radioMaxSpeed);
    	// The max speed presets use flag index 7. Its bar runs from 11 to 45, so a progress under
    	// 11 is raised to 11 in the shared bar listener.
    	radioThMaxSpeed.setOnCheckedChangeListener(new DeepRadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId) {
				flagRadio[7] = true;
		    	switch (checkedId) {
		    	case R.id.radioMaxSpeed1:
		    		currentIcsData.setThMaxRevolutionIndex(1);
		    		break;
		    	case R.id.radioMaxSpeed2:
		    		currentIcsData.setThMaxRevolutionIndex(2);
		    		break;
		    	case R.id.radioMaxSpeed3:
		    		currentIcsData.setThMaxRevolutionIndex(3);
		    		break;
		    	case R.id.radioMaxSpeedLowA:
		    		currentIcsData.setThMaxRevolutionIndex(4);
		    		break;
		    	case R.id.radioMaxSpeedLowB:
		    		currentIcsData.setThMaxRevolutionIndex(5);
		    		break;
		    	case R.id.radioMaxSpeedLowC:
		    		currentIcsData.setThMaxRevolutionIndex(6);
		    		break;
		    	default:
		    		break;
		    	}
		    	seekMaxSP.setProgress(currentIcsData.getThMaxRevolution());
			}
		});
    	textMaxSP = (EditText)thView.findViewById(R.id.txtMaxSP);
    	seekMaxSP = (SeekBar)thView.findViewById(R.id.seekMaxSP);
    	Button btnMaxSPp = (Button)thView.findViewById(R.id.btnMaxSPp);
    	Button btnMaxSPn = (Button)thView.findViewById(R.id.btnMaxSPn);
    	initSeekBar(textMaxSP, seekMaxSP, 11, 45, currentIcsData.getThMaxRevolution(), btnMaxSPp, btnMaxSPn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setThMaxRevolution(prm);
						//Index
						if( flagRadio[7] == false ) {
							switch(currentIcsData.getThMaxRevolutionIndex()) {
					    	case -1:
					    		radioThMaxSpeed.clearCheck();
					    		break;
					    	case 1:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeed1);
					    		break;
					    	case 2:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeed2);
					    		break;
					    	case 3:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeed3);
					    		break;
					    	case 4:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeedLowA);
					    		break;
					    	case 5:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeedLowB);
					    		break;
					    	case 6:
					    		radioThMaxSpeed.check(R.id.radioMaxSpeedLowC);
					    		break;
					    	}
						}
						flagRadio[7] = false;
					}
				}
    	);
    	
    	// スロットル
    	txtThNeutral = (EditText)thView.findViewById(R.id.txtThNeutral);
    	// The throttle points use 0 to 255 bars with starting values 128, 200 and 87, and no
    	// callback.
    	seekThNeutral = (SeekBar)thView.findViewById(R.id.seekThNeutral);
    	Button btnThNeutralp = (Button)thView.findViewById(R.id.btnThNeutralp);
    	Button btnThNeutraln = (Button)thView.findViewById(R.id.btnThNeutraln);
    	// ニュートラルポジション ０～255
    	initSeekBar(txtThNeutral, seekThNeutral, 0, 255, 128, btnThNeutralp, btnThNeutraln, null);

    	txtThHiPoint = (EditText)thView.findViewById(R.id.txtHipoint);
    	seekThHiPoint = (SeekBar)thView.findViewById(R.id.seekHipoint);
    	Button btnHipointp = (Button)thView.findViewById(R.id.btnHipointp);
    	Button btnHipointn = (Button)thView.findViewById(R.id.btnHipointn);
    	initSeekBar(txtThHiPoint, seekThHiPoint, 0, 255, 200, btnHipointp, btnHipointn, null);

    	txtThBackPoint = (EditText)thView.findViewById(R.id.txtBackpoint);
    	seekThBackPoint = (SeekBar)thView.findViewById(R.id.seekBackpoint);
    	Button btnBackpointp = (Button)thView.findViewById(R.id.btnBackpointp);
    	Button btnBackpointn = (Button)thView.findViewById(R.id.btnBackpointn);
    	initSeekBar(txtThBackPoint, seekThBackPoint, 0, 255, 87, btnBackpointp, btnBackpointn, null);
    	
    	txtStServoConst = (EditText)stView.findViewById(R.id.txtStServoConst);
    	seekStServoConst = (SeekBar)stView.findViewById(R.id.seekStServoConst);
    	Button btnStServoConstp = (Button)stView.findViewById(R.id.btnStServoConstp);
    	Button btnStServoConstn = (Button)stView.findViewById(R.id.btnStServoConstn);
    	// Servo const uses a 1 to 10 bar that starts at 6.
    	initSeekBar(txtStServoConst, seekStServoConst, 1, 10, 6, btnStServoConstp, btnStServoConstn, null);
    	
    	// viewThEx runs after viewMaxSpeedEx and can show again the max speed value row that
    	// viewMaxSpeedEx hid.
    	viewMaxSpeedEx();

    	viewThEx();
    	
    	//radioThMotorConst
    	radioThMotorConst = (DeepRadioGroup)thView.findViewById(R.id.radioMotorConst);
    	// Motor const uses flag index 5 and a 0 to 255 bar.
    	radioThMotorConst.setOnCheckedChangeListener(new DeepRadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId) {
				flagRadio[5] = true;
		    	switch (checkedId) {
		    	case R.id.radioMotorConst1:
		    		currentIcsData.setMotorConstIndex(1);
		    		break;
		    	case R.id.radioMotorConst2:
		    		currentIcsData.setMotorConstIndex(2);
		    		break;
		    	case R.id.radioMotorConst3:
		    		currentIcsData.setMotorConstIndex(3);
		    		break;
		    	case R.id.radioMotorConst4:
		    		currentIcsData.setMotorConstIndex(4);
		    		break;
		    	case R.id.radioMotorConst5:
		    		currentIcsData.setMotorConstIndex(5);
		    		break;
		    	default:
		    		break;
		    	}
		    	seekMotorConst.setProgress(currentIcsData.getMotorConst());
			}
		});
    	
    	textMotorConst = (EditText)thView.findViewById(R.id.txtMotorConst);
    	seekMotorConst = (SeekBar)thView.findViewById(R.id.seekMotorConst);
    	Button btnMotorConstp = (Button)thView.findViewById(R.id.btnMotorConstp);
    	Button btnMotorConstn = (Button)thView.findViewById(R.id.btnMotorConstn);
    	initSeekBar(textMotorConst, seekMotorConst, 0, 255, currentIcsData.getMotorConst(), btnMotorConstp, btnMotorConstn,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setMotorConst(prm);
						if( flagRadio[5] == false ) {
							switch(currentIcsData.getMotorConstIndex()) {
					    	case -1:
					    		radioThMotorConst.clearCheck();
					    		break;
					    	case 1:
					    		radioThMotorConst.check(R.id.radioMotorConst1);
					    		break;
					    	case 2:
					    		radioThMotorConst.check(R.id.radioMotorConst2);
					    		break;
					    	case 3:
					    		radioThMotorConst.check(R.id.radioMotorConst3);
					    		break;
					    	case 4:
					    		radioThMotorConst.check(R.id.radioMotorConst4);
					    		break;
					    	case 5:
					    		radioThMotorConst.check(R.id.radioMotorConst5);
					    		break;
					    	}
						}
						flagRadio[5] = false;
					}
				}
    	);
    	
    	//radioThNeutralBrake
    	radioThNeutralBrake = (DeepRadioGroup)thView.findViewById(R.id.radioNBrake);
    	// Neutral brake uses flag index 4 and a 0 to 255 bar.
    	radioThNeutralBrake.setOnCheckedChangeListener(new DeepRadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId) {
				flagRadio[4] = true;
		    	switch (checkedId) {
		    	case R.id.radioNBrake1:
		    		currentIcsData.setNeutralBrakeIndex(1);
		    		break;
		    	case R.id.radioNBrake2:
		    		currentIcsData.setNeutralBrakeIndex(2);
		    		break;
		    	case R.id.radioNBrake3:
		    		currentIcsData.setNeutralBrakeIndex(3);
		    		break;
		    	case R.id.radioNBrake4:
		    		currentIcsData.setNeutralBrakeIndex(4);
		    		break;
		    	case R.id.radioNBrake5:
		    		currentIcsData.setNeutralBrakeIndex(5);
		    		break;
		    	default:
		    		break;
		    	}
		    	seekNeutralBrake.setProgress(currentIcsData.getNeutralBrake());
			}
		});
    	textNeutralBrake = (EditText)thView.findViewById(R.id.txtNeutralBrake);
    	seekNeutralBrake = (SeekBar)thView.findViewById(R.id.seekNeutralBrake);
    	Button btnNeutralBrakep = (Button)thView.findViewById(R.id.btnNeutralBrakep);
    	Button btnNeutralBraken = (Button)thView.findViewById(R.id.btnNeutralBraken);
    	initSeekBar(textNeutralBrake, seekNeutralBrake, 0, 255, currentIcsData.getNeutralBrake(), btnNeutralBrakep, btnNeutralBraken,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setNeutralBrake(prm);
						if( flagRadio[4] == false ) {
							switch(currentIcsData.getNeutralBrakeIndex()) {
					    	case -1:
					    		radioThNeutralBrake.clearCheck();
					    		break;
					    	case 1:
					    		radioThNeutralBrake.check(R.id.radioNBrake1);
					    		break;
					    	case 2:
					    		radioThNeutralBrake.check(R.id.radioNBrake2);
					    		break;
					    	case 3:
					    		radioThNeutralBrake.check(R.id.radioNBrake3);
					    		break;
					    	case 4:
					    		radioThNeutralBrake.check(R.id.radioNBrake4);
					    		break;
					    	case 5:
					    		radioThNeutralBrake.check(R.id.radioNBrake5);
					    		break;
					    	}
						}
						flagRadio[4] = false;
					}
				}
    	);

    	//radioThNutralRange
    	radioThNutralRange = (RadioGroup)thView.findViewById(R.id.radioNutralRange);
    	// Neutral range uses flag index 8 and three presets. Narrow stores index 1, Mid 2 and Wide
    	// 3, and its bar runs from 0 to 16.
    	radioThNutralRange.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				flagRadio[8] = true;
				switch (checkedId) {
		    	case R.id.radioNutralRangeNarrow:
		    		currentIcsData.setNeutralRangeIndex(1);
		    		break;
		    	case R.id.radioNutralRangeMid:
		    		currentIcsData.setNeutralRangeIndex(2);
		    		break;
		    	case R.id.radioNutralRangeWide:
		    		currentIcsData.setNeutralRangeIndex(3);
		    		break;
		    	default:
		    		break;
		    	}
				seekThNeutralRange.setProgress(currentIcsData.getThNeutralRange());
			}
		});
    	txtThNeutralRange = (EditText)thView.findViewById(R.id.txtThNutralRange);
    	seekThNeutralRange = (SeekBar)thView.findViewById(R.id.seekThNutralRange);
    	Button btnThNutralRangep = (Button)thView.findViewById(R.id.btnThNutralRangep);
    	Button btnThNutralRangen = (Button)thView.findViewById(R.id.btnThNutralRangen);
    	initSeekBar(txtThNeutralRange, seekThNeutralRange, 0, 16, currentIcsData.getThNeutralRange(), btnThNutralRangep, btnThNutralRangen,
    			new SeekCallback() {
					@Override
					public void setValue(int prm) {
						currentIcsData.setThNeutralRange(prm);
						if( flagRadio[8] == false ) {
							switch(currentIcsData.getNeutralRangeIndex()) {
					    	case -1:
					    		radioThNutralRange.clearCheck();
					    		break;
					    	case 1:
					    		radioThNutralRange.check(R.id.radioNutralRangeNarrow);
					    		break;
					    	case 2:
					    		radioThNutralRange.check(R.id.radioNutralRangeMid);
					    		break;
					    	case 3:
					    		radioThNutralRange.check(R.id.radioNutralRangeWide);
					    		break;
					    	}
						}
						flagRadio[8] = false;
					}
				}
    	);
    	
    	// initViewIcsData toggles these rows by device version. They must be found here, before
    	// onCreate calls initViewIcsData.
    	linearMotorType = (LinearLayout)thView.findViewById(R.id.LinearMotorType);
    	linearMotorTypeRange = (LinearLayout)thView.findViewById(R.id.LinearMotorTypeRange);
   		linearMotorTiming = (LinearLayout)thView.findViewById(R.id.LinearMotorTiming);
		llMotorTiming = (LinearLayout)thView.findViewById(R.id.LL_MotorTiming);
		linearMaxSpeedTitle = (LinearLayout)thView.findViewById(R.id.LinearMaxSpeedTitle);
		linearMaxSpeed = (LinearLayout)thView.findViewById(R.id.LinearMaxSpeed);
		llMaxSpeedValue = (LinearLayout)thView.findViewById(R.id.LL_MaxSpeedValue);
		
		radioMotorTypeRange = (RadioGroup)thView.findViewById(R.id.radioMotorTypeRange);
		radioMotorTypeRange.check(R.id.radioMotorFree);
		
		txtMotorTiming = (EditText)thView.findViewById(R.id.txtMotorTiming);
		seekMotorTiming = (SeekBar)thView.findViewById(R.id.seekMotorTiming);
    	Button btnMotorTimingp = (Button)thView.findViewById(R.id.btnMotorTimingp);
    	Button btnMotorTimingn = (Button)thView.findViewById(R.id.btnMotorTimingn);
    	// Motor timing runs from 0 to 7 and starts at 0.
    	initSeekBar(txtMotorTiming, seekMotorTiming, 0, 7, 0, btnMotorTimingp, btnMotorTimingn, null);

    	// ブレーキレシオ 1～100
    	textThBrakeConst = (EditText)thView.findViewById(R.id.txtBrekeRaito);
    	seekThBrakeConst = (SeekBar)thView.findViewById(R.id.seekBrekeRaito);
    	Button btnBrekeRaitonp = (Button)thView.findViewById(R.id.btnBrekeRaitonp);
    	Button btnBrekeRaitonn = (Button)thView.findViewById(R.id.btnBrekeRaitonn);
    	// Brake ratio runs from 1 to 100 and starts at 10.
    	initSeekBar(textThBrakeConst, seekThBrakeConst, 1, 100, 10, btnBrekeRaitonp, btnBrekeRaitonn, null);
    	// ST(0-100)
    	textJrSt = (EditText)jrView.findViewById(R.id.txtJrSTGain);
    	seekJrSt = (SeekBar)jrView.findViewById(R.id.seekJrStGain);
    	Button btnJrSTp = (Button)jrView.findViewById(R.id.btnJrSTp);
    	Button btnJrSTn = (Button)jrView.findViewById(R.id.btnJrSTn);
    	 initSeekBar(textJrSt, seekJrSt, 0, 100, 35, btnJrSTp, btnJrSTn, null);

    	// TH(0-100)
    	textJrTh = (EditText)jrView.findViewById(R.id.txtJrTHGain);
    	seekJrTh = (SeekBar)jrView.findViewById(R.id.seekJrTHGain);
    	Button btnJrTHp = (Button)jrView.findViewById(R.id.btnJrTHp);
    	Button btnJrTHn = (Button)jrView.findViewById(R.id.btnJrTHn);
    	initSeekBar(textJrTh, seekJrTh, 0, 100, 30, btnJrTHp, btnJrTHn, null);
    	
		button =(Button)adView.findViewById(R.id.btnSend);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a mail body from the four raw data lines shown on the Adv tab, plus a
				// prompt asking for the board type. It sends the body through ACTION_SEND with the
				// message/rfc822 type, so only apps that handle that type are offered.
				StringBuffer sb = new StringBuffer();
				sb.append("ICS Data\n");
				TextView txt = (TextView)adView.findViewById(R.id.txtData1);
				TextView txt2 = (TextView)adView.findViewById(R.id.txtData2);
				sb.append(txt.getText()).append(txt2.getText());
				sb.append("\nICS EscData\n");
				txt = (TextView)adView.findViewById(R.id.txtEscData1);
				txt2 = (TextView)adView.findViewById(R.id.txtEscData2);
				sb.append(txt.getText()).append(txt2.getText());
				sb.append("\n基板の種類を記述してください。");
			    //メール送信処理
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"support@mail.example"
				});
				intent.putExtra(Intent.EXTRA_SUBJECT, "ICS Data");
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Max speedの拡張設定がONの時、関連するレイアウトを表示/非表示にする
	 */
	private void viewMaxSpeedEx() {
		// With both flags off, the max speed row stays but its value row is hidden. With
		// MaxSpeedEx on, both rows show. With only ThExFlg on, this method changes nothing.
		if( maxSpeedExFlg==false && thExFlg == false) {
			thView.findViewById(R.id.LinearMaxSpeed).setVisibility(View.VISIBLE);
	    	thView.findViewById(R.id.LL_MaxSpeedValue).setVisibility(View.GONE);
			
		}
		if( maxSpeedExFlg == true ) {
			thView.findViewById(R.id.LinearMaxSpeed).setVisibility(View.VISIBLE);
	    	thView.findViewById(R.id.LL_MaxSpeedValue).setVisibility(View.VISIBLE);
		}
	}
	private void viewThEx() {
		// The first block repeats the both-off case from viewMaxSpeedEx, so either method alone
		// gives the same max speed rows.
		if( maxSpeedExFlg==false && thExFlg == false) {
			thView.findViewById(R.id.LinearMaxSpeed).setVisibility(View.VISIBLE);
	    	thView.findViewById(R.id.LL_MaxSpeedValue).setVisibility(View.GONE);
		}
		// With ThExFlg off, the extended gain, speed, dump, brake, motor const, neutral range and
		// servo const rows are hidden. ThExLayout and the plain neutral range row stay visible in
		// both branches.
		if( thExFlg == false ) {
			stView.findViewById(R.id.LL_StPowerL).setVisibility(View.GONE);
			stView.findViewById(R.id.LL_StPowerH).setVisibility(View.GONE);
			stView.findViewById(R.id.LL_StSpeed).setVisibility(View.GONE);
			stView.findViewById(R.id.LL_Dumping).setVisibility(View.GONE);
			thView.findViewById(R.id.LL_NeutralBrake).setVisibility(View.GONE);
			thView.findViewById(R.id.LL_MotorConst).setVisibility(View.GONE);
			thView.findViewById(R.id.ThExLayout).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LL_ThNutralRangeEx).setVisibility(View.GONE);
			thView.findViewById(R.id.LinearThNutralRangeNN).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LinearStServoConst1).setVisibility(View.GONE);
			stView.findViewById(R.id.LinearStServoConst2).setVisibility(View.GONE);
			
		} else {
			// With ThExFlg on, every extended row is shown, including both max speed rows,
			// whatever MaxSpeedEx holds.
			stView.findViewById(R.id.LL_StPowerL).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LL_StPowerH).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LL_StSpeed).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LL_Dumping).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LinearMaxSpeed).setVisibility(View.VISIBLE);
	    	thView.findViewById(R.id.LL_MaxSpeedValue).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LL_NeutralBrake).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LL_MotorConst).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.ThExLayout).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LL_ThNutralRangeEx).setVisibility(View.VISIBLE);
			thView.findViewById(R.id.LinearThNutralRangeNN).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LinearStServoConst1).setVisibility(View.VISIBLE);
			stView.findViewById(R.id.LinearStServoConst2).setVisibility(View.VISIBLE);
		}
	}
    private void commandCheck() {
    	// Only the last ten letters are kept. For example, "UUUDDLRLRBA" (11 letters) is cut to
    	// substring(1, 11), which gives "UUDDLRLRBA".
    	if( commandBuff.length() > 10 ) {
    		String srt = commandBuff.substring(commandBuff.length()-10, commandBuff.length());
    		commandBuff.setLength(0);
    		commandBuff.append(srt);
    	}
    	((TextView)adView.findViewById(R.id.txtAdvCommand)).setText(commandBuff);
    	String cmd = commandBuff.toString();
    	// The buffer holds at most ten letters and every sequence is ten letters long, so a match
    	// means the buffer equals it exactly and at most one branch runs. Each match clears the
    	// buffer.
    	if( cmd.endsWith("UUDDLRLRBA") ){
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putString("exmode", "ON").commit();
    		Toast.makeText(
    				ICSEdit.this,
        			getString(R.string.WriteModeTrue),
    				Toast.LENGTH_SHORT).show();
    	    btnSave.setVisibility(View.VISIBLE);
    	}
    	// Turning write mode on or off is saved to "exmode" and takes effect on the button at
    	// once, without a restart.
    	if( cmd.endsWith("UUDDLRLRAB") ){
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putString("exmode", "OFF").commit();
    		Toast.makeText(
    				ICSEdit.this,
        			getString(R.string.WriteModeFalse),
    				Toast.LENGTH_SHORT).show();    		
    	    btnSave.setVisibility(View.INVISIBLE);
    	}
    	// These toggles save MaxSpeedEx, redraw the rows, and then call initViewIcsData. That call
    	// runs last, so its version-based visibility has the final say on the max speed rows.
    	if( cmd.endsWith("LLRRDUDUBA") ) {
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putBoolean("MaxSpeedEx", true).commit();
    		maxSpeedExFlg = true;
			viewMaxSpeedEx();
			initViewIcsData();
			Toast.makeText(ICSEdit.this, "OPEN LLRRDUDUBA", Toast.LENGTH_SHORT).show();
    	}
    	if( cmd.endsWith("LLRRDUDUAB") ) {
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putBoolean("MaxSpeedEx", false).commit();
    		maxSpeedExFlg = false;
			viewMaxSpeedEx();
			initViewIcsData();
			Toast.makeText(ICSEdit.this, "CLOSE LLRRDUDUAB", Toast.LENGTH_SHORT).show();
    	}		
    	// These toggles save ThExFlg and redraw the extended rows in the same way.
    	if( cmd.endsWith("BABAABBABA") ) {
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putBoolean("ThExFlg", true).commit();
    		thExFlg = true;
			viewThEx();
			initViewIcsData();
			Toast.makeText(ICSEdit.this, "OPEN BABAABBABA", Toast.LENGTH_SHORT).show();
    	}
    	if( cmd.endsWith("BABAABBAAB") ) {
    		commandBuff.setLength(0);
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    		pref.edit().putBoolean("ThExFlg", false).commit();
    		thExFlg = false;
			viewThEx();
			initViewIcsData();
			Toast.makeText(ICSEdit.this, "CLOSE BABAABBAAB", Toast.LENGTH_SHORT).show();
    	}
    }
	/**
	 * Receives each bar value after it is raised to the bar's minimum, so the caller can store it
	 * in the model and re-sync its radio group.
	 */
	public interface SeekCallback {
		void setValue(int value);
	}

	/**
	 * Wires a text field, a bar and optional plus and minus buttons into one value within min to
	 * max. The single-cell array works as a mutable flag the anonymous listeners can share. It
	 * marks a bar change that came from typed text, so that onProgressChanged does not set the
	 * progress a second time.
	 */
	private void initSeekBar(final EditText text, final SeekBar seek, final int min , final int max, int init, Button btnP, Button btnN, final SeekCallback callback ) {
		final Boolean [] seekCancels= new Boolean[]{new Boolean(false)}; // EditTextから値を設定した時に、SeekBarへsetProgressし直さないようにするフラグ
		
    	text.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
				    // The flag is set before parsing. The setProgress below then makes the bar
				    // listener consume the flag instead of calling setProgress again.
				    seekCancels[0]=true;
				    int prm = Integer.parseInt(v.getText().toString());
				    // Typed values are clamped into range. For example, with min 1 and max 255,
				    // typing 300 sets the bar and text to 255, and typing 0 sets them to 1.
				    if( prm < min ) prm = min;
				    if( prm > max ) prm = max;
				    seek.setProgress(prm);
				    text.setText(Integer.toString(prm));
					InputMethodManager imm =(InputMethodManager)getApplicationContext().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// The keyboard is closed only after a valid number is taken.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch( Exception ex ) {
					return false; //入力エラーの場合はキーボードを閉じないようfalseを返す
				}
				return true;
			}
    	});
    	// The maximum is set before setProgress(init) at the end, so a starting value such as 128
    	// is not cut to SeekBar's default maximum of 100.
    	seek.setMax(max);
    	seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// SeekBar itself starts at 0, so a minimum is kept here. For example, with min 1,
				// dragging to 0 gives 1 to the callback, then setProgress(1) moves the bar back
				// and fires the listener once more with 1.
				if( progress < min ) progress = min;
				if( callback!= null ) callback.setValue(progress);
				// The flag is cleared once, so the next change from the bar or the buttons gets
				// clamped again.
				if( seekCancels[0] == false ) {
					seek.setProgress(progress);
				} else {
					seekCancels[0] = false;
				}
				// The text always shows the clamped value, so the field and the bar stay equal.
				text.setText(Integer.toString(progress));
			}
		});
    	if( btnP != null ) {
	    	btnP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The plus and minus buttons step by one within min to max. Moving the bar
					// fires the same listener, which calls the callback.
					int prm = seek.getProgress() + 1;
					if( prm > max ) prm = max;
					seek.setProgress(prm);
				}
			});
    	}
    	if( btnN != null ) {
	    	btnN.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int prm = seek.getProgress() - 1;
					if( prm < min ) prm = min;
					seek.setProgress(prm);
				}
			});
    	}
    	// Setting the progress fires the listener, and so the callback, only if it changes the
    	// bar. The text is then set directly, so it shows init even when the bar was already
    	// there.
    	seek.setProgress(init);
    	text.setText(Integer.toString(init));
	}

	/**
	 * レイアウトにあるタブの内容をインフレートする
	 */
	private void initTab() {
		// Inflated with no parent, because the TabHost attaches each view when it asks
		// createTabContent for it.
		mainView = getLayoutInflater().inflate(R.layout.editmain, null);
		stView = getLayoutInflater().inflate(R.layout.stedit, null);
		thView = getLayoutInflater().inflate(R.layout.thedit, null);
		jrView = getLayoutInflater().inflate(R.layout.jredit, null);
		adView = getLayoutInflater().inflate(R.layout.advedit, null);
		
		// The TH page is scrolled to the top after it is inflated.
		ScrollView sc = (ScrollView)thView.findViewById( R.id.ScrollView01 );
		sc.smoothScrollTo(0, 0);

		
        // TabHostの取り出し
        tagHost = getTabHost();
		// タブを作成
		TabSpec tbs0 = tagHost.newTabSpec("MainTab");
		// Each tab's tag must match a name that createTabContent checks. Tab 0 is the one whose
		// icon setTagIcsIcon swaps.
		tbs0.setIndicator("ICS", getResources().getDrawable(R.drawable.ma));
		tbs0.setContent(this);
		tagHost.addTab(tbs0);
		
		// タブを作成
		TabSpec tbs1 = tagHost.newTabSpec("StTab");
		tbs1.setIndicator("ST", getResources().getDrawable(R.drawable.st));
		tbs1.setContent(this);
		tagHost.addTab(tbs1);
		
		// タブを作成
		TabSpec tbs2 = tagHost.newTabSpec("ThTab");
		tbs2.setIndicator("TH", getResources().getDrawable(R.drawable.th));
		tbs2.setContent(this);
		tagHost.addTab(tbs2);
		
		// タブを作成
		TabSpec tbsJr = tagHost.newTabSpec("JairoTab");
		tbsJr.setIndicator("Gy", getResources().getDrawable(R.drawable.jr));
		tbsJr.setContent(this);
		tagHost.addTab(tbsJr);
		
		// タブ(Advanced)を作成
		TabSpec tbs3 = tagHost.newTabSpec("AdTab");
		// The Adv tab gets a text label with no icon.
		tbs3.setIndicator("Adv");
		tbs3.setContent(this);
		tagHost.addTab(tbs3);

		// tabSetCurrentTabを使ってTabHost上の対象のタブに切り替え
		tagHost.setCurrentTab(0);
	}
	

	/**
	 * Bluetooth切断を検知するレシーバ
	 */
	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		// When the link's ACL connection drops, the link is ended and the first tab's icon is
		// updated. This does not wait for a task to notice the loss.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(LOGTAG,"\n  onReceive action:"+ action );
			Log.i(LOGTAG, "action" + "[" + action + "]");
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.i(LOGTAG,"ACTION_ACL_DISCONNECTED");
				mSerial.end();
				setTagIcsIcon();
			}
		}
	};
	
	/**
	 * 読み込みを非同期で行う
	 * @return 読み込んだデータ
	 */
    private class ReadTask extends AsyncTask<String, Integer, IcsData> {
    	/**
    	 * Raw blocks kept after a successful read, so onPostExecute can show them on the Adv tab.
    	 */
    	private byte[] icsStdatas;
    	private byte[] icsThdatas;
    	private byte[] icsVerdatas;
    	/**
    	 * The message that onPostExecute shows on failure. It starts empty and is set on each
    	 * failure path.
    	 */
    	private String error = "";

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before the read. Cancelling the dialog cancels this task, and
        	// onCancelled then reports it.
        	progressDialog = new ProgressDialog(ICSEdit.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setTitle("Reading ...");
            progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
        	progressDialog.show();
        }
        
        @Override
        protected IcsData doInBackground(String... prm) {
        	try {
	            // A failed begin() ends the read at once with the connect error.
	            if( mSerial.begin() == false ) {
	            	error  = getString(R.string.FailedtoICSConnected);
	            	return null;
	            }
            	// A cancel seen here becomes an exception, and the outer catch stores its message
            	// as the error.
            	if( this.isCancelled() ) throw new Exception("Cancel");
				
				//TH
				try {
					// TH is read first. A null block sets an error but the read goes on. An
					// exception inside this block returns at once with a separate error.
					icsThdatas = Ics.readThData(mSerial);
					if( icsThdatas == null ) {
						error = getString(R.string.readErrorTH);
					}
					Thread.sleep(CONNECT_WAIT);
				} catch(Exception ex) {
					error = getString(R.string.readErrorTHNoEVO);
					return null;
				}
				
				//ST
				if((icsStdatas = Ics.readStData(mSerial)) == null) {
					error = getString(R.string.readErrorST);
					return null;
				}
				// ST must succeed. A null block ends the read after the pause above.
				Thread.sleep(CONNECT_WAIT);
				
				//Ver
				icsVerdatas = Ics.readVerData(mSerial);
				// The version block gets exactly one retry if the first read returns null.
				if( icsVerdatas == null ) {
					icsVerdatas = Ics.readVerData(mSerial);
				}

				// All three blocks, including a TH block that may be null, go into a new model.
				// currentIcsData is replaced only on the UI thread in onPostExecute.
				IcsData currentData = new IcsData();
				currentData.setIcsData(icsVerdatas, icsStdatas, icsThdatas);
				return currentData;
        		
        	} catch (Exception ex) {
        		Log.e(LOGTAG, ex.getMessage(), ex);
        		error=ex.getMessage();
        	}

        	return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onPostExecute(IcsData result) {
        	setProgressBarVisibility(false);
        	progressDialog.dismiss();
        	// A cancelled task leaves the screen as it is here, and onCancelled sets the status.
        	if( isCancelled() ) {
        		//キャンセルされている時は何もしない
        	} else 
        	if( result != null ) {
        		// The mode buttons are set before the widgets are repainted, because
        		// initViewIcsData reads the checked mode to choose the reverse-timer slot.
        		currentIcsData = result;
        		initRfMode();
        		initViewIcsData();
        		
        		//Advタブの表示を更新
        		setAdvIcsThData(icsThdatas);
        		setAdvIcsStData(icsStdatas);
        		
        		Toast.makeText(
	                			ICSEdit.this,
	            				"Reading completion",
	                			Toast.LENGTH_SHORT).show();
        		lblStatus.setTextColor(Color.WHITE);
	            // Version 1 shows "Ver1", and any other version shows "Ver10", followed by the
	            // time of day from getTime.
	            if(result.getEvoVersion() == 1) {
	            	lblStatus.setText(getString(R.string.ReadOK) + " Ver1 " + "[" + getTime() + "]");
	            } else {
	            	lblStatus.setText(getString(R.string.ReadOK) + " Ver10 " + "[" + getTime() + "]");
	            }
        	} else {
    			//失敗
    			Toast.makeText(
            			ICSEdit.this,
        				error,
        				Toast.LENGTH_SHORT).show();
    			// The status line shows the error text in red. The error is the last one stored,
    			// which may be empty.
    			lblStatus.setTextColor(Color.RED);
    			lblStatus.setText(getString(R.string.ReadError) + ":" + error);
        	}

		    // The icon is refreshed on success and on failure, to show whether the link is still
		    // up.
		    setTagIcsIcon();
        }

        @Override
        protected void onCancelled() {
        	// Called instead of onPostExecute after a cancel. It closes the dialog and marks the
        	// status as cancelled.
        	setProgressBarVisibility(false);
        	progressDialog.dismiss();
			lblStatus.setTextColor(Color.RED);
			lblStatus.setText(getString(R.string.ReadCancel));
        }
    }
    /**
     * 現在時間を取得
     * @return
     */
	private static String getTime(){
		// Hour, minute and second are joined with Japanese unit marks and no zero padding. For
		// example, 9:05:07 becomes "9時5分7秒".
		Calendar cal = Calendar.getInstance();
        return cal.get( Calendar.HOUR_OF_DAY )+"時"+cal.get( Calendar.MINUTE )+"分"+cal.get( Calendar.SECOND )+"秒";
	}   
	private class WriteTask extends AsyncTask<String, Integer, IcsData> {
    	private byte[] icsStdatas;
    	private byte[] icsThdatas;
    	private String error="";
        /**
         * These are overwritten by the fresh reads in doInBackground. The starting 18-byte arrays
         * are never sent.
         */
        private byte[] readIcsStdatas = new byte[18];
        private byte[] readIcsThdatas = new byte[18];

        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(ICSEdit.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setTitle("Writing ...");
            progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
        	progressDialog.show();
        	// Widget state is copied into the model on the UI thread before the background work
        	// starts. The blocks encoded with no base are shown on the Adv tab as a preview.
        	updateCurrentIcsData();

        	icsStdatas = currentIcsData.getIcsStData(null);
        	setAdvIcsStData(icsStdatas);

    		icsThdatas = currentIcsData.getIcsThData(null);
    		setAdvIcsThData(icsThdatas);
    		
        }
        
        @Override
        protected IcsData doInBackground(String... prm) {
        	try {
	            // The same connect and cancel checks as ReadTask run before any block is read.
	            if( mSerial.begin() == false ) {
	            	error = getString(R.string.FailedtoICSConnected);
	            	return null;
	            }
            	if( this.isCancelled() ) throw new Exception("Cancel");
	            
    			//読み込み直し
	            try {
					// Unlike ReadTask, a null TH block here ends the write, because the block is
					// needed as the base for encoding.
					readIcsThdatas = Ics.readThData(mSerial);
	    			if( readIcsThdatas == null ){
	    				error = getString(R.string.readErrorTH);
	    				return null;
	    			}
	    			Thread.sleep(CONNECT_WAIT);
	            } catch( Exception ex) {
					error = getString(R.string.readErrorTHNoEVO);
					return null;
	            }
    			// A fresh ST read is needed for the same reason: it is the base that the ST write
    			// is built on.
    			if( (readIcsStdatas=Ics.readStData(mSerial)) == null ) {
    				error = getString(R.string.readErrorST);
    				return null;
    			}
    			Thread.sleep(CONNECT_WAIT);
    			
    			//書き込みデータを生成(読み込んだものを上書き)
    			icsThdatas = currentIcsData.getIcsThData(readIcsThdatas);
    			
    			//THデータの17バイト目が0xc6/0xc7の場合は書き込まない
    			if( icsThdatas[16] == (byte)0xc6 || icsThdatas[16] == (byte)0xc7 ) {
    				error = getString(R.string.WriteErrorTH2);
    				return null;
    			}
    			
	    		// ST is written first. TH is written only if ST succeeded, and each success is
	    		// published so the Adv tab shows the block that was sent.
	    		icsStdatas = currentIcsData.getIcsStData(readIcsStdatas);
        		if( Ics.writeStData(mSerial,icsStdatas) ) {
        			publishProgress(0);
            		if( Ics.writeThData(mSerial,icsThdatas) ) {
            			publishProgress(1);
            			// Success returns the model only as a non-null flag for onPostExecute. It
            			// is not replaced.
            			return currentIcsData;
            		} else {
            			error =getString(R.string.WriteErrorTH);
            		}
        		} else {
        			// A failed ST write stores its error, and the TH block is never sent.
        			error = getString(R.string.WriteErrorST);
        		}

				//失敗
				return null;
        	} catch (Exception ex) {
        		Log.e(LOGTAG, ex.getMessage(), ex);
        		error = ex.getMessage();
        		return null;
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	// The Advanced tab shows each block once it is written: 0 for ST, 1 for TH. Views are
        	// changed here, on the UI thread, and not in doInBackground.
        	if( progress[0] == 0 ) {
        		setAdvIcsStData(icsStdatas);
        	} else {
        		setAdvIcsThData(icsThdatas);
        	}
        }
        
        @Override
        protected void onPostExecute(IcsData result) {
        	// This mirrors ReadTask but does not change the model or the widgets. It only reports
        	// the write result and refreshes the tab icon.
        	setProgressBarVisibility(false);
        	progressDialog.dismiss();
        	if( isCancelled() ) {
        		//キャンセルされている時は何もしない
        	} else 
        	if( result != null ) {
        		Toast.makeText(
	                			ICSEdit.this,
	            				"Writing completion",
	                			Toast.LENGTH_SHORT).show();
        		lblStatus.setTextColor(Color.WHITE);
	            lblStatus.setText(getString(R.string.WriteOK)+ "[" + getTime() + "]");
		    } else {
		    	//失敗
        		Toast.makeText(
            			ICSEdit.this,
        				error,
        				Toast.LENGTH_SHORT).show();
        		lblStatus.setTextColor(Color.RED);
	            lblStatus.setText(getString(R.string.WriteError) + ":" + error);
    		}
		    setTagIcsIcon();
        }

        @Override
        protected void onCancelled() {
        	// Closes the dialog and marks the status as cancelled. Blocks already sent before the
        	// cancel are not undone.
        	setProgressBarVisibility(false);
        	progressDialog.dismiss();
			lblStatus.setTextColor(Color.RED);
			lblStatus.setText(getString(R.string.WriteCancel));
        }

    }
}
