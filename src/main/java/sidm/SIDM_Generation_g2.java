/*
 * Offers a reconstruction method with SIDM_Generation's signature that leaves the given document
 * unchanged.
 */
package sidm;

import org.w3c.dom.Document;

import param.exec_paramter;

public class SIDM_Generation_g2 {
    private Document xml_0 = null;

    public SIDM_Generation_g2(){;}

    public void reconstruction(Document xml, exec_paramter para) {
    }

}
