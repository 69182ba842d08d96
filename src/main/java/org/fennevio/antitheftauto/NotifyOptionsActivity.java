/*
 * Screen for two phone numbers, an alert number and an info number, which can be typed into text
 * fields or picked from the contacts app. Each pick button records its target field in IsSmsNumber
 * and then launches the contact picker. onActivityResult looks up the chosen contact's first phone
 * number, puts it in the matching field and saves it at once. onDestroy writes both fields back to
 * the settings, so numbers typed by hand are kept too.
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
import android.widget.EditText;

public class NotifyOptionsActivity extends Activity  {
	
	public Settings GlobalSettings;

	private Button BackBtn;
	
	private EditText AlarmPhoneEditText;
	private Button AlarmPhoneButton;
	
	private EditText InfoPhoneEditText;
	private Button InfoPhoneButton;
	
	/**
	 * Target of the next contact pick: false for the alarm field, true for the info field. Both
	 * buttons send the same request code, so this flag is all that tells the results apart, and it
	 * must be set before startActivityForResult.
	 */
	private Boolean IsSmsNumber=false;
	private static final int PICK_CONTACT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options_notify);
		
		// The other screens open the same file name, so changes here are visible to them.
		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));
		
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
		
		
		

	}

	
	@Override
	  public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);

	    switch (reqCode) {
	      case (PICK_CONTACT) :
	        if (resultCode == Activity.RESULT_OK) {
	          Uri contactData = data.getData();
	          // managedQuery ties this cursor to the activity's lifecycle, so it is not closed
	          // here, unlike the phones cursor below.
	          Cursor c =  managedQuery(contactData, null, null, null, null);
	          if (c.moveToFirst()) {
		           String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		
		           String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		
		           // HAS_PHONE_NUMBER is "1" when the contact has at least one number; otherwise
		           // neither the field nor the settings change.
		           if (hasPhone.equalsIgnoreCase("1")) {
		             Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { id }, null);
		             // The first row of the phone query supplies the number.
		             phones.moveToFirst();
		             String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		             phones.close();
		             if (IsSmsNumber==false) {
		            	 AlarmPhoneEditText.setText(cNumber);
		            	 // ReadSettings is called before the one field is assigned and
		            	 // SaveSettings after it, so the new number is the last value set before
		            	 // the save.
		            	 GlobalSettings.ReadSettings();
		            	 GlobalSettings.AlertPhones = AlarmPhoneEditText.getText().toString();
		         		 GlobalSettings.SaveSettings();
		            	 // Leaves the switch at once; the info branch reaches the same end through
		            	 // the break after the case.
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
		// Runs on any exit, including the back button's finish(), and saves whatever text the
		// fields hold.
		GlobalSettings.ReadSettings();
   	 	GlobalSettings.AlertPhones = AlarmPhoneEditText.getText().toString();
   	 	GlobalSettings.InfoPhone = InfoPhoneEditText.getText().toString();
		GlobalSettings.SaveSettings();
		super.onDestroy();
	}
	
	   
}
