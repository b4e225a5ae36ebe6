/*
 * Resolves every external entity, whatever its ids, to TorteVo.xml in the directory held in
 * TorteVo_2.sCurrentDir, returning null if that file cannot be opened.
 */
package TorteVo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MyResolver implements EntityResolver {
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		try {
			return (new InputSource(
					new FileInputStream( new java.io.File(TorteVo_2.sCurrentDir, "TorteVo.xml") )));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return(null);
		}
	}
}
