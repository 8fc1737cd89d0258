/*
 * Writes a value as BSON binary data after converting it with Cast.ToBinary, unless an available
 * image service recognises it as an image. Images are written in the form that
 * CFMongoContext.getImageWriteFormat selects: an embedded document with format, datatype and raw
 * bytes, the same document with base64 text, or a single data URI string. The source format
 * defaults to jpeg when the image service reports none.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.CFMongoContext;
import coldfusion.nosql.mongo.MongoImageWriteFormat;
import coldfusion.osgi.services.ImageService;
import coldfusion.runtime.Cast;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonString;
import org.bson.BsonWriter;
import org.bson.codecs.EncoderContext;

class CFBinaryCodec<T> extends PrimitiveCodec<T> {

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
        // The conversion runs before the image check, so the same bytes serve either branch.
        byte[] bytes = Cast.ToBinary(value);
        // When getImageService(false) returns null, every value takes the plain binary path.
        ImageService imageService = ServiceFactory.getImageService(false);
        if (imageService != null && imageService.isImage(value)) {
            encodeImage(writer, bytes, value, encoderContext);
        } else {
            writer.writeBinaryData(new BsonBinary(bytes));
        }
    }
    
    public void encodeImage(BsonWriter writer, byte[] bytes, Object image, EncoderContext encoderContext) {
        String srcFormat = ServiceFactory.getImageService().getSrcFormat(image);
        // With no reported source format, "jpeg" is used for both the format field and the data
        // URI.
        if(srcFormat == null)
            srcFormat = "jpeg";
        
        MongoImageWriteFormat imageWriteFormat = CFMongoContext.getImageWriteFormat();
        
        switch (imageWriteFormat) {
        case BYTES :
            BsonDocument imageDocument = new BsonDocument();
            imageDocument.put("format", new BsonString(srcFormat));
            imageDocument.put("datatype", new BsonString("binary"));
            imageDocument.put("data", new BsonBinary(bytes));
            // pipe copies the whole built document into the writer at its current position, making
            // it this field's value.
            writer.pipe(new BsonDocumentReader(imageDocument));
            break;
        case BASE64 :
            BsonDocument imgDoc = new BsonDocument();
            imgDoc.put("format", new BsonString(srcFormat));
            imgDoc.put("datatype", new BsonString("base64"));
            imgDoc.put("data", new BsonString(getImageBase64(bytes)));
            writer.pipe(new BsonDocumentReader(imgDoc));
            break;
        case BASE64_DATA_URI :
            // For format "png" this yields "data:image/png;base64," followed by the encoded bytes.
            writer.writeString("data:image/" + srcFormat +";base64,"
                    + getImageBase64(bytes));
            break;
        }
    }
    
    private static String getImageBase64(byte[] imgBytes){
        return Base64Encoder.encode(imgBytes);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getEncoderClass() {
        return (Class<T>) Object.class;
    }

}
