/*
 * Holds one static helper that picks a power-of-two sample factor for decoding an image down to no
 * less than a wanted side.
 */
package ru.pelraro.mailbox.cmd.resize;

/**
 * Sizes for scaling images down when they are attached.
 */
public class ImageResizeUtils {

    /**
     * The largest power of two that keeps the side at least maxPixels long; 1 when maxPixels is 0
     * or the side is shorter. For example, 4000 and 960 give 4 (1000 pixels).
     */
    public static int calculateInSampleSize(int side, int maxPixels) {
        int sampleSize = 1;
        // A negative maxPixels also gives 1.
        while (maxPixels > 0 && side / (sampleSize * 2) >= maxPixels) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
