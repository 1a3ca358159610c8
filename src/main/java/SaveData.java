import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds two in-memory save slots, A and B, and moves them between the game canvas and the record
 * stores.
 */
public final class SaveData {

	
    public static boolean hasSaveA = false;
    public static boolean hasSaveB = false;
    
    private static int slotAExtra;
    private static long slotATime;
    private static int slotALang;
    private static int slotAField3;
    private static int slotAField4;
    private static int slotAField5;
    private static int slotAField6;
    private static int slotAField7;
    private static int slotAField8;
    
    private static int slotBExtra;
    private static long slotBTime;
    private static int slotBField2;
    private static int slotBField3;
    private static int slotBField4;
    private static int slotBField5;
    private static int slotBField6;
    private static int slotBField7;
    private static int slotBField8;
    private static int[] slotAKeys = new int[64];
    private static int[] slotAValues = new int[64];
    private static int[] slotBKeys = new int[64];
    private static int[] slotBValues = new int[64];
    private static RecordStore recordStore = null;

    /**
     * Only slots 0 and 1 are recognised; any other value leaves everything unchanged.
     */
    public static void resetState(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
                slotAKeys[i] = 0;
                slotAValues[i] = 0;
                slotAExtra = 0;
            }

            slotATime = 0L;
            slotALang = 0;
            slotAField3 = 0;
            slotAField4 = 0;
            slotAField5 = 0;
            slotAField6 = 0;
            slotAField7 = 0;
            slotAField8 = 0;
            hasSaveA = false;
        } else
        if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
                slotBKeys[i] = 0;
                slotBValues[i] = 0;
                slotBExtra = 0;
            }

            slotBTime = 0L;
            slotBField2 = 0;
            slotBField3 = 0;
            slotBField4 = 0;
            slotBField5 = 0;
            slotBField6 = 0;
            slotBField7 = 0;
            slotBField8 = 0;
            hasSaveB = false;
        }
    }
    
    /**
     * The field order here must match writeState exactly. Each slot is 64 × 3 ints (768 bytes),
     * one long and 7 ints, making 804 bytes; both slots together make 1608 bytes.
     */
    private static void readState(DataInputStream dis)
    {
        System.out.println("loadGame(data) - in");
        try
        {
            for(int i = 0; i < 64; i++)
            {
                slotAKeys[i] = dis.readInt();
                slotAValues[i] = dis.readInt();
                slotAExtra = dis.readInt();
            }

            slotATime = dis.readLong();
            slotALang = dis.readInt();
            slotAField3 = dis.readInt();
            slotAField4 = dis.readInt();
            slotAField5 = dis.readInt();
            slotAField6 = dis.readInt();
            slotAField7 = dis.readInt();
            slotAField8 = dis.readInt();
            // A slot is marked as present only when its stored time is positive. This method never
            // clears the flag.
            if(slotATime > 0L)
                hasSaveA = true;
            for(int i = 0; i < 64; i++)
            {
                slotBKeys[i] = dis.readInt();
                slotBValues[i] = dis.readInt();
                slotBExtra = dis.readInt();
            }

            slotBTime = dis.readLong();
            slotBField2 = dis.readInt();
            slotBField3 = dis.readInt();
            slotBField4 = dis.readInt();
            slotBField5 = dis.readInt();
            slotBField6 = dis.readInt();
            slotBField7 = dis.readInt();
            slotBField8 = dis.readInt();
            if(slotBTime > 0L)
                hasSaveB = true;
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer()).append("error loadGame: ").append(ex).toString());
        }
        System.out.println("loadGame(data) - out");
    }
    
    private static void writeState(DataOutputStream dos)
    {
        System.out.println("saveGame(data) - in");
        try
        {
            for(int i = 0; i < 64; i++)
            {
                dos.writeInt(slotAKeys[i]);
                dos.writeInt(slotAValues[i]);
                dos.writeInt(slotAExtra);
            }

            dos.writeLong(slotATime);
            dos.writeInt(slotALang);
            dos.writeInt(slotAField3);
            dos.writeInt(slotAField4);
            dos.writeInt(slotAField5);
            dos.writeInt(slotAField6);
            dos.writeInt(slotAField7);
            dos.writeInt(slotAField8);
            for(int i = 0; i < 64; i++)
            {
                dos.writeInt(slotBKeys[i]);
                dos.writeInt(slotBValues[i]);
                dos.writeInt(slotBExtra);
            }

            dos.writeLong(slotBTime);
            dos.writeInt(slotBField2);
            dos.writeInt(slotBField3);
            dos.writeInt(slotBField4);
            dos.writeInt(slotBField5);
            dos.writeInt(slotBField6);
            dos.writeInt(slotBField7);
            dos.writeInt(slotBField8);
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer()).append("Error saveGame: ").append(ex).toString());
        }
        System.out.println("saveGame(data) - out");
    }
    
    /**
     * The board arrays must hold at least 64 entries. Only slots 0 and 1 are copied.
     */
    public static void copyFromGame(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
            	slotAKeys[i] = MainMidlet.canvas.board.cardValues[i];
                slotAValues[i] = MainMidlet.canvas.board.cardStates[i];
                slotAExtra = MainMidlet.canvas.moves;
            }

            slotATime = MainMidlet.canvas.savedElapsed;
            slotALang = CardMatchCanvas.saveSlot;
            slotAField3 = MainMidlet.canvas.score;
            slotAField4 = MainMidlet.canvas.firstCardX;
            slotAField5 = MainMidlet.canvas.firstCardY;
            slotAField6 = MainMidlet.canvas.secondCardX;
            slotAField7 = MainMidlet.canvas.secondCardY;
            slotAField8 = MainMidlet.canvas.flipSide;
        } else if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
            	slotBKeys[i] = MainMidlet.canvas.board.cardValues[i];
                slotBValues[i] = MainMidlet.canvas.board.cardStates[i];
                slotBExtra = MainMidlet.canvas.moves;
            }

            slotBTime = MainMidlet.canvas.savedElapsed;
            slotBField2 = CardMatchCanvas.saveSlot;
            slotBField3 = MainMidlet.canvas.score;
            slotBField4 = MainMidlet.canvas.firstCardX;
            slotBField5 = MainMidlet.canvas.firstCardY;
            slotBField6 = MainMidlet.canvas.secondCardX;
            slotBField7 = MainMidlet.canvas.secondCardY;
            slotBField8 = MainMidlet.canvas.flipSide;
        }
    }
    
    public static void copyToGame(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
            	MainMidlet.canvas.board.cardValues[i] = slotAKeys[i];
                MainMidlet.canvas.board.cardStates[i] = slotAValues[i];
                MainMidlet.canvas.moves = slotAExtra;
            }

            MainMidlet.canvas.savedElapsed = slotATime;
            // saveSlot is set to the slot number being loaded, not to the value stored in
            // slotALang.
            CardMatchCanvas.saveSlot = 0;
            MainMidlet.canvas.score = slotAField3;
            MainMidlet.canvas.firstCardX = slotAField4;
            MainMidlet.canvas.firstCardY = slotAField5;
            MainMidlet.canvas.secondCardX = slotAField6;
            MainMidlet.canvas.secondCardY = slotAField7;
            MainMidlet.canvas.flipSide = slotAField8;
        } else if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
            	MainMidlet.canvas.board.cardValues[i] = slotBKeys[i];
                MainMidlet.canvas.board.cardStates[i] = slotBValues[i];
                MainMidlet.canvas.moves = slotBExtra;
            }

            MainMidlet.canvas.savedElapsed = slotBTime;
            CardMatchCanvas.saveSlot = 1;
            MainMidlet.canvas.score = slotBField3;
            MainMidlet.canvas.firstCardX = slotBField4;
            MainMidlet.canvas.firstCardY = slotBField5;
            MainMidlet.canvas.secondCardX = slotBField6;
            MainMidlet.canvas.secondCardY = slotBField7;
            MainMidlet.canvas.flipSide = slotBField8;
        }
    }
    
    public static boolean canLoadGame(String fileName)
    {
        System.out.println("canLoadGame() - in");
        boolean bExist = false;
        try
        {
            // Opening with create=false makes a missing store throw, so a missing store reports
            // false.
            recordStore = RecordStore.openRecordStore(fileName, false);
            int nRecord = recordStore.enumerateRecords(null, null, false).numRecords();
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
            bExist = nRecord > 0;
        }
		catch(Exception ex)
        {
            bExist = false;
        }
        if(recordStore != null)
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception _ex) { }
        
        recordStore = null;
        System.gc();
        System.out.println("canLoadGame() - out");
        return bExist;
    }
    
    /**
     * Failures, including a store that does not exist, are only logged, because every save calls
     * this first.
     */
    private static void deleteSave(String fileName)
    {
        System.out.println("deleteSavedGame(boolean) - in");
        try
        {
            RecordStore.deleteRecordStore(fileName);
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
        }
        System.out.println("deleteSavedGame(boolean) - out");
    }
    
    public final void loadGame2(String fileName)
    {
        System.out.println("loadGame() - in");
        try
        {
            // Open the existing data store
            recordStore = RecordStore.openRecordStore(fileName, false);
            // Reads the first record in enumeration order. saveGame2 recreates the store each
            // time, so it normally holds a single record.
            int nRecord = recordStore.enumerateRecords(null, null, false).nextRecordId();
            // load the data from the Data Store
            byte[] buffer = recordStore.getRecord(nRecord);
            // Restore the game state
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            
            if(fileName == "B")
            	readState(dis);
            else if(fileName == "A")
            {
                // Store "A" holds a single int, which becomes selectedIndex.
                System.out.println("loadGame(data) - in");
                try
                {
                    CardMatchCanvas.languageIndex = dis.readInt();
                    System.out.println((new StringBuffer()).append("lang").append(CardMatchCanvas.languageIndex).toString());
                }
                catch(Exception ex)
                {
                    System.out.println((new StringBuffer()).append("error loadGame: ").append(ex).toString());
                }
                System.out.println("loadGame(data) - out");
            }

            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
        }
        finally
        {
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception _ex) { }
            
        }
        System.out.println("loadGame() - out");
    }
    
	public final void saveGame2(String fileName)
    {
        System.out.println("saveGame() - in");
        // Deleting before re-creating leaves the store with exactly one record after a successful
        // save.
        deleteSave(fileName);
        try
        {
            recordStore = RecordStore.openRecordStore(fileName, true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
    
            if(fileName == "B")
                writeState(dos);
            else if(fileName == "A")
            {
                System.out.println("saveGame(data) - in");
                try
                {
                    dos.writeInt(CardMatchCanvas.selectedLanguage);
                    System.out.println((new StringBuffer()).append("lang").append(CardMatchCanvas.languageIndex).toString());
                }
                catch(Exception ex)
                {
                    System.out.println((new StringBuffer()).append("Error saveGame: ").append(ex).toString());
                }
                System.out.println("saveGame(data) - out");
            }

            byte recordInfo[] = bas.toByteArray();
            recordStore.addRecord(recordInfo, 0, recordInfo.length);
            recordStore.closeRecordStore();
        }
		catch(Exception ex)
        {
            System.out.println(ex.toString());
            // On failure the store is closed and deleted again so that no half-written record is
            // left behind.
            try { recordStore.closeRecordStore(); } catch(Exception _ex) { }
            deleteSave(fileName);
        }
        finally
        {
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception _ex) { }

        }
        System.out.println("saveGame() - out");
    }

}
