package com.npaw.youbora.lib6.adapter;

/**
 * An adapter over a player: it keeps the player its getters read and its listeners watch.
 *
 * @param <PlayerT> the player's type
 */
public class PlayerAdapter<PlayerT> extends BaseAdapter {

    private final PlayerT player;

    public PlayerAdapter(PlayerT player) {
        this.player = player;
    }

    public PlayerT getPlayer() {
        return player;
    }
}
