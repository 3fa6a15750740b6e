/*
 * Runs the in-call screen for one call and keeps it in step with the dialer through local
 * broadcasts. onCreate builds the controls, picks which toggles appear for the platform level,
 * fills in caller details from the launch intent, and takes the wake, Wi-Fi and proximity
 * resources. Updates arrive through a receiver registered on
 * "com.elvalio.dialer.broadcastfromdialer", while each user action goes out through
 * sendDialerBroadcast as a "from_call" or "send_dtmf" extra. Listener classes reach back into
 * shared fields and static helpers such as setMute and updateLinkQuality. onDestroy undoes
 * onCreate, asking the dialer to stop any speaker, mute or Bluetooth routing still on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.AudioEngine;
import com.elvalio.itelmobiledialer.media.MediaCounters;
import com.elvalio.itelmobiledialer.media.NetworkQualityMonitor;
import com.elvalio.itelmobiledialer.util.AppForegroundState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * Presents the full-screen, in-call user interface (GUI) of the
 * dialer application. It receives updates related to the call through the
 * local broadcast "com.elvalio.dialer.broadcastfromdialer" and sends the
 * user's commands back as local broadcasts. It displays different
 * UI variations depending on whether the call is incoming or outgoing.
 * 
 * Responsibilities:
 * - Displaying call information such as contact name, number and avatar.
 * - Providing controls like accept, reject, mute, speaker, Bluetooth and volume adjustment.
 * - Showing network quality.
 * - Sending DTMF tones when the dialpad is used.
 * - Handling proximity changes to hide and show the screen content.
 * - Ensuring the device stays awake while this screen is visible.
 */
public class CallFrameGUIActivity extends Activity implements SensorEventListener
{
    
    /*****************************************************************
     *                                                               *
     *     Member variables                                          *
     *                                                               *
     *****************************************************************/
    private WifiManager.WifiLock wifiLock;
    /**
     * Created in onCreate and acquired there only if creation succeeded; it stays null otherwise,
     * so every use checks for null first.
     */
    PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    ImageView handleImage;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    private Handler handler;
    TextView statusText;
    private LinearLayout endCallSpace;
    private LinearLayout acceptDeclineSpace;
    TextView timerText;
    private TextView dialedNumberText;
    private TextView numberText;
    private TextView nameText;
    /**
     * Static and volatile so code outside this activity can read the speaker state; setSpeaker
     * writes it and onCreate resets it to false for each new screen.
     */
    public static volatile boolean isSpeakerOn;
   
    private final boolean initialized = false;
   
    DtmfTonePlayer dtmfPlayer;
    int retryCount = 0;
    private int callState = 1;
   
    private ImageView soundControlButton;
    private ImageView contactImage;
    private ViewGroup soundControlPanel;
    /**
     * Tracks whether the sound control panel is showing; onClick flips it after each open or
     * close.
     */
    private boolean soundPanelOpen = false;
   
    private ToggleButton muteButton;
    ToggleButton bluetoothButton;
    private ToggleButton speakerButton;
    private ToggleButton soundButton;
    private LinearLayout muteButtonBack;
    private LinearLayout bluetoothButtonBack;
    private LinearLayout speakerButtonBack;
    private LinearLayout soundButtonBack;
   
    private SeekBar inControlBar;
    private SeekBar outControlBar;
    /**
     * Resource id names of the labels now highlighted on the two seek bars. They start at level 1,
     * so the first clearControlLabel call resets the level-1 labels.
     */
    String inControlId = "in_control_1";
    String outControlId = "out_control_1";
   
    TextView linkQualityText;
    ImageView linkQualityImage;
   
    int signalLevel;
    LinearLayout qualityBar;
    int missingCount = 0;
    int pendingState;
   
    /**
     * onKeyDown compares against this code and accepts the call when it matches.
     */
    private final int callKeyCode = 5;
   
    /**
     * Replaced each time a headset profile proxy is requested, either from toggleBluetooth or from
     * onResume.
     */
    private BluetoothProfile.ServiceListener profileListener;
    /**
     * Saved before any setVolumeControlStream call so onDestroy can put the hardware volume keys
     * back on their earlier stream.
     */
    private int previousVolumeStream;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothHeadset headset;
    /**
     * Set through markBluetoothPending and consumed once by onResume, which either finishes the
     * Bluetooth request or unchecks the toggle.
     */
    boolean bluetoothPending = false;
    private BluetoothDevice connectedDevice = null;
    
