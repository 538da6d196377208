package info.quavilor.common.typesystem;

import java.util.concurrent.CompletableFuture;

/**
 * A queued operation on one object: who asks, the ref, an optional payload (T) and the future
 * that receives the result (R).
 */
public class Message<T, R> {

    private final UserInfo userInfo;
    private final ObjectRef ref;
    private final T payload;
    private final CompletableFuture<R> completableFuture = new CompletableFuture<>();

    public Message(UserInfo userInfo, ObjectRef ref) {
        this(userInfo, ref, null);
    }

    public Message(UserInfo userInfo, ObjectRef ref, T payload) {
        this.userInfo = userInfo;
        this.ref = ref;
        this.payload = payload;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ObjectRef getRef() {
        return ref;
    }

    public T getPayload() {
        return payload;
    }

    public CompletableFuture<R> getCompletableFuture() {
        return completableFuture;
    }
}
