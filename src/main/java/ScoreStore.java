/*
 * Keeps a ten-entry high score table in memory and persists it to a record store named PinballDB,
 * one record per entry holding an int score followed by a UTF name. save rebuilds the store from
 * scratch, deleting it and then adding records in array order. load reads them back by record id
 * in that same order. Every operation prints and swallows its exceptions, so the arrays keep
 * whatever they held when the failure happened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class ScoreStore {
    public String[] names;
    public int[] scores;
    
    RecordStore store = null;
    
    /**
     * These defaults remain whenever load finds no records or fails before reading any.
     */
    public ScoreStore() {
	// Set default high score table.
	names = new String[10];
	scores = new int[10];
	for (int i = 0 ; i < 10 ; i++ )  {
            names[i] = "BBMF";
            scores[i] = 0;
	}
    }
    
    public void deleteStore(){
    	try {
    		RecordStore.deleteRecordStore("PinballDB");    
	    }
        catch(Exception e) {
        	System.out.println(e.toString());
	    }
        System.gc();
    } 
    
    public void load() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
	    try {            
	        store = RecordStore.openRecordStore("PinballDB", true);
	        // A freshly created store numbers its records from 1, so index i reads record id i+1;
	        // more than ten records would overrun the arrays and end in the catch.
	        int n = store.getNumRecords();
	        for(int i = 0; i < n; i++){
	            byte[] rd = store.getRecord(i+1);
                bais = new ByteArrayInputStream(rd);
                dis = new DataInputStream(bais);   
                         
                // The read order must match save: the int first, then the UTF string.
                scores[i] = dis.readInt();               
                names[i] = dis.readUTF();
    
                bais.close();
                dis.close();
                bais = null;
                dis = null;        	    
            }
            store.closeRecordStore();
            store = null;
            System.gc();
        }
        catch(Exception e){
        	System.out.println(e.toString());
        }
    } 
    
    public void save() {
        int i;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
        	// Deleting first makes the new records number from 1 again, matching load's i+1
        	// lookup. A failed delete, for example when no store exists yet, is only printed.
        	deleteStore();
        	store = RecordStore.openRecordStore("PinballDB", true);

	        for (i = 0; i < scores.length; i++ ) {    
	            baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos); 
                
	            dos.writeInt(scores[i]);
	            dos.writeUTF(names[i]);
	            
	            byte[] b = baos.toByteArray();
                store.addRecord(b, 0, b.length);
                
		        dos.close();
        		baos.close();
        		baos = null;
        		dos = null;	            
	        }
            store.closeRecordStore();
            store = null;
            System.gc();	        
        }
        catch(Exception e){
        	System.out.println(e.toString());
        }
    }
}
