/*
 * Sends one score and phone string to a ranking server as an HTTP GET and parses a reply of the
 * form "rank,total". It returns {rank, total} on success and {0,0} when the reply length is
 * unknown or zero. On any exception it puts -1 in the first slot. The host comes from a system
 * property, with a fixed fallback.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreUploader {
	
	public int[] submitScore(int score, String phone) {
		int[] ret = new int[]{0,0};
		HttpConnection con = null;
		InputStream is = null;
		int rc, index;
		try {
			
			// open connection with score and phone parameters
			// The server's address can be set with the system property ScoreUploader.server.
			String server = System.getProperty("ScoreUploader.server", "203.0.113.43");
			con = (HttpConnection) Connector.open("http://"+server+"/lgt/dboat.asp?score="+score+"&phone="+phone);
			
			// get inputstream
			is = con.openInputStream();
			// getLength gives -1 when no content length is sent, which skips parsing.
			rc = (int)con.getLength();  
		
			if (rc > 0) {	
				byte[] raw = new byte[rc];
				new DataInputStream(is).readFully(raw);
				
				String str = new String(raw);	
				// For example, "12,340" gives rank 12 and total 340; a reply with no comma makes
				// substring throw.
				index = str.indexOf(",");		
				String rank = str.substring(0, index);
   			   	String allPlayer = str.substring(index + 1);				
				ret[0] = Integer.parseInt(rank.trim());
				ret[1] = Integer.parseInt(allPlayer.trim());				
			}	
			is.close();
		} catch(Exception e){ 
			ret[0] = -1;
		}finally {
			if (is != null) {
                try { is.close(); } catch (Exception ignored) {}				
            }
			if (con != null) {
                try { con.close(); } catch (Exception ignored) {}			
			}
		}
		return ret;
	}
}
