/*
 * Writes primitive values and fixed-width or length-prefixed strings to a wrapped stream in a byte
 * order fixed at construction, while counting the bytes written. Every multi-byte writer fills the
 * shared eight-byte scratch buffer in the chosen order and passes a slice of it to the inner
 * stream in one call. Floats and doubles reuse the int and long paths through their raw bit
 * patterns. Because the scratch buffer is shared across calls, writes on one instance must not
 * overlap.
 */
package com.ixsavex.kos.commons.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public class ByteOrderOutputStream extends FilterOutputStream implements ByteOrderOutput {
    /**
     * Compared by identity with LITTLE_ENDIAN, so any other value, null included, produces
     * big-endian output.
     */
    private final ByteOrder endian;

    /**
     * Sized for the widest value, a long, and reused by every multi-byte write so no array is
     * allocated per call.
     */
    private final byte[] writeBuffer;

    /**
     * Running total of bytes written through this object; each write path adds to it exactly once.
     */
    private int count;

    public ByteOrderOutputStream(ByteOrder endian, OutputStream out) {
        super(out);
        this.endian = endian;
        this.writeBuffer = new byte[8];
    }

    public OutputStream getInnerStream() {
        return this.out;
    }

    /**
     * Swapping the target keeps both the count and the byte order, so size() keeps accumulating
     * across streams.
     */
    public void setInnerStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Overriding both this and the array form keeps array writes as one inner call instead of the
     * byte-at-a-time path inherited from FilterOutputStream.
     */
    public void write(int b) throws IOException {
        this.out.write(b);
        this.count++;
    }

    /**
     * The inherited write(byte[]) routes here, so the payload bytes of the length-prefixed string
     * methods are counted as well.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        this.out.write(b, off, len);
        this.count += len;
    }

    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        // true becomes the single byte 1, false becomes 0.
        this.out.write(v ? 1 : 0);
        this.count++;
    }

    @Override
    public void writeByte(int v) throws IOException {
        // Only the low eight bits of v reach the stream.
        this.out.write(v);
        this.count++;
    }

    @Override
    public void writeShort(int v) throws IOException {
        // For example, 0x1234 is written as 34 12 in little-endian and as 12 34 otherwise; bits
        // above the low 16 are dropped.
        if (this.endian == ByteOrder.LITTLE_ENDIAN) {
            this.writeBuffer[0] = (byte) (v >>> 0);
            this.writeBuffer[1] = (byte) (v >>> 8);
        } else {
            this.writeBuffer[0] = (byte) (v >>> 8);
            this.writeBuffer[1] = (byte) (v >>> 0);
        } 
        this.out.write(this.writeBuffer, 0, 2);
        this.count += 2;
    }

    @Override
    public void writeInt(int v) throws IOException {
        // For example, 0x01020304 is written as 04 03 02 01 in little-endian and as 01 02 03 04
        // otherwise.
        if (this.endian == ByteOrder.LITTLE_ENDIAN) {
            this.writeBuffer[0] = (byte) (v >>> 0);
            this.writeBuffer[1] = (byte) (v >>> 8);
            this.writeBuffer[2] = (byte) (v >>> 16);
            this.writeBuffer[3] = (byte) (v >>> 24);
        } else {
            this.writeBuffer[0] = (byte) (v >>> 24);
            this.writeBuffer[1] = (byte) (v >>> 16);
            this.writeBuffer[2] = (byte) (v >>> 8);
            this.writeBuffer[3] = (byte) (v >>> 0);
        } 
        this.out.write(this.writeBuffer, 0, 4);
        this.count += 4;
    }

    @Override
    public void writeInt24(int v) throws IOException {
        // Only the low three bytes are kept; 0x00ABCDEF is written as EF CD AB in little-endian
        // and as AB CD EF otherwise.
        if (this.endian == ByteOrder.LITTLE_ENDIAN) {
            this.writeBuffer[0] = (byte) (v >>> 0);
            this.writeBuffer[1] = (byte) (v >>> 8);
            this.writeBuffer[2] = (byte) (v >>> 16);
        } else {
            this.writeBuffer[0] = (byte) (v >>> 16);
            this.writeBuffer[1] = (byte) (v >>> 8);
            this.writeBuffer[2] = (byte) (v >>> 0);
        } 
        this.out.write(this.writeBuffer, 0, 3);
        this.count += 3;
    }

    @Override
    public void writeLong(long v) throws IOException {
        // Each byte is the eight bits found at that shift.
        if (this.endian == ByteOrder.LITTLE_ENDIAN) {
            this.writeBuffer[0] = (byte) (v >>> 0);
            this.writeBuffer[1] = (byte) (v >>> 8);
            this.writeBuffer[2] = (byte) (v >>> 16);
            this.writeBuffer[3] = (byte) (v >>> 24);
            this.writeBuffer[4] = (byte) (v >>> 32);
            this.writeBuffer[5] = (byte) (v >>> 40);
            this.writeBuffer[6] = (byte) (v >>> 48);
            this.writeBuffer[7] = (byte) (v >>> 56);
        } else {
            this.writeBuffer[0] = (byte) (v >>> 56);
            this.writeBuffer[1] = (byte) (v >>> 48);
            this.writeBuffer[2] = (byte) (v >>> 40);
            this.writeBuffer[3] = (byte) (v >>> 32);
            this.writeBuffer[4] = (byte) (v >>> 24);
            this.writeBuffer[5] = (byte) (v >>> 16);
            this.writeBuffer[6] = (byte) (v >>> 8);
            this.writeBuffer[7] = (byte) (v >>> 0);
        } 
        this.out.write(this.writeBuffer, 0, 8);
        this.count += 8;
    }

    @Override
    public void writeFloat(float v) throws IOException {
        // The raw IEEE 754 bits go through writeInt, so the same byte order applies; 1.0f becomes
        // 0x3F800000 and is written as 00 00 80 3F in little-endian.
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        // The long bit pattern goes through writeLong, so all eight bytes follow the configured
        // order.
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeCString(String text, int maxLen) throws IOException {
        // A null string is written as an empty one.
        if (text == null)
            text = ""; 
        int len = text.length();
        // One slot must stay free for a zero terminator, and exactly maxLen bytes are always
        // written; with maxLen 4, "abc" gives a b c 0, "ab" gives a b 0 0, and "abcd" throws.
        if (len + 1 > maxLen)
            throw new RuntimeException("String + terminator exceeds maxLen"); 
        for (int i = 0; i < maxLen; i++) {
            if (i < len) {
                // Each char is cut to its low byte and no charset encoding is applied.
                writeByte(text.charAt(i));
            } else {
                writeByte(0);
            } 
        } 
    }

    @Override
    public void writeCString(String text, int maxLen, byte pad) throws IOException {
        if (text == null)
            text = ""; 
        int len = text.length();
        // No terminator is required here, so a string of exactly maxLen chars fills the field with
        // no pad byte.
        if (len > maxLen)
            throw new RuntimeException("String exceeds maxLen"); 
        for (int i = 0; i < maxLen; i++) {
            if (i < len) {
                writeByte(text.charAt(i));
            } else {
                writeByte(pad);
            } 
        } 
    }

    @Override
    public void writeCString(String text) throws IOException {
        if (text == null)
            text = ""; 
        for (int i = 0; i < text.length(); i++) {
            writeByte(text.charAt(i));
        } 
        // The terminator is appended after the chars, so the output is always length + 1 bytes.
        writeByte(0);
    }

    @Override
    public void writeStringWithLen(String text) throws IOException {
        if (text == null)
            text = ""; 
        // getBytes uses the platform default charset, so the prefix counts encoded bytes, not
        // chars.
        byte[] bytes = text.getBytes();
        // A two-byte prefix written in the configured byte order.
        writeShort(bytes.length);
        write(bytes);
    }

    @Override
    public void writeShortStringWithLen(String text) throws IOException {
        if (text == null)
            text = ""; 
        byte[] bytes = text.getBytes();
        // The prefix is a single byte, so the payload is limited to 255 bytes.
        if (bytes.length > 255)
            throw new IOException("String is too long to write"); 
        write(bytes.length);
        write(bytes);
    }

    @Override
    public void writeShortStringWithLen(String text, int maxChars) throws IOException {
        if (text == null)
            text = ""; 
        // Truncation counts chars before encoding, so multi-byte characters can still push the
        // result past 255 bytes and throw.
        if (text.length() > maxChars)
            text = text.substring(0, maxChars); 
        byte[] bytes = text.getBytes();
        if (bytes.length > 255)
            throw new IOException("String is too long to write"); 
        write(bytes.length);
        write(bytes);
    }

    @Override
    public void write(byte[] b, int len) throws IOException {
        // Pads b with zeros up to len total bytes; a 3-byte array with len 5 writes the array and
        // then 2 zeros, and a len shorter than the array throws before anything is written.
        int remaining = len - b.length;
        if (remaining < 0)
            throw new RuntimeException("Byte array is longer than pad length"); 
        write(b);
        for (int i = 0; i < remaining; i++)
            this.out.write(0); 
        this.count += remaining;
    }

    public int size() {
        return this.count;
    }
}
