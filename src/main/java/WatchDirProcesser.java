/*
 * Callback that receives an event kind name and the file it concerns.
 */
import java.nio.file.Path;

public interface WatchDirProcesser {
	public void process(String kind, Path file);
}
