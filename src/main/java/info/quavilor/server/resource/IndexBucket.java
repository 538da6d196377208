/*
 * Lets administrators list, create or drop, and remove all indexes of a bucket, with every handler
 * passing through the same checks. Each handler first requires an admin user, then checks that the
 * bucket exists in the schema, and only then calls the index backend. POST sends the submitted
 * index through addIDSortCriterionIfAppropriate before creating or dropping it, so a non-unique
 * ascending/descending index gets a trailing "id" key.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.Index;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.predefined.QuavilorIndexKey;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.TokenService;

import java.util.ArrayList;
import java.util.List;

public class IndexBucket extends AclResource {

  /**
   * Index backend that all three handlers delegate to once the admin and bucket checks pass.
   */
  private Index index;
  private final Schema schema;

  @Inject
  public IndexBucket(Index index, TokenService tokenService, Schema schema) {
    super(tokenService);
    this.index = index;
    this.schema = schema;
  }

  public Schema getSchema() {
    return schema;
  }

  @Override
  public void doGet(Request request, Response response) throws RestException {
    // Administration
    if (!getUserInfo(request, response).isAdmin()) {
      throw new PermissionDenied();
    }
    Bucket bucket = request.getArgument("bucket");
    validate(bucket);

    // A bucket with no indexes answers 404 instead of an empty list.
    List<QuavilorIndex> indexes = index.getIndexes(bucket);
    if (indexes.isEmpty()) {
      throw new NotFound("No indexes defined.");
    }
    response.sendEntity(indexes);
  }

  @Override
  public void doPost(Request request, Response response) throws RestException {
    QuavilorIndex quavilorIndex = request.readEntity();

    if (!getUserInfo(request, response).isAdmin()) {
      throw new PermissionDenied();
    }

    Bucket bucket = request.getArgument("bucket");
    validate(bucket);
    // Drop requests get the same "id" key appended as create requests, so a dropped index has the
    // same key list as the one created from the same body.
    QuavilorIndex indexWithIDKey = addIDSortCriterionIfAppropriate(quavilorIndex);
    if (indexWithIDKey.isDrop()) {
      index.dropIndex(bucket, indexWithIDKey);
    } else {
      index.createIndex(bucket, indexWithIDKey);
    }
    // 202 Accepted is sent once the create or drop call returns.
    response.setStatus(202);
  }

  @Override
  public void doDelete(Request request, Response response) throws RestException {
    // Administration
    if (!getUserInfo(request, response).isAdmin()) {
      throw new PermissionDenied();
    }

    Bucket bucket = request.getArgument("bucket");
    validate(bucket);
    index.dropAllIndexes(bucket);
    response.setStatus(202);
  }

  /**
   * Throws BucketNotFound for any bucket the schema does not contain.
   */
  private void validate(Bucket bucket) throws BucketNotFound {
    if (!getSchema().contains(bucket)) {
      throw new BucketNotFound(bucket);
    }
  }

  /**
   * Returns unique indexes, indexes that already name "id", and indexes with any non-ASC/DESC key
   * unchanged; otherwise appends "id" using the last key's direction. Example: non-unique [name
   * ASC, age DESC] becomes [name ASC, age DESC, id DESC]. An empty key list becomes [id ASC].
   */
  public static QuavilorIndex addIDSortCriterionIfAppropriate(QuavilorIndex keys) {
    // Unique index does not need sort order
    if (keys.isUnique()) {
      return keys;
    }

    QuavilorIndexKey.IndexType sortDirection = QuavilorIndexKey.IndexType.ASC;
    for (QuavilorIndexKey key : keys.getKeys()) {
      if (key.getName().equals("id")) {
        return keys;
      }

      // Only plain ascending/descending indexes get the ID appended,
      // using the sort order of the last key
      if (!(key.getType() == QuavilorIndexKey.IndexType.ASC
          || key.getType() == QuavilorIndexKey.IndexType.DESC)) {
        return keys;
      }
      sortDirection = key.getType();
    }
    List<QuavilorIndexKey> attributes = new ArrayList<>(keys.getKeys().size() + 1);
    attributes.addAll(keys.getKeys());
    attributes.add(new QuavilorIndexKey("id", sortDirection));
    // A new index is built with the original unique and drop flags; the input object is not
    // modified.
    return new QuavilorIndex(attributes, keys.isUnique(), keys.isDrop());

  }

}
