package com.garvavan.teamwork.activity;

import android.os.Bundle;

import com.eldanix.base.http.QDGson;
import com.google.gson.JsonObject;

/**
 * A field sign-in record picked in the summary list: "info" is the record's JSON text. The record is
 * shown by the single-record detail page, loaded by its id ("isNew" selects the new-style records).
 */
public class QDSignDetailActivity extends QDSignSingleDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JsonObject record = QDGson.getGson().fromJson(getIntent().getStringExtra("info"), JsonObject.class);
        getIntent().putExtra("signId", record.get("id").getAsString());
        super.onCreate(savedInstanceState);
    }
}
