package info.quavilor.files;

import java.nio.channels.ReadableByteChannel;

/**
 * A stored file opened for reading: its metadata and the channel of its content. The reader must
 * close the channel.
 */
public class QuavilorFile extends QuavilorFileMetadata {
    private final ReadableByteChannel readableStream;

    public QuavilorFile(QuavilorFileMetadata metadata, ReadableByteChannel readableStream) {
        super(metadata);
        this.readableStream = readableStream;
    }

    public ReadableByteChannel getReadableStream() {
        return readableStream;
    }
}
