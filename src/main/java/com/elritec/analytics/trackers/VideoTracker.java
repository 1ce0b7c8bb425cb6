/*
 * Specializes Tracker with type "video"; create supplies the shared Android Base64 encoder.
 * VideoEntry starts every entry with muted "false", rate "1.0" and resolution "Unknown", and its
 * fluent setters call addAttribute again with those same keys.
 */
package com.elritec.analytics.trackers;

public class VideoTracker extends Tracker {

    public static class VideoEntry extends Entry {

        private static final String ARG_RESOLUTION = "resolution";
        private static final String ARG_MUTED = "muted";
        private static final String ARG_RATE = "rate";

        private static final String DEFAULT_RESOLUTION = "Unknown";
        private static final boolean DEFAULT_MUTED = false;
        /**
         * The float literal 1.0f widens to the double 1.0, which String.valueOf turns into "1.0".
         */
        private static final double DEFAULT_RATE = 1.0f;

        /**
         * Private, so entries are built through createEntry.
         */
        private VideoEntry(long startUtc, long endUtc) {
            super(startUtc, endUtc);
            addAttribute(ARG_MUTED, String.valueOf(DEFAULT_MUTED));
            addAttribute(ARG_RATE, String.valueOf(DEFAULT_RATE));
            addAttribute(ARG_RESOLUTION, DEFAULT_RESOLUTION);
        }

        /**
         * Stores the height as its decimal string, e.g. 720 becomes "720".
         */
        public VideoEntry setResolution(int height) {
            addAttribute(ARG_RESOLUTION, String.valueOf(height));
            return this;
        }

        public VideoEntry setIsMuted(boolean isMuted) {
            addAttribute(ARG_MUTED, String.valueOf(isMuted));
            return this;
        }

        public VideoEntry setPlaybackRate(double rate) {
            addAttribute(ARG_RATE, String.valueOf(rate));
            return this;
        }
    }

    private static final String TYPE = "video";

    public static VideoTracker create(String clipId, String userId) {
        return new VideoTracker(Base64Android.getInstance(), clipId, userId);
    }

    public static VideoEntry createEntry(long startUtc, long endUtc) {
        return new VideoEntry(startUtc, endUtc);
    }

    public VideoTracker(Tracker.Base64Encoder base64Encoder, String clipId, String userId) {
        super(base64Encoder, TYPE, clipId, userId);
    }
}
