// Stand-in for the pocketdigi LAME mp3 JNI wrapper: there is no native encoder here, so raw2mp3
// writes nothing and reports failure, which callers treat as an unconverted recording.
package com.pocketdigi.utils;

public class FLameUtils {

    /**
     * All three arguments are ignored, whereas the library keeps them for its native encoder.
     */
    public FLameUtils(int numChannels, int sampleRate, int bitRate) {
    }

    public boolean raw2mp3(String rawPath, String mp3Path) {
        return false;
    }
}
