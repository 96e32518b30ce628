/*
 * Pairs an event value with an optional, null-by-default tag.
 */
package com.melberen.common.channel

@PublishedApi
internal class ChannelEvent<Event>(val event: Event, val tag: String? = null)
