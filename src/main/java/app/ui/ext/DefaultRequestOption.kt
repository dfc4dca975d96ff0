/*
 * A no-op Glide request option, used as the default when a load needs no extra request settings.
 */
package app.ui.ext

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder

object DefaultRequestOption : (RequestBuilder<Drawable>) -> Unit {
    override fun invoke(builder: RequestBuilder<Drawable>) {
        // Leaves the request unchanged.
    }
}
