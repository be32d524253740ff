/*
 * Runs AppUpdater against a local MockWebServer and watches the package installer's session
 * callbacks to tell whether the download reached a committed install session. A served body should
 * be saved as update.apk and produce one created event and one successful finished event. An HTTP
 * error should report failure and leave no session at all.
 */
package com.shop.doorlock.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Events in arrival order. The list is compared as a whole, so an extra or missing event fails
     * the test.
     */
    private final List<String> sessions = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The callback is delivered through a main-looper handler, so events arrive only when that
        // looper is idled, which update does.
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                sessions.add("created");
            }

            // PackageInstaller.SessionCallback is abstract, so every method must be overridden
            // even though the tests ignore these.
            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                sessions.add("finished " + success);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The future is completed by AppUpdater's result callback. get waits up to 10 s for the
     * download and throws TimeoutException if the callback never runs. Idling afterwards delivers
     * the queued session callbacks before the caller checks them.
     */
    private boolean update(String path) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        new AppUpdater(app).checkAndUpdate(server.url(path).toString(), result::complete);
        boolean success = result.get(10, TimeUnit.SECONDS);
        shadowMainLooper().idle();
        return success;
    }

    @Test
    public void servedApkIsInstalledThroughACommittedSession() throws Exception {
        // Any small body works; the saved file must hold exactly these bytes.
        byte[] apk = {0x50, 0x4b, 3, 4, 42};
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        assertTrue(update("/door.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));
        assertEquals(List.of("created", "finished true"), sessions);
    }

    @Test
    public void httpErrorFailsWithoutASession() throws Exception {
        // A 404 example: the updater must report false and never open a session.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertFalse(update("/door.apk"));
        assertEquals(List.of(), sessions);
        // Also confirms that no session was created and then left open or abandoned.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
