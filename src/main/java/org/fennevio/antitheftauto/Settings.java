/*
 * Mirrors a SharedPreferences store in public fields: the constructor and ReadSettings copy every
 * key into its field, using fixed defaults, and callers change fields and persist them with one of
 * several write methods. The writers split the keys between them: SaveSettings stores
 * configuration and alarm flags, WriteStatus the status text and time, WriteBTStatus the Bluetooth
 * exchange fields, and WriteMainActivityStatus and SetLastAlarm one flag each. ReadStatus,
 * ReadBTStatus and ReadMainActivityStatus refresh only a subset of fields, so one component sees
 * another's writes only after a matching read. Every write finishes with commit.
 */
package org.fennevio.antitheftauto;

import android.content.SharedPreferences;

public class Settings {

	/**
	 * Every read and write goes through this one store, so separate Settings objects on the same
	 * preferences file see each other's changes only through it.
	 */
	private SharedPreferences settings;
	
	public int MaxDist;
	public int AverageCount;
	public String AlertPhones;
	public String InfoPhone;
	public String RemoteAlarmPhone;
	public String AlarmBTDeviceName;
	public String AlarmBTDeviceAddress;
	public Boolean AcceptSmsAction;
	
	
	/**
	 * LastUpdate, CurrentStatus and MessageToMainScreen are stored only by WriteStatus, not by
	 * SaveSettings.
	 */
	public Long LastUpdate;
	public String CurrentStatus;
	public String MessageToMainScreen;
	
	public Boolean ExitFromGPSZoneCall;
	public Boolean ExitFromGPSZoneSms;
	public Boolean SensorAlarmCall;
	public Boolean SensorAlarmSms;
	
	public Boolean ServiceStatus;
	public Boolean IsAlarmMode;
	public Boolean SmsMode;
	public Boolean EmailMode;
	public Boolean ShowNonifyIcon;
	
	/**
	 * The Bluetooth message fields, BTLastUpdate, IsBTConnected and BTConnect are stored only by
	 * WriteBTStatus.
	 */
	public String BTWriteMessage;
	public String SmsMessage;
	public String BTReadMessage;
	public Long BTLastUpdate;
	public Boolean IsBTConnected;
	public Boolean BTConnect;
	
	public Boolean LowBatteryAlert;
	public Boolean AlarmIsOn;
	public Boolean AlarmIsOff;
	
	public Boolean FirstTimeGPSFind;
	public Boolean GPSLostSignal;
	public Boolean LastAlarmStatus;
	public Boolean BTRemote;
	
	public Boolean UseGps;
	public Boolean UseSensors;
	public Integer Sensivity;
	public Boolean UsePhoneCall;
	public Boolean UseSms;
	public Boolean UseTracker;
	
	/**
	 * Stored only through WriteMainActivityStatus; when the key was never written it reads as
	 * true.
	 */
	public Boolean IsMainActivityVisible;
	
	/**
	 * Loads every field with the same keys and defaults as ReadSettings; an empty store gives, for
	 * example, MaxDist 20, AverageCount 10, CurrentStatus "stop", Sensivity 100 and UseGps true.
	 * The boxed fields are therefore non-null after construction, which SaveSettings needs because
	 * the put methods unbox them.
	 */
	public Settings(SharedPreferences _settings) {
		
		settings = _settings;
		
		MaxDist = settings.getInt("MaxDist", 20);
		AverageCount = settings.getInt("AverageCount", 10);
		AlertPhones = settings.getString("AlertPhones", "");
		InfoPhone = settings.getString("InfoPhone", "");
		RemoteAlarmPhone = settings.getString("RemoteAlarmPhone", "");
		
		AlarmBTDeviceName = settings.getString("AlarmBTDeviceName", "");
		AlarmBTDeviceAddress = settings.getString("AlarmBTDeviceAddress", "");		
		AcceptSmsAction = settings.getBoolean("AcceptSmsAction",false);
		LastUpdate = settings.getLong("LastUpdate", 0);
		CurrentStatus = settings.getString("CurrentStatus", "stop");
		MessageToMainScreen = settings.getString("MessageToMainScreen", "");
		
		ExitFromGPSZoneCall = settings.getBoolean("ExitFromGPSZoneCall", true);
		ExitFromGPSZoneSms = settings.getBoolean("ExitFromGPSZoneSms", false);
		SensorAlarmCall = settings.getBoolean("SensorAlarmCall", false);
		SensorAlarmSms = settings.getBoolean("SensorAlarmSms", false);
		
		ServiceStatus = settings.getBoolean("ServiceStatus", false);
		IsAlarmMode = settings.getBoolean("IsAlarmMode", true);
		
		SmsMode = settings.getBoolean("SmsMode", false);
		EmailMode = settings.getBoolean("EmailMode", false);
		ShowNonifyIcon = settings.getBoolean("ShowNonifyIcon", true);
		BTWriteMessage = settings.getString("BTWriteMessage", "");		
		SmsMessage = settings.getString("SmsMessage", "");
		BTReadMessage = settings.getString("BTReadMessage", "");
		BTLastUpdate = settings.getLong("BTLastUpdate", 0);
		IsBTConnected = settings.getBoolean("IsBTConnected", false);
		BTConnect = settings.getBoolean("BTConnect", false);
		LowBatteryAlert = settings.getBoolean("LowBatteryAlert", false);
		
		AlarmIsOn = settings.getBoolean("AlarmIsOn", false);
		AlarmIsOff = settings.getBoolean("AlarmIsOff", false);
		
		FirstTimeGPSFind = settings.getBoolean("FirstTimeGPSFind", false);
		GPSLostSignal = settings.getBoolean("GPSLostSignal", false);
		LastAlarmStatus = settings.getBoolean("LastAlarmStatus", false);
		
		BTRemote = settings.getBoolean("BTRemote", false);
		
		UseGps = settings.getBoolean("UseGps", true);
		UseSensors = settings.getBoolean("UseSensors", false);
		Sensivity = settings.getInt("Sensivity", 100);
		
		UsePhoneCall = settings.getBoolean("UsePhoneCall", true);
		UseSms = settings.getBoolean("UseSms", false);
		UseTracker = settings.getBoolean("UseTracker", false);
		
		IsMainActivityVisible = settings.getBoolean("IsMainActivityVisible", true);
		
	}
	
