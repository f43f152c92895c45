package com.brilanex.sdk;

import com.brilanex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class with a stand-in server of its own, running while its tests run. */
public abstract class StandInTest {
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
}
