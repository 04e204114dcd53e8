/*
 * Holds one Config, loaded from a property file or a Properties object, and creates Transaction
 * objects. Each instance gets its own config.clone() result, optionally with the secret and
 * key-HA1 replaced.
 */
package Jp.DradaTro.JPGWLib;

import java.util.Properties;

public class TransactionFactory {

    private Config config = null;

    /**
     * コンストラクタ
     */
    public TransactionFactory(String propertyFile) throws Exception {
        config = new Config(propertyFile);
    }

    public TransactionFactory(Properties defaultProp) throws Exception {
        config = new Config(defaultProp);
    }

    /**
     * プロパティファイルのデフォルト接続設定でTransactionを作成します。
     *
     * @return Transactionのインスタンス
     */
    public Transaction createInstance() {
        // Configを複製
        Config conf = (Config) config.clone();
        // Transaction's constructor is protected, so callers outside the package get instances
        // through this factory.
        return new Transaction(conf);
    }

    /**
     * プロパティファイルの接続設定の一部を上書きして Transaction を作成します。
     *
     * @param secret 上書きさせる secret
     * @param keyHA1 上書きさせる key-ha1
     * @return Transactionのインスタンス
     */
    public Transaction createInstance(String secret, String keyHA1) {
        // Configを複製
        Config conf = (Config) config.clone();
        conf.setSecret(secret);
        conf.setKeyHA1(keyHA1);

        return new Transaction(conf);
    }
}
