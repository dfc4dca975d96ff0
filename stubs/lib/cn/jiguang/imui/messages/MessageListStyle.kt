// Stand-in for jiguang IMUI's cn.jiguang.imui.messages.MessageListStyle (IMUI library, not available
// here): only the type is used (by MsgListAdapter.DefaultMessageViewHolder.applyStyle); the rows of
// this stand-in are styled in code by MsgListAdapter.
package cn.jiguang.imui.messages

class MessageListStyle
