/*
 * Wraps the WeChat OpenSDK API as a lazily created singleton that shares web pages to a chat or to
 * the timeline. register must run before shareWebpage, because it sets both wxApi and context,
 * which shareWebpage uses for the API and the launcher-icon thumbnail. Response copies the fields
 * of an SDK BaseResp into a Parcelable, so a result can be passed between components.
 */
package com.garvavan.teamwork.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.eldanix.base.model.QDAccHistoryModel;
import com.eldanix.base.util.QDLog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvavan.teamwork.R;

import unnamed.AppUtil;

public class QDWXShare {
    public static QDWXShare instance = null;
    public Context context;
    public IWXAPI wxApi;

    public static QDWXShare getInstance() {
        if (instance == null) {
            instance = new QDWXShare();
        }
        return instance;
    }

    public void register(Context context) {
        this.wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        this.context = context;
    }

    /**
     * share true sends to a chat (WXSceneSession), and false sends to the timeline. With a null
     * appInfo, a fixed title and description are used. The sendReq result is only logged, and
     * false means the request was not handed to WeChat.
     */
    public void shareWebpage(String webpageUrl, QDAccHistoryModel appInfo, boolean share) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        if (appInfo == null) {
            msg.title = "测试标题";
            msg.description = "测试描述";
        } else {
            msg.title = appInfo.getTitle();
            msg.description = appInfo.getIntro();
        }
        msg.thumbData = AppUtil.bitmapToBytes(BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // For example, a clock of 123456 ms gives the transaction "webpage123456". A reply's
        // transaction can be matched back to this request.
        req.transaction = createTransaction("webpage");
        req.message = msg;
        if (share) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        boolean ok = this.wxApi.sendReq(req);
        QDLog.i("QDWXShare", "URL shared: " + ok);
    }

    public static class Response extends BaseResp implements Parcelable {
        /**
         * Rebuilds a Response through the Parcel constructor, which reads fields in the same order
         * that writeToParcel writes them.
         */
        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            @Override // android.os.Parcelable.Creator
            public Response createFromParcel(Parcel source) {
                return new Response(source);
            }

            @Override // android.os.Parcelable.Creator
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
        public boolean argsValid;
        public int errorCode;
        public String errorMessage;
        public String respOpenId;
        public String respTransaction;
        public int type;

        public Response(BaseResp resp) {
            this.errorCode = resp.errCode;
            this.errorMessage = resp.errStr;
            this.respTransaction = resp.transaction;
            this.respOpenId = resp.openId;
            this.type = resp.getType();
            // checkArgs is evaluated once on the original, and that result is kept as a snapshot.
            this.argsValid = resp.checkArgs();
        }

        @Override // com.tencent.mm.opensdk.modelbase.BaseResp
        public boolean checkArgs() {
            return this.argsValid;
        }

        @Override // com.tencent.mm.opensdk.modelbase.BaseResp
        public int getType() {
            return this.type;
        }

        @Override // android.os.Parcelable
        public int describeContents() {
            return 0;
        }

        @Override // android.os.Parcelable
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.errorCode);
            dest.writeString(this.errorMessage);
            dest.writeString(this.respTransaction);
            dest.writeString(this.respOpenId);
            dest.writeInt(this.type);
            dest.writeByte(this.argsValid ? (byte) 1 : (byte) 0);
        }

        public Response(Parcel in) {
            this.errorCode = in.readInt();
            this.errorMessage = in.readString();
            this.respTransaction = in.readString();
            this.respOpenId = in.readString();
            this.type = in.readInt();
            this.argsValid = in.readByte() != 0;
        }
    }

    public IWXAPI getWxApi() {
        return this.wxApi;
    }

    public final String createTransaction(String type) {
        // A null type yields only the millisecond timestamp. Two calls within the same millisecond
        // give the same value.
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return type + System.currentTimeMillis();
    }
}
