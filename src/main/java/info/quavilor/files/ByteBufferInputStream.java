package info.quavilor.files;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the remaining bytes of the given buffers one after the other. Reading drains the buffers:
 * their positions advance as bytes are read.
 */
public class ByteBufferInputStream extends InputStream {
    private final List<ByteBuffer> buffers;
    private int index;

    public ByteBufferInputStream(List<ByteBuffer> buffers) {
        this.buffers = buffers;
    }

    /**
     * The next buffer with bytes left, or null at the end.
     */
    private ByteBuffer current() {
        while (index < buffers.size()) {
            ByteBuffer buffer = buffers.get(index);
            if (buffer.hasRemaining()) {
                return buffer;
            }
            index++;
        }
        return null;
    }

    @Override
    public int read() {
        ByteBuffer buffer = current();
        return buffer == null ? -1 : buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int read = 0;
        ByteBuffer buffer;
        while (read < len && (buffer = current()) != null) {
            int n = Math.min(len - read, buffer.remaining());
            buffer.get(bytes, off + read, n);
            read += n;
        }
        return read == 0 ? -1 : read;
    }

    @Override
    public int available() {
        long available = 0;
        for (int i = index; i < buffers.size(); i++) {
            available += buffers.get(i).remaining();
        }
        return (int) Math.min(available, Integer.MAX_VALUE);
    }
}
