/*
 * Applies class-model schema changes to MongoDB collections and keeps their indexes in step.
 * Dropping a class removes its collection. Dropping a native class clears it back to reserved
 * records and unsets user fields. Renaming or dropping a field goes through forEachField, which
 * finds every collection and dotted path holding the field, following subclasses and classes that
 * embed the owner. Index methods convert between QuavilorIndexKey types and MongoDB key specs (1,
 * -1, "2dsphere") and between id and _id. Creating and dropping indexes runs on the injected Jetty
 * thread pool, so these calls return before the server has acted.
 */
package info.quavilor.mongo;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.IndexOptions;

import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.pluggable.Index;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.predefined.QuavilorIndexKey;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.util.Inject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;

public class MongoSchemaMutator implements SchemaMutator, Index {

    private final OMongo omongo;
    /**
     * Executor for the asynchronous index jobs.
     */
    private final ThreadPool threadPool;

    @Inject
    public MongoSchemaMutator( OMongo omongo, QueuedThreadPool threadPool )
    {
        this.omongo = omongo;
        this.threadPool = threadPool;
    }

    @Override
    public void createClass( List<ClassSpecification> schema, ClassSpecification specification )
            throws SchemaNotCompatible
    {
    }

    @Override
    public void dropClass( List<ClassSpecification> schema, Bucket bucket )
            throws SchemaNotCompatible
    {
        // Drops the whole collection, which also removes its indexes.
        omongo.getUntypedCollection( bucket ).drop();
    }

    @Override
    public void dropNativeClass( List<ClassSpecification> schema, Bucket nativeBucket )
            throws SchemaNotCompatible
    {
        MongoCollection<OObject> col = omongo.getCollection( nativeBucket );
        // Deletes every document whose id is not listed by reservedIds for this bucket.
        col.deleteMany( new Document( "_id", new Document( "$nin",
                MongoHelper.reservedIds( nativeBucket ) ) ) );

        // findAny().get() throws NoSuchElementException if the schema has no class for this
        // bucket.
        ClassSpecification userSpec

                = schema.stream()
                          .filter( spec -> spec.getBucket().equals( nativeBucket ) )
                          .findAny().get();

        // $unset uses only the field names, so the empty string value has no effect; predefined
        // fields are kept.
        Document unset = new Document();
        for( ClassFieldSpecification field : userSpec.getFields() )
            if( !DBClass.isPredefined( nativeBucket, field.getName() ) )
                unset.append( field.getName(), "" );

        // The update is issued only when a user field exists, and its empty filter matches every
        // document left after the delete.
        if( unset.size() > 0 )
            col.updateMany( new Document(), new Document( "$unset", unset ) );
    }

    @Override
    public void updateAcl( List<ClassSpecification> schema, Bucket bucket, BucketAcl acl )
            throws SchemaNotCompatible
    {
    }

    @Override
    public void createField( List<ClassSpecification> schema, Bucket bucket,
                             ClassFieldSpecification field )
            throws SchemaNotCompatible
    {
    }

    /**
     * Passes each collection and path holding a field of the given class to handler. A
     * non-embedded class is handled itself, then again for every class naming it as super bucket,
     * with the same path. An embedded class has no collection, so the search moves to each
     * non-embedded class with a field of that type and prefixes the path: if Person has field home
     * of type Address, path zip on Address becomes home.zip on Person and its subclasses.
     */
    private void forEachField(
            List<ClassSpecification> schema, Bucket bucket, String path,
            BiConsumer<Bucket, String> handler )
    {
        ClassSpecification owningClass
                = schema.stream().filter( s -> bucket.equals( s.getBucket() ) )
                          .findAny().get();

        if( owningClass.isEmbedded() )
        {
            for( ClassSpecification spec : schema )
                if( !spec.isEmbedded() )
                    for( ClassFieldSpecification field : spec.getFields() )
                        if( field.getType().equals( bucket ) )
                            forEachField( schema, spec.getBucket(),
                                    field.getName() + "." + path, handler );
        }
        else
        {
            handler.accept( bucket, path );
            for( ClassSpecification spec : schema )
                if( bucket.equals( spec.getSuperBucket() ) )
                    forEachField( schema, spec.getBucket(), path, handler );
        }


    }

    @Override
    public void renameField( List<ClassSpecification> schema, Bucket bucket, String oldName,
                             String newName )
            throws SchemaNotCompatible
    {
        forEachField( schema, bucket, oldName, ( owner, path ) -> {
            MongoCollection<Document> col = omongo.getUntypedCollection( owner );
            // Replaces the last segment: path home.zip, oldName zip and newName postcode give
            // home.postcode, since $rename needs the full target path.
            String newPath = path.substring( 0, path.length() - oldName.length() ) + newName;

            Document query = new Document();
            // For a nested path, only documents whose parent (here home) exists and is not null
            // are updated.
            int index = path.lastIndexOf( '.' );
            if( index != -1 )
                query.append( path.substring( 0, index ), new Document( "$ne", null ) );
            col.updateMany( query, new Document( "$rename",
                    new Document( path, newPath ) ) );
        } );
    }

    @Override
    public void reorderField( List<ClassSpecification> schema, Bucket bucket, String name,
                              int order )
            throws SchemaNotCompatible
    {
        // does nothing
    }

    @Override
    public void upcastField( List<ClassSpecification> schema, Bucket bucket, String name,
                             Bucket type, Bucket[] typeParameters )
            throws SchemaNotCompatible
    {
        // does nothing
    }

