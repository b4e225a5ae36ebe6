/*
 * Searches an XML score catalog for entries whose title, composer and file name together contain
 * every keyword, and returns one HTML link per match. Keywords are split on commas, half-width
 * spaces and full-width spaces. The i-th title, composer, f_name and url elements are taken as one
 * entry by position. The method returns null when nothing matches or when any exception occurs.
 */
package param;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SMPScoreDBList {
	public String[] getSMPScoreDBList(String uri, String keywords, int max_num){
		System.out.println("uri = " + uri + ", keywords =" + keywords + ", max_num = " + max_num);
		int num = 0;
		try{
			keywords  = keywords.replaceAll(",", " " );	
			keywords = keywords.replaceAll("　", " ");
			// Each pass halves every run of spaces, so ten passes collapse runs of up to 1024
			// spaces; for example, four spaces become two and then one.
			for(int i=0; i<10; i++){ keywords = keywords.replaceAll("  ", " "); }
			String keywd[] = keywords.split(" ");
			for(int i=0; i<keywd.length; i++){
				System.out.println(i + ") " + keywd[i]);
			}

			DOMParser prs = new DOMParser();
			// do not resolve external entities or DTDs
			prs.setFeature("http://xml.org/sax/features/external-general-entities", false);
			prs.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			prs.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputStreamReader isr = new InputStreamReader(new FileInputStream(uri), "UTF-8");
			InputSource	src = new InputSource(isr);
			prs.parse(src);
			Document Doc = prs.getDocument();
			
			String[] N = null;
			String n_match = new String();
			NodeList titles= Doc.getElementsByTagName("title");
			NodeList comps= Doc.getElementsByTagName("composer");
			NodeList f_names= Doc.getElementsByTagName("f_name");
			String title, comp, f_name;
			boolean match = false;

			int num_s = 0;
			// The i-th title, composer and f_name are paired by position; an entry where any of
			// them is missing or has no child node throws and is skipped.
			for(int i=0; i<f_names.getLength(); i++){
				int k;
				try{
					title = titles.item(i).getFirstChild().getNodeValue();
					comp = comps.item(i).getFirstChild().getNodeValue();
					f_name = f_names.item(i).getFirstChild().getNodeValue();
				}catch(Exception e){
					continue;
				}
				// k reaches keywd.length only when every keyword occurs in at least one of the
				// three fields; the first keyword found in none of them ends the check.
				for(k=0; k<keywd.length; k++){
					if(title.contains(keywd[k]) || comp.contains(keywd[k]) || f_name.contains(keywd[k])){;} else{break;}
				}
				if(k==keywd.length){
					match = true;
					n_match += String.valueOf(i) + " ";
					num_s++;
					// The count is tested after the index is recorded, so up to max_num+1 entries
					// are kept; with max_num 2, the third match is added and then the loop stops.
					if(num_s>max_num) break;
				}
			}
			if(!match)
				return null;
			// Matched indices travel as a space-separated string such as "0 4 7 ", which split
			// turns back into an array; that array is then reused in place for the returned links.
			N = n_match.split(" ");

			NodeList urls = Doc.getElementsByTagName("url");
			String url;
			for(int n=0; n<N.length; n++ ){
				num = Integer.parseInt(N[n]);
				url = urls.item(num).getFirstChild().getNodeValue();
				title = titles.item(num).getFirstChild().getNodeValue();
				comp = comps.item(num).getFirstChild().getNodeValue();
				N[n] = "<A href=\"http://braille-lab.example/BrailleMUSE_TEST2/SelectScoreSMEx.jsp?" + url +"\">"+ title + "</A>" + comp;
			}
			return N;
		}catch(Exception e){
			// num holds the last index taken from the match list, which points to the entry whose
			// url, title or composer could not be read.
			System.out.println("#### ERROR in SMPScoreDBList() #### <" + num + ">");
			return null;
		}
	}
}
