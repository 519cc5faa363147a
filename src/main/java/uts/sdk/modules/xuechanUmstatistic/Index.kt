/*
 * Wraps the Umeng analytics SDK. preInit and init configure it with an app key and channel, and
 * the policy-grant result is passed through. Events, app sessions and page views are reported only
 * once the SDK says it is initialised. Two module-level flags are shared state: sdkInited caches
 * the init status, and appSessionActive keeps onResume and onPause paired. Starting a page opens
 * the app session first if it is not already open.
 */
package uts.sdk.modules.xuechanUmstatistic

import android.content.Context

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

var sdkInited = false
var appSessionActive = false

fun getApplicationContext(): Context {
	return UTSAndroid.getAppContext()
		?: throw UTSError("无法获取 Android Application Context")
}

/**
 * Only a true status is cached. While it is false, UMConfigure is asked again on every call, so an
 * init done through another path is picked up.
 */
fun isInited(): Boolean {
	if (sdkInited) {
		return true
	}
	sdkInited = UMConfigure.getInitStatus()
	return sdkInited
}

fun preInitUM(options: UmengInitOptions) {
	val context = getApplicationContext()
	// Manual mode leaves page reporting to the explicit onPageStart and onPageEnd calls made
	// below.
	MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
	UMConfigure.preInit(context, options.appKey, options.channel)
}

fun initUM(options: UmengInitOptions) {
	// Returns at once after a successful init, so a second call with different options has no
	// effect.
	if (sdkInited) {
		return
	}
	
	UMConfigure.init(
		getApplicationContext(),
		options.appKey,
		options.channel,
		UMConfigure.DEVICE_TYPE_PHONE,
		""
	)
	
	sdkInited = UMConfigure.getInitStatus()
	console.log("[友盟统计] SDK 真实初始化状态：" + sdkInited)
}

fun submitPolicyGrantResult(accepted: Boolean) {
	UMConfigure.submitPolicyGrantResult(getApplicationContext(), accepted)
}

fun eventTrig(eventName: String, parameters: UTSJSONObject?) {
	if (!isInited()) {
		console.warn("[友盟统计] SDK 尚未初始化，事件已忽略")
		return
	}
	
	val context = getApplicationContext()
	
	if (parameters == null) {
		MobclickAgent.onEvent(context, eventName)
		return
	}
	
	MobclickAgent.onEventObject(context, eventName, parameters.toMap())
}

fun onAppResume(): Boolean {
	if (!isInited()) {
		console.warn("[友盟统计] SDK 尚未初始化，应用会话开始已忽略")
		return false
	}
	
	// The session is already open, so this reports success without calling onResume again, which
	// keeps resume and pause paired.
	if (appSessionActive) {
		return true
	}
	
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		console.warn("[友盟统计] 无法获取当前 Activity，应用会话开始失败")
		return false
	}
	
	MobclickAgent.onResume(activity)
	appSessionActive = true
	console.log("[友盟统计] 应用会话已开始")
	
	return true
}

fun onAppPause(): Boolean {
	if (!isInited()) {
		console.warn("[友盟统计] SDK 尚未初始化，应用会话结束已忽略")
		return false
	}
	
	if (!appSessionActive) {
		return true
	}
	
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		console.warn("[友盟统计] 无法获取当前 Activity，应用会话结束失败")
		return false
	}
	
	MobclickAgent.onPause(activity)
	appSessionActive = false
	console.log("[友盟统计] 应用会话已结束")
	
	return true
}

fun onPageStart(pageName: String): Boolean {
	if (!isInited()) {
		console.warn("[友盟统计] SDK 尚未初始化，页面开始已忽略：" + pageName)
		return false
	}
	
	// A page can start before the app session. The session is opened here, and if no activity is
	// available the page is dropped.
	if (!appSessionActive) {
		val resumed = onAppResume()
		if (!resumed) {
			console.warn("[友盟统计] 应用会话尚未开始，页面开始已忽略：" + pageName)
			return false
		}
	}
	
	MobclickAgent.onPageStart(pageName)
	console.log("[友盟统计] 页面开始：" + pageName)
	
	return true
}

fun onPageEnd(pageName: String): Boolean {
	if (!isInited()) {
		console.warn("[友盟统计] SDK 尚未初始化，页面结束已忽略：" + pageName)
		return false
	}
	
	// Unlike onPageStart, this neither checks nor changes the app session state.
	MobclickAgent.onPageEnd(pageName)
	console.log("[友盟统计] 页面结束：" + pageName)
	
	return true
}

 fun isInitedByJs(): Boolean {
	return isInited()
}

 fun preInitUMByJs(options: UmengInitOptionsJSONObject) {
	preInitUM(UmengInitOptions(options.appKey, options.channel))
}


 fun initUMByJs(options: UmengInitOptionsJSONObject) {
	initUM(UmengInitOptions(options.appKey, options.channel))
}

 fun submitPolicyGrantResultByJs(accepted: Boolean) {
	submitPolicyGrantResult(accepted)
}

 fun eventTrigByJs(eventName: String, parameters: UTSJSONObject?) {
	eventTrig(eventName, parameters)
}

 fun onAppResumeByJs(): Boolean {
	return onAppResume()
}

 fun onAppPauseByJs(): Boolean {
	return onAppPause()
}

 fun onPageStartByJs(pageName: String): Boolean {
	return onPageStart(pageName)
}

 fun onPageEndByJs(pageName: String): Boolean {
	return onPageEnd(pageName)
}
