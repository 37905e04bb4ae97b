/*
 * Checks that the calculator returns -1 until it has an earlier sample at a different timestamp,
 * gives 1 for a rise of 10,000,000 over 1000 ms, and holds huge rates at 99.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RateCalculatorTest {

    @Test
    void rateNeedsAnEarlierSampleAndIsCappedBelowOneHundred() {
        RateCalculator calculator = new RateCalculator(1);
        assertEquals(-1L, calculator.calculate(1000L, 0L), "first sample has nothing to compare with");
        assertEquals(-1L, calculator.calculate(1000L, 5L), "same timestamp gives no rate");
        assertEquals(1L, calculator.calculate(2000L, 10_000_005L));
        assertEquals(99L, calculator.calculate(2001L, Long.MAX_VALUE / 2), "rates of 100 or more are capped");
    }
}
