/*
 * Builds the BSON filter pieces shared by the Mongo classes: ACL filters, id/version filters and
 * lists of reserved ids to exclude.
 */
package info.quavilor.mongo;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

public class MongoHelper {
    public static final List<String> METADATA_KEYS = Arrays.asList("id","version","acl");

    /**
     * Admins get no ACL filter. Otherwise rules holds the user id, unless anonymous, and the
     * negated role ids. For example, user 5 with roles 2 and 3 gives _acl.rd/wd $nin [5,-2,-3] and
     * _acl.ra/wa $in [5,-2,-3,null].
     */
    public static void aclQuery(Document qry, boolean readAccess, UserInfo userInfo) {
        if (userInfo.isAdmin())
            return;
        List<Integer> rules = new ArrayList<>(userInfo.getRoleIds().length + 2);
        if (!userInfo.getUser().equals(ObjectRef.ANONYMOUS))
            rules.add(userInfo.getUserId().getAsInt());
        for (ObjectId ref : userInfo.getRoleIds())
            rules.add(-ref.getAsInt());//role ids are stored negated
        char type = readAccess ? 'r' : 'w';
        // A copy is used so the null added next is not placed in the deny list.
        qry.put("_acl." + type + "d", new Document("$nin", new ArrayList<>(rules)));
        // With null in the $in list, a document whose allow field is missing or null also matches.
        rules.add(null);
        qry.put("_acl." + type + "a", new Document("$in", rules));
    }

    public static Document idVersionQuery(VersionedRef obj) {
        Document query = new Document("_id", ObjectRef.of(obj));
        // A special version adds no version filter, so any stored version matches.
        if (!obj.getVersion().isSpecial())
            query.append("_version", obj.getVersion().getAsLong());
        return query;
    }


    public static List<ObjectRef> reservedIds(Bucket bucket){
        if(ObjectRef.SPECIAL_BUCKETS.contains(bucket))
            return ObjectRef.RESERVED_IDS.stream().map(id -> ObjectRef.of(bucket, id)).collect(Collectors.toList());
        // An empty list used in $nin excludes nothing.
        return Collections.emptyList();
    }
}
