package de.dalrero.javagui.streamer;

/**
 * Runs the "calibrate [channels]" / "compensate [channels]" command of a
 * {@link SocketCommunication2} client: selects the channels (1-based; all used channels when none
 * are given), runs the compensation and answers with an ACK when it finished.
 */
final class CompensateCommandTask implements Runnable {
    private final SocketCommunication2 owner;
    private final String command;

    CompensateCommandTask(SocketCommunication2 owner, String command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        if (owner.setups == null) {
            owner.sendError("No setup initialized");
            return;
        }
        // Strips the leading command word, e.g. "calibrate 1 3" leaves "1 3", which gives channels
        // 0 and 2.
        int[] channels = SendSetupCommandThread.parseChannels(command.replaceFirst("^(calibrate|compensate)\\s*", ""), owner);
        if (channels == null) {
            owner.sendError("Could not parse parameter");
            return;
        }
        owner.setups.setActiveChannels(channels);
        owner.runCalibration();
        // If runCalibration started no task, this returns without sending any reply.
        CalibrationWorker2 task = owner.calibrationTask;
        if (task == null) {
            return;
        }
        // Polls every 10 ms; an interrupt ends the wait without an ACK or an error.
        while (!task.isDone()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (task.isCancelled()) {
            owner.sendError("compensation aborted");
        } else {
            owner.sendAck();
        }
    }
}
