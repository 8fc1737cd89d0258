/*
 * Encodes any value by serializing it to JSON through JSONUtils and piping the parsed JSON into
 * the BSON writer. A top-level JSON array is opened on both sides and its document elements are
 * piped one by one.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.JSONUtils;

import org.bson.BsonReaderMark;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;
import org.bson.json.JsonReader;

class CFJSONBasedCodec<T> extends PrimitiveCodec<T> {

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
        String json = JSONUtils.serializeJSON(value, "struct");
        if(json.startsWith("[")){
            JsonReader jsonReader = new JsonReader(json);
            jsonReader.readStartArray();
            writer.writeStartArray();
            // The mark records the reader position before readBsonType consumes an element's type.
            BsonReaderMark mark = jsonReader.getMark();
            while(jsonReader.readBsonType() == BsonType.DOCUMENT){
                // Resetting to the mark lets pipe read the element from its start; the loop ends
                // when readBsonType reports anything other than a document, normally the array's
                // end.
                mark.reset();
                writer.pipe(jsonReader);
                mark = jsonReader.getMark();
            }
            jsonReader.readEndArray();
            writer.writeEndArray();
            return;
        } 
        writer.pipe(new JsonReader(json));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getEncoderClass() {
        return (Class<T>) Object.class;
    }

}
