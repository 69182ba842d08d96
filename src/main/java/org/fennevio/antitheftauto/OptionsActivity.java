/*
 * Lets the user choose one of two operating modes and opens the settings screen for each. The two
 * check boxes act as a pair: a click on either one checks it, clears the other, saves the mode in
 * Settings and starts or stops background services to match. isMyServiceRunning is checked before
 * each start or stop, except the forced BTService restart in onDestroy. Leaving the screen in
 * alarm mode refreshes the alarm services.
 */
package org.fennevio.antitheftauto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Выбор режима работы (сигнализация или дистанционное управление)
 * и переход к настройкам каждого из режимов.
 */

public class OptionsActivity extends Activity  {
	
	public Settings GlobalSettings;
	private Button BackBtn;
	private CheckBox RCModeCheckBox;
	private CheckBox AlarmModeCheckBox;
	private Button AlarmSettingsButton;
	private Button RemoteSettingsButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_options);
		
		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));
		RCModeCheckBox = (CheckBox) findViewById(R.id.RCModeCheckBox);
		AlarmModeCheckBox = (CheckBox) findViewById(R.id.AlarmModeCheckBox);
		AlarmSettingsButton = (Button) findViewById(R.id.AlarmSettingsButton);
		RemoteSettingsButton = (Button) findViewById(R.id.RemoteSettingsButton);
		BackBtn = (Button) findViewById(R.id.back_btn);
		
		// Обработчик нажатия кнопки назад
		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); // Завершение текущей activity
			}
		});
		
		// On entry exactly one box is checked, chosen by the stored IsAlarmMode.
		if (GlobalSettings.IsAlarmMode == true) {
			RCModeCheckBox.setChecked(false);
			AlarmModeCheckBox.setChecked(true);
		}
		else {
			AlarmModeCheckBox.setChecked(false);
			RCModeCheckBox.setChecked(true);
		}
		
		AlarmModeCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			 public void onClick(View v) {
				 // A CheckBox toggles itself before onClick runs; setting both states here keeps
				 // the clicked box checked even if it was already checked.
				 RCModeCheckBox.setChecked(false);
				 AlarmModeCheckBox.setChecked(true);
				 GlobalSettings.ReadSettings();
				 GlobalSettings.IsAlarmMode = true;
				 // Alarm mode starts with LastAlarmStatus reset to false; the remote-control
				 // handler also resets ServiceStatus.
				 GlobalSettings.LastAlarmStatus = false;
				 GlobalSettings.SaveSettings();
				 
				 if (isMyServiceRunning(RCService.class)) {
              		stopService(new Intent(OptionsActivity.this, RCService.class));
				 }
				 
				 if (isMyServiceRunning(LocationService.class) == false) {
              	   	//Start location service
					 startService(new Intent(OptionsActivity.this, LocationService.class));
				 }
				 
				 // BTService is started only when BTRemote is set; otherwise it is left as it is.
				 if (GlobalSettings.BTRemote==true) {
					 
					 if (isMyServiceRunning(BTService.class) == false) {
	              	   	//Start bluetooth service
						 startService(new Intent(OptionsActivity.this, BTService.class));
				 	 }
				 }
				 
		    }
		}); 
		
		RCModeCheckBox.setOnClickListener(new Button.OnClickListener() 
		{  
			public void onClick(View v) {  
				AlarmModeCheckBox.setChecked(false);
				RCModeCheckBox.setChecked(true);
				GlobalSettings.ReadSettings();
				GlobalSettings.IsAlarmMode = false;
				GlobalSettings.ServiceStatus = false;
				GlobalSettings.LastAlarmStatus = false;
				GlobalSettings.SaveSettings();
				
				// Remote-control mode stops all three services, each one only if it is running.
				if (isMyServiceRunning(RCService.class)) {
	              stopService(new Intent(OptionsActivity.this, RCService.class));
				}
				
				 if (isMyServiceRunning(LocationService.class)) {
	              	stopService(new Intent(OptionsActivity.this, LocationService.class));
				 }
				 
				 if (isMyServiceRunning(BTService.class)) {
	              	stopService(new Intent(OptionsActivity.this, BTService.class));
				 }
			}
		});
		
		AlarmSettingsButton.setOnClickListener(new Button.OnClickListener() 
		{
		    public void onClick(View v) {
		      // Opens the alarm settings screen on top of this one; services are refreshed only in
		      // this screen's onDestroy, not on return from it.
		      Intent i = new Intent(OptionsActivity.this,AlarmOptionsActivity.class);
		      startActivity(i);
		    }
		});
		
		RemoteSettingsButton.setOnClickListener(new Button.OnClickListener() 
		{
		    public void onClick(View v) {
		      Intent i = new Intent(OptionsActivity.this,RCOptionsActivity.class);
		      startActivity(i);
		    }
		});

	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE puts no limit on the list, so every running service is compared by
	    // fully qualified class name until the first match.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * On leaving this screen in alarm mode, LocationService is ensured running and BTService is
	 * stopped and started again, to pick up settings changed in the sub-screens.
	 */
	@Override
	public void onDestroy() {
		GlobalSettings.ReadSettings();
		// Outside alarm mode onDestroy starts and stops nothing.
		if (GlobalSettings.IsAlarmMode==true) {
			
			 if (isMyServiceRunning(LocationService.class) == false) {
	              	   	//Start location service
					 startService(new Intent(OptionsActivity.this, LocationService.class));
			 }
			 
			 if (GlobalSettings.BTRemote==true) {  
				 if (isMyServiceRunning(BTService.class)) {
		              stopService(new Intent(OptionsActivity.this, BTService.class));
				 }
				 startService(new Intent(OptionsActivity.this, BTService.class));

			 }

		}
		super.onDestroy();
	}
	
	   
}
