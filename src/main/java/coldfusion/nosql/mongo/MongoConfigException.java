/*
 * Pairs a type string with either a wrapped cause or a message written straight into the inherited
 * msg field; getType returns the type.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.ApplicationException;

/**
 * MongoDB configuration or operation error with an error type.
 */
public class MongoConfigException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	private final String type;
	
	public MongoConfigException(String type, Throwable e) {
		super(e);
		this.type = type;
	}
	
	public MongoConfigException(String type, String errorMsg) {
		this.type = type;
		this.msg = errorMsg;
	}
	
	public String getType() {
		return type;
	}
}
