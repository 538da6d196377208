/*
 * Archives two files with FileArchives for each supported extension, checks the format's signature
 * bytes at their offset, then unpacks the result and compares names and contents. Writing goes
 * through compress and then archive on one output stream; reading goes through decompress and then
 * unarchive. Extensions without a type give an empty Optional.
 */
package info.quavilor.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The archive type follows the extension, and files archived in that type read back unchanged.
 */
class FileArchivesTest {

    /**
     * The columns are the extension, the expected type, the signature offset and the expected
     * signature bytes; the upper-case .TGZ must resolve as well.
     */
    @ParameterizedTest
    @CsvSource({".zip, ZIP, 0, PK", ".tar, TAR, 257, ustar", ".tar.gz, TAR_GZ, 0, '\u001f\u008b'", ".TGZ, TAR_GZ, 0, '\u001f\u008b'"})
    void roundTripByExtension(String extension, ArchiveType expected, int offset, String magic) throws Exception {
        ArchiveType type = ArchiveType.fromExtension(extension).orElseThrow();
        assertEquals(expected, type);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a", "text".getBytes());
        // 70,000 random bytes from a fixed seed, so the content is the same on every run.
        files.put("dir/b.bin", new byte[70_000]);
        new Random(1).nextBytes(files.get("dir/b.bin"));

        FileArchives archives = new FileArchives();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive stream wraps the compressing stream, and closing it at the end of the block
        // finishes both. Only after that close does the buffer hold the complete archive that the
        // next step reads.
        try (ArchiveOutputStream out = archives.archive(type, archives.compress(type, bytes))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // The entry takes its name from the ObjectId key and its size from the metadata,
                // and it is created before any content is written.
                QuavilorFileMetadata metadata = new QuavilorFileMetadata(new Bucket("www", Bucket.BucketType.file),
                        new ObjectId(file.getKey()), Version.NONE, file.getValue().length, null);
                QuavilorFile quavilorFile = new QuavilorFile(metadata, Channels.newChannel(new ByteArrayInputStream(file.getValue())));
                out.putArchiveEntry(archives.createArchiveEntry(type, quavilorFile));
                out.write(file.getValue());
                out.closeArchiveEntry();
            }
        }
        byte[] archive = bytes.toByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so this comparison is byte by byte.
        assertEquals(magic, new String(archive, offset, magic.length(), StandardCharsets.ISO_8859_1));

        Map<String, byte[]> read = new LinkedHashMap<>();
        try (ArchiveInputStream in = archives.unarchive(type, archives.decompress(type, new ByteArrayInputStream(archive)), false)) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Reads the current entry up to its end; getNextEntry then moves on to the next
                // entry.
                read.put(entry.getName(), ((InputStream) in).readAllBytes());
            }
        }
        assertEquals(files.keySet(), read.keySet());
        files.forEach((name, content) -> assertArrayEquals(content, read.get(name), name));
    }

    @ParameterizedTest
    @ValueSource(strings = {".gz", ".rar", "zip", ""})
    void otherExtensionsHaveNoType(String extension) {
        // A compression-only extension, an unknown one, one without its dot, and the empty string
        // all have no type.
        assertEquals(Optional.empty(), ArchiveType.fromExtension(extension));
    }
}
