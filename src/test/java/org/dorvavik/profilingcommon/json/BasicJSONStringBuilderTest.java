/*
 * Checks the JSON text produced by the static helpers of BasicJSONStringBuilder, and how
 * cleanString rewrites text.
 */
package org.dorvavik.profilingcommon.json;

import static org.dorvavik.profilingcommon.json.BasicJSONStringBuilder.*;
import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BasicJSONStringBuilderTest {
	
	@Test
	public void buildsObjectFromPropertiesArraysAndNestedObjects() {
		// A time 1900 ms after the epoch is expected as "1000": it is written as epoch
		// milliseconds cut down to whole seconds.
		ZonedDateTime time = Instant.ofEpochMilli(1900).atZone(ZoneOffset.UTC);
		String json = encloseInRoot(String.join(", ",
				createSingleProperty("name", "crash"),
				createSingleProperty("count", 5),
				createSingleProperty("time", time),
				createArray("tags", Arrays.asList("a", "b")),
				createArray("none", null),
				createArrayOfComplexValues("items", Arrays.asList(createSingleProperty("k", "v"))),
				createArrayOfComplexValues("empty", Collections.emptyList()),
				createComplexProperty("nested", createSingleProperty("x", "1"), createSingleProperty("y", "2"))));
		
		// Numbers are quoted like strings. A null or empty array gives [] with no space after the
		// colon, and array items and nested properties are joined by a comma without a space.
		assertEquals("{ \"name\": \"crash\", \"count\": \"5\", \"time\": \"1000\", \"tags\": [\"a\",\"b\"], \"none\":[], "
				+ "\"items\": [{\"k\": \"v\"}], \"empty\":[], \"nested\": {\"x\": \"1\",\"y\": \"2\"} }", json);
	}
	
	@Test
	public void cleanStringLeavesTextSafeInsideAJsonString() {
		// Double quotes become single quotes, a backslash becomes a space, and a newline becomes
		// the two characters backslash and n.
		assertEquals("say 'hi' to C: dir\\nnext", cleanString("say \"hi\" to C:\\dir\nnext"));
	}
}
