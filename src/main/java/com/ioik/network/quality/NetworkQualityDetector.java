/*
 * Contract for periodic network quality checks against an IM server list, with results pushed to a
 * single listener as a quality level and a latency.
 */
package com.ioik.network.quality;

import com.ioik.network.entity.IMServerListEntity;

/**
 * 网络质量检测
 */
public interface NetworkQualityDetector {

    enum NetworkQuality {
        GOOD, POOR, UNAVAILABLE
    }

    interface DetectionListener {
        /**
         * @param latencyMs TCP 连接耗时，不可用时为 -1
         */
        void onQualityDetected(NetworkQuality quality, long latencyMs);
    }

    void startDetection(IMServerListEntity imServerList);

    void stopDetection();

    void setDetectionListener(DetectionListener listener);
}
