// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.menu.MenuManager (IMUI library, not available
// here): sets the Menu of a ChatInputView.
package cn.jiguang.imui.chatinput.menu

import cn.jiguang.imui.chatinput.ChatInputView

class MenuManager internal constructor(private val view: ChatInputView) {
    fun setMenu(menu: Menu) {
        if (menu.customize) view.showMenu(menu.left, menu.right)
    }
}
