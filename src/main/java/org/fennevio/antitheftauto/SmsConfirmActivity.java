/*
 * Shows a yes/no confirmation screen for an alarm text message. Confirming sends the SmsMessage
 * loaded at creation to RemoteAlarmPhone and closes the screen; declining reloads all settings,
 * clears LastAlarmStatus and saves them before closing.
 */
package org.fennevio.antitheftauto;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class SmsConfirmActivity extends Activity {
	
	private Button Yes;
	private Button No;
	
	
	public Settings GlobalSettings;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.activity_confirmsms);
			
			// Touches outside the window do not close it, so the user has to pick one of the
			// buttons.
			setFinishOnTouchOutside (false);					
			
			// Settings are loaded once here, so the Yes handler sends the message text as it was
			// stored at this moment.
			GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));
			
			Yes = (Button) findViewById(R.id.SmsConfirmYesButton);        
			No = (Button) findViewById(R.id.SmsConfirmNoButton);        
			
			Yes.setOnClickListener(new View.OnClickListener() {	        
	       	
				@Override
	        	public void onClick(View view) {	        		
					SendSms(GlobalSettings.SmsMessage);
	        	}
	        });
			
			
			// Declining clears the pending alarm flag and closes the dialog
			No.setOnClickListener(new View.OnClickListener() {	        
	        	        		        		 
	        	@Override
	        	public void onClick(View view) {
	        		
	        		// Reloading first makes SaveSettings write back the values stored now rather
	        		// than those loaded in onCreate, apart from the cleared flag.
	        		GlobalSettings.ReadSettings();
	        		
        			if (GlobalSettings.LastAlarmStatus)
        			{
        				
        				GlobalSettings.LastAlarmStatus = false;        			
	        		
        			}
        			GlobalSettings.SaveSettings(); 
	        		SmsConfirmActivity.this.finish();
	        	}
	        });
			
			
		} catch (Exception e) {
			
			// A setup failure is only shown as a toast; the activity is not finished.
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
			
		}
	}
	
	public void SendSms(String SmsMessage)
	{
		
		// With no remote phone stored, nothing is sent and the screen stays open.
		if (!GlobalSettings.RemoteAlarmPhone.equals(""))	       							
		{

			try {
				
				SmsManager smsManager = SmsManager.getDefault();
				// The null intents mean there is no delivery or sent callback. An exception is
				// shown, and the dialog still closes.
				smsManager.sendTextMessage(GlobalSettings.RemoteAlarmPhone, null, SmsMessage, null, null);
	        	    
				} catch (Exception e) {					
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}
                  	
								
			this.finish();
		
		}
		
		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}


	
}
