package com.garvavan.teamwork.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of the gallery in the order they were first met. An album is added once per name;
 * the first item added under a name gives its cover.
 */
public class QDBucket {
    public List<AlbumItem> albumItems = new ArrayList<>();

    public boolean isEmpty() {
        return albumItems.isEmpty();
    }

    public void addAlbumItem(AlbumItem item) {
        if (getAlbumItem(item.name) == null) {
            albumItems.add(item);
        }
    }

    public void addPhoto(String albumName, Photo photo) {
        AlbumItem item = getAlbumItem(albumName);
        if (item != null) {
            item.photos.add(photo);
        }
    }

    public AlbumItem getAlbumItem(String albumName) {
        for (AlbumItem item : albumItems) {
            if (TextUtils.equals(item.name, albumName)) {
                return item;
            }
        }
        return null;
    }
}
