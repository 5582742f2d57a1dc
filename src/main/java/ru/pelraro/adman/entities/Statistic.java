/*
 * Carries one pending statistic between AdStorage and the code that sends it. The one-argument
 * constructor stamps the current time with zero attempts, and the four-argument one rebuilds a
 * stored row. Only attempts changes, and for a stored row AdStorage.saveStatistic writes back
 * attempts alone.
 */
package ru.pelraro.adman.entities;

/**
 * A statistic URL waiting to be sent, with the time it was made and the failed sends so far. The
 * id is 0 until AdStorage has saved it.
 */
public class Statistic {

    private final long id;
    private final String url;
    private final long createdAt;
    private int attempts;

    public Statistic(String url) {
        this(0, url, System.currentTimeMillis(), 0);
    }

    public Statistic(long id, String url, long createdAt, int attempts) {
        this.id = id;
        this.url = url;
        this.createdAt = createdAt;
        this.attempts = attempts;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getAttempts() {
        return attempts;
    }

    public void incrementAttempts() {
        attempts++;
    }
}
