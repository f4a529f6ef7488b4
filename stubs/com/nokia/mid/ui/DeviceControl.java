// Stand-in for Nokia's UI API class of this name, which no registry serves: the phone's
// vibrator and lights are not there, so it only keeps what it was told.
package com.nokia.mid.ui;

public class DeviceControl {
    private static long vibraUntil;
    private static int[] lightLevels = new int[2];

    public static void startVibra(int frequency, long duration) {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }

    public static void setLights(int num, int level) {
        lightLevels[num] = level;
    }
}
