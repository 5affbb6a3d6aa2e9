package com.eldanix.base.http;

import android.text.TextUtils;

import com.eldanix.base.model.QDLoginInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit of the web API. init() may be called again when the server changes; the
 * managers then need reset() to create their services from the new instance.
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

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * The web API server, else port 8002 of the login server; service paths are relative, so the
     * base ends in "/".
     */
    public String getBaseUrl() {
        String url = QDLoginInfo.getInstance().getWebApiServer();
        if (TextUtils.isEmpty(url))
            url = "http://" + QDLoginInfo.getInstance().getLoginServer() + ":8002";
        return url.endsWith("/") ? url : url + "/";
    }
}
