package org.fennevio.antitheftauto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Bluetooth settings of both modes: whether commands go over Bluetooth (BTRemote), which device
 * is the alarm phone, and making this phone discoverable so that the other one can find it.
 */
public class BTOptionsActivity extends Activity {

	public Settings GlobalSettings;

	private Button BackBtn;
	private CheckBox UseBTRC;
	private Button FindBTDevicesButton;
	private Button MakeDiscoverableButton;
	private TextView CurrentBTDeviceTextView;

	private static final int REQUEST_CONNECT_DEVICE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options_bt);

		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));

		BackBtn = (Button) findViewById(R.id.back_btn);
		UseBTRC = (CheckBox) findViewById(R.id.UseBTRC);
		FindBTDevicesButton = (Button) findViewById(R.id.FindBTDevicesButton);
		MakeDiscoverableButton = (Button) findViewById(R.id.MakeDiscoverableButton);
		CurrentBTDeviceTextView = (TextView) findViewById(R.id.CurrentBTDeviceTextView);

		UseBTRC.setChecked(GlobalSettings.BTRemote);
		ShowDevice();

		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		UseBTRC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalSettings.ReadSettings();
				GlobalSettings.BTRemote = UseBTRC.isChecked();
				GlobalSettings.SaveSettings();
			}
		});

		FindBTDevicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(BTOptionsActivity.this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
			}
		});

		MakeDiscoverableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				startActivity(discoverable);
			}
		});
	}

	private void ShowDevice() {
		if (GlobalSettings.AlarmBTDeviceAddress.equals("")) {
			CurrentBTDeviceTextView.setText(getResources().getText(R.string.BTNotDefined).toString());
		} else {
			CurrentBTDeviceTextView.setText(GlobalSettings.AlarmBTDeviceName + "\n" + GlobalSettings.AlarmBTDeviceAddress);
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		if ((reqCode == REQUEST_CONNECT_DEVICE) && (resultCode == Activity.RESULT_OK)) {
			GlobalSettings.ReadSettings();
			GlobalSettings.AlarmBTDeviceAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			GlobalSettings.AlarmBTDeviceName = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME);
			GlobalSettings.SaveSettings();
			ShowDevice();
		}
	}
}
