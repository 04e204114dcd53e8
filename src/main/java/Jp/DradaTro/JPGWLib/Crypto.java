package Jp.DradaTro.JPGWLib;

import java.security.Provider;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ハッシュ値計算クラス
 */
class Crypto {

	/**
	 * provider を登録し、data の HMAC 値を16進(小文字)で返します。
	 * @param provider JCEプロバイダのクラス名
	 * @param algorithm HMACアルゴリズム名
	 * @param key 鍵
	 * @param data 計算対象
	 * @return HMAC値
	 * @throws JPGWLibException 99000046: ハッシュ値計算エラー
	 */
	static String hmac(String provider, String algorithm, String key, String data)
		throws JPGWLibException {
		try {
			Security.addProvider((Provider)Class.forName(provider).newInstance());
			Mac mac = Mac.getInstance(algorithm);
			// 送信時の writeBytes と同じく1文字を1バイトとして扱う
			mac.init(new SecretKeySpec(key.getBytes("8859_1"), algorithm));
			byte[] digest = mac.doFinal(data.getBytes("8859_1"));

			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hex.append(Character.forDigit((digest[i] >> 4) & 0x0f, 16));
				hex.append(Character.forDigit(digest[i] & 0x0f, 16));
			}
			return hex.toString();
		}
		catch (Exception e) {
			throw new JPGWLibException(JPGWLibException.ERR_CALCULATE_HMAC);
		}
	}
}
