/*
 * Multiplexes requests to a node.js process over one socket channel, matching replies to callers
 * by a 16-bit request id. send and ping register a future under a fresh id and then write framed
 * messages. run blocks reading frames until the channel ends, assembles responses from header and
 * data frames, and completes the futures on the thread pool. The pending maps are shared between
 * calling threads and the reader thread, and once reading stops every future still pending is
 * completed.
 */
package info.quavilor.server.services.node;

import info.quavilor.rest.error.ServiceUnavailable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeConnection implements Runnable {

    /**
     * Wire codes are the ordinals, PING 0 through LOG 6, so reordering or inserting constants
     * changes the protocol.
     */
    enum MessageType {
        PING,
        PONG,
        HEADER,
        HEADER_FINAL,
        DATA,
        DATA_FINAL,
        LOG;

        /**
         * Final means no further frame follows for that request id: true for HEADER_FINAL,
         * DATA_FINAL and the single-frame PING, PONG and LOG.
         */
        public boolean isFinal() {
            return this != HEADER && this != DATA;
        }

    }

    private static final Logger LOG = LoggerFactory.getLogger(NodeConnection.class);
    /**
     * Request ids run from 1 up to this value so they fit the unsigned 16-bit id field of a frame.
     */
    private static int MAX_ID = 0xFFFF;

    /**
     * Filled by calling threads in send and ping and emptied by the reader thread, hence
     * concurrent maps.
     */
    private ConcurrentMap<Integer, CompletableFuture<NodeResponse<?>>> pendingRequests = new ConcurrentHashMap<>();
    private ConcurrentMap<Integer, CompletableFuture<Boolean>> pendingPings = new ConcurrentHashMap<>();
    /**
     * Responses whose header has arrived but whose data is still due; touched only inside run, so
     * a plain HashMap.
     */
    private Map<Integer, NodeResponse> pendingResponses = new HashMap<>();
    private AtomicInteger ids = new AtomicInteger();
    private final SocketChannel nodeChannel;
    private QueuedThreadPool threadPool;

    public NodeConnection(SocketChannel nodeChannel, QueuedThreadPool threadPool) {
        this.nodeChannel = nodeChannel;
        this.threadPool = threadPool;
    }

    public CompletableFuture<NodeResponse<?>> send(NodeRequest request) {
        // The future is registered before any byte is written, so a reply that comes back quickly
        // still finds it.
        int id = getReqId();
        CompletableFuture<NodeResponse<?>> future = new CompletableFuture<>();
        pendingRequests.put(id, future);
        try {
            ByteBufferWriter headWriter = new ByteBufferWriter();
            request.writeTo(headWriter);
            // close flips the writer's buffer, making the header JSON readable as the frame
            // payload.
            headWriter.close();

            // A request with a body is sent as a HEADER frame followed by one DATA_FINAL frame;
            // without a body a single HEADER_FINAL frame ends it.
            MessageType messageType = request.hasContent() ? MessageType.HEADER : MessageType.HEADER_FINAL;
            new Message(id, messageType, headWriter.getBuffer()).writeTo(nodeChannel);
            if(request.hasContent()) {
                new Message(id, MessageType.DATA_FINAL, request.getContent() ).writeTo(nodeChannel);
            }
        } catch (IOException e) {
            // On a write failure the id is unregistered and the caller's future fails with
            // ServiceUnavailable rather than never completing.
            pendingRequests.remove(id);
            LOG.debug("Sending node.js request failed.", e);
            future.completeExceptionally(new ServiceUnavailable("Node communication failed."));
        }

        return future;
    }

    public CompletableFuture<Boolean> ping() {
        int id = getReqId();
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        pendingPings.put(id, future);
        try {
            // A ping has no payload; null becomes the empty buffer, so the frame is a bare header.
            new Message(id, MessageType.PING,null).writeTo(nodeChannel);
        } catch (IOException e) {
            pendingPings.remove(id);
            LOG.debug("Sending node.js ping failed.", e);
            // A failed ping is reported as false rather than as an exception.
            future.complete(false);
        }

        return future;
    }

    private int getReqId() {
        // Example: at 65535 the next increment gives 65536, which resets the counter to 0 and
        // retries to hand out 1; if another thread reset it first, the CAS fails and the loop
        // simply increments again.
        int id = ids.incrementAndGet();
        while(id > MAX_ID) {
            ids.compareAndSet(id,0);
            id = ids.incrementAndGet();
        }
        return id;
    }

    public void close() {
        try {
            nodeChannel.close();
        } catch (IOException e) {
            LOG.debug("Closing node connection failed.",e);
        }
    }

    @Override
    public void run() {
        // try-with-resources closes the channel however the loop ends.
        try (SocketChannel channel = nodeChannel) {
            while (true) {
                Message message = Message.readFrom(channel);
                NodeResponse response = null;
                switch (message.getType()) {
                    case PONG:
                        // A PONG completes its ping with true directly on this reader thread.
                        pendingPings.remove(message.getReqId()).complete(true);
                        break;
                    case HEADER:
                    case HEADER_FINAL:
                        ByteBufferReader reader = new ByteBufferReader(message.getData(), StandardCharsets.UTF_8);
                        // Header frames carry the response head as UTF-8 JSON; a non-final header
                        // is parked until its data frames arrive.
                        response = NodeResponse.readFrom(reader);
                        if (!message.getType().isFinal()) {
                            pendingResponses.put(message.getReqId(), response);
                        }
                        break;
                    case DATA:
                        // A DATA frame adds a chunk to the parked response and leaves it waiting.
                        response = pendingResponses.get(message.getReqId());
                        response.content(message.getData());
                        break;
                    case DATA_FINAL:
                        response = pendingResponses.remove(message.getReqId());
                        if(response == null) {
                            // Final data for an id with no parked header breaks the stream, so the
                            // connection is given up.
                            throw new IOException("Protocol error receiving data for unknown request " + message.getReqId());
                        }
                        response.content(message.getData());
                        break;
                }

                // Only a final frame that produced a response completes a request, so PING and LOG
                // frames are skipped. Completion runs on the pool so caller callbacks cannot stall
                // this read loop.
                if(response != null && message.getType().isFinal()) {
                    CompletableFuture<NodeResponse<?>> future = pendingRequests.remove(message.getReqId());
                    NodeResponse<?> finalResponse = response;
                    threadPool.execute(() -> future.complete(finalResponse));
                }
            }

        } catch (ClosedChannelException e) {
            // connection closed
        } catch (Exception e) {
            LOG.warn("Receiving node.js response failed.", e);
        } finally {
            // Once reading stops no reply can arrive, so every outstanding request fails with
            // ServiceUnavailable and every ping yields false, each completed on the pool.
            Iterator<CompletableFuture<NodeResponse<?>>> iterator = pendingRequests.values().iterator();
            while (iterator.hasNext()) {
                CompletableFuture<NodeResponse<?>> future = iterator.next();
                iterator.remove();
                threadPool.execute(() -> future.completeExceptionally(new ServiceUnavailable("Node communication failed.")));
            }
            Iterator<CompletableFuture<Boolean>> pingIterator = pendingPings.values().iterator();
            while (pingIterator.hasNext()) {
                CompletableFuture<Boolean> pingFuture = pingIterator.next();
                pingIterator.remove();
                threadPool.execute(() -> pingFuture.complete(false));
            }
        }
    }

    /**
     * Frame on the wire: three length bytes, one type byte and two request-id bytes, all
     * big-endian, then the payload.
     */
    private static class Message {
        private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

        private final int reqId;
        private final MessageType messageType;
        private final ByteBuffer data;

        public static Message readFrom(SocketChannel channel) throws IOException {
            ByteBuffer head = ByteBuffer.allocate(7);
            // A 4-byte int needs a leading zero byte, and the six received header bytes follow it;
            // e.g. received bytes 00 01 2C give a length of 300.
            head.put((byte) 0);
            while (head.hasRemaining()) {
                // Reads loop until the buffer is full because a channel read may return fewer
                // bytes; end of stream becomes ClosedChannelException, the quiet shutdown path in
                // run.
                if (channel.read(head) == -1) {
                    throw new ClosedChannelException();
                }
            }

            head.flip();
            int length = head.getInt();
            // A type byte beyond the last ordinal throws ArrayIndexOutOfBoundsException, which run
            // logs as a failure.
            MessageType type = MessageType.values()[Byte.toUnsignedInt(head.get())];
            int reqId = Short.toUnsignedInt(head.getShort());

            ByteBuffer data;
            // Empty payloads share one zero-length buffer instead of allocating a new one.
            if(length > 0) {
                data = ByteBuffer.allocateDirect(length);

                while (data.hasRemaining()) {
                    if (channel.read(data) == -1) {
                        throw new ClosedChannelException();
                    }
                }
                data.flip();
            } else {
                data = EMPTY;
            }


            return new Message(reqId, type,data);
        }

        public Message(int reqId, MessageType messageType, ByteBuffer data) {
            this.reqId = reqId;
            this.messageType = messageType;
            // Null data is treated as an empty payload.
            this.data = data == null ? EMPTY : data;
        }

        public int getReqId() {
            return reqId;
        }

        public MessageType getType() {
            return messageType;
        }

        public ByteBuffer getData() {
            return data;
        }

        public void writeTo(SocketChannel channel) throws IOException {
            ByteBuffer head = ByteBuffer.allocate(7);
            // Only the low 24 bits of the payload size reach the wire, since the first of the
            // seven header bytes is skipped below.
            head.putInt(data.remaining());
            head.put((byte) messageType.ordinal());
            head.putShort((short) reqId);
            head.flip();
            // Skipping the top byte of the length leaves the six-byte header that readFrom
            // expects.
            head.get();
            // A gathering write sends header and payload in one call.
            channel.write(new ByteBuffer[]{head, data});
        }
    }
}
