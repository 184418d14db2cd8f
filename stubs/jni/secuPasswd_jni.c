/* Stand-in for the card vendor's native PIN library (libsecuPasswd_jni) behind cn.obsaria.jniAPI.
   No licence exists and none is made: the licence check always fails and no PIN is enciphered. */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_cn_obsaria_jniAPI_HisuReadLicFromAssets(JNIEnv *env, jobject thiz, jobject assetManager,
		jstring licFileName)
{
	return -1;
}

JNIEXPORT jstring JNICALL
Java_cn_obsaria_jniAPI_HisuGetPinCipherOfSpecAccount(JNIEnv *env, jobject thiz, jstring pinCode,
		jint pinCodeLen, jstring accountNo, jint accountNoLen)
{
	return (*env)->NewStringUTF(env, "ERROR:no licence");
}
