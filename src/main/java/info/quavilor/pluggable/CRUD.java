package info.quavilor.pluggable;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Message;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.error.RestException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Creates, reads, updates and deletes the objects of the db buckets. The *All methods process a
 * batch of queued operations and complete the future of each message.
 */
public interface CRUD {

	/**
	 * @param start the number of refs to skip
	 * @param count the maximal number of refs
	 */
	public List<? extends Ref> list(Bucket bucket, int start, int count) throws BucketNotFound, RestException;

	/**
	 * @return the object, or null if it does not exist
	 */
	public OObject load(ObjectRef objectRef, UserInfo userInfo) throws BucketNotFound, ObjectNotFound, ObjectOutOfDate, RestException;

	/**
	 * Compares the stored version with the versions the client holds (see {@link ObjectRef#getVersions()}).
	 *
	 * @return the versioned ref if the client's version is current, otherwise the current object
	 */
	public default VersionedRef revalidate(ObjectRef objectRef, UserInfo userInfo) throws RestException {
		OObject object = load(ObjectRef.of(objectRef.getBucket(), objectRef.getId()), userInfo);
		if (object == null) {
			throw new ObjectNotFound(objectRef);
		}
		return objectRef.getVersions().contains(object.getVersion()) ? object.getVersionedRef() : object;
	}

	public OObject insert(ObjectRef objectRef, OObject object, UserInfo userInfo) throws ObjectExists, RestException;

	public OObject update(ObjectRef objectRef, OObject object, UserInfo userInfo) throws ObjectExists, ObjectOutOfDate, PermissionDenied, RestException;

	public void delete(ObjectRef objectRef, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied, RestException;

	/**
	 * Deletes all objects of the bucket
	 */
	public void truncateBucket(Bucket bucket) throws PermissionDenied, RestException;

	public Stream<OObject> exportBucket(Bucket bucket) throws RestException;

	public void importBucket(Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws PermissionDenied, RestException;

	public default void loadAll(Stream<Message<Void, OObject>> messages) {
		messages.forEach(m -> complete(m, () -> load(m.getRef(), m.getUserInfo())));
	}

	public default void insertAll(Stream<Message<OObject, OObject>> messages) {
		messages.forEach(m -> complete(m, () -> insert(m.getRef(), m.getPayload(), m.getUserInfo())));
	}

	public default void updateAll(Stream<Message<OObject, OObject>> messages) {
		messages.forEach(m -> complete(m, () -> update(m.getRef(), m.getPayload(), m.getUserInfo())));
	}

	public default void deleteAll(Stream<Message<Void, Void>> messages) {
		messages.forEach(m -> complete(m, () -> {
			delete(m.getRef(), m.getUserInfo());
			return null;
		}));
	}

	public default void revalidateAll(Stream<Message<Void, VersionedRef>> messages) {
		messages.forEach(m -> complete(m, () -> revalidate(m.getRef(), m.getUserInfo())));
	}

	/**
	 * Completes the message's future with the result of the operation or with its exception.
	 */
	private static <R> void complete(Message<?, R> message, Callable<R> operation) {
		try {
			message.getCompletableFuture().complete(operation.call());
		} catch (Exception e) {
			message.getCompletableFuture().completeExceptionally(e);
		}
	}
}
