package com.eldanix.base.http;

import android.text.TextUtils;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.manager.QDAccManager;
import com.eldanix.base.manager.QDCloudManager;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDLoginInfo;

import java.io.IOException;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit of the web API. When the server changes, reset() builds it again and has the managers
 * create their services from the new instance.
 */
public class QDHttpUtil {
    private static final QDHttpUtil instance = new QDHttpUtil();
    public Retrofit retrofit;

    public static QDHttpUtil getInstance() {
        return instance;
    }

    public void init() {
        // Every call carries the login token in header "token", which identifies the caller.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .header("token", QDLoginInfo.getInstance().getLoginToken()).build());
            }
        }).build();
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(QDGson.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * After a change of server: a new Retrofit, from which each manager makes its service again.
     */
    public void reset() {
        init();
        QDSelfManager.getInstance().reset();
        QDFriendManager.getInstance().reset();
        QDGroupManager.getInstance().reset();
        QDFileManager.getInstance().reset();
        QDCloudFileManager.getInstance().reset();
        QDWorkManager.getInstance().reset();
        QDCloudManager.getInstance().reset();
        QDSignManager.getInstance().reset();
        QDAccManager.getInstance().reset();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * The web API server, else port 8002 of the login server; service paths are relative, so the
     * base ends in "/".
     */
    public String getBaseUrl() {
        String url = QDLoginInfo.getInstance().getWebApiServer();
        if (TextUtils.isEmpty(url)) {
            url = "http://" + QDLoginInfo.getInstance().getLoginServer() + ":8002";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Runs a call on the IO scheduler and hands its answer to observer on the main thread.
     */
    public static void subscribe(Observable<QDBaseEntity> call, QDBaseObserver<QDBaseEntity> observer) {
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * The managers' call, run as QDSelfManager does. Type QDBaseEntity hands over the answer
     * itself. Otherwise status 1 hands the data to the callback: true when type is null, the JSON
     * text when type is String, else the data parsed into type; any other status passes the
     * server's msg. A null callback is not told.
     */
    public static void request(Observable<QDBaseEntity> call, final Type type, final QDResultCallBack callBack) {
        subscribe(call, new QDBaseObserver<QDBaseEntity>() {
            @Override
            public void onHandleSuccess(QDBaseEntity resultData) {
                if (callBack == null) {
                    return;
                }
                if (type == QDBaseEntity.class) {
                    callBack.onSuccess(resultData);
                } else if (resultData.getStatus() != 1) {
                    callBack.onError(resultData.getMsg());
                } else if (type == null) {
                    callBack.onSuccess(true);
                } else if (type == String.class) {
                    callBack.onSuccess(resultData.getData().toString());
                } else {
                    callBack.onSuccess(QDGson.getGson().fromJson(resultData.getData(), type));
                }
            }

            @Override
            public void onHandleError(String msg) {
                if (callBack != null) {
                    callBack.onError(msg);
                }
            }
        });
    }
}
