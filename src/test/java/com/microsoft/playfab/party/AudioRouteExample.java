package com.microsoft.playfab.party;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does the host's part (Android and the native caller) and prints the library's own
 * log lines and the audio route that results. Run: mvn test -Dtest=AudioRouteExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteExample {
    private AudioManager audioManager;

    private void show(String step) {
        System.out.println("== " + step + ": mode=" + audioManager.getMode()
                + ", speakerphone=" + audioManager.isSpeakerphoneOn());
    }

    @Test
    public void run() {
        // Sends the library's Log lines to standard output, between the show lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        audioManager = app.getSystemService(AudioManager.class);
        // The device has Bluetooth but no headset connected: Robolectric's proxy stands in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(
                BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));

        // Android attaches the provider from the app's merged manifest, with the app's authority.
        Robolectric.buildContentProvider(PartyLibInitializationProvider.class)
                .create("com.example.app.PartyLibInitializationProvider");
        // Creating the provider hands the service its Context; without it the bind below has
        // nothing to bind through.
        show("app started");

        // Android creates the service on the first bind; Robolectric needs it built and registered.
        ServiceController<AudioDeviceChangeMonitoringService> controller =
                Robolectric.buildService(AudioDeviceChangeMonitoringService.class).create();
        AudioDeviceChangeMonitoringService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioDeviceChangeMonitoringService.class), service.onBind(null));
        AudioDeviceChangeMonitoringService.startAudioDeviceService();
        // onServiceConnected runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        show("service bound");

        // 2 is the speaker id the service tests use.
        service.setActiveAudioDevice(2);
        show("setActiveAudioDevice(2)");
        service.setActiveAudioDevice(0);
        show("setActiveAudioDevice(0)");

        // A plain broadcast after bind re-routes, unlike a sticky one sent before it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        show("wired headset plugged");

        // Unbinding, then destroying, puts back the mode the service cached at creation.
        AudioDeviceChangeMonitoringService.stopAudioDeviceService();
        controller.destroy();
        show("service unbound");
    }
}
