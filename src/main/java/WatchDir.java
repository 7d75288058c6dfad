import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches a directory, and with recursive set every directory below it, and hands each file
 * event to a WatchDirProcesser.
 */
public class WatchDir {
	private final WatchService watcher;
	private final Map<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
	private final boolean recursive;
	private final WatchDirProcesser processer;

	public WatchDir(Path dir, boolean recursive, WatchDirProcesser processer) throws IOException {
		this.watcher = FileSystems.getDefault().newWatchService();
		this.recursive = recursive;
		this.processer = processer;
		if (recursive) {
			registerAll(dir);
		} else {
			register(dir);
		}
	}

	// register one directory with the watch service
	private void register(Path dir) throws IOException {
		WatchKey key = dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
		keys.put(key, dir);
	}

	// register a directory and all the directories below it
	private void registerAll(Path start) throws IOException {
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				register(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public void processEvents() {
		// Runs until no registered directory is left.
		while (!keys.isEmpty()) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (InterruptedException e) {
				return;
			}
			Path dir = keys.get(key);
			for (WatchEvent<?> event : key.pollEvents()) {
				if (event.kind() == OVERFLOW) {
					continue;
				}
				Path child = dir.resolve((Path) event.context());
				processer.process(event.kind().name(), child);
				// A directory created while running is watched too, with the directories below it.
				if (recursive && event.kind() == ENTRY_CREATE && Files.isDirectory(child)) {
					try {
						registerAll(child);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (!key.reset()) {
				keys.remove(key);
			}
		}
	}

}
