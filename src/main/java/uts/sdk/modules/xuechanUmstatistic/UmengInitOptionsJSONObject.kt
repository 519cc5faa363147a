/*
 * JSON init options; the ByJs functions copy appKey and channel into UmengInitOptions.
 */
package uts.sdk.modules.xuechanUmstatistic

import io.dcloud.uts.UTSJSONObject

/**
 * SDK 初始化参数；
 */
open class UmengInitOptionsJSONObject : UTSJSONObject() {
	/**
	 * 友盟 AppKey，例如 Android 正式 AppKey 或测试 AppKey
	 */
	lateinit open var appKey: String;
	lateinit open var channel: String; 
}
