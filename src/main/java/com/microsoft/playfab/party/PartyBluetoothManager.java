/*
 * Tracks whether a Bluetooth headset is connected and whether SCO audio is up, holding both in the
 * single mState value. start() registers a receiver for headset connection and audio-state
 * broadcasts and requests the headset profile proxy. Both the proxy listener and the receiver call
 * the audio service's updateAudioDevices so it can re-route. startScoAudio and stopScoAudio move
 * the state into SCO_CONNECTING and SCO_DISCONNECTING, and an audio-connected broadcast confirms
 * SCO_CONNECTED. stop() undoes start() and resets the state, and each of the two returns early
 * unless the other ran last.
 */
package com.microsoft.playfab.party;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Follows the Bluetooth headset and its SCO audio link for AudioDeviceChangeMonitoringService, and
 * has the service re-route when a headset connects or drops, or SCO audio drops.
 */
public class PartyBluetoothManager {
    private static final String TAG = "PartyBluetoothManager";

    /**
     * HEADSET_* values are set only by updateDevice and stop(). SCO_* values are set by
     * startScoAudio, stopScoAudio and the receiver. isScoOn counts SCO_DISCONNECTING as off.
     */
    enum State {
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_DISCONNECTING,
        SCO_CONNECTING,
        SCO_CONNECTED,
    }

    private final Context mContext;
    private final AudioDeviceChangeMonitoringService mAudioService;
    private final AudioManager mAudioManager;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the proxy listener connects, and again after the profile service disconnects or
     * stop() runs; updateDevice reads null as no headset.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private State mState = State.HEADSET_UNAVAILABLE;
    /**
     * Keeps the receiver registered at most once, since Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mStarted;

    private final BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // A headset that was connected before start() is only seen through the proxy.
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    mAudioService.updateAudioDevices();
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    // The headsets' own disconnection broadcasts re-route.
                    mBluetoothHeadset = null;
                }
            };

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default matches no state constant, so a broadcast without the extra only
            // logs.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            Log.d(TAG, "onReceive: action:" + intent.getAction() + ", state:" + state
                    + ", BT state=" + mState);
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // SCO is stopped before the re-route, so the service sees SCO_DISCONNECTING rather
                // than a live SCO state for a headset that has gone.
                if (state == BluetoothProfile.STATE_DISCONNECTED && isScoOn()) {
                    stopScoAudio();
                }
                // Intermediate CONNECTING and DISCONNECTING states cause no re-route.
                if (state == BluetoothProfile.STATE_CONNECTED
                        || state == BluetoothProfile.STATE_DISCONNECTED) {
                    // The service refreshes the headset state through updateDevice.
                    mAudioService.updateAudioDevices();
                }
            } else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                // Only a pending start is promoted, so an audio-connected broadcast arriving after
                // stopScoAudio does not revive SCO_CONNECTED.
                if (mState == State.SCO_CONNECTING) {
                    mState = State.SCO_CONNECTED;
                }
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED
                    && mState == State.SCO_CONNECTED) {
                // Reached only when audio drops from SCO_CONNECTED; a drop while still
                // SCO_CONNECTING is ignored.
                stopScoAudio();
                mAudioService.updateAudioDevices();
            }
        }
    };

    static PartyBluetoothManager create(Context context, AudioDeviceChangeMonitoringService audioService) {
        return new PartyBluetoothManager(context, audioService);
    }

    private PartyBluetoothManager(Context context, AudioDeviceChangeMonitoringService audioService) {
        mContext = context;
        mAudioService = audioService;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    State getState() {
        return mState;
    }

    /** Called on every device choice, so it does its work once until stop(). */
    void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        mContext.registerReceiver(mHeadsetReceiver, filter);
        // getProfileProxy answers asynchronously through mProfileListener, so mBluetoothHeadset
        // stays null until that callback runs.
        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }

    void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mContext.unregisterReceiver(mHeadsetReceiver);
        // Turns SCO off before the proxy is closed and the state is reset, so the audio manager is
        // not left routing to Bluetooth.
        if (isScoOn()) {
            stopScoAudio();
        }
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
        mState = State.HEADSET_UNAVAILABLE;
    }

    void updateDevice() {
        // Overwrites any SCO state. For example, a proxy whose connected-device list is empty
        // gives HEADSET_UNAVAILABLE.
        mState = mBluetoothHeadset != null && !mBluetoothHeadset.getConnectedDevices().isEmpty()
                ? State.HEADSET_AVAILABLE
                : State.HEADSET_UNAVAILABLE;
        Log.d(TAG, "updateDevice: " + mState);
    }

    void startScoAudio() {
        Log.d(TAG, "startScoAudio");
        // startBluetoothSco brings the link up asynchronously, which is why the state waits in
        // SCO_CONNECTING for the audio broadcast.
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
        mState = State.SCO_CONNECTING;
    }

    void stopScoAudio() {
        Log.d(TAG, "stopScoAudio");
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mState = State.SCO_DISCONNECTING;
    }

    private boolean isScoOn() {
        // Counts SCO_CONNECTING so that stopping during a pending start still calls
        // stopBluetoothSco.
        return mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED;
    }
}
