/*
 * Android service that owns one VtBle instance and exposes it to a bound client through
 * VtBleServiceBinder, which hands back the service itself. The client registers a
 * VtBleServiceCallback. The service implements VtBleCallback, so VtBle events arrive here, update
 * the connection and readiness flags, and are forwarded to that client callback when one is set.
 * Client requests are checked against getDeviceStatus, and most data requests are dropped without
 * notice unless the device is connected. Lifecycle order matters: onCreate registers the screen
 * receiver and opens VtBle about 10 ms later on the handler, and onDestroy undoes both and drops
 * the client callback.
 */
package com.dravoro.translationpen;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.com.nordevo.vtble.FileItem;
import cn.com.nordevo.vtble.VtBle;
import cn.com.nordevo.vtble.VtBleCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every public request method runs on the caller's thread, while VtBle events come back through
 * the VtBleCallback overrides below.
 */
public class VtBleService extends Service implements VtBleCallback {
    private static final String TAG = "TranslationPen Service";

    /**
     * The single VtBle instance for the life of the service; forceClose resets and reopens this
     * same object rather than replacing it.
     */
    private final VtBle vtBle = new VtBle();
    /**
     * Holds at most one client; setting a new callback replaces the previous one. Null means
     * events are logged but not delivered.
     */
    private VtBleServiceCallback vtBleServiceCallback;
    private ScreenReceiver screenReceiver;

    /**
     * Only logs the three screen and user-present actions it is registered for; it changes no
     * state and calls no other method.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive :action=" + action);

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_SCREEN_OFF");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_USER_PRESENT");
            }
        }
    }

    /**
     * Returns the live service object, so a client in the same process calls its methods directly
     * rather than through IPC.
     */
    public class VtBleServiceBinder extends Binder {
        public VtBleService getService() {
            return VtBleService.this;
        }
    }

    public void setCallback(VtBleServiceCallback cb) {
        vtBleServiceCallback = cb;
    }

    public void clearCallback() {
        vtBleServiceCallback = null;
    }

    /**
     * Registers this service as the VtBle callback after openBluetooth, so events are routed here
     * only once Bluetooth has been opened.
     */
    private void initVtBle() {
        Log.i(TAG, "initVtBle: ");
        vtBle.setLogEnable(true);
        vtBle.openBluetooth();
        vtBle.setBleCallback(this);
    }

    /**
     * The callback is detached before close, so events raised during shutdown are not delivered to
     * this service.
     */
    private void uninitVtBle() {
        Log.i(TAG, "uninitVtBle: ");
        vtBle.setBleCallback(null);
        vtBle.close();
    }

    /**
     * Set by onDevIsConnectToMobilePhoneModule and cleared on disconnect; it is read only for
     * logging in isDeviceEnabled.
     */
    private boolean isConnectToMobilePhoneModule = false;
    /**
     * Becomes true on onDevIsReady and false on any disconnect. Together with isConnect it decides
     * isDeviceEnabled.
     */
    private boolean devIsReady = false;

    public String getDeviceName() {
        String uuid = vtBle.getDeviceUuid();
        return "BESTA TS-01 " + uuid;
    }

    /**
     * Connection takes priority over advertising: a device that is both connected and advertising
     * reports STATUS_CONNECT. Any other state falls through to STATUS_BIND.
     */
    public int getDeviceStatus() {
        int status;
        if(vtBle.isConnect())
            status = VtBleServiceCallback.STATUS_CONNECT;
        else if(vtBle.isAdvertise())
            status = VtBleServiceCallback.STATUS_ADVERTISE;
        else
            status = VtBleServiceCallback.STATUS_BIND;
        Log.i(TAG, "getDeviceStatus: "+status);
        return status;
    }

    /**
     * Both conditions are required. For example, connected with devIsReady false gives false, so
     * the client sees "enabled" only after onDevIsReady arrives.
     */
    public boolean isDeviceEnabled() {
        Log.i(TAG, "isDeviceEnabled: isConnect:"+vtBle.isConnect()+" isConnectToMobilePhoneModule:"+isConnectToMobilePhoneModule+" devIsReady:"+ devIsReady);
        return vtBle.isConnect() && devIsReady;
    }

    /**
     * Unlike requestStartAdvertising, this skips the status check and starts advertising even when
     * already advertising or connected.
     */
    public void forceStartAdvertising() {
        Log.i(TAG, "forceStartAdvertising: ");
        String uuid = getUuid();
        vtBle.setDeviceUuid(uuid);
        vtBle.startAdvertising();
    }

