package com.ixsavex.kos.commons.util;

import java.io.IOException;

/**
 * The interface for handling endianess
 */
public interface ByteOrderOutput {

    /**
     * Write.
     *
     * @param b the b
     * @throws IOException the io exception
     */
    public void write(int b) throws IOException;

    /**
     * Write.
     *
     * @param b the b
     * @throws IOException the io exception
     */
    public void write(byte b[]) throws IOException;

    /**
     * Write.
     *
     * @param b   the b
     * @param off the off
     * @param len the len
     * @throws IOException the io exception
     */
    public void write(byte b[], int off, int len) throws IOException;


    /**
     * Write boolean.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeBoolean(boolean v) throws IOException;


    /**
     * Write byte.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeByte(int v) throws IOException;


    /**
     * Write short.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeShort(int v) throws IOException;


    /**
     * Write int.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeInt(int v) throws IOException;

    /**
     * Write int 24.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeInt24(int v) throws IOException;

    /**
     * Write long.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeLong(long v) throws IOException;

    /**
     * Write float.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeFloat(float v) throws IOException;

    /**
     * Write double.
     *
     * @param v the v
     * @throws IOException the io exception
     */
    public void writeDouble(double v) throws IOException;


    /**
     * Write c string.
     *
     * @param s the s
     * @param n the n
     * @throws IOException the io exception
     */
    public void writeCString(String s, int n) throws IOException;

    /**
     * Write c string.
     *
     * @param s   the s
     * @param n   the n
     * @param pad the pad
     * @throws IOException the io exception
     */
    public void writeCString(String s, int n, byte pad) throws IOException;


    /**
     * Write c string.
     *
     * @param s the s
     * @throws IOException the io exception
     */
    public void writeCString(String s) throws IOException;

    /**
     * Write a string with a size (using int) prefix
     *
     * @param str the string
     * @throws IOException the io exception
     */
    public void writeStringWithLen(final String str) throws IOException;


    /**
     * Write a string with a size (using short) prefix
     *
     * @param str the string
     * @throws IOException the io exception
     */
    public void writeShortStringWithLen(String str) throws IOException;

    /**
     * Write short string with len.
     *
     * @param s   the s
     * @param off the off
     * @throws IOException the io exception
     */
    public void writeShortStringWithLen(String s, int off) throws IOException;

    /**
     * Write.
     *
     * @param buf the buf
     * @param off the off
     * @throws IOException the io exception
     */
    public void write(byte buf[], int off) throws IOException;
}
