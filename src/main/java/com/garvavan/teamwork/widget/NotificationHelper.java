/*
 * Posts heads-up notifications for one-to-one and group chat messages. Constructing a
 * NotificationHelper registers the chat and groupChat channels on Android O and later and fills
 * the static NotificationManager. The static show and cancel methods read that field directly, so
 * an instance must be created before any of them is called. Each show method skips messages sent
 * by the logged-in account, builds a high-priority notification that opens QDMainActivity, applies
 * the sound and vibration settings, then posts it.
 */
package com.garvavan.teamwork.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDMainActivity;

import java.util.Arrays;
import java.util.List;

import unnamed.AppUtil;

public class NotificationHelper extends ContextWrapper {
    /**
     * Shared by every instance and by the static methods; it is set only in
     * getNotificationManager.
     */
    public static NotificationManager notificationManager;

    public NotificationHelper(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel("chat", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel groupChannel = new NotificationChannel("groupChat", "群消息通知", NotificationManager.IMPORTANCE_HIGH);

            List<NotificationChannel> channels = Arrays.asList(defaultChannel, groupChannel);

            getNotificationManager().createNotificationChannels(channels);
        } else {
            // Below O there are no channels to create, so this call only caches the manager.
            getNotificationManager();
        }
    }

    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public static void cancelAll() {
        notificationManager.cancelAll();
    }

    public static void showChatNotification(Context context, QDMessage message) {

        String title = message.getSenderName();
        
        // 如果是自己发的消息则直接返回
        if(message.getSenderAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getAccount())){
            return;
        }
        
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts on the chat channel created in the constructor. Before O the channel id is
            // ignored, so an empty string is passed.
            builder = new NotificationCompat.Builder(context, "chat");
        } else {
            builder = new NotificationCompat.Builder(context, "");
        }
        builder.setContentTitle(title);
        builder.setContentText(message.getSubject());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        Intent intent = new Intent(context, QDMainActivity.class);
        // Both show methods use request code 1 and the same Intent, so they share one
        // PendingIntent that just opens QDMainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pIntent);
        builder.setFullScreenIntent(pIntent, true);
        builder.setColor(Color.WHITE);

        followSettings(context, builder);
        Notification notification = builder.build();
        // The tag is the message id and the id comes from the sender account, so each message gets
        // its own entry. A later post with the same message id and sender replaces it.
        notificationManager.notify(message.getMsgId(), AppUtil.charSum(message.getSenderAccount()), notification);
    }

    public static void showGroupNotification(Context context, QDMessage message) {
        // 如果是自己发的消息则直接返回
        if(message.getSenderAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getAccount())){
            return;
        }
        
        String title;
        title = "群:" + message.getGroupName() + "-" + message.getSenderName();

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Group messages are posted on the chat channel as well, not on groupChat.
            builder = new NotificationCompat.Builder(context, "chat");
        } else {
            builder = new NotificationCompat.Builder(context, "");
        }
        builder.setContentTitle(title);
        builder.setContentText(message.getSubject());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());
        
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        Intent intent = new Intent(context, QDMainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pIntent);
        builder.setColor(Color.WHITE);
        builder.setFullScreenIntent(pIntent, true);

        followSettings(context, builder);
        Notification notification = builder.build();
        // No tag is given and the id depends only on the group id, so each new message in a group
        // replaces that group's previous notification.
        notificationManager.notify(AppUtil.charSum(message.getGroupId()), notification);
    }

    /**
     * The settings' Sound and Vibrate: no sound when Sound is off, a short vibration when Vibrate is on.
     */
    private static void followSettings(Context context, NotificationCompat.Builder builder) {
        builder.setSilent(!QDSDKConfig.getInstance().isHaveSound());
        // The vibration is started here through the Vibrator service, before the notification is
        // posted, rather than being set on the builder.
        if (QDSDKConfig.getInstance().isHaveVibrate()) {
            ((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        }
    }
}
