/*
 * Declares an empty public class with no members or state.
 */
package com.melberen.common.channel

class ChannelTag
