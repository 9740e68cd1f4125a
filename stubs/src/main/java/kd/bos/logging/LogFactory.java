// Stand-in of the Cosmic host: kd.bos.logging.LogFactory, loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return new Log() {
			private void write(String level, String message, Throwable e) {
				System.err.println(level + " " + name + ": " + message);
				if (e != null) {
					e.printStackTrace();
				}
			}

			@Override
			public void info(String message) {
				write("INFO", message, null);
			}

			@Override
			public void info(String message, Object... args) {
				StringBuilder text = new StringBuilder();
				int next = 0;
				int from = 0;
				for (int at = message.indexOf("{}"); at >= 0 && next < args.length; at = message.indexOf("{}", from)) {
					text.append(message, from, at).append(args[next++]);
					from = at + 2;
				}
				text.append(message.substring(from));
				Throwable error = next < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
				write("INFO", text.toString(), error);
			}

			@Override
			public void warn(String message) {
				write("WARN", message, null);
			}

			@Override
			public void warn(String message, Throwable e) {
				write("WARN", message, e);
			}

			@Override
			public void error(String message) {
				write("ERROR", message, null);
			}

			@Override
			public void error(String message, Throwable e) {
				write("ERROR", message, e);
			}

			@Override
			public void error(Throwable e) {
				write("ERROR", String.valueOf(e), e);
			}

			// Debug lines are dropped here and isDebugEnabled always answers false; a host logger
			// writes them whenever its configured level allows.
			@Override
			public void debug(String message) {
			}

			@Override
			public void debug(String message, Object... args) {
			}

			@Override
			public boolean isDebugEnabled() {
				return false;
			}

			@Override
			public boolean isInfoEnabled() {
				return true;
			}
		};
	}
}
