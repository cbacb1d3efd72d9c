/*
 * Checks that the provider's attachInfo gives AudioDeviceChangeMonitoringService the application
 * context, so a later startAudioDeviceService binds. It also checks that an authority under the
 * library's own package name and a null ProviderInfo are both refused.
 */
package com.microsoft.playfab.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartyLibInitializationProviderTest {
    @Test
    public void appStartHandsTheContextOnSoTheServiceBinds() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static context, so the bind can succeed only if the provider supplied one.
        AudioDeviceChangeMonitoringService.setContext(null);

        Robolectric.buildContentProvider(PartyLibInitializationProvider.class)
                .create("com.example.app.PartyLibInitializationProvider");
        AudioDeviceChangeMonitoringService.startAudioDeviceService();

        // The first bound connection must be the service's static connection.
        assertEquals(AudioDeviceChangeMonitoringService.mServiceConnection,
                shadowOf(app).getBoundServiceConnections().get(0));
    }

    @Test
    public void refusesTheLibrarysOwnAuthorityAndAMissingProviderInfo() {
        // The authority the library declares under its own package name is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildContentProvider(PartyLibInitializationProvider.class)
                        .create("com.microsoft.playfab.party.PartyLibInitializationProvider"));
        // A null ProviderInfo ends in NullPointerException.
        assertThrows(NullPointerException.class, () -> new PartyLibInitializationProvider()
                .attachInfo(RuntimeEnvironment.getApplication(), null));
    }
}
