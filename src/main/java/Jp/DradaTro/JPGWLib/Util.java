/*
 * Masks card numbers, passwords, security codes and expiry dates, either in one value or inside a
 * raw URL-encoded query string used for logging.
 */
package Jp.DradaTro.JPGWLib;

class Util {
	/**
	 * Values of six characters or fewer are returned as is; longer ones become the first two, one
	 * asterisk, and the last four: 1234567890123456 becomes 12*3456.
	 */
	public static String blindCardNumber(String card) {
		int len = card.length();
		if (len <= 6) {
			return card;
		} else {
			return card.substring(0, 2) + "*" + card.substring(len - 4, len);
		}
	}

	public static String blindCardNumberRaw(String queryString) {
		String ret = "";
		int head = 0;
		int idx = 0;
		String CARD_NUMBER = "card-number=";
		// Each card-number= occurrence, found as a substring anywhere, has its value up to the
		// next & or the end masked; other text is copied unchanged.
		while ((idx = queryString.indexOf(CARD_NUMBER, head)) != -1) {
			ret += queryString.substring(head, idx + CARD_NUMBER.length());
			head = idx + CARD_NUMBER.length();
			if ((idx = queryString.indexOf("&", head)) != -1) {
				ret += blindCardNumber(queryString.substring(head, idx));
				head = idx;
			} else {
				ret += blindCardNumber(queryString.substring(head));
				head = queryString.length();
			}
		}
		if (head != queryString.length()) {
			ret += queryString.substring(head);
		}
		ret = blindRaw("card-exp=", "**%2F**", 
				blindRaw("card-cav2=", "****", blindRaw("passwd=", "****", ret)));
		return ret;
	}
	/**
	 * Replaces the whole value: a=1&passwd=abc&b=2 becomes a=1&passwd=****&b=2.
	 */
	private static String blindRaw(String key, String blind, String queryString) 
	{
		StringBuffer buf = new StringBuffer();
		int head = 0;
		int idx = 0;
		while ((idx = queryString.indexOf(key, head)) != -1) {
			buf.append(queryString.substring(head, idx + key.length()));
			head = idx + key.length();
			buf.append(blind);
			if ((idx = queryString.indexOf("&", head)) != -1) {
				head = idx;
			} else {
				head = queryString.length();
			}
		}
		if (head != queryString.length()) {
			buf.append(queryString.substring(head));
		}
		return buf.toString();
	}
}
