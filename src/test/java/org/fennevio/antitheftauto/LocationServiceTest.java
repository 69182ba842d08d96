/*
 * Drives LocationService under Robolectric through the shared Host, using a Settings copy owned by
 * the test as both input and readout. setUp turns on the GPS provider and clears the last SMS. It
 * then saves a two-fix zone average, a 20 m radius and the alert and info phones, starts the
 * service and settles. Each test changes settings, saves them and advances time with tick, which
 * also reloads the settings so the service's own writes become visible. Simulated fixes, sensor
 * events and SMS or battery broadcasts stand in for the car's surroundings. Outgoing calls and
 * texts are read back from Robolectric's shadows.
 */
package org.fennevio.antitheftauto;

import static org.fennevio.antitheftauto.Host.app;
import static org.fennevio.antitheftauto.Host.lastSms;
import static org.fennevio.antitheftauto.Host.settings;
import static org.fennevio.antitheftauto.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/**
	 * One Host per test instance, so the map of running services starts empty in every test.
	 */
	private final Host host = new Host();
	private LocationManager gps;
	private Settings s;

	@Before
	public void setUp() throws Exception {
		gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Cleared so that a null last SMS means the service has sent nothing during this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		s = settings();
		// Two fixes make up the zone centre, which is why arm() feeds two fixes and the screen
		// message reads 0/2 and then 1/2.
		s.AverageCount = 2;
		s.MaxDist = 20;
		s.AlertPhones = "+100";
		s.InfoPhone = "+300";
		s.SaveSettings();
		app().startService(new Intent(app(), LocationService.class));
		host.settle();
	}

	/**
	 * Advances the main looper's clock and lets Host start or stop whatever services asked for it.
	 * It then rereads the settings; without ReadSettings the assertions would see only the values
	 * this test saved, not those the service wrote.
	 */
	private void tick(int seconds) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.settle();
		s.ReadSettings();
	}

	/** A fix the given metres north of the zone's centre. */
	private void fix(double metresNorth) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is about 111195 m, so 50 m north adds roughly 0.00045° to the
		// latitude while the longitude stays fixed.
		l.setLatitude(55.75 + metresNorth / 111195.0);
		l.setLongitude(37.62);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(l);
		tick(1);
	}

	/**
	 * Arming needs one tick for the service to see ServiceStatus and start searching, then two
	 * identical fixes to fill the AverageCount of 2 and turn the status to active, with the centre
	 * at offset 0.
	 */
	private void arm() throws Exception {
		s.ServiceStatus = true;
		s.SaveSettings();
		tick(1);
		fix(0);
		fix(0);
	}

	/**
	 * Saves the four alert choices without advancing time; the tests call it before arm(), so the
	 * choices are stored before the zone is set.
	 */
	private void flags(boolean zoneCall, boolean zoneSms, boolean motionSms, boolean tracker) {
		s.ExitFromGPSZoneCall = zoneCall;
		s.ExitFromGPSZoneSms = zoneSms;
		s.SensorAlarmSms = motionSms;
		s.UseTracker = tracker;
		s.SaveSettings();
	}

	/**
	 * Consumes the next activity the app started and renders it as "action data", for example
	 * "android.intent.action.CALL tel:+100". Null means nothing was started since the last read.
	 */
	private static String call() {
		Intent i = shadowOf(app()).getNextStartedActivity();
		return (i == null) ? null : i.getAction() + " " + i.getData();
	}

	@Test
	public void armsSearchesThenWatchesTheZoneAndStops() throws Exception {
		s.ServiceStatus = true;
		s.SaveSettings();
		tick(1);
		assertEquals("search", s.CurrentStatus);
		assertEquals(text(R.string.ZoneDetermination) + "0/2", s.MessageToMainScreen);
		fix(0);
		assertEquals(text(R.string.ZoneDetermination) + "1/2", s.MessageToMainScreen);
		fix(0);
		assertEquals("active", s.CurrentStatus);
		assertEquals(text(R.string.ZoneRadius) + 20 + text(R.string.Metres), s.MessageToMainScreen);
		// 15 m north is still inside the 20 m radius, so no call is expected.
		fix(15);
		assertNull(call());

		s.ServiceStatus = false;
		s.SaveSettings();
		tick(1);
		assertEquals("stop", s.CurrentStatus);
		// After stopping, even a fix 100 m out must not place a call.
		fix(100);
		assertNull(call());
	}

	@Test
	public void leavingTheZoneCallsOrTextsOnceAndTheTrackerFollows() throws Exception {
		flags(true, false, false, false);
		arm();
		// 50 m is past the 20 m radius, and with only the call flag set the alert phone +100 is
		// dialled.
		fix(50);
		assertEquals(Intent.ACTION_CALL + " tel:+100", call());
		// A farther fix after the exit gives no second call.
		fix(100);
		assertNull(call());

		s.ServiceStatus = false;
		s.SaveSettings();
		tick(1);
		flags(false, true, false, true);
		arm();
		fix(50);
		assertNull(call());
		assertEquals("+100", lastSms().getDestinationAddress());
		assertTrue(lastSms().getText().startsWith(text(R.string.ZoneLeaving)));
		// 60 m is 10 m from the first exit point and 80 m is 30 m from it. Only the second move
		// produces a message starting with the Tracker text; after the first, the latest SMS still
		// starts with ZoneLeaving.
		fix(60);
		assertTrue(lastSms().getText().startsWith(text(R.string.ZoneLeaving)));
		fix(80);
		assertTrue(lastSms().getText().startsWith(text(R.string.Tracker)));
	}

	@Test
	public void motionAboveTheSensitivityTextsOnce() throws Exception {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// With the alert list empty, the motion message is expected at the info phone +300.
		s.AlertPhones = "";
		s.Sensivity = 110;
		s.SaveSettings();
		flags(false, false, true, false);
		arm();
		// (210 - 110) / 20 = 5 m/s2
		for (float z : new float[] { 9.8f, 14.7f, 9.8f }) {
			// Each reading differs from the one before by 4.9 m/s², below the 5 m/s² threshold, so
			// the screen message stays at the zone radius and nothing is sent.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
		}
		assertEquals(text(R.string.ZoneRadius) + 20 + text(R.string.Metres), s.MessageToMainScreen);
		assertNull(lastSms());
		// 15.0 is 5.2 m/s² above the preceding 9.8, past the threshold, so the MotionTriggered
		// text goes out.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 15.0f }).build());
		assertEquals("+300", lastSms().getDestinationAddress());
		assertEquals(text(R.string.MotionTriggered), lastSms().getText());
	}

	@Test
	public void sendsEachInfoSmsOnlyWhenChosen() throws Exception {
		// Arming with the fresh stored defaults sends no info SMS; the info events are switched on
		// only below.
		arm();
		assertNull(lastSms());
		s.ServiceStatus = false;
		s.AlarmIsOn = true;
		s.AlarmIsOff = true;
		s.FirstTimeGPSFind = true;
		s.GPSLostSignal = true;
		s.LowBatteryAlert = true;
		s.SaveSettings();
		tick(1);
		assertEquals(text(R.string.AlarmDisabled), lastSms().getText());

		s.ServiceStatus = true;
		s.SaveSettings();
		tick(1);
		assertEquals(text(R.string.AlarmEnabled2), lastSms().getText());
		fix(0);
		fix(0);
		// Once the two fixes complete the zone, the centre is reported with six decimals as
		// "55.750000, 37.620000".
		assertEquals(text(R.string.LocationDetermined) + "55.750000, 37.620000", lastSms().getText());
		// 59 more seconds, 60 in all since the last fix, still leave the location message as the
		// latest SMS; two more, 62 in all, bring GPSIsLost.
		tick(59);
		assertTrue(lastSms().getText().startsWith(text(R.string.LocationDetermined)));
		tick(2);
		assertEquals(text(R.string.GPSIsLost), lastSms().getText());

		// Level 15 on a scale of 100 is reported to the info phone as 15%.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100);
		app().sendBroadcast(battery);
		tick(1);
		assertEquals("+300", lastSms().getDestinationAddress());
		assertEquals(text(R.string.BatteryLevelLower) + "15%", lastSms().getText());
	}

	/** An SMS-DELIVER PDU in the GSM 7-bit alphabet, for text of plain Latin letters. */
	private static byte[] pdu(String from, String body) {
		// Writes, in order: a zero-length service-centre address, the first octet, the sender's
		// digit count, the type-of-address byte and the digits as swapped semi-octets. Then come
		// zero protocol and data-coding bytes, a fixed seven-byte timestamp, the septet count and
		// the packed text. Only digits in from and characters whose codes match the GSM default
		// alphabet come out right.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0x04);
		b.write(from.length());
		b.write(0x81);
		// For "200", the pair '2','0' gives 0x02 and the lone '0' is padded with the filler nibble
		// 0xF to 0xF0.
		for (int i = 0; i < from.length(); i += 2) {
			int high = (i + 1 < from.length()) ? from.charAt(i + 1) - '0' : 0xF;
			b.write((high << 4) | (from.charAt(i) - '0'));
		}
		b.write(0);
		b.write(0);
		b.write(new byte[] { 0x62, 0x21, 0x21, 0, 0, 0, 0 }, 0, 7);
		b.write(body.length());
		// acc collects 7 bits per character and whole bytes leave from its low end. For "wh"
		// (0x77, 0x68), acc becomes 0x3477, so 0x77 is written and 0x34 stays with 6 bits pending.
		int bits = 0, acc = 0;
		for (char c : body.toCharArray()) {
			acc |= c << bits;
			bits += 7;
			while (bits >= 8) {
				b.write(acc & 0xFF);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// The 1 to 7 bits still pending form the last byte.
		if (bits > 0) b.write(acc);
		return b.toByteArray();
	}

	private void receiveSms(String body) throws Exception {
		// Sent as the system SMS_RECEIVED broadcast, with a "pdus" array and "format" set to 3gpp,
		// the extras a receiver decodes into messages.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu("200", body) });
		sms.putExtra("format", "3gpp");
		app().sendBroadcast(sms);
		tick(1);
	}

	@Test
	public void answersSmsCommands() throws Exception {
		// Before arming, "where" answers the sender 200 with the searching message instead of
		// coordinates.
		receiveSms("where");
		assertEquals("200", lastSms().getDestinationAddress());
		assertEquals(text(R.string.SearchLocationMessage), lastSms().getText());

		receiveSms("start");
		assertTrue(s.ServiceStatus);
		assertEquals("search", s.CurrentStatus);
		fix(0);
		// One fix is enough for "where" to reply with coordinates, although with AverageCount 2
		// the zone is not complete yet.
		receiveSms("where");
		assertEquals("55.750000, 37.620000", lastSms().getText());

		receiveSms("stop");
		assertEquals("stop", s.CurrentStatus);
	}

	@Test
	public void heartbeatKeepsTheStatusFreshAndARestartArmsAgain() throws Exception {
		s.ServiceStatus = true;
		s.SaveSettings();
		tick(1);
		// The service is stopped first, so the stale "active" status and zero LastUpdate written
		// straight into the preferences cannot be overwritten before the restart.
		app().stopService(new Intent(app(), LocationService.class));
		host.settle();
		app().getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE).edit()
				.putString("CurrentStatus", "active").putLong("LastUpdate", 0).commit();

		app().startService(new Intent(app(), LocationService.class));
		tick(1);
		// With ServiceStatus still true, the restarted service goes back to searching instead of
		// keeping the stored "active". It also refreshes LastUpdate to within 3 s of the wall
		// clock.
		assertEquals("search", s.CurrentStatus);
		assertTrue(s.LastUpdate / 1000 + 3 >= System.currentTimeMillis() / 1000);
	}
}
