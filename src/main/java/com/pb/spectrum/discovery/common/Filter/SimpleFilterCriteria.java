package com.pb.spectrum.discovery.common.Filter;

import com.pb.spectrum.discovery.common.ESStringUtil;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The field named by the primary operand matches one of the values of the secondary operand.
 */
public class SimpleFilterCriteria extends FilterCriteria {
    private PrimaryOperand primaryOperand;
    private SecondaryOperand secondaryOperand;
    private Operator operator;

    public PrimaryOperand getPrimaryOperand() {
        return primaryOperand;
    }

    public void setPrimaryOperand(PrimaryOperand primaryOperand) {
        this.primaryOperand = primaryOperand;
    }

    public SecondaryOperand getSecondaryOperand() {
        return secondaryOperand;
    }

    public void setSecondaryOperand(SecondaryOperand secondaryOperand) {
        this.secondaryOperand = secondaryOperand;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    /**
     * Criteria are equal when they test the same field with the same operator, whatever the values:
     * a filter list that already tests "searchable" keeps its own value, as discovery status asks
     * for "false".
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleFilterCriteria)) {
            return false;
        }
        SimpleFilterCriteria other = (SimpleFilterCriteria) o;
        return Objects.equals(primaryOperand.getName(), other.primaryOperand.getName()) && operator == other.operator;
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryOperand.getName(), operator);
    }

    /**
     * For example type:("Table" OR "Column"); each value is quoted and escaped.
     */
    @Override
    public String toString() {
        return primaryOperand.getName() + ":" + secondaryOperand.getValues().stream()
                .map(value -> "\"" + ESStringUtil.escapeESReservedCharacters(value) + "\"")
                .collect(Collectors.joining(" OR ", "(", ")"));
    }
}
