package com.elvalio.itelmobiledialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import server.OperatorServer;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch base: the host settings and the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.class)
public abstract class AppTest {
    protected OperatorServer server;
    protected Context app;

    @Before
    public void startHost() throws Exception {
        // Installs a FakeFeatureFlagsImpl as the static FEATURE_FLAGS of Flags, so code that reads
        // this sandbox flag through Flags gets false.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        server = new OperatorServer(0, Paths.get("stubs/server/accounts.txt"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so host and port are stored before any activity reads
        // them; the port is whatever the started server reports through port().
        prefs().edit().putString("server_host", "127.0.0.1").putInt("server_port", server.port()).commit();
    }

    @After
    public void stopServer() {
        // SIPProvider is reached through getInstance(), so it is stopped here, before its server
        // stops.
        SIPProvider.getInstance().stop();
        server.stop();
    }

    /** Stores the account of the server stand-in's accounts.txt (password "secret" + user). */
    protected void account(String user) {
        prefs().edit().putString("username", user).putString("password", "secret" + user).commit();
    }

    /** The app started as a user opens it, signed in as user. */
    protected RootActivity startRegistered(String user) throws InterruptedException {
        account(user);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // setup() has created, started and resumed the activity, but registration finishes on
        // another thread, so the static SIPProvider.registered flag is polled.
        waitFor(() -> SIPProvider.registered);
        return root;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MobileDialer", 0);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 750 rounds with a 20 ms sleep bound the wait at about 15 s; each round first idles the
        // main looper so posted callbacks run before the condition is checked.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last check after the loop, which fails with this message if the condition is still
        // false.
        assertTrue("condition not met in 15 s", condition.getAsBoolean());
    }
}
