/*
 * Receives Firebase data pushes, decides whether each one should be shown, and builds a system
 * notification that opens AfterPushLauncher when tapped. onMessageReceived reads the numeric type,
 * the avatar URL and the geo-chat user id, turns type-0 pushes into stream deep links, and drops
 * pushes while the user is logged out or already looking at the matching chat. One Runnable builds
 * the notification. It runs at once, or after a Glide avatar load on the main thread, or after a
 * placeholder avatar is drawn for geo-chat. The avatarBitmap field carries the avatar from those
 * paths into the Runnable, and Settings keeps a per-type counter that the Runnable increments and
 * the nested delete receiver resets.
 */
package ru.zendavex.app;

import ru.dom2.app.R;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.Settings;

public class GCMIntentService extends FirebaseMessagingService
{
    /**
     * Log tag used by every log call in this class and in its nested receiver.
     */
    public static final String TAG = "TEST";

    /**
     * These keys are used both in push data and in the extras of the intents sent to
     * AfterPushLauncher and to the delete receiver, so both ends must keep the same spelling.
     */
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_AVATAR = "avatar";
    public static final String PARAM_GEOCHAT_USER_ID = "user_id";
    public static final String PARAM_SENDER = "sender";
    public static final String PARAM_PID = "pid";
    public static final String PARAM_NOTIFICATION = "isStartedFromNotification";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_TIMESTAMP = "messagetimestamp";
    public static final String PARAM_NOTIFY_CANCEL = "notifyIscanceled";
    /**
     * Action set on the delete intent; onNotifyDeleteReceiver ignores any broadcast that carries a
     * different action.
     */
    public static final String ON_NOTIFY_DELETE_INTENT = "onNotifyDeleteReceiver";
    public static final String PARAM_SOUND = "sound";
    public static final String PARAM_DEEPLINK = "deeplink";

