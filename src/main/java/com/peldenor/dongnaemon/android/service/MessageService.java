/*
 * Runs a long-lived Android service that keeps one MQTT connection to a push broker, turns push
 * payloads into notifications, and relays messages on other topics to bound clients.
 * onStartCommand, also fired by a repeating alarm, builds an MQTTConnection keyed by the device's
 * Android ID on a worker thread and connects it. Connecting subscribes the per-device push topic
 * and schedules the keep-alive alarm. Bound clients use the binder to open and close chat topics,
 * send messages and register callbacks. Incoming messages land in messageArrived, which sends
 * push-topic payloads to displayNotification and broadcasts every other topic to the registered
 * callbacks.
 */
package com.peldenor.dongnaemon.android.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.MessageController;
import com.peldenor.dongnaemon.android.controller.Session;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.Logger;
import com.peldenor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service
{
    private static final String TAG = "MessageService";
    /**
     * 1883 is the standard port for unencrypted MQTT over TCP.
     */
    private static int MQTT_BROKER_PORT_NUM = 1883;
    private static final MqttPersistable MQTT_PERSISTENCE = null;
    private static boolean MQTT_CLEAN_START = true;
    private static short MQTT_KEEP_ALIVE = 60 * 15;
    /**
     * Paired with the one-element topic arrays built in subscribe, so both arrays have length one;
     * QoS 0 means at-most-once delivery.
     */
    private static int[] MQTT_QUALITIES_OF_SERVICE = { 0 } ;
    /**
     * Publishes also use QoS 0, so a message sent while the link is failing can be lost without an
     * error.
     */
    private static int MQTT_QUALITY_OF_SERVICE = 0;
    private static boolean MQTT_RETAINED_PUBLISH = false;
    public static String MQTT_CLIENT_ID = "dm";
    private static final String MQTT_HOST = "push.example";

    /**
     * The constructor of MQTTConnection overwrites the push and keep-alive topics with prefix plus
     * client id; for example, an ID "abc" gives "dongnaemon/push/abc".
     */
    public static String MQTT_PUSH_TOPIC = "dongnaemon/push/";
    public static String MQTT_MESSAGE_TOPIC = "dongnaemon/message/";
    public static String MQTT_KEEPALIVE_TOPIC = "dongnaemon/keepalive/";

    /**
     * 30,000 ms, so the KEEPALIVE alarm fires every 30 seconds.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000*30;
    private static final long INITIAL_RETRY_INTERVAL = 1000*10;
    /**
     * Static, so it is shared by every instance of the service in the process; only isRunning sets
     * it and nothing in this class clears it.
     */
    private static boolean serviceRunning = false;

    /**
     * Created lazily by handlestart on a worker thread and reused afterwards; the service-level
     * isConnected treats null as not connected.
     */
    private MQTTConnection mqtt = null;

    private String mClientId;
   /**
    * Set after each connect attempt that does not throw.
    */
   public long mStartTime;

    /**
     * Holds cross-process callbacks and drops those whose process has died; every traversal must
     * sit between beginBroadcast and finishBroadcast.
     */
    final RemoteCallbackList<IMessageServiceCallback> mCallbackList = new RemoteCallbackList<IMessageServiceCallback>();

    public void onCreate() {
        super.onCreate();
        log("onCreate()");
    }

    public int onStartCommand(final Intent intent, int flags, final int startId) {

        // The keep-alive alarm restarts the service every 30 s, so its intents pass the run-once gate,
        // and so does any start while not connected (a lost connection, a service created again).
        if (isRunning() == false || !isConnected() || (intent != null && "KEEPALIVE".equals(intent.getAction()))) {
            super.onStartCommand(intent, flags, startId);
            log("onStartCommand()");
            // Auth state is reloaded on every start that passes the gate, before anything reads
            // it, such as the login check in displayNotification.
            Auth.init(getApplicationContext());
            Auth.load();

            // A KEEPALIVE start that finds no connection does nothing; only starts without that
            // action reach handlestart and reconnect.
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("KEEPALIVE")) {
                if (isConnected()) {
                    mqtt.keepalive();
                }
            } else {
                // Connect on a separate thread to keep the main thread free.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        MessageService.this.handlestart();
                    }
                }, "MessageService");
                t.start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the null checks above allow for.
        return START_STICKY;
    }

    /**
     * Test-and-set under the class lock: it returns the previous flag, so the first caller gets
     * false and every later caller gets true.
     */
    private static synchronized boolean isRunning() {
        boolean b = serviceRunning;
        if (b == false) {
            serviceRunning = true;
        }
        return b;
    }

    /**
     * Synchronized on the service, so two start threads cannot both create a connection; the
     * Android ID becomes the MQTT client id and is also handed to Global. A start while already
     * connected changes nothing.
     */
    synchronized void handlestart() {
        if (mqtt == null) {
            mClientId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Global.setAndroidId(mClientId);
            mqtt = new MQTTConnection(mClientId);
        }


        if (!mqtt.isConnected()) {
            mqtt.connect();
        }
    }

    /**
     * Same flow as handlestart, but the ID is not passed to Global and neither parameter is read.
     */
    synchronized void handleStart(Intent intent, int startId) {
        if (mqtt == null) {
            mClientId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            mqtt = new MQTTConnection(mClientId);

        }

        if (!mqtt.isConnected()) {
            mqtt.connect();
        }
    }

    public void onDestroy() {
        log("onDestroy()");
        // Disconnecting through MQTTConnection also cancels the keep-alive alarm.
        if(mqtt != null && mqtt.isConnected()) {
            mqtt.disconnect();
        }
    }

    public IBinder onBind(Intent intent) {
        log("onBind()");
        // Every client gets the same binder instance.
        return mBinder;
    }

    public boolean onUnbind(Intent intent) {
        log("onUnbind()");
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    public void onRebind(Intent intent) {
        log("onRebind()");
    }

    /**
     * Order-independent, so both chat participants derive the same name: ids 7 and 3 give "3_7"
     * either way. displayNotification uses it to test whether that chat is open.
     */
    private String getTopicNameString(int sender_id, int receiver_id) {
        int first = Math.min(sender_id, receiver_id);
        int second = Math.max(sender_id, receiver_id);
        return first + "_" + second;
    }

    /**
     * Binder methods run on binder threads, so any slow work is moved to new threads.
     */
    IMessageService.Stub mBinder = new IMessageService.Stub() {

        // A Handler built without a Looper binds to the thread constructing it, the main thread
        // that creates the service, so publishing is moved there.
        Handler publishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg){
                Bundle data = msg.getData();
                if(data != null) {
                    // Only the prebuilt JSON packet and its topic are used here; the other bundle
                    // values are not read.
                    mqtt.publish(data.getString("topic"), data.getString("packet"));
                }
            }
        };

        public String getTopicName(int sender_id, int receiver_id) throws RemoteException {
            return getTopicNameString(sender_id, receiver_id);
        }

        // Subscribes first, then records the opened topic through MessageController on a
        // background thread; the return value is always null.
        public String openTopic(final String topic, final int sender_id, final int receiver_id) throws RemoteException {
            mqtt.subscribe(topic);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageController.openTopic(topic, sender_id, receiver_id);
                }
            });
            thread.start();
            return null;
        }

        public String closeTopic(final String topic) throws RemoteException {
            mqtt.unsubscribe(topic);
            return null;
        }

        // Nothing is built or sent unless the Session reports a connection. The random
        // 64-character code goes both to MessageController and into the published packet, for
        // example {"sender_id":3,"topic":"3_7","message":"hi","timestamp":...,"code":...}.
        public String sendMessage(final String topic, final int sender_id, final int receiver_id, final String message) throws RemoteException {

            String timestamp = DateConverter.getTimestamp();
            final String code = StringUtil.getRandomString(64);

            JSONObject packet = new JSONObject();

            Session session = Session.getInstance(MessageService.this);
            if(session.isConnected()) {
                try {
                    packet.put("sender_id", sender_id);
                    packet.put("topic", topic);
                    packet.put("message", message);
                    packet.put("timestamp", timestamp);
                    packet.put("code", code);
                    // The packet is serialised here so the worker thread publishes a fixed string.
                    final String packetStr = packet.toString();

                    // MessageController.sendMessage finishes before the publish is queued, so the
                    // broker publish always follows that call.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MessageController.sendMessage(topic, sender_id, receiver_id, message, code);
                            Message msg = new Message();
                            Bundle data = new Bundle();

                            data.putString("topic", topic);
                            data.putInt("sender_id", sender_id);
                            data.putInt("receiver_id", receiver_id);
                            data.putString("message", message);
                            data.putString("code", code);
                            data.putString("packet", packetStr);

                            msg.setData(data);
                            publishHandler.sendMessage(msg);
                        }
                    });
                    thread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public String receiveUnreadMessage(String topic) throws RemoteException {
            return null;
        }

        public boolean registerCallback(IMessageServiceCallback callback) throws RemoteException {
            // A null callback is refused with false; otherwise the list's own result is returned.
            return (callback != null ? mCallbackList.register(callback) : false);
        }

        public boolean unregisterCallback(IMessageServiceCallback callback) throws RemoteException {
            return (callback != null ? mCallbackList.unregister(callback) : false);
        }
    };

    /**
     * Calls onMessageReceived on each registered callback with an empty topic and message; a
     * RemoteException from one callback is printed and the loop goes on.
     */
    public void processCallback() {

        int count = mCallbackList.beginBroadcast();

        if (count > 0) {
            for (int i=0 ; i< count ;i++) {
                IMessageServiceCallback callback;

                try {
                    callback = mCallbackList.getBroadcastItem(i);
                    if (callback != null) {
                        String topic = "";
                        String message = "";
                        callback.onMessageReceived(topic, message);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
        mCallbackList.finishBroadcast();
    }

    /**
     * Schedules a wake-up alarm 30 seconds from now and every 30 seconds after, each firing a
     * KEEPALIVE start of this service. Scheduling again with an equal PendingIntent replaces the
     * earlier alarm rather than adding one.
     */
    private void startKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MessageService.class);
        i.setAction("KEEPALIVE");
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
    }

    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MessageService.class);
        i.setAction("KEEPALIVE");
        // Built with the same class, action and request code as in startKeepAlives, so the
        // PendingIntent matches and cancel removes that alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Wraps one Paho MqttClient and is its callback; topics records names subscribed through this
     * object.
     */
    private class MQTTConnection implements MqttCallback
    {
        MqttClient client = null;
        String connSpec;
        ArrayList<String> topics;
        private String mClientId;

        public MQTTConnection(String clientId)
        {
            log("MQTTConnection() : " + clientId);
            mClientId = clientId;
            MQTT_PUSH_TOPIC = "dongnaemon/push/" + mClientId;
            MQTT_KEEPALIVE_TOPIC = "dongnaemon/keepalive/" + mClientId;

            // The broker address is a plain TCP URI on the port above.
            connSpec = "tcp://" + MQTT_HOST + ":" + MQTT_BROKER_PORT_NUM;
            topics = new ArrayList<String>();
        }

        /**
         * Consults only the local list kept by subscribe and unsubscribe, not the broker.
         */
        public boolean isSubscribed(String topic) {
            int index = topics.indexOf(topic);
            return (index > 0);
        }

        public boolean isConnected() {

            boolean connected = false;

            // connectionLost sets client to null, so this reports false after the link drops.
            if ((client != null) && (client.isConnected()))
            {
                log("isConnected() : true " );
                connected = true;
            }
            else
            {
                log("isConnected() : false " );
                connected = false;
            }

            return connected;
        }

        /**
         * Each call builds a fresh client with in-memory persistence. Clean session is on, so the
         * broker keeps no earlier subscriptions, and only the push topic is subscribed again here.
         */
        public void connect()
        {
            log("connect()");

            try
            {
                String tmpDir = System.getProperty("java.io.tmpdir");
                MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);

                // create a new MQTT Client
                MemoryPersistence memoryStore = new MemoryPersistence();
                client = new MqttClient(connSpec, mClientId, memoryStore);
                log("connect() : client created");
                // register this client app has being able to receive messages
                client.setCallback(this);
                log("connect() : callback created");

                // Create connect options

                MqttConnectOptions options = new MqttConnectOptions();
                // Paho pings the broker after 30 idle seconds, matching the alarm interval.
                options.setKeepAliveInterval(30);

                options.setCleanSession(MQTT_CLEAN_START);
                log("connect() : option created");
                // Try to connect
                client.connect(options);
                log("connect() : success");
            }
            catch (MqttException e)
            {
                e.printStackTrace();
                log("connect() : failed : " + e.getMessage() + " cause " + e.getCause());
                // On failure the alarm is cancelled and the method returns before the start time,
                // subscription and alarm setup.
                disconnect();
                return;
            }

            mStartTime = System.currentTimeMillis();

            // The keep-alive alarm is scheduled even when the client reports not connected here.
            if (client.isConnected() == true) {
                subscribe(MQTT_PUSH_TOPIC);
            }
            startKeepAlives();
        }

        /**
         * Alarms are stopped before the broker disconnect, and an MqttException from that
         * disconnect is dropped.
         */
        public void disconnect()
        {
            log("disconnect()");
            stopKeepAlives();
            try
            {
                if(isConnected())
                    client.disconnect();
            }
            catch (MqttException ex)
            {
            }
        }

        public void subscribe(String topicName)
        {
            log("subscribe() : " + topicName);
            if((client != null) && (client.isConnected())) {
                String[] topics = {topicName};
                // The topic is added to the local list before the broker call and stays there when
                // that call throws.
                this.topics.add(topicName);
                try {
                    client.subscribe(topics, MQTT_QUALITIES_OF_SERVICE);
                    log("subscribe() : success");
                } catch (MqttException e) {
                    log("subscribe() : failed : " + e.getMessage() + " cause " + e.getCause());
                }
            } else {
                log("subscribe() : failed - no connection");
            }
        }

        public void unsubscribe(String topicName) {
            log("unsubscribe() : " + topicName);
            if((client != null) && (client.isConnected())) {
                String[] topics = {topicName};

                // remove takes out only the first matching entry.
                if(this.topics.contains(topicName)) {
                    this.topics.remove(topicName);
                }

                try {
                    client.unsubscribe(topics);
                    log("unsubscribe() : success");
                } catch (MqttException e) {
                    log("unsubscribe() : failed : " + e.getMessage() + " cause " + e.getCause());
                }
            } else {
                log("unsubscribe() : failed - no connection");
            }
        }

        public void publish(String topicName, String message)
        {
            log("publish() : " + topicName + ", " + message);
            if((client != null) && (client.isConnected())) {
                if(!topicName.equals(MQTT_KEEPALIVE_TOPIC)) {

                }
                MqttTopic topic = client.getTopic(topicName);
                // The string is encoded with the platform default charset; retained stays at the
                // default false.
                MqttMessage msg = new MqttMessage(message.getBytes());
                msg.setQos(MQTT_QUALITY_OF_SERVICE);
                try {
                    topic.publish(msg);
                    log("publish() : success");
                } catch (Exception e) {
                    log("publish() : failed : " + e.getMessage() + " cause " + e.getCause());
                }
            } else {
                log("publish() : failed - no connection");
            }
        }

        /**
         * Publishes the client id to its own push topic; since that topic is subscribed, the
         * message returns through messageArrived, and displayNotification ignores a payload equal
         * to the client id. The heartbeat request runs on its own thread.
         */
        public void keepalive() {
            publish(MQTT_PUSH_TOPIC, mClientId);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    UserController.updateHeart();
                }
            }, "KeepAlive");
            t.start();
        }

        /**
         * After the client is dropped, the service-level isConnected is false, so the next
         * non-KEEPALIVE start reconnects through handlestart; the alarm is already stopped.
         */
        public void connectionLost(Throwable cause)
        {
            log("connectionLost()");
            log(cause.toString());
            stopKeepAlives();

            client = null;
        }

        /**
         * Runs on the Paho callback thread.
         */
        public void messageArrived(String topic, MqttMessage message) throws Exception
        {
            log("messageArrived() : " + topic + ", " + message);
            if(MQTT_PUSH_TOPIC.equals(topic.toString())) {
                displayNotification(message.toString(), null);
            }
            else {
                int count = mCallbackList.beginBroadcast();
                log("onMessageReceived Callback Count : " + count);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        IMessageServiceCallback callback;
                        try {
                            callback = mCallbackList.getBroadcastItem(i);
                            if (callback != null) {
                                callback.onMessageReceived(topic.toString(), message.toString());
                                log("send onMessageReceived() : " + i);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mCallbackList.finishBroadcast();
            }
            // Called for every topic, after the notification or broadcast step.
            handleReceivedMessage(client.getTopic(topic), message);
        }

        public void deliveryComplete(IMqttDeliveryToken token)
        {
            log("deliveryComplete() : " + token);
        }
    }
    private void log(String m) {
        Logger.d(m);
    }

    /**
     * Null-tolerant check used by the start gate and the keep-alive branch.
     */
    public boolean isConnected() {
        return (mqtt != null && mqtt.isConnected());
    }

    public void handleReceivedMessage(MqttTopic topic, MqttMessage message) {
        if(MQTT_PUSH_TOPIC.equals(topic.toString())) {
        }
    }

    /**
     * Needs a logged-in user and a JSON payload with type, target, target_id, receiver_id,
     * sender_id and body; a notification is shown only when receiver_id equals the user's id. For
     * example, type "MESSAGE" from sender 7 to user 3 checks topic "3_7" and returns early if that
     * chat is subscribed.
     */
    public void displayNotification(String msg, Intent i) {
        JSONObject obj = null;
        // The keep-alive echo carries only the client id and is skipped here.
        if(!msg.equalsIgnoreCase(mClientId)) {
            String type = "";
            String target = "";
            int target_id = 0;
            String body = "";

            int sender_id = 0;
            int receiver_id = 0;
            String title = getString(R.string.app_name);

            if (Auth.isLogin()) {
                User user = Auth.getUser();
                if (user != null) {

                    //receiver_id 는 해당 event를 받아야 할 user id
                    //sender_id 는 해당 event를 발생시킨 user id

                    //메세지 초기화
                    try {
                        // If a field is missing, obj is already set but receiver_id stays 0, so
                        // the id check below fails unless the user's id is 0.
                        obj = new JSONObject(msg);
                        Alarm alarm = new Alarm(obj);

                        type = obj.getString("type");
                        target = obj.getString("target");
                        target_id = obj.getInt("target_id");
                        receiver_id = obj.getInt("receiver_id");
                        sender_id = obj.getInt("sender_id");

                        // The alarm's type is taken from the payload's target before its title and
                        // body are derived.
                        alarm.setType(target);
                        title = alarm.getTitleString(this.getBaseContext());
                        if(TextUtils.isEmpty(title)) {
                            title = getString(R.string.app_name);
                        }

                        // The raw body is replaced at once, but reading it still makes "body" a
                        // required field.
                        body = obj.getString("body");
                        body = alarm.getBodyString(this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (obj != null && receiver_id == user.getId()) {

                        if(type.equalsIgnoreCase("MESSAGE")) {
                            String msgTopic = getTopicNameString(sender_id, receiver_id);
                            if (mqtt.isSubscribed(msgTopic)) {
                                return;
                            }
                        }
                        //알람 설정이 되어 있지 않을 경우 Notification 만 하지 않고 처리한다.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                        // Every switch defaults to on when the preference was never saved.
                        boolean notifications_on = pref.getBoolean("notifications_on", true);
                        boolean notifications_new_message = pref.getBoolean("notifications_new_message", true);
                        boolean notifications_new_follower = pref.getBoolean("notifications_new_follower", true);
                        boolean notifications_new_say_comment = pref.getBoolean("notifications_new_say_comment", true);
                        boolean notifications_new_say_like = pref.getBoolean("notifications_new_say_like", true);
                        String notifications_ringtone = pref.getString("notifications_ringtone", "defaultRingtone");
                        boolean notifications_vibrate = pref.getBoolean("notifications_vibrate", true);

                        if (!notifications_on) {
                            return;
                        }

                        // COMMENT and OTHER_COMMENT share one switch; type and target pairs not
                        // listed here always notify.
                        if ((type.equals("MESSAGE") && !notifications_new_message)
                                || (type.equals("USER") && target.equals("FOLLOW") && !notifications_new_follower)
                                || (type.equals("SAY") && target.equals("COMMENT") && !notifications_new_say_comment)
                                || (type.equals("SAY") && target.equals("OTHER_COMMENT") && !notifications_new_say_comment)
                                || (type.equals("SAY") && target.equals("LIKE") && !notifications_new_say_like)) {
                            return;
                        }

                        log("Update Notification");
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

                        // Prepare intent which is triggered if the
                        // notification is selected
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("from", "notification");
                        activityIntent.putExtra("type", type);
                        activityIntent.putExtra("target", target);
                        activityIntent.putExtra("target_id", target_id);

                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking another.
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        nb.setSmallIcon(R.drawable.ic_notification);

                        //알림 디스플레이.
                        nb.setTicker(body);

                        nb.setContentTitle(title);
                        nb.setContentText(body);

                        //사운드, 진동 설정.
                        int defaults = 0;
                        // An empty stored value falls back to the default sound flag; any other
                        // value, including the fallback "defaultRingtone", is parsed as a sound
                        // URI.
                        if (!notifications_ringtone.isEmpty()) {
                            Uri ringtoneUri = Uri.parse(notifications_ringtone);
                            nb.setSound(ringtoneUri);
                        } else {
                            defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (notifications_vibrate) {
                            defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        nb.setDefaults(defaults);

                        // Automatically dismiss the notification when it is touched
                        nb.setAutoCancel(true);

                        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the
                        // earlier PendingIntent, and notification id 1 replaces the earlier
                        // notification, so only the latest one is shown.
                        PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        nb.setContentIntent(pintent);
                        nm.notify(1, nb.build());

                        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                        // Asks only for the topmost task.
                        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
                        // With no task of the app there is no screen to refresh.
                        if (taskInfo.isEmpty()) {
                            return;
                        }

                        log("CURRENT Activity :: " + taskInfo.get(0).topActivity.getClassName() );
                        log("My Activity :: " + this.getApplicationContext().getPackageName() + ".MainActivity" );

                        ComponentName componentInfo = taskInfo.get(0).topActivity;
                        log(componentInfo.getPackageName());
                        log(this.getApplicationContext().getPackageName());
                        // When the top activity belongs to this app's package, compared without
                        // case, MainActivity is started at once with from set to "service", so the
                        // visible screen can react without a tap.
                        if (this.getApplicationContext().getPackageName().equalsIgnoreCase(componentInfo.getPackageName())) {
                            log("Send Intent");
                            Intent sendIntent = new Intent(getApplicationContext(), MainActivity.class);
                            sendIntent.putExtra("type", type);
                            sendIntent.putExtra("target", target);
                            sendIntent.putExtra("target_id", target_id);
                            sendIntent.putExtra("from", "service");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(sendIntent);
                        }
                    }
                }
            }
        }
    }

}
