package coldfusion.runtime;

import java.math.BigInteger;

/**
 * Stand-in for the host's script big integer.
 */
public class CFBigInteger extends BigInteger {

    public CFBigInteger(String value) {
        super(value);
    }
}
