/*
 * startSession gives a session a fresh random UUID and the current wall-clock start time.
 */
package unnamed;

import java.util.UUID;

/**
 * 连接会话状态：会话ID及开始时间
 */
public class ConnectSessionState {

    public volatile String sessionId;
    public volatile long startTime;

    public void startSession() {
        sessionId = UUID.randomUUID().toString();
        startTime = System.currentTimeMillis();
    }
}
