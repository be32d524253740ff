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

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Test helpers: the app's process-wide singletons outlive a Robolectric test, so each test
 * starts from fresh ones; polling keeps the main looper turning; a broker runs in the JVM.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void resetApp() throws Exception {
        HardwareController controller = (HardwareController) field(HardwareController.class, "instance").get(null);
        if (controller != null) {
            controller.getSensorMonitor().stop();
        }
        for (Class<?> c : new Class<?>[] {DeviceConfig.class, HardwareController.class, HardwareManager.class, ZtlManager.class}) {
            field(c, "instance").set(null, null);
        }
        field(DoorLockForegroundService.class, "isServiceRunning").set(null, false);
        ((Map<?, ?>) field(Gpio.class, "directions").get(null)).clear();
        ((Map<?, ?>) field(Gpio.class, "values").get(null)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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

    static Gpio pin(String name) {
        Gpio gpio = new Gpio();
        gpio.open(name);
        return gpio;
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Starts a broker on the port of the mqtt.broker setting, on this machine only. */
    static Server startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME,
                String.valueOf(URI.create(System.getProperty("mqtt.broker")).getPort()));
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        return broker;
    }
}
