/*
 * Bridges ByteBuffers to java.io streams and channels. Most helpers work on the bytes between
 * position and limit and then advance position to record what was consumed or filled. The helpers
 * that read the backing array directly reject buffers without one, except readFrom, which assumes
 * one. writeTo falls back to a channel for direct buffers.
 */
package info.quavilor.util;

import info.quavilor.files.ByteBufferInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;

public class ByteBufferUtil {

    public static InputStream asInputStream(ByteBuffer byteBuffer) {

        if (!byteBuffer.hasArray()) {
            throw new IllegalArgumentException("The byte buffer is not a heap byte buffer.");
        }
        final InputStream in = new ByteArrayInputStream(
                byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining()
        );

        // Position jumps to limit straight away, so the buffer counts as fully consumed even
        // though the returned stream shares its array and is read later.
        byteBuffer.position(byteBuffer.limit());

        return in;

    }

    public static InputStream asInputStream(List<ByteBuffer> byteBuffers) {

        return new ByteBufferInputStream(byteBuffers);

    }

    public static ReadableByteChannel asChannel(ByteBuffer byteBuffer) {

        if (!byteBuffer.hasArray()) {
            throw new IllegalArgumentException("The byte buffer is not a heap byte buffer.");
        }
        // The channel reads from the given buffer itself and advances its position. isOpen turns
        // false once the buffer is drained, and close does nothing.
        return new ReadableByteChannel() {
            @Override
            public int read(ByteBuffer dst) throws IOException {

                if (!byteBuffer.hasRemaining()) {
                    return -1;
                }
                // Copies only what both buffers can hold: 10 bytes remaining into a dst with 4
                // free gives 4.
                int n = Math.min(byteBuffer.remaining(), dst.remaining());
                for (int i = 0; i < n; i++) {
                    dst.put(byteBuffer.get());
                }
                return n;

            }

            @Override
            public boolean isOpen() {

                return byteBuffer.hasRemaining();

            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    public static int readFrom(ByteBuffer byteBuffer, InputStream in) throws IOException {

        // Reads straight into the backing array at the current position, so the buffer needs an
        // accessible array. A count of -1 at end of stream, or 0, leaves position unchanged.
        int count = in.read(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());

        if (count > 0) {
            byteBuffer.position(byteBuffer.position() + count);
        }
        return count;

    }

    public static int writeTo(ByteBuffer byteBuffer, OutputStream out) throws IOException {

        if (byteBuffer.isDirect()) {

            // A direct buffer has no accessible array, so a channel wrapper writes it and advances
            // its position.
            return Channels.newChannel(out).write(byteBuffer);

        } else
        {
            final int len = byteBuffer.remaining();
            out.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), len);
            byteBuffer.position(byteBuffer.position() + len);
            return len;
        }

    }

}
