/*
 * Gson maps the settings of one conversation. Each field's @SerializedName names its JSON key, and
 * background, which has none, uses its own name. An int field absent from the JSON stays at 0.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Per-user conversation settings kept on the server; conversionType 1 is a group.
 */
public class QDConversation {
    /**
     * The string must match the server's key exactly. Changing it would leave this field null
     * after parsing.
     */
    @SerializedName("conversion_id")
    private String conversionId;
    @SerializedName("conversion_type")
    private int conversionType;
    /**
     * An int, not a boolean, as the JSON gives it.
     */
    @SerializedName("is_top")
    private int isTop;
    @SerializedName("no_disturbing_style")
    private int noDisturbingStyle;
    private String background;

    public String getConversionId() {
        return conversionId;
    }

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public int getConversionType() {
        return conversionType;
    }

    public void setConversionType(int conversionType) {
        this.conversionType = conversionType;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getNoDisturbingStyle() {
        return noDisturbingStyle;
    }

    public void setNoDisturbingStyle(int noDisturbingStyle) {
        this.noDisturbingStyle = noDisturbingStyle;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
