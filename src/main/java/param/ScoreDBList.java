/*
 * Keeps a table of score servers with five columns per row: key, base URL, extension, type and
 * part type. The no-argument constructor keeps the built-in rows. The uri constructor replaces
 * them with rows read from the server elements of an XML file, but keeps the defaults if the file
 * has no servers or reading fails. GetPartType maps a file name's extension to the part type of
 * the row whose key equals that extension.
 */
package param;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScoreDBList {
	public ScoreDBList(){
	}
	
	public ScoreDBList(String uri){
		Document doc_db = null;
		try {
 			DOMParser parser = new DOMParser();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(uri);
			doc_db = parser.getDocument();
			doc_db.getDocumentElement();
			NodeList servers = doc_db.getElementsByTagName("server");
			if(servers.getLength()==0)
				return;
			// Rows go into a temporary array that replaces ScoreDB only after every server is
			// read, so any exception leaves the built-in table intact.
			String[][] ScoreDBtmp = new String[servers.getLength()][5];
			for(int i=0; i<servers.getLength(); i++){
				Node server = servers.item(i);
				ScoreDBtmp[i][0] = ((Element) server).getElementsByTagName("key")
				.item(0).getFirstChild().getNodeValue();
				ScoreDBtmp[i][1]= ((Element) server).getElementsByTagName("url")
				.item(0).getFirstChild().getNodeValue();
				// A url of MusicXML_DB is resolved by using the id element as an index into
				// exec_paramter.MusicXML_DB; a non-numeric or out-of-range id throws and leaves
				// the defaults.
				if(ScoreDBtmp[i][1].equals("MusicXML_DB")){
	   				String id = ((Element) server).getElementsByTagName("id")
	    			.item(0).getFirstChild().getNodeValue();
					int nid=Integer.parseInt(id);
					ScoreDBtmp[i][1] = exec_paramter.MusicXML_DB[nid];
				}
				ScoreDBtmp[i][2] = ((Element) server).getElementsByTagName("ext")
				.item(0).getFirstChild().getNodeValue();
				ScoreDBtmp[i][3] = ((Element) server).getElementsByTagName("type")
				.item(0).getFirstChild().getNodeValue();
				ScoreDBtmp[i][4] = ((Element) server).getElementsByTagName("part")
				.item(0).getFirstChild().getNodeValue();
			}
			ScoreDB = ScoreDBtmp;
		} catch (Exception e) {
				return;
		}
	}

	/**
	 * Field initializers run before the constructor body, so this table is the starting value that
	 * the uri constructor may overwrite.
	 */
	public String[][] ScoreDB = {
		{"smp1",  "http://scores.example/kyokudata/", "sdf",  "1", "xml_10"},
		{"db",    "http://203.0.113.89/brailledb/score/", "xml",  "1", "xml_10"},
		{"tgxml1","http://braille-score.example/SelectPage/", "xml",  "1", "xml_10"},
		{"tgsdf1","http://braille-score.example/SelectPage/", "sdf",  "1", "xml_10"},
		{"mysrv", exec_paramter.MusicXML_DB[0], "xml",  "0", "xml_10"},
		};
	public String[][] GetServerList(){
		return ScoreDB;
	}
	
	public String GetPartType(String ex){
		int ip = ex.lastIndexOf(".");
		// An index below 1 covers names with no dot or with only a leading dot, such as ".xml";
		// both get the default.
		if(ip<1) return "xml_10";
		// For "song.smp1" the suffix is ".smp1", which matches key smp1 and returns that row's
		// part type.
		ex = ex.substring(ip);
		for(int i=0; i<ScoreDB.length; i++){
			if(ex.equals("." + ScoreDB[i][0])){
				return ScoreDB[i][4];
			}
		}
		return "xml_10";
	}
}
