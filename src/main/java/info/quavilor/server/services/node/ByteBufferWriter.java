/*
 * Writer that encodes chars into a direct ByteBuffer which grows through three fixed capacities,
 * building one message's bytes in memory. write encodes incrementally and may replace the buffer,
 * while close finishes the encoder and flips the buffer. getBuffer is ready to read only after
 * close.
 */
package info.quavilor.server.services.node;

import java.io.IOException;
import java.io.Writer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

public class ByteBufferWriter extends Writer {
    private static final CharBuffer EMPTY_BUFFER = CharBuffer.allocate(0);
    /**
     * Capacity tiers of 8 KiB, 128 KiB and 16 MiB; output that outgrows the last tier throws
     * BufferOverflowException.
     */
    private static final int[] BUFFER_SIZES = new int[] {8*1024, 128*1024, 16*1024*1024};

    private ByteBuffer buffer;
    private final CharsetEncoder charsetEncoder;
    /**
     * Index into BUFFER_SIZES giving the current buffer's capacity tier.
     */
    private int index = 0;
    private boolean closed = false;

    public ByteBufferWriter() {
        this(StandardCharsets.UTF_8);
    }

    public ByteBufferWriter(Charset charset) {
        charsetEncoder = charset.newEncoder();
        buffer = ByteBuffer.allocateDirect(BUFFER_SIZES[index]);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Writer is closed.");
        }
        ByteBuffer buf = buffer;

        CharBuffer charBuffer = CharBuffer.wrap(cbuf, off, len);
        boolean grow = false;

        while (true) {
            // On an overflow or a full buffer, the bytes written so far are flipped and copied in
            // order into a buffer of the next tier.
            if (grow || !buf.hasRemaining()) {
                buf.flip();
                index++;
                if (index >= BUFFER_SIZES.length) {
                    throw new BufferOverflowException();
                }
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(BUFFER_SIZES[index]);
                newBuffer.put(buf);
                buf = newBuffer;
                buffer = newBuffer;
            }
            // endOfInput is false because more write calls may follow; only close signals the end.
            CoderResult result = charsetEncoder.encode(charBuffer, buf, false);
            // Overflow means the bytes did not fit, so the loop grows the buffer and retries with
            // the chars not yet consumed; underflow means all input was taken.
            if (result.isOverflow()) {
                grow = true;
                continue;
            } else if (!result.isUnderflow()) {
                result.throwException();
            }
            break;
        }
    }

    @Override
    public void flush() throws IOException {
        if (closed) {
            throw new IOException("Writer is closed.");
        }
        // The encoder's pending state is flushed by close, once end of input is signalled.
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            // Empty input with endOfInput true, followed by flush, lets the encoder emit any final
            // bytes; the flip then sets the limit to the bytes written so the buffer reads from
            // position zero.
            charsetEncoder.encode(EMPTY_BUFFER, buffer, true);
            charsetEncoder.flush(buffer);
            buffer.flip();
            closed = true;
        }
    }
}
