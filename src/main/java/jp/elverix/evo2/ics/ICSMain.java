/*
 * Activity that lists selectable adapters and returns the user's choice to the activity that
 * started it. onCreate checks for a Bluetooth adapter and asks to enable it when it is off. It
 * then fills the list with a fixed USB entry followed by the bonded Bluetooth devices. Tapping a
 * row sets an OK result carrying the row's title and address and closes the screen.
 * onActivityResult updates the status text and rebuilds the list once Bluetooth is switched on.
 */
package jp.elverix.evo2.ics;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ICSMain extends ListActivity {

    private static final String LOGTAG = "DroidICS";

    private static final int REQUEST_STATE_CHANGE_BT = 2;

    private static final int REQUEST_ENABLE_BT = 1;
    private TextView txtStatus;
    private BluetoothAdapter mBluetoothAdapter = null;
    private boolean bluetoothUsed = true;
    private DeviceAdapter deviceAdapter;

    static final int ICS_EDIT = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        txtStatus = (TextView) findViewById(R.id.txtStatus);

        checkBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     *  this is called when a list item is selected.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        DeviceData d = deviceAdapter.getItem(position);
        Intent i = new Intent();
        i.setClass(ICSMain.this, ICSEdit.class);
        i.putExtra("title", d.text);
        i.putExtra("adress", d.address);
        // The result carries the row's text under "title" and its address under "adress"; the USB
        // row gives the address "USB".
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     *  チェックBluetooth
     *
     */
    private void checkBluetooth() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth接続なし
        if (mBluetoothAdapter == null) {
            Toast.makeText(ICSMain.this, this.getString(R.string.noBluetooth), Toast.LENGTH_LONG)
                    .show();
            bluetoothUsed = false;
        }

        // Bluetoothあり
        else {
            if (mBluetoothAdapter.isEnabled()) {
                txtStatus.setText("ON");
                Log.i(LOGTAG, "BLUETOOTH_CONNECT ON");
            } else {
                // Bluetooth有効化されていない
                txtStatus.setText("OFF");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is sent only when BLUETOOTH_CONNECT is granted; otherwise it
                // is just logged and the status stays OFF.
                if (ActivityCompat.checkSelfPermission(this,
                                                       Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOGTAG, "checkSelfPermission BLUETOOTH_CONNECT A");
                }else{
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            }
        }
        Log.i(LOGTAG, "findPairedDevices");
        // Runs in every branch, so the list shows at least the USB entry even without Bluetooth.
        findPairedDevices();
    }

    /**
     *      Activity結果の取得
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth was just enabled, so the list is rebuilt to pick up the bonded devices
                // that are now readable.
                txtStatus.setText("ON");
                //ブルートゥースがONになったので状態を更新
                findPairedDevices();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                txtStatus.setText("NG");
            }
        } else if (requestCode == REQUEST_STATE_CHANGE_BT) { // ステータス変化によるリクエスト
            // Here resultCode is compared with adapter state constants; any other value leaves the
            // status text unchanged.
            switch (resultCode) {
                case BluetoothAdapter.STATE_OFF:
                    txtStatus.setText("OFF");
                    break;
                case BluetoothAdapter.STATE_ON:
                    txtStatus.setText("ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    txtStatus.setText("TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    txtStatus.setText("TURNING_ON");
                    break;
            }
        }

    }

    /**
     *  ペアリング済みデバイスの取得
     */
    private void findPairedDevices() {
        // The USB entry is added first, so it is always row 0, ahead of any bonded devices.
        List<DeviceData> list = new ArrayList<DeviceData>();

        DeviceData d = new DeviceData();
        d.text = "USB ICS Adapter";
        d.address = "USB";
        Log.i(LOGTAG, "USB ICS Adapter");
        list.add(d);

        try {

            // With no adapter this call throws; the catch logs the error and the list keeps only
            // the USB entry.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(bluetoothUsed) {
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                        Log.i(LOGTAG, device.getName() + ":" + device.getAddress() + ":" + device.getBluetoothClass().getDeviceClass() + ":" + device.getBluetoothClass().getMajorDeviceClass());
                        DeviceData dd = new DeviceData();
                        dd.text = device.getName();
                        dd.address = device.getAddress();
                        list.add(dd);

                    }
                }
            }

        } catch (Exception e) {
            Log.i(LOGTAG, e.getMessage());
        } finally {
            // Built in finally so the list adapter is set even when reading bonded devices fails
            // partway, keeping the devices already added.
            deviceAdapter = new DeviceAdapter(this, list);

            setListAdapter(deviceAdapter);
        }
    }

}
