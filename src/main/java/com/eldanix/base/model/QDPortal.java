/*
 * Data holder for a workbench portal: an id, a name and the organisation id, which Gson reads from
 * the JSON key org_id while the other two use their field names.
 */
package com.eldanix.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * A workbench portal.
 */
public class QDPortal {
    private String id;
    private String name;
    @SerializedName("org_id")
    private String orgId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
