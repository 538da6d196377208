package info.quavilor.pluggable;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Generator for key, and ids
 */
public interface KeyGenerator {


	/**
	 * generateKey calls this repeatedly until the resulting id is not reserved, so every call must
	 * return a value not returned before for that bucket.
	 */
	public int incrementKey(Bucket bucket);

	/**
	 * Generates a new key for the given type. If the given type is a special bucket,
	 * we generate a key based on an internal counting, otherwise we generate a UUID.
	 *
	 * @param bucket the bucket to generate the key for
	 * @return the generated key.
	 */
	public default String generateKey(Bucket bucket) {
		if (ObjectRef.SPECIAL_BUCKETS.contains(bucket)) {
			ObjectRef ref;
			// Reserved ids are skipped by drawing the next counter value. For example, if "1" is
			// reserved, the loop continues with whatever value the next call returns.
			do {
				int key = incrementKey(bucket);
				ObjectId id = new ObjectId(Integer.toString(key));
				ref = ObjectRef.of(bucket, id);
			} while (ObjectRef.isReserved(ref));
			return ref.getId().getKey();
		} else {
			// Ordinary buckets get a random UUID, so there is no shared counter.
			return UUID.randomUUID().toString();
		}
	}

	/**
	 * Computes the id for the given object, which is associated to the given transaction but not yet has been persisted.
	 *
	 * @param tid   the internal transaction id which was used to start the transaction
	 * @param tmpId the temporary id to compute the id for
	 * @return the computed id
	 */
	public default String computeKey(String tid, ObjectRef tmpId) {
		byte[] tidBytes = tid.getBytes(StandardCharsets.UTF_8);
		byte[] bucketBytes = tmpId.getBucket().getName().getBytes(StandardCharsets.UTF_8);
		byte[] tmpIdBytes = tmpId.getId().getKey().getBytes(StandardCharsets.UTF_8);

		// The three parts are joined without separators, so ("ab", "c") and ("a", "bc") produce
		// the same bytes.
		byte[] name = new byte[tidBytes.length + bucketBytes.length + tmpIdBytes.length];
		System.arraycopy(tidBytes, 0, name, 0, tidBytes.length);
		System.arraycopy(bucketBytes, 0, name, tidBytes.length, bucketBytes.length);
		System.arraycopy(tmpIdBytes, 0, name, tidBytes.length + bucketBytes.length, tmpIdBytes.length);
		// This is a name-based UUID, so the same transaction id, bucket and temporary id always
		// give the same key.
		UUID id = UUID.nameUUIDFromBytes(name);
		return id.toString();
	}
}
