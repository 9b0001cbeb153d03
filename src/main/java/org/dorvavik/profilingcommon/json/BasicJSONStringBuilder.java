/*
 * Static helpers that build JSON text by string formatting, with no escaping of keys or values.
 * Callers build single properties, nested objects and arrays as fragments, then join them and wrap
 * the result with encloseInRoot. Text that goes into a value should first pass through
 * cleanString.
 */
package org.dorvavik.profilingcommon.json;

import java.time.ZonedDateTime;
import java.util.List;

public abstract class BasicJSONStringBuilder {
	
	public static String createSingleProperty(String key,String value){
		return String.format("\"%s\": \"%s\"", key,value);
	}
	
	/**
	 * The number is written inside quotes, so it comes out as a JSON string, e.g. ("n", 5) gives
	 * "n": "5".
	 */
	public static String createSingleProperty(String key,int value){
		return String.format("\"%s\": \"%d\"", key,value);
	}
	/**
	 * Epoch seconds times 1000 gives milliseconds with the sub-second part dropped, e.g. 1.9 s
	 * after the epoch becomes "1000"; the value is also quoted.
	 */
	public static String createSingleProperty(String key,ZonedDateTime value){
		return String.format("\"%s\": \"%d\"", key, value.toEpochSecond()*1000);
	}
	
	public static String encloseInRoot(String content){
		return String.format("{ %s }", content);
	}
	
	/**
	 * Each argument must already be a full "key": value fragment; they are joined with commas
	 * inside braces.
	 */
	public static String createComplexProperty(String key, String... keyValueProperties){
		StringBuilder contents = new StringBuilder(("\""+key+"\": {"));
		for(String kvProperty : keyValueProperties){
			contents.append(kvProperty);
			contents.append(",");
		}
		// Drops the trailing comma; with no properties and no comma in the key, lastIndexOf
		// returns -1 and deleteCharAt throws.
		contents.deleteCharAt(contents.lastIndexOf(","));
		contents.append("}");
		return contents.toString();
	}
	
	/**
	 * Each value is quoted as a string; a null or empty list gives an empty array.
	 */
	public static String createArray(String key, List<String> values){
		if(values==null || values.isEmpty()){
			return "\""+key+"\":[]";
		}
		StringBuilder contents = new StringBuilder(("\""+key+"\": ["));
		for(String value: values){
			contents.append("\"");
			contents.append(value);
			contents.append("\",");
		}
		contents.deleteCharAt(contents.lastIndexOf(","));
		contents.append("]");
		return contents.toString();

	}
	
	/**
	 * Each entry is wrapped in braces, so entries should be comma-separated property fragments
	 * without their own braces.
	 */
	public static String createArrayOfComplexValues(String key, List<String> complexKeyValuePairs){
		if(complexKeyValuePairs==null || complexKeyValuePairs.isEmpty()){
			return "\""+key+"\":[]";
		}
		StringBuilder contents = new StringBuilder(("\""+key+"\": ["));
		for(String value: complexKeyValuePairs){
			contents.append("{");
			contents.append(value);
			contents.append("},");
		}
		contents.deleteCharAt(contents.lastIndexOf(","));
		contents.append("]");
		return contents.toString();

	}
	
	/**
	 * Replaces backslashes with spaces so they cannot act as escape characters
	 * inside a JSON string value.
	 */
	public static String removeInvalidCharacters(String input){
		return input.replace('\\', ' ');
	}
	
	/**
	 * Replaces every double quote with a single quote so the text can be
	 * placed inside a JSON string value without escaping.
	 * */
	public static String changeDoubleQuoteToSingleQuote(String input){
		return input.replaceAll("\\\"", "'");
	}
	
	/**
	 * The regex replacement "\\\\n" yields a literal backslash followed by n, so each newline
	 * becomes the two-character JSON escape.
	 */
	public static String replaceLineBreaks(String input){
		return input.replaceAll("\n", "\\\\n");
	}
	
	/**
	 * The order matters: backslashes are removed before line breaks are converted, otherwise the
	 * backslash added for each newline would be turned into a space.
	 */
	public static String cleanString(String string){
		String cleanString = changeDoubleQuoteToSingleQuote(string);
		cleanString = removeInvalidCharacters(cleanString);
		cleanString=replaceLineBreaks(cleanString);
		return cleanString;
	}
}
