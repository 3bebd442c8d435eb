/*
 * Converts Serializable objects to and from plain strings: Java serialization produces bytes, and
 * each byte is written as two letters. serialize and deserialize are the matching pair, and
 * encodeBytes and decodeBytes are the byte-to-text step they share.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AppItemSerializer {
    public static String serialize(Serializable obj) throws IOException {
        // null becomes the empty string, which deserialize turns back into null.
        if (obj == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bytesOut);
            objStream.writeObject(obj);
            objStream.close();
            return encodeBytes(bytesOut.toByteArray());
        } catch (Exception e) {
            // Any failure, including a NotSerializableException, is rethrown as IOException
            // carrying only the original message.
            throw new IOException("Serialization error: " + e.getMessage());
        }
    }

    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each nibble maps to a letter 'a'..'p': byte 0x3C gives 'd' then 'm'. The & 0xF after
            // the shift drops sign extension, so byte -1 gives 'p', 'p'.
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            // Reverses encodeBytes: 'p','p' gives 15 << 4 = 240, cast to -16, plus 15 = -1. The
            // string must have even length; an odd one makes charAt(i + 1) throw, which
            // deserialize reports as IOException.
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }

    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(
                    decodeBytes(str));
            ObjectInputStream objStream = new ObjectInputStream(bytesIn);
            return objStream.readObject();
        } catch (Exception e) {
            throw new IOException("Deserialization error: " + e.getMessage());
        }
    }
}
