/*
 * Wraps the next stage so that every read, write and query passes through unchanged while being
 * counted and timed. Each operation first bumps a cumulative meter and an interval counter under
 * the instance lock. It then records a start time, calls the same operation on the next stage, and
 * attaches a callback that stores the elapsed milliseconds in the matching histogram. Meters and
 * histograms live in the shared registry under fixed names. When the configured interval is
 * positive, a scheduled task logs interval throughput and the histograms' mean and 99th
 * percentile, resetting the interval counters each time.
 */
package info.quavilor.server.stages;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsStage implements Stage {
    private static final Logger LOG = LoggerFactory.getLogger(MetricsStage.class);
    private final MetricRegistry metrics;
    /**
     * Cumulative rates registered as req.read/write/query.throughput; unlike the interval counters
     * below, they are never reset here.
     */
    private final Meter readTP, writeTP, queryTP;
    /**
     * Latency histograms in whole milliseconds, built by the configuration's histogram factory
     * when a name is first registered.
     */
    private final Histogram readH, writeH, queryH;
    private final QuavilorConfiguration.MetricsConfig config;
    /**
     * Requests counted since the last log line; the count methods write them and printMetrics
     * reads and zeroes them, both holding the lock on this instance.
     */
    private int readTPInterval = 0, writeTPInterval = 0, queryTPInterval = 0;
    private final ScheduledExecutorService executor;

    private Stage next;

    public MetricsStage(Module module, Stage nextStage) {
        this.next = nextStage;
        this.executor = (ScheduledExecutorService) module.moduleInstance(ScheduledExecutorService.class);
        this.metrics = (MetricRegistry) module.moduleInstance(MetricRegistry.class);
        this.config = ((QuavilorConfiguration)module.moduleInstance(QuavilorConfiguration.class)).metrics();

        // MetricRegistry returns an already registered metric of the same name, so a second
        // instance would share these histograms and meters rather than create new ones.
        readH = metrics.histogram("req.read.latency", config::newHistogram);
        writeH = metrics.histogram("req.write.latency", config::newHistogram);
        queryH = metrics.histogram("req.query.latency", config::newHistogram);

        readTP = metrics.meter("req.read.throughput");
        writeTP = metrics.meter("req.write.throughput");
        queryTP = metrics.meter("req.query.throughput");

        // With an interval of zero or less no reporting task is scheduled, which also keeps
        // printMetrics from dividing by zero. The first run comes one full interval after
        // construction.
        if (config.interval() > 0) {
            executor.scheduleAtFixedRate(this::printMetrics, config.interval(),  config.interval(),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Synchronized so the increment cannot interleave with the read-and-reset in printMetrics,
     * which would otherwise let a request slip out of every interval.
     */
    private synchronized void countRead() {
        readTP.mark();
        readTPInterval++;
    }

    private synchronized void countQuery() {
        queryTP.mark();
        queryTPInterval++;
    }

    private synchronized void countWrite() {
        writeTP.mark();
        writeTPInterval++;
    }

    @Override
    public Stage getNext() {
        return next;
    }

    @Override
    public CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        countRead();
        long begin = System.nanoTime();
        CompletableFuture<OObject> future = getNext().load(req, res, objectRef, userInfo);
        // Elapsed nanoseconds are divided down to milliseconds with truncation, so 2.7 ms is
        // stored as 2. thenRun fires only on normal completion, so failed loads count toward
        // throughput but not latency. The callback's own future is discarded, and the caller
        // receives the next stage's future unchanged.
        future.thenRun(() -> readH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // Revalidation is counted and timed as a read, sharing the read meter and histogram with
        // load.
        countRead();
        long begin = System.nanoTime();
        CompletableFuture<VersionedRef> future =  getNext().revalidate(req, res, objectRef, userInfo);
        future.thenRun(() -> readH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        // Inserts, updates, deletes and partial updates all feed the same write meter and
        // histogram.
        countWrite();
        long begin = System.nanoTime();
        CompletableFuture<OObject> future = getNext().insert(req, res, objectRef, object, userInfo);
        future.thenRun(() -> writeH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        countWrite();
        long begin = System.nanoTime();
        CompletableFuture<OObject> future =  getNext().update(req, res, objectRef, object, userInfo);
        future.thenRun(() -> writeH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        countWrite();
        long begin = System.nanoTime();
        CompletableFuture<Void> future = getNext().delete(req, res, objectRef, userInfo);
        future.thenRun(() -> writeH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef,
                                                    Update updateOperation, UserInfo userInfo) {
        countWrite();
        long begin = System.nanoTime();
        CompletableFuture<OObject> future = getNext().partialUpdate(req, res, objectRef, updateOperation, userInfo);
        future.thenRun(() -> writeH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public Stream<? extends VersionedRef> query(Request req, Response res, Bucket bucket, String query, int start,
                                                int count, String sort, Optional<Boolean> eager,
                                                Optional<Boolean> hinted, UserInfo userInfo) throws RestException {
        countQuery();
        long begin = System.nanoTime();
        Stream<? extends VersionedRef> future =
                getNext().query(req, res, bucket, query, start, count, sort, eager, hinted, userInfo);
        // Query latency runs until the returned stream is closed, not until it is built, so
        // nothing is recorded if the caller never closes it. If the next stage throws, the query
        // is still counted but no timing hook is attached.
        future.onClose(() -> queryH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    @Override
    public CompletableFuture<Long> count(Bucket bucket, String query, UserInfo userInfo) {
        // Count requests share the query meter and histogram, but their latency ends when the
        // future completes normally.
        countQuery();
        long begin = System.nanoTime();
        CompletableFuture<Long> future = getNext().count(bucket, query, userInfo);
        future.thenRun(() -> queryH.update((System.nanoTime() - begin)/1_000_000));
        return future;
    }

    /**
     * Runs every config interval, in milliseconds. The per-second rate is the interval count
     * times 1000 divided by the interval in milliseconds, e.g. 1200 reads over 5000 ms log as 240.
     */
    private void printMetrics() {
        int reads, writes, queries;
        // Reset when taking the counts so each line covers a single interval.
        synchronized (this) {
            reads = readTPInterval;
            writes = writeTPInterval;
            queries = queryTPInterval;
            readTPInterval = 0;
            writeTPInterval = 0;
            queryTPInterval = 0;
        }

        LOG.info("Throughput (per second): reads={}, writes={}, queries={}",
                reads * 1000L / config.interval(),
                writes * 1000L / config.interval(),
                queries * 1000L / config.interval());

        // The histograms are not reset here, so the mean and percentile cover whatever samples
        // they hold rather than only this interval.
        Snapshot readSnap = readH.getSnapshot();
        Snapshot writeSnap = writeH.getSnapshot();
        Snapshot querySnap = queryH.getSnapshot();

        LOG.info("Latency (avg): reads={}, writes={}, queries={}",
                readSnap.getMean(),
                writeSnap.getMean(),
                querySnap.getMean());

        LOG.info("Latency (99%): reads={}, writes={}, queries={}",
                readSnap.get99thPercentile(),
                writeSnap.get99thPercentile(),
                querySnap.get99thPercentile());
    }
}
