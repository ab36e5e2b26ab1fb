// Stand-in for the game engine's native library (libgame.so): the whole engine is not rebuilt.
// Every `native` method of the project is here; each only records its call in standin.Engine
// (which the start and the tests read) and answers a plain value. It renders nothing.
#include <jni.h>
#include <stdarg.h>
#include <string.h>

// Boxes one primitive with java.lang.<cls>.valueOf.
static jobject box(JNIEnv *e, const char *cls, const char *sig, jvalue v)
{
	jclass c = (*e)->FindClass(e, cls);
	jobject o = (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), &v);
	(*e)->DeleteLocalRef(e, c);
	return o;
}

// Records the call `name` in standin.Engine. types: one code per argument that follows,
// Z boolean, I int, J long, F float, D double, L any reference (String, array, object).
static void rec(JNIEnv *e, const char *name, const char *types, ...)
{
	jclass engine = (*e)->FindClass(e, "standin/Engine"); // through the calling class's loader
	if (!engine)
		return;
	jmethodID record = (*e)->GetStaticMethodID(e, engine, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
	jobjectArray args = (*e)->NewObjectArray(e, strlen(types), (*e)->FindClass(e, "java/lang/Object"), NULL);
	va_list ap;
	va_start(ap, types);
	for (int i = 0; types[i]; i++) {
		jobject a;
		switch (types[i]) {
		case 'Z': a = box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){ .z = (jboolean)va_arg(ap, int) }); break;
		case 'I': a = box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){ .i = va_arg(ap, jint) }); break;
		case 'J': a = box(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){ .j = va_arg(ap, jlong) }); break;
		case 'F': a = box(e, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){ .f = (jfloat)va_arg(ap, double) }); break;
		case 'D': a = box(e, "java/lang/Double", "(D)Ljava/lang/Double;", (jvalue){ .d = va_arg(ap, double) }); break;
		default: a = va_arg(ap, jobject);
		}
		(*e)->SetObjectArrayElement(e, args, i, a);
		if (types[i] != 'L')
			(*e)->DeleteLocalRef(e, a);
	}
	va_end(ap);
	(*e)->CallStaticVoidMethod(e, engine, record, (*e)->NewStringUTF(e, name), args);
}

