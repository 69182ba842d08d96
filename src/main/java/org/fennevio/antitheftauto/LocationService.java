package org.fennevio.antitheftauto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.util.Locale;

/**
 * The alarm on the phone left in the car. Arms and disarms as ServiceStatus says, finds the zone
 * by GPS, watches it and the accelerometer, calls or texts the owner, answers SMS commands, and
 * writes its status every second for MainActivity's watchdog.
 */
public class LocationService extends Service {

	public Settings GlobalSettings;
	private Handler handler;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	private NotificationManager notificationManager;

	// "stop", "search" or "active": this instance's own state, so a restarted service arms again.
	private String Status = "stop";
	private String ShownStatus = "";
	private String Message = "";

	private double SumLatitude, SumLongitude;
	private int FixCount;
	private Location Centre, LastLocation, LastSentLocation;
	private long LastFixTime;
	private float LastMagnitude;
	private boolean ZoneAlarm, MotionAlarm, GPSLostSent, LowBatterySent;

	static final int NOTIFY_ID = 55254;
	private static final String CHANNEL = "alarm";

	private final Runnable HeartBeat = new Runnable() {
		public void run() {
			GlobalSettings.ReadStatus();
			if (GlobalSettings.ServiceStatus && Status.equals("stop")) {
				Arm();
			} else if (!GlobalSettings.ServiceStatus && !Status.equals("stop")) {
				Disarm();
			}

			if (Status.equals("active") && !GPSLostSent && (LastFixTime + 60000 < SystemClock.elapsedRealtime())) {
				GPSLostSent = true;
				if (GlobalSettings.GPSLostSignal) {
					SendSms(GlobalSettings.InfoPhone, Text(R.string.GPSIsLost));
				}
			}

			GlobalSettings.CurrentStatus = Status;
			GlobalSettings.MessageToMainScreen = Message;
			GlobalSettings.WriteStatus();

			if (!Status.equals(ShownStatus)) {
				ShownStatus = Status;
				SendToast(StatusText());
				if (GlobalSettings.ShowNonifyIcon) {
					Notification notification = new Notification.Builder(LocationService.this, CHANNEL)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(Text(R.string.app_name))
							.setContentText(StatusText())
							.setOngoing(true)
							.build();
					notificationManager.notify(NOTIFY_ID, notification);
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (handler == null) {
			GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE));
			handler = new Handler();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, Text(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			registerReceiver(BatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(SmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			HeartBeat.run();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeCallbacks(HeartBeat);
			locationManager.removeUpdates(GpsListener);
			sensorManager.unregisterListener(MotionListener);
			unregisterReceiver(BatteryReceiver);
			unregisterReceiver(SmsReceiver);
			notificationManager.cancel(NOTIFY_ID);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void Arm() {
		GlobalSettings.ReadSettings();
		Status = "search";
		SumLatitude = 0;
		SumLongitude = 0;
		FixCount = 0;
		Centre = null;
		ZoneAlarm = false;
		MotionAlarm = false;
		GPSLostSent = false;
		LastMagnitude = -1;
		Message = Text(R.string.ZoneDetermination) + "0/" + GlobalSettings.AverageCount;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, GpsListener);
		if (GlobalSettings.AlarmIsOn) {
			SendSms(GlobalSettings.InfoPhone, Text(R.string.AlarmEnabled2));
		}
	}

	private void Disarm() {
		GlobalSettings.ReadSettings();
		Status = "stop";
		Message = "";
		Centre = null;
		locationManager.removeUpdates(GpsListener);
		sensorManager.unregisterListener(MotionListener);
		if (GlobalSettings.AlarmIsOff) {
			SendSms(GlobalSettings.InfoPhone, Text(R.string.AlarmDisabled));
		}
	}

	private final LocationListener GpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			LastFixTime = SystemClock.elapsedRealtime();
			GPSLostSent = false;
			LastLocation = location;

			if (Status.equals("search")) {
				SumLatitude += location.getLatitude();
				SumLongitude += location.getLongitude();
				FixCount++;
				Message = Text(R.string.ZoneDetermination) + FixCount + "/" + GlobalSettings.AverageCount;
				if (FixCount >= GlobalSettings.AverageCount) {
					Centre = new Location(LocationManager.GPS_PROVIDER);
					Centre.setLatitude(SumLatitude / FixCount);
					Centre.setLongitude(SumLongitude / FixCount);
					Status = "active";
					Message = Text(R.string.ZoneRadius) + GlobalSettings.MaxDist + Text(R.string.Metres);
					if (GlobalSettings.FirstTimeGPSFind) {
						SendSms(GlobalSettings.InfoPhone, Text(R.string.LocationDetermined) + Coordinates(Centre));
					}
					if (GlobalSettings.SensorAlarmCall || GlobalSettings.SensorAlarmSms) {
						sensorManager.registerListener(MotionListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
					}
				}
			} else if (Status.equals("active")) {
				if (!ZoneAlarm) {
					if (location.distanceTo(Centre) > GlobalSettings.MaxDist) {
						ZoneAlarm = true;
						LastSentLocation = location;
						if (GlobalSettings.ExitFromGPSZoneCall) {
							Call();
						}
						if (GlobalSettings.ExitFromGPSZoneSms) {
							SendSms(AlertPhone(), Text(R.string.ZoneLeaving) + ": " + Coordinates(location));
						}
					}
				} else if (GlobalSettings.UseTracker && (location.distanceTo(LastSentLocation) > GlobalSettings.MaxDist)) {
					LastSentLocation = location;
					SendSms(AlertPhone(), Text(R.string.Tracker) + ": " + Coordinates(location));
				}
			}
		}
	};

	// The alarm fires on a change of the acceleration's magnitude above (210 - Sensivity) / 20 m/s2.
	private final SensorEventListener MotionListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float[] v = event.values;
			float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if ((LastMagnitude >= 0) && !MotionAlarm && (Math.abs(magnitude - LastMagnitude) > (210 - GlobalSettings.Sensivity) / 20f)) {
				MotionAlarm = true;
				if (GlobalSettings.SensorAlarmCall) {
					Call();
				}
				if (GlobalSettings.SensorAlarmSms) {
					SendSms(AlertPhone(), Text(R.string.MotionTriggered));
				}
			}
			LastMagnitude = magnitude;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private final BroadcastReceiver BatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level > 20) {
				LowBatterySent = false;
			} else if (!LowBatterySent) {
				GlobalSettings.ReadSettings();
				if (GlobalSettings.LowBatteryAlert) {
					LowBatterySent = true;
					SendSms(GlobalSettings.InfoPhone, Text(R.string.BatteryLevelLower) + level + "%");
				}
			}
		}
	};

	// "start" and "stop" are what MainActivity and OptionsListActivity send from the remote phone.
	private final BroadcastReceiver SmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				String body = sms.getMessageBody().trim();
				if (body.equalsIgnoreCase("start") || body.equalsIgnoreCase("stop")) {
					GlobalSettings.ReadSettings();
					GlobalSettings.ServiceStatus = body.equalsIgnoreCase("start");
					GlobalSettings.SaveSettings();
				} else if (body.equalsIgnoreCase("where")) {
					SendSms(sms.getOriginatingAddress(), (LastLocation == null) ? Text(R.string.SearchLocationMessage) : Coordinates(LastLocation));
				}
			}
		}
	};

	private String AlertPhone() {
		return GlobalSettings.AlertPhones.equals("") ? GlobalSettings.InfoPhone : GlobalSettings.AlertPhones;
	}

	private void Call() {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AlertPhone()));
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (Exception ignored) {
		}
	}

	private void SendSms(String phone, String text) {
		try {
			SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
		} catch (Exception ignored) {
		}
	}

	private void SendToast(String ToastStr) {
		if (!GlobalSettings.ReadMainActivityStatus()) {
			Toast.makeText(getApplicationContext(), ToastStr, Toast.LENGTH_SHORT).show();
		}
	}

	private String StatusText() {
		if (Status.equals("search")) return Text(R.string.AlarmEnabledSatSearch);
		if (Status.equals("active")) return Text(R.string.AlarmEnabled);
		return Text(R.string.AlarmDisabled);
	}

	private String Coordinates(Location location) {
		return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
	}

	private String Text(int id) {
		return getResources().getText(id).toString();
	}
}
