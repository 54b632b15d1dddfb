/*
 * Static helpers that build Android media objects: a video performance point from width, height
 * and frame rate, and a new audio track builder.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void doNothing() {
    }

    public static /* synthetic */ void doNothingElse() {
    }

    /**
     * Arguments pass to the constructor in the same order.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * Each call returns a new, unconfigured builder.
     */
    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }
}
