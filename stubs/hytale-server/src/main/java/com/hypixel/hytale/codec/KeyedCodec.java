// Stand-in for the Hytale server: a codec bound to the key under which an event payload carries the value.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    /** A key that a payload lacks is left alone whether or not it is required, as the client sends only what a binding holds. */
    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }
}
