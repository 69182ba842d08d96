/*
 * Main screen of a car alarm app that works in one of two modes read from stored Settings: alarm
 * mode, where this phone starts LocationService and BTService itself, and remote mode, where
 * commands go out over Bluetooth through RCService or by SMS. The user arms by dragging the lock
 * button onto the car image and disarms by dragging it back. On release, the touch listener calls
 * StartAlarm or StopAlarm only if the over-car state changed during that drag. A one-second
 * WatchDog reads the shared status, restarts services whose update stamp has gone stale and
 * refreshes the info text. Whenever SetupButtonPositionFlag is raised, the WatchDog calls
 * SetupButtonPosition to snap the button to the stored state.
 */
package org.fennevio.antitheftauto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private Button StartAlarm;
	private Button BluetoothBtn;
	private Button GearBtn;
	private Button CarBtn;
	private TextView StatusTitle;
	private TextView InfoMessage;
	private TextView WhatToDoWhithThisHugeButtonNow;
	
	public Settings GlobalSettings;
	/**
	 * True while the lock button is not over the car (gray car, disarmed look). False once it has
	 * been dragged or snapped onto the car.
	 */
	private Boolean CarIsGray = true;
	
	/**
	 * Counts consecutive watchdog ticks on which LastUpdate was stale. When it reaches 10,
	 * LocationService is restarted.
	 */
	private Integer SC = 0;
	/**
	 * Counts consecutive watchdog ticks on which BTLastUpdate was stale in BT remote setups. When
	 * it reaches 20, BTService is restarted.
	 */
	private Integer BC = 0;
	
	private Timer timer = new Timer();
	private Boolean IsRemoteAlarmActive = false;
	
	/**
	 * Asks the next watchdog tick to realign the lock button with the stored state.
	 * SetupButtonPosition clears it only after the home position is known.
	 */
	private Boolean SetupButtonPositionFlag = false;
	/**
	 * Home position of the lock button. It is captured on the first touch or the first successful
	 * SetupButtonPosition, and 0 means not captured yet.
	 */
	private float StartButtonX = 0;
	private float StartButtonY = 0;
	/**
	 * Holds CarIsGray as it was at ACTION_DOWN, so ACTION_UP can tell whether this drag crossed
	 * the car threshold.
	 */
	private Boolean StatusChanged = false;
	
	/**
	 * SendSms does nothing while this is true.
	 */
	private Boolean DoNotSendSms = false;
	
	/**
	 * Armed state as this screen shows it. It is persisted through SetLastAlarm and synced from
	 * Settings by the watchdog.
	 */
	private Boolean LastAlarmStatus = false;
	/**
	 * The CurrentStatus seen on the previous tick, so the watchdog can tell a status change from a
	 * repeat.
	 */
	private String LastAlarmStatusMessage = "";
	
	@SuppressLint("ServiceCast")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", MODE_PRIVATE));
		// The screen starts from the last armed state that was stored.
		LastAlarmStatus = GlobalSettings.LastAlarmStatus; 
		GlobalSettings.MessageToMainScreen = "";
		
		setContentView(R.layout.activity_main);

		StartAlarm = (Button)findViewById(R.id.button1);
		BluetoothBtn = (Button)findViewById(R.id.bluetooth_btn);
		GearBtn = (Button)findViewById(R.id.gear_btn);
		CarBtn = (Button)findViewById(R.id.car_btn);
		StatusTitle = (TextView)findViewById(R.id.textView1);
		InfoMessage = (TextView)findViewById(R.id.InfoMessage);
		WhatToDoWhithThisHugeButtonNow =  (TextView)findViewById(R.id.WhatToDoWhithThisHugeButtonNow);
		
		
		// Positioning is left to the watchdog because the button's coordinates may still be 0
		// before layout. The flag stays set, and is retried each tick, until they are known.
		SetupButtonPositionFlag = true;
		
		if (GlobalSettings.IsAlarmMode) {
			// Alarm mode always opens disarmed and persists that.
			LastAlarmStatus = false;
			GlobalSettings.SetLastAlarm(LastAlarmStatus);
			StatusTitle.setText(getResources().getText(R.string.AlarmSystem).toString());
			
			if (!isMyServiceRunning(LocationService.class)) {
				// CurrentStatus is written as "stop" before LocationService is started, so the
				// first status the watchdog reads is "stop".
				GlobalSettings.CurrentStatus = "stop";
				GlobalSettings.WriteStatus();
				startService(new Intent(this, LocationService.class));
			}
			
			if ((!isMyServiceRunning(BTService.class))&&(GlobalSettings.BTRemote)) {	
				startService(new Intent(this, BTService.class));
			}
			
			BluetoothBtn.setVisibility(View.INVISIBLE);
		} else {
			// In remote mode this phone is only a remote, so any local location or Bluetooth
			// services are stopped.
			StatusTitle.setText(getResources().getText(R.string.Remote).toString());
			if (isMyServiceRunning(LocationService.class)) {
				stopService(new Intent(this, LocationService.class));
			}	
				
			if (isMyServiceRunning(BTService.class)) {
				stopService(new Intent(this, BTService.class));
			}
			BluetoothBtn.setVisibility(View.VISIBLE);
		}
		
		if ((GlobalSettings.BTRemote)&&(!GlobalSettings.IsAlarmMode)) {
			// Asks the remote device for its current status through RCService.
			ConnectToDevice("get status");
		}
		
		if (GlobalSettings.SmsMode) {
			BluetoothBtn.setBackgroundResource(R.drawable.sms_ic);
		} 
		
		// This runs after the SMS check, so the Bluetooth icon wins when both SmsMode and BTRemote
		// are set.
		if (GlobalSettings.BTRemote) {
			BluetoothBtn.setBackgroundResource(R.drawable.bluetooth_ic);
		}
		
		  // The first watchdog tick runs at once, then every 1000 ms, until onDestroy cancels the
		  // timer.
		  timer.schedule( new WatchDog(), 0, 1000);
		
		StartAlarm.setOnTouchListener(new OnTouchListener() {
	        // Offset from the finger's raw position to the view's position, so the button moves
	        // with the finger without jumping under it.
	        float dX, dY;
	        
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getActionMasked()) {
	        	case MotionEvent.ACTION_DOWN:
	        		// The home position is captured only once, on the first touch.
	        		if (StartButtonX == 0) {
	        			StartButtonX = StartAlarm.getX();
	        			StartButtonY = StartAlarm.getY();
	        		}
	        		
	        		StatusChanged = CarIsGray;
	        		
	        		 dX = view.getX() - event.getRawX();
		             dY = view.getY() - event.getRawY();
		             break;
		        case MotionEvent.ACTION_UP:
		        	if (!CarIsGray) {
		        		// Centres the button on the car: x = car x + car width/2 − button width/2.
		        		// For example, a car at x=100 that is 200 wide and a button 80 wide give
		        		// 100+100−40 = 160.
		        		view.animate().x(CarBtn.getX()+CarBtn.getWidth()/2 - StartAlarm.getWidth()/2).y(CarBtn.getY()+CarBtn.getHeight()/2 - StartAlarm.getHeight()/2).setDuration(100).start();
		        		StartAlarm.setBackgroundResource(R.drawable.lock_green);
		        		
		        		LastAlarmStatus = true;
		    			GlobalSettings.SetLastAlarm(LastAlarmStatus);
		        		
		        		WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullDown).toString());
		        		// A command is sent only if this drag changed the over-car state. A touch
		        		// that ends on the same side it started only re-snaps the button.
		        		if (StatusChanged != CarIsGray) {
		        			StartAlarm();
		        		}
					} else {
		        		view.animate().x(StartButtonX).y(StartButtonY).setDuration(100).start();
		        		StartAlarm.setBackgroundResource(R.drawable.lock_black);
		        		
		        		LastAlarmStatus = false;
		    			GlobalSettings.SetLastAlarm(LastAlarmStatus);
		        		
		        		WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullUp).toString());
		        		if (StatusChanged != CarIsGray) {
		        			StopAlarm();
		        		}
		        	}
		        	
		        	
		        	
		        	break;
		        case MotionEvent.ACTION_MOVE:
		        	// The button counts as over the car when its centre Y is at or above the car's
		        	// centre plus half the gap from the car's top to the home Y. For example, car
		        	// y=100, height 200 and home y=500 give a threshold of 200 + 200 = 400, so a
		        	// centre at 390 is over the car.
		        	if (event.getRawY() + dY + StartAlarm.getHeight()/2 <= CarBtn.getY()+CarBtn.getHeight()/2 + (StartButtonY-CarBtn.getY())/2.0f) {
		        		// The car drawable is swapped only when the state flips, not on every move
		        		// event.
		        		if (CarIsGray) {
		        			CarBtn.setBackgroundResource(R.drawable.gar_green);
			        		CarIsGray = false;
		        		}
		        	} else {
		        		if (!CarIsGray) {
		        			CarBtn.setBackgroundResource(R.drawable.gar_gray);
		        			CarIsGray = true;
		        		}
		        	}

		                // Zero duration makes the button follow the finger directly.
		                view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();
		        	break;
		        default:
		            // Other actions are not consumed.
		            return false;
		       }
	           return true;
		    }
		});
		
		
		StartAlarm.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  StartAlarm.setPadding(0, 100, 0, 0);
				  Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    	   v1.vibrate(100);
				  StartAlarm();
			  } 
		});
		
		GearBtn.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) 
			  {
				  // Opens the options screen.
				  Intent i = new Intent(MainActivity.this, OptionsListActivity.class);			
				  MainActivity.this.startActivity(i);
			  }
		}); 
		
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
	    switch (item.getItemId()) {
		    case R.id.menu_help:
		    	Intent i = new Intent(this, HelpActivity.class);			
				this.startActivity(i);
		    	break;
		    default:
		        result = super.onOptionsItemSelected(item);
		    }
	         
	    return result;
	}

	private void buildAlertMessageNoGps() {
	    // Offers to open the system location settings. The dialog can only be closed with Yes or
	    // No.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.NeedGPSTurnOn))
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {

	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

	               }
	           })
	           .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE means the size limit leaves out no running service. The match is by
	    // fully qualified class name.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public void StopAlarm() {
		// Settings are reloaded first, so the object holds the latest stored values before it is
		// changed and saved.
		GlobalSettings.ReadSettings();
		GlobalSettings.LastAlarmStatus = LastAlarmStatus;
		// Alarm mode disarms by saving ServiceStatus false. Remote mode sends "stop" over
		// Bluetooth, or by SMS when BTRemote is off.
		if (GlobalSettings.IsAlarmMode) {
			GlobalSettings.ServiceStatus = false;	
			GlobalSettings.SaveSettings();
		} else {
			if (GlobalSettings.BTRemote) {
				ConnectToDevice("stop");
			} else {
				SendSms("stop");
			}
		}
	}
	
	public void StartAlarm() {
		// In alarm mode it arms only after three checks in order: GPS is enabled, at least one of
		// the four notification options is on, and at least one phone number is set.
		GlobalSettings.ReadSettings();
		GlobalSettings.LastAlarmStatus = LastAlarmStatus;
		if (GlobalSettings.IsAlarmMode) {
			if (!isMyServiceRunning(LocationService.class)) {
				startService(new Intent(this, LocationService.class));
			}	
				
			final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			
		    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
		    	// Each failed check raises SetupButtonPositionFlag, so the watchdog snaps the
		    	// button back to match CurrentStatus instead of leaving it on the car.
		    	SetupButtonPositionFlag = true;
		        buildAlertMessageNoGps();
		    } else {
			    if ((!GlobalSettings.ExitFromGPSZoneCall)
			    	&&(!GlobalSettings.ExitFromGPSZoneSms)
			    	&&(!GlobalSettings.SensorAlarmCall)
					&&(!GlobalSettings.SensorAlarmSms)) {
			    	SetupButtonPositionFlag = true;
			    	SendToast(getResources().getText(R.string.NotificationsError).toString());
			    } else {
			    	if ((GlobalSettings.AlertPhones.equals(""))&&(GlobalSettings.InfoPhone.equals(""))) {
			    		SetupButtonPositionFlag = true;
			    		SendToast(getResources().getText(R.string.PhoneError).toString());
			    	} else {
						// ServiceStatus is set to true and saved only when all checks pass.
						GlobalSettings.ServiceStatus = true;
						GlobalSettings.SaveSettings();
			    	}	
			    }
		    }
		} else {
			if (GlobalSettings.BTRemote) {
				ConnectToDevice("start");
			} else {
				SendSms("start");
			}
		}
		
	}
	
	private void SendToast(String ToastStr) {
		int duration = Toast.LENGTH_SHORT;

    	// Uses the application context, so the toast does not depend on this activity's window.
    	Toast toast = Toast.makeText(getApplicationContext(), ToastStr, duration);
    	toast.show();
	}
	
	@SuppressLint("ShowToast")
	public void SendSms(String text) {
		if (!DoNotSendSms) {
			if (!GlobalSettings.RemoteAlarmPhone.equals("")) {
				// With AcceptSmsAction set, the text is stored in settings and SmsConfirmActivity
				// handles the sending. Otherwise the SMS is sent directly and any failure is
				// shown.
				if (GlobalSettings.AcceptSmsAction){	
					GlobalSettings.ReadSettings();
					GlobalSettings.SmsMessage = text;
					GlobalSettings.SaveSettings();
					try {
				          Intent callIntent = new Intent(this, SmsConfirmActivity.class);
				          callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				          startActivity(callIntent);
				        } catch (Exception e) {
				            Toast.makeText(getApplicationContext(), e.toString(),
				                    Toast.LENGTH_LONG).show();
				        }
				} else {
				    try {
				    	SmsManager smsManager = SmsManager.getDefault();
				    	smsManager.sendTextMessage(GlobalSettings.RemoteAlarmPhone, null, text, null, null);
				    } catch (Exception e) {
				    	SendToast(e.toString());
				    }
				}
			} else {
				// With no remote phone number, the screen is marked disarmed and saved, the button
				// is realigned on the next tick and an error is shown.
				LastAlarmStatus = false;
				GlobalSettings.LastAlarmStatus = LastAlarmStatus;
	    		GlobalSettings.SaveSettings();
				SetupButtonPositionFlag = true;
				SendToast(getResources().getText(R.string.AlarmError).toString());
			}
		}
	}

	

	public void ConnectToDevice(String Message) {
		// The command is placed in the stored BT status for RCService to pick up.
		GlobalSettings.BTWriteMessage = Message;
		GlobalSettings.WriteBTStatus();
		
		// RCService is stopped first if it is running, so each command starts a fresh instance.
		if (isMyServiceRunning(RCService.class)) {
			stopService(new Intent(this, RCService.class));
		}	
		startService(new Intent(this, RCService.class));
		
	}

	 public void SetupButtonPosition() {
		// If X is still 0, the layout is not ready. The flag then stays set and the next tick
		// tries again.
		if (StartButtonX == 0) {
			StartButtonX = StartAlarm.getX();
			StartButtonY = StartAlarm.getY();
		}
		
		if (StartButtonX != 0) {
			SetupButtonPositionFlag = false;
			// Alarm mode follows CurrentStatus, where any value other than "stop" shows as armed.
			// Remote mode follows LastAlarmStatus. Each branch acts only when CarIsGray disagrees,
			// so repeated calls do not restart the animation.
			if (GlobalSettings.IsAlarmMode) {
				StatusTitle.setText(getResources().getText(R.string.AlarmSystem).toString());
				if (!GlobalSettings.CurrentStatus.equals("stop")) {
					if (CarIsGray) {
						CarIsGray = false;
	        			StartAlarm.animate().x(CarBtn.getX()+CarBtn.getWidth()/2 - StartAlarm.getWidth()/2).y(CarBtn.getY()+CarBtn.getHeight()/2 - StartAlarm.getHeight()/2).setDuration(100).start();
	        			StartAlarm.setBackgroundResource(R.drawable.lock_green);
	        			
	        			LastAlarmStatus = true;
		    			// Only the alarm-mode armed branch persists the armed state. The remote
		    			// branch just mirrors LastAlarmStatus, which is already stored.
		    			GlobalSettings.SetLastAlarm(LastAlarmStatus);
		    			
	        			CarBtn.setBackgroundResource(R.drawable.gar_green);
	        			WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullDown).toString());
	        		}	
				} else {
					if (!CarIsGray) {
						CarIsGray = true;
						StartAlarm.animate().x(StartButtonX).y(StartButtonY).setDuration(100).start();
	        			StartAlarm.setBackgroundResource(R.drawable.lock_black);
	        			CarBtn.setBackgroundResource(R.drawable.gar_gray);
	        			WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullUp).toString());
	        		}
				}
				
			} else {
				StatusTitle.setText("Пульт");
				if (LastAlarmStatus) {
					if (CarIsGray) {
						CarIsGray = false;
	        			StartAlarm.animate().x(CarBtn.getX()+CarBtn.getWidth()/2 - StartAlarm.getWidth()/2).y(CarBtn.getY()+CarBtn.getHeight()/2 - StartAlarm.getHeight()/2).setDuration(100).start();
	        			StartAlarm.setBackgroundResource(R.drawable.lock_green);
	        			CarBtn.setBackgroundResource(R.drawable.gar_green);
	        			WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullDown).toString());
	        		}
				} else {
					if (!CarIsGray) {
						CarIsGray = true;
						StartAlarm.animate().x(StartButtonX).y(StartButtonY).setDuration(100).start();
	        			StartAlarm.setBackgroundResource(R.drawable.lock_black);
	        			CarBtn.setBackgroundResource(R.drawable.gar_gray);
	        			WhatToDoWhithThisHugeButtonNow.setText(getResources().getText(R.string.PullUp).toString());
	        		}
				}
			}
		}
	}
	
	@SuppressLint("ServiceCast")
	 public void onResume(){
	      // Records in Settings that the main screen is in the foreground. onPause and onDestroy
	      // clear it.
	      GlobalSettings.WriteMainActivityStatus(true);
	      SetupButtonPositionFlag = true;
		  GlobalSettings.ReadSettings();
		  InfoMessage.setText("");
		  if (GlobalSettings.SmsMode) {
			  BluetoothBtn.setBackgroundResource(R.drawable.sms_ic);
			  IsRemoteAlarmActive = false;
		  }
		  
			// With BT remote on in alarm mode, BTService is kept running. Without it, alarm mode
			// stops BTService and hides the button, while remote mode shows the SMS button.
			if (GlobalSettings.BTRemote) {
		    	BluetoothBtn.setBackgroundResource(R.drawable.bt_white);
			    if (GlobalSettings.IsAlarmMode) {
					if (!isMyServiceRunning(BTService.class)) {	
						 startService(new Intent(this, BTService.class));
					}
			    }
			} else {
				if (GlobalSettings.IsAlarmMode) {
					if (isMyServiceRunning(BTService.class)) {
						stopService(new Intent(this, BTService.class));
					}	
					BluetoothBtn.setVisibility(View.INVISIBLE);
				} else {
					BluetoothBtn.setVisibility(View.VISIBLE);
				}	
				BluetoothBtn.setBackgroundResource(R.drawable.sms_ic);
				InfoMessage.setText("");
			}
		      
		   
		    super.onResume();
	 }
	 

	 public void onPause(){
		 // The current armed state is saved before the screen goes to the background.
		 GlobalSettings.SetLastAlarm(LastAlarmStatus);
	     GlobalSettings.WriteMainActivityStatus(false);
	     super.onPause();
	 }
	 
	 public void onBackPressed(){
	     super.onBackPressed(); 
	 }
	 
	 public void onDestroy(){
		 // The timer is cancelled first, so no further ticks touch this activity's views.
		 timer.cancel();
		 GlobalSettings.SetLastAlarm(LastAlarmStatus);
	     GlobalSettings.WriteMainActivityStatus(false);
	     super.onDestroy();
	 }
	
	// Polls the shared status every second, restarts stalled services and refreshes the screen
	private class WatchDog extends TimerTask {
		public void run() {
			
			// Timer ticks run off the UI thread, so all view and status work is posted to the UI
			// thread.
			MainActivity.this.runOnUiThread(new Runnable() {
	           public void run() {
	        	   GlobalSettings.ReadStatus();
	        	   // When the stored armed state differs from this screen's, the stored value is
	        	   // adopted and the button realigned.
	        	   if (GlobalSettings.LastAlarmStatus != LastAlarmStatus) {
	        		   LastAlarmStatus = GlobalSettings.LastAlarmStatus;
	        		   SetupButtonPositionFlag = true;
	        	   }
	        	   
	        	   if (GlobalSettings.IsAlarmMode) {
					   
					   // In alarm mode this flag is written on every tick, so any reader of the BT
					   // status sees a fresh connect request each second. The BT status is read
					   // first, so the write keeps the BTLastUpdate that BTService stamped.
					   GlobalSettings.ReadBTStatus();
					   GlobalSettings.BTConnect = true;
					   GlobalSettings.WriteBTStatus();
	
					   // Stamps are compared in whole seconds and count as stale when more than 3
					   // s old. For example, 100500 ms gives 100 and a current 104900 ms gives
					   // 104, and 100+3 < 104. A restart happens on the 21st consecutive stale
					   // tick and every 20 ticks after that.
					   if ((GlobalSettings.BTRemote) && (GlobalSettings.BTLastUpdate/1000 + 3 < System.currentTimeMillis() / 1000)) {
						   if (BC == 20) {
							   BC = 0;
							   try {
								   if (isMyServiceRunning(BTService.class)) {
									   stopService(new Intent(MainActivity.this, BTService.class));
								   }	
									
								   startService(new Intent(MainActivity.this, BTService.class));
							   } catch (Exception e) {
							   }
						   }
						   BC ++;
					   } else {
						   BC = 0;
					   }
				        
					   // Status is read again after the BT write, so the staleness check and the
					   // branches below use the latest stored values.
					   GlobalSettings.ReadStatus();
			    	   if ((GlobalSettings.LastUpdate / 1000 + 3 < System.currentTimeMillis() / 1000)) {
			    		   // LocationService is restarted on the 11th consecutive stale tick and
			    		   // every 10 ticks after that.
			    		   if (SC == 10) {
			    			   SC = 0;
							   try {
								   if (isMyServiceRunning(LocationService.class)) {
									   stopService(new Intent(MainActivity.this, LocationService.class));
								   }	
									
								   startService(new Intent(MainActivity.this, LocationService.class));
							   } catch (Exception e) {
							   }
						   }
			    		   SC++;
			    	   } else {
			    		   SC = 0;
			    		   
			    		   // For "stop", the message and realignment happen only on a change into
			    		   // this status. "search" and "active" refresh the message every tick.
			    		   if (GlobalSettings.CurrentStatus.equalsIgnoreCase("stop")) {
				    			
				    			if (!LastAlarmStatusMessage.equalsIgnoreCase(GlobalSettings.CurrentStatus)) {
				    				SetupButtonPositionFlag = true;
				    				InfoMessage.setText(getResources().getText(R.string.AlarmDisabled).toString() + "\n" + GlobalSettings.MessageToMainScreen);
				    			} 
				    			
				    			LastAlarmStatusMessage = GlobalSettings.CurrentStatus;
				    			
				    		}
			    		   if (GlobalSettings.CurrentStatus.equalsIgnoreCase("search")) {
	
				    			if (!LastAlarmStatusMessage.equalsIgnoreCase(GlobalSettings.CurrentStatus)) {
				    				SetupButtonPositionFlag = true;											
				    			}
				    			
				    			InfoMessage.setText(getResources().getText(R.string.AlarmEnabledSatSearch).toString() + "\n" + GlobalSettings.MessageToMainScreen);
				    			LastAlarmStatusMessage = GlobalSettings.CurrentStatus;
				    			
				    		}
	
				    		if (GlobalSettings.CurrentStatus.equalsIgnoreCase("active")) {
	
				    			if (!LastAlarmStatusMessage.equalsIgnoreCase(GlobalSettings.CurrentStatus)) {
				   	    			SetupButtonPositionFlag = true;								
				    				InfoMessage.setText(getResources().getText(R.string.AlarmEnabled).toString() + "\n" + GlobalSettings.MessageToMainScreen);
				    			}
				    			
				    			InfoMessage.setText(getResources().getText(R.string.AlarmEnabled).toString() + "\n" + GlobalSettings.MessageToMainScreen);	
				    			LastAlarmStatusMessage = GlobalSettings.CurrentStatus;
				    		}
			    	   }
				   } else {
					   // Remote mode has no local services to watch and only mirrors the stored
					   // message.
					   if (!GlobalSettings.MessageToMainScreen.equals(InfoMessage.getText()) ) {
						   InfoMessage.setText(GlobalSettings.MessageToMainScreen);
					   }
				   }
	        	   
	        	   if (SetupButtonPositionFlag) {
	        		   SetupButtonPosition();
	        	   } 
	           }
	        });
	    }
	}

}
