package com.vallenor.adhoc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import backend.AdhocServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host (Robolectric), the backend stand-in behind the JVM's HTTPS proxy setting, and the app's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdhocTestBase {

    static final String ME = "306912345678";
    static final String ME_ID = "58382796067564d343233271a0";
    static final String BOB_ID = "5897e6b60655a474c3233271a0";
    static final String CAROL_ID = "68c7b707d52574c393e23241a0"; // 441234567890
    static final String DEVICE = "a1b2c3d4";

    Application app;
    AdhocServer server;
    PausedExecutorService background;
    ActivityController<adhoc_main> controller;

    @Before
    public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new AdhocServer(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(AdhocServer.tls().getSocketFactory());
        // the app's own statics live as long as its process: a new test is a new start
        adhoc_main.ADHOCID = null;
        adhoc_main.android_id = null;
        adhoc_main.CC = null;
        adhoc_main.RegistrationStarted = false;
        adhoc_main.DrawerNotificationOrder = 2;
        adhoc_main.mDrawerLayout = null;
        FakeContacts.PEOPLE.clear();
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopHost() throws IOException {
        server.stop();
        background.shutdown();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("adhoc_main", Context.MODE_PRIVATE);
    }

    /** Runs the app's background tasks and its main looper until neither has work left. */
    void settle() {
        for (int i = 0; i < 50; i++) {
            int ran = background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (ran == 0 && !background.hasQueuedTasks()) return;
        }
    }

    /** Starts adhoc_main as the launcher does. */
    adhoc_main launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(adhoc_main.class, launcher).setup();
        settle();
        return controller.get();
    }

    /** Registers a user at a place and stores its adhoc_id, as a finished registration leaves it. */
    void registered(String adhocId) throws IOException {
        userAt(adhocId, 37.9838, 23.7275);
        prefs().edit().putString("adhoc_id", adhocId).putString("android_id", DEVICE).commit();
    }

    /** A user of the backend, registered on its device, at a place. */
    void userAt(String adhocId, double latitude, double longitude) throws IOException {
        call("fregister.php?data=" + adhocId + ":" + device(adhocId));
        call("update.php?data=" + adhocId + ":" + device(adhocId) + ":" + latitude + ":" + longitude + ":10");
    }

    /** The first user adds the second as a connection. */
    void connect(String adhocId, String contactId) throws IOException {
        call("add.php?data=" + adhocId + ":" + device(adhocId) + ":" + contactId);
    }

    /** getdist20's answer to a user, in metres, sending no mood. */
    String distances(String adhocId) throws IOException {
        return call("getdist20.php?data=" + adhocId + ":" + device(adhocId) + ":1:m:0");
    }

    /** This device for ME_ID; each other user is registered on a device named as it is. */
    private static String device(String adhocId) {
        return adhocId.equals(ME_ID) ? DEVICE : adhocId;
    }

    /** A POST of a JSON body to the backend, as the app sends it. */
    String post(String endpoint, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/adhoc/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    /** A GET to the backend, as the app sends it. */
    String call(String endpointAndQuery) throws IOException {
        return read((HttpURLConnection) new URL("https://backend.example/adhoc/" + endpointAndQuery).openConnection());
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
