/*
 * Maps the logical pin numbers 1 to 10 to opened Gpio handles, picking each physical pin name from
 * the board version string given to the constructor: "rk3288", "dc_a128_v04", or any other value.
 * The whole map is filled once in the constructor, and get is only a lookup afterwards. On
 * "dc_a128_v04", numbers 3, 5, 8, 9 and 10 are never stored, so looking them up yields null. Each
 * pin that is opened gets its own reported direction and value written back to it, rather than a
 * fixed state chosen here.
 */
package com.shop.doorlock.hardware;

import ZtlApi.Gpio;

import java.util.HashMap;

public class GpioHelper {

    // 逻辑编号 -> GPIO；dc_a128_v04 没有 3、5、8、9、10 号引脚
    private HashMap<Integer, Gpio> gpioMap = new HashMap<>();

    public GpioHelper(String version) {
        //---门锁控制初始化---
        Gpio io1 = new Gpio();
        // Matching uses equals, so it is exact and case-sensitive. Any unmatched string takes the
        // third pin set, and a null version throws NullPointerException here.
        if (version.equals("rk3288")) {
            io1.open("GPIO7_A5");
        } else if (version.equals("dc_a128_v04")) {
            io1.open("GPIO1_A0");
        } else {
            io1.open("GPIO1_C7");
        }
        // Rewrites the direction and value the pin reports just after opening, so no level is
        // forced here. SensorMonitor and LockController later set the direction each of their pins
        // needs.
        io1.setValue(io1.getDirection(), io1.getValue());
        // Logical number 1 is the pin LockController drives as the lock output.
        gpioMap.put(1, io1);

        Gpio io2 = new Gpio();
        if (version.equals("rk3288")) {
            io2.open("GPIO7_A6");
        } else if (version.equals("dc_a128_v04")) {
            io2.open("GPIO0_B5");
        } else {
            io2.open("GPIO1_A7");
        }
        io2.setValue(io2.getDirection(), io2.getValue());
        gpioMap.put(2, io2);

        // On "dc_a128_v04" this Gpio is created but never opened or stored, so get(3) returns null
        // on that board. Pins 5, 8, 9 and 10 follow the same pattern.
        Gpio io3 = new Gpio();
        if (version.equals("rk3288")) {
            io3.open("GPIO7_B3");
            io3.setValue(io3.getDirection(), io3.getValue());
            gpioMap.put(3, io3);
        } else if (version.equals("dc_a128_v04")) {

        } else {
            io3.open("GPIO2_A1");
            io3.setValue(io3.getDirection(), io3.getValue());
            gpioMap.put(3, io3);
        }
        Gpio io4 = new Gpio();
        if (version.equals("rk3288")) {
            io4.open("GPIO7_B4");
        } else if (version.equals("dc_a128_v04")) {
            io4.open("GPIO0_B6");
        } else {
            io4.open("GPIO2_A6");
        }
        io4.setValue(io4.getDirection(), io4.getValue());
        gpioMap.put(4, io4);

        Gpio io5 = new Gpio();
        if (version.equals("rk3288")) {
            io5.open("GPIO7_B5");
            io5.setValue(io5.getDirection(), io5.getValue());
            gpioMap.put(5, io5);
        } else if (version.equals("dc_a128_v04")) {
        } else {
            io5.open("GPIO1_A3");
            io5.setValue(io5.getDirection(), io5.getValue());
            gpioMap.put(5, io5);
        }

        Gpio io6 = new Gpio();
        if (version.equals("rk3288")) {
            io6.open("GPIO8_A1");
        } else if (version.equals("dc_a128_v04")) {
            io6.open("GPIO0_B3");
        } else {
            io6.open("GPIO2_A2");
        }
        io6.setValue(io6.getDirection(), io6.getValue());
        gpioMap.put(6, io6);

        Gpio io7 = new Gpio();
        if (version.equals("rk3288")) {
            io7.open("GPIO8_A2");
        } else if (version.equals("dc_a128_v04")) {
            io7.open("GPIO0_B1");
        } else {
            io7.open("GPIO2_A0");
        }
        io7.setValue(io7.getDirection(), io7.getValue());
        gpioMap.put(7, io7);

        Gpio io8 = new Gpio();
        if (version.equals("rk3288")) {
            io8.open("GPIO7_C5");
            io8.setValue(io8.getDirection(), io8.getValue());
            gpioMap.put(8, io8);
        } else if (version.equals("dc_a128_v04")) {
        } else {
            io8.open("GPIO0_C7");
            io8.setValue(io8.getDirection(), io8.getValue());
            gpioMap.put(8, io8);
        }

        Gpio io9 = new Gpio();
        if (version.equals("rk3288")) {
            io9.open("GPIO8_B0");
            io9.setValue(io9.getDirection(), io9.getValue());
            gpioMap.put(9, io9);
        } else if (version.equals("dc_a128_v04")) {
        } else {
            io9.open("GPIO2_A3");
            io9.setValue(io9.getDirection(), io9.getValue());
            gpioMap.put(9, io9);
        }

        Gpio io10 = new Gpio();
        if (version.equals("rk3288")) {
            io10.open("GPIO0_C2");
            io10.setValue(io10.getDirection(), io10.getValue());
            gpioMap.put(10, io10);
        } else if (version.equals("dc_a128_v04")) {
        } else {
            io10.open("GPIO3_C5");
            io10.setValue(io10.getDirection(), io10.getValue());
            gpioMap.put(10, io10);
        }
    }


    /**
     * Returns null for any number with no entry: anything outside 1 to 10, or 3, 5, 8, 9 and 10 on
     * "dc_a128_v04". The numbers used by HardwareController (1, 2, 4, 6 and 7) are mapped in all
     * three branches.
     */
    public Gpio get(int io) {
        return gpioMap.get(io);
    }
}
