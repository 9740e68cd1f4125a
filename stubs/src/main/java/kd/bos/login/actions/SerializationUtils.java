// Stand-in of the Cosmic host: kd.bos.login.actions.SerializationUtils, JSON text to and from objects.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}
}
