package com.ad.core.adBaseManager;

/**
 * Stand-in for the AdsWizz SDK's AdEvent: an event of a state or position type. The types are plain (not
 * sealed), as the adapter's when blocks over them have no else branch.
 */
public class AdEvent {

    public interface Type {

        enum State implements Type {
            ReadyForPlay, DidFinishPlaying, WillStartBuffering, DidFinishBuffering, DidPausePlaying, DidResumePlaying
        }

        enum Position implements Type {
            Start, FirstQuartile, Midpoint, ThirdQuartile, Complete
        }
    }

    private final Type type;

    public AdEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
