/*
 * Encode XORs a string's bytes with a repeating key and Base64-encodes them; decode undoes both
 * steps when given the same key.
 */
package com.nordenex.rubblemaker;

import android.util.Base64;

public class StringXORer {
    public String encode(String s, String key) {
        return base64Encode(xorWithKey(s.getBytes(), key.getBytes()));
    }

    public String decode(String s, String key) {
        return new String(xorWithKey(base64Decode(s), key.getBytes()));
    }

    private String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, 0);
    }

    private byte[] base64Decode(String s) {
        return Base64.decode(s, 0);
    }

    private byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // Key bytes repeat: with a 3-byte key, i = 4 uses key[4 % 3] = key[1].
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }
}
