/*
 * Runs the launch's ready action once, and only after both the navigation and origin flags are
 * set, so whichever of the two signals arrives last triggers it.
 */
package com.torvora.digicom;

class GatedRunnable implements Runnable {
    final TrustedLauncher launcher;
    final boolean[] fired;
    final boolean[] navigationReady;
    final boolean[] originVerified;
    final Runnable[] action;

    GatedRunnable(TrustedLauncher launcher, boolean[] fired, boolean[] navigationReady, boolean[] originVerified, Runnable[] action) {
        this.launcher = launcher;
        this.fired = fired;
        this.navigationReady = navigationReady;
        this.originVerified = originVerified;
        this.action = action;
    }

    @Override
    public void run() {
        // Early calls return with no effect. fired is set before the action runs, so a repeat
        // call, even one made from inside the action, does nothing.
        if (fired[0] || !navigationReady[0] || !originVerified[0]) return;
        // A null action leaves fired false, so a later call can still run the action once it has
        // been stored.
        if (action[0] == null) return;
        fired[0] = true;
        action[0].run();
    }
}
