/*
 * Keeps named record stores in memory behind an API shaped like the MIDP RecordStore, and moves
 * them to and from the device's RMS in batches. The static stores table maps names to instances.
 * On their first call, openRecordStore and deleteRecordStore load that table from RMS through
 * readRMS. writeRMS saves it back in one of two formats, marked by a format byte at the head of
 * record 1 of the meta store. Each instance keeps a null at index 0 of its records vector, so
 * record IDs start at 1 as in RMS; it also counts its opens, and the methods that call checkOpen
 * reject a store that is closed or deleted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Lightweight in-memory RecordStore implementation that supports saving batches
 * of stores to RMS.
 */
public final class ProxyRecordStore {

	/**
	 * While this is true, many methods print trace lines to System.out; the flag affects logging
	 * only.
	 */
	public static boolean debug = true;

	/**
	 * Name-to-store map shared by every static method; readRMS replaces its contents and writeRMS
	 * saves whatever it holds, open or not.
	 */
	final static private Hashtable stores = new Hashtable();

	/**
	 * RMS store whose record 1 begins with the format byte (0 or 3); readRMS skips it when loading
	 * per-store RMS data.
	 */
	final static private String metaStoreName = "ProxyRecordStore";

	/**
	 * Count of open's.
	 */
	private int openCount;

	/**
	 * Has this been deleted?
	 */
	private boolean deleted;

	/**
	 * Records are Vector of byte[] items.
	 */
	private Vector records = new Vector();

	/**
	 * The record-store name.
	 */
	private String name;

	/**
	 * Equivalent to RecordStore#getNumRecords().
	 * 
	 * @return The number of records.
	 */
	public final int getNumRecords() throws RecordStoreNotOpenException {
		if (debug) {
			System.out.println("getNumRecords return=" + (records.size() - 1) + " from store " + name);
		}
		checkOpen();
		// Subtracts the placeholder at index 0; slots loaded as null still count, e.g. records
		// [null, a, null, b] gives 3.
		return records.size() - 1;
	}

	/**
	 * Equivalent to RecordStore#closeRecordStore().
	 */
	public final void closeRecordStore() throws RecordStoreNotOpenException {
		if (debug) {
			System.out.println("closeRecordStore " + name + "open=" + openCount);
		}
		checkOpen();
		// Closing is only bookkeeping and nothing reaches RMS until writeRMS; once the count is 0
		// further closes fail in checkOpen, so closes cannot outnumber opens.
		openCount--;
	}

	/**
	 * Constructor.
	 * 
	 * @param recordStoreName The name.
	 */
	private ProxyRecordStore(String recordStoreName) {
		if (debug) {
			System.out.println("RecordStore Constructor " + recordStoreName);
		}
		this.name = recordStoreName;
		// dummy first record so indices match RMS Stores.
		records.addElement(null);
	}

	/**
	 * Is this open?
	 * 
	 * @throws RecordStoreNotOpenException
	 *             if it's not open or has been deleted.
	 */
	private void checkOpen() throws RecordStoreNotOpenException {
		if (debug) {
			System.out.println("checkOpen from store " + name + " open=" + openCount);
		}
		if (debug) {
			System.out.println("checkDeleted from store " + name + " deleted=" + deleted);
		}

		// Checked before the open count so that an instance removed by deleteRecordStore or
		// dropped by a reload in readRMS fails even while a caller still holds it.
		if (deleted) {
			throw new RecordStoreNotOpenException("Cannot modify a deleted RecordStore");
		}

		if (openCount == 0) {
			throw new RecordStoreNotOpenException("RecordStore not open");
		}
	}

	/**
	 * Equivalent to RecordStore#addRecord(byte[], int, int)
	 * 
	 * @param data   The data.
	 * @param offset start offset.
	 * @param length length to write.
	 * @return The recordID.
	 */
	public final int addRecord(byte[] data, int offset, int length) {
		if (debug) {
			System.out.println("addRecord(byte[],int,int)");
		}
		// Copies the slice so later changes to the caller's array do not reach the store; the new
		// ID is the slot just appended, e.g. a fresh store [null] becomes [null, b] and returns 1.
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		records.addElement(b);
		return records.size() - 1;
	}

