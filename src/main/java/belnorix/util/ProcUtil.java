package belnorix.util;

import java.io.IOException;

public class ProcUtil {

	/**
	 * Hands a file path or URL to the desktop's default opener (xdg-open on Linux and other
	 * Unix systems, open on macOS, the URL protocol handler on Windows). Does not wait for it.
	 */
	public static void openUrlInBrowser(String url) throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase();
		ProcessBuilder pb;
		if (os.contains("win")) {
			pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
		} else if (os.contains("mac")) {
			pb = new ProcessBuilder("open", url);
		} else {
			pb = new ProcessBuilder("xdg-open", url);
		}
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.start();
	}
}
