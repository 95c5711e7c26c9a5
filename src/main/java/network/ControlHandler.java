/*
 * Holds the two coded enums used in the text protocol and the one send method the core code needs;
 * ControlServerHandler implements it.
 */
package network;

import game.RemoteDevice;

/**
 * Core half of the remote control: the game tells its remote players about changes through it.
 */
public abstract class ControlHandler {

    public enum ApplicationType {
        NEON_PROJECT(1, "NEON_PROJECT");

        /**
         * Numeric code of the type; toString gives the name string instead.
         */
        private final int value;
        private final String name;

        ApplicationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString() {
            // The name string equals the constant name, so "STATE " + PAUSED sends "STATE PAUSED".
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PlayerState {
        PLAYING(1, "PLAYING"),
        PAUSED(2, "PAUSED"),
        GAMEOVER(3, "GAMEOVER");

        private final int value;
        private final String name;

        PlayerState(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ControlServerHandler sends this as "HEALTH" with two decimals, so 0.5 goes out as "HEALTH
     * 0.50".
     */
    public abstract void txPlayerHealth(RemoteDevice remote, float health);
}
