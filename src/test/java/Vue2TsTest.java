/*
 * Each test writes .vue text into a JUnit temporary folder, runs Vue2TsProcesser over that folder,
 * and reads the .ts file written beside the .vue file. The tests check normal and raw conversion
 * of template, script and scss style sections, then missing sections, errors and edge cases. The
 * last test starts Main on the folder in a background thread and checks that a .vue file edited in
 * a folder created later is rebuilt.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts .vue files in temporary folders with the shipped vue2ts.cfg.
 */
public class Vue2TsTest {
	/**
	 * The fixture mixes an HTML comment, a line comment, a block comment, a quoted URL containing
	 * // and scss with a variable and nesting, so each stripping and compiling rule is exercised.
	 */
	private static final String VUE = "<template>\n\t<div>\n\t\t<!-- note -->\n\t\t<b>hi</b>\n\t</div>\n</template>\n"
			+ "<script>\n// a comment\nexport default { /* block */\n\ttemplate: template, u: \"http://x\",\n}\n</script>\n"
			+ "<style lang=\"scss\">\n$c: red;\n.a { b { color: $c; } }\n</style>\n";

	@TempDir
	Path root;

	/**
	 * The .vue file is written under root, with parent folders such as sub/ created, and the
	 * processer is run on root as a whole; the result is then read from the same relative path
	 * with .vue replaced by .ts.
	 */
	private String convert(boolean raw, String name, String content) throws IOException {
		Path vue = root.resolve(name);
		Files.createDirectories(vue.getParent());
		Files.write(vue, content.getBytes(StandardCharsets.UTF_8));
		new Vue2TsProcesser(root.toString(), raw).processAllVue();
		return read(root.resolve(name.replace(".vue", ".ts")));
	}

	/**
	 * A missing file yields an empty string, so a missing .ts fails an assertion instead of
	 * throwing.
	 */
	private static String read(Path file) throws IOException {
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void convertsEachSection() throws IOException {
		String ts = convert(false, "sub/App.vue", VUE);
		assertTrue(ts.startsWith("const template = `<div><b>hi</b></div>`;"), ts);
		assertTrue(ts.contains("export default { template: template, u: \"http://x\",}"), ts);
		assertTrue(ts.contains(".a b {color: red; }"), ts);
		// Attributes split across lines and a nested template element must collapse onto one line,
		// while separate import lines keep their newlines.
		ts = convert(false, "N.vue", "<template>\n<div\n\tid=\"a\">\n\t<template v-if=\"ok\"><b>y</b></template>\n\t<i>z</i>\n</div>\n</template>\n"
				+ "<script>\nimport A from './A'\nimport B from './B'\nexport default { template: template }\n</script>");
		assertTrue(ts.startsWith("const template = `<div id=\"a\"><template v-if=\"ok\"><b>y</b></template><i>z</i></div>`;"), ts);
		assertTrue(ts.contains("import A from './A'\nimport B from './B'\nexport default { template: template }"), ts);
	}

	@Test
	public void rawModeKeepsSectionsAsWritten() throws IOException {
		String ts = convert(true, "App.vue", VUE);
		assertTrue(ts.contains("\n\t\t<!-- note -->\n\t\t<b>hi</b>"), ts);
		assertTrue(ts.contains("\n// a comment\nexport default { /* block */\n"), ts);
		assertTrue(ts.contains(".a b {\n  color: red; }"), ts);
	}

	@Test
	public void missingScriptAndScssErrorStillWriteTs() throws IOException {
		// With no script section, a default export is still expected; the undefined scss variable
		// leaves the style text as written.
		String ts = convert(false, "App.vue", "<template><i>x</i></template><style lang=\"scss\">.a { color: $none; }</style>");
		assertTrue(ts.contains("export default {template: template,}"), ts);
		assertTrue(ts.contains("`.a { color: $none; }`"), ts);
	}

	@Test
	public void escapedQuoteAndSectionAtFileStart() throws IOException {
		// The // inside a string with an escaped quote must not be treated as a comment.
		String ts = convert(false, "Q.vue", "<script>\nconst m = 'it\\'s // fine'; const n = 1;\n</script>");
		assertTrue(ts.contains("const m = 'it\\'s // fine'; const n = 1;"), ts);
		ts = convert(false, "S.vue", "<style lang=\"scss\">\n$c: blue;\n.b { i { color: $c; } }\n</style>");
		assertTrue(ts.contains("`.b i {color: blue; }`"), ts);
	}

	@Test
	public void watchRebuildsEditedVueInNewFolder() throws Exception {
		// As a daemon thread, Main cannot keep the JVM running after the test; the one-second
		// sleep lets it start watching first.
		Thread main = new Thread(() -> Main.main(new String[] { root.toString() }));
		main.setDaemon(true);
		main.start();
		Thread.sleep(1000);
		Path vue = root.resolve("later/W.vue");
		Files.createDirectories(vue.getParent());
		Path ts = root.resolve("later/W.ts");
		// The deadline bounds the loop at ten seconds.
		long deadline = System.currentTimeMillis() + 10000;
		// Edits are written again until the watcher, registering the new folder, picks one up.
		while (!read(ts).contains("<p>edited</p>") && System.currentTimeMillis() < deadline) {
			Files.write(vue, "<template><p>first</p></template>".getBytes(StandardCharsets.UTF_8));
			Thread.sleep(200);
			Files.write(vue, "<template><p>edited</p></template>".getBytes(StandardCharsets.UTF_8));
			Thread.sleep(300);
		}
		assertTrue(read(ts).contains("<p>edited</p>"), read(ts));
	}
}
