/*
 * Native side of alnoria.common.code.BisObject.
 * AES-128-ECB with PKCS#7 padding (OpenSSL libcrypto) under the app's own key, as Base64 or hex,
 * and GetSound, which downloads spoken audio (libcurl) from the service named by the Java system
 * property tts.url; no server is named here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <curl/curl.h>

static const unsigned char KEY[16] = {
	0x11, 0x90, 0x10, 0xd0, 0x4a, 0x5f, 0x37, 0xf6,
	0xf3, 0x27, 0x01, 0xb9, 0xe7, 0xdc, 0x7e, 0xd7
};

/* Encrypts (enc = 1) or decrypts (enc = 0) len bytes into out (room for len + 16); returns the
   output length, or -1 on failure such as bad padding or a partial block. */
static int aes(int enc, const unsigned char *in, int len, unsigned char *out)
{
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = 0, m = 0, ok;

	if (ctx == NULL)
		return -1;
	ok = EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, KEY, NULL, enc)
		&& EVP_CipherUpdate(ctx, out, &n, in, len)
		&& EVP_CipherFinal_ex(ctx, out + n, &m);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? n + m : -1;
}

/* Encrypts the UTF-8 bytes of s; returns a malloc'd buffer and its length in *outlen. */
static unsigned char *encrypt_string(JNIEnv *env, jstring s, int *outlen)
{
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	int len = (int)strlen(text);
	unsigned char *out = malloc(len + 16);

	*outlen = aes(1, (const unsigned char *)text, len, out);
	(*env)->ReleaseStringUTFChars(env, s, text);
	return out;
}

JNIEXPORT void JNICALL Java_alnoria_common_code_BisObject_showSigner(JNIEnv *env, jobject self)
{
	fprintf(stderr, "getData: native library loaded\n");
}

JNIEXPORT jstring JNICALL Java_alnoria_common_code_BisObject_AESEncrypt(JNIEnv *env, jobject self,
		jstring s)
{
	int len;
	unsigned char *enc = encrypt_string(env, s, &len);
	char *b64 = malloc(4 * ((len + 2) / 3) + 1);
	jstring result;

	EVP_EncodeBlock((unsigned char *)b64, enc, len);
	result = (*env)->NewStringUTF(env, b64);
	free(b64);
	free(enc);
	return result;
}

JNIEXPORT jstring JNICALL Java_alnoria_common_code_BisObject_AESEncryptHex(JNIEnv *env,
		jobject self, jstring s)
{
	static const char digits[] = "0123456789abcdef";
	int len, i;
	unsigned char *enc = encrypt_string(env, s, &len);
	char *hex = malloc(2 * len + 1);
	jstring result;

	for (i = 0; i < len; i++) {
		hex[2 * i] = digits[enc[i] >> 4];
		hex[2 * i + 1] = digits[enc[i] & 15];
	}
	hex[2 * len] = '\0';
	result = (*env)->NewStringUTF(env, hex);
	free(hex);
	free(enc);
	return result;
}

JNIEXPORT void JNICALL Java_alnoria_common_code_BisObject_AESDecrypt(JNIEnv *env, jobject self,
		jstring s, jbyteArray out)
{
	const char *b64 = (*env)->GetStringUTFChars(env, s, NULL);
	int len = (int)strlen(b64);
	unsigned char *raw = malloc(len + 1), *plain = malloc(len + 17);
	int n = EVP_DecodeBlock(raw, (const unsigned char *)b64, len);
	jsize room = (*env)->GetArrayLength(env, out);

	/* EVP_DecodeBlock counts the bytes '=' padding stands for: take them off. */
	if (n > 0 && len > 0 && b64[len - 1] == '=')
		n -= (len > 1 && b64[len - 2] == '=') ? 2 : 1;
	if (n > 0 && n % 16 == 0)
		n = aes(0, raw, n, plain);
	else
		n = -1;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, out, 0, n < room ? n : room, (const jbyte *)plain);
	free(plain);
	free(raw);
	(*env)->ReleaseStringUTFChars(env, s, b64);
}

/* Returns the Java system property tts.url as a malloc'd string, or NULL when unset or empty. */
static char *service_url(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
			(*env)->NewStringUTF(env, "tts.url"));
	const char *chars;
	char *url = NULL;

	if (value == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	if (chars[0] != '\0')
		url = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return url;
}

JNIEXPORT jint JNICALL Java_alnoria_common_code_BisObject_GetSound(JNIEnv *env, jobject self,
		jstring word, jstring escapedWord, jstring langCode, jstring path)
{
	char *service = service_url(env), *url, *tmp;
	const char *q, *tl, *file;
	CURL *curl;
	FILE *fp;
	long code = 0;
	int ok = 0;

	if (service == NULL)
		return 0;
	q = (*env)->GetStringUTFChars(env, escapedWord, NULL);
	tl = (*env)->GetStringUTFChars(env, langCode, NULL);
	file = (*env)->GetStringUTFChars(env, path, NULL);
	url = malloc(strlen(service) + strlen(tl) + strlen(q) + 8);
	sprintf(url, "%s?tl=%s&q=%s", service, tl, q);
	tmp = malloc(strlen(file) + 6);
	sprintf(tmp, "%s.part", file);

	fp = fopen(tmp, "wb");
	curl = curl_easy_init();
	if (fp != NULL && curl != NULL) {
		curl_easy_setopt(curl, CURLOPT_URL, url);
		curl_easy_setopt(curl, CURLOPT_WRITEDATA, fp);
		curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
		curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 5L);
		curl_easy_setopt(curl, CURLOPT_TIMEOUT, 10L);
		if (curl_easy_perform(curl) == CURLE_OK) {
			curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &code);
			ok = code == 200 && ftell(fp) > 0;
		}
	}
	if (curl != NULL)
		curl_easy_cleanup(curl);
	if (fp != NULL)
		fclose(fp);
	if (!(ok && rename(tmp, file) == 0)) {
		remove(tmp);
		ok = 0;
	}

	free(tmp);
	free(url);
	free(service);
	(*env)->ReleaseStringUTFChars(env, path, file);
	(*env)->ReleaseStringUTFChars(env, langCode, tl);
	(*env)->ReleaseStringUTFChars(env, escapedWord, q);
	return ok;
}
