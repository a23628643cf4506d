/*
 * Checks that a JSON filter list with a nested aggregate becomes query_string text, and that
 * escaping covers reserved characters and white space.
 */
package com.pb.spectrum.discovery.common.Filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.discovery.common.ESStringUtil;

import org.junit.jupiter.api.Test;

class FilterCriteriaTest {

    @Test
    void filterListJsonBecomesQueryText() throws Exception {
        // The outer aggregate holds one simple criterion and one inner aggregate; "className"
        // picks the subtype that Jackson builds for each of them.
        String json = "{\"className\":\"aggregateFilter\",\"filterCriteriaList\":["
                + "{\"className\":\"simpleFilter\",\"primaryOperand\":{\"name\":\"type\"},"
                + "\"secondaryOperand\":{\"values\":[\"Table\",\"Column\"]},\"operator\":\"EQ\"},"
                + "{\"className\":\"aggregateFilter\",\"filterCriteriaList\":["
                + "{\"className\":\"simpleFilter\",\"primaryOperand\":{\"name\":\"properties.tags\"},"
                + "\"secondaryOperand\":{\"values\":[\"pii data\"]},\"operator\":\"EQ\"}]}]}";

        AggregateFilterCriteria criteria = new ObjectMapper().readValue(json, AggregateFilterCriteria.class);

        // The inner aggregate keeps its own parentheses, and the space in "pii data" gets a
        // backslash inside the quotes.
        assertEquals("(type:(\"Table\" OR \"Column\") AND (properties.tags:(\"pii\\ data\")))", criteria.toString());
    }

    @Test
    void reservedCharactersAndSpacesAreEscaped() {
        // Each of plus, space, both parentheses, slash, colon, double quote, star and the
        // backslash itself gets exactly one backslash before it.
        assertEquals("a\\+b\\ \\(c\\)\\/d\\:e\\ \\\"f\\\"\\*\\\\",
                ESStringUtil.escapeESReservedCharacters("a+b (c)/d:e \"f\"*\\"));
    }
}
