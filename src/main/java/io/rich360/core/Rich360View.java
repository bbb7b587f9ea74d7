package io.rich360.core;

/**
 * What a host polls to show the player's state; UnityActivity is the view.
 */
public interface Rich360View {
    void setRhfUrl(String url);
    boolean isReady();
    long currentPosition();
    int getLevel();
}
