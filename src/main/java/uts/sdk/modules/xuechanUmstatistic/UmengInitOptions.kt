package uts.sdk.modules.xuechanUmstatistic

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * SDK 初始化参数兜底；
 */
open class UmengInitOptions(
	/**
	 * 友盟 AppKey，例如 Android 正式 AppKey 或测试 AppKey
	 */
	@JsonNotNull
	open var appKey: String,
	/**
	 * 渠道名，例如 web-cloud
	 */
	@JsonNotNull
	open var channel: String
) : UTSObject()
