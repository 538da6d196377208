/*
 * Presents a single FileCRUD implementation, taken from the registry once at construction, behind
 * the FileCRUD interface. Every method forwards its arguments unchanged and returns the delegate's
 * result. Checked exceptions such as ObjectNotFound or PermissionDenied propagate as the delegate
 * throws them.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.Cachable;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.io.IOException;
import java.util.List;

public class FileCrudMediator implements FileCRUD {

    private final FileCRUD delegate;

    @Inject
    public FileCrudMediator(QuavilorRegistry registry) {
        this.delegate = registry.getAnyImplementation(FileCRUD.class);
    }

    @Override
    public int getUploadBufferSize() {
        return delegate.getUploadBufferSize();
    }

    @Override
    public int getDownloadBufferSize() {
        return delegate.getDownloadBufferSize();
    }

    @Override
    public QuavilorFile download(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, ObjectOutOfDate, BucketNotFound {
        return delegate.download(fileRef, userInfo);
    }

    @Override
    public AbortableWritableByteChannel upload(QuavilorFileMetadata fileMetadata, boolean asNewFile, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied, ObjectExists {
        return delegate.upload(fileMetadata, asNewFile, userInfo);
    }

    @Override
    public void delete(FileRef fileRef, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied {
        delegate.delete(fileRef, userInfo);
    }

    @Override
    public QuavilorFileMetadata revalidate(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, BucketNotFound {
        return delegate.revalidate(fileRef, userInfo);
    }

    @Override
    public List<FileRef> listFiles(Bucket bucket, String path, String start, int count, boolean deep, UserInfo userInfo) {
        return delegate.listFiles(bucket, path, start, count, deep, userInfo);
    }

    @Override
    public List<FileRef> listFiles(Bucket bucket, UserInfo userInfo) {
        return delegate.listFiles(bucket, userInfo);
    }

    @Override
    public QuavilorFileMetadata updateFileMetadata(QuavilorFileMetadata fileMetadata, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied, ObjectNotFound {
        return delegate.updateFileMetadata(fileMetadata, userInfo);
    }

    @Override
    public void deleteBucket(Bucket bucket) throws BucketNotFound {
        delegate.deleteBucket(bucket);
    }

    @Override
    public QuavilorFileMetadata loadMetadata(FileRef fileRef, UserInfo userInfo) throws ObjectNotFound, ObjectOutOfDate {
        return delegate.loadMetadata(fileRef, userInfo);
    }

    @Override
    public List<FileRef> deleteFiles(Bucket bucket, String path, UserInfo userInfo) {
        return delegate.deleteFiles(bucket, path, userInfo);
    }
}
