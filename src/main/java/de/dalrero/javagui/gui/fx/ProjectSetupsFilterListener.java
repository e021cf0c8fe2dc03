/*
 * Rebuilds the list of last measured setups on every change, so that it shows only files whose
 * recorded project equals the project selected in the combo box.
 */
package de.dalrero.javagui.gui.fx;

final class ProjectSetupsFilterListener implements javafx.beans.value.ChangeListener {
    private javafx.collections.ObservableList acquiredItems;

    private java.io.File[] acquiredFileList;

    private java.util.Map fileName_Project;

    private javafx.scene.control.ComboBox cbProjects;

    private javafx.scene.control.ListView lvLastMeasuredSetups;

    ProjectSetupsFilterListener(MimetasMainWindow owner, javafx.collections.ObservableList acquiredItems,
            java.io.File[] acquiredFileList, java.util.Map fileName_Project, javafx.scene.control.ComboBox cbProjects, javafx.scene.control.ListView lvLastMeasuredSetups) {
        this.acquiredItems = acquiredItems;
        this.acquiredFileList = acquiredFileList;
        this.fileName_Project = fileName_Project;
        this.cbProjects = cbProjects;
        this.lvLastMeasuredSetups = lvLastMeasuredSetups;
    }

    @Override
    public final void changed(javafx.beans.value.ObservableValue observable, Object oldValue, Object newValue) {
        this.acquiredItems.clear();

        String s;
        for (int i = 0; i < this.acquiredFileList.length; i++) {
            s = (String) this.fileName_Project.get(this.acquiredFileList[i].getName());
            if (s != null) {
                // The project is read from the combo box rather than from newValue, and files
                // missing from the map are skipped. Example: with a.xml mapped to P1, b.xml to P2,
                // c.xml unmapped and P1 selected, the list holds only a.xml.
                if (s.equals(this.cbProjects.getSelectionModel().getSelectedItem()))
                    this.acquiredItems.add(this.acquiredFileList[i].getName());
            }
        }

        // The first entry is selected only when the filtered list is not empty.
        if (this.acquiredItems.size() > 0)
            lvLastMeasuredSetups.getSelectionModel().select(0);
    }
}
