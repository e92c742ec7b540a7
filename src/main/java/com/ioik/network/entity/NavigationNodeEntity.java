/*
 * Immutable host and port of one navigation node, built from a resolved address or a TXT record
 * entry.
 */
package com.ioik.network.entity;

/**
 * 导航节点
 */
public class NavigationNodeEntity {

    private final String host;
    private final int port;

    public NavigationNodeEntity(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