    public String getUuid() {
        String uuid = null;
        if(vtBle != null) {
            Log.i(TAG, "getUuid: ");
            // Called before getDeviceUuid and its return value is ignored.
            vtBle.getGenerateDeviceName();
            uuid = vtBle.getDeviceUuid();
            SharedPreferences sharedPreferences= getSharedPreferences("user", Context.MODE_PRIVATE);
            String savedUuid = sharedPreferences.getString("DeviceUuid", "");
            // Store the first UUID and reuse the stored one afterwards
            if(savedUuid.length() <= 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("DeviceUuid", uuid);
                // commit writes synchronously, so the UUID is on disk before this method returns.
                editor.commit();
            } else {
                uuid = savedUuid;
            }
        }
        return uuid;
    }

    public void requestStartAdvertising() {
        Log.i(TAG, "requestStartAdvertising: ");
        int devStatus = getDeviceStatus();
        // Only STATUS_ADVERTISE skips the restart. STATUS_CONNECT and STATUS_BIND both set the
        // UUID and start advertising again.
        if(devStatus != VtBleServiceCallback.STATUS_ADVERTISE ) {
            Log.i(TAG, "requestStartAdvertising: run");
            String uuid = getUuid();
            vtBle.setDeviceUuid(uuid);
            vtBle.startAdvertising();
        }
    }

    public void requestStopAdvertising() {
        Log.i(TAG, "requestStopAdvertising: ");
    }

    /**
     * Being synchronized while sleeping 200 ms after requestOcr means concurrent callers are
     * spaced at least 200 ms apart while connected.
     */
    public synchronized void requestStartOcr() {
        Log.i(TAG, "requestStartOcr: ");
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestStartOcr: run");
            vtBle.requestOcr();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored unless connected, just like the start request.
     */
    public void requestStopOcr() {
        Log.i(TAG, "requestStopOcr: ");
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestStopOcr: run");
            vtBle.requestProhibitReceivingOcr();
        }
    }

    /**
     * Reopens VtBle immediately on the caller's thread, unlike onCreate, which defers initVtBle by
     * 10 ms.
     */
    public void forceClose() {
        Log.i(TAG, "resetBle: ");
        vtBle.resetBle();
        Log.i(TAG, "openBluetooth: ");
        initVtBle();
    }

    /**
     * run() executes on the handler's thread about 10 ms later, not on a new thread.
     */
    public void requestConnect() {
        Log.i(TAG, "requestConnect: ");
        Runnable requestStartAdvertisingRunnable = new Runnable() {
            public void run() {
                requestStartAdvertising();
            }
        };
        handler.postDelayed(requestStartAdvertisingRunnable, 10);
    }

    /**
     * true goes to forceStartAdvertising and ignores the current status. false goes through the
     * status check in requestStartAdvertising.
     */
    public void requestConnect(final boolean forceAdvertising) {
        Log.i(TAG, "requestConnect: ");
        Runnable requestStartAdvertisingRunnable = new Runnable() {
            public void run() {
                if(forceAdvertising) {
                    forceStartAdvertising();
                } else {
                    requestStartAdvertising();
                }
            }
        };
        handler.postDelayed(requestStartAdvertisingRunnable, 10);
    }

    /**
     * Blocks the caller for 100 ms after closeBle, swallowing any exception. The flags are reset
     * only when VtBle reports the disconnect through onConnectStatusChange.
     */
    public void requestDisconnect() {
        Log.i(TAG, "requestDisconnect: ");
        vtBle.closeBle();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        Log.i(TAG, "requestDisconnect: ok");
    }

