package de.dalrero.javagui.streamer;

/**
 * Runs the "sendSetup [channels]" command of a {@link SocketCommunication2} client: selects the
 * channels (1-based; all used channels when none are given), starts the measurement and sends the
 * spectra to the client until the measurement ends.
 */
final class SendSetupCommandThread extends Thread {
    private final SocketCommunication2 owner;
    private final String command;

    SendSetupCommandThread(SocketCommunication2 owner, String name, String command) {
        super(name);
        this.owner = owner;
        this.command = command;
    }

    /**
     * @return 0-based channels, the used channels of the setups for an empty text, null on a parse error
     */
    static int[] parseChannels(String text, SocketCommunication2 owner) {
        // Numbers are separated by whitespace and given 1-based, e.g. "1 3" gives {0, 2}. Any part
        // that is not an integer makes the whole result null.
        text = text.trim();
        if (text.isEmpty()) {
            return owner.setups.getUsedChannels();
        }
        String[] parts = text.split("\\s+");
        int[] ch = new int[parts.length];
        try {
            for (int i = 0; i < ch.length; i++) {
                ch[i] = Integer.parseInt(parts[i]) - 1;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return ch;
    }

    @Override
    public void run() {
        if (owner.setups == null) {
            owner.sendError("No setup initialized");
            return;
        }
        // Only a leading "sendSetup" is removed, and the rest goes to parseChannels.
        int[] channels = parseChannels(command.replaceFirst("^sendSetup", ""), owner);
        if (channels == null) {
            owner.sendError("Could not parse parameter");
            return;
        }
        owner.setups.setActiveChannels(channels);
        owner.startMeasurement(owner.setups);
        // Sends on this thread, so run() returns only after the measurement has ended and its
        // spectra have been sent.
        new SpectraSendTask(owner).run();
    }
}
