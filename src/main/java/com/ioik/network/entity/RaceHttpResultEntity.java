/*
 * Records the HTTP endpoint picked by the race in url and the available endpoints in urlList; both
 * stay null until set.
 */
package com.ioik.network.entity;

import java.util.List;

/**
 * HTTP 竞速结果：选中的地址及全部可用地址
 */
public class RaceHttpResultEntity {

    private String url;
    private List<String> urlList;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }
}
