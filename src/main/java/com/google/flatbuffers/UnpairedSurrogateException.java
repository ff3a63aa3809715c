/*
 * Signals an unpaired UTF-16 surrogate, giving its index and the length of the text it was found
 * in.
 */
package com.google.flatbuffers;


public final class UnpairedSurrogateException extends IllegalArgumentException {

    public UnpairedSurrogateException(int index, int length) {
        super("Unpaired surrogate at index " + index + " of " + length);
    }

}
