/*
 * Applies one partial update to every document in a bucket that matches a parsed condition,
 * restricted to the caller's ACLs and write access. The converted update includes metadata, and
 * the returned count covers only documents MongoDB actually changed.
 */
package info.quavilor.mongo;

import com.mongodb.client.result.UpdateResult;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.ConditionalUpdate;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Inject;

import org.bson.Document;

public class MongoConditionalUpdate implements ConditionalUpdate {

    private final OMongo omongo;

    @Inject
    public MongoConditionalUpdate(OMongo omongo) {
        this.omongo = omongo;
    }

    @Override
    public Long conditionalUpdate(Bucket bucket, String condition, Update update, UserInfo userInfo) throws BadRequest, QueryNotSupported {
        // The parsed condition is narrowed twice: by ensureAcls, whose result replaces the query,
        // and then by the write-access ACL filter.
        Document conditionQuery = MongoQuery.parseQueryArg(condition,false);
        conditionQuery = MongoQuery.ensureAcls(conditionQuery,userInfo);
        MongoHelper.aclQuery(conditionQuery, false, userInfo);
        Document updatesToPerform = MongoPartialUpdate.toUpdateWithMetadata(update);
        UpdateResult updateResult = omongo.getCollection(bucket).updateMany(conditionQuery, updatesToPerform);
        // Matched documents whose values were already equal to the update are not counted.
        return updateResult.getModifiedCount();
    }
}
