/*
 * Binds two native methods to the secuPasswd_jni library, which the static block loads when the
 * class is first initialized.
 */
package cn.obsaria;

import android.content.res.AssetManager;

public class jniAPI {
	static {
		System.loadLibrary("secuPasswd_jni");
	}

	//传递安卓应用的资源管理器
	public native int HisuReadLicFromAssets(AssetManager mAssetManager,String licFileName);

	public native String HisuGetPinCipherOfSpecAccount(String pinCode,int PinCodeLen, String accountNo, int accountNoLen);

}
