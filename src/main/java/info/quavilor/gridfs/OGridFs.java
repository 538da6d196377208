/*
 * Stores files in MongoDB GridFS, with the bucket name kept in each file's metadata and a unique
 * index on bucket plus filename, so each name appears once per bucket. configure must run first:
 * it opens the client, adds the ACL codec, and prepares the index and chunk sizes that every other
 * method relies on. Reads and writes look up the file document, turn it into QuavilorFileMetadata,
 * then run a read or write check against the caller's version, date and ACL before touching data.
 * Uploads and downloads are handed back as byte channels, and closing an upload channel is what
 * commits the stored file. Listings and bulk deletes filter with an ACL query built from the
 * user's id and roles.
 */
package info.quavilor.gridfs;

import com.mongodb.BasicDBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoGridFSException;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSDownloadStream;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.GridFSUploadStream;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReturnDocument;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.ModifiedAtRef;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.error.Conflict;
import info.quavilor.server.Quavilor;
import info.quavilor.util.ByteBufferUtil;
import info.quavilor.util.QuavilorRegistry;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tika.mime.MediaType;
import org.bson.BsonDocumentReader;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the "gridfs" file backend; every field below is assigned only in configure and
 * read afterwards.
 */
public class OGridFs implements FileCRUD, Quavilor {

    private static final Logger LOG = LoggerFactory.getLogger(OGridFs.class);

    private static final String CustomMetadataPrefix = "_c_";

    private MongoDatabase db;
    private GridFSBucket gridFSBucket;
    private MongoCollection<Document> gridfsFiles;
    private MongoCollection<Document> gridfsChunks;
    /**
     * Number of documents fetched per cursor batch when download streams chunks.
     */
    private int          batchSize;
    /**
     * GridFS chunk size in bytes, used for new uploads and reported as the buffer size for reads
     * and writes.
     */
    private int          chunkSize;

    /**
     * Must run before any other method, because every field is null or zero until it does.
     */
    @Override
    public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
        registry.register("gridfs", this);

        QuavilorConfiguration.GridFsConfig config = configuration.gridfs();

        List<MongoCredential> credentials = new LinkedList<>();

        // Credentials come only from the first server URI: its user info is split at ':' into user
        // name and password, then checked against the database named after the app.
        if (config.servers()[0].getUserInfo() != null) {
            String[] userInfo = config.servers()[0].getUserInfo().split(":");
            credentials.add(MongoCredential.createCredential(userInfo[0], configuration.app(), userInfo[1].toCharArray()));
        }

        MongoClient mongo;
        // Standalone mode connects to the first server alone; otherwise every configured server is
        // passed as a seed list.
        if (config.standalone()) {
            mongo = new MongoClient(createAddress(config.servers()[0]), credentials);
        } else {
            mongo = new MongoClient(Stream.of(config.servers()).map(this::createAddress).collect(Collectors.toList()), credentials);
        }

        db = mongo.getDatabase(configuration.app());
        // The ObjectAcl codec lets ACL objects be put straight into metadata documents and decoded
        // again in fileMetadata; the collections and bucket below are taken from this db, so they
        // share the registry.
        db = db.withCodecRegistry(CodecRegistries.fromRegistries(
                db.getCodecRegistry(),
                CodecRegistries.fromCodecs(new ObjectAclCodec())));

        // Key of the index that makes a filename unique within a bucket; getFile, listFiles and
        // deleteFiles all query on these two fields.
        final Document bucketIndex = new Document("metadata.bucket", 1).append("filename", 1);
        gridfsFiles = db.getCollection("fs.files");
        gridfsChunks = db.getCollection("fs.chunks");

