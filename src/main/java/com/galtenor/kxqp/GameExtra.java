/*
 * Serializable so it can travel as an Intent extra; it has no logic, and any String field stays
 * null when the sender leaves it unset.
 */
package com.galtenor.kxqp;

import java.io.Serializable;

/**
 * The "game" payload of the install broadcast (TYPE_QUERY_DONE): the app a query found.
 * GameInfoParser turns it into a grid entry.
 */
public class GameExtra implements Serializable {
    private static final long serialVersionUID = 1L;

    public String packageName;
    public String name;
    public String iconPath;
    public String apkPath;
    public String gameId;
    public String gameType;
    public int flag;
    public int uid;
}
