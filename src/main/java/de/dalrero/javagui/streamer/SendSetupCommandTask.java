package de.dalrero.javagui.streamer;

/**
 * Runs the "sendSetup" command of a {@link SocketCommunication} client off the listener thread:
 * starts the streamer for the stored setup and sends its spectra to the client.
 */
final class SendSetupCommandTask implements Runnable {
    private final SocketCommunication owner;

    SendSetupCommandTask(SocketCommunication owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // This runs on whichever thread executes the task, not on the listener thread.
        owner.sendSetup();
    }
}
