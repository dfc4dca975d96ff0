package com.valrerel.gayhub;

import android.app.Application;

import androidx.lifecycle.Observer;

import app.util.RxBus;

import com.mob.MobSDK;
import com.mob.secverify.PreVerifyCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.common.exception.VerifyException;
import com.pacoworks.rxpaper2.RxPaperBook;
import com.valrerel.gayhub.data.entity.Authorization;
import com.valrerel.gayhub.data.entity.ConfigList;
import com.valrerel.gayhub.data.entity.LaunchMode;
import com.valrerel.gayhub.data.entity.MyVipInfo;
import com.valrerel.gayhub.data.entity.NearbyMode;
import com.valrerel.gayhub.data.entity.RegisterMode;
import com.valrerel.gayhub.data.entity.User;
import com.valrerel.gayhub.event.ImLoginEvent;
import com.valrerel.gayhub.event.ImLoginFailureEvent;
import com.valrerel.gayhub.tool.GlobalErrorHandler;
import com.valrerel.gayhub.tool.Globals;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import me.drakeet.floo.Floo;
import me.drakeet.floo.Target;
import timber.log.Timber;

/**
 * The application: sets up storage, logging, the Rx error handler and the router.
 */
public class GayHubApp extends Application {

    public static GayHubApp instance;

    /**
     * Signs in to IM (IM id, with the uid as password) whenever the signed-in user changes, and out
     * on sign-out; posts ImLoginEvent or ImLoginFailureEvent.
     */
    private static final Observer<Authorization> IM_LOGIN = auth -> {
        Authorization.ImInfo imInfo = auth == null ? null : auth.getImInfo();
        if (imInfo == null || imInfo.getIm_id() == null) {
            JMessageClient.logout();
            return;
        }
        JMessageClient.login(imInfo.getIm_id(), auth.getBaseInfo().getUid(), new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                Timber.d("IM login %s: %d %s", imInfo.getIm_id(), responseCode, responseMessage);
                RxBus.INSTANCE.post(responseCode == 0 ? new ImLoginEvent() : new ImLoginFailureEvent());
            }
        });
    };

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

        MobSDK.INSTANCE.init(this);
        JMessageClient.init(this);
        Globals.INSTANCE.getAuth().observeForever(IM_LOGIN);
    }

    /** Mob SecVerify's pre-verification, so the one-click sign-in page opens quickly. */
    public void preVerify() {
        SecVerify.INSTANCE.preVerify(new PreVerifyCallback() {
            @Override
            public void onComplete(Void data) {
                Timber.d("preVerify done");
            }

            @Override
            public void onFailure(VerifyException e) {
                Timber.d(e, "preVerify failed");
            }
        });
    }

    /**
     * Fills the Globals that only the server's system_config sets, from the entries named as their
     * Paper keys; an entry that is missing leaves its value as it is.
     */
    public void applyConfig(ConfigList configList) {
        if (configList.getConfigs() == null) return;
        for (ConfigList.Config config : configList.getConfigs()) {
            String value = config.getValue();
            if (config.getName() == null || value == null) continue;
            switch (config.getName()) {
                case "register_mode":
                    Globals.INSTANCE.getRegisterMode().postValue(RegisterMode.valueOf(value));
                    break;
                case "nearby_mode":
                    Globals.INSTANCE.getNearbyMode().postValue(NearbyMode.valueOf(value));
                    break;
                case "launch_mode":
                    Globals.INSTANCE.getLaunchMode().postValue(LaunchMode.valueOf(value));
                    break;
                case "user_sex":
                    Globals.INSTANCE.getUserSex().postValue(Boolean.parseBoolean(value));
                    break;
                case "browse_how_many_trigger_popups":
                    Globals.INSTANCE.getBrowseHowManyTriggerPopups().postValue(Integer.valueOf(value));
                    break;
            }
        }
    }
}
