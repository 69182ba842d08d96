/*
 * Shows a menu of remote commands and app actions whose visible buttons depend on whether the
 * stored settings put the app in alarm mode. Settings come from the private preferences file into
 * one Settings object that every handler reads and writes. onCreate and onResume both hide or show
 * the three send buttons and the divider from IsAlarmMode. Each send button passes a command word
 * to SendSms, which either stores it and opens SmsConfirmActivity or texts it straight to the
 * remote phone. The exit button opens a dialog whose Yes stops the three services, saves a stopped
 * status and kills the process.
 */
package org.fennevio.antitheftauto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class OptionsListActivity extends Activity {
	
	/**
	 * Built over the preferences in onCreate, so it is null until then; all click handlers and
	 * onResume use this one instance.
	 */
	public Settings GlobalSettings;
	private Button SendWhere, SendStart, SendStop, OpenAppModeButton, OpenHelpButton, ExitButton;
    private View line;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_optionslist);          
        this.setFinishOnTouchOutside(false);
        
        SharedPreferences settings = getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE );
        GlobalSettings = new Settings(settings);       
        // This later call overrides the false set above, so a touch outside the window finishes
        // the activity.
        this.setFinishOnTouchOutside(true);

        
        SendWhere = (Button)findViewById(R.id.SendWhereButton);
        SendStart = (Button)findViewById(R.id.SendStartButton);
        SendStop = (Button)findViewById(R.id.SendStopButton);
        OpenAppModeButton = (Button)findViewById(R.id.OpenAppModeButton);
        OpenHelpButton = (Button)findViewById(R.id.OpenHelpButton);
        ExitButton = (Button)findViewById(R.id.ExitButton);
        line = findViewById(R.id.line);
        
        // In alarm mode the remote-command buttons and their divider start hidden; onResume
        // applies the same rule again on every return.
        if(GlobalSettings.IsAlarmMode){
        	SendWhere.setVisibility(View.GONE);
        	SendStart.setVisibility(View.GONE);
        	SendStop.setVisibility(View.GONE);
        	line.setVisibility(View.GONE);
        }
        
        OpenAppModeButton.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	Intent i = new Intent(OptionsListActivity.this, OptionsActivity.class);
	                startActivity(i);
            }
        });
        
        OpenHelpButton.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	Intent i = new Intent(OptionsListActivity.this, HelpActivity.class);
	                startActivity(i);
            }
        });
        
        ExitButton.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	ExitDialog();
            }
        });
        
        
        SendWhere.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	SendSms("where"); 	            	
            }
        });
        
        SendStart.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	SendSms("start"); 	            	
            }
        });
        
        SendStop.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	SendSms("stop"); 	            	
            }
        });
        
        
    }
    
    /**
     * Yes shuts the whole app down, while No only finishes this activity and leaves the services
     * running.
     */
    private void ExitDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getResources().getText(R.string.ConfirmExit).toString());
		builder.setMessage(getResources().getText(R.string.ServicesStop).toString());
		
		builder.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {        	
			public void onClick(DialogInterface dialog, int which) {
								
					NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    	// Clears the status notification that LocationService posted.
			    	notifManager.cancel(LocationService.NOTIFY_ID);
		
			    	dialog.dismiss();	
			    	
					// All three services are stopped before the status is written, so nothing
					// running afterwards still reflects the old state.
					stopService(new Intent(OptionsListActivity.this, LocationService.class));			
					stopService(new Intent(OptionsListActivity.this, BTService.class));
					stopService(new Intent(OptionsListActivity.this, RCService.class));
					
					// Status and service flag are persisted before the kill below, because no code
					// runs after that signal.
					GlobalSettings.CurrentStatus = "stop";
					GlobalSettings.WriteStatus();
					
					GlobalSettings.ServiceStatus = false;
					GlobalSettings.SaveSettings();
		        	
		        	// Bringing the home screen forward first means the user lands on the launcher
		        	// rather than on a vanishing window.
		        	Intent intent = new Intent(Intent.ACTION_MAIN);
		        	intent.addCategory(Intent.CATEGORY_HOME);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);

		        	// SIGNAL_KILL ends the process immediately, so onDestroy and the other
		        	// lifecycle callbacks are not reached.
		        	android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
				}					       
		    });        
		
		builder.setNegativeButton(getResources().getText(R.string.No).toString(), new DialogInterface.OnClickListener() {        	
			public void onClick(DialogInterface dialog, int which) {
					finish();
	        		dialog.dismiss();				
				}					       
		    });        
		 
		AlertDialog alert = builder.create();
		alert.show();
    	
    }
    
    /**
     * Does nothing when no remote phone is stored. For example, "where" with AcceptSmsAction false
     * is sent as the text "where" to RemoteAlarmPhone. With AcceptSmsAction true it is saved as
     * SmsMessage for the confirmation screen instead.
     */
    public void SendSms(String SmsText){
    	if(!GlobalSettings.RemoteAlarmPhone.equals("")){
    		if(GlobalSettings.AcceptSmsAction){
				        	
		        	// Reloads stored settings before changing SmsMessage, so the save below starts
		        	// from the stored values rather than those read in onCreate.
		        	GlobalSettings.ReadSettings();
		        	GlobalSettings.SmsMessage = SmsText;
		            GlobalSettings.SaveSettings();
		        	
		        	Intent callIntent = new Intent(OptionsListActivity.this, SmsConfirmActivity.class);
		        	// Unlike the direct-send branch, this branch does not finish this activity, so
		        	// the menu stays underneath the confirmation screen.
		        	callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(callIntent);
		        	
    		}else{
    			// A send failure is shown, and the activity finishes either way.
    			try{
	    			SmsManager smsManager = SmsManager.getDefault();
	    	        // The sent and delivery intents are null, so no delivery result is reported;
	    	        // only exceptions thrown by this call reach the catch.
	    	        smsManager.sendTextMessage(GlobalSettings.RemoteAlarmPhone, null, SmsText, null, null);
    			} catch (Exception e) {
    				Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
    			}
    			finish();
    		}
    	}
    }
    
    @Override
    public void onResume(){
    	// Reloads settings because another activity opened from here may have switched alarm mode;
    	// the remote commands and their divider follow it.
    	GlobalSettings.ReadSettings();
    	
    	if(GlobalSettings.IsAlarmMode){
    		SendWhere.setVisibility(View.GONE);
        	SendStart.setVisibility(View.GONE);
        	SendStop.setVisibility(View.GONE);        	
        	line.setVisibility(View.GONE);
        } else {
        	SendWhere.setVisibility(View.VISIBLE);
        	SendStart.setVisibility(View.VISIBLE);
        	SendStop.setVisibility(View.VISIBLE);
        	line.setVisibility(View.VISIBLE);
        }
		
		super.onResume();
	}
    
    /**
     * Only delegates to the superclass; this activity holds nothing that needs releasing.
     */
    @Override
    public void onDestroy() {
	  super.onDestroy();
	}
}
