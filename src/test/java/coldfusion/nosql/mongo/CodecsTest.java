/*
 * Checks how the wrappers convert host values to BSON and back: every supported value kind in one
 * document, images and PDFs, timestamps, UUIDs, big integers and references used as filters,
 * components and queries, ids reported by insertMany, and distinct, both plain and cached. Besides
 * the shared handle, start() opens a second handle from the same settings with caseSensitivity on,
 * and the round-trip test runs against both to compare how keys that differ only in case are kept.
 * stop() closes the extra handle before the shared one.
 */
package coldfusion.nosql.mongo;

import coldfusion.nosql.mongo.bson.types.CFBsonJS;
import coldfusion.nosql.mongo.bson.types.CFBsonMaxKey;
import coldfusion.nosql.mongo.bson.types.CFBsonMinKey;
import coldfusion.nosql.mongo.bson.types.CFBsonTimeStamp;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.nosql.mongo.bson.types.CFMongoObjectID;
import coldfusion.nosql.mongo.bson.types.CFMongoRegExp;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.imq.imqTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

/** Value mapping both ways, generated ids in insert results, distinct over mixed values. */
class CodecsTest {

    static MongoTestSupport support;
    static Object db;
    /**
     * Handle whose returned documents are plain maps that keep keys differing only in case.
     */
    static CFMongoServiceHandle caseHandle;

    @BeforeAll
    static void start() throws Throwable {
        support = MongoTestSupport.start();
        db = call(support.handle, "db", "codecstest");
        // settings() gives the shared handle's connection settings; adding caseSensitivity makes
        // the second handle from them.
        Struct settings = support.settings();
        settings.put("caseSensitivity", true);
        caseHandle = (CFMongoServiceHandle) support.factory.getServiceHandle(settings);
    }

    @AfterAll
    static void stop() throws Exception {
        caseHandle.close();
        support.close();
    }

