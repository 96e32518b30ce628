package com.melberen.common.utils

/**
 * 网络改变回调
 */
interface INetChangeProtocol {
    /**
     * @param state 当前网络类型
     * <br></br> NETWORK_NONE 0 //网络无连接
     * <br></br> NETWORK_MOBILE 1 //网络移动数据连接
     * <br></br> NETWORK_WIFI 2 //网络wifi连接
     * <br></br> NETWORK_AVAILABLE 3 //网络可用
     *
     * <br></br> NETWORK_DEFAULT -3//默认值
     * <br></br> NETWORK_MOBILE_OFF -1 网络移动数据断开
     * <br></br> NETWORK_WIFI_OFF -2 网络wifi断开
     */
    fun netChanged(state: Int)

    companion object {
        const val NETWORK_NONE = 0
        const val NETWORK_MOBILE = 1
        const val NETWORK_WIFI = 2
        const val NETWORK_AVAILABLE = 3
        const val NETWORK_DEFAULT = -3
        // Each "off" state is the negative of its connected state, so negating maps between them:
        // mobile 1/-1, wifi 2/-2. NETWORK_DEFAULT (-3) is not the negative of NETWORK_AVAILABLE
        // (3).
        const val NETWORK_MOBILE_OFF = -NETWORK_MOBILE
        const val NETWORK_WIFI_OFF = -NETWORK_WIFI
    }
}
