package org.fennevio.antitheftauto;

import static org.fennevio.antitheftauto.Host.app;
import static org.fennevio.antitheftauto.Host.lastSms;
import static org.fennevio.antitheftauto.Host.settings;
import static org.fennevio.antitheftauto.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Host host = new Host();
	private BluetoothAdapter adapter;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Car");
	}

	private static void saveRemote(boolean btRemote) {
		Settings s = settings();
		s.IsAlarmMode = false;
		s.BTRemote = btRemote;
		s.AlarmBTDeviceAddress = ADDRESS;
		s.RemoteAlarmPhone = "+200";
		s.SaveSettings();
	}

	/** The next text that the app writes to the socket. */
	private String sent(BluetoothSocket socket) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		host.waitFor(() -> {
			try {
				return sink.available() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		byte[] buffer = new byte[sink.available()];
		sink.read(buffer);
		return new String(buffer);
	}

	private static void reply(BluetoothSocket socket, String text) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
	}

	@Test
	public void remoteAsksForStatusAtStartThenArmsOverBluetooth() throws Exception {
		saveRemote(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChatService.MY_UUID);
		assertEquals("get status", sent(socket));
		reply(socket, "stop");
		host.waitFor(() -> !host.running.containsKey(RCService.class.getName()));
		assertEquals(text(R.string.AlarmDisabled), settings().MessageToMainScreen);
		assertEquals("Car", settings().AlarmBTDeviceName);

		ShadowBluetoothDevice.reset();
		socket = device.createRfcommSocketToServiceRecord(BluetoothChatService.MY_UUID);
		activity.findViewById(R.id.button1).performClick();
		host.settle();
		assertEquals("start", sent(socket));
		reply(socket, "is started");
		host.waitFor(() -> settings().LastAlarmStatus);
		host.pass(2);
		assertEquals(text(R.string.AlarmEnabled), ((TextView) activity.findViewById(R.id.InfoMessage)).getText().toString());
		assertEquals(text(R.string.PullDown), ((TextView) activity.findViewById(R.id.WhatToDoWhithThisHugeButtonNow)).getText().toString());
	}

	@Test
	public void remoteFallsBackToSmsWhenTheAlarmPhoneDoesNotAnswer() throws Exception {
		saveRemote(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		saveRemote(true);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChatService.MY_UUID);
		activity.findViewById(R.id.button1).performClick();
		host.settle();
		assertEquals("start", sent(socket));
		reply(socket, "is sta");
		host.pass(12);
		assertEquals(text(R.string.BTNotFound), settings().MessageToMainScreen);
		assertEquals("+200", lastSms().getDestinationAddress());
		assertEquals("start", lastSms().getText());
		assertFalse(host.running.containsKey(RCService.class.getName()));
	}

	@Test
	public void remoteWithoutBluetoothOrPhoneGivesUpAfterTheTimeout() throws Exception {
		saveRemote(true);
		Settings s = settings();
		s.RemoteAlarmPhone = "";
		s.SaveSettings();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle();
		activity.findViewById(R.id.button1).performClick();
		host.pass(12);
		assertEquals(text(R.string.BTNotFound), settings().MessageToMainScreen);
		assertFalse(host.running.containsKey(RCService.class.getName()));
	}

	/** The server socket that BTService's BluetoothChatService is listening on, if any. */
	private BluetoothServerSocket listening() {
		Object link = host.service(BTService.class);
		try {
			for (String name : new String[] { "mChatService", "mAcceptThread", "mmServerSocket" }) {
				Field field = link.getClass().getDeclaredField(name);
				field.setAccessible(true);
				link = field.get(link);
			}
			return (BluetoothServerSocket) link;
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void alarmPhoneAnswersEachCommand() throws Exception {
		app().startService(new Intent(app(), BTService.class));
		host.settle();
		String[][] exchanges = { { "start", "is started" }, { "get status", "stop" }, { "stop", "is stopped" } };
		boolean[] armed = { true, true, false };
		for (int i = 0; i < exchanges.length; i++) {
			host.waitFor(() -> listening() != null);
			BluetoothSocket socket = shadowOf(listening()).deviceConnected(device);
			reply(socket, exchanges[i][0]);
			assertEquals(exchanges[i][1], sent(socket));
			assertEquals(armed[i], settings().ServiceStatus);
			assertEquals(exchanges[i][0], settings().BTReadMessage);
		}
		Settings s = settings();
		host.pass(1);
		assertTrue(s.BTLastUpdate < settings().BTLastUpdate);
	}

	@Test
	public void bluetoothSettingsSaveRemoteUseAndThePickedDevice() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		Activity screen = Robolectric.buildActivity(BTOptionsActivity.class).setup().get();
		TextView current = screen.findViewById(R.id.CurrentBTDeviceTextView);
		assertEquals(text(R.string.BTNotDefined), current.getText().toString());
		screen.findViewById(R.id.UseBTRC).performClick();
		assertTrue(settings().BTRemote);

		screen.findViewById(R.id.MakeDiscoverableButton).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(screen).getNextStartedActivity().getAction());

		screen.findViewById(R.id.FindBTDevicesButton).performClick();
		ShadowActivity.IntentForResult find = shadowOf(screen).getNextStartedActivityForResult();
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, find.intent).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Other");
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		host.settle();
		ListView newDevices = list.findViewById(R.id.new_devices);
		assertEquals("Other\n66:77:88:99:AA:BB", newDevices.getAdapter().getItem(0));

		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(screen).receiveResult(find.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(ADDRESS, settings().AlarmBTDeviceAddress);
		assertEquals("Car", settings().AlarmBTDeviceName);
		assertEquals("Car\n" + ADDRESS, current.getText().toString());
	}
}
