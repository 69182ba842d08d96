/*
 * Drives MainActivity under Robolectric, with Host starting and stopping the services the screen
 * asks for. The tests cover arming and disarming in alarm mode by a tap or a drag of the lock
 * button, and the checks that refuse to arm. They also cover the periodic watchdog that refreshes
 * the status text, remote mode sending an SMS command or opening the confirmation screen, and the
 * help entry of the options menu. Settings are written before launch and read back afterwards
 * through new Settings objects.
 */
package org.fennevio.antitheftauto;

import static org.fennevio.antitheftauto.Host.app;
import static org.fennevio.antitheftauto.Host.lastSms;
import static org.fennevio.antitheftauto.Host.settings;
import static org.fennevio.antitheftauto.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Host host = new Host();
	private LocationManager gps;

	@Before
	public void setUp() {
		// GPS starts out enabled for every test; the refusal test switches it off itself.
		gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private MainActivity launch() throws Exception {
		// setup() takes the activity through create, start and resume; settle then handles any
		// service the screen started on the way.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle();
		return activity;
	}

	/**
	 * The same number serves as alert phone and remote-control phone, so one call prepares either
	 * mode.
	 */
	private static void save(String phone, boolean alarmMode) {
		Settings s = settings();
		s.AlertPhones = phone;
		s.RemoteAlarmPhone = phone;
		s.IsAlarmMode = alarmMode;
		s.SaveSettings();
	}

	/**
	 * Sends a down at the view's current getX/getY, a move to toY and an up there, 10 ms apart.
	 */
	private static void drag(View lock, float toY) {
		float x = lock.getX(), y = lock.getY();
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void alarmModeTapArms() throws Exception {
		save("+100", true);
		launch().findViewById(R.id.button1).performClick();
		assertTrue(settings().ServiceStatus);
	}

	@Test
	public void alarmModeDragOntoTheCarArmsAndDragDownDisarms() throws Exception {
		save("+100", true);
		MainActivity activity = launch();
		View lock = activity.findViewById(R.id.button1);
		View car = activity.findViewById(R.id.car_btn);
		float restY = lock.getY();

		// Dropping the lock at the car's Y arms, and dragging it back to where it started disarms.
		drag(lock, car.getY());
		assertTrue(settings().ServiceStatus);
		drag(lock, restY);
		assertFalse(settings().ServiceStatus);
	}

	@Test
	public void alarmModeRefusesWithoutGpsNotificationOrPhone() throws Exception {
		save("", true);
		View lock = launch().findViewById(R.id.button1);

		// With GPS off a dialog appears even though the phone is also missing. With GPS on and no
		// phone, the PhoneError toast shows. With a phone but the zone call off, the
		// NotificationsError toast shows, and none of these attempts arms.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lock.performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lock.performClick();
		assertEquals(text(R.string.PhoneError), ShadowToast.getTextOfLatestToast());

		Settings s = settings();
		s.AlertPhones = "+100";
		s.ExitFromGPSZoneCall = false;
		s.SaveSettings();
		lock.performClick();
		assertEquals(text(R.string.NotificationsError), ShadowToast.getTextOfLatestToast());
		assertFalse(settings().ServiceStatus);
	}

	@Test
	public void watchdogFollowsTheAlarmAndKeepsBluetoothStamp() throws Exception {
		save("+100", true);
		Settings s = settings();
		// One fix finishes the zone search, so the single simulated fix further down moves the
		// screen from satellite search to enabled.
		s.AverageCount = 1;
		s.SaveSettings();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		host.settle();
		MainActivity activity = screen.get();
		TextView info = activity.findViewById(R.id.InfoMessage);
		// pass sleeps real seconds as well as advancing the looper, so the screen's watchdog gets
		// to run; two seconds are allowed for each change of text.
		host.pass(2);
		assertTrue(info.getText().toString().startsWith(text(R.string.AlarmDisabled)));

		activity.findViewById(R.id.button1).performClick();
		host.pass(2);
		assertTrue(info.getText().toString().startsWith(text(R.string.AlarmEnabledSatSearch)));

		// BTService's stamp survives the watchdog's own write.
		s.ReadBTStatus();
		// Reading first keeps the other Bluetooth fields as stored, so only the stamp changes.
		s.BTLastUpdate = 12345L;
		s.WriteBTStatus();
		host.pass(2);
		s.ReadBTStatus();
		assertEquals(12345L, (long) s.BTLastUpdate);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(fix);
		host.pass(2);
		assertTrue(info.getText().toString().startsWith(text(R.string.AlarmEnabled)));
		assertEquals(text(R.string.PullDown), ((TextView) activity.findViewById(R.id.WhatToDoWhithThisHugeButtonNow)).getText().toString());

		// A closed screen's watchdog ticks no more.
		screen.pause().stop().destroy();
		// One second passes first so any watchdog tick still queued is done before BTConnect is
		// cleared. The next two seconds then show that nothing sets it again.
		host.pass(1);
		s.ReadBTStatus();
		s.BTConnect = false;
		s.WriteBTStatus();
		host.pass(2);
		s.ReadBTStatus();
		assertFalse(s.BTConnect);
	}

	@Test
	public void remoteModeSendsSmsOrOpensTheConfirmScreenOrAsksForAPhone() throws Exception {
		save("+200", false);
		MainActivity activity = launch();
		View lock = activity.findViewById(R.id.button1);

		// With no confirmation asked for, the tap sends "start" straight to the remote phone.
		lock.performClick();
		assertEquals("+200", lastSms().getDestinationAddress());
		assertEquals("start", lastSms().getText());

		Settings s = settings();
		s.AcceptSmsAction = true;
		s.SaveSettings();
		// Earlier activity starts are dropped, so the next started activity is the one this tap
		// caused.
		shadowOf(app()).clearNextStartedActivities();
		lock.performClick();
		assertEquals(SmsConfirmActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("start", settings().SmsMessage);

		// With the remote phone empty, the tap only shows AlarmError and starts no activity.
		s.RemoteAlarmPhone = "";
		s.SaveSettings();
		lock.performClick();
		assertEquals(text(R.string.AlarmError), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void menuOpensHelp() throws Exception {
		MainActivity activity = launch();
		// RoboMenu stands in for the menu the framework would pass; onCreateOptionsMenu fills it
		// so findItem can find the help entry.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_help));
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
