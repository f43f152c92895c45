package com.brilanex.sdk;

import android.Manifest;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK before each test as the host app does at launch, against the class's stand-in
 * server, with the permissions the host's user granted.
 */
public abstract class StartedSdkTest extends StandInTest {
    @Before
    public void startSdk() throws Exception {
        sdk.start(server, SdkTestSupport.TOKEN);
        SdkTestSupport.await(() -> !sdk.callbacks.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
