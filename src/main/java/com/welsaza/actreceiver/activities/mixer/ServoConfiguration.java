/*
 * Holds one servo's limits, four mix arrays and two travel rates as final fields, and builds a
 * default instance for a servo number. Only the references are final, so the array contents stay
 * writable.
 */
package com.welsaza.actreceiver.activities.mixer;

import java.io.Serializable;

public class ServoConfiguration implements Configuration, Serializable {

    public static final long serialVersionUID = 1L;

    public final int[] upperLimit;
    public final int[] lowerLimit;
    public final int[] mix1;
    public final int[] mix2;
    public final int[] mix3;
    public final int[] mix4;

    public final int upTravelRate;
    public final int downTravelRate;

    public ServoConfiguration(int[] upperLimit, int[] lowerLimit,
                              int[] mix1, int[] mix2, int[] mix3, int[] mix4,
                              int upTravelRate, int downTravelRate) {
        this.upperLimit = upperLimit;
        this.lowerLimit = lowerLimit;
        this.mix1 = mix1;
        this.mix2 = mix2;
        this.mix3 = mix3;
        this.mix4 = mix4;
        this.upTravelRate = upTravelRate;
        this.downTravelRate = downTravelRate;
    }

    /**
     * servoNr counts from 1; source is one lower, so servo 1 uses source 0.
     */
    public static ServoConfiguration getDefaultConfiguration(int servoNr) {
        int[] upperLimit = new int[]{95, 10};
        int[] lowerLimit = new int[]{34, 143};
        int upRate = 127;
        int downRate = 127;

        int source = servoNr - 1;

        // mixA and mixB hold the same source and rates; only mixA sets its first entry to 1, while
        // mixB keeps the default 0.
        int[] mixA = new int[4];
        mixA[0] = 1;
        mixA[1] = source;
        mixA[2] = upRate;
        mixA[3] = downRate;

        int[] mixB = new int[4];
        mixB[1] = source;
        mixB[2] = upRate;
        mixB[3] = downRate;

        // mix2, mix3 and mix4 each get their own copy of mixB, so a write to one leaves the others.
        ServoConfiguration cfg = new ServoConfiguration(
                upperLimit, lowerLimit,
                mixA, mixB, mixB.clone(), mixB.clone(),
                0, 0
        );
        return cfg;
    }

}
