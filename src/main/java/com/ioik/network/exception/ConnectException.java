/*
 * Unchecked exception for a failed config lookup; it hands the caller the error entity so the code
 * and per-step failures remain readable.
 */
package com.ioik.network.exception;

import com.ioik.network.entity.ConnectErrorEntity;

/**
 * 获取连接配置失败，携带错误信息
 */
public class ConnectException extends RuntimeException {

    private final ConnectErrorEntity connectError;

    public ConnectException(String message, ConnectErrorEntity connectError) {
        super(message);
        this.connectError = connectError;
    }

    public ConnectErrorEntity getConnectError() {
        return connectError;
    }
}
