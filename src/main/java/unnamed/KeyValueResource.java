package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import phone.Midlet;

/**
 * Key=value pairs read from a resource, one per line.
 */
public final class KeyValueResource {

	private Hashtable entries = null;
	
	public KeyValueResource(String resourceName) {
		
		entries = new Hashtable(); 
		
		try {
			// Any failure to open or read leaves an empty or partial table; no exception is
			// thrown.
			DataInputStream inputStream = new DataInputStream(Midlet.getResource("/res/" + resourceName));
			
			StringBuffer line; 
			int column = 0;
			boolean eof = false;
			byte b;
			int eq;		
			
			while (eof == false) {
				line = new StringBuffer();			
				
				column = 0; eq = -1;
				
				try {
					b = inputStream.readByte();
					
					// newline?
					while (b != 0xd) {

						// eq ends at the last '=' on the line, so a value cannot contain '=', but
						// a key can.
						if (b == '=') eq = column;						
						
						line.append((char)b);						
						column++;
						b = inputStream.readByte();
					}
					// Skips the byte after CR, taken to be the LF of a CRLF line ending.
					inputStream.readByte();
					
					// A line without '=' is stored under the empty key, with the whole line after
					// its first character as the value.
					if (eq == -1) eq = 0;
					
				} catch (Exception e) {
					// End of stream ends the loop. A last line with no CR is still stored, with
					// the eq it found, or under the empty key when it has no '='.
					eof = true;
					if (eq == -1) eq = 0;
				}

				 if (line.length() > 0) {
					 String l = line.toString();
					 entries.put(l.substring(0, eq), l.substring(eq + 1));
				 }
			}			 
			
			try {
				inputStream.close();
				System.gc();
			} catch (Exception e) {}
			
		} catch (Exception e) {};			
		
	}
		
	final public String get(String key) {
	   return (String)entries.get(key);
	}
	
	/**
	 * Returns def when the key is missing or its value is not a valid int.
	 */
	final public int getInt(String key, int def) {
		String v;
		
		// does such a key exist?
        if ((v = (String)entries.get(key)) == null) {
          return def;
        }
        
        // convert to int 
        int r;        
        try 
        {
          r = Integer.parseInt(v);                   
        } 
        catch (Exception ignore) 
        {
        	r = def;
        }	
        
        return r;
	}
	
	// splits a string at semicolons, returns null for an empty string
	public static final String[] splitSemicolons(String data) {
	     
	  // empty?
	  int dataLen, i;		
	  if ( (dataLen = data.length()) == 0 ) return null;
	   	    
	  // count arguments
	  int count = 1;
	  for (i = 0; i < dataLen; i++) {
	     if (data.charAt(i) == ';') count++;
	  }
	     
	  // re-split all arguments                
	  String[] parts = new String[count];	          
	  int posBegin;
	  	        
	  i = count;
	  // Cuts from the right one part at a time, so empty parts between semicolons are kept.
	  // Example: "a;;b" gives {"a","","b"}.
	  while (--i > 0) {
	     posBegin = data.lastIndexOf(';');	         
	     parts[i] = data.substring(posBegin + 1);
	     data = data.substring(0, posBegin);
	  }
	  parts[0] = data;
	     
	  return parts;
	}
}
