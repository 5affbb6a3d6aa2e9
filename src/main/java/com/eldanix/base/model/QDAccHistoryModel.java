/*
 * Holds one official-account article: its title, intro, cover image, and desktop and mobile links,
 * as plain fields with getters and setters. Being Serializable, it can be passed whole through a
 * Bundle or an Intent extra.
 */
package com.eldanix.base.model;

import java.io.Serializable;

/**
 * An official-account article.
 */
public class QDAccHistoryModel implements Serializable {
    /**
     * No field carries a serialized name, so Gson fills each field only from a JSON key spelled
     * exactly like it.
     */
    private String title;
    private String intro;
    private String cover;
    private String pcUrl;
    private String mobileUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getPcUrl() {
        return pcUrl;
    }

    public void setPcUrl(String pcUrl) {
        this.pcUrl = pcUrl;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }
}
