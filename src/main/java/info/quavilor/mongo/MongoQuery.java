/*
 * Turns JSON query strings into MongoDB finds and counts on a bucket's collection, and looks up or
 * deletes records in the device bucket. Each query path first runs the string through
 * parseQueryArg, which rejects some operators and case-insensitive regexes, drops
 * underscore-prefixed root conditions and moves metadata keys to their underscore form. ensureAcls
 * then adds the user's access condition. Cursor options and time limits follow, and closingStream
 * opens the cursor and returns a lazy stream tied to it. Driver failures while opening a cursor or
 * counting become QueryNotSupported through catchQuery.
 */
package info.quavilor.mongo;

import com.mongodb.BasicDBList;
import com.mongodb.Block;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.Projections;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.Devices;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.util.Inject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.BsonRegularExpression;
import org.bson.Document;

public class MongoQuery implements AdhocQuerys, Devices {

    private final OMongo omongo;

    @Inject
    public MongoQuery( OMongo omongo )
    {
        this.omongo = omongo;
    }

    @Override
    public Stream<ObjectRef> queryIds(
            Bucket bucket, String query, int start, int count, String sort,
            int maxQueryExecutionTime, int batchSize, UserInfo userInfo )
            throws QueryNotSupported
    {
        // The sort string goes through the same validator, so a sort of {"_score": 1} loses its
        // key and ends up as an empty sort document.
        Document queryObj = parseQueryArg( query, false );
        Document sortObj = sort == null ? null : parseQueryArg( sort, false );
        // Runs after validation, so the condition MongoHelper.aclQuery adds never meets the
        // validator's removal of underscore-prefixed root keys.
        queryObj = ensureAcls( queryObj, userInfo );

        FindIterable<ObjectRef> cursor = omongo.getCollection( bucket ).find( queryObj, ObjectRef.class );
        setCursorOptions( cursor, start, count, batchSize, sortObj );

        // Only _version is projected; MongoDB still returns _id unless it is excluded.
        cursor.projection( new Document( "_version", 1 ) );

        // Zero or more becomes a server-side limit in milliseconds; a negative value keeps the
        // cursor open without the idle timeout, so it lives until exhausted or closed through the
        // returned stream.
        if( maxQueryExecutionTime >= 0 )
            cursor.maxTime( maxQueryExecutionTime, TimeUnit.MILLISECONDS );
        else
            cursor.noCursorTimeout( true );

        try
        {
            // Opening the cursor here runs the query, so errors from that first round trip are
            // caught below.
            return closingStream( cursor );
        }
        catch( MongoException e )
        {
            throw catchQuery( e );
        }
    }

    @Override
    public Stream<OObject> query(
            Bucket bucket, String query, int start, int count, String sort,
            int maxQueryExecutionTime, int batchSize, UserInfo userInfo )
            throws QueryNotSupported
    {
        Document queryObj = parseQueryArg( query, false );
        Document sortObj = sort == null ? null : parseQueryArg( sort, false );
        queryObj = ensureAcls( queryObj, userInfo );

        // Same steps as queryIds, but full documents are decoded with the collection's default
        // OObject class and no projection.
        FindIterable<OObject> cursor = omongo.getCollection( bucket ).find( queryObj );
        setCursorOptions( cursor, start, count, batchSize, sortObj );

        if( maxQueryExecutionTime >= 0 )
            cursor.maxTime( maxQueryExecutionTime, TimeUnit.MILLISECONDS );
        else
            cursor.noCursorTimeout( true );

        try
        {
            return closingStream( cursor );
        }
        catch( MongoException e )
        {
            throw catchQuery( e );
        }
    }

    /**
     * Runs the query and streams its results; closing the stream closes the server cursor, also
     * when only part of it was read.
     */
    private static <T> Stream<T> closingStream( FindIterable<T> cursor )
    {
        // iterator() starts the server query; the spliterator declares no characteristics and the
        // stream is sequential. Because the cursor is released only through onClose, callers
        // should close the stream, for example with try-with-resources.
        MongoCursor<T> iterator = cursor.iterator();
        return StreamSupport.stream( Spliterators.spliteratorUnknownSize( iterator, 0 ), false )
                .onClose( iterator::close );
    }

