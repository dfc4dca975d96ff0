/*
 * Implements g.t.a.f.a by forwarding each call into a call chain started from g.d.a.b.e(context)
 * and ending with the target imageView.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

object GlideImageLoader : g.t.a.f.a {
	
	/**
	 * Passes resizeX and resizeY as a pair and g.d.a.h_2.HIGH before handing over imageView.
	 */
	override fun a(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
		g.d.a.b.e(context)
			.f()
			.a(uri)
			.a(resizeX, resizeY)
			.a(g.d.a.h_2.HIGH)
			.a(imageView)
	}
	
	override fun b(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
		g.d.a.b.e(context)
			.a(uri)
			.a(resizeX, resizeY)
			.a(g.d.a.h_2.HIGH)
			.h()
			.a(imageView)
	}
	
	/**
	 * Both placeholder overloads build the same chain and pass resizeX as both width and height.
	 */
	override fun a(context: Context, resizeX: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
		g.d.a.b.e(context)
			.c()
			.a(uri)
			.c(placeholder)
			.a(resizeX, resizeX)
			.b()
			.a(imageView)
	}
	
	override fun b(context: Context, resizeX: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
		g.d.a.b.e(context)
			.c()
			.a(uri)
			.c(placeholder)
			.a(resizeX, resizeX)
			.b()
			.a(imageView)
	}
	
	override fun a(): Boolean {
		return true
	}
}
