/*
 * Converts CFBsonJS values to and from BSON JavaScript. A value without a scope is written as
 * plain code and one with a scope as code-with-scope, while decoding picks the form from the
 * reader's current type. Scope maps go through the registry: by their runtime class when writing,
 * and as Map when reading.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.bson.types.CFBsonJS;

import java.util.Map;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * JavaScript code, with or without a scope, in both directions. The scope document goes through
 * the registry.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class CFBsonJSCodec implements CFMongoCodec<CFBsonJS> {

    private final CodecRegistry registry;

    CFBsonJSCodec(CodecRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void encode(BsonWriter writer, CFBsonJS value, EncoderContext encoderContext) {
        Map scope = value.getScope();
        if (scope == null) {
            writer.writeJavaScript(value.getCode());
        } else {
            // The scope document follows the code directly.
            writer.writeJavaScriptWithScope(value.getCode());
            // The codec is looked up by the scope's runtime class, so a Struct scope is written by
            // whatever codec the registry holds for that class.
            Codec codec = registry.get(scope.getClass());
            encoderContext.encodeWithChildContext(codec, writer, scope);
        }
    }

    @Override
    public Class<CFBsonJS> getEncoderClass() {
        return CFBsonJS.class;
    }

    @Override
    public CFBsonJS decode(BsonReader reader, DecoderContext decoderContext) {
        if (reader.getCurrentBsonType() == BsonType.JAVASCRIPT) {
            return new CFBsonJS(reader.readJavaScript());
        }
        // Reading the code leaves the reader on the scope document, which the registry's Map codec
        // then decodes.
        String code = reader.readJavaScriptWithScope();
        Map scope = registry.get(Map.class).decode(reader, decoderContext);
        return new CFBsonJS(code, scope);
    }
}