    // Receives updates from the dialer
    private BroadcastReceiver dialerReceiver = new DialerUpdateReceiver(this);

    /*****************************************************************
    *                                                               *
    *     Constructor Override and Initialization                   *
    *                                                               *
    *****************************************************************/ 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Static and shared counters are zeroed here so values left by an earlier call screen do
        // not leak into this one.
        isSpeakerOn = false;
        missingCount = 0;
        MediaCounters.packetCount = 0;
        AudioEngine.frameCount = 0;
        
        // Must run before the incoming or outgoing branch below changes the stream, or the value
        // restored in onDestroy would be wrong.
        previousVolumeStream = getVolumeControlStream();

        // Setting up of initial GUI
        setContentView(R.layout.callframe);
        handler = new Handler();

        qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
        qualityBar.setVisibility(View.INVISIBLE);
        linkQualityText = (TextView) findViewById(R.id.link_quality);
        linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);
        soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
        soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);

        dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
        handleImage = (ImageView) findViewById(R.id.handle);
        dialpadDrawer.setOnDrawerOpenListener(new DialpadOpenListener(this));
        dialpadDrawer.setOnDrawerCloseListener(new DialpadCloseListener(this));

        endCallSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
        acceptDeclineSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);

        statusText = (TextView) findViewById(R.id.statustview);
        timerText = (TextView) findViewById(R.id.timertview);
        numberText = (TextView) findViewById(R.id.numtview);
        nameText = (TextView) findViewById(R.id.nametview);
        dialedNumberText = (TextView) findViewById(R.id.enternumber);

        contactImage = (ImageView) findViewById(R.id.contact_image);

        muteButton = (ToggleButton) findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteButtonListener(this));
        bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
        bluetoothButton.setOnCheckedChangeListener(new BluetoothButtonListener(this));
        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new SpeakerButtonListener(this));
        soundButton = (ToggleButton) findViewById(R.id.sound_button);
        soundButton.setOnCheckedChangeListener(new SoundButtonListener(this));
        muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
        bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
        speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
        soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

        inControlBar = (SeekBar) findViewById(R.id.in_control);
        inControlBar.setOnSeekBarChangeListener(new InControlListener(this));
        outControlBar = (SeekBar) findViewById(R.id.out_control);
        outControlBar.setOnSeekBarChangeListener(new OutControlListener(this));

        // Chooses the audio toggles by platform level. Below 9 only mute and sound are shown; 9
        // and 10 show mute and Bluetooth; 11 and up show mute, speaker and Bluetooth. Each
        // toggle's background layout is shown or hidden together with the toggle.
        if (Build.VERSION.SDK_INT < 9)
        {
            muteButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.VISIBLE);

            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.GONE);

            muteButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);

            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
        }
        else if (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT < 11)
        {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);

            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }
        else
        {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);

            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.VISIBLE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }


        dtmfPlayer = new DtmfTonePlayer();

        // The check below may hide the Bluetooth toggle even on levels that showed it above. This
        // keeps toggleBluetooth from running with a null adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth gets no Bluetooth toggle.
        if (bluetoothAdapter == null)
        {
            bluetoothButton.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.GONE);
        }

        // Answer and decline are the default layout. The "from_dialer" extra below may switch to
        // the end-call layout for an outgoing call.
        acceptDeclineSpace.setVisibility(View.VISIBLE);
        endCallSpace.setVisibility(View.GONE);

        // Registered before the intent is read so no dialer update sent during setup is missed;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        String string = getIntent().getStringExtra("from_dialer");

        // A missing extra, or a value other than "incoming" or "outgoing", leaves the default
        // answer and decline layout and the default status text.
        if (string != null)
        {
            if (string.compareTo("incoming") == 0)
            {
                statusText.setText(getString(R.string.incoming_call));
                // While ringing, the volume keys adjust the ringer; showInCallControls later moves
                // them to the voice-call stream.
                setVolumeControlStream(AudioManager.STREAM_RING);
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            }
            else
                if (string.compareTo("outgoing") == 0)
                {
                    statusText.setText(getString(R.string.calling));
                    showInCallControls();
                }
        }

        // The same number is used for the displayed digits, the contact name lookup and the photo
        // lookup.
        string = getIntent().getStringExtra("number");

        numberText.setText(string);
        String callerName = ContactHelper.getContactName(this, string); // Name of the caller

        // A number with no matching contact shows the unknown-caller string instead of an empty
        // name.
        if (callerName == null)
        {
            callerName = getString(R.string.unknown);
        }
        nameText.setText(callerName);

        Bitmap callerImage = ContactHelper.getContactPhoto(this, string);

        // Tries a decoded bitmap first and falls back to the photo URI. If both are null, the
        // image view keeps whatever the layout gave it.
        if (callerImage == null)
        {
            Uri imageUri = ContactHelper.getContactPhotoUri(this, string);
            if (imageUri != null)
            {
                contactImage.setImageURI(imageUri);
            }
        }
        else
        {
            contactImage.setImageBitmap(callerImage);
        }

        // Getting wakelock and proximity sensor
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Any exception leaves wakeLock null; the later acquire and the release in onDestroy both
        // skip a null lock.
        try
        {
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");

        }
        catch (Exception e)
        {
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(
            Sensor.TYPE_PROXIMITY);

        // An intent flagged "fromDialogue" answers at once, so this screen opens already in the
        // accepted state.
        if (getIntent().getBooleanExtra("fromDialogue", false))
        {
            acceptCall();
        }
        // Passing the Handler made on this thread delivers proximity events on the UI thread,
        // which onSensorChanged needs because it changes views and window attributes.
        sensorManager.registerListener(this, proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL, handler);

        if (wakeLock != null)
        {
            wakeLock.acquire();
        }

        // These flags let the call screen appear over the lock screen, turn the display on and
        // keep it on for as long as the window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // WifiLock use
        try
        {
            // Failure here is only logged, so the call screen still opens; onDestroy releases the
            // lock only if it is held.
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(1, "MobileDialer");
            wifiLock.acquire();
        }
        catch (Exception e)
        {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
    }
    
    /*****************************************************************
    *                                                               *
    *     GUI Functions                                             *
    *                                                               *
    *****************************************************************/ 
    

  
    final void hideQualityBar()
    {
        // Hides the bar at once, then runs EndCallRunnable on the UI handler after a 200 ms delay.
        // endCall calls this right after the reject broadcast.
        qualityBar.setVisibility(View.INVISIBLE);
        handler.postDelayed(new EndCallRunnable(this), 200);
    }

    /** Restores the default color of the label of the seek bar's current level. */
    static void clearControlLabel(CallFrameGUIActivity activity, SeekBar bar)
    {
        String labelId;
        // Seek bars other than in_control are treated as the out_control bar.
        if (bar.getId() == R.id.in_control)
        {
            labelId = activity.inControlId;
        }
        else
        {
            labelId = activity.outControlId;
        }
        // The resource id is looked up by name at run time, so the stored name must match a
        // TextView in the layout.
        if (labelId != null)
        {
            ((TextView) activity.findViewById(activity.getResources().getIdentifier(labelId, "id", activity.getPackageName())))
                    .setTextColor(Color.WHITE);
        }
    }

    /** Remembers and highlights the label of the seek bar's new level. */
    static void highlightControlLabel(CallFrameGUIActivity activity, SeekBar bar, int level)
    {
        String labelId;
        if (bar.getId() == R.id.in_control)
        {
            // For example, level 3 on the in_control bar builds "in_control_3", stores it for the
            // next clear, and turns that label green. Each level the bar can report needs a
            // matching label id.
            labelId = "in_control_" + level;
            activity.inControlId = labelId;
        }
        else
        {
            labelId = "out_control_" + level;
            activity.outControlId = labelId;
        }
        ((TextView) activity.findViewById(activity.getResources().getIdentifier(labelId, "id", activity.getPackageName())))
                .setTextColor(Color.GREEN);
    }
    
    /**
     * Sends a local broadcast to the dialer carrying one extra.
     * @param key The name of the extra.
     * @param value The value of the extra.
     */
    final void sendDialerBroadcast(String key,String value)
    {
        // Sent with a different action from the one this activity listens on, so its own receiver
        // never gets these commands. Each intent carries exactly one extra.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key,value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Enables or disables Bluetooth audio routing.
     * Asks the user to turn Bluetooth on if the adapter is disabled.
     * @param enable Whether to enable or disable Bluetooth.
     */
    final void toggleBluetooth(boolean enable)
    {
        // Precondition: bluetoothAdapter is non-null. onCreate hides the toggle when there is no
        // adapter.
        if (enable)
        {

            if (!bluetoothAdapter.isEnabled())
            {
                // Request code 100 ties the user's answer back to onActivityResult, which calls
                // this method again once Bluetooth is on.
                Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 100);
            }
            else
            {

                // From level 11 the headset profile proxy is requested, and HeadsetProfileListener
                // handles the connection. Below 11 the dialer is told to start Bluetooth directly.
                if (Build.VERSION.SDK_INT >= 11)
                {
                    profileListener = new HeadsetProfileListener(this);

                    bluetoothAdapter.getProfileProxy(this, profileListener,
                        BluetoothProfile.HEADSET);
                   
                }
                else
                {
                    Toast.makeText(
                        this,
                        getString(R.string.bluetooth_on), Toast.LENGTH_LONG)
                        .show();
                    sendDialerBroadcast("from_call", "start_bluetooth");
                }
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            sendDialerBroadcast("from_call", "stop_bluetooth");
        }
    }
    
    /**
     * Used by the accept button, the call key and, during onCreate, the "fromDialogue" launch.
     */
    private void acceptCall()
    {
        sendDialerBroadcast("from_call", "accept");
    }
    
    /**
     * Ending and declining both send "reject", so the dialer gets one command whether or not the
     * call was answered.
     */
    private void endCall()
    {
        sendDialerBroadcast("from_call", "reject");
        hideQualityBar();
    }

    /**
     * Maps the toggle state to "start_mute" or "stop_mute" for the dialer.
     */
    static void setMute(CallFrameGUIActivity activity, boolean muted)
    {
        if (muted)
        {
            activity.sendDialerBroadcast("from_call", "start_mute");
        }
        else
        {
            activity.sendDialerBroadcast("from_call", "stop_mute");
        }
    }

    /**
     * The static speaker flag is updated together with the broadcast, so readers of isSpeakerOn
     * see the state last asked for.
     */
    static void setSpeaker(CallFrameGUIActivity activity, boolean on)
    {
        if (on)
        {
            activity.sendDialerBroadcast("from_call", "start_speaker");
            isSpeakerOn = true;
        }
        else
        {
            activity.sendDialerBroadcast("from_call", "stop_speaker");
            isSpeakerOn = false;
        }
    }

    /**
     * The meaning is inverted: a checked sound toggle (off true) sends "stop_sound", and an
     * unchecked one sends "start_sound".
     */
    static void setSoundOff(CallFrameGUIActivity activity, boolean off)
    {
        if (off)
        {
            activity.sendDialerBroadcast("from_call", "stop_sound");
        }
        else
        {
            activity.sendDialerBroadcast("from_call", "start_sound");
        }
    }

    /*****************************************************************
    *                                                               *
    *     GUI Related Broadcasts                                    *
    *                                                               *
    *****************************************************************/ 

    /** Shows in-call control elements once the call is answered or outgoing call starts. */
    final void showInCallControls()
    {
        // From here on the volume keys adjust the voice-call stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        findViewById(R.id.accept_decline_button_space)
                .setVisibility(View.INVISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    /** Shows the link quality derived from the share of missing packets. */
    static void updateLinkQuality(CallFrameGUIActivity activity)
    {
        // No received packets means nothing is getting through, so an error is shown. The counters
        // are not reset on this path and keep adding up until packets arrive.
        if (NetworkQualityMonitor.getReceivedCount() == 0)
        {
            activity.linkQualityText.setText(activity.getString(R.string.quality_network_error));
            activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
        }
        else
        {
            // The missing count is divided by 5 with integer division. For example, 104 missing
            // gives 20 (good), 150 gives 30 (medium) and 250 gives 50 (poor).
            int missingPercent = NetworkQualityMonitor.getMissingCount() / 5;
            // Both counters are cleared after each reading, so each call reports only the packets
            // counted since the last one.
            NetworkQualityMonitor.resetMissingCount();
            NetworkQualityMonitor.resetReceivedCount();
            Log.i("CallQuality", "missing % is " + missingPercent);
            if (missingPercent <= 20)
            {
                activity.linkQualityText.setText(activity.getString(R.string.quality_good));
                activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
            }
            else if (missingPercent <= 40)
            {
                activity.linkQualityText.setText(activity.getString(R.string.quality_medium));
                activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
            }
            else
            {
                activity.linkQualityText.setText(activity.getString(R.string.quality_poor));
                activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            }
        }
    }

    /**
     * Zeroes the activity's own missing counter and returns the new value, 0.
     */
    static int resetMissingCount(CallFrameGUIActivity activity)
    {
        activity.missingCount = 0;
        return 0;
    }

    /**
     * Sets the flag that onResume reads and always returns true.
     */
    static boolean markBluetoothPending(CallFrameGUIActivity activity)
    {
        activity.bluetoothPending = true;
        return true;
    }

    
    /*****************************************************************
    *                                                               *
    *     Sensor related methods                                    *
    *                                                               *
    *****************************************************************/ 
    /*
     * Methods for SensorEventListener
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
    
    /**
     * getChildAt(0) is the root of the layout set by setContentView. setAttributes must be called
     * for the changed fullscreen flag to take effect.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        Window window = getWindow();
        WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        View viewroot = ((ViewGroup) window.getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        // A reading below the sensor's maximum range means something is near it, such as the
        // ear. In that case the content is hidden and the window goes fullscreen. The maximum
        // range, which binary sensors report as far, restores the content and the status bar.
        if (event.values[0] >= event.sensor.getMaximumRange())
        {
            windowLayout.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewroot.setVisibility(View.VISIBLE);
        }
        else
        {
            windowLayout.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewroot.setVisibility(View.INVISIBLE);
        }
        window.setAttributes(windowLayout);
    }
    

    /*****************************************************************
    *                                                               *
    *     User Action Listeners                                     *
    *                                                               *
    *****************************************************************/ 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Only the Bluetooth enable request uses code 100. If the user refuses, the toggle is
        // unchecked so it does not show Bluetooth as on.
        if (requestCode == 100)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                toggleBluetooth(true);
            }
            else
            {
                bluetoothButton.setChecked(false);
            }
        }

    }

  
    /**
     * Both the sound control button and the close button flip the sound panel, so either one opens
     * or closes it depending on soundPanelOpen.
     */
    public void onClick(View view)
    {
        switch (view.getId()) {
            // Call control and dialpad buttons
            case R.id.endcall_button: endCall(); break;
            case R.id.accept_button: acceptCall(); break;
            case R.id.decline_button: endCall(); break;
            case R.id.sound_control_button: case R.id.close_button:
                if (!this.soundPanelOpen) {
                    this.soundControlButton.setImageResource(R.drawable.gain_on);
                    this.soundControlPanel.setVisibility(View.VISIBLE);
                } else {
                    this.soundControlButton.setImageResource(R.drawable.gain_off);
                    this.soundControlPanel.setVisibility(View.GONE);
                }
                this.soundPanelOpen = !this.soundPanelOpen;
                break;
            // Each dialpad key does three things in order: it sends the character to the dialer as
            // a "send_dtmf" extra, appends it to the typed digits, and plays a local tone. Digits
            // use their own value as the tone index, star uses 10 and hash uses 11.
            case R.id.cp_one: sendDialerBroadcast("send_dtmf", "1"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "1"); this.dtmfPlayer.playTone(1); break;
            case R.id.cp_two: sendDialerBroadcast("send_dtmf", "2"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "2"); this.dtmfPlayer.playTone(2); break;
            case R.id.cp_three: sendDialerBroadcast("send_dtmf", "3"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "3"); this.dtmfPlayer.playTone(3); break;
            case R.id.cp_four: sendDialerBroadcast("send_dtmf", "4"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "4"); this.dtmfPlayer.playTone(4); break;
            case R.id.cp_five: sendDialerBroadcast("send_dtmf", "5"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "5"); this.dtmfPlayer.playTone(5); break;
            case R.id.cp_six: sendDialerBroadcast("send_dtmf", "6"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "6"); this.dtmfPlayer.playTone(6); break;
            case R.id.cp_seven: sendDialerBroadcast("send_dtmf", "7"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "7"); this.dtmfPlayer.playTone(7); break;
            case R.id.cp_eight: sendDialerBroadcast("send_dtmf", "8"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "8"); this.dtmfPlayer.playTone(8); break;
            case R.id.cp_nine: sendDialerBroadcast("send_dtmf", "9"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "9"); this.dtmfPlayer.playTone(9); break;
            case R.id.cp_star: sendDialerBroadcast("send_dtmf", "*"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "*"); this.dtmfPlayer.playTone(10); break;
            case R.id.cp_zero: sendDialerBroadcast("send_dtmf", "0"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "0"); this.dtmfPlayer.playTone(0); break;
            case R.id.cp_hash: sendDialerBroadcast("send_dtmf", "#"); this.dialedNumberText.setText(this.dialedNumberText.getText().toString() + "#"); this.dtmfPlayer.playTone(11); break;
        }
    }
    
    /*****************************************************************
    *                                                               *
    *     Activity Life Cycle methods                               *
    *                                                               *
    *****************************************************************/ 
    @Override
    protected void onDestroy()
    {
       
        // Sets the volume keys back to the stream saved at onCreate. The receiver is removed
        // before the stop commands are sent.
        setVolumeControlStream(previousVolumeStream);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);

        // Any toggle still checked gets a matching stop command, so speaker, mute or Bluetooth
        // routing does not outlast this screen.
        if (speakerButton.isChecked())
        {

            sendDialerBroadcast("from_call", "stop_speaker");
        }
        if (muteButton.isChecked())
        {

            sendDialerBroadcast("from_call", "stop_mute");
        }
        if (bluetoothButton.isChecked())
        {

            sendDialerBroadcast("from_call", "stop_bluetooth");
        }

        // Proximity updates stop here; otherwise the listener would keep hiding content on a
        // destroyed window.
        sensorManager.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
        }
        super.onDestroy();
    }
    
    /**
     * getNumber maps the key to a dialpad character on the device's key map. Returning true
     * consumes the key; returning false passes other keys, such as back, to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        KeyCharacterMap kmap = KeyCharacterMap.load(
            event.getDeviceId());

        char number = kmap.getNumber(keyCode);
        // Dialpad and delete keys are swallowed so they trigger no default handling.
        if ((number >= '0' && number <= '9') || number == '#' || number == '*'
                || keyCode == KeyEvent.KEYCODE_DEL)
        {
            // Dialpad keys and delete are consumed without further action
        }
        else if (keyCode == callKeyCode)
        {

            acceptCall();
        }
        else if (keyCode == KeyEvent.KEYCODE_ENDCALL)
        {

            endCall();
        }
        else
        {
            return false;
        }
        return true;
    }
    
    
    /**
     * Nothing is released on pause; the locks and the sensor listener stay active until onDestroy.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Marks the app as in the foreground each time this screen resumes.
        AppForegroundState.markForeground();
        // On level 11 and up with the adapter now enabled, a pending request opens the headset
        // proxy through ResumeHeadsetProfileListener. If the adapter is still disabled, the toggle
        // is unchecked instead. Below level 11 with the adapter enabled, the pending flag is
        // cleared with nothing done.
        if (bluetoothPending && Build.VERSION.SDK_INT >= 11 && bluetoothAdapter.isEnabled())
        {

            profileListener = new ResumeHeadsetProfileListener(this);
            bluetoothAdapter.getProfileProxy(this, profileListener,
                BluetoothProfile.HEADSET);
        }
        else if (bluetoothPending && !bluetoothAdapter.isEnabled())
        {
            bluetoothButton.setChecked(false);
        }
        // Cleared on every resume, so a pending request is handled at most once.
        bluetoothPending = false;

    }
    
}
