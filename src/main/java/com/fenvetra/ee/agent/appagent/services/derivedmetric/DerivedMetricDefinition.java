/*
 * Builds an expression tree from a DOM configuration element and evaluates it against live metric
 * values. The constructor parses the operation and its child elements into nested Operand objects
 * once. computeValue then walks that tree on every call, and each metric leaf fetches its current
 * value from the MetricCollector through valueOf. Parsing errors surface at construction, while
 * lookup failures surface at each computation.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A metric computed from other metrics, as its element of the service's configuration describes it:
 * {@code <metric name="Derived|Total"><sum><metric name="A"/><constant value="2"/><product>...</product></sum></metric>}.
 * The expression is the first child element: sum, difference (the first operand less the others), product,
 * quotient (the first operand divided by the others; 0 when dividing by 0), min, max or average. An operand is
 * another metric (its current value), a constant, or an expression.
 */
public class DerivedMetricDefinition {

    private final String metricName;
    private final Expression expression;
    private final MetricCollector registry;

    public DerivedMetricDefinition(String operation, NodeList operands, MetricCollector registry, Element metricElement) {
        this.registry = registry;
        this.metricName = metricElement.getAttribute("name");
        // Building the tree here means an unknown operation, an operation with no operands, or a
        // bad constant fails when the definition is created rather than when it is computed.
        this.expression = new Expression(operation, operands);
    }

    public String getMetricName() {
        return metricName;
    }

    /** @return the value of the expression over the current values of the metrics it names. */
    public double computeValue() throws Exception {
        // Nothing is cached: every call reads each named metric again, so results follow the
        // collector's current values.
        return expression.evaluate();
    }

    public String toString() {
        return metricName + " = " + expression;
    }

    private double valueOf(String name) throws Exception {
        // Every read builds a fresh spec with fixed observation, current, individual and
        // regular-counter settings, and the collector looks the metric up by that spec.
        MetricSpec spec = new MetricSpec(name, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
                MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        return registry.getMetric(spec).getCurrentValue().getValue();
    }

    private interface Operand {
        double evaluate() throws Exception;
    }

    /**
     * This list is consulted for every Expression, including nested ones, so an unknown tag
     * anywhere in the tree throws IllegalArgumentException.
     */
    private static final List<String> OPERATIONS =
            Arrays.asList("sum", "difference", "product", "quotient", "min", "max", "average");

    private class Expression implements Operand {
        private final String operation;
        /**
         * Order matters: the first operand seeds the result and the rest are folded into it, which
         * is what makes difference and quotient non-commutative.
         */
        private final List<Operand> operands = new ArrayList<Operand>();

        Expression(String operation, NodeList children) {
            if (!OPERATIONS.contains(operation)) {
                throw new IllegalArgumentException("unknown operation " + operation);
            }
            this.operation = operation;
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Text and comment nodes, such as whitespace between tags, are skipped; only
                // elements become operands.
                if (child instanceof Element) {
                    operands.add(operand((Element) child));
                }
            }
            if (operands.isEmpty()) {
                throw new IllegalArgumentException(operation + " has no operand");
            }
        }

        private Operand operand(final Element element) {
            String tag = element.getTagName();
            if (tag.equals("metric")) {
                final String name = element.getAttribute("name");
                return new Operand() {
                    public double evaluate() throws Exception {
                        return valueOf(name);
                    }

                    public String toString() {
                        return name;
                    }
                };
            }
            if (tag.equals("constant")) {
                // The value is parsed once, here; a missing or non-numeric value throws
                // NumberFormatException during construction.
                final double value = Double.parseDouble(element.getAttribute("value"));
                return new Operand() {
                    public double evaluate() {
                        return value;
                    }

                    public String toString() {
                        return String.valueOf(value);
                    }
                };
            }
            // Any other tag is read as a nested expression whose own child elements are its
            // operands.
            return new Expression(tag, element.getChildNodes());
        }

        public double evaluate() throws Exception {
            // Example: difference(10, 3, 2) starts at 10, subtracts 3 to get 7, then subtracts 2
            // to get 5. With a single operand, that operand's value is returned unchanged.
            double result = operands.get(0).evaluate();
            for (int i = 1; i < operands.size(); i++) {
                double value = operands.get(i).evaluate();
                if (operation.equals("sum") || operation.equals("average")) {
                    result += value;
                } else if (operation.equals("difference")) {
                    result -= value;
                } else if (operation.equals("product")) {
                    result *= value;
                } else if (operation.equals("quotient")) {
                    // A zero divisor replaces the whole running result with 0 rather than being
                    // skipped: quotient(10, 0, 5) becomes 0, then 0/5 = 0.
                    result = value == 0 ? 0 : result / value;
                } else if (operation.equals("min")) {
                    result = Math.min(result, value);
                } else {
                    result = Math.max(result, value);
                }
            }
            // Average reuses the sum path and divides by the operand count: average(2, 4, 9) sums
            // to 15 and returns 5.
            return operation.equals("average") ? result / operands.size() : result;
        }

        public String toString() {
            // Prints the tree as, for example, sum[A, 2.0, product[B, C]], since each leaf's
            // toString gives its name or value.
            return operation + operands;
        }
    }
}
