/*
 * Reacts to a boolean DHCP toggle on a WLANSettingsPane by switching its static address inputs. A
 * true value disables the IP, subnet and gateway fields and hides the subnet and gateway rows,
 * with their spacer panes and labels. A false value enables and shows them again. Because this is
 * a raw ChangeListener, the new value is cast to boolean, and a null or non-Boolean value would
 * throw.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class DhcpModeListener implements ChangeListener {

    private WLANSettingsPane pane;

    DhcpModeListener(final WLANSettingsPane pane) {
        this.pane = pane;
    }

    @Override
    public final void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
        final boolean modeDHCP = ((boolean)newValue);
        if (modeDHCP) {
            pane.ipAddressField.setDisable(true);
            pane.subnetMaskField.setDisable(true);
            pane.gatewayField.setDisable(true);

            pane.apIPAddressSubnet.setVisible(false);
            pane.apIPAddressGateway.setVisible(false);

            pane.pAboveIPAddressSubnet.setVisible(false);
            pane.pBelowIPAddressSubnet.setVisible(false);
            pane.pAboveIPAddressGateway.setVisible(false);
            pane.pBelowIPAddressGateway.setVisible(false);

            pane.lIPAddressSubnet.setVisible(false);
            pane.lIPAddressGateway.setVisible(false);

            // setManaged(false) removes the hidden nodes from layout, so the rows leave no gap.
            // setVisible alone would keep their space reserved.
            pane.apIPAddressSubnet.setManaged(false);
            pane.apIPAddressGateway.setManaged(false);

            pane.pAboveIPAddressSubnet.setManaged(false);
            pane.pBelowIPAddressSubnet.setManaged(false);
            pane.pAboveIPAddressGateway.setManaged(false);
            pane.pBelowIPAddressGateway.setManaged(false);

            pane.lIPAddressSubnet.setManaged(false);
            pane.lIPAddressGateway.setManaged(false);
        } else {
            // A fetch of the device's addresses starts only when the IP field is empty. Text
            // already in the field is kept.
            if ("".equals(pane.ipAddressField.getText())) {
                // The device is asked on its own thread, so its polls do not block the GUI.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls run on this background thread rather than the FX thread. The
                        // fields below are enabled without waiting for the fetch to finish.
                        pane.loadNetworkAddresses();
                        pane.refreshView();
                    }
                }).start();
            }

            pane.ipAddressField.setDisable(false);
            pane.subnetMaskField.setDisable(false);
            pane.gatewayField.setDisable(false);

            pane.apIPAddressSubnet.setVisible(true);
            pane.apIPAddressGateway.setVisible(true);

            pane.pAboveIPAddressSubnet.setVisible(true);
            pane.pBelowIPAddressSubnet.setVisible(true);
            pane.pAboveIPAddressGateway.setVisible(true);
            pane.pBelowIPAddressGateway.setVisible(true);

            pane.lIPAddressSubnet.setVisible(true);
            pane.lIPAddressGateway.setVisible(true);

            pane.apIPAddressSubnet.setManaged(true);
            pane.apIPAddressGateway.setManaged(true);

            pane.pAboveIPAddressSubnet.setManaged(true);
            pane.pBelowIPAddressSubnet.setManaged(true);
            pane.pAboveIPAddressGateway.setManaged(true);
            pane.pBelowIPAddressGateway.setManaged(true);

            pane.lIPAddressSubnet.setManaged(true);
            pane.lIPAddressGateway.setManaged(true);
        }
    }

}
