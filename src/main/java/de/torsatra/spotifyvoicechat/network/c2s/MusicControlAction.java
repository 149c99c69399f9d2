/*
 * Lists the commands a client can send in a music control payload.
 */
package de.torsatra.spotifyvoicechat.network.c2s;

public enum MusicControlAction {
    START,
    STOP,
    SET_VOLUME,
    PAUSE,
    RESUME,
    SEEK_BACKWARD,
    SEEK_FORWARD
}
