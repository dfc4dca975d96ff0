// Stand-in for Umeng share's platform names (com.umeng.socialize.bean.SHARE_MEDIA), which are not
// served: the platforms the app lists.
package com.umeng.socialize.bean

enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
