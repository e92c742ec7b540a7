/*
 * Holds the winning server as host:port, with IPv6 hosts bracketed by TcpRacer.
 */
package com.ioik.network.entity;

/**
 * TCP 竞速结果：胜出服务器的 ip:port
 */
public class RaceTcpResultEntity {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
