package info.quavilor.server.services;

import broadcast.Coordinator;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.SchemaBuilder;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.DefaultSchema;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.error.Conflict;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.listeners.SchemaUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies schema updates cluster-wide. An update runs under the schema mutex: it is recorded in the
 * state service, validated by building the new schema, applied to the storage backends, and the
 * new specifications are swapped in, which every node receives and loads into its local schema. An
 * update left recorded by a node that died half way is applied again by the next node that gets
 * the mutex.
 */
public class SchemaService {
    private static final Logger LOG = LoggerFactory.getLogger(SchemaService.class);

    private final StateService stateService;
    private final DefaultSchema schema;
    private final SchemaMutator mutator;
    private final CachingService cachingService;
    private final Set<SchemaUpdateListener> listeners = new CopyOnWriteArraySet<>();
    private final CompletableFuture<Schema> loaded = new CompletableFuture<>();

    @Inject
    public SchemaService(StateService stateService, DefaultSchema schema, SchemaMutator mutator, CachingService cachingService) {
        this.stateService = stateService;
        this.schema = schema;
        this.mutator = mutator;
        this.cachingService = cachingService;
        stateService.subscribeOnSpecsUpdate(this::onSpecsChange);
        stateService.subscribeOnReady(this::recoverOnReady);
    }

    /**
     * Listeners are called with the local schema each time the cluster schema has been loaded.
     */
    public void subscribeOnSchemaUpdate(SchemaUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Completes once the schema has been loaded for the first time.
     */
    public CompletableFuture<Schema> getSchemaSnapshot() {
        return loaded;
    }

    /**
     * @return the specifications of the whole schema after the update
     */
    public List<ClassSpecification> updateSchema(SchemaUpdate update, UserInfo userInfo)
            throws SchemaNotCompatible, BucketNotFound, PermissionDenied, ServiceUnavailable, Conflict {
        checkPermission(update, userInfo);

        Coordinator.Mutex mutex = stateService.acquireSchemaMutex();
        if (mutex == null) {
            throw new Conflict("Another schema update is in progress.");
        }
        try {
            recoverPendingUpdate();
            if (!stateService.compareAndSwapSchemaUpdate(update, null)) {
                throw new Conflict("Another schema update is in progress.");
            }
            return apply(update, false);
        } finally {
            mutex.release();
        }
    }

    private synchronized void onSpecsChange(List<ClassSpecification> specs) {
        try {
            schema.replaceSchema(withNativeClasses(specs));
        } catch (Exception e) {
            LOG.error("Unable to load the schema", e);
            return;
        }
        loaded.complete(schema);
        for (SchemaUpdateListener listener : listeners) {
            try {
                listener.onSchemaUpdate(schema);
            } catch (RuntimeException e) {
                LOG.warn("Schema update listener failed", e);
            }
        }
    }

    private void recoverOnReady() {
        if (stateService.getSchemaUpdate() == null) {
            return;
        }
        // Without the mutex another node holds it and finishes or recovers the update itself.
        Coordinator.Mutex mutex = stateService.acquireSchemaMutex();
        if (mutex != null) {
            try {
                recoverPendingUpdate();
            } finally {
                mutex.release();
            }
        }
    }

    /**
     * Must hold the schema mutex. A pending update that no longer applies is dropped.
     */
    private void recoverPendingUpdate() {
        SchemaUpdate pending = stateService.getSchemaUpdate();
        if (pending != null) {
            LOG.info("Applying the schema update of an interrupted request again.");
            try {
                apply(pending, true);
            } catch (Exception e) {
                LOG.warn("Dropped the interrupted schema update", e);
            }
        }
    }

    /**
     * Clears the recorded update in every case; it stays recorded only if the process dies.
     *
     * @param recovering waits longer for the swap, because the node that started the update may
     *                   still have to time out
     */
    private List<ClassSpecification> apply(SchemaUpdate update, boolean recovering)
            throws SchemaNotCompatible, ServiceUnavailable, Conflict {
        try {
            List<ClassSpecification> current = stateService.getSchemaSpecs();
            List<ClassSpecification> base = withNativeClasses(current);

            List<ClassSpecification> newSpecs = build(base, update);
            mutator.mutate(new ArrayList<>(base), update);

            // The broadcast of the new specifications reloads the local schema of every node.
            if (!stateService.compareAndSwapSchema(newSpecs, current, recovering)) {
                throw new Conflict("The schema was changed concurrently.");
            }
            cachingService.reportSchemaUpdate(update);
            return newSpecs;
        } finally {
            stateService.compareAndSwapSchemaUpdate(null, update);
        }
    }

    private List<ClassSpecification> build(List<ClassSpecification> base, SchemaUpdate update) throws SchemaNotCompatible {
        SchemaBuilder<?, ?> builder = schema.builder();
        try {
            builder.mutate(new ArrayList<>(base), update);
        } catch (RuntimeException e) {
            // The builder wraps incompatibilities of the existing classes.
            if (e.getCause() instanceof SchemaNotCompatible) {
                throw (SchemaNotCompatible) e.getCause();
            }
            throw e;
        }
        return builder.createSpecification();
    }

    /**
     * The stored specifications plus the native classes they do not contain yet.
     */
    private static List<ClassSpecification> withNativeClasses(List<ClassSpecification> specs) {
        List<ClassSpecification> result = new ArrayList<>(specs);
        Set<Bucket> present = specs.stream().map(ClassSpecification::getBucket).collect(Collectors.toSet());
        DBClass.NATIVE_CLASSES.forEach((bucket, cls) -> {
            if (!present.contains(bucket)) {
                result.add(cls.toSpecification());
            }
        });
        return result;
    }

    /**
     * Admins may do everything. Others need the schema-add permission of the class to add to it,
     * the schema-subclass permission of the parent to create a class, and the schema-replace
     * permission of the class for every other change.
     */
    private void checkPermission(SchemaUpdate update, UserInfo userInfo) throws BucketNotFound, PermissionDenied {
        if (userInfo.isAdmin()) {
            return;
        }
        if (update instanceof SchemaUpdate.BulkUpdate) {
            for (SchemaUpdate u : ((SchemaUpdate.BulkUpdate) update).getUpdates()) {
                checkPermission(u, userInfo);
            }
            return;
        }
        Bucket bucket = update.getBucket();
        Function<BucketAcl, Permission> permission;
        switch (update.getOperation()) {
            case addClass:
                if (!schema.contains(bucket)) {
                    Bucket parent = ((SchemaUpdate.AddClass) update).getClassSpecification().getSuperBucket();
                    bucket = parent != null ? parent : Bucket.OBJECT;
                    permission = BucketAcl::getSchemaSubclassPermission;
                } else {
                    permission = BucketAcl::getSchemaAddPermission;
                }
                break;
            case addField:
            case updateValidationCode:
                permission = BucketAcl::getSchemaAddPermission;
                break;
            default:
                permission = BucketAcl::getSchemaReplacePermission;
        }
        if (!permission.apply(schema.get(bucket).asClass().getAcl()).hasPermission(userInfo)) {
            throw new PermissionDenied("Missing schema permission on " + bucket + ".");
        }
    }
}
