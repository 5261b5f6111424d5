/*
 * UI-thread task posted by EmptyStatusListener; it keeps a reference to that listener, and its run
 * does no work.
 */
package net.quaritor.mcote.datacollector;

class EmptyStatusUpdate implements Runnable {
    final EmptyStatusListener listener;

    EmptyStatusUpdate(EmptyStatusListener emptyStatusListener)
    {
        super();
        listener = emptyStatusListener;
    }

    @Override
    public void run()
    {
    }
}
