// Stand-in for the app's REST backend (see Backend.kt): the membership pay page and reports.
// The buy_vip page replaces the payment provider's page: it takes no money and never changes a
// user's membership (my_vip_card in CoreEndpoints keeps answering unpaid). Its wallet link
// leads nowhere on this machine and its return link ends at return_pay, which PayActivity
// turns into "back to the member screen".
package stubs.backend

import com.google.gson.JsonArray
import okhttp3.mockwebserver.MockResponse

/** One report as rpt_info stored it. */
class Report(
    val id: String,
    val reporterUid: String,
    val remark: String,
    val type: String,
    val rpt_uid: String?,
    val rpt_dmcid: String?,
    val rpt_dateid: String?,
    val imgs: List<String>
)

/** Reports received so far, oldest first. */
val Backend.reports: MutableList<Report> get() = store.bag("reports") { mutableListOf<Report>() }

fun registerMember(backend: Backend) {
    val store = backend.store

    // The pay page the WebView opens: GET buy_vip?projectId&token&vip_id&pay_code[&platform&devides].
    backend.handle("buy_vip") { call ->
        val user = call.user
        val vipId = call.param("vip_id")
        val payCode = call.param("pay_code")
        val packages = backend.gson.fromJson(Backend.readResource("member_packages.json"), JsonArray::class.java)
        val pkg = packages.map { it.asJsonObject }.firstOrNull { it.get("vip_card_id")?.asString == vipId }
        val returnUrl = backend.baseUrl + "return_pay?vip_id=" + java.net.URLEncoder.encode(vipId.orEmpty(), "UTF-8")
        val body = when {
            user == null -> "<p>登录已失效，请重新登录</p>"
            pkg == null -> "<p>套餐不存在</p>"
            else -> {
                val order = store.nextId()
                val wallet = when (payCode) {
                    "wx" -> "<p><a id=\"wallet\" href=\"weixin://wap/pay?prepay_id=$order\">打开微信支付</a></p>"
                    "alipay" -> "<p><a id=\"wallet\" href=\"alipays://platformapi/startApp?appId=20000067&amp;order=$order\">打开支付宝</a></p>"
                    else -> "<p>不支持的支付方式</p>"
                }
                "<p>订单 $order：${html(pkg.get("level_name")?.takeIf { !it.isJsonNull }?.asString)} " +
                    "￥${html(pkg.get("vip_money")?.asString)}</p>" + wallet +
                    "<p>此页面不收款，会员状态不会改变。</p>"
            }
        }
        page("会员支付", body + "<p><a id=\"return\" href=\"${html(returnUrl)}\">返回</a></p>")
    }

    // Where the pay page returns to; PayActivity leaves on any URL containing return_pay.
    backend.handle("return_pay") {
        page("会员支付", "<p>支付未完成</p>")
    }

    // A report of a user (type user, rpt_uid) or of a moment (type dmc, rpt_dmcid).
    backend.handle("rpt_info") { call ->
        val me = call.requireUser()
        val remark = call.param("remark")?.takeIf { it.isNotBlank() } ?: throw ApiError(0, "请选择举报类型")
        val type = call.param("type")
        val uid = call.param("rpt_uid")?.takeIf { it.isNotEmpty() }
        val momentId = call.param("rpt_dmcid")?.takeIf { it.isNotEmpty() }
        when (type) {
            "user" -> if (uid == null || store.users[uid] == null) throw ApiError(0, "用户不存在")
            "dmc" -> if (momentId == null) throw ApiError(0, "动态不存在")
            else -> throw ApiError(0, "举报类型错误")
        }
        val imgs = call.param("imgs").orEmpty().split(",").filter { it.isNotBlank() }
        backend.reports.add(Report(store.nextId(), me.uid, remark, type, uid, momentId, call.param("rpt_dateid"), imgs))
        null
    }
}

private fun html(text: String?): String = text.orEmpty()
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun page(title: String, body: String): MockResponse = MockResponse()
    .setHeader("Content-Type", "text/html; charset=utf-8")
    .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>")
