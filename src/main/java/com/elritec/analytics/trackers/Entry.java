package com.elritec.analytics.trackers;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One span of tracked content: its start and end times (UTC millis) and its attributes.
 */
public class Entry {
    @SerializedName("startUtc")
    private long mStartUtc;

    @SerializedName("endUtc")
    private long mEndUtc;

    @SerializedName("attributes")
    private Map<String, String> mAttributes;

    public Entry(long startUtc, long endUtc) {
        mStartUtc = startUtc;
        mEndUtc = endUtc;
        mAttributes = new HashMap<>();
    }

    /**
     * A later value under the same key replaces the earlier one.
     */
    public void addAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\t\t").append("{");
        builder.append("\n\t\t\t").append("startUtc: ").append(mStartUtc);
        builder.append(",").append("\n\t\t\t").append("endUtc: ").append(mEndUtc);
        builder.append(",").append("\n\t\t\t").append("attributes: ").append(mAttributes);
        builder.append("\n\t\t").append("}");
        return builder.toString();
    }
}
