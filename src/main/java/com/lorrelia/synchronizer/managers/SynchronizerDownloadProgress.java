package com.lorrelia.synchronizer.managers;

/**
 * How far the download of a game's files, or of the main files (gameId null), has come.
 */
public class SynchronizerDownloadProgress {
    private final String gameId;
    private final long size;
    private final long downloaded;
    private final boolean completed;

    public SynchronizerDownloadProgress(String gameId, long size, long downloaded, boolean completed) {
        this.gameId = gameId;
        this.size = size;
        this.downloaded = downloaded;
        this.completed = completed;
    }

    public String getGameId() {
        return gameId;
    }

    public long getSize() {
        return size;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public boolean isCompleted() {
        return completed;
    }
}
