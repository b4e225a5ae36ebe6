package TorteVo;

import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Small window with a 0 to 100 bar and a status label.
 */
public class progressBar extends JFrame {

	private JProgressBar progressBar = new JProgressBar(0,0,100);
	private JLabel label = new JLabel("start");
	
	public progressBar(){
		// レイアウトの定義
		getContentPane().add(progressBar);	// Content pane に progress bar を加える
		getContentPane().add(label);		// Content pane に label を加える
		getContentPane().setLayout(new FlowLayout());		

		// Closing this window ends the whole process.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		// ウィンドウとプロセスの終了
		setTitle("MusicXML インポート");							// 上部バーに表示するタイトル
		setSize(300,100);									// ウィンドウサイズ
		setLocation(200,200);								// ウィンドウ表示位置
		progressBar.setStringPainted(true);
	}
	
	public void setValue(int n){
		progressBar.setValue(n);
		// The bar shows the raw number, not a percent sign.
		progressBar.setString(Integer.toString(n));
	}

	public void addValue(int n){
		int v = progressBar.getValue();
		v = v + n;
		// The model clamps the value at 100, and the string shows the clamped value.
		progressBar.setValue(v);
		progressBar.setString(Integer.toString(progressBar.getValue()));
	}

	public void setText(String s){
		label.setText(s);
	}
	
	
}
