/*
 * When the user opens a push notification, MainActivity is started with the OPEN_MESSAGES action
 * so it shows its messages page.
 */
package top.weldeza.xiangshao;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class TrainingPushReceiver extends JPushMessageReceiver {
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("top.weldeza.xiangshao.OPEN_MESSAGES");
        // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP removes
        // activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
