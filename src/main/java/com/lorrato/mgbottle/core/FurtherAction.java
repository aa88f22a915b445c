package com.lorrato.mgbottle.core;

/**
 * What to run once an asynchronous step is done.
 */
public interface FurtherAction {
    void execute();
}
