/*
 * Pairs a package id with its list of stickers. setEmots stores the given list and getEmots
 * returns that same list, so changes made through either reference show in both.
 */
package com.eldanix.base.bean;

import java.util.List;

/**
 * A sticker package.
 */
public class QDEmots {
    private String id;
    private List<QDEmotsPath> emots;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<QDEmotsPath> getEmots() {
        return emots;
    }

    public void setEmots(List<QDEmotsPath> emots) {
        this.emots = emots;
    }
}
