/*
 * Collects what went wrong while a connection config is built: an error-code builder plus one
 * failure list per step (navigation fetch, HTTP, TCP). The lists are final and the getters return
 * them live, so callers append to them directly rather than replacing them.
 */
package com.ioik.network.entity;

import com.ioik.network.race.base.RaceFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 连接错误信息：错误码及各步骤的失败记录
 */
public class ConnectErrorEntity {

    private final ErrorCodeBuilder errorCodeBuilder = new ErrorCodeBuilder();
    private final List<RaceFailure> ossFailure = new ArrayList<>();
    private final List<RaceFailure> httpFailure = new ArrayList<>();
    // TcpRacer records failures from one thread per server.
    private final List<RaceFailure> tcpFailure = Collections.synchronizedList(new ArrayList<>());

    public ErrorCodeBuilder getErrorCodeBuilder() {
        return errorCodeBuilder;
    }

    public List<RaceFailure> getOssFailure() {
        return ossFailure;
    }

    public List<RaceFailure> getHttpFailure() {
        return httpFailure;
    }

    /**
     * Returns the synchronized list itself; single add calls are atomic, but iterating it must
     * hold the list's own lock, as with any Collections.synchronizedList.
     */
    public List<RaceFailure> getTcpFailure() {
        return tcpFailure;
    }

    /**
     * 错误码 = 模块(01 初始化) + 子模块 + 错误类型，例如 "01" + "40" + "99"
     */
    public static class ErrorCodeBuilder {

        private static final String MODULE_INITIALIZATION = "01";

        private String subModuleCode = "";
        private String errorTypeCode = "";

        public ErrorCodeBuilder withInitializationSubModule(String subModuleCode) {
            this.subModuleCode = subModuleCode;
            return this;
        }

        public ErrorCodeBuilder withInitializationErrorType(String errorTypeCode) {
            this.errorTypeCode = errorTypeCode;
            return this;
        }

        public void clearInitializationErrorType() {
            errorTypeCode = "";
        }

        public String getSubModuleCode() {
            return subModuleCode;
        }

        public String getErrorTypeCode() {
            return errorTypeCode;
        }

        /**
         * Concatenates without separators or padding, so a code keeps its length only when callers
         * pass two-character parts: sub-module "08" and type "20" give "010820", while nothing set
         * gives just "01".
         */
        public String build() {
            return MODULE_INITIALIZATION + subModuleCode + errorTypeCode;
        }
    }
}