	/**
	 * Equivalent to RecordStore#setRecord(int, byte[], int, int).
	 * 
	 * @param recordId  The 'key' to the record.
	 * @param data      The data
	 * @param dataOffset start offset.
	 * @param dataLen   length to write.
	 */
	public final void setRecord(int recordId, byte[] data, int dataOffset, int dataLen)
			throws RecordStoreNotOpenException, InvalidRecordIDException {
		if (debug) {
			System.out.println("setRecord " + recordId + " from store " + name);
		}
		checkOpen();

		// Check if a record exists at given index
		if (recordId <= 0 || recordId >= records.size()) {
			throw new InvalidRecordIDException("Invalid index " + recordId + ", Record doesn't exist");
		}

		// Only a slot that already holds data can be replaced; a null slot, such as an ID that was
		// missing in RMS when loaded, is reported as deleted.
		byte[] recordVector = (byte[]) records.elementAt(recordId);
		if (recordVector == null) {
			throw new InvalidRecordIDException("Invalid index " + recordId + ", Record already deleted");
		}

		// Stores a fresh copy of the slice rather than the caller's array.
		byte[] b = new byte[dataLen];
		System.arraycopy(data, dataOffset, b, 0, dataLen);
		records.setElementAt(b, recordId);
	}

	/**
	 * Equivalent to RecordStore#getRecord
	 * 
	 * @param recordId The 'key' to the record.
	 * @return The data.
	 */
	public final byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
		if (debug) {
			System.out.println("getRecord " + recordId + " from store " + name);
		}
		checkOpen();
		try {
			// A negative ID or one at least size makes elementAt throw
			// ArrayIndexOutOfBoundsException, turned into InvalidRecordIDException below; ID 0
			// reaches the placeholder null and is reported as deleted.
			byte[] b = (byte[]) records.elementAt(recordId);
			if (b == null) {
				throw new InvalidRecordIDException("Invalid index " + recordId + ", Record already deleted");
			}
			// Returns a copy so callers cannot alter the stored bytes through the result.
			byte[] c = new byte[b.length];
			System.arraycopy(b, 0, c, 0, b.length);
			return c;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidRecordIDException("Invalid index " + recordId);
		}
	}

	/**
	 * Equivalent to RecordStore.openRecordStore(String, boolean)
	 * 
	 * @param recordStoreName The name.
	 * @param createIfNecessary Whether to create or not.
	 * @return The record-store.
	 */
	public static ProxyRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreNotFoundException {
		// The first open or delete loads every store from RMS; later calls reuse the in-memory
		// table.
		if (!initialized) {
			readRMS();
			initialized = true;
		}
		if (debug) {
			System.out.println("openRecordStore " + recordStoreName + " create? " + createIfNecessary);
		}

		// A null name throws NullPointerException here; names of 1 to 32 characters are accepted,
		// the same limit RMS applies.
		int len = recordStoreName.length();
		if (len < 1 || len > 32) {
			throw new IllegalArgumentException("Illegal recordStoreName, must be between 1 and 32 chars inclusive");
		}
		ProxyRecordStore recordStore = (ProxyRecordStore) stores.get(recordStoreName);

		if (recordStore == null) {
			if (!createIfNecessary) {
				throw new RecordStoreNotFoundException("openRecordStore() did not find record " + recordStoreName + " and was not requested to create it");
			}

			recordStore = new ProxyRecordStore(recordStoreName);

			stores.put(recordStoreName, recordStore);
		}
		// Repeated opens of one name return the same instance and each adds one to openCount, so
		// each open needs its own close.
		recordStore.openCount++;
		return recordStore;
	}

	/**
	 * Equivalent to RecordStore#deleteRecordStore(String)
	 * 
	 * @param recordStoreName The record-store name.
	 */
	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		if (!initialized) {
			readRMS();
			initialized = true;
		}
		if (debug) {
			System.out.println("deleteRecordStore");
		}

		ProxyRecordStore recordStore = (ProxyRecordStore) stores.get(recordStoreName);
		if (recordStore != null) {
			// A store can be deleted only when its open count is 0. Deletion marks the instance so
			// references still held fail in checkOpen, and removes it from memory only; RMS
			// changes on the next writeRMS. A later open with create gives a new empty store.
			if (recordStore.openCount <= 0) {
				recordStore.deleted = true;
				stores.remove(recordStoreName);
				return;
			} else {
				throw new RecordStoreException("RecordStore " + recordStoreName + " is open");
			}
		} else {
			throw new RecordStoreNotFoundException("RecordStore " + recordStoreName + " does not exist");
		}
	}

	/**
	 * Write all stores to RMS.
	 * 
	 * @param writeType 0 - clear RMS and write one RMS per store-name, 3 - pack
	 *                  all stores into a single record of the meta store. Other
	 *                  values are not supported.
	 */
	public static void writeRMS(byte writeType) {

		if (debug) {
			System.out.println("writeRMS type==" + writeType);
		}

		// The mask rejects values outside 0 to 3, e.g. 4 & ~3 is 4; 1 and 2 pass the mask but
		// reach the default branch and throw.
		if ((writeType & ~3) != 0) {
			throw new IllegalArgumentException("Invalid writeType " + writeType);
		}
		switch (writeType) {

		case 0: {
			if (debug) {
				System.out.println("clearRMS");
			}
			{ // clear rms
				// Format 0 starts by deleting every RMS store the suite lists, the meta store
				// included, so stores removed in memory also vanish from RMS; a failed delete is
				// only printed.
				String[] storeNames = RecordStore.listRecordStores();
				if (storeNames != null) {
					for (int i = 0; i < storeNames.length; i++) {
						String name = storeNames[i];
						try {
							RecordStore.deleteRecordStore(name);
						} catch (Exception e) {

							System.out.println("Failed to delete RecordStore " + name);

						}
					}
				}
			}
			{ // write meta store
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore(metaStoreName, true);
					// Record 1 of the new meta store holds the single byte 0, which readRMS takes
					// as the format.
					rs.addRecord(new byte[] { 0 }, 0, 1);

				} catch (Exception e) {
					throw new IllegalStateException("Failed writing RecordStore " + metaStoreName);
				} finally {
					if (rs != null) {
						try {
							rs.closeRecordStore();
						} catch (Exception e) {
						}
					}
				}
			}
			{ // write all other stores
				for (Enumeration e = stores.elements(); e.hasMoreElements();) {
					ProxyRecordStore rec = (ProxyRecordStore) e.nextElement();
					if (debug) {
						System.out.println("Writing RecordStore");
						System.out.println(rec.toString());
					}
					// A store that is still open is written anyway, with only a warning.
					if (rec.openCount != 0) {
						System.out.println("WARNING! RecordStore " + rec.name + " open==" + rec.openCount);
					}
					RecordStore rs = null;
					try {
						rs = RecordStore.openRecordStore(rec.name, true);

						// Records are added in ID order, so in a newly created RMS store each gets
						// the ID it has in memory; null slots are written as zero-length records
						// to keep the numbering.
						for (int idx = 1; idx < rec.records.size(); idx++) {
							byte[] b = (byte[]) rec.records.elementAt(idx);
							int len = 0;
							if (b == null) {
								len = 0;
							} else {
								len = b.length;
							}
							rs.addRecord(b, 0, len);
						}
					} catch (Exception ex) {
						// A store that fails is skipped with a message, and the remaining stores
						// are still written.
						System.out.println("Failed writing RecordStore " + rec.name);
					} finally {
						if (rs != null) {
							try {
								rs.closeRecordStore();

							} catch (Exception ex) {
							}
						}
					}
				}
			}
			break;
		}

		// Format 3 packs every store into one byte array kept as record 1 of the meta store,
		// without deleting other RMS stores.
		case 3: { // One RMS, packed entries
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(metaStoreName, true);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bout);
				// Layout: the format byte 3, then for each store its name via writeUTF, an int
				// byte count and its packed block.
				out.write(3);
				{ // write all other stores
					for (Enumeration e = stores.elements(); e.hasMoreElements();) {
						ProxyRecordStore rec = (ProxyRecordStore) e.nextElement();

						if (debug) {
							System.out.println("Writing RecordStore");
							System.out.println(rec.toString());
						}
						out.writeUTF(rec.name);
						Vector recs = rec.records;
						// Excludes the placeholder at index 0.
						int len = recs.size() - 1;

						if (debug) {
							System.out.println("num records = " + len);
						}
						byte[][] array = new byte[len][];
						for (int i = 0; i < array.length; i++) {
							array[i] = (byte[]) recs.elementAt(i + 1);
						}
						byte[] packedData = null;
						try {
							// pack
							{
								ByteArrayOutputStream bosPack = new ByteArrayOutputStream();
								int recordCount = array.length;
								DataOutputStream outPack = new DataOutputStream(bosPack);
								// Packed block: int record count, then per record an int length
								// and its bytes, with null written as length 0; e.g. records
								// [null, {1,2}] pack to 4+4+4+2 = 14 bytes.
								outPack.writeInt(recordCount);
								if (debug) {
									System.out.println("pack: recordCount " + recordCount);
								}
								for (int index = 0; index < recordCount; index++) {
									byte[] b = array[index];
									if (debug) {
										System.out.println("packing Array index " + index);
									}
									if (b != null) {
										if (debug) {
											System.out.println("record length = " + b.length);
										}
										outPack.writeInt(b.length);
										outPack.write(b);
									} else {
										if (debug) {
											System.out.println("null record");
										}
										outPack.writeInt(0);
									}
								}
								outPack.flush();
								packedData = bosPack.toByteArray();
								outPack.close();
							}
						} catch (Exception ee) {
						}
						out.writeInt(packedData.length);
						out.write(packedData);
						if (debug) {
							System.out.println("record Complete packedData.length=" + packedData.length);
						}
					}
				}
				out.flush();
				byte[] b = bout.toByteArray();
				// If the meta store already holds exactly one record, it is overwritten in place,
				// keeping the payload at ID 1 where readRMS looks; a newly created meta store has
				// none and gets it by addRecord.
				if (rs.getNumRecords() == 1) {
					rs.setRecord(1, b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}
			} catch (Exception e) {
				// Any failure while writing, from RMS or the streams, leaves through this
				// IllegalStateException.
				throw new IllegalStateException("Failed writing RecordStore " + metaStoreName);
			} finally {
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
			break;
		}

		default: {
			// Reached for writeType 1 or 2.
			throw new IllegalStateException("Method unsupported");
		}
		}
	}

	/**
	 * Override. Helpful for debugging individual stores.
	 * 
	 * @see Object#toString()
	 * @return A description.
	 */
	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append(name).append(" open ").append(openCount).append(" deleted ").append(deleted).append('\n');
		Vector records = this.records;

		// Lists each record ID from 1 with its length or null, skipping the placeholder.
		for (int idx = 1; idx < records.size(); idx++) {
			byte[] record = (byte[]) records.elementAt(idx);
			b.append(idx).append(' ');
			if (record == null) {
				b.append("null");
			} else {
				b.append(record.length);
			}
			b.append('\n');
		}

		return b.toString();
	}

	/**
	 * Set by openRecordStore and deleteRecordStore after their first call to readRMS, so RMS is
	 * read once per class load.
	 */
	static private boolean initialized = false;

	/**
	 * Initialize stores.
	 */
	private static void readRMS() {
		if (debug) {
			System.out.println("readRMS");
		}

		if (debug) {
			System.out.println("clearRecordStore");
		}
		{ // Clear all existing records.
			// Marking the old instances deleted makes any reference a caller still holds fail in
			// checkOpen instead of using data that is no longer in the table.
			for (Enumeration e = stores.elements(); e.hasMoreElements();) {
				ProxyRecordStore rec = (ProxyRecordStore) e.nextElement();
				rec.deleted = true;
			}
		}
		RecordStore rs = null;
		byte storeType = -1;
		byte[] record = null;
		stores.clear();
		try {
			// Only the first byte of meta record 1 is read as the format. If the meta store does
			// not exist, the exception is ignored and storeType stays -1; -1 & ~3 is nonzero, so
			// the check below throws and the table stays empty, as on a first run.
			rs = RecordStore.openRecordStore(metaStoreName, false);

			record = rs.getRecord(1);
			storeType = record[0];
		} catch (RecordStoreException e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

		try {
			if ((storeType & ~3) != 0) {
				throw new IllegalArgumentException("Invalid storeType " + storeType);
			}
			switch (storeType) {
			case 0: { // One RMS for every store
				String[] storeNames = RecordStore.listRecordStores();
				if (storeNames != null) {
					for (int idx = 0; idx < storeNames.length; idx++) {
						String recordStoreName = storeNames[idx];
						// The meta store holds the format byte, not store data, so it is not
						// loaded as a store.
						if (metaStoreName.equals(recordStoreName)) {
							continue;
						}
						RecordStore store = null;
						ProxyRecordStore recs = null;
						try {
							store = RecordStore.openRecordStore(recordStoreName, false);

							recs = new ProxyRecordStore(recordStoreName);

							// IDs 1 to getNextRecordID()-1 are read in order; a record deleted in
							// RMS makes getRecord throw and is kept as a null slot, so later IDs
							// keep their numbers.
							int num = store.getNextRecordID();
							for (int i = 1; i < num; i++) {
								byte[] tmp = null;
								try {
									tmp = store.getRecord(i);
								} catch (Exception e) {
								}
								recs.records.addElement(tmp);
							}
						} catch (Exception e) {
						} finally {
							if (store != null) {
								try {
									store.closeRecordStore();
								} catch (Exception e) {
								}
							}
						}
						// recs is null only when the RMS store could not be opened, and such a
						// store is left out; loaded stores start with openCount 0.
						if (recs != null) {
							if (debug) {
								System.out.println("Reading RecordStore");
								System.out.println(recs.toString());
							}
							stores.put(recordStoreName, recs);
						}
					}
				}
				break;
			}
			case 3: { // Load from One RMS, packed entries
				ByteArrayInputStream bin = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(bin);
				// Skips the format byte already read into storeType.
				in.read(); // stored storeType

				boolean eof = false;
				while (!eof) {
					String recordStoreName = null;
					try {
						// The end of the payload appears as EOFException from readUTF, which ends
						// the loop.
						recordStoreName = in.readUTF();
					} catch (EOFException e) {
						eof = true;
						continue;
					}

					if (debug) {
						System.out.println("Reading packed RecordStore " + recordStoreName);
					}

					ProxyRecordStore recs = new ProxyRecordStore(recordStoreName);

					int dataLength = in.readInt();
					byte[][] array = null;
					if (debug) {
						System.out.println("Reading packed dataLength " + dataLength);
					}
					byte[] packedBytes = new byte[dataLength];
					in.readFully(packedBytes);
					// unpack
					{
						try {
							ByteArrayInputStream bis = new ByteArrayInputStream(packedBytes);
							DataInputStream unpackIn = new DataInputStream(bis);
							int recordCount = unpackIn.readInt();
							if (debug) {
								System.out.println("split: recordCount " + recordCount);
							}
							byte[][] tmp = new byte[recordCount][];
							for (int index = 0; index < tmp.length; index++) {
								// Assigned inside the loop so that if a later read fails, array
								// still holds the entries read so far, with the rest null.
								array = tmp;
								int recordLength = unpackIn.readInt();
								// A length of 0 leaves the slot null, so empty records and null
								// slots both come back as null.
								if (recordLength != 0) {
									if (debug) {
										System.out.println("split: record length=" + recordLength);
									}
									byte[] b = new byte[recordLength];
									unpackIn.readFully(b);
									tmp[index] = b;
								} else {
									if (debug) {
										System.out.println("split: null record");
									}
								}
							}
							array = tmp;
							unpackIn.close();
						} catch (Exception e) {
						}
					}

					// Entries are appended after the placeholder, so array index 0 becomes record
					// ID 1.
					for (int idx = 0; idx < array.length; idx++) {
						recs.records.addElement(array[idx]);
					}

					if (debug) {
						System.out.println("Reading RecordStore");
						System.out.println(recs.toString());
					}
					stores.put(recordStoreName, recs);

				}
				break;
			}
			default: {
				throw new IllegalStateException("Method unsupported");
			}
			}
		} catch (Exception e) {
			// Any failure in loading, including an unknown format, is only printed; stores read
			// before the failure stay in the table.
			System.out.println("readRMS failed " + e);
		}
	}

}
