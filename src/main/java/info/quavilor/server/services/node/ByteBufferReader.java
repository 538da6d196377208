/*
 * Reader that decodes chars straight out of a ByteBuffer, consuming it from its position to its
 * limit. Closing drops the buffer reference, so any later read throws IOException.
 */
package info.quavilor.server.services.node;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class ByteBufferReader extends Reader {

    private ByteBuffer buffer;

    private final CharsetDecoder charsetDecoder;

    public ByteBufferReader(ByteBuffer buf, Charset charset) {
        buffer = buf;
        charsetDecoder = charset.newDecoder();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        ByteBuffer buf = buffer;
        if (buf == null) {
            throw new IOException("Reader is closed.");
        }

        if (!buf.hasRemaining()) {
            return -1;
        }

        CharBuffer charBuffer = CharBuffer.wrap(cbuf, off, len);

        // End of input is declared on every call because the whole byte source is already in
        // memory; malformed or unmappable bytes are thrown through throwException.
        CoderResult result = charsetDecoder.decode(buf, charBuffer, true);
        if (result.isError()) {
            result.throwException();
        }
        // After flip the remaining count runs from zero to the end of the decoded chars, so
        // subtracting off yields the number decoded; with off 4 and 10 chars decoded, remaining is
        // 14 and 14 - 4 = 10 is returned.
        charBuffer.flip();
        return charBuffer.remaining() - off;
    }

    @Override
    public void close() throws IOException {
        buffer = null;
    }
}
