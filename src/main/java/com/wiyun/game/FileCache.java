package com.wiyun.game;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.wiyun.game.model.data.AttachmentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the SDK keeps in files on the device: the achievements unlocked here, each with its time
 * and whether the server has it yet, and the items bought. The files are in the directory given
 * to init, or else in the game's files directory.
 */
public class FileCache {
	private static final String UNLOCKS = "wy_unlocks";

	private static File dir;
	/**
	 * Counts init calls; the directory is dropped only when every one has been released.
	 */
	private static int users;

	public static synchronized void init(File directory) {
		dir = directory;
		users++;
	}

	public static synchronized void release() {
		// Extra releases clamp at 0 instead of going negative.
		if (--users <= 0) {
			users = 0;
			dir = null;
		}
	}

	private static File file(String name) {
		// With no directory set, files go in the game's files directory, which needs WiGame's
		// context.
		return new File(dir != null ? dir : WiGame.getContext().getFilesDir(), name);
	}

	private static byte[] read(String name) {
		try {
			return Files.readAllBytes(file(name).toPath());
		} catch (IOException e) {
			// A missing or unreadable file reads as null: no unlocks, or no item.
			return null;
		}
	}

	private static void write(String name, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file(name))) {
			out.write(data);
		} catch (IOException e) {
			// A failed write is thrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Rows of achievement id, time unlocked (ms), "1" once sent to the server. */
	private static List<String[]> unlocks() {
		List<String[]> rows = new ArrayList<String[]>();
		byte[] data = read(UNLOCKS);
		// One line per unlock, "id\ttime\tflag"; blank lines are skipped, so ids must hold no tab
		// or newline.
		for (String line : data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\n")) {
			if (!line.isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	private static void save(List<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : rows) {
			// The whole file is rewritten on every save.
			sb.append(row[0]).append('\t').append(row[1]).append('\t').append(row[2]).append('\n');
		}
		write(UNLOCKS, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Records an unlock unless the achievement has one already. */
	static synchronized void unlock(String achievementId, long time) {
		List<String[]> rows = unlocks();
		for (String[] row : rows) {
			// A repeated unlock keeps the first time and changes nothing.
			if (row[0].equals(achievementId)) {
				return;
			}
		}
		rows.add(new String[] { achievementId, String.valueOf(time), "0" });
		save(rows);
	}

	/** The unlocks the server has not taken yet: achievement id, time. */
	static synchronized List<String[]> unsent() {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : unlocks()) {
			if ("0".equals(row[2])) {
				rows.add(row);
			}
		}
		return rows;
	}

	static synchronized void markSent(String achievementId) {
		List<String[]> rows = unlocks();
		for (String[] row : rows) {
			if (row[0].equals(achievementId)) {
				// An unknown id still rewrites the file, unchanged.
				row[2] = "1";
			}
		}
		save(rows);
	}

	/** The unlocks: columns _id, achievement_id, sent, achieved_at. */
	public static synchronized Cursor queryCache() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "achievement_id", "sent", "achieved_at" });
		List<String[]> rows = unlocks();
		for (int i = 0; i < rows.size(); i++) {
			// _id is the row's position in the file; sent stays the text "0" or "1".
			c.addRow(new Object[] { i, rows.get(i)[0], rows.get(i)[2], Long.parseLong(rows.get(i)[1]) });
		}
		return c;
	}

	/** Adds bought items to those kept by alias, each as its JSON with the count held. */
	public static synchronized void store(List<AttachmentFactory> items) {
		for (AttachmentFactory item : items) {
			AttachmentFactory held = AttachmentFactory.create(item.toString().getBytes(StandardCharsets.UTF_8));
			byte[] old = getData(item.getAlias());
			// Counts add up: 2 bought over 3 held keeps 5.
			held.setCount(held.getCount() + (old == null ? 0 : AttachmentFactory.create(old).getCount()));
			keep(held);
		}
	}

	/** Keeps the item, with its count, in place of what was held under its alias. */
	static synchronized void keep(AttachmentFactory item) {
		// The alias is part of the file name, one file per alias.
		write("wy_item_" + item.getAlias(), item.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The items kept, by alias. */
	static synchronized List<AttachmentFactory> getItems() {
		List<AttachmentFactory> items = new ArrayList<AttachmentFactory>();
		// file("") is the directory itself; sorting the names returns the items in alias order.
		String[] names = file("").list();
		Arrays.sort(names);
		for (String name : names) {
			if (name.startsWith("wy_item_")) {
				items.add(AttachmentFactory.create(read(name)));
			}
		}
		return items;
	}

	public static synchronized boolean exists(String alias) {
		return file("wy_item_" + alias).exists();
	}

	public static synchronized byte[] getData(String alias) {
		return read("wy_item_" + alias);
	}

	/** The id of the item bought under the alias, or null. */
	public static String getItemId(String alias) {
		byte[] data = getData(alias);
		AttachmentFactory item = data == null ? null : AttachmentFactory.create(data);
		// Null when nothing is held under the alias.
		return item == null ? null : item.getId();
	}
}
