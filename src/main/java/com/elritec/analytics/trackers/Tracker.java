package com.elritec.analytics.trackers;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Keeps track of a single user's entries for the specified subjectId.
 * An entry represents a piece of content that has been watched.
 * */
public abstract class Tracker {
    @SerializedName("sessionId")
    private String mSessionId;

    @SerializedName("subjectId")
    private String mSubjectId;

    @SerializedName("actorId")
    private String mActorId;

    @SerializedName("type")
    private String mType;

    @SerializedName("entries")
    private List<Entry> mEntries;

    /**
     * Transient, so Gson leaves the encoder out of the uploaded JSON.
     */
    private transient Base64Encoder mBase64Encoder;

    /**
     * Constructor for a tracker.
     *
     * @param base64Encoder The encoder to use when encoding and decoding the ids.
     * @param type The type of tracker.
     * @param subjectId The subjectId represented by this tracker. Will be encoded.
     *                  (i.e. clipId, cwetId)
     * @param actorId The Id of the user being tracked. Will be encoded.
     * */
    public Tracker(Base64Encoder base64Encoder, String type, String subjectId, String actorId) {
        mBase64Encoder = base64Encoder;
        // Upper-case random UUID, e.g. 36 characters in 8-4-4-4-12 hex groups. This is also the
        // map key in Analytics.
        mSessionId = UUID.randomUUID().toString().toUpperCase();
        mType = type;
        // Ids are sent Base64-encoded from platform-default-charset bytes. A null subjectId or
        // actorId throws here.
        mSubjectId = mBase64Encoder.encodeToString(subjectId.getBytes());
        mActorId = mBase64Encoder.encodeToString(actorId.getBytes());
        mEntries = new ArrayList<>();
    }

    public void addEntry(Entry entry) {
        mEntries.add(entry);
    }

    /**
     * A snapshot: entries added later do not appear in it. ImmutableList.copyOf throws if a null
     * entry was added.
     */
    public ImmutableList<Entry> getEntries() {
        return ImmutableList.copyOf(mEntries);
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\n\t").append("sessionId: ").append(mSessionId);
            // Decodes back to the raw ids so the text is readable; uses the same default charset
            // as encoding.
            builder.append(",").append("\n\t").append("subjectId: ").append(new String(mBase64Encoder.decode(mSubjectId)));
            builder.append(",").append("\n\t").append("actorId: ").append(new String(mBase64Encoder.decode(mActorId)));
        builder.append(",").append("\n\t").append("type: ").append(mType);
        builder.append(",").append("\n\t").append("entries: ").append("[").append("\n");
            Iterator<Entry> iterator = mEntries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                builder.append(entry.toString());
                // Commas go between entries only, none after the last.
                if (iterator.hasNext()) {
                    builder.append(",");
                }
            }
        builder.append("\n\t").append("]");
        builder.append("\n").append("}");
        return builder.toString();
    }

    public interface Base64Encoder {
        String encodeToString(byte[] bytes);
        byte[] decode(String string);
    }
}
