// Stand-in for the Hytale server: a codec turns the text that a UI event carries into a field's value.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = text -> text;

    T decode(String text);
}
