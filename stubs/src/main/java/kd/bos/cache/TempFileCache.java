// Stand-in of the Cosmic host: kd.bos.cache.TempFileCache, files kept for a while to be downloaded by url (kept in memory).
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** Keeps the stream's content and returns the url it can be downloaded from. */
	public String saveAsUrl(String name, InputStream in, int timeout) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String id = UUID.randomUUID().toString();
		files.put(id, out.toByteArray());
		return "tempfile/download.do?id=" + id + "&name=" + name;
	}

	/** The content of a kept file, by the id in its url. */
	public byte[] get(String id) {
		return files.get(id);
	}
}
