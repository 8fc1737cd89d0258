/*
 * Date value built from a BSON timestamp's seconds, plus that timestamp's separate increment
 * counter.
 */
package coldfusion.nosql.mongo.bson.types;

import coldfusion.runtime.OleDateTime;

public class CFBsonTimeStamp extends OleDateTime {

    private static final long serialVersionUID = 1L;

    private final int inc;

    public CFBsonTimeStamp(int time, int inc) {
        // The long literal widens before multiplying, so time 2000000000 gives 2000000000000 ms
        // without int overflow.
        super(time * 1000L);
        this.inc = inc;
    }

    public int getInc() {
        return inc;
    }

}
