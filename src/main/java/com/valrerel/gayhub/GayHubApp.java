package com.valrerel.gayhub;

import android.app.Application;

import com.pacoworks.rxpaper2.RxPaperBook;
import com.valrerel.gayhub.data.entity.MyVipInfo;
import com.valrerel.gayhub.data.entity.User;
import com.valrerel.gayhub.tool.GlobalErrorHandler;
import com.valrerel.gayhub.tool.Globals;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import me.drakeet.floo.Floo;
import me.drakeet.floo.Target;
import timber.log.Timber;

/**
 * The application: sets up storage, logging, the Rx error handler and the router.
 */
public class GayHubApp extends Application {

    public static GayHubApp instance;

    /**
     * Off for one navigation opened from a card or conversation: RouteInterceptor then skips the
     * member check once and turns it back on.
     */
    public boolean needCheckVip = true;

    /** Whether user cards are shown blurred (non-members). */
    public boolean isblurry;

    /** Whether the moment list shows the signed-in user's own moments. */
    public boolean my;

    /** The page the message tab shows. */
    public int messagefragmentpos;

    public static GayHubApp getInstance() {
        return instance;
    }

    public boolean isNeedCheckVip() {
        return needCheckVip;
    }

    public void setNeedCheckVip(boolean needCheckVip) {
        this.needCheckVip = needCheckVip;
    }

    public boolean isMy() {
        return my;
    }

    /**
     * A loaded user who is no member, while membership is in use (not disabled for the platform
     * nor for the user).
     */
    public boolean isNotVip() {
        User user = Globals.INSTANCE.getUser().getValue();
        MyVipInfo.UserVip vip = Globals.INSTANCE.getVip().getValue();
        return user != null
                && Boolean.FALSE.equals(Globals.INSTANCE.getMemberDisabled().getValue())
                && !user.getMemberDisabled()
                && (vip == null || !vip.isVip());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RxPaperBook.init(this);
        Timber.plant(new Timber.DebugTree());
        RxJavaPlugins.setErrorHandler(GlobalErrorHandler.INSTANCE);

        Floo.init(this);
        Floo.configuration().addRequestInterceptor(new RouteInterceptor());
        String[] paths = {"home", "profile", "new_moment", "login", "initial_user_info",
                "initial_user_tag", "member_dialog", "member", "pay", "chat", "moment",
                "moment_message", "report", "user_list"};
        Map<String, Target> routes = new HashMap<>();
        for (String path : paths) {
            routes.put("gayhub.com/" + path, new Target(Routes.baseUrl + "/" + path));
        }
        Floo.apply(routes);
    }
}
