// Stand-in for Umeng share's image (com.umeng.socialize.media.UMImage), which is not served: the
// address of a share card's thumbnail.
package com.umeng.socialize.media

import android.content.Context

class UMImage(context: Context, val imageUrl: String?)
