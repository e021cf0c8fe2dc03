package de.dalrero.mathdsp.hardware.battery;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Checks the minimum capacity typed into the battery mode dialog when the field loses the focus:
 * values below the lower limit or above 100 are clamped, text that is not a number is replaced by
 * the lower limit.
 */
final class MinCapacityFocusListener extends FocusAdapter {
    private final BatteryModeController owner;
    private final int minLimit;

    MinCapacityFocusListener(BatteryModeController owner, int minLimit) {
        this.owner = owner;
        this.minLimit = minLimit;
    }

    @Override
    public void focusLost(FocusEvent e) {
        String text = owner.minCapacityField.getText();
        int value;
        try {
            value = Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            value = minLimit;
        }
        // Clamps to minLimit..100; e.g. with minLimit 20, an input of 5 becomes 20 and 150 becomes
        // 100.
        value = Math.max(minLimit, Math.min(100, value));
        // The text is rewritten only when it differs, so " 42" becomes "42" while "42" is left
        // untouched.
        if (!Integer.toString(value).equals(text)) {
            owner.minCapacityField.setText(Integer.toString(value));
        }
    }
}
