/*
 * Holds the push service's application ID, API key and secret key as public string constants.
 */
package cn.drarefen.LivableTownCPS.push;

public class BaiduUser {
	public static final String ID = "YOUR_BAIDU_APP_ID";

	public static final String APIKey = "YOUR_BAIDU_API_KEY";

	public static final String SecretKey = "YOUR_BAIDU_SECRET_KEY";
}