    /**
     * A non-positive start skips nothing and a non-positive batchSize keeps the driver default.
     * Any negative count sets no limit, while 0 reaches limit(0), which MongoDB also treats as no
     * limit. A null sortObj is passed straight to sort.
     */
    private void setCursorOptions( FindIterable cursor, int start, int count, int batchSize,
                                   Document sortObj )
    {
        if( start > 0 )
            cursor.skip( start );

        if( count > -1 )
            cursor.limit( count );

        if( batchSize > 0 )
            cursor.batchSize( batchSize );

        cursor.sort( sortObj );
    }

    /**
     * Two server error codes get a fixed message and every other code keeps the driver's message;
     * the exception is returned so callers can write throw catchQuery(e).
     */
    private QueryNotSupported catchQuery( MongoException e )
    {
        String msg = e.getMessage();
        if( e.getCode() == 17007 )
            msg = "To execute Geo-Query an Index on the field holding the GeoPoint is required.";
        else if( e.getCode() == 50 )
            msg = "Execution of Mongo operation caused a timeout";

        return new QueryNotSupported( msg );
    }

    /**
     * Uses the same parsing and ACL steps as the finds, without skip, limit or sort; a negative
     * time limit leaves CountOptions at its defaults.
     */
    @Override
    public Long count( Bucket bucket, String query, int maxQueryExecutionTime, UserInfo userInfo )
            throws QueryNotSupported
    {
        Document queryObj = parseQueryArg( query, false );
        queryObj = ensureAcls( queryObj, userInfo );

        try
        {
            CountOptions countOptions = new CountOptions();
            if( maxQueryExecutionTime >= 0 )
                countOptions.maxTime( maxQueryExecutionTime, TimeUnit.MILLISECONDS );

            return omongo.getCollection( bucket ).count( queryObj, countOptions );
        }
        catch( MongoException e )
        {
            throw catchQuery( e );
        }
    }

    /**
     * Any parser failure, such as malformed JSON, becomes QueryNotSupported carrying the parser's
     * message. The parsed document is then validated and rewritten in place.
     */
    public static Document parseQueryArg( String arg, boolean removeMetadataKeys )
            throws QueryNotSupported
    {
        Document queryArg;

        try
        {
            queryArg = Document.parse( arg );
        }
        catch( Exception e )
        {
            throw new QueryNotSupported( e.getMessage() );
        }

        validateQuery( queryArg, true, removeMetadataKeys );
        return queryArg;
    }

    /**
     * Lists pass their isRoot flag to each element, so clauses of a root operator count as root:
     * {"$or": [{"_x": 1}, {"a": 2}]} becomes {"$or": [{}, {"a": 2}]}. Nested documents recurse,
     * and other scalars pass unchanged.
     */
    public static void validateQueryValue( Object value, boolean isRoot, boolean removeMetadataKeys )
            throws QueryNotSupported
    {
        if( value instanceof List )
        {
            for( Object obj : (List<?>) value )
            {
                validateQueryValue( obj, isRoot, removeMetadataKeys );
            }
        }
        else if( value instanceof Document )
        {
            validateQuery( (Document) value, isRoot, removeMetadataKeys );
        }
        else if( value instanceof BsonRegularExpression )
        {
            BsonRegularExpression pattern = (BsonRegularExpression) value;
            // Only the option letter i is checked, so regexes with options such as m or x still
            // pass.
            if( pattern.getOptions().contains( "i" ) )
                throw new QueryNotSupported( "Regex must be case sensitive." );
        }
    }

