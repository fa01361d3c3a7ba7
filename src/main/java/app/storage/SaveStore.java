package app.storage;

import android.content.Context;

import com.obvator.thor5.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A named store of byte records, numbered from 1 in the order they are added. Each store is one
 * file in the app's private files folder, rewritten on every add, so the records outlive the
 * process.
 */
public final class SaveStore {

	private static final String FILE_PREFIX = "store_";

	private final String name;

	/**
	 * Record i is at index i - 1.
	 */
	private Vector records = new Vector();

	private SaveStore(String name) {

		this.name = name;
	}

	/**
	 * GameActivity.getInstance() must already be set, because the file lives in its private
	 * storage.
	 */
	private static Context context() {

		return GameActivity.getInstance();
	}

	/**
	 * Opens the store with the given name, reading the records saved before; a store never saved
	 * opens empty.
	 */
	public static SaveStore open(String name) throws IOException {

		SaveStore store = new SaveStore(name);
		File file = context().getFileStreamPath(FILE_PREFIX + name);
		if (file.exists()) {
			DataInputStream in = new DataInputStream(context().openFileInput(FILE_PREFIX + name));
			try {
				// File layout is an int count, then each record as an int length followed by its
				// bytes. A truncated file ends in EOFException, which is an IOException.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					store.records.addElement(data);
				}
			} finally {
				in.close();
			}
		}
		return store;
	}

	/**
	 * Removes the store and all its records. Throws if no store has that name.
	 */
	public static void delete(String name) throws IOException {

		// deleteFile returns false when the file does not exist, which is how a missing store is
		// detected.
		if (!context().deleteFile(FILE_PREFIX + name)) {
			throw new IOException("no store " + name);
		}
	}

	/**
	 * Adds a record holding the first length bytes of data and returns its id.
	 */
	public int add(byte[] data, int length) throws IOException {

		// A length beyond data.length makes arraycopy throw before anything is stored. A length of
		// 0 stores an empty record, which getRecord hands back as null.
		byte[] copy = new byte[length];
		System.arraycopy(data, 0, copy, 0, length);
		records.addElement(copy);
		write();
		// Ids start at 1, so the new id equals the new size: the third record added gets 3.
		return records.size();
	}

	/**
	 * Returns a copy of record id, or null when the record is empty.
	 */
	public byte[] getRecord(int id) throws IOException {

		if (id < 1 || id > records.size()) {
			throw new IOException("no record " + id + " in " + name);
		}
		byte[] data = (byte[]) records.elementAt(id - 1);
		if (data.length == 0) {
			return null;
		}
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		return copy;
	}

	/**
	 * The id the next added record will get.
	 */
	public int nextRecordId() {

		return records.size() + 1;
	}

	/**
	 * Every add is already written, so closing only lets go of the records read; the store cannot
	 * be used after that, open it again instead.
	 */
	public void close() {

		records = null;
	}

	private void write() throws IOException {

		// MODE_PRIVATE replaces the whole file. For records of 3 and 0 bytes it holds 4 + (4 + 3)
		// + (4 + 0) = 15 bytes.
		DataOutputStream out = new DataOutputStream(context().openFileOutput(FILE_PREFIX + name,
				Context.MODE_PRIVATE));
		try {
			out.writeInt(records.size());
			for (int i = 0; i < records.size(); i++) {
				byte[] data = (byte[]) records.elementAt(i);
				out.writeInt(data.length);
				out.write(data);
			}
		} finally {
			out.close();
		}
	}
}
