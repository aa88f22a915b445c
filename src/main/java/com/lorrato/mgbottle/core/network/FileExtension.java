/*
 * Pairs each upload file type with its extension (no dot) and its MIME type; for example M4A gives
 * "m4a" and "audio/mp4".
 */
package com.lorrato.mgbottle.core.network;

public enum FileExtension {
    JPEG("jpg", "image/jpeg"),
    AMR("amr", "audio/amr"),
    MP4("mp4", "video/mp4"),
    MP3("mp3", "audio/mpeg"),
    M4A("m4a", "audio/mp4"),
    WAV("wav", "audio/wav");

    private final String value;
    private final String mimeType;

    FileExtension(String value, String mimeType) {
        this.value = value;
        this.mimeType = mimeType;
    }

    /**
     * The file extension without a dot.
     */
    public String rawValue() {
        return value;
    }

    public String mimeType() {
        return mimeType;
    }
}
