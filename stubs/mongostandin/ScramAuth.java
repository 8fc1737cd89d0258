/*
 * Part of the MongoDB server stand-in (see StandInBackend): the server side of SCRAM-SHA-1 and
 * SCRAM-SHA-256 sign-in (saslStart, saslContinue) against the credentials Users keeps, and the
 * computation of those credentials from a password, as a MongoDB server stores them.
 */
package mongostandin;

import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

final class ScramAuth {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One sign-in between saslStart and saslContinue. */
    private record Conversation(boolean sha1, String nonce, String messages, Document credentials) {
    }

    private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** The stored credentials for one mechanism; digest false means pwd is already the SHA-1 digest. */
    static Document credentials(String mechanism, String user, String pwd, boolean digest) {
        boolean sha1 = "SCRAM-SHA-1".equals(mechanism);
        if (!sha1 && !"SCRAM-SHA-256".equals(mechanism)) {
            throw new MongoServerError(2, "BadValue", "Unknown auth mechanism '" + mechanism + "'");
        }
        if (!sha1 && !digest) {
            throw new MongoServerError(2, "BadValue", "Use of SCRAM-SHA-256 requires undigested passwords");
        }
        String password = sha1 && digest ? HexFormat.of().formatHex(hash("MD5", (user + ":mongo:" + pwd).getBytes(StandardCharsets.UTF_8))) : pwd;
        byte[] salt = new byte[sha1 ? 16 : 28];
        RANDOM.nextBytes(salt);
        int iterations = sha1 ? 10000 : 15000;
        byte[] salted;
        try {
            salted = SecretKeyFactory.getInstance(sha1 ? "PBKDF2WithHmacSHA1" : "PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, sha1 ? 160 : 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new Document("iterationCount", iterations).append("salt", base64(salt))
                .append("storedKey", base64(hash(sha1 ? "SHA-1" : "SHA-256", hmac(sha1, salted, "Client Key"))))
                .append("serverKey", base64(hmac(sha1, salted, "Server Key")));
    }

    /** saslStart: finds the user named in the client-first message and answers with salt and iterations. */
    Document start(String db, Document query, Function<String, Document> users) {
        String mechanism = (String) query.get("mechanism");
        String first = payload(query);
        // The GS2 header in front of the first two commas is skipped unread, so a client asking
        // for channel binding is not refused as a SCRAM server would refuse it.
        String bare = first.substring(first.indexOf(',', first.indexOf(',') + 1) + 1);
        Map<String, String> fields = fields(bare);
        String name = fields.get("n").replace("=2C", ",").replace("=3D", "=");
        Document user = users.apply(db + "." + name);
        Document credentials = user == null ? null : (Document) ((Document) user.get("credentials")).get(mechanism);
        if (credentials == null) {
            throw failed();
        }
        byte[] random = new byte[18];
        RANDOM.nextBytes(random);
        String nonce = fields.get("r") + base64(random);
        String serverFirst = "r=" + nonce + ",s=" + credentials.get("salt") + ",i=" + credentials.get("iterationCount");
        int id = ids.incrementAndGet();
        conversations.put(id, new Conversation("SCRAM-SHA-1".equals(mechanism), nonce, bare + "," + serverFirst, credentials));
        return reply(id, false, serverFirst);
    }

    /** saslContinue: checks the client proof against the stored key and answers with the server signature. */
    Document next(Document query) {
        Conversation c = conversations.remove(query.get("conversationId"));
        if (c == null) {
            throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
        }
        String last = payload(query);
        int p = last.lastIndexOf(",p=");
        // Only the nonce of the client-final message is checked here. Its channel-binding field c=
        // is never compared with the header of the client-first message, which a SCRAM server
        // does.
        if (p < 0 || !c.nonce().equals(fields(last.substring(0, p)).get("r"))) {
            throw failed();
        }
        String messages = c.messages() + "," + last.substring(0, p);
        byte[] storedKey = Base64.getDecoder().decode((String) c.credentials().get("storedKey"));
        byte[] signature = hmac(c.sha1(), storedKey, messages);
        byte[] clientKey = Base64.getDecoder().decode(last.substring(p + 3));
        if (clientKey.length != signature.length) {
            throw failed();
        }
        for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] ^= signature[i];
        }
        if (!MessageDigest.isEqual(hash(c.sha1() ? "SHA-1" : "SHA-256", clientKey), storedKey)) {
            throw failed();
        }
        byte[] serverKey = Base64.getDecoder().decode((String) c.credentials().get("serverKey"));
        return reply((Integer) query.get("conversationId"), true, "v=" + base64(hmac(c.sha1(), serverKey, messages)));
    }

    private static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document reply(int id, boolean done, String payload) {
        return new Document("conversationId", id).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new HashMap<>();
        for (String field : message.split(",")) {
            fields.put(field.substring(0, 1), field.substring(2));
        }
        return fields;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] hash(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(boolean sha1, byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance(sha1 ? "HmacSHA1" : "HmacSHA256");
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
