/*
 * Picks a BSON codec for a runtime value's class. get first tries an exact match in a per-instance
 * table that addCodecs fills from the constructors. If that misses, it runs ordered assignability
 * checks that return a shared JSON, XML or binary codec, or build a new registry-backed codec for
 * maps, lists, database references, JavaScript values and SimpleReference. A null result tells the
 * registry, under the CodecProvider contract, that this provider has no codec for that class.
 */
package coldfusion.nosql.mongo.codecs;

import coldfusion.nosql.mongo.SimpleReference;
import coldfusion.nosql.mongo.bson.types.CFBsonJS;
import coldfusion.nosql.mongo.bson.types.CFMongoDBRef;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.xml.DocumentQueryBeanAdapter;
import coldfusion.sql.imq.imqTable;
import coldfusion.util.Key;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;
import org.w3c.dom.Document;

public class CFMongoCodecProvider implements CodecProvider {

  /**
   * Exact-class table, read before any fallback; keys are each codec's encoder class or the
   * classes put explicitly in addCodecs.
   */
  private final Map<Class<?>, Codec<?>> codecs = new HashMap<Class<?>, Codec<?>>();
  /**
   * Shared by every provider instance and returned from get without creating a new codec per call.
   */
  private static final Codec<Class<Object>> jsonBasedCodec = new CFJSONBasedCodec();
  private static final Codec<Class<Object>> stringBasedCodec = new CFStringCodec();
  private static final Codec<Class<Object>> binaryBasedCodec = new CFBinaryCodec();
  private static final Codec<Document> xmlDocCodec = new CFXMLDocCodec();
  // default setting is set to false
  private boolean caseSensitivity;

  public CFMongoCodecProvider() {
    addCodecs();
  }

  public CFMongoCodecProvider(boolean caseSensitivity) {
    // addCodecs does not read caseSensitivity, so filling the table before setting the flag is
    // harmless.
    addCodecs();
    this.caseSensitivity = caseSensitivity;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
    // An exact hit wins over the checks below, and the order of those checks decides classes
    // matching several: one assignable to both Map and List gets the map codec.
    Codec<T> codec = (Codec<T>) codecs.get(clazz);
    if (codec != null) {
      return codec;
    } else if (TemplateProxy.class.isAssignableFrom(clazz)) {
      return (Codec)jsonBasedCodec;
    } else if (Map.class.isAssignableFrom(clazz)) {
      if(caseSensitivity) {
        return (Codec) new CFMapCodec(registry, caseSensitivity);
      }
      return (Codec) new CFMapCodec(registry);
    } else if (List.class.isAssignableFrom(clazz)) {
      return (Codec) new CFListCodec(registry);
    } else if (clazz == CFMongoDBRef.class) {
      return (Codec) new CFMongoDBRefCodec(registry);
    } else if (clazz == CFBsonJS.class) {
        return (Codec) new CFBsonJSCodec(registry);
    } else if (clazz == SimpleReference.class) {
        return (Codec) new CFDynamicObjectCodec(registry);
    } else if (imqTable.class.isAssignableFrom(clazz) || Calendar.class.isAssignableFrom(clazz)) {
      return (Codec) jsonBasedCodec;
    } else if (Document.class.isAssignableFrom(clazz)) {
        return (Codec)xmlDocCodec;
    } else {
      // Compared by fully qualified name, so only those exact classes match, not their subclasses.
      if (binaryClasses.contains(clazz.getName())) {
        return (Codec) binaryBasedCodec;
      }
      return null;
    }
  }

  private static Set<String> binaryClasses = new HashSet<String>(
          Arrays.asList("coldfusion.pdf.PDFDocWrapper",
                  "coldfusion.excel.ExcelInfo",
                  "coldfusion.image.Image"
          ));

  private void addCodecs() {
    addCodec(new CFIntegerCodec());
    addCodec(new CFLongCodec());
    addCodec(new CFDoubleCodec());
    addCodec(new CFBigIntegerCodec());
    addCodec(new CFBigDecimalCodec());
    addCodec(new CFBooleanCodec());
    addCodec(new CFMongoMaxKeyCodec());
    addCodec(new CFMongoMinKeyCodec());
    addCodec(new CFMongoObjectIDCodec());
    addCodec(new CFMongoRegexpCodec());
    addCodec(new CFBsonTimeStampCodec());
    // The shared string and JSON codecs are registered under several classes each by explicit
    // puts, not keyed by their own encoder class as addCodec does.
    codecs.put(XmlNodeList.class, (Codec)stringBasedCodec);
    codecs.put(Key.class, (Codec)stringBasedCodec);
    codecs.put(TemplateProxy.class, (Codec)jsonBasedCodec);

    codecs.put(QueryBean.class, (Codec)jsonBasedCodec);
    codecs.put(imqTable.class, (Codec)jsonBasedCodec);
    codecs.put(DocumentQueryBeanAdapter.class, (Codec) jsonBasedCodec);
    codecs.put(DocumentQueryBean.class, (Codec)jsonBasedCodec);
  }

  private <T> void addCodec(final Codec<T> codec) {
    // A later codec with the same encoder class replaces the earlier entry.
    codecs.put(codec.getEncoderClass(), codec);
  }
}
