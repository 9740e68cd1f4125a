// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.SerializationUtils, objects to and from JSON text (through fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static String toJsonString(Object value) {
		return value == null ? null : JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return text == null ? null : JSON.parseObject(text, type);
	}

	public static <T> java.util.List<T> fromJsonStringToList(String text, Class<T> type) {
		return text == null ? null : JSON.parseArray(text, type);
	}
}
