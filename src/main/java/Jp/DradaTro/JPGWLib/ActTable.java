/*
 * Looks up an action code for a numeric code string in the inherited table; non-numeric codes,
 * misses and any lookup error give UNDEFIND.
 */
package Jp.DradaTro.JPGWLib;

/**
 *	アクションコードをよりわかりやすく表現するためのクラスです。
 */
class ActTable extends Table {
	public static final String UNDEFIND = "-01";

	public ActTable(String name) {
		super(name);
		return;
	}

	public String find(String code) {
		try {
			// 数値でないコードは未定義として扱う
			Integer.parseInt(code);
			String actcode = (String) get(code);
			if (actcode != null) {
				return actcode;
			}
			throw new Exception();

		}
		catch (Exception e) {
		}
		return UNDEFIND;
	}
}
