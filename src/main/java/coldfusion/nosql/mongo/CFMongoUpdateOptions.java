/*
 * Adds a multi flag to the driver's UpdateOptions; it defaults to false and is only stored and
 * returned here.
 */
package coldfusion.nosql.mongo;

import com.mongodb.client.model.UpdateOptions;

public class CFMongoUpdateOptions extends UpdateOptions {
    
    private boolean multi;

    public void multi(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }
}
