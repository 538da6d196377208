package info.quavilor.files;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * Upload target of a file. Closing the channel completes the upload; abort discards everything
 * written so far instead.
 */
public interface AbortableWritableByteChannel extends WritableByteChannel {

    /**
     * Writes the remaining bytes of all buffers in order and returns the number of bytes written.
     */
    int write(List<ByteBuffer> buffers) throws IOException;

    /**
     * Discards the upload and closes the channel.
     */
    void abort() throws IOException;

    /**
     * True when closing discarded the upload because the store kept its current, equal content.
     */
    boolean isAborted();
}
