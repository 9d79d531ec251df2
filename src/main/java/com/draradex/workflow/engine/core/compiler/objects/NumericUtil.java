/*
 * Static helpers that round a double to a given number of decimal places for scripts.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.math3.util.Precision;

@SuppressWarnings("unused")
public class NumericUtil {

    public static double round(double value, int places) {
        return Precision.round(value, places);
    }

    public static double roundUp(double value, int places) {
        // new BigDecimal(double) keeps the exact binary value, so the two modes differ only when
        // the dropped part is exactly half. For example, 1.125 to 2 places gives 1.13 here and
        // 1.12 in roundDown.
        return new BigDecimal(value)
                .setScale(places, RoundingMode.HALF_UP)
                .doubleValue();
    }

    public static double roundDown(double value, int places) {
        return new BigDecimal(value)
                .setScale(places, RoundingMode.HALF_DOWN)
                .doubleValue();
    }

}
