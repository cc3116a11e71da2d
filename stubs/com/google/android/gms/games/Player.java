// Stand-in for Google Play games' Player: the local player.
package com.google.android.gms.games;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }
}
