/*
 * Serializable description of one SharedPreferences editor step: a command name such as
 * "putString" or "remove", a key and a value. TreasureHuntContentProvider replays these steps when
 * it commits.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class EditorCommandBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    private String cKey;
    /**
     * The value's type must match the command, for example Integer for "putInt" and Long for
     * "putLong", or the provider's cast fails. "remove" ignores the value, and "clear" ignores
     * both the key and the value.
     */
    private Object cValue;

    public EditorCommandBean(String command, String cKey, Object cValue) {
        this.command = command;
        this.cKey = cKey;
        this.cValue = cValue;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getcKey() {
        return cKey;
    }

    public void setcKey(String cKey) {
        this.cKey = cKey;
    }

    public Object getcValue() {
        return cValue;
    }

    public void setcValue(Object cValue) {
        this.cValue = cValue;
    }

}
