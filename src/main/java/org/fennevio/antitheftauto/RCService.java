package org.fennevio.antitheftauto;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * Started per command: turns Bluetooth on if needed, connects to the alarm device, sends
 * CurrentBTMessage and stops itself once a reply, a timeout or an SMS fallback ends the exchange.
 */
public class RCService extends Service {

    /**
     * True only if Bluetooth was already on when the service started; onDestroy turns the adapter
     * off again only when this is false.
     */
    private Boolean BTStatusOnStart = false;
    private String CurrentBTMessage = "";
    private String WaitBTMessage = "";
    private String LastAlarmStatusMessage = "";
    public Settings GlobalSettings;
    private Long LastBTCommand=0L;
    private Boolean WaitBTResponse=false;
    /**
     * Set when the adapter was off at start, so the STATE_ON broadcast triggers the connect
     * instead of onStartCommand.
     */
    private Boolean SendOnStart = false;
    private Handler handler;


    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Values
    private Boolean LastAlarmStatus=null;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;


    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    public Boolean StopFlag = false;


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Create watch dog
        handler = new Handler();

        // Read Settings
        GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE));

        // Start watch dog
        WatchDog();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter != null) {
            // Register for broadcasts on BluetoothAdapter state change
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.registerReceiver(mReceiver, filter);
        }

        // If BT is not on, enable it and remember the initial state
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
                BTStatusOnStart=false;
            } else BTStatusOnStart=true;
        }

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same receiver object is registered twice when the adapter exists, and onDestroy
        // unregisters it once.
        this.registerReceiver(mReceiver, filter2);
        // Set CurrentBTMessage
        CurrentBTMessage = GlobalSettings.BTWriteMessage;

        // Without an adapter ConnectToDevice connects nothing, so the watchdog's timeout ends it.
        if ((mBluetoothAdapter == null) || mBluetoothAdapter.isEnabled()) {
            ConnectToDevice(GlobalSettings.AlarmBTDeviceAddress);
        } else SendOnStart=true;


        return super.onStartCommand(intent, flags, startId);
    }

    private void SendToast(String ToastStr)
    {
        if (!GlobalSettings.ReadMainActivityStatus()) {
            Toast.makeText(getApplicationContext(), ToastStr, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {

        this.unregisterReceiver(mReceiver);
        // Stop the Bluetooth chat services
        StopFlag=true;
        if (mChatService != null) {
            mChatService.stop();
        }

        // Turn Bluetooth off again if it was off on start
        if (!BTStatusOnStart) {
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
        }


        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call starts a thread that only posts a 500 ms delayed task to the handler; the task
     * runs on the thread that created the handler and re-arms itself until StopFlag is set.
     */
    private void WatchDog()
    {
        Runnable runnable = new Runnable() {
            public void run() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(WaitBTResponse==true)
                        {
                            // Compared in whole seconds: a command sent at 12.9 s times out once
                            // the clock reaches 23 s, so the wait is between about 10 and 11
                            // seconds.
                            if (LastBTCommand/1000+10 < System.currentTimeMillis()/1000) {
                                // Save status
                                GlobalSettings.MessageToMainScreen = getResources().getText(R.string.BTNotFound).toString();
                                GlobalSettings.WriteStatus();
                                // If needed, show toast
                                SendToast(getResources().getText(R.string.BTNotFound).toString());
                                WaitBTResponse=false;
                                // A "get status" request has no SMS fallback, so a timeout just
                                // ends the service.
                                if (!CurrentBTMessage.equals("get status")) {
                                    SendSms(CurrentBTMessage);
                                } else {
                                    StopFlag = true;
                                    stopSelf();
                                }
                            }
                        }
                        // A message deferred by the 5-second throttle in ConnectToDevice is
                        // retried here once that gap has passed.
                        if (!WaitBTMessage.equals(""))
                            if (LastBTCommand/1000+5 <= System.currentTimeMillis()/1000) {
                                WaitBTMessage="";
                                ConnectToDevice(GlobalSettings.AlarmBTDeviceAddress);
                            }
                        // If not stopped, then call Watch dog again
                        if (!StopFlag) {
                            WatchDog();
                        }
                    }
                }, 500);
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The BroadcastReceiver that listens for Bluetooth adapter state changes and connects
     * to the device once the adapter is on
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter
                        .ERROR);
                switch (state) {
                    // Other adapter states are ignored; only the transition to on may start a
                    // pending connect.
                    case BluetoothAdapter.STATE_ON:
                        // Connect to device
                        if (SendOnStart) {
                            ConnectToDevice(GlobalSettings.AlarmBTDeviceAddress);
                        }
                        break;
                }
            }
        }
    };

    public void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(getApplicationContext(), "not_connected", Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            mChatService.write(send);
        }
    }

    // The Handler that gets information back from the BluetoothChatService
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Listening again means the connection dropped: the old chat service is
                        // stopped and replaced so a later connect starts fresh.
                        case BluetoothChatService.STATE_LISTEN:
                            // Restart the chat service
                            mChatService.stop();
                            mChatService = new BluetoothChatService(RCService.this, mHandler);
                            break;
                        // On connect the device name from MESSAGE_DEVICE_NAME is stored and the
                        // pending command is written immediately.
                        case BluetoothChatService.STATE_CONNECTED:
                            // Read settings
                            GlobalSettings.ReadSettings();

                            // Set device name
                            GlobalSettings.AlarmBTDeviceName = mConnectedDeviceName;

                            // Save settings
                            GlobalSettings.SaveSettings();

                            // Save status
                            GlobalSettings.MessageToMainScreen = getResources().getText(R
                                    .string.BTConnected).toString();
                            GlobalSettings.WriteStatus();

                            // If needed, show toast
                            SendToast(getResources().getText(R.string.BTConnected).toString());

                            // Send message
                            RCService.this.sendMessage(CurrentBTMessage);

                            break;
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Only a known status cancels the watchdog timeout; any other reply, such as
                    // one cut short, is left to the timeout.
                    GlobalSettings.CurrentStatus = readMessage;
                    // If alarm is started, save status and stop
                    if ((readMessage.equals("is started"))||(readMessage.equals("active"))||
                            (readMessage.equals("search"))) {
                        WaitBTResponse=false;
                        LastAlarmStatus = true;
                        GlobalSettings.SetLastAlarm(LastAlarmStatus);
                        // Save status
                        GlobalSettings.MessageToMainScreen = getResources().getText(R.string.AlarmEnabled).toString();
                        GlobalSettings.WriteStatus();

                        // If needed, show toast
                        SendToast(getResources().getText(R.string.AlarmEnabled).toString());
                        StopFlag=true;
                        stopSelf();
                    }
                    // If alarm is stopped, save status and stop
                    if ((readMessage.equals("is stopped"))||(readMessage.equals("stop"))) {
                        WaitBTResponse=false;
                        LastAlarmStatus = false;
                        GlobalSettings.SetLastAlarm(LastAlarmStatus);
                        // Save status
                        GlobalSettings.MessageToMainScreen = getResources().getText(R.string.AlarmDisabled).toString();
                        GlobalSettings.WriteStatus();

                        // If needed, show toast
                        SendToast(getResources().getText(R.string.AlarmDisabled).toString());
                        StopFlag=true;
                        stopSelf();
                    }
                    // Close Chat Service
                    mChatService.stop();

                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
            }
        }
    };

    public void ConnectToDevice(String Address) {
        // Commands less than 5 whole seconds after the previous one are not sent but queued in
        // WaitBTMessage for the watchdog.
        if ((LastBTCommand / 1000 + 5 < System.currentTimeMillis() / 1000) &&
                (GlobalSettings.BTRemote == true)){
            // Save status
            GlobalSettings.MessageToMainScreen =
                    getResources().getText(R.string.BTScan2).toString();
            GlobalSettings.WriteStatus();
            // If needed, show toast
            SendToast(getResources().getText(R.string.BTScan2).toString());
            // Starts the watchdog's 10-second response timer.
            WaitBTResponse=true;
            LastBTCommand = System.currentTimeMillis();
            try {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        // Enabling is asynchronous, so no connect is attempted here; the SMS path
                        // is taken instead unless this is a status query.
                        mBluetoothAdapter.enable();
                        // Save status
                        GlobalSettings.MessageToMainScreen =
                                getResources().getText(R.string.BTTurnOn).toString();
                        GlobalSettings.WriteStatus();

                        // If needed, show toast
                        SendToast(getResources().getText(R.string.BTTurnOn).toString());
                        if (!CurrentBTMessage.equals("get status")) {
                            SendSms(CurrentBTMessage);
                        }
                    } else {
                        if (mChatService == null)
                            // Initialize the BluetoothChatService to perform bluetooth connections
                            mChatService = new BluetoothChatService(this, mHandler);


                        // Get the BluetoothDevice object
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Address);
                        // Attempt to connect to the device
                        mChatService.connect(device);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.BTNotDefined).toString(),
                        Toast.LENGTH_SHORT).show();
                // Finish service
                StopFlag = true;
                stopSelf();
            }
        } else WaitBTMessage=CurrentBTMessage;


    }

    public void SendSms(String text)
    {
        // With no remote phone set nothing is sent and the service stops.
        if (!GlobalSettings.RemoteAlarmPhone.equals("")) {
            // When confirmation is required, the text is persisted for SmsConfirmActivity to read
            // instead of being sent here.
            if (GlobalSettings.AcceptSmsAction == true) {
                GlobalSettings.ReadSettings();
                GlobalSettings.SmsMessage = text;
                GlobalSettings.SaveSettings();

                // Start Sms confirmation
                Intent callIntent = new Intent(this, SmsConfirmActivity.class);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                // Finish service
                StopFlag=true;
                stopSelf();

            } else {
                // Send SMS
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // A send failure is shown; the service stops either way.
                    smsManager.sendTextMessage(GlobalSettings.RemoteAlarmPhone, null,text, null, null);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Finish service
                StopFlag = true;
                stopSelf();
            }
        } else {
            StopFlag = true;
            stopSelf();
        }
    }

}
