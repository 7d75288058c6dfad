import io.bit3.jsass.Options;
import io.bit3.jsass.Output;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each .vue file into a .ts file beside it by filling the three placeholders of the
 * vue2ts.cfg template.
 */
public class Vue2TsProcesser implements WatchDirProcesser {
	private String cfgVue2TsTemplate = null;
	private boolean isRawMode = false;
	private String sectionParams = "";
	private String root = ".";

	public Vue2TsProcesser(String root, boolean isRawMode) {
		this.isRawMode = isRawMode;
		this.root = root;
	}

	private String getVue2TsCfg() {
		if (this.cfgVue2TsTemplate == null) {
			try {
				// The template is read once, relative to the working directory rather than root;
				// if reading fails it stays null and is retried on the next call.
				Path cfgFile = Paths.get("vue2ts.cfg");
				this.cfgVue2TsTemplate = new String(Files.readAllBytes(cfgFile), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return this.cfgVue2TsTemplate;
	}

	// replace a string with reg expression
	private String replaceAll(String src, String pattern, String str) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(src);
		return m.replaceAll(str);
	}

	// get the default section like: <keyword> xxxxxx </keyword>
	private String getSection(String content, String keyword, String defaultText) {
		int kbegin = content.indexOf("<" + keyword);
		int begin = content.indexOf(">", kbegin);
		// A template may hold nested <template> elements, so its section ends at the last closing tag.
		int end = keyword.equals("template") ? content.lastIndexOf("</template>") : content.indexOf("</" + keyword + ">");
		// Side effect: this keeps the opening tag's text, e.g. style lang="scss", for
		// getStyleSection to read.
		sectionParams = "";
		if (kbegin >= 0 && begin > 0) {
			sectionParams = content.substring(kbegin + 1, begin);
		}
		if (begin >= 0 && end >= 0) {
			return content.substring(begin + 1, end);
		} else {
			return defaultText;
		}
	}

	// get the <template> section
	private String getTemplateSection(String content, String keyword, String defaultText) {
		String result = getSection(content, "template", defaultText);
		if (!this.isRawMode) {
			result = replaceAll(result, "(?s)<!--.*?-->", "");
			// Line breaks and the indentation after them are dropped, so ">\n    <" becomes "><"; between
			// other characters they become a space, so "a\n    b" becomes "a b".
			result = replaceAll(result, "(?<=[^>\\s])[\\r\\n]+\\s*(?=[^<\\s])", " ");
			result = replaceAll(result, "[\\r\\n]+\\s*", "");
		}
		return result;
	}

	// clear all the comment in the script section
	private String clearScriptComment(String content) {
		String pattern = "//.*|(?s)/\\*.*?\\*/|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|('(?:\\\\[^']|\\\\'|.)*?')";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Quoted strings are matched only so that comment markers inside them are kept; only
			// comment matches are removed.
			if (m.group(1) == null && m.group(2) == null) {
				m.appendReplacement(sb, "");
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// get the <script> section
	private String getScriptSection(String content, String keyword, String defaultText) {
		String result = getSection(content, "script", defaultText);
		if (!this.isRawMode) {
			result = clearScriptComment(result);
			// Lines ending in ; { or , are joined, as are the first and last; other line breaks stay,
			// so statements without semicolons remain apart.
			result = replaceAll(result, "(^|[;{,][ \\t]*)[\\r\\n]\\s*|[\\r\\n]\\s*$", "$1");
			result = replaceAll(result, "[\\r\\n]+\\s*", "\n");
		}
		return result;
	}

	private String processScss(String content) {
		io.bit3.jsass.Compiler compiler = new io.bit3.jsass.Compiler();
		Options options = new Options();
		Output output;
		try {
			// Lets style imports resolve against the root directory.
			options.getIncludePaths().add(new File(root)); 
			output = compiler.compileString(content, options);
			content = output.getCss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	// get the <style> section
	private String getStyleSection(String content, String keyword, String defaultText) {
		String result = getSection(content, "style", defaultText);

		String lang = "";
		Pattern p = Pattern.compile("lang=\"([^\"]*)\"");
		Matcher m = p.matcher(sectionParams);
		if (m.find()) {
			lang = m.group(1);
		}
		// Only an explicit lang="scss" triggers compilation, which runs before comments are
		// stripped.
		if (lang.equalsIgnoreCase("scss")) {
			result = processScss(result);
		}

		if (!this.isRawMode) {
			result = replaceAll(result, "(?s)\\/\\*.*?\\*\\/", "");
			result = replaceAll(result, "[\\r\\n]+\\s*", "");
		}
		return result;
	}

	// replace the keyword in the template
	private String replaceTag(String result, String tag, String data) {
		// escape $ and \ so the data is inserted literally
		data = Matcher.quoteReplacement(data);
		result = result.replaceFirst(tag, data);
		return result;
	}

	private String processVueContent(String content) throws IOException {
		String result = getVue2TsCfg();
		if (result == null) {
			throw new IOException("vue2ts.cfg could not be read");
		}
		String defaultText = "";
		result = replaceTag(result, "<%=template%>", getTemplateSection(content, "template", defaultText));
		// A missing script section still yields a module exporting the template.
		defaultText = "\r\nexport default {\r\n\ttemplate: template,\r\n}\r\n";
		result = replaceTag(result, "<%=script%>", getScriptSection(content, "script", defaultText));
		defaultText = "";
		result = replaceTag(result, "<%=style%>", getStyleSection(content, "style", defaultText));
		return result;
	}

	private void processVue(Path vueFile) {
		try {
			// default encoding is UTF-8
			LocalDateTime currentTime = LocalDateTime.now();
			// The output file sits beside the source, e.g. a/App.vue becomes a/App.ts.
			String newFile = vueFile.toString().replaceAll("\\.vue$", ".ts");
			System.out.format("%s process: %s -> %s\n", currentTime, vueFile, newFile);

			String content = new String(Files.readAllBytes(vueFile), "UTF-8");
			String result = processVueContent(content);
			Path path = Paths.get(newFile);
			Files.write(path, result.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void processAllVue() {
		Path start = Paths.get(this.root);
		try {
			Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (file.toString().endsWith(".vue")) {
						processVue(file);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void process(String kind, Path file) {
		// Creations and deletions are ignored; only edits rebuild.
		if (kind.equals("ENTRY_MODIFY")) {
			if (file.toString().endsWith(".vue")) {
				processVue(file);
			}
		}

	}

}
