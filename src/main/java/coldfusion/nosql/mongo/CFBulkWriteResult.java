/*
 * Pairs a driver BulkWriteResult with the ids of the inserted documents. A null id list is
 * replaced by an immutable empty list, so getInsertedIds never returns null.
 */
package coldfusion.nosql.mongo;

import com.mongodb.bulk.BulkWriteResult;

import java.util.Collections;
import java.util.List;

public class CFBulkWriteResult {
    private BulkWriteResult result;
    private List<Object> insertedIds;

    public CFBulkWriteResult(BulkWriteResult result, List<Object> insertedIds) {
        this.result = result;
        this.insertedIds = insertedIds == null ? Collections.emptyList() : insertedIds;
    }

    public BulkWriteResult getResult() {
        return result;
    }

    public List<Object> getInsertedIds() {
        return insertedIds;
    }
}
