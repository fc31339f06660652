// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// an event that a prompt reports, named by its tracking key.
package com.github.stkent.amplify.tracking.interfaces;

public interface IEvent {
    String getTrackingKey();
}
