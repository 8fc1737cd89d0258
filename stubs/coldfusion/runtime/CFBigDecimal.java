package coldfusion.runtime;

import java.math.BigDecimal;

/**
 * Stand-in for the host's script decimal number.
 */
public class CFBigDecimal extends BigDecimal {

    public CFBigDecimal(String value) {
        super(value);
    }
}
