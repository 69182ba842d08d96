package org.fennevio.antitheftauto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * Alarm side of the Bluetooth remote: listens through BluetoothChatService, answers "start",
 * "stop" and "get status", and stamps BTLastUpdate every second for MainActivity's watchdog.
 */
public class BTService extends Service {

	public Settings GlobalSettings;
	private BluetoothChatService mChatService = null;
	private Handler handler;

	private final Runnable HeartBeat = new Runnable() {
		public void run() {
			GlobalSettings.ReadBTStatus();
			GlobalSettings.BTLastUpdate = System.currentTimeMillis();
			GlobalSettings.IsBTConnected = (mChatService.getState() == BluetoothChatService.STATE_CONNECTED);
			GlobalSettings.WriteBTStatus();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mChatService == null) {
			GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE));
			handler = new Handler();
			mChatService = new BluetoothChatService(this, mHandler);
			mChatService.start();
			HeartBeat.run();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mChatService != null) {
			handler.removeCallbacks(HeartBeat);
			mHandler.removeCallbacksAndMessages(null);
			mChatService.stop();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void Answer(String command) {
		GlobalSettings.ReadSettings();
		GlobalSettings.BTReadMessage = command;
		GlobalSettings.WriteBTStatus();

		String reply;
		if (command.equals("start")) {
			GlobalSettings.ServiceStatus = true;
			GlobalSettings.SaveSettings();
			reply = "is started";
		} else if (command.equals("stop")) {
			GlobalSettings.ServiceStatus = false;
			GlobalSettings.SaveSettings();
			reply = "is stopped";
		} else if (command.equals("get status")) {
			GlobalSettings.ReadStatus();
			reply = GlobalSettings.CurrentStatus;
		} else {
			return;
		}
		mChatService.write(reply.getBytes());
	}

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RCService.MESSAGE_READ:
					Answer(new String((byte[]) msg.obj, 0, msg.arg1));
					break;
				case RCService.MESSAGE_WRITE:
					// The answer is out: listen for the next command.
					mChatService.start();
					break;
			}
		}
	};
}
