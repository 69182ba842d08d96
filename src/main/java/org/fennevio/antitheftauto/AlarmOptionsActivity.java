package org.fennevio.antitheftauto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Settings of the alarm phone: opens the notification, sensor and Bluetooth settings.
 */
public class AlarmOptionsActivity extends Activity {

	private Button BackBtn;
	private Button NotifyOptionsButton;
	private Button OpenSensorsOptionsButton;
	private Button BluetoothOptionsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options_alarm);

		BackBtn = (Button) findViewById(R.id.OptionsAlarmBackBtn);
		NotifyOptionsButton = (Button) findViewById(R.id.NotifyOptionsButton);
		OpenSensorsOptionsButton = (Button) findViewById(R.id.OpenSensorsOptionsButton);
		BluetoothOptionsButton = (Button) findViewById(R.id.BluetoothOptionsButton);

		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// NotifySmsOptionsActivity holds the phones and the event checkboxes that arming needs.
		NotifyOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AlarmOptionsActivity.this, NotifySmsOptionsActivity.class));
			}
		});

		OpenSensorsOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AlarmOptionsActivity.this, SensorsOptionsActivity.class));
			}
		});

		BluetoothOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AlarmOptionsActivity.this, BTOptionsActivity.class));
			}
		});
	}
}
