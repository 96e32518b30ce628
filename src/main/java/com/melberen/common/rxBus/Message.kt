package com.melberen.common.rxBus

/**
 * 回传用
 * */
data class Message(var code : Int,var any : Any)
