package com.brilanex.sdk;

import android.Manifest;

import com.brilanex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK before each test as the host app does at launch, against a stand-in server of
 * the test class's own, with the permissions the host's user granted.
 */
public abstract class StartedSdkTest {
    protected static StandInServer server;
    protected final SdkTestSupport sdk = new SdkTestSupport();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startSdk() throws Exception {
        sdk.start(server, SdkTestSupport.TOKEN);
        SdkTestSupport.await(() -> !sdk.callbacks.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