	/**
	 * Writes configuration and alarm flags through one editor and commits them together. Status,
	 * Bluetooth and main-activity keys are left untouched, so this call does not overwrite what
	 * WriteStatus or WriteBTStatus stored, even when this object's copies of those fields are out
	 * of date.
	 */
	public void SaveSettings() {
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("MaxDist", MaxDist);
		editor.putInt("AverageCount", AverageCount);
		editor.putString("AlertPhones", AlertPhones);
		editor.putString("InfoPhone", InfoPhone);
		editor.putString("RemoteAlarmPhone", RemoteAlarmPhone);
		editor.putString("AlarmBTDeviceName",AlarmBTDeviceName);
		editor.putString("AlarmBTDeviceAddress",AlarmBTDeviceAddress);
		editor.putBoolean("ServiceStatus", ServiceStatus);
		editor.putBoolean("IsAlarmMode", IsAlarmMode);
		
		editor.putBoolean("AcceptSmsAction", AcceptSmsAction);
		editor.putBoolean("SmsMode", SmsMode);
		editor.putBoolean("EmailMode", EmailMode);
		editor.putBoolean("ShowNonifyIcon", ShowNonifyIcon);
		
		editor.putBoolean("LastAlarmStatus", LastAlarmStatus);
		editor.putInt("Sensivity", Sensivity);
		editor.putBoolean("UseGps", UseGps);
		editor.putBoolean("UseSensors", UseSensors);
		editor.putString("SmsMessage", SmsMessage);		
		
		editor.putBoolean("ExitFromGPSZoneCall",ExitFromGPSZoneCall);
		editor.putBoolean("ExitFromGPSZoneSms", ExitFromGPSZoneSms);
		editor.putBoolean("SensorAlarmCall",SensorAlarmCall);
		editor.putBoolean("SensorAlarmSms", SensorAlarmSms);
		
		editor.putBoolean("LowBatteryAlert", LowBatteryAlert);
		editor.putBoolean("AlarmIsOn",AlarmIsOn);
		editor.putBoolean("AlarmIsOff", AlarmIsOff);
		editor.putBoolean("FirstTimeGPSFind", FirstTimeGPSFind);
		editor.putBoolean("GPSLostSignal", GPSLostSignal);
		editor.putBoolean("BTRemote", BTRemote);
		
		editor.putBoolean("UsePhoneCall", UsePhoneCall);
		editor.putBoolean("UseSms", UseSms);
		editor.putBoolean("UseTracker", UseTracker);
		
		// commit blocks until the values are written before returning.
		editor.commit();
		
	}
	
