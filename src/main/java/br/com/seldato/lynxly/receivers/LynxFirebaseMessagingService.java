/*
 * Turns incoming Firebase messages into a system notification that opens LoginActivity when
 * tapped. onMessageReceived decides whether the message is a direct message and records that in
 * the directMessage field. It then passes the notification body and the data map to
 * showNotification, which reads that field to choose the extras put on the launch intent. The
 * field is state shared between the two methods, so showNotification relies on onMessageReceived
 * having set it first.
 */
package br.com.seldato.lynxly.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LynxFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set for every non-null message before showNotification reads it; true only when the message
     * has a notification body and a data entry under "nome".
     */
    private boolean directMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {

            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null){
                if(remoteMessage.getData().get("nome") != null){
                    directMessage = true;
                }else{
                    directMessage = false;
                }
            }else{
                directMessage = false;
            }

            // A data-only message with no notification part passes " ", which is not empty, so it
            // still shows a notification with blank text; a notification whose body is null passes
            // null and shows nothing.
            showNotification(remoteMessage.getNotification() == null ? " " : remoteMessage.getNotification().getBody(),remoteMessage.getData());
        }
    }

    private void showNotification(String message, Map<String,String> map) {

        if (!TextUtils.isEmpty(message)) {

            int icon = R.mipmap.ic_launcher;
            // Fixed id, so each new notification replaces the one already shown instead of
            // stacking.
            int mNotificationId = 100;

            Intent resultIntent = new Intent(Application.getContext(), LoginActivity.class);

            // Direct messages carry only the marker extra and ignore the data map. Other messages
            // copy stream_id as transmissao_id and user_id as person_id, each only when present
            // and non-empty.
            if(!directMessage){
                if(map != null){
                    if (map.get("stream_id") != null && !map.get("stream_id").equals("")){
                        resultIntent.putExtra("transmissao_id",map.get("stream_id"));
                    }
                    if(map.get("user_id") != null && !map.get("user_id").equals("")){
                        resultIntent.putExtra("person_id", map.get("user_id"));
                    }
                }
            }else{
                resultIntent.putExtra("directConverstation","direct_message");
            }

            // Request code 0 is reused every time, and FLAG_CANCEL_CURRENT drops the earlier
            // PendingIntent, so the extras of the newest message are the ones delivered.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(Application.getContext(),
                    0,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Application.getContext());

            Notification note = mBuilder
                    .setSmallIcon(icon)
                    .setTicker("Lynx Ly")
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle("Lynx Ly")
                    .setContentIntent(resultPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(BitmapFactory.decodeResource(Application.getContext().getResources(), icon))
                    .setSmallIcon(getNotificationIcon())
                    .setColor(Application.getContext().getResources().getColor(R.color.green))
                    .setContentText(message)
                    .build();
            NotificationManager notificationManager = (NotificationManager) Application.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(mNotificationId, note);
        }
    }

    private int getNotificationIcon() {
        // On API 21 and above the status-bar icon is the ic_stat_lynx drawable; older versions
        // keep the launcher mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_lynx : R.mipmap.ic_launcher;
    }
}
