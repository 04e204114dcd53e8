/*
 * Reads a text file into this Hashtable, one key and value per line, skipping "#" comments and
 * blank lines, and records in read whether the whole file loaded.
 */
package Jp.DradaTro.JPGWLib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * 文言リソース管理クラス
 */
class Table
    extends Hashtable {

    /**
     * Stays false for the no-argument constructor, and becomes false if loading throws.
     */
    private boolean read = false;

    private String filename = null;

    protected Table() {
    }

    public Object clone() {

	// The copy is always a plain Table, even when this object is a subclass such as MsgTable.
	Table table = new Table();
	table.putAll(this);
	
	table.read = this.read;
	table.filename = this.filename;
		
	return table;
    }

    public Table(String fn) {
        read = true;
        filename = fn;
        try {
            FileInputStream in = new FileInputStream(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            int position = 0;
            while(reader.ready()) {
                String line = reader.readLine();
                // "#"以降はコメントとして除去
                position = line.indexOf("#");
                if(position != -1){
                    line = line.substring(0, position);
                }
                line = line.trim();
                if(line.length() == 0)
                    continue;
                StringTokenizer st = new StringTokenizer(line);
                String key;
                try{
                    key = st.nextToken();
                }
                catch(Exception e)
                {
                    continue;
                }
                // 行の残りを値とする
                String value;
                try{
                    // Changing the delimiters to CR, LF and tab keeps spaces inside the value, so
                    // "100 No card" gives key "100" and value " No card", with a leading space.
                    value = st.nextToken("\r\n\t");
                }
                catch(Exception e)
                {
                    // A key with nothing after it maps to an empty string.
                    value = "";
                }
                put(key, value);
            }
            reader.close();
        }
        catch(Exception exception)
        {
            // Entries stored before the failure stay in the table.
            read = false;
        }
    }

    public boolean isRead() {
        return read;
    }

    public String getFile() {
        return filename;
    }
}
