/*
 * Runs one BaseChange conversion on a background thread. Each change overload stores its input,
 * records its kind in mode and starts the thread. run clears the static exec_paramter.base and
 * then stores the result there. A Thread starts only once, so each instance serves one call, and
 * base should be read after the thread finishes.
 */
package ElvaVo;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import param.exec_paramter;

public class BaseChangeThread extends Thread {
	private String xmlString;
	private exec_paramter para;
	private File file;
	private StreamSource xml;
	private int count;
	private int mode = 0;
	
	public BaseChangeThread(){
		mode = 0;
	}
	public void change(File file,
			exec_paramter para){
		this.file = file;
		this.para = para;
		mode = 2;
		super.start();
	}
	public void change(StreamSource xml,
			exec_paramter para){
		this.xml = xml;
		this.para = para;
		mode = 3;
		super.start();
	}
	public void change(String xmlString,
			exec_paramter para){
		this.xmlString = xmlString;
		this.para = para;
		mode = 4;
		super.start();
	}
	public void run()
	{
		BaseChange BC= new BaseChange(); 
		exec_paramter.base = "";
		switch (mode)
		{
		case 2:
			exec_paramter.base = BC.change(file,para);
			break;
		case 3:
			exec_paramter.base = BC.change(xml, para);
			break;
		case 4:
			exec_paramter.base = BC.change(xmlString, para);
			break;
		default:
			break;
		}
		
	}
	

}
