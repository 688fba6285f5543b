import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the save string in record 1 of a single record store, written with writeUTF. savedData
 * caches the last string loaded or saved.
 */
final class SaveStore
{
    private static RecordStore recordStore;
    private static boolean loaded = false;
    private static String savedData;

    private SaveStore() {}

    /**
     * Leaves the store open, so callers close it. On an empty store it writes the default string
     * as record 1, which gives saveData a record to overwrite.
     */
    private final static void openStore() {
        try {
            // open record store
            recordStore = RecordStore.openRecordStore("TourdeIndia", true);

            // check if file was previously loaded
            if (loaded) return;

            // create file if is new
            if (recordStore.getNumRecords() == 0) {
                // create streams
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);

                try {
                    byte[] byteData;

                    // set initial scores
                    try {
                        // The default must match the format parsed in TitansOfTheTrack: six
                        // name/score pairs, then '$', then the "::" fields, with a final digit for
                        // the level.
                        savedData="A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";

                        // write the data
                        dataStream.writeUTF("A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0");

                        // save the byte array
                        byteData = byteStream.toByteArray();

                        // close stream
                        dataStream.close();
                    }
                    catch (IOException ex) {
                        System.out.println(ex);
                        // Converted so the outer handler closes the store.
                        throw new RecordStoreException();
                    }

                    // write data on recordstore
                    recordStore.addRecord(byteData, 0, byteData.length);
                }
                catch (RecordStoreException rse) {
                    // close on error
                    closeStore();
                    System.out.println(rse);
                }
            }
            // file exists
            else {
                // Load game data from saved file for later manipulation.
                byte[] inputBuffer;
                // Only record 1 is read, and any other records are ignored.
                if ((inputBuffer = recordStore.getRecord(1)) != null) {
                    try {
                        // Create an input stream for reading.
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(inputBuffer);
                        DataInputStream dataStream = new DataInputStream(byteStream);

                        // read the saved data
                        savedData = dataStream.readUTF();

                        // close the stream
                        dataStream.close();

                        // An empty record is replaced by the default, and the store is still open
                        // here, so saveData writes to it directly.
                        if(savedData.equals("")){
							savedData="A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
                            saveData("A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0");
						}
                    }
                    catch (IOException ex) {
                    }
                }
            }

            // file was loaded
            loaded = true;
        }
        catch (RecordStoreException rse) {
            System.out.println(rse);
        }
    }

    private final static void closeStore() {
        // close record store
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
            recordStore = null;
        }
    }

    /**
     * Overwrites record 1 instead of appending. If the store was closed, it is opened, written and
     * closed again. The cache is updated even when the write fails.
     */
    static void saveData(String newData) {
        try {
            // Create a new record
            byte[] recData;

            // Package the record data
            // Create streams
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);

                // write the data
                dataStream.writeUTF(newData);

                //save the byte array
                recData = byteStream.toByteArray();

                // close streams
                dataStream.close();
            }
            catch (IOException ex) {
                // throw exception on error
                throw new RecordStoreException();
            }

            // Save the record; open if not already done
            if (recordStore == null) {
                openStore();

                // Write the record; note that we do not append records but overwrite existing one
                recordStore.setRecord(1, recData, 0, recData.length);

                //close the store
                closeStore();
            }
            else {
                // Write the record; note that we do not append records but overwrite existing one
                recordStore.setRecord(1, recData, 0, recData.length);
            }
        }
        catch (RecordStoreException ex) {
        }

        savedData = newData;
    }

    /**
     * The store is read only on the first call. Later calls return the cached string, which
     * saveData keeps current.
     */
    static String loadData() {
        if (!loaded) {
            openStore();
            closeStore();
        }

        return savedData;
    }
}
