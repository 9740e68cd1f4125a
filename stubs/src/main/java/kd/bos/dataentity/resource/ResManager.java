// Stand-in of the Cosmic host: kd.bos.dataentity.resource.ResManager, multi-language texts (the default text, {0}-style arguments filled in).
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null) {
			return text;
		}
		String result = text;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		// %s-style texts are formatted too
		return args.length > 0 && result.contains("%s") ? String.format(result, args) : result;
	}
}
