/*
 * Keeps an eight-entry high-score table in the MIDP record store "taxiscore", as one record of
 * name/score pairs. Both load and save open the store, read or overwrite record 1, and close it
 * again, so the store is not held open between calls. On first use openStore seeds the empty store
 * with a blank table and three one-byte records.
 */
package Taxi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    private static RecordStore store = null;

    private static final void openStore() {
        try {
            if (null == store) store = RecordStore.openRecordStore("taxiscore", true);
            // Seeding happens only when the store has no records; record IDs in a fresh store
            // start at 1, so the table becomes record 1 and the single bytes become records 2, 3
            // and 4.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each entry is a writeUTF name followed by a 4-byte int score, the layout load
                // reads and save writes.
                for (int j = 0; j != 8; j++) { // 8 записей: имя и очки
                   dos.writeUTF(EmptyLabel.empty);
                   dos.writeInt(0);
                }
                dos.close();
                byte[] data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                data = new byte[1];
                data[0] = 1;
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                data = new byte[1];
                data[0] = 0;
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
    }

    private static final void closeStore() {
        try {
            if (null != store) {
                store.closeRecordStore();
                // Nulled so the next openStore reopens the store instead of reusing a closed
                // handle.
                store = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Вернуть вектор таблицы рекордов (имя, очки) из первой записи хранилища
     */
    static final Vector load() {
        openStore();
        Vector vector = new Vector();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The result alternates String name and Integer score, giving 16 elements for 8
            // entries; a read failure leaves only the elements added before it.
            for (int i = 0; i != 8; i++) {
                String user = dis.readUTF();
                int score = dis.readInt();
                vector.addElement(user);
                vector.addElement(new Integer(score));
            }
            dis.close();
        } catch (Exception ex) {
        }
        closeStore();
        return vector;
    }

    static final void save(Vector vector) {
        openStore();
        byte[] data = new byte[1];
        data[0] = 0;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i != 8; i++) {
                // The vector must hold at least 16 elements ordered name then Integer score, as
                // load returns them.
                dos.writeUTF((String) vector.elementAt(i * 2));
                dos.writeInt(((Integer) vector.elementAt(i * 2 + 1)).intValue());
            }
            dos.close();
            data = baos.toByteArray();
        } catch (IOException ex) {
        }
        try {
            store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
        }
        closeStore();
    }
}