    /**
     * Runs when the user dismisses a notification built below. For types 1 to 5 it sets the stored
     * stack counter back to 1, so the next push of that type starts counting again. Other types,
     * or a missing type (read as 0), leave the counters alone.
     */
    public static class onNotifyDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(GCMIntentService.ON_NOTIFY_DELETE_INTENT)) {
                Log.v(TAG, "onNotifyDeleteReceiver");
                Bundle receivedMessageBundle = intent.getExtras();
                if (receivedMessageBundle != null) {
                    Log.i(TAG, "onNotifyDeleteReceiver intent extras " + receivedMessageBundle
                            + " size:" + receivedMessageBundle.size());
                    int messageType = receivedMessageBundle.getInt(PARAM_TYPE, 0);

                    //сбросим счетчик срабатывания для пуша
                    if (messageType == 1 || messageType == 2 || messageType == 3 || messageType == 4 || messageType == 5) {
                        Settings.setPushStackDataCount(messageType,1);
                    }
                }
            }
        }
    }


    /**
     * Avatar for the push being handled. The Glide callback or the geo-chat drawing sets it, and
     * the notification Runnable reads it at the moment it runs.
     */
    private Bitmap avatarBitmap;
    private boolean showInBigStyle = false;

    public GCMIntentService() {
        super();

        avatarBitmap = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Reset for every push, so the avatar of one message is not reused for the next.
        avatarBitmap = null;

        Map<String, String> extras = message.getData();
        Log.v(TAG, "got push!!");

        // Type 0 is the default when the push has no type. A non-numeric type makes parseInt throw
        // out of this method.
        int messageType = 0;
        String avatarUrl = null;
        String geoChatUserId = null;

        if (extras != null) {
            Log.i(TAG, "GCMIntentService intent extras " + extras);

            if (extras.get(PARAM_TYPE) != null) {
                messageType = Integer.parseInt(extras.get(PARAM_TYPE));
            }

            avatarUrl = extras.get(PARAM_AVATAR);
            geoChatUserId = extras.get(PARAM_GEOCHAT_USER_ID);
        }

        // Type-0 pushes are shown only when they carry a stream deep link. They need Android M or
        // later and a data map; otherwise they are dropped here.
        if (messageType == 0) {
            //обработаем deeplink и положим в extras
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || extras == null) {
                return;
            }
            // Read deep links
            String deepLink = null;
            // Only the first of broadcaster_login or open_point met in the map counts, because
            // both branches break. For example, login "abc" gives
            // <scheme>://user/translation?login=abc, while an empty login leaves deepLink null.
            for (String key : extras.keySet()) {
                if ("broadcaster_login".equals(key)) {
                    String streamLogin = extras.get(key);
                    String linkBase = getString(R.string.deep_link_scheme) + "://user/translation?";
                    if (streamLogin != null && !streamLogin.isEmpty()) {
                        deepLink = linkBase + "login=" + streamLogin;
                        Log.v(TAG, "stream deepLink:" + deepLink);
                    }
                    break;
                } else if ("open_point".equals(key)) {
                    String openPoint = extras.get(key);
                    String linkBase = getString(R.string.deep_link_scheme) + "://user/translation?";
                    // Any open_point value other than broadcast_list or start_broadcast leaves
                    // deepLink null, so the push is dropped below.
                    if ("broadcast_list".equals(openPoint)) {
                        linkBase += "entry=broadcast_list";
                        deepLink = linkBase;
                    } else if ("start_broadcast".equals(openPoint)) {
                        linkBase += "entry=start_broadcast";
                        deepLink = linkBase;
                    }
                    Log.v(TAG, "stream deepLink:" + linkBase);
                    break;
                }
            }

            // Without a deep link or a notification payload there is nothing to show.
            if (deepLink == null || message == null || message.getNotification() == null) {
                return;
            }
            // The deep link and the notification body are written into the data map, because the
            // Runnable reads its text and link only from that map.
            extras.put(PARAM_DEEPLINK, deepLink);
            extras.put(PARAM_MESSAGE, message.getNotification().getBody());
            Log.v(TAG, "push message:" + message.getNotification().getTitle() + " " + message.getNotification().getBody());
        }

        // By operator precedence, the push is skipped in three cases. The first is when the app is
        // resumed and either type 1 or 5 arrives while a chat is open, or type 20 arrives. The
        // second is type 20 below Android M at any time. The third is any push while logged out.
        if (LPApplication.getInstance() != null && LPApplication.getInstance().getResumed() &&
                ((messageType == 1 || messageType == 5) && LPApplication.getInstance().isInChat() || messageType == 20)
                || messageType == 20 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.isLoggedIn()) {
            Log.e(TAG, "application is in chat, do not notify about new message");
            return;
        }

        // Final copy so the Runnable, which may run later on the main thread, can read the data
        // map.
        final Map<String, String> finalExtras = extras;

        //парсим сообщение и показываем уведомление
        final Runnable showNotification = new Runnable() {
            @Override
            public void run() {
                // The Runnable reads every value again from the map instead of reusing the locals
                // above, including a second parse of the type.
                String senderName = null;
                String message = null;
                Boolean sound = false;
                int messageType = 0;
                String pid = null;
                String deeplink = null;
                if (finalExtras != null) {
                    senderName = finalExtras.get(PARAM_SENDER);
                    message = finalExtras.get(PARAM_MESSAGE);
                    sound = "1".equals(finalExtras.get(PARAM_SOUND));

                    if (finalExtras.get(PARAM_TYPE) != null) {
                        messageType = Integer.parseInt(finalExtras.get(PARAM_TYPE));
                    }

                    pid = finalExtras.get(PARAM_PID);
                    deeplink = finalExtras.get(PARAM_DEEPLINK);
                }
                // Blank or missing text becomes "n/a", so message is never null or empty past this
                // point.
                if (message == null || message.trim().length() == 0) {
                    message = "n/a";
                }

                // Types 1, 4 and 5 are grouped as messages, 2 and 3 as likes, and anything else as
                // common. The result becomes the builder group key, for example group_type_likes.
                String group = "common";
                if (messageType == 1 || messageType == 4 || messageType == 5) {
                    group = "messages";
                }
                if (messageType == 2 || messageType == 3) {
                    group = "likes";
                }

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // From API 26 a notification needs a channel. The channel id from LPApplication is
                // registered on every push, with high importance and the app name as its label.
                if (Build.VERSION.SDK_INT >= 26) {
                    // The user-visible name of the channel.
                    CharSequence name = getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(LPApplication.notificationChannelId, name, importance);
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(mChannel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this, LPApplication.notificationChannelId);

                builder.setAutoCancel(true)
                        .setGroup("group_type_" + group)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message);

                // Texts longer than 40 characters get BigTextStyle so they can expand. A
                // 41-character message expands; a 40-character one does not.
                if (message.length() > 40) {
                    NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                    bts.bigText(message);
                    builder.setStyle(bts);
                }

                // From Lollipop a white silhouette icon tinted with the action bar color is used;
                // older versions use the launcher icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.icon_notification_white);
                    builder.setColor(getResources().getColor(R.color.action_bar_color));
                } else {
                    builder.setSmallIcon(R.drawable.ic_launcher);
                }

                Log.v(TAG, "avatarBitmap:" + avatarBitmap);
                // The remote-config switch is checked again here, so a bitmap drawn for geo-chat
                // is still left out when photos in pushes are off.
                if (avatarBitmap != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {
                    builder.setLargeIcon(avatarBitmap);
                }


                // Lights are always on. A sound flag of "1" adds vibration and sound only as far
                // as the ringer mode allows. Silent keeps lights only, vibrate adds vibration, and
                // normal adds vibration and sound. Any other mode keeps lights only.
                int defaults = Notification.DEFAULT_LIGHTS;
                if (sound) {
                    //выбираем умолчания по текущему режиму звонка
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            defaults = Notification.DEFAULT_LIGHTS;
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
                            break;
                    }
                    builder.setDefaults(defaults);
                } else {
                    builder.setDefaults(defaults);
                }

                // Tap intent for AfterPushLauncher. The launch flag, the timestamp, the type and
                // the optional sender, text, pid and deep link are what that activity receives.
                Intent notifyIntent = new Intent(GCMIntentService.this, AfterPushLauncher.class)
                        .putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
                        .putExtra(GCMIntentService.PARAM_TIMESTAMP, System.currentTimeMillis())
                        .putExtra(GCMIntentService.PARAM_TYPE, messageType)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (senderName != null) {
                    notifyIntent.putExtra(GCMIntentService.PARAM_SENDER, senderName);
                    Log.i(TAG, "sender " + senderName);
                }

                if (message != null) {
                    notifyIntent.putExtra(GCMIntentService.PARAM_MESSAGE, message);
                    Log.i(TAG, "msg " + message);
                }
                if (pid != null) {
                    notifyIntent.putExtra(GCMIntentService.PARAM_PID, pid);
                    Log.i(TAG, "pid " + pid);
                }

                if (deeplink != null) {
                    notifyIntent.putExtra(GCMIntentService.PARAM_DEEPLINK, deeplink);
                    Log.i(TAG, "deeplink " + deeplink);
                }

                // A random request code keeps each PendingIntent separate, so with flags 0 the
                // extras of an earlier notification are not reused for this one.
                builder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this,
                        new Random().nextInt(), notifyIntent, 0));

                //чтобы срабатывал метод onDelete - выставляем
                Intent deleteIntent = new Intent(GCMIntentService.this, onNotifyDeleteReceiver.class)
                        .putExtra(PARAM_NOTIFY_CANCEL, true)
                        .putExtra(PARAM_TYPE, messageType)
                        .setAction(ON_NOTIFY_DELETE_INTENT);
                // The delete intent carries the type so onNotifyDeleteReceiver knows which counter
                // to reset. FLAG_CANCEL_CURRENT replaces any matching pending intent.
                builder.setDeleteIntent(PendingIntent.getBroadcast(GCMIntentService.this,
                        new Random().nextInt(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                // For types 1 to 5 the title becomes a count of new items: the counter is read,
                // shown, then stored plus one. For example, a stored 3 shows 3 with the matching
                // word form and stores 4.
                if (messageType == 1 || messageType == 2 || messageType == 3 || messageType == 4 || messageType == 5) {
                    synchronized (this) {
                        int currentCount = Settings.getPushStackDataCount(messageType);

                        String[] declines = getResources().getStringArray(
                                R.array.push_stack_decline_index);
                        // push_stack_decline_index maps the type to the name of a word-form array,
                        // with type 1 at index 0. That name is resolved at runtime in the package
                        // given by package_name_for_resources, and declineOfNum picks the form
                        // that fits currentCount.
                        String resName = declines[messageType - 1];
                        int resId = getResources().getIdentifier(resName, "array",
                                getResources().getString(R.string.package_name_for_resources));

                        builder.setContentTitle(
                                getString(R.string.str_you_have_n_new,
                                        currentCount,
                                        LPApplication.declineOfNum(currentCount,
                                                getResources().getStringArray(resId))));

                        // The increment happens after the title is set, so the count shown
                        // includes the current push.
                        Settings.setPushStackDataCount(messageType,
                                currentCount + 1);
                    }
                }

                Notification notification = builder.build();

                // With sound on, the notification plays on the music stream.
                if (sound) {
                    notification.audioStreamType = AudioManager.STREAM_MUSIC;
                }

                // The tag separates notifications by type. With a sender, the id is the type, so a
                // new push of that type replaces the previous one and its counted title shows the
                // running total. Pushes without a sender get a random id and appear separately.
                nm.notify("stack_type_" + messageType,
                        (senderName == null) ? new Random().nextInt() : messageType, notification);
            }
        };


        // Avatar path: the Glide request is started on the main thread, and the Runnable runs from
        // the Glide callbacks instead of from here.
        if (avatarUrl != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {
            final String avatarURL = avatarUrl;
            //загружаем аватар через glide в главном потоке
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getBaseContext())
                            .load(avatarURL)
                            .asBitmap()
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    //если не загрузили аватар, то просто отправляем уведомление без него
                                    showNotification.run();
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Returning false lets the loaded bitmap go on to the
                                    // SimpleTarget below, which builds the avatar.
                                    return false;
                                }
                            })
                            .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                      @Override
                                      public void onResourceReady(Bitmap loadedImage, GlideAnimation anim) {
                                          // The loaded image is cut into a circle at the system
                                          // large-icon width and height, using Glide's bitmap
                                          // pool, and then the notification is shown.
                                          int avatarSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                                          avatarBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(loadedImage, 0, null,
                                                  avatarSize, getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                                                  null, Glide.get(LPApplication.getInstance()).getBitmapPool());
                                          showNotification.run();
                                      }
                                  }
                            );
                }
            });
        } else if (geoChatUserId != null && messageType == 5) {

            //для гео-чата
            try {
                // Geo-chat path for type 5 with a user id but no avatar to load. The user id picks
                // both the background color and the icon through GeoChatMessage.
                int userId = Integer.parseInt(geoChatUserId);
                //сгенерируем аватарку-заглушку
                GradientDrawable fg = (GradientDrawable) getResources().getDrawable(R.drawable.round_background);
                fg.setColor(GeoChatMessage.getIconColor(userId));

                int iconMargin = getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);

                int iconSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                // A square ARGB bitmap as wide as the system large icon; the colored round
                // background is drawn over all of it first.
                Bitmap resultBmp = Bitmap.createBitmap(iconSize, iconSize,
                        Bitmap.Config.ARGB_8888);
                Canvas comboBmp = new android.graphics.Canvas(resultBmp);

                fg.setBounds(0, 0, comboBmp.getWidth(), comboBmp.getHeight());
                fg.draw(comboBmp);

                Drawable drawable = getResources().getDrawable(
                        getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(userId), "drawable",
                                getResources().getString(R.string.package_name_for_resources)));
                // The icon is inset by the margin. For example, with a size of 64 and a margin of
                // 2, its bounds run from 2 to 60 on both axes.
                drawable.setBounds(iconMargin, iconMargin, iconSize - 2 * iconMargin, iconSize - 2 * iconMargin);
                drawable.draw(comboBmp);


                // Only reached when every drawing step above succeeded.
                avatarBitmap = resultBmp;
            } catch (Exception e) {
            } finally {
                // The finally block shows the notification in every case, so a non-numeric user id
                // or a missing resource only costs the avatar.
                showNotification.run();
            }
        } else {
            //отправляем уведомление прямо отсюда
            showNotification.run();
        }
    }
}
