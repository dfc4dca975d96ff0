// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.menu.Menu (IMUI library, not available here):
// which items ChatInputView shows left and right of its text field. Items: "voice", "send", "emoji",
// "gallery", "camera". Without customize(true) the default menu (voice | send) stays.
package cn.jiguang.imui.chatinput.menu

class Menu private constructor(
    internal val customize: Boolean,
    internal val left: List<String>,
    internal val right: List<String>
) {
    class Builder {
        private var customize = false
        private var left = listOf<String>()
        private var right = listOf<String>()

        fun customize(customize: Boolean) = apply { this.customize = customize }

        fun setLeft(vararg tags: String) = apply { left = tags.toList() }

        fun setRight(vararg tags: String) = apply { right = tags.toList() }

        fun build() = Menu(customize, left, right)
    }
}
