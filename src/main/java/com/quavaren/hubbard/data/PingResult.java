/*
 * Holds a ping reply through read-only getters: notifications, listening stats, the next reward
 * and a uuid. ListeningStats keeps plain counts for all time, this month, today and this week.
 */
package com.quavaren.hubbard.data;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PingResult {
    private List<Notification> notifications;
    private ListeningStats stats;
    private Reward nextReward;
    private String uuid;

    public static class ListeningStats {
        public int listenedAll;
        public int listenedMonth;
        public int listenedToday;
        public int listenedWeek;
    }

    public ListeningStats getStats() {
        return stats;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public Reward getNextReward() {
        return nextReward;
    }

    public String getUuid() {
        return uuid;
    }
}
