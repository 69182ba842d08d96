/*
 * Notification settings screen with the same alert and info phone fields and contact picking, plus
 * ten check boxes that switch single call, SMS and event notifications on or off. onCreate loads
 * every box and field from the shared settings file, then gives each box a click handler that
 * saves just its own flag at once. A phone number is saved when a contact is picked, and both are
 * saved again from the text fields in onDestroy. IsSmsNumber carries the choice of target field
 * from the pick buttons to onActivityResult.
 */
package org.fennevio.antitheftauto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class NotifySmsOptionsActivity extends Activity  {
	
	public Settings GlobalSettings;

	private Button BackBtn;
	
	private EditText AlarmPhoneEditText;
	private Button AlarmPhoneButton;
	
	private EditText InfoPhoneEditText;
	private Button InfoPhoneButton;
	
	private CheckBox AlarmIsOnCheckBox;
	private CheckBox AlarmIsOffCheckBox;
	private CheckBox FirstTimeGPSFindCheckBox;
	private CheckBox GPSLostSignalCheckBox;
	
	/**
	 * These four map to flags with other names: the Gps boxes to ExitFromGPSZoneCall and
	 * ExitFromGPSZoneSms, the Accel boxes to SensorAlarmCall and SensorAlarmSms.
	 */
	private CheckBox GpsPhoneCallCheckBox;
	private CheckBox AccelPhoneCallCheckBox;
	private CheckBox GpsPhoneSmsCheckBox;
	private CheckBox AccelPhoneSmsCheckBox;
	private CheckBox LowBatteryAlertCheckBox;
	private CheckBox UseTracker;
	
	/**
	 * Target of the next contact pick: false for the alarm field, true for the info field. Both
	 * pick buttons use the same request code, so only this flag separates their results.
	 */
	private Boolean IsSmsNumber=false;
	private static final int PICK_CONTACT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options_notify_sms);
		
		// Opens the same preferences file name as the other option screens, so the boxes show
		// values those screens may have changed.
		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));
		
		LowBatteryAlertCheckBox = (CheckBox) findViewById(R.id.LowBatteryAlertCheckBox);
		AlarmIsOnCheckBox = (CheckBox) findViewById(R.id.AlarmIsOnCheckBox);
		AlarmIsOffCheckBox = (CheckBox) findViewById(R.id.AlarmIsOffCheckBox);
		FirstTimeGPSFindCheckBox = (CheckBox) findViewById(R.id.FirstTimeGPSFindCheckBox);
		GPSLostSignalCheckBox = (CheckBox) findViewById(R.id.GPSLostSignalCheckBox);
		GpsPhoneCallCheckBox = (CheckBox) findViewById(R.id.GpsPhoneCallCheckBox);
		AccelPhoneCallCheckBox = (CheckBox) findViewById(R.id.AccelPhoneCallCheckBox);
		GpsPhoneSmsCheckBox = (CheckBox) findViewById(R.id.GpsPhoneSmsCheckBox);
		AccelPhoneSmsCheckBox = (CheckBox) findViewById(R.id.AccelPhoneSmsCheckBox);
		UseTracker = (CheckBox) findViewById(R.id.UseTracker);
		
		// The boxes are filled before any listener exists. The handlers below listen for clicks,
		// not check changes, so these setChecked calls save nothing.
		LowBatteryAlertCheckBox.setChecked(GlobalSettings.LowBatteryAlert);
		AlarmIsOnCheckBox.setChecked(GlobalSettings.AlarmIsOn);
		AlarmIsOffCheckBox.setChecked(GlobalSettings.AlarmIsOff);
		FirstTimeGPSFindCheckBox.setChecked(GlobalSettings.FirstTimeGPSFind);
		GPSLostSignalCheckBox.setChecked(GlobalSettings.GPSLostSignal);
		UseTracker.setChecked(GlobalSettings.UseTracker);
		
		GpsPhoneCallCheckBox.setChecked(GlobalSettings.ExitFromGPSZoneCall);
		AccelPhoneCallCheckBox.setChecked(GlobalSettings.SensorAlarmCall);
		GpsPhoneSmsCheckBox.setChecked(GlobalSettings.ExitFromGPSZoneSms);
		AccelPhoneSmsCheckBox.setChecked(GlobalSettings.SensorAlarmSms);
		
		AlarmPhoneButton = (Button) findViewById(R.id.AlarmPhoneButton);
		AlarmPhoneEditText = (EditText) findViewById(R.id.AlarmPhoneEditText);
		InfoPhoneEditText = (EditText) findViewById(R.id.InfoPhoneEditText);
		InfoPhoneButton = (Button) findViewById(R.id.InfoPhoneButton);
		
		
		// The fields start with the stored values, so leaving without edits saves the same values
		// back in onDestroy.
		AlarmPhoneEditText.setText(GlobalSettings.AlertPhones);
		InfoPhoneEditText.setText(GlobalSettings.InfoPhone);

		
		// Обработчик нажатия кнопки Назад
		BackBtn = (Button) findViewById(R.id.back_btn);
		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); // Завершение текущей activity
			}
		});
		
		
		AlarmPhoneButton.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  // Set before the picker is launched, because onActivityResult reads it to choose
				  // the field.
				  IsSmsNumber = false;
		          Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		          startActivityForResult(intent, PICK_CONTACT);
		    }
		});
		
		InfoPhoneButton.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  IsSmsNumber = true;
		          Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		          startActivityForResult(intent, PICK_CONTACT);
		    }
		});
		
		
		// Each box handler does the same three steps: ReadSettings, assign only this box's flag
		// from isChecked(), then SaveSettings. Every click is saved at once, so onDestroy need not
		// save the boxes. A new box needs both such a handler and a setChecked call above.
		GpsPhoneCallCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              // isChecked() already gives the new state, because a CheckBox toggles itself
	              // before its click listener runs.
	              GlobalSettings.ExitFromGPSZoneCall = GpsPhoneCallCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		AccelPhoneCallCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.SensorAlarmCall = AccelPhoneCallCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		GpsPhoneSmsCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.ExitFromGPSZoneSms = GpsPhoneSmsCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		AccelPhoneSmsCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.SensorAlarmSms = AccelPhoneSmsCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		LowBatteryAlertCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.LowBatteryAlert = LowBatteryAlertCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		AlarmIsOnCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.AlarmIsOn = AlarmIsOnCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		AlarmIsOffCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.AlarmIsOff = AlarmIsOffCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		FirstTimeGPSFindCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				  GlobalSettings.ReadSettings();
	              GlobalSettings.FirstTimeGPSFind = FirstTimeGPSFindCheckBox.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});
		
		GPSLostSignalCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {  
				 GlobalSettings.ReadSettings();
	             GlobalSettings.GPSLostSignal = GPSLostSignalCheckBox.isChecked();
	             GlobalSettings.SaveSettings();
		    }
		});
		
		
		// UseTracker here is the check box field; the value it stores is the Settings field of the
		// same name.
		UseTracker.setOnClickListener(new Button.OnClickListener() 
		{
		     public void onClick(View v) {  
		    	 GlobalSettings.ReadSettings();
	              GlobalSettings.UseTracker = UseTracker.isChecked();
	              GlobalSettings.SaveSettings();
		    }
		});

	}

	
	@Override
	  public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);

	    switch (reqCode) {
	      case (PICK_CONTACT) :
	        if (resultCode == Activity.RESULT_OK) {
	          Uri contactData = data.getData();
	          // managedQuery ties this cursor to the activity's lifecycle, so it is not closed
	          // here, unlike the phones cursor.
	          Cursor c =  managedQuery(contactData, null, null, null, null);
	          if (c.moveToFirst()) {
		           String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		
		           String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		
		           // HAS_PHONE_NUMBER is "1" when the contact has at least one number; otherwise
		           // nothing changes.
		           if (hasPhone.equalsIgnoreCase("1")) {
		             // Phone rows are matched to the contact by the _ID read above.
		             Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { id }, null);
		             phones.moveToFirst();
		             // Only the first phone row returned is used.
		             String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		             phones.close();
		             if (IsSmsNumber==false) {
		            	 AlarmPhoneEditText.setText(cNumber);
		            	 // ReadSettings is called before the one field is assigned and
		            	 // SaveSettings after, so the picked number is the last value set before
		            	 // the save.
		            	 GlobalSettings.ReadSettings();
		            	 GlobalSettings.AlertPhones = AlarmPhoneEditText.getText().toString();
		         		 GlobalSettings.SaveSettings();
		            	 // Leaves the switch at once; the info branch ends through the break after
		            	 // the case.
		            	 break;
		             }
		             else {
		            	 InfoPhoneEditText.setText(cNumber);
		            	 GlobalSettings.ReadSettings();
		            	 GlobalSettings.InfoPhone = InfoPhoneEditText.getText().toString();
		         		 GlobalSettings.SaveSettings();
		             }
	          }
	        }
	      }
	    break;
	   }
	 }

	 
	@Override
	public void onDestroy() {
		// Only the two phone fields are written here; each check box was already saved by its
		// click handler.
		GlobalSettings.ReadSettings();
   	 	GlobalSettings.AlertPhones = AlarmPhoneEditText.getText().toString();
   	 	GlobalSettings.InfoPhone = InfoPhoneEditText.getText().toString();
		GlobalSettings.SaveSettings();
		super.onDestroy();
	}
	
	   
}
