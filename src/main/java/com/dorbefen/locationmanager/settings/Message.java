/*
 * Holds one named, typed value together with the value it was created with. initialize stores the
 * same object in both original and value, and only setValue changes value later, so original keeps
 * the starting object. The longer constructor adds tag, data and the required and active flags,
 * and ignores null flags and null data so the field defaults remain.
 */
package com.dorbefen.locationmanager.settings;

class Message {
    public String tag = null;
    public String name;
    public int type;
    public Object value;
    public Object original;
    public Boolean required = false;
    public Boolean active = false;
    public Object data;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;

    public Message(String name, int type, Object value) {
        initialize(name, type, value);
    }
    /**
     * Unlike data and the flags, tag is assigned even when it is null.
     */
    public Message(String name, int type, Object value, Object data, String tag, Boolean required, Boolean active) {
        initialize(name, type, value);

        this.tag = tag;
        if (required != null) {
            this.required = required;
        }
        if (active != null) {
            this.active = active;
        }
        if (data != null) {
            this.data = data;
        }
    }

    private void initialize(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        original = value;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
