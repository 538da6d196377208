package info.quavilor.pluggable;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the files of the file buckets
 */
public interface FileCRUD {

	public int getUploadBufferSize();

	public int getDownloadBufferSize();

	public QuavilorFile download(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, ObjectOutOfDate, BucketNotFound;

	/**
	 * @param asNewFile true if the file must not exist yet
	 * @return the channel the content is written to
	 */
	public AbortableWritableByteChannel upload(QuavilorFileMetadata fileMetadata, boolean asNewFile, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied, ObjectExists;

	public void delete(FileRef fileRef, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied;

	/**
	 * @return the metadata if the client's version is current, otherwise the current file
	 */
	public QuavilorFileMetadata revalidate(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, BucketNotFound;

	/**
	 * Lists the files under path, sorted by name.
	 *
	 * @param start the exclusive path to start after, or null
	 * @param count the maximal number of refs, -1 for the backend's page size
	 * @param deep  false to list the subfolders of path instead of their files
	 */
	public List<FileRef> listFiles(Bucket bucket, String path, String start, int count, boolean deep, UserInfo userInfo);

	/**
	 * Lists all files of the bucket, page by page.
	 */
	public default List<FileRef> listFiles(Bucket bucket, UserInfo userInfo) {
		List<FileRef> files = new ArrayList<>();
		List<FileRef> page = listFiles(bucket, "/", null, -1, true, userInfo);
		while (!page.isEmpty()) {
			files.addAll(page);
			page = listFiles(bucket, "/", "/" + page.get(page.size() - 1).getId().getKey(), -1, true, userInfo);
		}
		return files;
	}

	public QuavilorFileMetadata updateFileMetadata(QuavilorFileMetadata fileMetadata, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied, ObjectNotFound;

	/**
	 * Deletes all files of the bucket
	 */
	public void deleteBucket(Bucket bucket) throws BucketNotFound;

	public QuavilorFileMetadata loadMetadata(FileRef fileRef, UserInfo userInfo) throws ObjectNotFound, ObjectOutOfDate;

	/**
	 * Deletes all files under path the user may write.
	 *
	 * @return the refs of the deleted files
	 */
	public List<FileRef> deleteFiles(Bucket bucket, String path, UserInfo userInfo);
}
