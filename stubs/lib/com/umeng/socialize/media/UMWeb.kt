// Stand-in for Umeng share's web page card (com.umeng.socialize.media.UMWeb), which is not served.
package com.umeng.socialize.media

class UMWeb(val url: String, val title: String, val description: String, val thumb: UMImage)
