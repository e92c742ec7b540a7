/*
 * Immutable pair of a source tag and the error it caught; it exposes no getters.
 */
package com.ioik.network.race.base;

/**
 * 一次失败的记录：来源标签及异常
 */
public class RaceFailure {

    private final String tag;
    private final Throwable error;

    public RaceFailure(String tag, Throwable error) {
        this.tag = tag;
        this.error = error;
    }
}
