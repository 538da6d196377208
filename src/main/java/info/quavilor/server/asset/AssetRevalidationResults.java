package info.quavilor.server.asset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * The results of one revalidation batch, some known at once and some still being fetched. Once
 * more than a tenth of the last 100 results are errors, deleting assets is no longer allowed,
 * because an origin in trouble could otherwise get every asset deleted.
 */
public class AssetRevalidationResults {

    private static final int ERROR_WINDOW = 100;
    private static final int ALLOWED_ERRORS = 10;

    private final boolean allowDelete;
    private final List<AssetRevalidationResult> results = new ArrayList<>();
    private final List<CompletableFuture<AssetRevalidationResult>> pending = new ArrayList<>();
    private final MovingErrorCounter errors = new MovingErrorCounter(ERROR_WINDOW, ALLOWED_ERRORS);

    public AssetRevalidationResults() {
        this(false);
    }

    public AssetRevalidationResults(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public synchronized void add(AssetRevalidationResult result) {
        results.add(result);
        if (result.isError()) {
            errors.observeError();
        } else {
            errors.observeOK();
        }
    }

    /**
     * The result is added when the future completes; the future must not fail.
     */
    public synchronized void addCompletableFuture(CompletableFuture<AssetRevalidationResult> future) {
        pending.add(future.thenApply(result -> {
            add(result);
            return result;
        }));
    }

    /**
     * Completes when every added future has completed.
     */
    public synchronized CompletableFuture<AssetRevalidationResults> all() {
        return CompletableFuture.allOf(pending.toArray(new CompletableFuture<?>[0])).thenApply(v -> this);
    }

    public boolean allowDelete() {
        return allowDelete && !manyErrors();
    }

    public boolean manyErrors() {
        return errors.hasExceededThreshold();
    }

    public synchronized int size() {
        return results.size();
    }

    /**
     * A snapshot of the results added so far.
     */
    public synchronized Stream<AssetRevalidationResult> stream() {
        return new ArrayList<>(results).stream();
    }
}
