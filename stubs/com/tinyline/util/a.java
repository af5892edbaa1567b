/*
 * Stand-in for com.tinyline.util.a, the gzip-inflating InputStream that the app wraps around a
 * gzipped HTTP response (new a(stream, length)). It hands the inflating on to java.util.zip.
 */
package com.tinyline.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class a extends FilterInputStream {

    public a(InputStream in, int length) throws IOException {
        super(new GZIPInputStream(in, Math.max(length, 512)));
    }
}
