package com.garvavan.teamwork.entity;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of the gallery: its name, cover and photos.
 */
public class AlbumItem {
    public String coverPath;
    public Uri coverUri;
    public String name;
    public List<Photo> photos = new ArrayList<>();

    public AlbumItem(String coverPath, Uri coverUri, String name) {
        this.coverPath = coverPath;
        this.coverUri = coverUri;
        this.name = name;
    }
}
