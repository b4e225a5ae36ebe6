/*
 * Runs one BaseChange110 conversion on a background thread. Each change overload stores its input,
 * records in sw which kind of input was given and starts the thread; run() clears the static
 * exec_paramter.base and then stores the result there, so a reader sees "" until the conversion
 * finishes.
 */
package SellaFen;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import param.exec_paramter;

public class BaseChangeThread extends Thread{

	private String xmlStringInput;
	private exec_paramter paraInput;
	private File fileInput;
	private StreamSource xmlInput;
	
	private int ct;
	private int sw = 0;

	public BaseChangeThread() {
		sw = 0;
	}

	/**
	 * Thread.start may be called only once per instance, so each object serves a single change
	 * call.
	 */
	public void change(File file, exec_paramter para) {
		fileInput = file;
		paraInput = para;
		sw = 2;
		super.start();
	}

	public void change(StreamSource xml, exec_paramter para) {
		xmlInput = xml;
		paraInput = para;
		sw = 3;
		super.start();
	}

	public void change(String xmlString, exec_paramter para) {
		xmlStringInput = xmlString;
		paraInput = para;
		sw = 4;
		super.start();
	}

	@Override
	public void run() {

		BaseChange110 bc = new BaseChange110();
		exec_paramter.base = "";
		switch(sw) {
			case 2:
				exec_paramter.base = bc.change(fileInput, paraInput);
				break;
			case 3:
				exec_paramter.base = bc.change(xmlInput, paraInput);
				break;
			case 4:
				exec_paramter.base = bc.change(xmlStringInput, paraInput);
				break;
			default:
				break;
		}
	}
}
