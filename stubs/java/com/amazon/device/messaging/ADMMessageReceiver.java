/*
 * Stand-in for Amazon Device Messaging's receiver. It passes registration and message intents to the
 * job handler where one is registered, calling it directly rather than through the job scheduler,
 * and to the service handler otherwise.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> serviceClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (jobClass == null) {
            context.startService(new Intent(intent).setClass(context, serviceClass));
            return;
        }
        try {
            jobClass.getDeclaredConstructor().newInstance().handle(context.getApplicationContext(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
