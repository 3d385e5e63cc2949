/*
 * Implements a Gopher client: it fetches text or files over a socket, parses the reply into Item
 * records held in a Doc, and formats Items back into tab-separated menu lines. A request Item
 * comes from parseUrl or defaultItem, and fetchText sends its selector and params, then reads the
 * reply until the server closes the connection or the size limit is reached. parseDoc splits the
 * reply into lines and hands each to parseItem, which passes "B" lines to parseExtendedItem;
 * formatDoc and formatItem write the same shapes back out. fetchText turns failures into a type
 * "3" line, which parseDoc flags through hasError, while fetchFile streams raw bytes to disk and
 * rethrows.
 */
package com.github.veltatra.seventy.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Gopher {
	/**
	 * Character limit for fetchInputStream; it is checked only after each append, so a reply can
	 * overshoot by up to 1023 chars (1048000 read plus a 1024-char chunk gives 1049024).
	 */
	public static final int MAX_SIZE_TEXT = 1048576;		
	
	/**
	 * One menu line: type is the first character of the raw label, no holds a "12." style prefix,
	 * and etype is set only for "B" records ("kv" or "t").
	 */
	public static class Item {
		public int no;
		public String etype;
		public String type;
		public String label;
		public String selector;
		public String hostname;
		public int port;
		public List<String> params;
		public Map<String,String> data;
		
		public Item(String type, String label) {
			this.no = 0;
			this.etype = "";
			this.selector = "";
			this.hostname = "";
			this.port = 70;
			this.params = new ArrayList<String>();
			this.data = new HashMap<String,String>();
			this.type = type;
			this.label = label;
		}
		
		/**
		 * Gives the copy its own params list and data map, so parseExtendedItem can clear and
		 * refill data without touching the context item it copied.
		 */
		public Item(Item src) {
			this.params = new ArrayList<String>();
			this.data = new HashMap<String,String>();
			
			this.no = src.no;
			this.type = src.type;
			this.label = src.label;
			this.selector = src.selector;
			this.hostname = src.hostname;
			this.port = src.port;
			this.etype = src.etype;
			for (int i = 0;i < src.params.size();i++) {
				this.params.add(src.params.get(i));
			}
			for (String key : src.data.keySet()) {
				this.data.put(key, src.data.get(key));
			}
		}		
	}
	
	/**
	 * Parse result: response keeps line order, data merges all "kv" records, title comes from the
	 * last "t" record, and hasError is set by any type "3" item; rawFile is not assigned here and
	 * stays null.
	 */
	public static class Doc  {
		public boolean hasError;
		public Item request;
		public List<Item> response;
		public Map<String,String> data;
		public String title;
		public byte[] rawArray;
		public String rawFile;
		public boolean isRawArray;
		public boolean isRawFile;
		public Item redirected;
		public boolean shouldDelete;
		
		public Doc(Item request) {
			this.hasError = false;
			this.response = new ArrayList<Item>();
			this.data = new HashMap<String,String>();
			this.title = "";
			this.rawArray = new byte[0];
			this.isRawArray = false;
			this.isRawFile = false;
			this.redirected = null;
			this.shouldDelete = false;
		
			this.request = request;
		}
	}	
	
	public static class Tool {
		public static String fetchInputStream(InputStream is) {
			if (is == null) {
				// Shaped as a type "3" menu line with empty selector, host and port fields, so
				// parseDoc treats it as an error item.
				return "3No input stream found!\t\t\t\r\n";
			}
			
			// No charset is given, so the platform default decodes the reply.
			InputStreamReader isr = new InputStreamReader(is);
			int bufferSize = 1024;
			char[] buffer = new char[bufferSize]; 
			StringBuffer output = new StringBuffer(bufferSize);  
			int bytesIn = 0;
			int size = 0;
			
			try {
				do {
					bytesIn = isr.read(buffer);
					if (bytesIn > -1) {
						output.append(buffer, 0, bytesIn);
						size += bytesIn;
						if (size >= Gopher.MAX_SIZE_TEXT) {
							break;
						}
					}
				} while (bytesIn > -1);
			} catch (Exception e) {
				System.err.println(e.toString());
				// Any text already read is dropped and replaced by the error line.
				return "3" + e.toString() + "\t\t\t\r\n";
			}
			return output.toString();
		}
		
		public static String fetchText(Item item) {
			String content = null;
			Socket socket = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				// Opens a new connection per call; the request is the selector, then the params
				// joined by tabs, then CRLF, e.g. "/search" with ["foo"] sends "/search\tfoo\r\n".
				socket = new Socket(item.hostname, item.port);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				if (item.params.size() == 0) {
					os.write((item.selector + "\r\n").getBytes());
				}
				else {
					os.write((item.selector + "\t" + String.join("\t", item.params) + "\r\n").getBytes());
				}
				os.flush();
				// Returns when the server closes the stream or the size limit is hit.
				content = fetchInputStream(is);
			} catch(Exception e) {
				System.err.println(e.toString());
				// Never throws to the caller; connect and write failures become a type "3" line.
				content = "3" + e.toString() + "\t\t\t\r\n";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
			}
			return content;
		}
		
		/**
		 * Sends the same request line as fetchText but copies raw bytes with no size limit; errors
		 * are logged and rethrown after the streams and socket are closed.
		 */
		public static void fetchFile(Item item, String filename) throws IOException {
			Socket socket = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				socket = new Socket(item.hostname, item.port);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				if (item.params.size() == 0) {
					os.write((item.selector + "\r\n").getBytes());
				}
				else {
					os.write((item.selector + "\t" + String.join("\t", item.params) + "\r\n").getBytes());
				}
				os.flush();
				// try-with-resources closes the file before the finally block closes the socket
				// streams.
				try (FileOutputStream fos = new FileOutputStream(filename)) {
					byte[] buffer = new byte[1024];
					for(int read = is.read(buffer, 0, buffer.length); read > 0; read = is.read(buffer, 0, buffer.length))
						fos.write(buffer, 0, read);
				}
			} catch(Exception e) {
				System.err.println(e.toString());
				throw e;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						System.err.println(e.toString());
					}
				}
			}
		}

		/**
		 * Null or empty text gives [""]; inner empty fields are kept but a trailing separator adds
		 * nothing: "a\t\tb" gives ["a","","b"], while "a\tb\t" gives ["a","b"].
		 */
		public static List<String> splitString(String text, char separator) {
			List<String> output = new ArrayList<String>();
			if (text == null || text.length() == 0) {
				output.add("");
				return output;
			}
			
			int len = text.length();
			int mark = 0;
			int pos = 0;
			while (pos < len) {
				if (text.charAt(pos) == separator) {
					output.add(text.substring(mark, pos));
					pos++;
					mark = pos;					
				}
				else {
					pos++;
				}
			}
			
			if (mark < pos) {
				output.add(text.substring(mark, pos));
			}
			return output;
		}
		
		/**
		 * Items are shared with the source docs, not copied; later docs overwrite earlier data
		 * keys, and title and hasError are not carried over.
		 */
		public static Doc mergeDoc(Doc[] docArray, Item ci) {
			Doc target = new Doc(ci);
			for (int i = 0;i < docArray.length;i++) {
				Doc doc = docArray[i];
				for (int j = 0;j < doc.response.size();j++) {
					target.response.add(doc.response.get(j));
				}
				for (String key : doc.data.keySet()) {
					target.data.put(key, doc.data.get(key));
				}
			}
			return target;
		}
		
		public static Doc parseDoc(String text, Item ci) {
			Doc target = new Doc(ci);
			
			if (text == null || text.length() == 0) {
				return target;
			}
			
			// len is taken before the replace, which is fine because each "\r" becomes exactly one
			// "\n" and the length stays the same.
			int len = text.length();
			int mark = 0;
			int pos = 0;
			
			// A CRLF becomes "\n\n", and the skip loop below collapses such runs, so blank lines
			// never reach parseItem.
			text = text.replaceAll("\r", "\n");
			
			while (pos < len) {
				char val = text.charAt(pos);
				if (val == '\n') {
					String line = text.substring(mark, pos);
					if (line.trim().length() > 0) {
						Item it = parseItem(line, ci);
						if (it != null) {
							target.response.add(it);
						}
					}
					while (pos < len && text.charAt(pos) == '\n') {
						pos++;
					}
					mark = pos;
				}
				else {
					pos++;
				}
			}
			
			// last line without a trailing line break
			if (mark < len) {
				String line = text.substring(mark, len);
				if (line.trim().length() > 0) {
					Item it = parseItem(line, ci);
					if (it != null) {
						target.response.add(it);
					}
				}
			}
			
			// Runs after all lines are parsed, so a later "kv" record overrides earlier keys and
			// the last "t" record sets the title.
			for (int i = 0;i < target.response.size();i++) {
				Item it = target.response.get(i);
				if (it.type.equals("B") && it.etype.equals("kv")) {
					for (String key : it.data.keySet()) {
						target.data.put(key, it.data.get(key));
					}
				}
				if (it.type.equals("B") && it.etype.equals("t")) {
					target.title = it.label;
				}
				if (it.type.equals("3")) {
					target.hasError = true;
				}
			}
			
			return target;
		}
		
		public static Item parseItem(String text, Item ci) {
			if (text == null || text.length() == 0) {
				return null;
			}
			
			// A lone "." ends a menu and yields no item.
			if (text.equals(".")) {
				return null;
			}
			
			List<String> recordList = Tool.splitString(text, '\t');
			String label = recordList.get(0);
			if (label.length() == 0) {
				return null;
			}
			String itemType = "" + label.charAt(0);
			
			if (itemType.equals("B")) {
				return parseExtendedItem(text, ci);
			}
			
			Item item = new Item(itemType, label.substring(1));
			
			// Info and error lines, and any line with no tab, keep only their type and label.
			if (itemType.equals("i") || itemType.equals("3") || recordList.size() < 2) {
				return item;
			}
			
			// A label like "12. Foo" becomes no=12, label "Foo"; "0. Foo" or "v1.2" stay unchanged
			// because the prefix parses to zero or fails to parse.
			int idx = item.label.indexOf(".");
			if (idx >= 0) {
				String tmp = item.label.substring(0,idx).trim();
				try {
					int no = Integer.parseInt(tmp);
					if (no > 0) {
						item.no = no;
						item.label = item.label.substring(idx + 1).trim();
					}
				} catch(Exception e) {}
			}
			
			String selector = recordList.get(1);			
			// For "h" items the selector is set only when it starts with "URL:" and is stored
			// without that prefix; otherwise it stays "".
			if (itemType.equals("h")) {
				if (selector.startsWith("URL:")) {
					item.selector = selector.substring(4);
				}
			}
			else {
				item.selector = selector;
			}
			
			
			if (recordList.size() > 2) {
				item.hostname = recordList.get(2);
			}
			
			if (recordList.size() > 3) {
				String portString = recordList.get(3);
				try {
					item.port = Integer.parseInt(portString);
				} catch(NumberFormatException e) {
					item.port = 70;
				}
			}
			
			// A blank host inherits both host and port from the context item, replacing any port
			// parsed above.
			if (item.hostname.trim().length() == 0) {
				item.hostname = ci.hostname;
				item.port = ci.port;
			}
			
			// Fields from the fifth on become params, which formatItem appends again in the same
			// order.
			if (recordList.size() > 4) {
				for (int i = 4;i < recordList.size();i++) {
					item.params.add(recordList.get(i));
				}
			}
			
			return item;
		}
		
		public static Item parseExtendedItem(String text, Item ci) {
			if (text.startsWith("Bkv:")) {
				// Starts from a copy of the context item, so host, port, selector and label come
				// from the page being parsed.
				Item target = new Item(ci);
				
				target.data.clear();
											
				String lines = text.substring("Bkv:".length());
				// line breaks are stored as a literal "\N" sequence
				lines = lines.replace("\\N", "\n");
				
				try {
					Properties props = new Properties();
						
					ByteArrayInputStream bais = new ByteArrayInputStream(lines.getBytes("UTF-8")); 
					props.load(bais);
					bais.close();
					
					for (Object key : props.keySet()) {
						String val = props.getProperty(key + "");						
						val = val.replaceAll("\\n", "\n");
						val = val.replaceAll("\\r", "\r");
						target.data.put(key + "", val);
					}					
				} catch (Exception e) {
					System.err.println(e.toString());
				}
				
				target.type = "B";
				target.etype = "kv";
				return target;					
			}
			else if (text.startsWith("Bt:")) {
				Item target = new Item(ci);
				
				target.data.clear();
				target.label = text.substring("Bt:".length());
				target.type = "B";
				target.etype = "t";
				return target;					
			}
			else {
				// Other "B" records give null, so parseDoc leaves them out.
				return null;
			}
		}
		
		/**
		 * The caller's "i" prefix counts toward width. Example: "iaaa bbb ccc" at width 8 breaks
		 * at the space at index 8 and gives "iaaa bbb\r\niccc". A segment with no space within
		 * width stays longer than width.
		 */
		public static String splitInfoLine(String line, int width) {
			String target = "";			
			if (line.length() <= width) {
				return line;
			}
			
			// If the first segment has no space within width, the loop never runs and the whole
			// line is returned as it is.
			int idx = line.lastIndexOf(" ", width);
			while (idx >= 0) {			
				if (target.length() > 0) {
					// Each continuation line gets its own "i" prefix, but it is measured before
					// that prefix is added, so such a line can reach width+1 chars.
					target += "\r\n" + "i";
				}
				target += line.substring(0, idx);
				line = line.substring(idx + 1).trim();
				if (line.length() <= width) {
					break;
				}
				idx = line.lastIndexOf(" ", width);
			}
			
			if (target.length() > 0) {
				target += "\r\n" + "i";
			}
			target += line;
			return target;
		}
		
		/**
		 * formatItem already ends most lines with CRLF, so this extra CRLF leaves a blank line
		 * after each entry; parseDoc absorbs these when it collapses newline runs.
		 */
		public static String formatDoc(Doc doc, int width) {
			String target = "";
			for (int i = 0;i < doc.response.size();i++) {			
				String line = formatItem(doc.response.get(i), width);
				if (line != null && line.trim().length() != 0) {
					target += line + "\r\n";
				}
			}
			return target;		
		}
			
		public static String formatItem(Item item, int width) {
			String target = "";
			if (item.type.equals("B")) {
				if (item.etype.equals("kv")) {
					target = "Bkv" + ":";
					Properties props = new Properties();
					for (String key : item.data.keySet()) {
						props.put(key, item.data.get(key));
					}						
					String dataText = "";
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Properties.save writes a comment line and a timestamp line, which
						// Properties.load ignores when parseExtendedItem reads the record back.
						props.save(baos, "");
						dataText = baos.toString();
					} catch(Exception e) {
						System.err.println(e.toString());
					}
					// Newlines become a literal "\N" so the whole block stays on one menu line,
					// matching the decoding in parseExtendedItem.
					dataText = dataText.replace("\n", "\\N");
					target += dataText;
					return target;
				}
				else if (item.etype.equals("t")) {
					target = "Bt" + ":" + item.label + "\r\n";
					return target;
				}
				else {
					return null;
				}
			}
			else if (item.type.equals("i")) {
				// The "i" prefix is added before wrapping, so it counts toward width.
				target = splitInfoLine("i" + item.label, width);
				return target;
			}
			
			if (item.type.equals("h")) {
				// Puts back the "URL:" prefix that parseItem strips from "h" selectors.
				target = item.type + item.label + "\t" + "URL:" + item.selector + "\t" + item.hostname + "\t" + item.port;
			}
			else {
				if (item.no > 0) {
					// Writes the "12. " prefix that parseItem parses back into no.
					target = item.type + item.no + ". " + item.label + "\t" + item.selector + "\t" + item.hostname + "\t" + item.port;
				}
				else {
					target = item.type + item.label + "\t" + item.selector + "\t" + item.hostname + "\t" + item.port;
				}
			}
			for (int i = 0;i < item.params.size();i++) {
				target += "\t" + item.params.get(i);				
			}			
			target += "\r\n";
			return target;
		}
		
		public static Item defaultItem() {
			Item target = new Item("1", "Gopher Home");
			target.selector = "/";
			target.hostname = "gopherhome.example";
			target.port = 70;
			target.type = "1";
			target.etype = "";
			return target;
		}
		
		public static Item parseUrl(String url) {
			return parseUrl(url,defaultItem());
		}
		
		public static Item parseUrl(String url, Item defaultItem) {
			Item di = defaultItem;
			String hostname = "";
			String selector = "";
			int port = 70;
			if (url.toLowerCase().startsWith("gopher://")) {								
				url = url.substring("gopher://".length());
				int idx = url.split("/", 2)[0].indexOf(":");	
				if (idx >= 0) {
					hostname = url.substring(0, idx);
					int idx2 = url.indexOf("/", idx + 1);
					if (idx2 >= 0) {
						String tmp = url.substring(idx + 1, idx2);
						try {
							port = Integer.parseInt(tmp);
						}
						catch (Exception e) {
							e.printStackTrace();
							// A port that does not parse falls back to 70.
							port = 70;
						}
						selector = url.substring(idx2);
					}
					else {
						String tmp = url.substring(idx + 1);
						try {
							port = Integer.parseInt(tmp);
						}
						catch (Exception e) {
							e.printStackTrace();
							port = 70;
						}
					}
				}
				else {
					idx = url.indexOf("/");	
					if (idx >= 0) {
						hostname = url.substring(0, idx);
						selector = url.substring(idx);
					}	
					else {
						hostname = url;
					}
				}
				// The result is always a type "1" item labelled with the host name.
				di = new Item("1",hostname);
				di.hostname = hostname;
				di.port = port;
				di.selector = selector;										
			}
			
			return di;
		}
	}	
}
