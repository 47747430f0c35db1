package com.taldario.ddsignup.util;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads JSON into T with Jackson. Unknown properties are skipped; a null or malformed text throws.
 */
public class JsonHelper<T> {
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public T fromJsonByJacksonType(String json, TypeReference<T> type) throws Exception {
		return mapper.<T>readValue(json, type);
	}

	public T fromJsonByClass(String json, Class<T> type) throws Exception {
		return mapper.readValue(json, type);
	}
}
