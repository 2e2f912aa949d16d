package com.spotxchange.internal.adplayer;

import com.spotxchange.v4.SpotXAdPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the SpotX SDK's SpotXAdPlayerBase: keeps the registered observers, which {@link #emit} calls.
 */
public class SpotXAdPlayerBase {

    private final List<SpotXAdPlayer.Observer> observers = new ArrayList<>();

    public void registerObserver(SpotXAdPlayer.Observer observer) {
        observers.add(observer);
    }

    public void unregisterObserver(SpotXAdPlayer.Observer observer) {
        observers.remove(observer);
    }

    /** Raises one callback on every registered observer. */
    public void emit(Consumer<SpotXAdPlayer.Observer> callback) {
        for (SpotXAdPlayer.Observer observer : new ArrayList<>(observers)) callback.accept(observer);
    }
}
