// Stand-in for Firebase Cloud Messaging's client (its backend can't be reached): keeps the set of
// subscribed topics and refuses a topic name that FCM refuses.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final String TOPIC_NAME = "[a-zA-Z0-9-_.~%]+";
    private static FirebaseMessaging instance;
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    private static boolean refuses(String topic) {
        return topic == null || !topic.matches(TOPIC_NAME);
    }

    /**
     * Completes at once and only adds the topic to a local set, while the real client's task
     * completes after the FCM backend answers.
     */
    public Task<Void> subscribeToTopic(String topic) {
        if (refuses(topic)) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (refuses(topic)) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
