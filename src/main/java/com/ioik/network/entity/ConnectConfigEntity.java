/*
 * Holds the outcome of one connection-config lookup: the TCP race winner, the HTTP race choice,
 * the IM server list it came from, and the error record gathered along the way. It is a plain
 * mutable holder with no checks, so any of the four fields stays null until its setter is called.
 */
package com.ioik.network.entity;

/**
 * 连接配置结果：TCP/HTTP 竞速结果、IM服务器列表及错误信息
 */
public class ConnectConfigEntity {

    private RaceTcpResultEntity racTcpResult;
    private RaceHttpResultEntity racHttpResult;
    private IMServerListEntity imServerList;
    private ConnectErrorEntity connectError;

    public RaceTcpResultEntity getRacTcpResult() {
        return racTcpResult;
    }

    public void setRacTcpResult(RaceTcpResultEntity racTcpResult) {
        this.racTcpResult = racTcpResult;
    }

    public RaceHttpResultEntity getRacHttpResult() {
        return racHttpResult;
    }

    public void setRacHttpResult(RaceHttpResultEntity racHttpResult) {
        this.racHttpResult = racHttpResult;
    }

    public IMServerListEntity getImServerList() {
        return imServerList;
    }

    public void setImServerList(IMServerListEntity imServerList) {
        this.imServerList = imServerList;
    }

    public ConnectErrorEntity getConnectError() {
        return connectError;
    }

    public void setConnectError(ConnectErrorEntity connectError) {
        this.connectError = connectError;
    }
}
