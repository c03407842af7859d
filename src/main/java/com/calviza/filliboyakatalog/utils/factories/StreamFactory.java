/*
 * Opens buffered file streams, zip readers and MD5 digests, returning a new object on each call.
 * The monitored variants wrap a buffered file stream in MonitoredInputStream. That class forwards
 * every read to the wrapped stream and keeps a running count of the bytes delivered, so a caller
 * can poll getBytesRead while reading to track progress.
 */
package com.calviza.filliboyakatalog.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    ;

    public InputStream createFileInputStream(File f)
            throws FileNotFoundException {
        // Without a size argument BufferedInputStream uses its default buffer;
        // FileNotFoundException comes from FileInputStream when the file cannot be opened.
        return new BufferedInputStream(new FileInputStream(f));
    }

    public InputStream createFileInputStream(File f, int bufferSize)
            throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(f), bufferSize);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File f)
            throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(f));
    }

    public MonitoredInputStream createMonitoredFileInputStream(File f,
                                                               int bufferSize) throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(f, bufferSize));
    }

    public OutputStream createFileOutputStream(File f, boolean append)
            throws FileNotFoundException {
        // append true writes after the existing content, false truncates the file; bytes stay in
        // the buffer until the caller flushes or closes.
        return new BufferedOutputStream(new FileOutputStream(f, append));
    }

    public OutputStream createFileOutputStream(File f, boolean append,
                                               int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(f, append),
                bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream strm) {
        return new ZipInputStream(strm);
    }

    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException when no provider offers MD5; each call
        // returns a digest with fresh state.
        return MessageDigest.getInstance("MD5");
    }

    public static class MonitoredInputStream extends InputStream {
        private final InputStream _stream;
        /**
         * An int, so the count wraps negative past Integer.MAX_VALUE bytes.
         */
        private int _bytesRead = 0;

        public MonitoredInputStream(InputStream stream) throws FileNotFoundException {
            _stream = stream;
        }

        @Override
        public int read() throws IOException {
            int ret = _stream.read();
            // -1 marks end of stream and is not counted; any other value is one byte.
            if (ret != -1) {
                ++_bytesRead;
            }

            return ret;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int bytesRead = _stream.read(buffer);
            // -1 adds nothing and a 0-byte read adds 0. Example: reads of 512, 300 and then -1
            // leave the count at 812.
            if (bytesRead != -1) {
                _bytesRead += bytesRead;
            }

            return bytesRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int bytesRead = _stream.read(buffer, offset, length);
            if (bytesRead != -1) {
                _bytesRead += bytesRead;
            }

            return bytesRead;
        }

        public int getBytesRead() {
            return _bytesRead;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapped buffered stream also closes its file.
            _stream.close();
            super.close();
        }
    }
}
