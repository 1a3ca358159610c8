/*
 * Holds two in-memory save slots, A and B, mirroring the game canvas's board, move count, elapsed
 * time, score, two card positions and flip side. copyFromGame fills a slot from the canvas and
 * saveGame("B") writes both slots as one record. loadGame("B") reads both slots back and sets the
 * hasSave flags, and copyToGame then pushes one slot into the canvas. Record store "A" is used
 * separately for a single language int. Both stores are rebuilt on each save, so each one normally
 * holds one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {

	
    /**
     * Set true only by readState when a slot's elapsed time is above zero, and cleared only by
     * resetState.
     */
    public static boolean hasSaveA = false;
    public static boolean hasSaveB = false;
    
    private static int slotAMoves;
    private static long slotAElapsed;
    private static int slotASaveSlot;
    private static int slotAScore;
    private static int slotAFirstCardX;
    private static int slotAFirstCardY;
    private static int slotASecondCardX;
    private static int slotASecondCardY;
    private static int slotAFlipSide;
    
    private static int slotBMoves;
    private static long slotBElapsed;
    private static int slotBSaveSlot;
    private static int slotBScore;
    private static int slotBFirstCardX;
    private static int slotBFirstCardY;
    private static int slotBSecondCardX;
    private static int slotBSecondCardY;
    private static int slotBFlipSide;
    /**
     * Each array has one entry per board position; all copy and serialize loops assume exactly 64.
     */
    private static int[] slotACardValues = new int[64];
    private static int[] slotACardStates = new int[64];
    private static int[] slotBCardValues = new int[64];
    private static int[] slotBCardStates = new int[64];
    /**
     * Shared by canLoadGame, loadGame and saveGame, each of which closes it before returning.
     */
    private static RecordStore recordStore = null;

    /**
     * Clears only the in-memory slot; the record store keeps its old record until the next
     * saveGame.
     */
    public static void resetState(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
                slotACardValues[i] = 0;
                slotACardStates[i] = 0;
                slotAMoves = 0;
            }

            slotAElapsed = 0L;
            slotASaveSlot = 0;
            slotAScore = 0;
            slotAFirstCardX = 0;
            slotAFirstCardY = 0;
            slotASecondCardX = 0;
            slotASecondCardY = 0;
            slotAFlipSide = 0;
            hasSaveA = false;
        } else
        if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
                slotBCardValues[i] = 0;
                slotBCardStates[i] = 0;
                slotBMoves = 0;
            }

            slotBElapsed = 0L;
            slotBSaveSlot = 0;
            slotBScore = 0;
            slotBFirstCardX = 0;
            slotBFirstCardY = 0;
            slotBSecondCardX = 0;
            slotBSecondCardY = 0;
            slotBFlipSide = 0;
            hasSaveB = false;
        }
    }
    
    /**
     * Reads the layout that writeState produces, and the two must stay in the same order. Each of
     * the 64 iterations reads value, state and moves, so one slot is 64*3*4 + 8 + 7*4 = 804 bytes
     * and the record is 1608. A short record throws EOFException, which is caught, leaving fields
     * read so far updated and the rest unchanged.
     */
    private static void readState(DataInputStream dis)
    {
        System.out.println("loadGame(data) - in");
        try
        {
            for(int i = 0; i < 64; i++)
            {
                slotACardValues[i] = dis.readInt();
                slotACardStates[i] = dis.readInt();
                slotAMoves = dis.readInt();
            }

            slotAElapsed = dis.readLong();
            slotASaveSlot = dis.readInt();
            slotAScore = dis.readInt();
            slotAFirstCardX = dis.readInt();
            slotAFirstCardY = dis.readInt();
            slotASecondCardX = dis.readInt();
            slotASecondCardY = dis.readInt();
            slotAFlipSide = dis.readInt();
            // A slot saved with zero elapsed time is still read but is not reported as available.
            if(slotAElapsed > 0L)
                hasSaveA = true;
            for(int i = 0; i < 64; i++)
            {
                slotBCardValues[i] = dis.readInt();
                slotBCardStates[i] = dis.readInt();
                slotBMoves = dis.readInt();
            }

            slotBElapsed = dis.readLong();
            slotBSaveSlot = dis.readInt();
            slotBScore = dis.readInt();
            slotBFirstCardX = dis.readInt();
            slotBFirstCardY = dis.readInt();
            slotBSecondCardX = dis.readInt();
            slotBSecondCardY = dis.readInt();
            slotBFlipSide = dis.readInt();
            if(slotBElapsed > 0L)
                hasSaveB = true;
        }
        catch(Exception ex)
        {
            System.out.println("error loadGame: " + ex);
        }
        System.out.println("loadGame(data) - out");
    }
    
    private static void writeState(DataOutputStream dos)
    {
        System.out.println("saveGame(data) - in");
        try
        {
            // The move count is written again with every card, so it appears 64 times per slot.
            for(int i = 0; i < 64; i++)
            {
                dos.writeInt(slotACardValues[i]);
                dos.writeInt(slotACardStates[i]);
                dos.writeInt(slotAMoves);
            }

            dos.writeLong(slotAElapsed);
            dos.writeInt(slotASaveSlot);
            dos.writeInt(slotAScore);
            dos.writeInt(slotAFirstCardX);
            dos.writeInt(slotAFirstCardY);
            dos.writeInt(slotASecondCardX);
            dos.writeInt(slotASecondCardY);
            dos.writeInt(slotAFlipSide);
            for(int i = 0; i < 64; i++)
            {
                dos.writeInt(slotBCardValues[i]);
                dos.writeInt(slotBCardStates[i]);
                dos.writeInt(slotBMoves);
            }

            dos.writeLong(slotBElapsed);
            dos.writeInt(slotBSaveSlot);
            dos.writeInt(slotBScore);
            dos.writeInt(slotBFirstCardX);
            dos.writeInt(slotBFirstCardY);
            dos.writeInt(slotBSecondCardX);
            dos.writeInt(slotBSecondCardY);
            dos.writeInt(slotBFlipSide);
        }
        catch(Exception ex)
        {
            System.out.println("Error saveGame: " + ex);
        }
        System.out.println("saveGame(data) - out");
    }
    
    /**
     * Slot 0 is A and slot 1 is B; any other value does nothing. MainMidlet.canvas and its board
     * must already exist.
     */
    public static void copyFromGame(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
            	slotACardValues[i] = MainMidlet.canvas.board.cardValues[i];
                slotACardStates[i] = MainMidlet.canvas.board.cardStates[i];
                slotAMoves = MainMidlet.canvas.moves;
            }

            slotAElapsed = MainMidlet.canvas.savedElapsed;
            // Records the canvas's current saveSlot, although copyToGame does not read this field
            // back.
            slotASaveSlot = CardMatchCanvas.saveSlot;
            slotAScore = MainMidlet.canvas.score;
            slotAFirstCardX = MainMidlet.canvas.firstCardX;
            slotAFirstCardY = MainMidlet.canvas.firstCardY;
            slotASecondCardX = MainMidlet.canvas.secondCardX;
            slotASecondCardY = MainMidlet.canvas.secondCardY;
            slotAFlipSide = MainMidlet.canvas.flipSide;
        } else if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
            	slotBCardValues[i] = MainMidlet.canvas.board.cardValues[i];
                slotBCardStates[i] = MainMidlet.canvas.board.cardStates[i];
                slotBMoves = MainMidlet.canvas.moves;
            }

            slotBElapsed = MainMidlet.canvas.savedElapsed;
            slotBSaveSlot = CardMatchCanvas.saveSlot;
            slotBScore = MainMidlet.canvas.score;
            slotBFirstCardX = MainMidlet.canvas.firstCardX;
            slotBFirstCardY = MainMidlet.canvas.firstCardY;
            slotBSecondCardX = MainMidlet.canvas.secondCardX;
            slotBSecondCardY = MainMidlet.canvas.secondCardY;
            slotBFlipSide = MainMidlet.canvas.flipSide;
        }
    }
    
    public static void copyToGame(int slot)
    {
        if(slot == 0)
        {
            for(int i = 0; i < 64; i++)
            {
            	MainMidlet.canvas.board.cardValues[i] = slotACardValues[i];
                MainMidlet.canvas.board.cardStates[i] = slotACardStates[i];
                MainMidlet.canvas.moves = slotAMoves;
            }

            MainMidlet.canvas.savedElapsed = slotAElapsed;
            // saveSlot is set to the slot number being loaded, not to the value stored in
            // slotASaveSlot.
            CardMatchCanvas.saveSlot = 0;
            MainMidlet.canvas.score = slotAScore;
            MainMidlet.canvas.firstCardX = slotAFirstCardX;
            MainMidlet.canvas.firstCardY = slotAFirstCardY;
            MainMidlet.canvas.secondCardX = slotASecondCardX;
            MainMidlet.canvas.secondCardY = slotASecondCardY;
            MainMidlet.canvas.flipSide = slotAFlipSide;
        } else if(slot == 1)
        {
            for(int i = 0; i < 64; i++)
            {
            	MainMidlet.canvas.board.cardValues[i] = slotBCardValues[i];
                MainMidlet.canvas.board.cardStates[i] = slotBCardStates[i];
                MainMidlet.canvas.moves = slotBMoves;
            }

            MainMidlet.canvas.savedElapsed = slotBElapsed;
            CardMatchCanvas.saveSlot = 1;
            MainMidlet.canvas.score = slotBScore;
            MainMidlet.canvas.firstCardX = slotBFirstCardX;
            MainMidlet.canvas.firstCardY = slotBFirstCardY;
            MainMidlet.canvas.secondCardX = slotBSecondCardX;
            MainMidlet.canvas.secondCardY = slotBSecondCardY;
            MainMidlet.canvas.flipSide = slotBFlipSide;
        }
    }
    
    /**
     * Opening without create throws when the store does not exist, which yields false; true means
     * the store holds at least one record.
     */
    public static boolean canLoadGame(String fileName)
    {
        System.out.println("canLoadGame() - in");
        boolean bExist = false;
        try
        {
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
        // Reached with a non-null store only when an exception occurred after opening, so the
        // store is still closed here.
        if(recordStore != null)
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception e) { }
        
        recordStore = null;
        System.gc();
        System.out.println("canLoadGame() - out");
        return bExist;
    }
    
    /**
     * Failures, such as the store not existing yet on a first save, are printed and ignored.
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
    
    /**
     * An instance method, unlike the rest of the class, so callers need a SaveData object; all
     * state it fills is still static.
     */
    public final void loadGame(String fileName)
    {
        System.out.println("loadGame() - in");
        try
        {
            // Open the existing data store
            recordStore = RecordStore.openRecordStore(fileName, false);
            // Reads the first record in enumeration order. saveGame recreates the store each
            // time, so it normally holds a single record.
            int nRecord = recordStore.enumerateRecords(null, null, false).nextRecordId();
            // load the data from the Data Store
            byte[] buffer = recordStore.getRecord(nRecord);
            // Restore the game state
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            
            // Branches are chosen by reference comparison, so callers pass the literals "A" or
            // "B"; with any other name the record is opened but nothing is read.
            if(fileName == "B")
            	readState(dis);
            else if(fileName == "A")
            {
                // Store "A" holds a single int, which becomes languageIndex.
                System.out.println("loadGame(data) - in");
                try
                {
                    CardMatchCanvas.languageIndex = dis.readInt();
                    System.out.println("lang" + CardMatchCanvas.languageIndex);
                }
                catch(Exception ex)
                {
                    System.out.println("error loadGame: " + ex);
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
            // Closing an already closed store throws, and that exception is swallowed here.
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception e) { }
            
        }
        System.out.println("loadGame() - out");
    }
    
	public final void saveGame(String fileName)
    {
        System.out.println("saveGame() - in");
        // The store is deleted first so the new record is the only one, which is what loadGame's
        // first-record read relies on.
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
                    // Saves selectedLanguage, which loadGame later restores into languageIndex.
                    dos.writeInt(CardMatchCanvas.selectedLanguage);
                    System.out.println("lang" + CardMatchCanvas.languageIndex);
                }
                catch(Exception ex)
                {
                    System.out.println("Error saveGame: " + ex);
                }
                System.out.println("saveGame(data) - out");
            }

            // For any name other than "A" or "B", an empty record is added.
            byte recordInfo[] = bas.toByteArray();
            recordStore.addRecord(recordInfo, 0, recordInfo.length);
            recordStore.closeRecordStore();
        }
		catch(Exception ex)
        {
            System.out.println(ex.toString());
            // On failure the store is closed and deleted again so that no half-written record is
            // left behind.
            try { recordStore.closeRecordStore(); } catch(Exception e) { }
            deleteSave(fileName);
        }
        finally
        {
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception e) { }

        }
        System.out.println("saveGame() - out");
    }

}
