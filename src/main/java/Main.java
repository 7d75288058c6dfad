/*
 * Reads -raw (any case) as raw mode and the first argument not starting with a dash as the root,
 * converts the .vue files under it, then hands the root and processor to a WatchDir.
 */
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Main {

	public static void main(String[] args) {
		String root = ".";
		boolean isRawMode = false;

		if (args.length > 0) {
			// Emptied so the first non-dash argument wins; "." returns if none is given.
			root = "";

			// deal with parameters
			for (int i = 0; i < args.length; i++) {
				String tmp = args[i];
				if (tmp.startsWith("-")) {
					if (tmp.equalsIgnoreCase("-raw")) {
						isRawMode = true;
					}
				} else {
					if (root.length() == 0) {
						root = tmp;
					}
				}
			}
			if (root.length() == 0) {
				root = ".";
			}
		}

		Path dir = Paths.get(root);

		Vue2TsProcesser vue = new Vue2TsProcesser(root, isRawMode);
		vue.processAllVue();
		try {
			WatchDir w = new WatchDir(dir, true, vue);
			w.processEvents();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
