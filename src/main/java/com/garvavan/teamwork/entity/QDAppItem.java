package com.garvavan.teamwork.entity;

import java.util.List;

/**
 * A form card of an app message (parsed from the message extData): header and body label rows,
 * a footer label or an action with buttons, and the target opened on click.
 */
public class QDAppItem {
    private TargetBean target;
    private List<LabelBean> header;
    private List<LabelBean> body;
    private LabelBean footer;
    private ActionBean action;

    public TargetBean getTarget() {
        return target;
    }

    public List<LabelBean> getHeader() {
        return header;
    }

    public List<LabelBean> getBody() {
        return body;
    }

    public LabelBean getFooter() {
        return footer;
    }

    public ActionBean getAction() {
        return action;
    }

    public static class TargetBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * color is "#RRGGBB"; size is "s", "m" or "l".
     */
    public static class LabelBean {
        private String image;
        private String label;
        private String title;
        private String color;
        private String size;

        public String getImage() {
            return image;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return title;
        }

        public String getColor() {
            return color;
        }

        public String getSize() {
            return size;
        }
    }

    public static class ActionBean {
        private String value;
        private List<LabelBean> btns;

        public String getValue() {
            return value;
        }

        public List<LabelBean> getBtns() {
            return btns;
        }
    }
}
