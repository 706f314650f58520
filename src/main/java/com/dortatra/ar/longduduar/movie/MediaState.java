/*
 * Lists the lifecycle states of AnimationManager, each tied to an integer returned by getValue.
 */
package com.dortatra.ar.longduduar.movie;

enum MediaState {

    DISPOSED(-1),
    NEW(0),
    PREPARING(1),
    PREPARED(2),
    PLAYING(3),
    STOPPED(4),
    ;

    private int value;

    MediaState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
