package com.fenravio.ledtest;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Drives the board's LED lines through their device nodes.
 */
public class MainActivity {

    // Device node of each LED line; %d is the line number.
    static String ledPath = "/sys/class/leds/led%d/brightness";

    // Writes state (0 off, 1 on) to the line's device node; off the device the write fails and is
    // only logged.
    public static void setLedState(int led, int state) {
        try (FileWriter writer = new FileWriter(String.format(ledPath, led))) {
            writer.write(String.valueOf(state));
        } catch (IOException e) {
            Log.e("MainActivity", "LED " + led + " not set", e);
        }
    }
}