    @Override
    public void dropField( List<ClassSpecification> schema, Bucket bucket, String name )
            throws SchemaNotCompatible
    {
        forEachField( schema, bucket, name, ( owner, path ) -> {
            MongoCollection<Document> col = omongo.getUntypedCollection( owner );
            // Removes the path from every document of the owning collection.
            col.updateMany( new Document(), new Document( "$unset",
                    new Document( path, "" ) ) );
        } );
    }

    /**
     * Numeric directions map by sign, with 0 counting as ASC, and "2dsphere" maps to GEO. Any
     * other index type, such as text or hashed, throws, which aborts getIndexes for that bucket.
     */
    private QuavilorIndexKey.IndexType toIndexType( Object mongoType )
    {
        if( mongoType instanceof Number )
        {
            int type = ( (Number) mongoType ).intValue();
            return type < 0 ? QuavilorIndexKey.IndexType.DESC
                           :
                           QuavilorIndexKey.IndexType.ASC;
        }
        else if( mongoType.equals( "2dsphere" ) )
        {
            return QuavilorIndexKey.IndexType.GEO;
        }
        else
        {
            throw new IllegalArgumentException( mongoType
                                                        + " is not an supported index type." );
        }
    }

    /**
     * Inverse of toIndexType, giving the values MongoDB expects in an index key document.
     */
    private Object toMongoIndexType( QuavilorIndexKey.IndexType indexType )
    {
        switch( indexType )
        {
            case ASC:
                return 1;
            case DESC:
                return -1;
            case GEO:
                return "2dsphere";
            default:
                throw new IllegalArgumentException( indexType.toString()
                                                            + " is not an supported index type." );
        }
    }

    /**
     * The finally block closes the server cursor even when a key conversion throws.
     */
    @Override
    public List<QuavilorIndex> getIndexes( Bucket bucket )
    {
        List<QuavilorIndex> result = new LinkedList<>();
        MongoCursor cursor
                = omongo.getUntypedCollection( bucket ).listIndexes().iterator();
        try
        {
        while( cursor.hasNext() )
        {
            Document index = (Document) cursor.next();
            if( index.containsKey( "key" ) )
            {
                Document mongoKeys = index.get( "key", Document.class );
                List<QuavilorIndexKey> keys = new ArrayList<>();
                for( Map.Entry<String, Object> entry : mongoKeys.entrySet() )
                {
                    // Key order follows the index's key document, which keeps the field order of
                    // compound indexes.
                    keys.add( new QuavilorIndexKey( denormalizeAttributeName(
                            entry.getKey() ),
                            toIndexType( entry.getValue() ) ) );
                }

                boolean isUnique = index.getBoolean( "unique", false );
                if( index.get( "name" ).equals( "_id_" ) )
                { // !!!! special case for the index on the _id key... the
                    // "unique" field is not present in mongo
                    isUnique = true;
                }
                result.add( new QuavilorIndex( keys, isUnique ) );
            }
        }
        }
        finally
        {
            cursor.close();
        }

        return result;
    }

    @Override
    public void createIndex( Bucket bucket, QuavilorIndex index )
    {
        Document keys = new Document();
        for( QuavilorIndexKey key : index.getKeys() )
        {
            String attributeName = normalizeAttributeName( key.getName() );
            keys.put( attributeName, toMongoIndexType( key.getType() ) );
        }

        // Unique indexes are also sparse, so documents lacking the indexed field are left out and
        // do not clash on the missing value.
        IndexOptions options = new IndexOptions()
                                       .unique( index.isUnique() )
                                       .background( true )
                                       .sparse( index.isUnique() );

        // Returns at once and the future is discarded, so the caller neither waits for the build
        // nor sees its outcome, such as a unique build meeting duplicate values.
        CompletableFuture.runAsync(
                () -> omongo.getUntypedCollection( bucket ).createIndex( keys,
                        options ), threadPool );
    }

    @Override
    public void dropIndex( Bucket bucket, QuavilorIndex index )
    {
        // Rebuilt with the same conversions as createIndex, so it matches an index only when
        // names, order and directions are the same.
        Document keys = new Document();
        for( QuavilorIndexKey key : index.getKeys() )
        {
            String attributeName = normalizeAttributeName( key.getName() );
            keys.put( attributeName, toMongoIndexType( key.getType() ) );
        }

        CompletableFuture.runAsync(
                () -> omongo.getUntypedCollection( bucket ).dropIndex( keys ), threadPool );
    }

    @Override
    public void dropAllIndexes( Bucket bucket )
    {
        // MongoDB keeps the _id index when dropping all indexes; this also runs asynchronously.
        CompletableFuture.runAsync( () -> omongo.getUntypedCollection( bucket ).dropIndexes(), threadPool );
    }

    /**
     * Only id is mapped; denormalizeAttributeName is its inverse, so names from getIndexes can be
     * passed back to createIndex or dropIndex.
     */
    private String normalizeAttributeName( String attribute )
    {
        // replace quavilor defaults with mongo internal values

        switch( attribute )
        {
            case "id":
                return "_id";

            default:
                return attribute;

        }
    }

    private String denormalizeAttributeName( String attribute )
    {
        // replace mongo internal values with quavilor defaults

        switch( attribute )
        {
            case "_id":
                return "id";

            default:
                return attribute;
        }
    }
}