        // replace a non-unique bucket/filename index by a unique one, removing duplicates first
        gridfsFiles.listIndexes().forEach((Consumer<Document>) index -> {
            // MongoDB rejects a second index on the same keys with different options, and a unique
            // build fails over duplicate pairs, so duplicates go first and then the old index.
            if (index.get("key").equals(bucketIndex) && !index.containsKey("unique")) {
                dropDup();
                gridfsFiles.dropIndex(index.getString("name"));
            }
        });
        // Creating an index that already exists with identical options is accepted, so this runs
        // on every start.
        gridfsFiles.createIndex(bucketIndex, new IndexOptions().unique(true));
        // Only files written through this bucket get the configured chunk size; stored files keep
        // their own.
        gridFSBucket = GridFSBuckets.create(db).withChunkSizeBytes(config.chunkSize());
        chunkSize = config.chunkSize();
        batchSize = config.batchSize();
    }

    /**
     * Keeps the first file seen for each bucket/filename pair, in the order find returns them, and
     * deletes every later one. Ids are gathered first and deleted only after the scan ends, so the
     * cursor is not changed while it runs. Example: three files named a.txt in one bucket leave
     * the first and delete two.
     */
    private void dropDup() {
        LOG.info("Dropping duplicated files from gridfs.");
        GridFSBucket gridFSBucket = GridFSBuckets.create(db);
        HashSet<String> files = new HashSet<>();
        List<ObjectId> dup = new LinkedList<>();

        gridFSBucket.find().forEach((Consumer<? super GridFSFile>) file -> {
            // Example: bucket "docs" and filename "x/y" give the key "docs/x/y".
            String key = file.getMetadata().get("bucket") + "/" + file.getFilename();

            if (files.contains(key)) {
                dup.add(file.getObjectId());
            } else {
                files.add(key);
            }
        });

        dup.forEach(file -> {
            LOG.info("Remove file duplicate {}", file);
            gridFSBucket.delete(file);
        });
    }

    /**
     * A URI without an explicit port reports -1, which is replaced by the driver's default MongoDB
     * port.
     */
    private ServerAddress createAddress(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort();

        return new ServerAddress(host, port == -1 ? ServerAddress.defaultPort() : port);
    }

    /**
     * Raises ObjectNotFound or ObjectOutOfDate when the stored file does not match what the caller
     * expects, and returns quietly otherwise.
     */
    private void checkReadAccess(FileRef fileRef, QuavilorFileMetadata currentFile, UserInfo userInfo)
        throws ObjectOutOfDate, ObjectNotFound {
        Version version = fileRef.getVersion();
        LocalDateTime date = fileRef.getLastModified();

        // A file the user may not read is treated exactly like a missing one, so the caller cannot
        // tell the two apart.
        if (currentFile != null) {
            ObjectAcl objectAcl = currentFile.getAcl();
            if (!objectAcl.hasReadPermission(userInfo)) {
                currentFile = null;
            }
        }

        // With no version requested, a missing file is ObjectNotFound. If the caller expected a
        // version, it is ObjectOutOfDate carrying a versionless ref, which signals that the file
        // is gone.
        if (currentFile == null) {
            if (version.isNone()) {
                throw new ObjectNotFound(fileRef);
            } else {
                throw new ObjectOutOfDate(new FileRef(fileRef.getBucket(), fileRef.getId(), Version.NONE, null));
            }
        } else if (!version.isNone() && version.neq(currentFile.getVersion())) {
            throw new ObjectOutOfDate(currentFile.getRef());
        } else if (date != null && date.isBefore(currentFile.getLastModified())) {
            // Stored dates are whole seconds. A ref date of 10:00:05 against a stored 10:00:07
            // fails here, while equal times pass.
            throw new ObjectOutOfDate(currentFile.getRef());
        }
    }

    /**
     * Has the same outcomes as checkReadAccess, but existence is checked before permission, and a
     * file the user may not write raises PermissionDenied instead of being hidden. Callers that
     * create files catch ObjectNotFound and treat absence as leave to create.
     */
    private void checkWriteAccess(ModifiedAtRef fileRef, QuavilorFileMetadata currentFile, UserInfo userInfo)
        throws PermissionDenied, ObjectOutOfDate, ObjectNotFound {
        Version version = fileRef.getVersion();
        LocalDateTime date = fileRef.getLastModified();

        if (currentFile == null) {
            if (version.isNone()) {
                throw new ObjectNotFound(fileRef);
            } else {
                throw new ObjectOutOfDate(new FileRef(fileRef.getBucket(), fileRef.getId(), Version.NONE, null));
            }
        } else if (!currentFile.getAcl().hasWritePermission(userInfo)) {
            throw new PermissionDenied("Write permissions are required to modify a file.");
        } else if (!version.isNone() && version.neq(currentFile.getVersion())) {
            throw new ObjectOutOfDate(currentFile.getRef());
        } else if (date != null && date.isBefore(currentFile.getLastModified())) {
            throw new ObjectOutOfDate(currentFile.getRef());
        }
    }

    /**
     * Looks up by the ref's bucket name and object key; the unique index means at most one file
     * matches.
     */
    private GridFSFile getFile(VersionedRef ref) {
        return getFile(ref.getBucket().getName(), ref.getId().getKey());
    }

    private GridFSFile getFile(String bucket, String filename) {
        Document query = new Document("metadata.bucket", bucket)
                .append("filename", filename);

        // first() gives null when nothing matches, and fileMetadata passes that on as null
        // metadata.
        return gridFSBucket.find(query).first();
    }

    @Override
    public QuavilorFileMetadata loadMetadata(FileRef fileRef, UserInfo userInfo)
        throws ObjectNotFound, ObjectOutOfDate {
        // A missing or unreadable file reaches checkReadAccess as null and becomes ObjectNotFound
        // or ObjectOutOfDate.
        GridFSFile file = getFile(fileRef);
        QuavilorFileMetadata metadata = fileMetadata(fileRef.getBucket(), file);

        checkReadAccess(fileRef, metadata, userInfo);
        return metadata;
    }

    @Override
    public QuavilorFile download(FileRef fileRef, UserInfo userInfo)
        throws IOException, ObjectNotFound, ObjectOutOfDate, BucketNotFound {
        GridFSFile file = getFile(fileRef);
        QuavilorFileMetadata metadata = fileMetadata(fileRef.getBucket(), file);

        checkReadAccess(fileRef, metadata, userInfo);
        final GridFSDownloadStream gridFSDownloadStream;
        // The file can vanish between lookup and opening the stream; the driver's
        // MongoGridFSException is then reported as ObjectNotFound.
        try {
            gridFSDownloadStream = gridFSBucket
                    .openDownloadStream(file.getObjectId())
                    .batchSize(batchSize);
        } catch (MongoGridFSException ignore) {
            throw new ObjectNotFound(fileRef);
        }

        // Wraps the GridFS stream as a channel; the caller owns it and must close it to release
        // the download stream.
        ReadableByteChannel stream = new ReadableByteChannel() {
            private boolean open = true;

            @Override
            public boolean isOpen() {
                return open;
            }

            @Override
            public int read(ByteBuffer buffer) throws IOException {
                // ByteBufferUtil.readFrom fills the buffer from the stream, and its result is
                // returned as the channel's byte count.
                return ByteBufferUtil.readFrom(buffer, gridFSDownloadStream);
            }

            @Override
            public void close() throws IOException {
                gridFSDownloadStream.close();
                open = false;
            }
        };
        return new QuavilorFile(metadata, stream);
    }

    /**
     * Both buffer sizes equal the configured chunk size.
     */
    @Override
    public int getDownloadBufferSize() {
        return chunkSize;
    }

    @Override
    public int getUploadBufferSize() {
        return chunkSize;
    }

    /**
     * Checks the target, then returns a channel that streams into a new GridFS file. The new or
     * replacing file takes effect only when the channel is closed, and the outcome is written back
     * into oFile.
     */
    @Override
    public AbortableWritableByteChannel upload(final QuavilorFileMetadata oFile, final boolean asNewFile, UserInfo userInfo)
        throws ObjectOutOfDate, PermissionDenied, ObjectExists {
        final GridFSFile currentFile = getFile(oFile);
        final QuavilorFileMetadata fileMetadata = fileMetadata(oFile.getBucket(), currentFile);
        final boolean fileExists = currentFile != null;

        // With asNewFile, an existing name is a conflict, and this is checked before any
        // permission check.
        if (asNewFile && currentFile != null) {
            throw new ObjectExists(fileMetadata);
        }

        // ObjectNotFound only means the file is absent, so creation goes on; a version mismatch, a
        // stale date or a missing write permission still stops the upload.
        try {
            checkWriteAccess(oFile, fileMetadata, userInfo);
        } catch (ObjectNotFound ignore) {
            // ok, new file to create
        }

        final Document metadata = new Document();
        metadata.put("bucket", oFile.getBucket().getName());
        metadata.put("acl", oFile.getAcl());
        metadata.put("contentType", oFile.getMimeType().toString());

        // Null values and keys recognised by QuavilorHttpHeader are left out, so only custom
        // headers are stored.
        final Map<String, String> customMetadata = oFile.getCustomMetadata()
                .entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> !QuavilorHttpHeader.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        metadata.put("customHeaders", customMetadata);

        // A replaced file's creation time is carried over, falling back to its last modified time.
        // It is stored as an RFC 1123 string that fileMetadata parses back.
        if (fileMetadata != null) {
            LocalDateTime date = Optional.ofNullable(fileMetadata.getCreatedAt())
                    .orElse(fileMetadata.getLastModified());

            if (date != null) {
                metadata.put("createdAt", date
                        .atZone(ZoneOffset.UTC)
                        .format(DateTimeFormatter.RFC_1123_DATE_TIME)
                );
            }
        }

        // an existing file is replaced by uploading under a temporary name and renaming afterwards
        final String origFilename = oFile.getId().getKey();
        // Example: replacing "a.txt" writes "a.txt_bq_temporary", so the unique index accepts it
        // while a.txt stays readable; a new file is written under its own name at once.
        String filename = fileExists ? origFilename + "_bq_temporary" : origFilename;

        final GridFSUploadStream uploadStream = gridFSBucket.openUploadStream(
                filename,
                new GridFSUploadOptions().metadata(metadata));

        return new AbortableWritableByteChannel() {
            private boolean open    = true;
            private boolean aborted = false;

            @Override
            public boolean isOpen() {
                return open;
            }

            // Writes the buffers in order and returns the total number of bytes written.
            @Override
            public int write(List<ByteBuffer> byteBuffers) throws IOException {
                int size = 0;

                for (ByteBuffer buffer : byteBuffers) {
                    size += ByteBufferUtil.writeTo(buffer, uploadStream);
                }
                return size;
            }

            @Override
            public int write(ByteBuffer buffer) throws IOException {
                return ByteBufferUtil.writeTo(buffer, uploadStream);
            }

            // Stops the GridFS upload and marks the channel closed and aborted, so callers can see
            // the data was discarded.
            @Override
            public void abort() throws IOException {
                uploadStream.abort();
                open = false;
                aborted = true;
            }

            @Override
            public boolean isAborted() {
                return aborted;
            }

            // Closing the stream inserts the file document. A duplicate-key error means another
            // upload already holds the same name, so this upload's chunks are deleted by file id
            // and a Conflict is raised.
            @Override
            public void close() throws IOException {
                open = false;

                try {
                    uploadStream.close();
                } catch (DuplicateKeyException e) {
                    gridfsChunks.deleteMany(new Document("files_id", uploadStream.getFileId()));
                    throw new IOException(new Conflict("A concurrent file upload on the same file is not supported."));
                } catch (MongoException e) {
                    // 11000 is MongoDB's duplicate key error code, checked here for errors that do
                    // not surface as DuplicateKeyException.
                    if (e.getCode() == 11000) {
                        gridfsChunks.deleteMany(new Document("files_id", uploadStream.getFileId()));
                        throw new IOException(new Conflict("A concurrent file upload on the same file is not supported."));
                    } else {
                        throw e;
                    }
                }

                // The stored file is read back to get the md5 version and upload date set by the
                // server.
                GridFSFile file = getFile(oFile.getBucket().getName(), filename);
                QuavilorFileMetadata newMetadata = fileMetadata(oFile.getBucket(), file);

                // An identical md5 means the content did not change. The new copy is deleted, the
                // channel reports aborted, and oFile takes the existing file's version and dates,
                // so the stored file stays as it was.
                if (fileExists && fileMetadata.getVersion().equals(newMetadata.getVersion())) {
                    deleteFile(file);
                    aborted = true;
                    oFile.setVersion(fileMetadata.getVersion());
                    oFile.setLastModified(fileMetadata.getLastModified());
                    oFile.setCreatedAt(fileMetadata.getCreatedAt());
                    oFile.getCustomMetadata().put(QuavilorFileMetadata.CUSTOM_CONTENT_HASH, fileMetadata.getVersion().getAsString());
                } else {
                    // The old file is deleted before the rename, because the unique index would
                    // reject two files with the original name.
                    if (fileExists) {
                        deleteFile(currentFile);
                        gridFSBucket.rename(file.getObjectId(), origFilename);
                        oFile.setId(new info.quavilor.common.typesystem.ObjectId(origFilename));
                    }
                    // oFile ends up describing the stored file, with its content hash also set as
                    // custom metadata.
                    oFile.setVersion(newMetadata.getVersion());
                    oFile.setLastModified(newMetadata.getLastModified());
                    oFile.setCreatedAt(newMetadata.getCreatedAt());
                    oFile.getCustomMetadata().put(QuavilorFileMetadata.CUSTOM_CONTENT_HASH, newMetadata.getVersion().getAsString());
                }
            }
        };
    }

    /**
     * Deleting a file that is already gone raises MongoGridFSException, which is ignored.
     */
    private void deleteFile(GridFSFile file) {
        try {
            gridFSBucket.delete(file.getObjectId());
        } catch (MongoGridFSException ignore) {
            // nothing to delete.
        }
    }

    /**
     * Builds the custom header map for a $set update. The dotted key replaces the whole
     * customHeaders map inside metadata, so entries not sent again are dropped.
     */
    private void copyCustomMetadata(Document metadata, QuavilorFileMetadata oFile) {
        Map<String, String> customHeaders = oFile.getCustomMetadata().entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> !QuavilorHttpHeader.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        metadata.put("metadata.customHeaders", customHeaders);
    }

    /**
     * Reads the stored customHeaders map back into oFile; files without one get no custom metadata
     * added.
     */
    private void copyCustomMetadata(QuavilorFileMetadata oFile, Document metadata) {
        Map<String, String> customHeader = metadata.get("customHeaders", Map.class);

        if (customHeader != null) {
            oFile.addAllCustomMetadata(customHeader);
        }
    }

    @Override
    public void delete(FileRef fileRef, UserInfo userInfo)
        throws ObjectOutOfDate, PermissionDenied {
        // Deleting a missing file does nothing, unless a version was expected, in which case
        // checkWriteAccess throws ObjectOutOfDate.
        GridFSFile currentFile = getFile(fileRef);
        QuavilorFileMetadata metadata = fileMetadata(fileRef.getBucket(), currentFile);

        try {
            checkWriteAccess(fileRef, metadata, userInfo);
        } catch (ObjectNotFound ignore) {
            return;
        }

        gridFSBucket.delete(currentFile.getObjectId());
    }

    /**
     * Lists, in filename order, the files the user may read under a path prefix, optionally after
     * a start key. Without deep, entries inside subfolders collapse into one ref per folder.
     */
    @Override
    public List<FileRef> listFiles(Bucket bucket, String path, String start, int count, boolean deep, UserInfo userInfo) {
        // Example: count -1 or 5000 gives 1000, and count 20 gives 20; folder entries count toward
        // this limit too.
        int maxKeys = count == -1 ? 1000 : Math.min(count, 1000);
        Document query = createAclQuery(userInfo, false);
        query.append("metadata.bucket", bucket.getName());

        List<BasicDBObject> filenameSelectors = new ArrayList<>();
        // The first character of path, and of start below, is dropped before matching stored
        // filenames; for example "/img/" becomes the prefix "img/".
        path = path.substring(1);
        // Pattern.quote makes the prefix match literally, so a dot or bracket in a path is not a
        // regex operator.
        filenameSelectors.add(new BasicDBObject("filename", new BasicDBObject("$regex", "^" + Pattern.quote(path))));

        if (start != null) {
            start = start.substring(1);
            filenameSelectors.add(new BasicDBObject("filename", new BasicDBObject("$gt", start)));
        }

        // Two conditions on filename cannot share one document key, so they go into $and; with
        // only the prefix, it is set directly.
        if (filenameSelectors.size() > 1) {
            query.append("$and", filenameSelectors);
        } else {
            query.append("filename", filenameSelectors.get(0).get("filename"));
        }

        List<FileRef> files = new ArrayList<>(maxKeys);
        GridFSFindIterable cursor = gridFSBucket
                .find(query)
                .sort(new Document("filename", 1));

        // Sorting by filename keeps the files of one folder together, so comparing with the last
        // folder emitted is enough to emit each folder once.
        String lastFolder = "";
        for (GridFSFile file : cursor) {
            if (files.size() >= maxKeys) {
                break;
            }

            String filename = file.getFilename().substring(path.length());
            boolean isInSubfolder = filename.contains("/");

            if (deep || !isInSubfolder) {
                files.add(fileRef(bucket, file));
            } else {
                // Example: prefix "img/" with files "img/a.png", "img/sub/x" and "img/sub/y" gives
                // the ref "img/a.png" and a single folder ref "img/sub/".
                String currentFolder = filename.substring(0, filename.indexOf("/") + 1);
                if (!currentFolder.equals(lastFolder)) {
                    files.add(new FileRef(bucket, new info.quavilor.common.typesystem.ObjectId(path + currentFolder)));
                    lastFolder = currentFolder;
                }
            }
        }
        return files;
    }

    private FileRef fileRef(Bucket bucket, GridFSFile file) {
        // The upload date is taken in UTC and cut to whole seconds, so 10:00:05.730 becomes
        // 10:00:05, the same precision fileMetadata uses.
        LocalDateTime date = file
                .getUploadDate()
                .toInstant()
                .atZone(ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.SECONDS)
                .toLocalDateTime();
        if (file != null) {
            return fileRef(bucket, file.getFilename(), file.getMD5(), date);
        } else {
            return null;
        }
    }

    /**
     * The md5 value becomes the version, so equal content gives equal versions.
     */
    private FileRef fileRef(Bucket bucket, String filename, String md5, LocalDateTime uploadDate) {
        return new FileRef(
                bucket,
                new info.quavilor.common.typesystem.ObjectId(filename),
                new Version(md5),
                uploadDate);
    }

    /**
     * A null file gives null metadata, which is how absence reaches the access checks.
     */
    private QuavilorFileMetadata fileMetadata(Bucket bucket, GridFSFile file) {
        if (file != null) {
            return fileMetadata(bucket,
                    file.getFilename(),
                    file.getMD5(),
                    file.getUploadDate(),
                    file.getLength(),
                    file.getMetadata());
        } else {
            return null;
        }
    }

    /**
     * Converts a raw fs.files document, such as the findOneAndUpdate result, using the field names
     * GridFS writes.
     */
    private QuavilorFileMetadata fileMetadata(Bucket bucket, Document result) {
        return fileMetadata(bucket,
                result.getString("filename"),
                result.getString("md5"),
                result.getDate("uploadDate"),
                result.getLong("length"),
                result.get("metadata", Document.class)
        );
    }

    private QuavilorFileMetadata fileMetadata(Bucket bucket,
                                             String filename, String md5, Date uploadDate,
                                             long length, Document metadata) {
        // The metadata document must hold acl and contentType. The ACL is turned into BSON and
        // decoded by the codec registered in configure.
        BsonDocumentReader reader = new BsonDocumentReader(
                metadata.get("acl", Document.class)
                        .toBsonDocument(null, db.getCodecRegistry())
        );
        ObjectAcl acl = db.getCodecRegistry()
                .get(ObjectAcl.class)
                .decode(reader, DecoderContext.builder().build());
        MediaType mediaType = MediaType.parse(metadata.getString("contentType"));
        LocalDateTime date = uploadDate.toInstant()
                .atZone(ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.SECONDS)
                .toLocalDateTime();

        // Files without a stored createdAt report their upload date as creation time; upload and
        // updateFileMetadata write it in RFC 1123 form, which is parsed here.
        LocalDateTime createdAtDate = date;
        String createdAtString = metadata.getString("createdAt");
        if (createdAtString != null) {
            createdAtDate = OffsetDateTime.parse(createdAtString, DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDateTime();
        }

        QuavilorFileMetadata fileMetadata = new QuavilorFileMetadata(
                fileRef( bucket, filename, md5, date ),
                length,
                mediaType,
                acl,
                createdAtDate);

        copyCustomMetadata( fileMetadata, metadata );
        return fileMetadata;
    }

    /**
     * Rewrites the ACL and custom headers of an existing file without touching its content, so the
     * md5 version stays the same while lastModified moves.
     */
    @Override
    public QuavilorFileMetadata updateFileMetadata(QuavilorFileMetadata fileMetadata, UserInfo userInfo) throws ObjectNotFound, PermissionDenied, ObjectOutOfDate {
        GridFSFile file = getFile(fileMetadata);
        QuavilorFileMetadata oldMetadata = fileMetadata(fileMetadata.getBucket(), file);
        // A missing file throws here in every case, so file and oldMetadata are not null below.
        checkWriteAccess(fileMetadata, oldMetadata, userInfo);

        Document metadataDoc = new Document();

        if (oldMetadata != null) {
            LocalDateTime date = Optional.ofNullable(oldMetadata.getCreatedAt())
                    .orElse(oldMetadata.getLastModified());

            if (date != null) {
                metadataDoc.append("metadata.createdAt", date
                        .atZone(ZoneOffset.UTC)
                        .format(DateTimeFormatter.RFC_1123_DATE_TIME));
            }

            // The old file's internal headers are merged into the request's custom metadata before
            // that map is copied into the update.
            fileMetadata.getCustomMetadata().putAll(oldMetadata.getInternalHeaders());
        }
        metadataDoc.append("metadata.acl", fileMetadata.getAcl());
        copyCustomMetadata( metadataDoc, fileMetadata );

        // $currentDate sets uploadDate to the server time, which is read back as lastModified, so
        // clients holding the previous date become out of date.
        Document update = new Document("$set", metadataDoc).append("$currentDate", new Document("uploadDate", true));
        // Returning the document after the update gives the new uploadDate without a second query.
        FindOneAndUpdateOptions updateOptions = new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER);

        Document result = gridfsFiles.findOneAndUpdate(new Document("_id", file.getId()), update, updateOptions);

        return fileMetadata(fileMetadata.getBucket(), result);
    }

    /**
     * Deletes file documents and their chunks in batches of 100 ids, and returns refs for the
     * results that carried a filename. Example: 250 results are deleted in batches of 100 and 100
     * inside the loop, then the last 50 after it.
     */
    public List<FileRef> doDeleteFiles(Bucket bucket, FindIterable<Document> results) {
        List<ObjectId> ids = new ArrayList<>(100);
        List<FileRef> refList = new LinkedList<>();

        for (Document result : results) {
            if (result.containsKey("filename")) {
                refList.add(new FileRef(bucket, new info.quavilor.common.typesystem.ObjectId(result.getString("filename"))));
            }
            ids.add(result.getObjectId("_id"));
            if (ids.size() == 100) {
                gridfsFiles.deleteMany(new Document("_id", new Document("$in", ids)));
                gridfsChunks.deleteMany(new Document("files_id", new Document("$in", ids)));
                ids.clear();
            }
        }
        if (ids.size() > 0) {
            gridfsFiles.deleteMany(new Document("_id", new Document("$in", ids)));
            gridfsChunks.deleteMany(new Document("files_id", new Document("$in", ids)));
        }

        return refList;
    }

    @Override
    public List<FileRef> deleteFiles(Bucket bucket, String path, UserInfo userInfo) {
        // Deletes every file whose name starts with path and which the user may both read and
        // write; the path is matched as given.
        Document query = createAclQuery(userInfo, true);
        query.append("metadata.bucket", bucket.getName());
        query.append("filename", new BasicDBObject("$regex", "^" + Pattern.quote(path)));

        return doDeleteFiles(bucket, gridfsFiles
                .find(query)
                .projection(new Document("_id", 1).append("filename", 1)));
    }

    /**
     * Removes all files of the bucket with no ACL filter; the projection holds only _id, so
     * doDeleteFiles collects no refs here.
     */
    public void deleteBucket(Bucket bucket) throws BucketNotFound {
        FindIterable<Document> results = gridfsFiles
                .find(new Document("metadata.bucket", bucket.getName()))
                .projection(new Document("_id", 1));
        doDeleteFiles(bucket, results);
    }

    @Override
    public QuavilorFileMetadata revalidate(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, BucketNotFound {
        // Returns metadata alone when the caller's copy is current, and a full download when it is
        // not.
        GridFSFile file = getFile(fileRef);
        if (file == null) {
            throw new ObjectNotFound(fileRef);
        }

        QuavilorFileMetadata currentFile = fileMetadata( fileRef.getBucket(), file );

        // An empty version list never counts as changed; otherwise the file has changed when none
        // of the listed versions equals the current md5 version.
        boolean versionChanged = !fileRef.getVersions().isEmpty();
        if (versionChanged) {
            versionChanged = fileRef.getVersions().stream().noneMatch(currentFile.getVersion()::eq);
        }
        LocalDateTime modifiedSince = fileRef.getLastModified();
        boolean lastModifiedChanged = modifiedSince != null && currentFile.getLastModified().isAfter(modifiedSince);

        if (versionChanged || lastModifiedChanged) {
            // The download gets a ref built only from bucket and id, so the caller's version and
            // date play no part in its read check; an ObjectOutOfDate from it is rethrown
            // unchecked.
            try {
                return download( new FileRef(fileRef.getBucket(), fileRef.getId()), userInfo);
            } catch (ObjectOutOfDate e) {
                throw new RuntimeException( e );
            }
        } else {
            return currentFile;
        }
    }

    /**
     * Builds a filter on metadata.acl for non-admin users, while admins get an empty filter that
     * matches every file. Role ids go in negated and the user id positive; none may appear in rd
     * (or wd), and ra (or wa) must contain one of them or be absent.
     */
    public static Document createAclQuery(UserInfo userInfo, boolean checkWrite) {
        Document query = new Document();

        if (!userInfo.isAdmin()) {
            final Set<Integer> rules;

            // role ids are matched as negative numbers, the user id as a positive one
            if (!userInfo.getUserId().equals(ObjectRef.ANONYMOUS.getId())) {
                // Example: user 7 with roles 2 and 3 gives {-2, -3, 7}; the anonymous user adds
                // nothing.
                rules = Arrays.stream(userInfo.getRoleIds())
                        .map(id -> -id.getAsInt())
                        .collect(Collectors.toSet());
                rules.add(userInfo.getUserId().getAsInt());
            } else {
                rules = new HashSet<>();
            }

            // Each $nin gets a copy of the set taken before null is added, so a file with no value
            // under that key is not excluded by it.
            query.put("metadata.acl.rd", new Document("$nin", new HashSet(rules)));

            if (checkWrite) {
                query.put("metadata.acl.wd", new Document("$nin", new HashSet(rules)));
            }

            // With null added, $in also matches files where the key is missing or null. An
            // anonymous user, whose set is then just {null}, sees only such files.
            rules.add(null);

            query.put("metadata.acl.ra", new Document("$in", rules));

            if (checkWrite) {
                query.put("metadata.acl.wa", new Document("$in", rules));
            }
        }

        return query;
    }
}
