/*
 * Encodes a DOM Document as a BSON string of XML serialized by XMLizerUtils. Decoding comes from
 * PrimitiveCodec, which throws.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.runtime.XMLizerUtils;
import coldfusion.runtime.xml.SerializationException;

import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;
import org.w3c.dom.Document;

class CFXMLDocCodec extends PrimitiveCodec<Document> {

    @Override
    public void encode(BsonWriter writer, Document value, EncoderContext encoderContext) {
        try {
            writer.writeString(XMLizerUtils.serializeXML(value, false));
        } catch (SerializationException e) {
            // The checked SerializationException is wrapped because the Codec encode signature
            // cannot declare it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class<Document> getEncoderClass() {
        return Document.class;
    }
}
