/*
 * Gives Robolectric tests tools to reset the app's static singletons and the in-memory GPIO pins
 * through reflection, and a polling wait that drains the main looper between checks. It also
 * provides fixtures for a stored voice file and for Robolectric media playback, substring queries
 * on ShadowLog, and an in-process MQTT broker. resetApp is meant to run both before and after each
 * test. playerFor must be called before the code under test creates its MediaPlayer, because only
 * the create listener captures the shadow.
 */
package com.shop.doorlock;

import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import ZtlApi.Gpio;
import ZtlApi.ZtlManager;

import com.shop.doorlock.hardware.HardwareController;
import com.shop.doorlock.hardware.HardwareManager;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helpers: the app's process-wide singletons outlive a Robolectric test, so each test
 * starts from fresh ones; polling keeps the main looper turning; a broker runs in the JVM.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The old controller's sensor monitor is stopped first because once its static field is
     * cleared, nothing here can reach that monitor again.
     */
    public static void resetApp() throws Exception {
        HardwareController controller = (HardwareController) field(HardwareController.class, "instance").get(null);
        // Null when no test has built a controller yet.
        if (controller != null) {
            controller.getSensorMonitor().stop();
        }
        // Nulling each private static instance field makes the next getInstance build a fresh
        // object; a class without that field throws NoSuchFieldException and fails the test.
        for (Class<?> c : new Class<?>[] {DeviceConfig.class, HardwareController.class, HardwareManager.class, ZtlManager.class}) {
            field(c, "instance").set(null, null);
        }
        // The service keeps this flag in a static field, which a later test would otherwise still
        // see set.
        field(DoorLockForegroundService.class, "isServiceRunning").set(null, false);
        ((Map<?, ?>) field(Gpio.class, "directions").get(null)).clear();
        ((Map<?, ?>) field(Gpio.class, "values").get(null)).clear();
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones; setAccessible
     * lets private statics be read and written.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Each round idles the main looper so posted main-thread work runs before the condition is
     * checked. It then sleeps 50 ms so background threads can progress. After 20 s, fail throws
     * AssertionError, which ends the loop.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowMainLooper().idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Stores a voice file as if downloaded earlier, under a local path key of DeviceConfig. */
    public static String storedVoice(Context context, String key) throws Exception {
        File voice = new File(context.getFilesDir(), key + ".mp3");
        // The content is irrelevant; the file only has to exist at the stored path.
        Files.write(voice.toPath(), new byte[] {1, 2, 3});
        // commit writes synchronously, so the path is stored before this method returns and code
        // reading it right after sees it.
        context.getSharedPreferences("device_config", Context.MODE_PRIVATE).edit()
                .putString(key, voice.getAbsolutePath()).commit();
        return voice.getAbsolutePath();
    }

    /** Lets Robolectric's media player play the file at path, and hands back the player it creates. */
    public static AtomicReference<ShadowMediaPlayer> playerFor(String path) {
        // Robolectric's shadow player rejects a data source without registered media info. Here
        // the duration is 1000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The listener is static on ShadowMediaPlayer and replaces any earlier one; if several
        // players are created, only the last one is kept.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        return player;
    }

    /**
     * False until a player exists. It is true only while that player is STARTED on exactly this
     * path.
     */
    public static boolean playing(AtomicReference<ShadowMediaPlayer> player, String path) {
        return player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(path).equals(player.get().getDataSource());
    }

    public static Gpio pin(String name) {
        Gpio gpio = new Gpio();
        gpio.open(name);
        return gpio;
    }

    public static boolean logged(String tag, String text) {
        return countLogs(tag, text) > 0;
    }

    public static long countLogs(String tag, String text) {
        // Counts every entry logged under the tag whose message contains text as a substring, so a
        // repeated log counts twice.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** Starts a broker on the port of the mqtt.broker setting, on this machine only. */
    public static Server startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME,
                String.valueOf(URI.create(System.getProperty("mqtt.broker")).getPort()));
        // Websockets are off and nothing is persisted, so no files are written and no sessions
        // carry over between brokers. Anonymous clients and empty client ids are accepted. The
        // caller owns the returned server and must stop it.
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        properties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ZERO_BYTE_CLIENT_ID_PROPERTY_NAME, "true");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        return broker;
    }
}
