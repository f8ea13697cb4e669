/*
 * Checks TalesDAO.getTale against the shipped assets and against a small tale written to a
 * temporary folder. Both are read through an IAssetsProvider backed by plain files. The written
 * tale pins down the parsing rules: the title and description are the first lines of info.txt, and
 * lines.txt splits into blocks ended by lines starting with ===. Only .jpg images and .mp3 sounds
 * are kept, sorted by name.
 */
package com.meldaro.tales.lib.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import com.meldaro.tales.lib.activities.ShowTale;
import com.meldaro.tales.lib.entities.Tale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class TalesDAOTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Reads assets from a folder, as the app's asset manager reads them from its package. */
	private static ShowTale.IAssetsProvider assetsIn(final File root) {
		// List and read calls map onto files under root; openFd throws, so these tests pass only
		// while getTale reads without file descriptors.
		return new ShowTale.IAssetsProvider() {
			public String[] getList(String dir) {
				return new File(root, dir).list();
			}

			public InputStream getStream(String path) throws IOException {
				return new FileInputStream(new File(root, path));
			}

			public AssetFileDescriptor openFd(String path) {
				throw new UnsupportedOperationException();
			}
		};
	}

	private void write(String path, String content) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsTheShippedTale() throws IOException {
		// The relative path resolves against the working directory, so the tests must run from the
		// module root.
		Tale tale = TalesDAO.getTale(assetsIn(new File("src/main/assets")), "");
		assertEquals("Репка", tale.getInfo().getTitle());
		assertTrue(tale.getInfo().getDescription().length() > 0);
		assertEquals(Arrays.asList("tale/images/01.jpg", "tale/images/02.jpg", "tale/images/03.jpg"), tale.getImages());
		assertEquals(Arrays.asList("tale/sounds/01.mp3", "tale/sounds/02.mp3", "tale/sounds/03.mp3"), tale.getSounds());
		assertEquals(3, tale.getLines().size());
		assertTrue(tale.getLines().get(0).startsWith("Посадил дед репку"));
	}

	@Test
	public void keepsOnlyImagesAndSoundsInNameOrderAndEndedBlocks() throws IOException {
		write("other/tale/info.txt", "Одна строка\n");
		// Worked through: the leading blank lines are dropped, "раз" and "два" form one block
		// ended by ===, and "=== конец" also ends the block "три". The trailing "хвост" has no end
		// marker and is dropped.
		write("other/tale/lines.txt", "\n\nраз\nдва\n===\nтри\n=== конец\nхвост\n");
		// c.png, d.JPG and 3.wav must be left out: only lower-case .jpg and .mp3 names count.
		for (String name : new String[] {"images/b.jpg", "images/a.jpg", "images/c.png", "images/d.JPG",
				"sounds/2.mp3", "sounds/1.mp3", "sounds/3.wav"}) {
			write("other/tale/" + name, "");
		}
		Tale tale = TalesDAO.getTale(assetsIn(folder.getRoot()), "other/");
		// A later call must not change a Tale already returned.
		TalesDAO.getTale(assetsIn(new File("src/main/assets")), ""); // a second tale leaves this one as it is
		assertEquals("Одна строка", tale.getInfo().getTitle());
		// With only one line in info.txt, the description stays null.
		assertNull(tale.getInfo().getDescription());
		assertEquals(Arrays.asList("раз\nдва", "три"), tale.getLines());
		assertEquals(Arrays.asList("other/tale/images/a.jpg", "other/tale/images/b.jpg"), tale.getImages());
		assertEquals(Arrays.asList("other/tale/sounds/1.mp3", "other/tale/sounds/2.mp3"), tale.getSounds());
	}
}
