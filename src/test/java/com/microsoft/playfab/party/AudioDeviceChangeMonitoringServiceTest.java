/*
 * Drives the real AudioDeviceChangeMonitoringService under Robolectric. Each test binds it through
 * the static startAudioDeviceService, picks devices by numeric id, sends wired and Bluetooth
 * headset broadcasts, and then checks the audio mode, speakerphone and SCO flags. The mode starts
 * as MODE_RINGTONE, so any mode the service restores can be told apart from the modes it sets.
 */
package com.microsoft.playfab.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceChangeMonitoringServiceTest {
    /**
     * Device ids as these tests pass them to setActiveAudioDevice.
     */
    private static final int SPEAKER = 2;
    private static final int WIRED_HEADSET = 3;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothHeadset headset;
    private Application app;
    private AudioManager audioManager;
    private ServiceController<AudioDeviceChangeMonitoringService> controller;
    private AudioDeviceChangeMonitoringService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        // Gives the service its context before binding, since startAudioDeviceService binds
        // through it.
        AudioDeviceChangeMonitoringService.setContext(app);
        // Robolectric has no headset profile service of its own: a headset proxy stands in.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The shadow adapter hands this proxy to any getProfileProxy call for HEADSET, so
        // PartyBluetoothManager receives a headset whose device list the tests control.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** Binds the real service as Android does on the first bindService. */
    private void bind() {
        controller = Robolectric.buildService(AudioDeviceChangeMonitoringService.class).create();
        service = controller.get();
        // Robolectric does not create a service on bindService, so the created instance's binder
        // is registered for its component name.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioDeviceChangeMonitoringService.class), service.onBind(null));
        AudioDeviceChangeMonitoringService.startAudioDeviceService();
        // Delivers the pending connection callback on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plugWiredHeadset(int state) {
        // The "state" extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRoute(boolean speaker) {
        // Speaker means MODE_NORMAL with speakerphone on; any other route means
        // MODE_IN_COMMUNICATION with it off.
        assertEquals(speaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION,
                audioManager.getMode());
        assertEquals(speaker, audioManager.isSpeakerphoneOn());
    }

    @Test
    public void boundThenUnboundRestoresTheModeCachedAtCreation() {
        bind();
        // The first line logged under this tag must report that no native implementation is
        // loaded.
        assertTrue(ShadowLog.getLogsForTag("AudioDeviceMonitor").get(0).msg
                .contains("without a actively loaded native implementation"));
        service.setActiveAudioDevice(SPEAKER);
        assertRoute(true);

        AudioDeviceChangeMonitoringService.stopAudioDeviceService();
        controller.destroy();

        // Unbinding and destroying the service brings back the mode read when it was created.
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
    }

    @Test
    public void routeFollowsTheDeviceIdAndOutOfRangeActsAsDefault() {
        bind();
        plugWiredHeadset(1);
        service.setActiveAudioDevice(SPEAKER);
        assertRoute(true);

        // Id 7 is outside the ids these tests use; with the wired headset plugged, it gives the
        // communication route without speaker.
        service.setActiveAudioDevice(7);
        assertRoute(false);

        service.stopAudioDeviceMonitoring();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());

        // After monitoring stops, a device choice still sets the route.
        service.setActiveAudioDevice(7);
        assertRoute(false);
    }

    @Test
    public void wiredHeadsetReroutesButTheInitialStickyBroadcastDoesNot() {
        // A sticky broadcast is delivered as soon as a receiver registers, and the mode stays
        // MODE_RINGTONE, so that first delivery does not re-route.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        bind();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());

        service.setActiveAudioDevice(WIRED_HEADSET);
        assertRoute(false);
        plugWiredHeadset(0);
        assertRoute(true);
        plugWiredHeadset(1);
        assertRoute(false);
    }

    @Test
    public void bluetoothHeadsetTakesTheRouteWithScoAndFallsBackWhenItDrops() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        // The device is connected before binding, so it is seen only through the proxy callback.
        bind();

        service.setActiveAudioDevice(0);
        assertRoute(false);
        // Choosing id 0 with a Bluetooth headset present turns SCO on.
        assertTrue(audioManager.isBluetoothScoOn());

        service.setActiveAudioDevice(SPEAKER);
        assertRoute(true);
        assertFalse(audioManager.isBluetoothScoOn());

        service.setActiveAudioDevice(0);
        assertTrue(audioManager.isBluetoothScoOn());
        shadowOf(headset).removeDevice(device);
        // With the device removed, the disconnection broadcast makes the receiver stop SCO and the
        // service re-route, which falls back to the speaker.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(audioManager.isBluetoothScoOn());
        assertRoute(true);
    }
}