    public static void validateQuery( Document query, boolean isRoot,
                                      boolean removeMetadataKeys )
            throws QueryNotSupported
    {
        // Keys are copied because the loop removes and appends entries, which would break
        // iteration over the live key set.
        Set<String> keys = new HashSet<String>( query.keySet() );
        for( String key : keys )
        {
            // These operators are refused at every depth, since nested documents reach this method
            // through validateQueryValue whatever isRoot is.
            if( key.equals( "$where" ) || key.equals( "$function" )
                        || key.equals( "$accumulator" ) )
            {
                throw new QueryNotSupported( key + " operator is not supported." );
            }
            else
            {
                // conditions on underscore-prefixed root keys are dropped
                if( isRoot && key.startsWith( "_" ) )
                {
                    query.remove( key );
                }
                else
                    validateQueryValue( query.get( key ), isRoot
                                                                  && key.startsWith( "$" ),
                                        removeMetadataKeys );
            }

            // A root metadata key k is removed and, unless removeMetadataKeys is set, re-appended
            // as _k with its value at the end of the document. The loop walks the copied key set,
            // so the new _k is never revisited and escapes the underscore rule above.
            if( isRoot && MongoHelper.METADATA_KEYS.contains( key ) )
            {
                Object value = query.remove( key );

                if( !removeMetadataKeys )
                    // metadata keys are stored with a leading underscore
                    query.append( "_" + key, value );
            }

        }
    }

    /**
     * Only top-level keys count; operators nested inside field conditions are not seen.
     */
    public static boolean isLogicalQueryOperator( Document query )
    {
        return query.containsKey( "$and" ) || query.containsKey( "$nor" )
                       || query.containsKey( "$not" ) || query.containsKey( "$or" );
    }

    /**
     * With a top-level logical operator, the user query is wrapped unchanged as {"$and":
     * [aclCondition, query]}. Otherwise aclQuery adds its condition to the given document in
     * place. Callers must use the returned document, because the wrapped case is a new one.
     */
    public static Document ensureAcls( Document query,
                                       UserInfo userInfo )
    {
        if( isLogicalQueryOperator( query ) )
        {
            Document aclQueryObj = new Document();
            MongoHelper.aclQuery( aclQueryObj, true, userInfo );

            BasicDBList andQueryObj = new BasicDBList();
            andQueryObj.add( aclQueryObj );
            andQueryObj.add( query );

            query = new Document( "$and", andQueryObj );
        }
        else
            MongoHelper.aclQuery( query, true, userInfo );

        return query;
    }

    /**
     * An empty refs list gives {"$in": []}, which matches nothing. Only _subscription and deviceOs
     * (plus _id) are loaded, and each decoded OObject is cast to ODevice.
     */
    @Override
    public List<ODevice> getDevices( List<ObjectRef> refs )
    {
        Document query = new Document( "_id", new Document( "$in", refs ) );
        List<ODevice> result = new LinkedList<>();
        FindIterable<OObject> cursor = omongo.getCollection( Bucket.DEVICE ).find( query );
        cursor.projection( Projections.fields( Projections.include( "_subscription", "deviceOs" ) ) );
        cursor.forEach( ( Block<OObject> ) oObject -> result.add( (ODevice) oObject ) );
        return result;
    }

    @Override
    public ODevice getDevice( ObjectRef deviceRef )
    {
        Document query = new Document( "_id", deviceRef );
        // first() yields null when nothing matches, so this returns null rather than throwing.
        return (ODevice) omongo.getCollection( Bucket.DEVICE ).find( query ).first();
    }

    @Override
    public ODevice getDeviceByEndpoint( String endpoint )
    {
        // Matches the endpoint inside the embedded _subscription document; if several devices
        // share it, whichever the server returns first is used.
        Document query = new Document( "_subscription.endpoint",
                endpoint );
        return (ODevice) omongo.getCollection( Bucket.DEVICE ).find( query ).first();
    }

    @Override
    public void deleteDevices( List<ObjectRef> refs )
    {
        Document query = new Document( "_id", new Document( "$in", refs ) );
        omongo.getCollection( Bucket.DEVICE ).deleteMany( query );
    }

    @Override
    public void deleteDevices( DeviceInfo.DeviceType deviceType )
    {
        // Matches the enum constant's name as stored in deviceOs.
        Document query = new Document( "deviceOs", deviceType.name() );
        omongo.getCollection( Bucket.DEVICE ).deleteMany( query );
    }
}
