package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for MongoDB, which can't be installed here: the in-memory wire-protocol server of the
 * served package de.bwaldvogel:mongo-java-server, behind a small relay on the given address.
 * That server rejects OP_MSG requests with the moreToCome flag, which the driver sends for
 * unacknowledged writes (the server's log collections); the relay clears the flag and drops the
 * reply to such requests, as MongoDB sends none. Its collections also break when an index is built
 * while a document is added (the server builds indexes in the background), so the stand-in handles
 * one command at a time, and it drops all indexes of a collection itself (see dropAllIndexes).
 * Arguments: [host] [port], default 127.0.0.1 27017.
 */
public class MongoStandIn {
    private static final int OP_MSG = 2013;
    private static final int MORE_TO_COME = 2;

    public static void main(String[] args) throws IOException, InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        start(host, port);
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in in this process; port 0 picks a free port. Answers the bound address.
     */
    public static InetSocketAddress start(String host, int port) throws IOException {
        MongoServer mongo = new MongoServer(new MemoryBackend() {
            @Override
            public synchronized Document handleMessage(MongoMessage message) {
                Document command = message.getDocument();
                if (command.containsKey("dropIndexes") && "*".equals(command.get("index"))) {
                    return dropAllIndexes(message, command);
                }
                return super.handleMessage(message);
            }

            /**
             * The server's "*" visits the indexes of all collections and fails on those of others;
             * here the collection's own indexes but _id_ are dropped one by one by name.
             */
            @SuppressWarnings("unchecked")
            private Document dropAllIndexes(MongoMessage message, Document command) {
                Object collection = command.remove("dropIndexes");
                command.remove("index");
                Document options = new Document(command);
                command.clear();
                command.appendAll(new Document("listIndexes", collection).appendAll(options));
                Document listed = super.handleMessage(message);
                if (!(listed.get("cursor") instanceof Document)) {
                    return listed;
                }
                List<Document> indexes = (List<Document>) ((Document) listed.get("cursor")).get("firstBatch");
                for (Document index : indexes) {
                    if (!"_id_".equals(index.get("name"))) {
                        command.clear();
                        command.appendAll(new Document("dropIndexes", collection).append("index", index.get("name")).appendAll(options));
                        super.handleMessage(message);
                    }
                }
                return new Document("nIndexesWas", indexes.size()).append("ok", 1.0);
            }
        });
        InetSocketAddress backend = mongo.bind();
        ServerSocket relay = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = relay.accept();
                    Socket server = new Socket(backend.getAddress(), backend.getPort());
                    Set<Integer> unanswered = ConcurrentHashMap.newKeySet();
                    pump(client, server, unanswered, true);
                    pump(server, client, unanswered, false);
                }
            } catch (IOException e) {
                mongo.shutdownNow();
            }
        }, "mongo-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return new InetSocketAddress(relay.getInetAddress(), relay.getLocalPort());
    }

    /**
     * Copies whole messages from one socket to the other. Requests: a moreToCome flag is cleared
     * and the request id kept; replies to a kept id are dropped.
     */
    private static void pump(Socket from, Socket to, Set<Integer> unanswered, boolean requests) {
        Thread thread = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(from.getInputStream());
                 OutputStream out = to.getOutputStream()) {
                while (true) {
                    byte[] header = new byte[16];
                    in.readFully(header);
                    byte[] message = new byte[intAt(header, 0)];
                    System.arraycopy(header, 0, message, 0, 16);
                    in.readFully(message, 16, message.length - 16);
                    if (requests) {
                        if (intAt(message, 12) == OP_MSG && (intAt(message, 16) & MORE_TO_COME) != 0) {
                            message[16] &= ~MORE_TO_COME;
                            unanswered.add(intAt(message, 4));
                        }
                    } else if (unanswered.remove(intAt(message, 8))) {
                        continue;
                    }
                    out.write(message);
                    out.flush();
                }
            } catch (IOException e) {
                close(from);
                close(to);
            }
        }, "mongo-stand-in-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private static int intAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
