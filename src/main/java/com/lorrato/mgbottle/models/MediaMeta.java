package com.lorrato.mgbottle.models;

/**
 * Size of an image or video in pixels, and length of an audio or video in seconds.
 */
public class MediaMeta {
    public float width;
    public float height;
    public double duration;
}