// "value-of-" + key
static jstring valueOf(JNIEnv *e, jstring key)
{
	jstring prefix = (*e)->NewStringUTF(e, "value-of-");
	jclass string = (*e)->FindClass(e, "java/lang/String");
	jmethodID concat = (*e)->GetMethodID(e, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	return key ? (*e)->CallObjectMethod(e, prefix, concat, key) : prefix;
}

// F: the JNI function of native `cls.m` in package com.lorbeza.<pkg>; P: its parameters after JNIEnv,
// starting with `jclass c` (static native) or `jobject o` (instance native).
#define F(ret, pkg, cls, m, P) JNIEXPORT ret JNICALL Java_com_lorbeza_##pkg##_##cls##_##m(JNIEnv *e, EXPAND P)
#define EXPAND(...) __VA_ARGS__
// V: a void native that only records its call with the arguments that follow (type codes T, see rec).
#define V(pkg, cls, m, T, P, ...) F(void, pkg, cls, m, P) { rec(e, #cls "." #m, T, ##__VA_ARGS__); }
// R: a native that records its call and answers `answer`.
#define R(ret, pkg, cls, m, T, P, answer, ...) F(ret, pkg, cls, m, P) { rec(e, #cls "." #m, T, ##__VA_ARGS__); return answer; }

// com.lorbeza.engine.application
R(jboolean, engine_application, Application, isDebug, "", (jclass c), JNI_TRUE)
V(engine_application, GameActivity, initializeFileManagerInternal, "LLL", (jobject o, jobject as, jstring path, jstring temp), as, path, temp)
V(engine_application, GameActivity, initGraph, "", (jobject o))
V(engine_application, GameActivity, setScreenOrientation, "I", (jobject o, jint orientation), orientation)
V(engine_application, GameActivity, preGraphicsInit, "", (jobject o))
V(engine_application, GameActivity, postGraphicsInit, "", (jobject o))
V(engine_application, GameActivity, setRenderingSurface, "LZ", (jobject o, jobject surface, jboolean recreate), surface, recreate)
V(engine_application, GameActivity, setScreenLocked, "Z", (jobject o, jboolean locked), locked)
V(engine_application, GameActivity, notifyTouchEvent, "IILL", (jobject o, jint type, jint count, jintArray ids, jfloatArray xys), type, count, ids, xys)
V(engine_application, GameActivity, notifyAcceleratorEvent, "FFF", (jobject o, jfloat x, jfloat y, jfloat z), x, y, z)
V(engine_application, GameActivity, notifyKeyEvent, "IZI", (jobject o, jint key, jboolean pressed, jint repeat), key, pressed, repeat)
V(engine_application, GameActivity, notifyUrlOpened, "L", (jobject o, jstring uri), uri)
V(engine_application, GameActivity, activateSurfaceWatchdog, "", (jobject o))
V(engine_application, GameActivity, onStopInternal, "", (jobject o))
V(engine_application, GameActivity, onResumeInternal, "", (jobject o))
V(engine_application, GameActivity, onPauseInternal, "", (jobject o))
V(engine_application, GameActivity, onStartInternal, "", (jobject o))
V(engine_application, GameActivity, onRestartInternal, "", (jobject o))
V(engine_application, GameActivity, onNotificationInternal, "LL", (jobject o, jstring medium, jstring param), medium, param)
V(engine_application, GameActivity, update, "", (jobject o))
V(engine_application, GameActivity, shutdown, "", (jobject o))
V(engine_application, GameActivity, verifyCampaignLaunch, "L", (jobject o, jstring url), url)
V(engine_application, GameActivity, setShowGroup, "I", (jobject o, jint group), group)
V(engine_application, GameAudioManager, onAudioFocusGained, "", (jclass c))
V(engine_application, GameAudioManager, onAudioFocusLost, "", (jclass c))
R(jstring, engine_application, GameEngineApplication, getEnvironment, "", (jclass c), (*e)->NewStringUTF(e, "standin"))
R(jstring, engine_application, HconfHelper, readNetwork, "L", (jclass c, jstring network), valueOf(e, network), network)
V(engine_application, MotionDevice, notifyOrientationEvent, "L", (jobject o, jfloatArray rotation), rotation)
V(engine_application, MotionDevice, notifyOrientationStateEvent, "Z", (jobject o, jboolean tracking), tracking)
V(engine_application, NativeKeyboard, notifyKeyboardHeightChange, "F", (jobject o, jfloat ratio), ratio)
R(jboolean, engine_application, NativeKeyboard, notifyKeyboardInput, "ZL", (jobject o, jboolean done, jstring text), JNI_TRUE, done, text)
R(jstring, engine_application, NativeKeyboard, notifyKeyboardTextChange, "LIIL", (jobject o, jstring dest, jint dstart, jint dend, jstring source), source, dest, dstart, dend, source)
V(engine_application, VideoPlayer, onCompletion, "J", (jclass c, jlong ptr), ptr)
V(engine_application, WebBrowser, onNavigate, "L", (jobject o, jstring url), url)
V(engine_application, WebBrowser, onNavigateError, "I", (jobject o, jint error), error)
V(engine_application, WebBrowser, onClose, "", (jobject o))

// com.lorbeza.framework.*
V(framework_achievement, AchievementBase, onAchievementUpdated, "LZ", (jobject o, jstring key, jboolean success), key, success)
V(framework_achievement, AchievementBase, onAchievementLoaded, "ZL", (jobject o, jboolean success, jstring json), success, json)
V(framework_achievement, AchievementBase, onAuthentificationComplete, "ZL", (jobject o, jboolean success, jstring error), success, error)
V(framework_applovin, AppLovinManager, onInterstitialStateChanged, "II", (jobject o, jint state, jint error), state, error)
V(framework_applovin, AppLovinManager, onNativeAdLoaded, "ZJLLLLLFI", (jobject o, jboolean ok, jlong id, jstring title, jstring cta,
	jstring description, jbyteArray icon, jbyteArray image, jfloat stars, jint error), ok, id, title, cta, description, icon, image, stars, error)
V(framework_applovin, AppLovinManager, onRewardedVideoStatusChanged, "II", (jobject o, jint state, jint error), state, error)
V(framework_chartboost, ChartboostManager, onInterstitialClosed, "Z", (jobject o, jboolean onClick), onClick)
V(framework_chartboost, ChartboostManager, onDidCacheInterstitial, "Z", (jobject o, jboolean result), result)
V(framework_chartboost, ChartboostManager, onDidCacheInPlay, "Z", (jobject o, jboolean result), result)
V(framework_chartboost, ChartboostManager, onGetInPlay, "LLL", (jobject o, jbyteArray icon, jstring name, jstring location), icon, name, location)
V(framework_chartboost, ChartboostManager, onGetInPlayVoid, "", (jobject o))
V(framework_china, BaseChinaWrapper, onBuyProduct, "LIL", (jobject o, jstring id, jint error, jobjectArray args), id, error, args)
V(framework_china, BaseChinaWrapper, onChangeAccountComplete, "", (jobject o))
R(jstring, framework_china, BaseChinaWrapper, getValueFromNetworkConfig, "L", (jobject o, jstring key), valueOf(e, key), key)
R(jstring, framework_china, BaseChinaWrapper, getProductTitle, "", (jobject o), (*e)->NewStringUTF(e, ""))
R(jstring, framework_facebook, FacebookWrapper, getFacebookVersion, "", (jobject o), (*e)->NewStringUTF(e, "/v2.5/"))
V(framework_facebook, FacebookWrapper, onFacebookAuthorizeComplete, "LL", (jobject o, jstring token, jstring status), token, status)
V(framework_facebook, FacebookWrapper, onFacebookRequestComplete, "IL", (jobject o, jint id, jstring response), id, response)
V(framework_facebook, FacebookWrapper, onFacebookNewPermissionComplete, "IL", (jobject o, jint id, jobjectArray permissions), id, permissions)
V(framework_facebook, FacebookWrapper, onFacebookAuthorizeAttachComplete, "LL", (jobject o, jstring token, jstring status), token, status)
V(framework_facebookads, FacebookAdsManager, callback, "IL", (jobject o, jint status, jstring msg), status, msg)
V(framework_facebookads, FacebookAdsManager, nativeAdLoaded, "LLLLLIILIID", (jobject o, jstring title, jstring social, jstring cta,
	jstring description, jstring coverUrl, jint coverHeight, jint coverWidth, jstring iconUrl, jint iconHeight, jint iconWidth, jdouble stars),
	title, social, cta, description, coverUrl, coverHeight, coverWidth, iconUrl, iconHeight, iconWidth, stars)
V(framework_facebookads, FacebookAdsManager, nativeAdError, "L", (jobject o, jstring message), message)
V(framework_store, StoreBase, onBeginRefreshProductData, "", (jobject o))
V(framework_store, StoreBase, onFinalizeRefreshProductData, "", (jobject o))
V(framework_store, StoreBase, onBuyProduct, "LIL", (jobject o, jstring uid, jint outcome, jobjectArray data), uid, outcome, data)
V(framework_store, StoreBase, onIsProductOwned, "LZ", (jobject o, jstring uid, jboolean owned), uid, owned)
V(framework_store, StoreBase, onRestoreTransactions, "I", (jobject o, jint outcome), outcome)
V(framework_tapjoy, TapjoyManager, onConnection, "Z", (jclass c, jboolean connected), connected)
V(framework_tapjoy, TapjoyManager, onPlacementError, "", (jclass c))
V(framework_tapjoy, TapjoyManager, onInAppPromotionClicked, "LL", (jclass c, jstring name, jstring productId), name, productId)
V(framework_tapjoy, TapjoyManager, onRewardRequest, "LLI", (jclass c, jstring name, jstring itemId, jint quantity), name, itemId, quantity)
V(framework_tapjoy, TapjoyManager, onPlacementCached, "LZ", (jclass c, jstring name, jboolean available), name, available)
V(framework_tapjoy, TapjoyManager, onPlacementWillShow, "", (jclass c))
V(framework_tapjoy, TapjoyManager, onPlacementClosed, "", (jclass c))

// The last Product[] the store handed over, read by AppLovinManager.getProductInfo.
static jobjectArray products;

F(void, framework_store, StoreBase, onAddRefreshProductData, (jobject o, jobjectArray list))
{
	rec(e, "StoreBase.onAddRefreshProductData", "L", list);
	if (products)
		(*e)->DeleteGlobalRef(e, products);
	products = list ? (*e)->NewGlobalRef(e, list) : NULL;
}

// [m_cost, m_currencyCode] of the product whose m_uid is `uid`, else ["0", ""].
F(jobject, framework_applovin, AppLovinManager, getProductInfo, (jobject o, jstring uid))
{
	rec(e, "AppLovinManager.getProductInfo", "L", uid);
	jclass string = (*e)->FindClass(e, "java/lang/String");
	jobject cost = (*e)->NewStringUTF(e, "0"), code = (*e)->NewStringUTF(e, "");
	jsize n = products && uid ? (*e)->GetArrayLength(e, products) : 0;
	for (jsize i = 0; i < n; i++) {
		jobject p = (*e)->GetObjectArrayElement(e, products, i);
		if (!p)
			continue;
		jclass pc = (*e)->GetObjectClass(e, p);
		jobject id = (*e)->GetObjectField(e, p, (*e)->GetFieldID(e, pc, "m_uid", "Ljava/lang/String;"));
		if (id && (*e)->CallBooleanMethod(e, uid, (*e)->GetMethodID(e, string, "equals", "(Ljava/lang/Object;)Z"), id)) {
			jdouble c = (*e)->GetDoubleField(e, p, (*e)->GetFieldID(e, pc, "m_cost", "D"));
			cost = (*e)->CallStaticObjectMethod(e, string, (*e)->GetStaticMethodID(e, string, "valueOf", "(D)Ljava/lang/String;"), c);
			code = (*e)->GetObjectField(e, p, (*e)->GetFieldID(e, pc, "m_currencyCode", "Ljava/lang/String;"));
			break;
		}
		(*e)->DeleteLocalRef(e, id);
		(*e)->DeleteLocalRef(e, pc);
		(*e)->DeleteLocalRef(e, p);
	}
	jclass list = (*e)->FindClass(e, "java/util/ArrayList");
	jobject result = (*e)->NewObject(e, list, (*e)->GetMethodID(e, list, "<init>", "()V"));
	jmethodID add = (*e)->GetMethodID(e, list, "add", "(Ljava/lang/Object;)Z");
	(*e)->CallBooleanMethod(e, result, add, cost);
	(*e)->CallBooleanMethod(e, result, add, code);
	return result;
}
