package com.zalrebex.zangi.core.wrapper;

/**
 * Call statistics reported by the native engine through ZangiWrapper's statistics handlers.
 */
public interface StatisticListener {
    void updateStatistic(int rx, int tx, double a, double p, double h, int x, int g);

    void updateP2PStatistic(String p2pCallType, boolean isVideo);

    void updateBCStatistic(int count, int lastRx, int lastTx);
}