    /**
     * This and the request methods that follow issue their command only in STATUS_CONNECT. In any
     * other state they only log, and the client receives no callback.
     */
    public void requestExtractFilelist() {
        Log.i(TAG, "requestExtractFilelist: ");
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestExtractFilelist: run");
            vtBle.requestExtractFilelist();
        }
    }

    public void requestRecordList() {
        Log.i(TAG, "requestRecordList: ");
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestRecordList: run");
            vtBle.requestRecordList();
        }
    }

    public void requestExtractFile(long fileId) {
        Log.i(TAG, "requestExtractFile: fileId:"+fileId);
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestExtractFile: run");
            vtBle.requestExtractFile(fileId);
        }
    }

    public void requestRecordFile(long fileId) {
        Log.i(TAG, "requestRecordFile: fileId:"+fileId);
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestRecordFile: run");
            vtBle.requestRecordFile(fileId);
        }
    }

    /**
     * The ids are passed through unchanged, so an empty or duplicate list reaches VtBle as given.
     */
    public void requestDelExtractFile(ArrayList<Integer> fileIds) {
        Log.i(TAG, "requestDelExtractFile: fileIds:"+fileIds);
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestDelExtractFile: run");
            vtBle.requestDelExtractFile(fileIds);
        }
    }

    public void requestDelRecordFile(ArrayList<Integer> fileIds) {
        Log.i(TAG, "requestDelRecordFile: fileIds:"+fileIds);
        int devStatus = getDeviceStatus();
        if(devStatus == VtBleServiceCallback.STATUS_CONNECT ) {
            Log.i(TAG, "requestDelRecordFile: run");
            vtBle.requestDelRecordFile(fileIds);
        }
    }

    /**
     * Each bind gets a new binder object, but every one of them returns this same service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: ");
        return new VtBleServiceBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind: ");
    }

    /**
     * Returns the default result, which is false, so Android will not call onRebind on later
     * binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

    /**
     * Stops the service only while connected. When not connected it does nothing, not even
     * logging.
     */
    public void onScreenOff() {
        if(vtBle.isConnect()) {
            Log.i(TAG, "onScreenOff: ");
            stopSelf();
            Log.i(TAG, "onScreenOff: ok");
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate: ");
        super.onCreate();
        // Starts with no client, so events raised before a client calls setCallback are only
        // logged.
        clearCallback();
        registerBroadcast();

        Runnable initVtBleRunnable = new Runnable() {
            public void run() {
                initVtBle();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        };
        // Deferred by about 10 ms on the handler. Methods called before it runs find VtBle not yet
        // opened and without this service as its callback.
        handler.postDelayed(initVtBleRunnable, 10);
    }

    /**
     * Unregisters the screen receiver and drops the client callback, so no further events reach
     * the client, then closes VtBle, which stops advertising and drops this service as its
     * callback.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        unregisterBroadcast();
        clearCallback();
        uninitVtBle();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While this stays null, the periodic runnable posts nothing but keeps rescheduling itself.
     */
    Notification notification = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * every posted runnable runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Reusing id 110 replaces the existing notification rather than adding another each time.
     */
    private void reNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(110, notification);
    }

    private Notification createForegroundNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward, so the channel is created only there. The
        // builder below uses the same id, and older versions ignore it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "notification_channel_id_01";
            String name = "Foreground Service Notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, "notification_channel_id_01");
        notificationCompat.setSmallIcon(R.mipmap.ic_launcher);
        notificationCompat.setContentTitle(getString(R.string.app_name));
        notificationCompat.setContentText(getString(R.string.app_name));
        notificationCompat.setWhen(System.currentTimeMillis());
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its intent, rather than creating a new one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompat.setContentIntent(mPendingIntent);
        return notificationCompat.build();
    }

    /**
     * Period in milliseconds between reposts of the runnable below: 2000 ms, so about one notify
     * every two seconds once it is started.
     */
    int notificationTimer = 2000;
    /**
     * Reposts itself after every run, so once posted it repeats until it is removed from the
     * handler.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (notification != null)
                reNotification();
            handler.postDelayed(this, notificationTimer);
        }
    };

    @Override
    public void onAdvertiseStatusChange(boolean success) {
        Log.i(TAG, "onAdvertiseStatusChange: "+success);
        // The field is copied to a local first, so a clearCallback between the null check and the
        // call cannot cause a NullPointerException. The handlers below follow the same pattern.
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onAdvertiseStatusChange(success);
    }

    @Override
    public void onConnectStatusChange(boolean connect) {
        Log.i(TAG, "onConnectStatusChange: "+connect);
        // Only a disconnect clears the flags. A connect leaves devIsReady false until
        // onDevIsReady, so the client is first told false and later true.
        if(!connect) {
            isConnectToMobilePhoneModule = connect;
            devIsReady = connect;
        }
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onDeviceStatusChange(isDeviceEnabled());
    }

    @Override
    public void onStartReceiveOcr() {
        Log.i(TAG, "onStartReceiveOcr: ");
    }

    /**
     * OCR text is forwarded as a String tagged DATATYPE_OCR. The start notification above only
     * logs.
     */
    @Override
    public void onReviceOcrFinish(String data) {
        Log.i(TAG, "onReviceOcrFinish: "+data);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveData(VtBleServiceCallback.DATATYPE_OCR, data);
    }

    @Override
    public void onStartReceiveFile() {
        Log.i(TAG, "onStartReceiveFile: ");
    }

    /**
     * Extracted-file data and record-file data both use the String overload of onReceiveData, and
     * are told apart only by their DATATYPE tag.
     */
    @Override
    public void onReceiveFileFinish(String data) {
        Log.i(TAG, "onReceiveFileFinish: "+data);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveData(VtBleServiceCallback.DATATYPE_EXTRACT_FILE, data);

    }

    @Override
    public void onStartReceiveRecordFile() {
        Log.i(TAG, "onStartReceiveRecordFile: ");
    }

    @Override
    public void onReceiveRecordFileFinish(String data) {
        Log.i(TAG, "onReceiveRecordFileFinish: "+data);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveData(VtBleServiceCallback.DATATYPE_RECORD_FILE, data);
    }

    @Override
    public void onStartReceiveFileList() {
        Log.i(TAG, "onStartReceiveFileList: ");
    }

    /**
     * fileList must be non-null: toString in the log line would throw before the list reaches the
     * client.
     */
    @Override
    public void onReceiveFileList(ArrayList<FileItem> fileList) {
        Log.i(TAG, "onReceiveFileList: "+fileList.toString());
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveData(VtBleServiceCallback.DATATYPE_EXTRACT_FILE_LIST, fileList);
    }

    @Override
    public void onStartReceiveRecordList() {
        Log.i(TAG, "onStartReceiveRecordList: ");
    }

    @Override
    public void onReceiveRecordFileList(ArrayList<FileItem> fileList) {
        Log.i(TAG, "onReceiveRecordFileList: "+fileList.toString());
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveData(VtBleServiceCallback.DATATYPE_RECORD_FILE_LIST, fileList);
    }

    /**
     * The progress value is forwarded unchanged, with no range check.
     */
    @Override
    public void onReceiveFileProgress(int progress) {
        Log.i(TAG, "onReceiveFileProgress: "+progress);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onFileProgress(VtBleServiceCallback.DATATYPE_FILE_PROGRESS , progress);
    }

    @Override
    public void onTfcardStatusChange(boolean exist) {
        Log.i(TAG, "onTfcardStatusChange: "+exist);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onTfcardStatusChange(VtBleServiceCallback.DATATYPE_TFCARD_STATUS , exist);
    }

    /**
     * Sets the flag without notifying the client, because isDeviceEnabled does not depend on it.
     */
    @Override
    public void onDevIsConnectToMobilePhoneModule() {
        Log.i(TAG, "onDevIsConnectToMobilePhoneModule: ");
        isConnectToMobilePhoneModule = true;
    }

    @Override
    public void onReceiveErrorCodeCallback(int errCode) {
        Log.i(TAG, "onReceiveErrorCodeCallback: "+errCode);
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onReceiveErrorCode(VtBleServiceCallback.DATATYPE_ERROR_CODE, errCode);
    }

    /**
     * Readiness alone does not enable the device; isDeviceEnabled still requires an active
     * connection.
     */
    @Override
    public void onDevIsReady() {
        Log.i(TAG, "onDevIsReady: ");
        devIsReady = true;
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onDeviceStatusChange(isDeviceEnabled());
    }

    /**
     * The log text is the same for every err. The raw code goes into the single int parameter of
     * the client's onDeviceError.
     */
    @Override
    public void onDeviceError(int err) {
        Log.e(TAG, "onDeviceError: Bluetooth busy");
        VtBleServiceCallback callback = vtBleServiceCallback;
        if(callback != null)
            callback.onDeviceError(err);
    }

    /**
     * Matches the fully qualified class name exactly and returns on the first hit, so any running
     * service of that class gives true.
     */
    public static boolean isServicesExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every running service with no cap.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for(int i = 0; i < services.size(); ++i) {
            ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
            ComponentName componentName = serviceInfo.service;
            if(componentName.getClassName().equals(className)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the whole process name exactly; a prefix or a partial name does not match.
     */
    public static boolean isRunningTaskExist(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        for(Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator(); iterator.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
            if(processInfo.processName.equals(processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only VtBleService's own class name, and looks at no more than 200 running services.
     */
    public static boolean isServiceRunning(Context mContext) {
        boolean isWork = false;
        String className = VtBleService.class.getName();
        ActivityManager mAm=(ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = mAm.getRunningServices(200);
        if(myList.size() <= 0)
            return false;
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(className))
            {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * Screen on and off broadcasts are delivered only to receivers registered at runtime, which is
     * why this filter is built in code.
     */
    public IntentFilter makeFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        return filter;
    }

    public void registerBroadcast() {
        Log.i(TAG, "registerBroadcast: ");
        // Each call creates a new receiver and stores it in screenReceiver, so unregisterBroadcast
        // removes the one registered last.
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = makeFilter();
        registerReceiver(screenReceiver,filter);
    }

    /**
     * If the receiver is not registered, the IllegalArgumentException is caught and printed, so
     * onDestroy continues. The field is not cleared afterwards.
     */
    public void unregisterBroadcast() {
        Log.i(TAG, "unregisterBroadcast: ");
        try{
            if(screenReceiver != null){
                unregisterReceiver(screenReceiver);
            }
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }
}
