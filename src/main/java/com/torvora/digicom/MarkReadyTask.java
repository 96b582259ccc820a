/*
 * Posted by NavigationForwarder; marks navigation ready, then tries the gate through the
 * forwarder's onReady.
 */
package com.torvora.digicom;

class MarkReadyTask implements Runnable {
    final NavigationForwarder forwarder;

    MarkReadyTask(NavigationForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void run() {
        forwarder.navigationReady[0] = true;
        forwarder.onReady.run();
    }
}
