/*
 * Base for server services, combining a start/stop lifecycle with a lock that pauses work during
 * runtime configuration updates. init subscribes the service to configuration updates and then
 * calls configure. prepareConfigurationUpdate takes the write lock of a StampedLock and
 * postConfigurationUpdate releases it, so work run through withLock waits between these two calls,
 * while withOptimisticLock repeats its action until it ran with no write lock taken. Subclasses
 * plug in doStart, doStop, configure and commitConfigurationUpdate; start and stop do nothing when
 * already in the target state and are refused for disabled services.
 */
package info.quavilor.server.services;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.server.services.listeners.ConfigurationUpdateListener;

import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Service implements ConfigurationUpdateListener {
    private static final Logger LOG = LoggerFactory.getLogger(Service.class);

    /**
     * Write-held from prepareConfigurationUpdate until postConfigurationUpdate, read-held by
     * withLock callers.
     */
    private final StampedLock lock = new StampedLock();
    private volatile boolean enabled = true;
    private volatile boolean started = false;
    /**
     * Kept so postConfigurationUpdate can release the write lock; StampedLock stamps are not bound
     * to an owning thread, so the release may come from another thread.
     */
    private volatile long lockStamp;


    /**
     * Subscription happens first, so the service stays subscribed even if configure throws.
     */
    public final void init(StateService stateService, QuavilorConfiguration configuration) throws Exception {
        stateService.subscribeOnConfigurationUpdate(this);
        configure(configuration);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStarted() {
        return started;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isStopped() {
        return !started;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isPrepared() {
        // True only between a prepare and its matching post, the one place the write lock is
        // taken.
        return lock.isWriteLocked();
    }

    public synchronized void configure(QuavilorConfiguration configuration) throws Exception {

    }

    @Override
    public synchronized void prepareConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
        // Throwing instead of blocking matters because prepare and post are both synchronized:
        // waiting here for the write lock would also keep post from ever releasing it.
        if(lock.isWriteLocked()){
            // a service that wants to perform actions during the prepare step must cleanup the state
            // when this exception is thrown
            throw new IllegalStateException("The service is already prepared for a configuration update.");
        }
        // Blocks until every withLock reader has released its read lock.
        lockStamp = lock.writeLock();
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {

    }

    @Override
    public synchronized void postConfigurationUpdate(RuntimeConfiguration oldConfiguration, RuntimeConfiguration newConfiguration) throws Exception {
        // A post without a prior prepare is a no-op.
        if(!lock.isWriteLocked()){
            return;
        }
        lock.unlock(lockStamp);
    }

    protected void doStart() throws  Exception{}
    protected void doStop() throws  Exception{}

    /**
     * Only allowed while stopped.
     */
    public final synchronized void setEnabled(boolean enabled){
        if(started){
            throw new IllegalStateException(getClass() + " is started.");
        }
        this.enabled = enabled;
    }

    /**
     * started is set only after doStart returns, so a failing doStart leaves the service stopped
     * and its error is rethrown wrapped in IllegalStateException.
     */
    public final synchronized void start(){
        if(!isEnabled()) {
            throw new IllegalStateException("Disabled services can't be started or stopped.");
        }
        if(!started) {
            try {
                long start = System.currentTimeMillis();
                doStart();
                LOG.info("Started {} after {}ms", this, System.currentTimeMillis() - start);
                started = true;
            } catch (Exception e){
                LOG.error("Failed to start service", e);
                throw new IllegalStateException("Failed to start service", e);
            }
        }
    }

    /**
     * A failing doStop leaves started true and is rethrown wrapped in IllegalStateException.
     */
    public final synchronized void stop(){
        if(!isEnabled()) {
            throw new IllegalStateException("Disabled services can't be started or stopped.");
        }
        if(started) {
            try {
                long stop = System.currentTimeMillis();
                doStop();
                LOG.info("Stopped {} after {}ms", this, System.currentTimeMillis() - stop);
                started = false;
            } catch (Exception e) {
                LOG.error("Failed to stop service", e);
                throw new IllegalStateException("Failed to stop service", e);
            }
        }
    }

    /**
     * Runs the action under the read lock, so it waits for a pending configuration update and
     * holds off the next one until it finishes. enabled is checked before and again after taking
     * the lock; a disabled service skips the action silently.
     */
    public <T extends Exception> void withLock(ExceptionalRunnable<T> action) throws T {
        if(enabled){
            long stamp = lock.readLock();
            try {
                if(enabled) {
                    action.runOrThrow();
                }
            } finally {
                lock.unlock(stamp);
            }
        }
    }

    /**
     * Returns defaultValue when the service is disabled before or after the lock is taken; an
     * exception from the action propagates after the lock is released.
     */
    public <R, T extends Exception> R withLock(ExceptionalSupplier<R, T> action, R defaultValue) throws T {
        if(enabled){
            long stamp = lock.readLock();
            try {
                if(enabled) {
                    return action.getOrThrow();
                }
            } finally {
                lock.unlock(stamp);
            }
        }
        return defaultValue;
    }

    public <R, T extends Exception> R withLock(ExceptionalSupplier<R, T> action) throws T {
        return withLock(action, null);
    }

    /**
     * Runs the action without blocking and repeats it while validate fails, so the action must
     * have no side effects beyond its result. While the write lock is held, tryOptimisticRead
     * returns 0 and validate fails, so the loop keeps rerunning until post releases it. A disabled
     * service returns null without running; one disabled mid-loop returns the last, unvalidated
     * result.
     */
    public <T> T withOptimisticLock(Supplier<T> repeatableAction) {
        T result = null;
        if(enabled){
            long stamp;
            do {
                stamp = lock.tryOptimisticRead();
                result = repeatableAction.get();
            } while (enabled && !lock.validate(stamp));
        }
        return result;
    }


    /**
     * Lets withLock rethrow a checked exception of the action's own type.
     */
    @FunctionalInterface
    public interface ExceptionalRunnable<T extends Exception> {
        void runOrThrow() throws T;
    }

    @FunctionalInterface
    public interface ExceptionalSupplier<R, T extends Exception> {
        R getOrThrow() throws T;
    }

    /**
     * Simple class name, used in the start and stop log lines.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
