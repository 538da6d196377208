/*
 * Checks that a MemoryCoordinator delivers published messages to handlers registered for an exact
 * key or for a key pattern. It also checks that publishing before start is refused and that
 * swapped values persist in its state file.
 */
package broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryCoordinatorTest {

    @Test
    void publishReachesKeyAndPatternSubscribers(@TempDir Path dir) throws Exception {
        String file = dir.resolve("state.json").toString();
        MemoryCoordinator coordinator = new MemoryCoordinator(file);
        List<String> received = new CopyOnWriteArrayList<>();
        coordinator.register("/schema", msg -> {
            received.add("key:" + msg.getMessage());
            return null;
        });
        coordinator.register(Pattern.compile("/code/.*"), msg -> {
            received.add(msg.getKey() + ":" + msg.getMessage());
            return CompletableFuture.completedFuture(null);
        });
        // Publishing is allowed only after start.
        assertThrows(IllegalStateException.class, () -> coordinator.publish("/schema", "early"));
        coordinator.start();

        assertEquals("v1", coordinator.publish("/schema", "v1").get());
        coordinator.publish("/code/Todo", "handler").get();
        // This key matches neither handler, so nothing is recorded.
        coordinator.publish("/other", "ignored").get();
        assertEquals(List.of("key:v1", "/code/Todo:handler"), received);

        // The swap function sees null, so the plain publish of v1 left no stored value for
        // /schema. The swapped value also reaches the key handler.
        assertEquals("s1", coordinator.swapAndPublish("/schema", old -> old == null ? "s1" : old + "+").get());
        assertEquals("key:s1", received.get(2));
        // A fresh coordinator reading the same file returns the swapped value.
        assertEquals("s1", new MemoryCoordinator(file).get("/schema"));
    }
}