	/**
	 * Reloads every field with the constructor's keys and defaults, discarding unsaved changes to
	 * the fields; calling it before SaveSettings keeps stale values from being written back.
	 */
	public void ReadSettings()
	{
		MaxDist = settings.getInt("MaxDist", 20);
		AverageCount = settings.getInt("AverageCount", 10);
		AlertPhones = settings.getString("AlertPhones", "");
		InfoPhone = settings.getString("InfoPhone", "");
		RemoteAlarmPhone = settings.getString("RemoteAlarmPhone", "");
		
		AlarmBTDeviceName = settings.getString("AlarmBTDeviceName", "");
		AlarmBTDeviceAddress = settings.getString("AlarmBTDeviceAddress", "");		
		AcceptSmsAction = settings.getBoolean("AcceptSmsAction",false);
		LastUpdate = settings.getLong("LastUpdate", 0);
		CurrentStatus = settings.getString("CurrentStatus", "stop");
		MessageToMainScreen = settings.getString("MessageToMainScreen", "");
		
		ExitFromGPSZoneCall = settings.getBoolean("ExitFromGPSZoneCall", true);
		ExitFromGPSZoneSms = settings.getBoolean("ExitFromGPSZoneSms", false);
		SensorAlarmCall = settings.getBoolean("SensorAlarmCall", false);
		SensorAlarmSms = settings.getBoolean("SensorAlarmSms", false);
		
		ServiceStatus = settings.getBoolean("ServiceStatus", false);
		IsAlarmMode = settings.getBoolean("IsAlarmMode", true);
		SmsMode = settings.getBoolean("SmsMode", false);
		EmailMode = settings.getBoolean("EmailMode", false);
		ShowNonifyIcon = settings.getBoolean("ShowNonifyIcon", true);
		BTWriteMessage = settings.getString("BTWriteMessage", "");		
		SmsMessage = settings.getString("SmsMessage", "");
		BTReadMessage = settings.getString("BTReadMessage", "");
		BTLastUpdate = settings.getLong("BTLastUpdate", 0);
		IsBTConnected = settings.getBoolean("IsBTConnected", false);
		BTConnect = settings.getBoolean("BTConnect", false);
		LowBatteryAlert = settings.getBoolean("LowBatteryAlert", false);
		
		AlarmIsOn = settings.getBoolean("AlarmIsOn", false);
		AlarmIsOff = settings.getBoolean("AlarmIsOff", false);
		
		FirstTimeGPSFind = settings.getBoolean("FirstTimeGPSFind", false);
		GPSLostSignal = settings.getBoolean("GPSLostSignal", false);
		LastAlarmStatus = settings.getBoolean("LastAlarmStatus", false);
		
		BTRemote = settings.getBoolean("BTRemote", false);
		
		UseGps = settings.getBoolean("UseGps", true);
		UseSensors = settings.getBoolean("UseSensors", false);
		Sensivity = settings.getInt("Sensivity", 100);
		
		UsePhoneCall = settings.getBoolean("UsePhoneCall", true);
		UseSms = settings.getBoolean("UseSms", false);
		UseTracker = settings.getBoolean("UseTracker", false);
		
		IsMainActivityVisible = settings.getBoolean("IsMainActivityVisible", true);
		
	}
	/**
	 * Only the stored key changes; the IsMainActivityVisible field keeps its old value until
	 * ReadMainActivityStatus reloads it.
	 */
	public void WriteMainActivityStatus(Boolean Status)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IsMainActivityVisible", Status);
		editor.commit();
	}
	/**
	 * Refreshes the field from the store and returns it, so the result reflects writes made
	 * through any Settings instance.
	 */
	public Boolean ReadMainActivityStatus()
	{
		
		IsMainActivityVisible = settings.getBoolean("IsMainActivityVisible", true);
		
		return IsMainActivityVisible;
	}
	/**
	 * Updates the field and stores just this key, so it cannot overwrite other settings with old
	 * values the way SaveSettings can.
	 */
	public void SetLastAlarm(Boolean LastAlarmStatus)
	{
		this.LastAlarmStatus = LastAlarmStatus;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("LastAlarmStatus", LastAlarmStatus);
		editor.commit();

	}
	/**
	 * Refreshes the status and mode fields written by WriteStatus, SaveSettings and SetLastAlarm,
	 * leaving configuration fields as they are.
	 */
	public void ReadStatus(){
		LastUpdate = settings.getLong("LastUpdate", 0);
		CurrentStatus = settings.getString("CurrentStatus", "stop");
		MessageToMainScreen = settings.getString("MessageToMainScreen", "");
		IsAlarmMode = settings.getBoolean("IsAlarmMode", true);
		ServiceStatus = settings.getBoolean("ServiceStatus", false);
		BTRemote = settings.getBoolean("BTRemote", false);
		LastAlarmStatus = settings.getBoolean("LastAlarmStatus", false);
		
	}
	
	public void WriteStatus() {
		
		SharedPreferences.Editor editor = settings.edit();
		// The stored time comes from the clock at write time, in milliseconds since the epoch; the
		// LastUpdate field itself stays unchanged until ReadStatus or ReadSettings reloads it.
		editor.putLong("LastUpdate", System.currentTimeMillis());
		editor.putString("CurrentStatus", CurrentStatus);
		editor.putString("MessageToMainScreen", MessageToMainScreen);
		editor.commit();
		
	}
	
	/**
	 * Reloads only the Bluetooth exchange fields that WriteBTStatus stores.
	 */
	public void ReadBTStatus()
	{	
		BTWriteMessage = settings.getString("BTWriteMessage", "");
		BTReadMessage = settings.getString("BTReadMessage", "");
		BTLastUpdate = settings.getLong("BTLastUpdate", 0);
		IsBTConnected = settings.getBoolean("IsBTConnected", false);
		BTConnect = settings.getBoolean("BTConnect", false);
	}
	
	/**
	 * Stores the Bluetooth fields as held in memory, BTLastUpdate included; unlike WriteStatus, no
	 * timestamp is taken here.
	 */
	public void WriteBTStatus()
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("BTLastUpdate", BTLastUpdate);
		editor.putString("BTReadMessage", BTReadMessage);
		editor.putString("BTWriteMessage", BTWriteMessage);	
		editor.putBoolean("IsBTConnected", IsBTConnected);
		editor.putBoolean("BTConnect", BTConnect);		
		editor.commit();
		
	}

}
