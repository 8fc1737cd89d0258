/*
 * Wraps a MongoDB failure as a runtime application exception tagged with a type string, optionally
 * with a message and a wrapped cause; getType returns that tag.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.ApplicationException;

public class MongoException extends ApplicationException {

	private final String type;

	public MongoException(String type) {
		this.type = type;
	}

	public MongoException(String type, Throwable e) {
		super(e);
		this.type = type;
	}

	public MongoException(String type, String errorMsg) {
		this.type = type;
		this.msg = errorMsg;
	}

	public MongoException(String type, String errorMsg, Throwable cause) {
		super(cause);
		this.type = type;
		this.msg = errorMsg;
	}

	public String getType() {
		return type;
	}
}
