package coldfusion.nosql.mongo.codecs;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

/**
 * Writes a value as its string form, e.g. a Key as its name and an XML node list as its text.
 */
class CFStringCodec<T> extends PrimitiveCodec<T> {

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
        writer.writeString(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getEncoderClass() {
        return (Class<T>) Object.class;
    }

}
