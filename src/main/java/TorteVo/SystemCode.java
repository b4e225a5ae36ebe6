package TorteVo;

//システム共通変数
public class SystemCode{
	/**
	 * Set to 1 by every warning path in Renaming3.
	 */
	public static int ExecCode;	/* 1:警告あり */
}
