/*
 * Rounds a float to an int, halves away from zero: 2.5 gives 3.
 */
package app.camera2;

import java.math.BigDecimal;

public class NumberUtil {

    public static int roundToInt(float number) {
        BigDecimal d = new BigDecimal(number);
        return d.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
}