    @Test
    void everyHostValueKindRoundTrips() throws Throwable {
        // Each pass writes to its own collection, valuesfalse or valuestrue, so the two handles
        // never read each other's document.
        for (boolean caseSensitive : new boolean[] {false, true}) {
            Object handle = caseSensitive ? caseHandle : support.handle;
            Object coll = call(call(handle, "db", "codecstest"), "collection", "values" + caseSensitive);
            CFMongoObjectID oid = new CFMongoObjectID();
            // refId serves both as a stored ObjectId value and as the reference target, so both
            // can be checked against the same id.
            CFMongoObjectID refId = new CFMongoObjectID();
            UUID uuid = UUID.randomUUID();
            Struct doc = struct("_id", oid, "inner", struct("deep", struct("n", new CFInteger(1))),
                    "arr", array(new CFInteger(1), "two", struct("three", 3)),
                    "int", new CFInteger(5), "long", new CFLong(6L), "double", new CFDouble(1.5),
                    "decimal", new CFBigDecimal("12.34"), "bigint", new CFBigInteger("123456789012345678901234"),
                    "bool", new CFBoolean(true), "date", new OleDateTime(1700000000123L),
                    "oid", new CFMongoObjectID(refId.getId()), "regex", new CFMongoRegExp("^a.c", "i"),
                    "ref", new CFMongoDBRef("people", refId, "codecstest"),
                    "js", new CFBsonJS("function() { return 1; }"),
                    "jsScope", support.factory.newBsonJS("function() { return x; }", struct("x", 1)),
                    "min", CFBsonMinKey.get(), "max", CFBsonMaxKey.get(),
                    "ts", new CFBsonTimeStamp(1700000000, 3), "bin", new byte[] {1, 2, 3},
                    "uuid", uuid, "nothing", null);
            // A plain Java map holds keys that differ only in case, at the top and nested.
            Map<String, Object> cased = new LinkedHashMap<>();
            cased.put("k", "lower");
            cased.put("K", "upper");
            doc.put("cased", cased);
            doc.put("Key", "lower");
            call(coll, "insertOne", doc);

            // The filter builds the scoped JavaScript directly while the document made it through
            // the factory, so the single match shows both encode to the same BSON.
            List<?> found = (List<?>) call(call(coll, "find",
                    struct("jsScope", new CFBsonJS("function() { return x; }", struct("x", 1)))), "toArray");
            assertEquals(1, found.size());
            Map back = (Map) found.get(0);
            assertEquals(oid, back.get("_id"));
            // Nested structs come back nested, and host integers come back as plain Integer.
            assertEquals(1, ((Map) ((Map) back.get("inner")).get("deep")).get("n"));
            Array arr = (Array) back.get("arr");
            // Arrays keep their order and their mix of element kinds.
            assertEquals(Arrays.asList(1, "two"), arr.subList(0, 2));
            assertEquals(3, ((Map) arr.get(2)).get("three"));
            assertEquals(5, back.get("int"));
            assertEquals(6L, back.get("long"));
            assertEquals(1.5, back.get("double"));
            assertEquals(new BigDecimal("12.34"), back.get("decimal"));
            // The CFBigInteger comes back as a BigDecimal with the same digits.
            assertEquals(new BigDecimal("123456789012345678901234"), back.get("bigint"));
            assertEquals(true, back.get("bool"));
            // The OleDateTime comes back as a Date with its milliseconds intact.
            assertEquals(new Date(1700000000123L), back.get("date"));
            assertEquals(refId, back.get("oid"));
            CFMongoRegExp regex = (CFMongoRegExp) back.get("regex");
            assertEquals("^a.c", regex.getPattern());
            assertEquals("i", regex.getOptions());
            CFMongoDBRef ref = (CFMongoDBRef) back.get("ref");
            assertEquals("people", ref.getRef().getCollectionName());
            assertEquals(refId.getId(), ref.getRef().getId());
            assertEquals("codecstest", ref.getRef().getDatabaseName());
            assertEquals("function() { return 1; }", ((CFBsonJS) back.get("js")).getCode());
            assertNull(((CFBsonJS) back.get("js")).getScope());
            assertEquals("function() { return x; }", ((CFBsonJS) back.get("jsScope")).getCode());
            assertEquals(1, ((CFBsonJS) back.get("jsScope")).getScope().get("x"));
            // MinKey and MaxKey come back as the very same singletons.
            assertSame(CFBsonMinKey.get(), back.get("min"));
            assertSame(CFBsonMaxKey.get(), back.get("max"));
            CFBsonTimeStamp ts = (CFBsonTimeStamp) back.get("ts");
            // The timestamp's 1700000000 seconds are reported by getTime in milliseconds,
            // 1700000000 × 1000 = 1700000000000, and the increment 3 is kept.
            assertEquals(1700000000000L, ts.getTime());
            assertEquals(3, ts.getInc());
            assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("bin"));
            assertEquals(uuid, back.get("uuid"));
            // A null field is kept as a present key with a null value, not dropped.
            assertTrue(back.containsKey("nothing"));
            assertNull(back.get("nothing"));

            Map backCased = (Map) back.get("cased");
            // With case sensitivity on, documents are plain maps, so k and K stay apart and Key
            // cannot be found as key.
            if (caseSensitive) {
                assertFalse(back instanceof Struct);
                assertFalse(backCased instanceof Struct);
                assertEquals("upper", backCased.get("K"));
                assertEquals("lower", backCased.get("k"));
                assertNull(back.get("key"));
            } else {
                // Without it, documents are Structs whose keys ignore case, so the nested k and K
                // collapse into one entry and Key is reached as KEY.
                assertInstanceOf(Struct.class, back);
                assertEquals(1, backCased.size());
                assertEquals("lower", back.get("KEY"));
            }
        }
    }

    @Test
    void imagesAreStoredWithTheirFormatAndPdfsAsBytes() throws Throwable {
        Object coll = call(db, "collection", "binaries");
        // Only a few leading bytes of each format, enough to check that the bytes come back
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] pdf = {'%', 'P', 'D', 'F'};
        call(coll, "insertOne", struct("img", new coldfusion.image.Image(png, "png"),
                "pdf", new coldfusion.pdf.PDFDocWrapper(pdf)));
        Map back = (Map) call(coll, "findOne");
        // An image is stored as a sub-document of format, the datatype binary and the raw data,
        // while a PDF is stored as its bytes alone.
        Map img = (Map) back.get("img");
        assertEquals("png", img.get("format"));
        assertEquals("binary", img.get("datatype"));
        assertArrayEquals(png, (byte[]) img.get("data"));
        assertArrayEquals(pdf, (byte[]) back.get("pdf"));
    }

    @Test
    void filtersMatchStoredTimestampsUuidsBigIntegersAndReferences() throws Throwable {
        Object coll = call(db, "collection", "filters");
        UUID uuid = UUID.randomUUID();
        CFMongoObjectID owner = new CFMongoObjectID();
        call(coll, "insertOne", struct("ts", new CFBsonTimeStamp(1700000000, 3), "uuid", uuid,
                "big", new CFBigInteger("123456789012345678901234"),
                "owner", support.factory.newMongoDbRef("people", owner, "shop")));
        // Each filter rebuilds a value equal to the stored one and must match the single document;
        // the assertion message names the filter that failed.
        for (Object filter : List.of(struct("ts", new CFBsonTimeStamp(1700000000, 3)), struct("uuid", uuid),
                struct("big", new CFBigInteger("123456789012345678901234")),
                struct("owner", support.factory.newMongoDbRef("people", owner, "shop")))) {
            assertEquals(1, ((List<?>) call(call(coll, "find", filter), "toArray")).size(), filter.toString());
        }
    }

    @Test
    void componentsAndQueriesAreStoredAsTheirJson() throws Throwable {
        Object coll = call(db, "collection", "json");
        // A component with one property and a two-row query, both stored as converted structures.
        TemplateProxy component = new TemplateProxy();
        component.getProperties().put("name", "pen");
        imqTable query = new imqTable("id", "label");
        query.addRow(1, "a");
        query.addRow(2, "b");
        call(coll, "insertOne", struct("component", component, "query", query));
        Map back = (Map) call(call(coll, "find"), "first");
        // The component comes back as a struct of its properties and the query as an ordered list
        // of row structs.
        assertEquals("pen", ((Map) back.get("component")).get("name"));
        List<?> rows = (List<?>) back.get("query");
        assertEquals(2, rows.size());
        assertEquals("b", ((Map) rows.get(1)).get("label"));
    }

    @Test
    void insertManyReportsGeneratedIds() throws Throwable {
        Object coll = call(db, "collection", "generated");
        CFMongoObjectID given = new CFMongoObjectID();
        Map result = (Map) call(coll, "insertMany", array(struct("n", 1), struct("_id", given, "n", 2), struct("n", 3)));
        List<?> ids = (List<?>) result.get("insertedIds");
        assertEquals(3, ids.size());
        // Ids the documents already had come first, then the generated ones.
        assertEquals(given, ids.get(0));
        Set<Object> stored = new HashSet<>();
        for (Object doc : (List<?>) call(call(coll, "find"), "toArray")) {
            stored.add(((Map) doc).get("_id"));
        }
        // The reported ids are exactly the stored ones: the given id plus the two the insert
        // generated.
        assertEquals(new HashSet<>(ids), stored);
    }

    @Test
    void distinctOverMixedValuesIncludingNull() throws Throwable {
        Object coll = call(db, "collection", "mixed");
        call(coll, "insertMany", array(struct("v", 1), struct("v", "a"), struct("v", null), struct("v", struct("x", 1)),
                struct("v", 1), struct("v", new CFMongoObjectID())));
        // Six values collapse to five: the two 1s count once, and null counts as a value of its
        // own.
        List<?> values = (List<?>) call(coll, "distinct", "v");
        assertEquals(5, values.size());
        assertTrue(values.contains(1));
        assertTrue(values.contains("a"));
        assertTrue(values.contains(null));
        assertTrue(values.stream().anyMatch(v -> v instanceof Struct && ((Map) v).get("x").equals(1)));
        assertTrue(values.stream().anyMatch(v -> v instanceof CFMongoObjectID));
    }

    @Test
    void cachedDistinctIsKeptPerCollectionFieldAndQuery() throws Throwable {
        Object people = call(db, "collection", "cachedpeople");
        Object shops = call(db, "collection", "cachedshops");
        call(people, "insertMany", array(struct("city", "Oslo", "dept", "sales"), struct("city", "Rome", "dept", "it")));
        call(shops, "insertOne", struct("city", "Lima"));
        // cachedWithin and cacheRegion cache distinct results; the calls below show that each
        // collection, field and query gets its own result rather than one reused.
        Struct cache = struct("cachedWithin", 1.0, "cacheRegion", "keys");
        assertEquals(List.of("Oslo", "Rome"), call(people, "distinct", "city", null, cache));
        // Values come back in ascending order, it before sales.
        assertEquals(List.of("it", "sales"), call(people, "distinct", "dept", null, cache));
        // Same field as the first call but with a query, so it yields only Oslo, not the cached
        // pair for city alone.
        assertEquals(List.of("Oslo"), call(people, "distinct", "city", struct("dept", "sales"), cache));
        // Same field and no query as the first call but on another collection, so it yields that
        // collection's Lima.
        assertEquals(List.of("Lima"), call(shops, "distinct", "city", null, cache));

        // A handle built from a connection string rather than settings; its distinct with an empty
        // query struct on cachedshops also yields Lima.
        Object fromString = support.factory.getServiceHandle("mongodb://127.0.0.1:" + support.port);
        Object viaString = call(call(fromString, "db", "codecstest"), "collection", "cachedshops");
        assertEquals(List.of("Lima"), call(viaString, "distinct", "city", struct(), cache));
        // Closed here because stop() closes only the two handles opened in start().
        call(fromString, "close");
    }
}
