/*
 * Chooses an audio route (Bluetooth SCO, wired headset or speaker) from a user choice and the
 * devices currently connected, then applies it through AudioManager. A static context must be set,
 * as PartyLibInitializationProvider does, before startAudioDeviceService binds the service. Once
 * bound, the service instance is handed to native code. setActiveAudioDevice stores the choice,
 * starts the Bluetooth manager and routes, and later headset plug broadcasts route again. The
 * audio mode seen at creation is cached and restored on stop and destroy. The last applied route
 * is remembered so AudioManager is reconfigured only when it changes.
 */
package com.microsoft.playfab.party;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class AudioDeviceChangeMonitoringService extends Service {
    /**
     * Static so the static start/stop methods and the provider share it; it must be set before
     * startAudioDeviceService or onCreate run, or those calls fail on null.
     */
    private static Context mContext;
    private AudioManager mAudioManager;
    IBinder mBinder = new LocalBinder();
    private AudioDeviceType mUserSelectedAudioDevice;
    private PartyBluetoothManager mBluetoothManager;
    private BroadcastReceiver mWiredHeadsetReceiver;
    /**
     * Mode captured in onCreate before this class changes it; put back by onDestroy and
     * stopAudioDeviceMonitoring.
     */
    private int mCachedAudioMode;
    private boolean mWiredHeadsetConnected;
    /**
     * Last route applied to AudioManager; null until the first updateAudioDevices, and compared
     * there to decide whether to reapply the mode and speakerphone.
     */
    private AudioDeviceType mPartySelectedAudioDevice;
    /**
     * Maps the int id passed to setActiveAudioDevice by position, e.g. 2 gives SPEAKER and 4 gives
     * BLUETOOTH_SCO, so the order must match the ids the caller uses.
     */
    private AudioDeviceType[] mAudioDeviceId2Type = {
            AudioDeviceType.DEFAULT,
            AudioDeviceType.TELEPHONE_RECEIVER,
            AudioDeviceType.SPEAKER,
            AudioDeviceType.WIRED_HEADSET,
            AudioDeviceType.BLUETOOTH_SCO
    };

    static void startAudioDeviceService() {
        Intent audioDeviceService = new Intent(mContext, AudioDeviceChangeMonitoringService.class);
        // BIND_AUTO_CREATE creates the service if needed, so onCreate and onBind run before the
        // connection callback.
        mContext.bindService(audioDeviceService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    static void stopAudioDeviceService() {
        // Needs the same connection object used for binding; once no clients remain bound, the
        // service can be destroyed and onDestroy restores the audio mode.
        mContext.unbindService(mServiceConnection);
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    enum AudioDeviceType {
        DEFAULT,
        TELEPHONE_RECEIVER,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH_SCO,
    }

    /**
     * Kept static so bind and unbind pass the identical object, which unbindService requires.
     */
    static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast holds because onBind returns a LocalBinder and the binding happens
                // within the same process.
                LocalBinder binder = (LocalBinder) service;
                binder.getServiceInstance().nativeSetAudioDeviceService();
            } catch (UnsatisfiedLinkError ex) {
                Log.e("AudioDeviceMonitor", "AudioDeviceChangeMonitoringService started without a actively loaded native implementation: " + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Cached before any setMode call so the restored mode is the one the app had before
        // routing began.
        mCachedAudioMode = mAudioManager.getMode();

        mWiredHeadsetReceiver = new WiredHeadsetReceiver();
        // Registered on the shared context rather than the service, so onDestroy must unregister
        // through the same context.
        mContext.registerReceiver(
                mWiredHeadsetReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        mUserSelectedAudioDevice = AudioDeviceType.DEFAULT;
        // The manager is given this service instance along with the context.
        mBluetoothManager = PartyBluetoothManager.create(mContext, this);
    }

    @Override
    public void onDestroy() {
        // Mode is restored first, before the receiver and Bluetooth manager are torn down.
        mAudioManager.setMode(mCachedAudioMode);
        mContext.unregisterReceiver(mWiredHeadsetReceiver);
        mBluetoothManager.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public AudioDeviceChangeMonitoringService getServiceInstance () {
            return AudioDeviceChangeMonitoringService.this;
        }
    }

    public native void nativeSetAudioDeviceService();

    public void setActiveAudioDevice(int device) {
        Log.d("AudioDeviceChangeMonitoringService", "setActiveAudioDevice");
        // Ids outside the table, e.g. -1 or 7, fall back to DEFAULT and are not rejected.
        if (device >= 0 && device < mAudioDeviceId2Type.length) {
            mUserSelectedAudioDevice = mAudioDeviceId2Type[device];
        } else {
            Log.w("AudioDeviceChangeMonitoringService", "Wrong audio device type!");
            mUserSelectedAudioDevice = AudioDeviceType.DEFAULT;
        }
        // The Bluetooth manager is started on every selection, ahead of routing, and routing then
        // runs at once with the new choice.
        mBluetoothManager.start();
        updateAudioDevices();
    }

    public void stopAudioDeviceMonitoring() {
        Log.d("AudioDeviceChangeMonitoringService", "stopAudioDeviceMonitoring");
        mAudioManager.setMode(mCachedAudioMode);
        mBluetoothManager.stop();
        // The restored mode no longer matches the last route, so the next routing reapplies it.
        mPartySelectedAudioDevice = null;
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {
        private static final int STATE_UNPLUGGED = 0;
        private static final int HAS_NO_MIC = 0;
        private static final int HAS_MIC = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as unplugged and no microphone.
            int state = intent.getIntExtra("state", STATE_UNPLUGGED);
            int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
            Log.d("AudioDeviceChangeMonitoringService", ": action:" + intent.getAction()
                    + ", state:" + (state == STATE_UNPLUGGED ? "unplugged" : "plugged")
                    + ", m=" + (microphone == HAS_MIC ? "mic" : "no mic"));

            // Any nonzero state counts as plugged; the microphone flag is only logged and does not
            // affect routing.
            if (state == STATE_UNPLUGGED) {
                mWiredHeadsetConnected = false;
            } else {
                // The headset flag is updated before the sticky check, so the state at
                // registration is still recorded even though routing is skipped.
                mWiredHeadsetConnected = true;
            }

            // This broadcast is sent sticky. We don't want to update audio
            // routing for the initial sticky broadcast.
            if (isInitialStickyBroadcast()) {
                Log.d("AudioDeviceChangeMonitoringService",
                        "Ignore " + (state == STATE_UNPLUGGED ? "unplugged" : "plugged")
                                + " initial sticky broadcast.");
                return;
            }
            updateAudioDevices();
        }
    }

    /**
     * Refreshes the Bluetooth device state if no SCO link is active, picks a route from the user
     * choice, starts or stops SCO to match that route, and changes the audio mode and speakerphone
     * only when the route differs from the last one.
     */
    public void updateAudioDevices() {
        Log.d("AudioDeviceChangeMonitoringService", "updateAudioDevices: wired headset="
                + mWiredHeadsetConnected + ", BT state=" + mBluetoothManager.getState());

        // Snapshot of the previous route, compared at the end to skip redundant AudioManager
        // calls.
        AudioDeviceType oldPartySelectedAudioDevice = mPartySelectedAudioDevice;

        // Update the current device state.
        //
        if (mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE
                || mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_UNAVAILABLE
                || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_DISCONNECTING) {
            // Device refresh happens only in these three states, not while SCO is connected or
            // connecting.
            mBluetoothManager.updateDevice();
        }

        // Choose the audio device from the user's selection and what is connected.
        //
        switch (mUserSelectedAudioDevice) {
            // These three choices share one order: Bluetooth, then wired, then speaker. For
            // example, a TELEPHONE_RECEIVER choice with no Bluetooth and a headset plugged in
            // yields WIRED_HEADSET, so the earpiece itself is never chosen.
            case DEFAULT:
            case TELEPHONE_RECEIVER:
            case BLUETOOTH_SCO:
                if (mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED
                        || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING
                        || mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE) {
                    mPartySelectedAudioDevice = AudioDeviceType.BLUETOOTH_SCO;
                } else if (mWiredHeadsetConnected) {
                    mPartySelectedAudioDevice = AudioDeviceType.WIRED_HEADSET;
                } else {
                    mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
                }
                break;
            // Speaker is forced whatever is connected.
            case SPEAKER:
                mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
                break;
            // Prefers the wired headset, then Bluetooth, then speaker.
            case WIRED_HEADSET:
                if (mWiredHeadsetConnected) {
                    mPartySelectedAudioDevice = AudioDeviceType.WIRED_HEADSET;
                } else if (mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED
                        || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING
                        || mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE) {
                    mPartySelectedAudioDevice = AudioDeviceType.BLUETOOTH_SCO;
                } else {
                    mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
                }
                break;
        }

        Log.d("AudioDeviceChangeMonitoringService", "updateAudioDevices: PartySelectedAudioDevice=" + mPartySelectedAudioDevice);

        // Stop SCO audio when another device was chosen, start it when a
        // Bluetooth headset is available and chosen.
        if (mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED
                || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING) {
            // An active or pending SCO link is dropped when another route won, and the device
            // state is refreshed afterwards.
            if (mPartySelectedAudioDevice != AudioDeviceType.BLUETOOTH_SCO) {
                mBluetoothManager.stopScoAudio();
                mBluetoothManager.updateDevice();
            }
        } else if (mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE
                && mPartySelectedAudioDevice == AudioDeviceType.BLUETOOTH_SCO) {
            // SCO is started only from HEADSET_AVAILABLE; a link already connecting or connected
            // is left as is.
            mBluetoothManager.startScoAudio();
        }

        // After stopAudioDeviceMonitoring clears the previous route, any result differs here, so
        // the mode is always reapplied.
        if (oldPartySelectedAudioDevice != mPartySelectedAudioDevice) {
            Log.d("AudioDeviceChangeMonitoringService",
                    "updateAudioDevices updateSpeakerPhone for " + mPartySelectedAudioDevice.name());

            if (mPartySelectedAudioDevice == AudioDeviceType.SPEAKER) {
                // Speaker routing uses the normal mode with speakerphone on.
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(true);
            } else {
                // API 28 and lower get MODE_IN_CALL, newer releases MODE_IN_COMMUNICATION; in both
                // cases the speakerphone is turned off.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                mAudioManager.setSpeakerphoneOn(false);
            }
        }
    }
}
