package example;

import java.io.File;

import ElvaVo.BaseChangeThread;
import param.exec_paramter;

/**
 * Converts the MusicXML file named on the command line with the default settings and prints the
 * result: the header line, then one braille line per hand. Needs -Dtenji.rootdir=(repository root)/.
 */
public class ElvaVoExample {
	public static void main(String[] args) throws InterruptedException {
		BaseChangeThread thread = new BaseChangeThread();
		thread.change(new File(args[0]), new exec_paramter());
		thread.join();
		System.out.println(exec_paramter.base);
	}
}
