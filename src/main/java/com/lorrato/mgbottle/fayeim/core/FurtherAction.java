package com.lorrato.mgbottle.fayeim.core;

/**
 * What to run once an IM step is done (the IM client's own type, apart from the app's).
 */
public interface FurtherAction {
    void execute();
}
