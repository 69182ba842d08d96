package org.fennevio.antitheftauto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Settings of the remote phone: the alarm phone's number, typed or picked from contacts, the
 * confirmation before each SMS, and the way to the Bluetooth settings.
 */
public class RCOptionsActivity extends Activity {

	public Settings GlobalSettings;

	private Button BackBtn;
	private EditText RemotePhoneEditText;
	private Button RemotePhoneButton;
	private CheckBox AcceptSmsActionCheckBox;
	private Button OpenBTOptionsRCButton;

	private static final int PICK_CONTACT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options_rc);

		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));

		BackBtn = (Button) findViewById(R.id.back_btn);
		RemotePhoneEditText = (EditText) findViewById(R.id.RemotePhoneEditText);
		RemotePhoneButton = (Button) findViewById(R.id.RemotePhoneButton);
		AcceptSmsActionCheckBox = (CheckBox) findViewById(R.id.AcceptSmsActionCheckBox);
		OpenBTOptionsRCButton = (Button) findViewById(R.id.OpenBTOptionsRCButton);

		RemotePhoneEditText.setText(GlobalSettings.RemoteAlarmPhone);
		AcceptSmsActionCheckBox.setChecked(GlobalSettings.AcceptSmsAction);

		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		RemotePhoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT);
			}
		});

		AcceptSmsActionCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalSettings.ReadSettings();
				GlobalSettings.AcceptSmsAction = AcceptSmsActionCheckBox.isChecked();
				GlobalSettings.SaveSettings();
			}
		});

		OpenBTOptionsRCButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RCOptionsActivity.this, BTOptionsActivity.class));
			}
		});
	}

	/**
	 * Takes the first phone of the picked contact, as NotifyOptionsActivity does, and saves it.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		if ((reqCode == PICK_CONTACT) && (resultCode == Activity.RESULT_OK)) {
			Cursor c = managedQuery(data.getData(), null, null, null, null);
			if (c.moveToFirst()) {
				String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasPhone.equalsIgnoreCase("1")) {
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					phones.moveToFirst();
					RemotePhoneEditText.setText(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					phones.close();
					GlobalSettings.ReadSettings();
					GlobalSettings.RemoteAlarmPhone = RemotePhoneEditText.getText().toString();
					GlobalSettings.SaveSettings();
				}
			}
		}
	}

	/**
	 * A typed number is saved when the screen closes.
	 */
	@Override
	public void onDestroy() {
		GlobalSettings.ReadSettings();
		GlobalSettings.RemoteAlarmPhone = RemotePhoneEditText.getText().toString();
		GlobalSettings.SaveSettings();
		super.onDestroy();
	}
}
