package coldfusion.nosql.mongo;

/**
 * Format used to serialize images.
 * Data Uri is pure Base64 encoding prefixed with "data:mimetype;base64," so it can be embedded in HTML.
 */

public enum MongoImageWriteFormat {
	/**
	 * Selects how image bytes are written; only the two Base64 forms produce text.
	 */
	BYTES,
	BASE64,
	/**
	 * Same Base64 payload as BASE64, with the data URI header in front.
	 */
	BASE64_DATA_URI
}
