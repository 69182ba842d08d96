/*
 * Exercises the settings and helper screens one activity at a time: SMS confirmation, the options
 * list, the mode screen, the alarm, notification, sensor and remote-control settings, and help.
 * Each test builds a screen with Robolectric and clicks its views. It then checks the stored
 * Settings, the last SMS sent, the next started activity or, through Host, which services run.
 * Contact picking is played by a small content provider registered under the contacts authority
 * that always answers with contact 1 and number +400. Typed text is checked only after its screen
 * has been paused, stopped and destroyed.
 */
package org.fennevio.antitheftauto;

import static org.fennevio.antitheftauto.Host.app;
import static org.fennevio.antitheftauto.Host.lastSms;
import static org.fennevio.antitheftauto.Host.settings;
import static org.fennevio.antitheftauto.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * One Host per test instance, so no service is listed as running when a test starts.
	 */
	private final Host host = new Host();

	/** The phone's contacts: contact 1 has the number +400. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and sort order. A path starting with "/contacts" gets one
		 * row saying contact 1 has a phone number; any other path gets one row whose data1 column,
		 * the phone number, is +400.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c;
			if (uri.getPath().startsWith("/contacts")) {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { "1", "1" });
			} else {
				c = new MatrixCursor(new String[] { "data1" });
				c.addRow(new Object[] { "+400" });
			}
			return c;
		}
		/**
		 * Read-only: type, insert, delete and update change nothing and return null or zero.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void pickContact(Activity activity, int button) {
		// Registers the fake provider and clicks the pick button, checking that the screen asked
		// for ACTION_PICK with a result. It then returns contact 1's URI as an OK result, so the
		// screen looks up the number +400.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		activity.findViewById(button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
	}

	private static String opened(Activity activity, int button) {
		// Returns the class name of the activity the click started; if nothing was started, the
		// null result makes this throw.
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String shown(Activity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	/**
	 * Stores a remote phone, a pending SMS text "stop" and a last alarm state of true, the values
	 * the confirmation screen is tested against.
	 */
	private static void saveRemote(boolean alarmMode, String phone) {
		Settings s = settings();
		s.IsAlarmMode = alarmMode;
		s.RemoteAlarmPhone = phone;
		s.SmsMessage = "stop";
		s.LastAlarmStatus = true;
		s.SaveSettings();
	}

	@Test
	public void smsConfirmYesSendsTheStoredTextAndNoClearsTheArmedState() {
		saveRemote(false, "+200");
		Activity yes = Robolectric.buildActivity(SmsConfirmActivity.class).setup().get();
		// Yes sends the stored text "stop" to the remote phone and closes the screen.
		yes.findViewById(R.id.SmsConfirmYesButton).performClick();
		assertEquals("+200", lastSms().getDestinationAddress());
		assertEquals("stop", lastSms().getText());
		assertTrue(yes.isFinishing());

		Activity no = Robolectric.buildActivity(SmsConfirmActivity.class).setup().get();
		// On a new screen, No clears the stored armed state and also closes.
		no.findViewById(R.id.SmsConfirmNoButton).performClick();
		assertFalse(settings().LastAlarmStatus);
		assertTrue(no.isFinishing());

		Settings s = settings();
		// With an empty stored text, Yes shows a toast; only that a toast appeared is checked.
		s.SmsMessage = "";
		s.SaveSettings();
		Activity failed = Robolectric.buildActivity(SmsConfirmActivity.class).setup().get();
		failed.findViewById(R.id.SmsConfirmYesButton).performClick();
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsListSendsRemoteCommandsOnlyInRemoteMode() {
		saveRemote(false, "+200");
		int[] buttons = { R.id.SendWhereButton, R.id.SendStartButton, R.id.SendStopButton };
		String[] commands = { "where", "start", "stop" };
		for (int i = 0; i < 3; i++) {
			// A new list screen is built for each command, and each command's SMS goes to the same
			// remote phone.
			Activity list = Robolectric.buildActivity(OptionsListActivity.class).setup().get();
			list.findViewById(buttons[i]).performClick();
			assertEquals(commands[i], lastSms().getText());
			assertEquals("+200", lastSms().getDestinationAddress());
		}

		saveRemote(true, "+200");
		ActivityController<OptionsListActivity> screen = Robolectric.buildActivity(OptionsListActivity.class).setup();
		Activity list = screen.get();
		// In alarm mode the start button and its separator line are hidden.
		assertEquals(View.GONE, list.findViewById(R.id.SendStartButton).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.line).getVisibility());
		assertEquals(OptionsActivity.class.getName(), opened(list, R.id.OpenAppModeButton));
		assertEquals(HelpActivity.class.getName(), opened(list, R.id.OpenHelpButton));

		// The mode screen opened from here switches to remote mode.
		saveRemote(false, "+200");
		// Pausing and resuming makes the screen check the mode again, so the hidden views return
		// once the stored mode is remote.
		screen.pause().resume();
		assertEquals(View.VISIBLE, list.findViewById(R.id.SendStartButton).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.line).getVisibility());
	}

	@Test
	public void exitStopsTheServicesAndGoesHome() throws Exception {
		Settings s = settings();
		s.ServiceStatus = true;
		s.SaveSettings();
		app().startService(new Intent(app(), LocationService.class));
		host.settle();
		// The location service is running and has had a second to work before exit is chosen.
		host.pass(1);

		Activity list = Robolectric.buildActivity(OptionsListActivity.class).setup().get();
		list.findViewById(R.id.ExitButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog stops the services, stores status "stop" with ServiceStatus false
		// and starts the home screen; settle lets Host destroy what was stopped.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();

		assertTrue(host.running.isEmpty());
		s.ReadSettings();
		assertEquals("stop", s.CurrentStatus);
		assertFalse(s.ServiceStatus);
		assertTrue(shadowOf(list).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void modeScreenSwitchesModeAndServicesAndOpensSettings() throws Exception {
		ActivityController<OptionsActivity> screen = Robolectric.buildActivity(OptionsActivity.class).setup();
		Activity mode = screen.get();
		// Choosing alarm mode starts LocationService, which appears in Host's map after settle.
		mode.findViewById(R.id.AlarmModeCheckBox).performClick();
		host.settle();
		assertTrue(host.running.containsKey(LocationService.class.getName()));

		// Choosing remote-control mode clears IsAlarmMode, stops all services and unticks the
		// alarm box, so the two boxes act as a single choice.
		mode.findViewById(R.id.RCModeCheckBox).performClick();
		host.settle();
		assertFalse(settings().IsAlarmMode);
		assertTrue(host.running.isEmpty());
		assertTrue(((CheckBox) mode.findViewById(R.id.RCModeCheckBox)).isChecked());
		assertFalse(((CheckBox) mode.findViewById(R.id.AlarmModeCheckBox)).isChecked());

		assertEquals(AlarmOptionsActivity.class.getName(), opened(mode, R.id.AlarmSettingsButton));
		assertEquals(RCOptionsActivity.class.getName(), opened(mode, R.id.RemoteSettingsButton));

		// Back in alarm mode, the Bluetooth settings screen opened from here turns the BT remote on.
		mode.findViewById(R.id.AlarmModeCheckBox).performClick();
		Settings s = settings();
		s.BTRemote = true;
		s.SaveSettings();
		// BTService is looked for only after the mode screen has been torn down and Host has
		// settled.
		screen.pause().stop().destroy();
		host.settle();
		assertTrue(host.running.containsKey(BTService.class.getName()));
	}

	@Test
	public void alarmSettingsOpenNotificationSensorAndBluetoothSettings() {
		Activity alarm = Robolectric.buildActivity(AlarmOptionsActivity.class).setup().get();
		assertEquals(NotifySmsOptionsActivity.class.getName(), opened(alarm, R.id.NotifyOptionsButton));
		assertEquals(SensorsOptionsActivity.class.getName(), opened(alarm, R.id.OpenSensorsOptionsButton));
		assertEquals(BTOptionsActivity.class.getName(), opened(alarm, R.id.BluetoothOptionsButton));
		alarm.findViewById(R.id.OptionsAlarmBackBtn).performClick();
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void notificationSettingsSavePhonesAndEventsAndShowThemAgain() {
		ActivityController<NotifySmsOptionsActivity> screen = Robolectric.buildActivity(NotifySmsOptionsActivity.class).setup();
		// The picked number +400 is stored as the alert phone at once, before the screen closes.
		pickContact(screen.get(), R.id.AlarmPhoneButton);
		assertEquals("+400", settings().AlertPhones);
		((TextView) screen.get().findViewById(R.id.InfoPhoneEditText)).setText("+300");
		// One click on each box; after teardown the SMS alert reads on and the call alert off.
		screen.get().findViewById(R.id.GpsPhoneSmsCheckBox).performClick();
		screen.get().findViewById(R.id.GpsPhoneCallCheckBox).performClick();
		screen.pause().stop().destroy();

		Settings s = settings();
		assertEquals("+300", s.InfoPhone);
		assertTrue(s.ExitFromGPSZoneSms);
		assertFalse(s.ExitFromGPSZoneCall);
		// A new screen shows the stored phones and boxes again.
		Activity again = Robolectric.buildActivity(NotifySmsOptionsActivity.class).setup().get();
		assertEquals("+400", shown(again, R.id.AlarmPhoneEditText));
		assertEquals("+300", shown(again, R.id.InfoPhoneEditText));
		assertTrue(((CheckBox) again.findViewById(R.id.GpsPhoneSmsCheckBox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.GpsPhoneCallCheckBox)).isChecked());
	}

	@Test
	public void sensorSettingsSaveRadiusAndSensitivityAndShowThemAgain() {
		Activity sensors = Robolectric.buildActivity(SensorsOptionsActivity.class).setup().get();
		// One ACTION_UP event is reused for both bars.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		for (int bar : new int[] { R.id.MinRadiusSeekBar, R.id.SensivitySeekBar }) {
			SeekBar seekBar = sensors.findViewById(bar);
			seekBar.setProgress(30);
			// After setProgress the bar's touch listener is called directly with the ACTION_UP,
			// and the checks below see what was stored by then.
			shadowOf(seekBar).getOnTouchListener().onTouch(seekBar, up);
		}
		// Progress 30 on both bars is stored as a 50 m radius and a sensitivity of 60, and SmsMode
		// is off.
		assertEquals(50, settings().MaxDist);
		assertEquals(60, (int) settings().Sensivity);
		assertFalse(settings().SmsMode);
		assertEquals(text(R.string.ZoneRadius) + 50 + text(R.string.Metres), shown(sensors, R.id.MinRadiusTextView));

		Activity again = Robolectric.buildActivity(SensorsOptionsActivity.class).setup().get();
		// A reopened screen turns the stored 50 and 60 back into progress 30 on both bars.
		assertEquals(30, ((SeekBar) again.findViewById(R.id.MinRadiusSeekBar)).getProgress());
		assertEquals(30, ((SeekBar) again.findViewById(R.id.SensivitySeekBar)).getProgress());
	}

	@Test
	public void remoteSettingsSavePhoneAndConfirmationAndOpenBluetoothSettings() {
		ActivityController<RCOptionsActivity> screen = Robolectric.buildActivity(RCOptionsActivity.class).setup();
		// The picked +400 becomes the remote phone at once; the +500 typed later replaces it once
		// the screen is torn down.
		pickContact(screen.get(), R.id.RemotePhoneButton);
		assertEquals("+400", settings().RemoteAlarmPhone);
		// The confirmation box is saved on the click itself, not only at teardown.
		screen.get().findViewById(R.id.AcceptSmsActionCheckBox).performClick();
		assertTrue(settings().AcceptSmsAction);
		assertEquals(BTOptionsActivity.class.getName(), opened(screen.get(), R.id.OpenBTOptionsRCButton));
		((TextView) screen.get().findViewById(R.id.RemotePhoneEditText)).setText("+500");
		screen.pause().stop().destroy();

		assertEquals("+500", settings().RemoteAlarmPhone);
		Activity again = Robolectric.buildActivity(RCOptionsActivity.class).setup().get();
		assertEquals("+500", shown(again, R.id.RemotePhoneEditText));
		assertTrue(((CheckBox) again.findViewById(R.id.AcceptSmsActionCheckBox)).isChecked());
	}

	@Test
	public void helpShowsTheHelpTextAndCloses() {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Help shows the help string as stored, and its back button closes the screen.
		assertEquals(text(R.string.help), shown(help, R.id.help_text));
		help.findViewById(R.id.back_btn).performClick();
		assertTrue(help.isFinishing());
	}
}
