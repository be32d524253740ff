/*
 * Checks that GpioHelper maps logical pins 1 to 10 to the right named pins for each board version.
 * It also checks that the sensor monitor reports pin changes to registered callbacks. Pins are
 * driven through the in-memory Gpio, so resetApp wipes pin state and singletons around every test.
 */
package com.shop.doorlock.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ZtlApi.Gpio;

import com.shop.doorlock.TestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
    /**
     * Running the reset after each test as well keeps the last test from leaving a running monitor
     * or pin values behind.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestSupport.resetApp();
    }

    /** Pin names 1 to 10 by board; null where the board has no such pin. */
    private static void assertPins(String version, String... names) {
        // Each named pin gets its own level of 100 + i (logical pin 3 gets 102). Reading that
        // value back proves the helper opened exactly that pin name.
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                TestSupport.pin(names[i]).setValue("in", 100 + i);
            }
        }
        GpioHelper helper = new GpioHelper(version);
        for (int i = 0; i < names.length; i++) {
            // get takes 1-based logical pin numbers.
            Gpio gpio = helper.get(i + 1);
            if (names[i] == null) {
                assertNull(version + " pin " + (i + 1), gpio);
            } else {
                assertEquals(version + " pin " + (i + 1), 100 + i, gpio.getValue());
            }
        }
    }

    @Test
    public void gpioHelperMapsLogicalPinsByBoardVersion() {
        assertPins("rk3288", "GPIO7_A5", "GPIO7_A6", "GPIO7_B3", "GPIO7_B4", "GPIO7_B5",
                "GPIO8_A1", "GPIO8_A2", "GPIO7_C5", "GPIO8_B0", "GPIO0_C2");
        assertPins("dc_a128_v04", "GPIO1_A0", "GPIO0_B5", null, "GPIO0_B6", null,
                "GPIO0_B3", "GPIO0_B1", null, null, null);
        assertPins("other", "GPIO1_C7", "GPIO1_A7", "GPIO2_A1", "GPIO2_A6", "GPIO1_A3",
                "GPIO2_A2", "GPIO2_A0", "GPIO0_C7", "GPIO2_A3", "GPIO3_C5");
    }

    @Test
    public void sensorMonitorTellsCallbacksOfEachChange() throws Exception {
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        HardwareController.getInstance(RuntimeEnvironment.getApplication()).getSensorMonitor()
                .addCallback((sensorType, state) -> changes.add(sensorType + "=" + state));
        // In the rk3288 table these are logical pins 2, 4 and 6, which matches the sensor types
        // expected.
        TestSupport.pin("GPIO7_A6").setValue("in", 1);
        // poll returns null after 5 s, which fails the comparison; each change must arrive before
        // the next pin is set.
        assertEquals("2=1", changes.poll(5, TimeUnit.SECONDS));
        TestSupport.pin("GPIO7_B4").setValue("in", 1);
        assertEquals("4=1", changes.poll(5, TimeUnit.SECONDS));
        TestSupport.pin("GPIO8_A1").setValue("in", 1);
        assertEquals("6=1", changes.poll(5, TimeUnit.SECONDS));
        // Returning the pin to 0 checks that a falling level is reported too.
        TestSupport.pin("GPIO7_A6").setValue("in", 0);
        assertEquals("2=0", changes.poll(5, TimeUnit.SECONDS));
    }
}
