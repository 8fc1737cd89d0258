/*
 * Stores byte arrays in a GridFS bucket named "files" in the database "gridfstest", then reads
 * them back by file name and revision and queries their file infos. Uploading twice under one name
 * makes two revisions. A plain download returns the newest, and revision 0 returns the oldest.
 * find returns an iterator of file infos that supports sort, limit, map, first and forEach.
 */
package coldfusion.nosql.mongo;

import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.runtime.UDFMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** A GridFS bucket: upload with options, download by name and revision, find the file infos. */
class GridFSTest {

    static MongoTestSupport support;

    @BeforeAll
    static void start() throws Exception {
        support = MongoTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /**
     * The strings are ASCII, so the byte lengths equal their character counts: "first" is 5 bytes
     * and "the second revision" is 19.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void uploadRevisionsDownloadAndFind() throws Throwable {
        Object bucket = call(call(support.handle, "db", "gridfstest"), "createBucket", "files");
        byte[] first = bytes("first");
        byte[] second = bytes("the second revision");
        // A chunk size of 4 splits the 5 bytes into 2 chunks. The metadata is stored with the file
        // info and read back later.
        Object id = call(bucket, "upload", "report.txt", first, struct("chunkSizeBytes", 4, "metadata", struct("rev", 1)));
        assertInstanceOf(CFMongoObjectID.class, id);
        call(bucket, "upload", "report.txt", second, struct("chunkSizeBytes", 4, "metadata", struct("rev", 2)));
        call(bucket, "upload", "other.txt", bytes("other"));

        assertArrayEquals(second, (byte[]) call(bucket, "download", "report.txt"));
        // Revision 0 selects the first upload under the name.
        assertArrayEquals(first, (byte[]) call(bucket, "download", "report.txt", struct("revision", 0)));

        Object found = call(bucket, "find", struct("filename", "report.txt"));
        // Sorting by length in descending order and limiting to 1 picks the 19-byte second
        // revision.
        List<?> infos = (List<?>) call(call(call(found, "sort", struct("length", -1)), "limit", 1), "toArray");
        assertEquals(1, infos.size());
        Map info = (Map) infos.get(0);
        assertEquals("report.txt", info.get("filename"));
        // The info exposes the length as a long under "size".
        assertEquals((long) second.length, info.get("size"));
        assertEquals(4, info.get("chunkSize"));
        assertEquals(2, ((Number) ((Map) info.get("metadata")).get("rev")).intValue());

        // Ascending length puts the 5-byte revision before the 19-byte one.
        Object sizes = call(call(call(bucket, "find", struct("filename", "report.txt")), "sort", struct("length", 1)), "map",
                new UDFMethod(args -> ((Map) args[0]).get("filename") + ":" + ((Map) args[0]).get("size")));
        assertEquals(List.of("report.txt:5", "report.txt:19"), call(sizes, "toArray"));
        assertEquals("report.txt:5", call(sizes, "first"));
        List<Object> seen = new ArrayList<>();
        // The forEach callback's second argument is a 1-based position.
        call(sizes, "forEach", new UDFMethod(args -> seen.add(args[0] + "@" + args[1])));
        assertEquals(List.of("report.txt:5@1", "report.txt:19@2"), seen);
    }
}
