package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB, which can't be installed here: runs the in-memory wire-protocol server
 * of the served package de.bwaldvogel:mongo-java-server until the process ends.
 * Arguments: [host] [port], default 127.0.0.1 27017.
 */
public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
        Thread.currentThread().join();
    }
}
