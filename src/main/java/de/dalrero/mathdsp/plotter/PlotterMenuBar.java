/*
 * Builds one icon menu bar for a plotter host and sends each click to whichever plotter the host
 * reports as active at that moment. Both constructors store the host as a PlotHost, and initMenu
 * then builds the items, adding the marker menu only for a PlotWindow and the copy-from-tab
 * submenu only for a PlotterFrame. actionPerformed picks its branch by event source: zoom copy and
 * paste, saving every signal of the active plotter to ".sig" files, screenshots, mouse-button
 * selection, and toggling info panels and configuration panels so that showing one kind hides the
 * other. insertPlotterPanel wraps a plotter's GraphListPanel and configuration panel in a row
 * panel and registers this bar as that panel's ComponentListener, so componentResized can fit the
 * children to the window. populatePlotterMenu is usable only after the PlotterFrame constructor
 * and after the host's plotter list is filled.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.testerSW;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Handles all menu outputs for plotter. If several plotters are used, only on
 * menu bar is necessary and this menu bar alters between all registered
 * plotters.
 */
public final class PlotterMenuBar extends JMenuBar implements ActionListener, ComponentListener {
    
    /**
     * Set only by the PlotWindow constructor. A non-null value makes initMenu build the marker
     * menu, whose handlers dereference it without checking.
     */
    PlotWindow plotterWindow = null;
    /**
     * Set only by the PlotterFrame constructor. The "copy zoom from tab" menu is built only
     * when this is non-null.
     */
    private PlotterFrame tabbedPlotter = null;
    /**
     * Holds whichever host the constructor received. Every handler goes through this reference, so
     * the same code serves both a PlotWindow and a PlotterFrame.
     */
    private de.dalrero.mathdsp.plotter.PlotHost plotter;
    /**
     * Caches the first preferred size seen for each graph list child. componentResized sizes from
     * this cached value and not from the current preferred size, which it overwrites itself, so
     * shrinking the window never lowers the upper bound and widening it again restores the width.
     */
    private HashMap<GraphListPanel, Dimension> plotterSizes = new HashMap<GraphListPanel, Dimension>();
    /**
     * The same first-seen size cache, kept for configuration panels, meaning children found in the
     * host's panel list.
     */
    private HashMap<JPanel, Dimension> panelSizes = new HashMap<JPanel, Dimension>();
    private JMenuItem pasteZoomItem;
    private JMenuItem copyZoomItem;
    private JMenuItem zoomInItem;
    private JMenuItem moveItem;
    private JMenuItem saveItem;
    private JMenuItem saveScreenshotItem;
    private JMenuItem screenshotClipboardItem;
    private JMenuItem infoPanelItem;
    private JMenuItem diagramConfigItem;
    private JMenu markerMenu = null;
    private JMenu copyZoomFromTabMenu = null;

    /**
     * Generates the menu bar, set images to menu items, etc.
     * 
     * @param plotWindow
     *            Instance of a plotter frame, in which the plotting is done.
     */
    public PlotterMenuBar(PlotWindow plotWindow) {

        // Only one of plotterWindow and tabbedPlotter is ever set, and initMenu reads them to
        // decide which menus to build, so both assignments must come before initMenu runs.
        this.plotterWindow = plotWindow;
        this.plotter = plotWindow;
        this.initMenu();
    }

    public PlotterMenuBar(PlotterFrame plotterFrame) {

        this.tabbedPlotter = plotterFrame;
        this.plotter = plotterFrame;
        this.initMenu();
    }

    private void initMenu() {

        // images
        ImageIcon imgZoomIn = new ImageIcon(testerSW.class.getResource("icons/viewmag+.png"));
        // Icons are loaded from resources beside the testerSW class, so the icons folder has to
        // sit in that class's package on the classpath.
        ImageIcon imgSave = new ImageIcon(testerSW.class.getResource("icons/textnew.png"));
        ImageIcon imgEdit = new ImageIcon(testerSW.class.getResource("icons/viewmagfit.png"));
        ImageIcon imgMarker = new ImageIcon(testerSW.class.getResource("icons/marker.png"));
        ImageIcon imgPasteReset = new ImageIcon(testerSW.class.getResource("icons/import_view.png"));
        ImageIcon imgCopyReset = new ImageIcon(testerSW.class.getResource("icons/export_view.png"));

        // Only these four icons are scaled to 22 by 22 pixels, so that they fit the 30 by 30 slots
        // set below. The other icons are used at their file size.
        ImageIcon imgScreenshot;
        (imgScreenshot = new ImageIcon(testerSW.class.getResource("icons/screenshot.png"))).setImage(
                imgScreenshot.getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH));

        ImageIcon imgInfoPanelSwitch;
        (imgInfoPanelSwitch = new ImageIcon(testerSW.class.getResource("icons/win_splitcontainer.png"))).setImage(
                imgInfoPanelSwitch.getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH));

        ImageIcon imgMoveIcon;
        (imgMoveIcon = new ImageIcon(testerSW.class.getResource("icons/moveIcon.jpeg"))).setImage(imgMoveIcon
                .getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH));

        ImageIcon imgDiagramConfigSwitch;
        (imgDiagramConfigSwitch = new ImageIcon(testerSW.class.getResource("icons/rect.png"))).setImage(imgDiagramConfigSwitch
                .getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH));

        // Used as minimum, maximum and size of each top-level item. This keeps every item in the
        // horizontal menu bar a fixed square instead of stretching across the free width.
        Dimension dMenuSize = new Dimension(30, 30);

        // paste zoom
        this.pasteZoomItem = new JMenuItem(imgPasteReset);
        // The action commands set here are never read; actionPerformed compares the event source
        // with the stored item fields instead.
        this.pasteZoomItem.setToolTipText("Paste Zoom");
        this.pasteZoomItem.addActionListener(this);
        this.pasteZoomItem.setActionCommand("Paste");

        // copy zoom
        this.copyZoomItem = new JMenuItem(imgCopyReset);
        this.copyZoomItem.setToolTipText("Copy Zoom");
        this.copyZoomItem.addActionListener(this);
        this.copyZoomItem.setActionCommand("Copy");

        // This submenu stays empty until populatePlotterMenu fills it with one entry per plotter.
        if (this.tabbedPlotter != null) {
            this.copyZoomFromTabMenu = new JMenu();
            this.copyZoomFromTabMenu.setIcon(imgEdit);
            this.copyZoomFromTabMenu.setToolTipText("Copy Zoom-preferences from an other Tab");
        }

        JMenu zoomJMenu;
        (zoomJMenu = new JMenu()).setIcon(imgEdit);
        if (this.copyZoomFromTabMenu != null) {

            zoomJMenu.add(this.copyZoomFromTabMenu);
        }

        zoomJMenu.add(this.pasteZoomItem);
        zoomJMenu.add(this.copyZoomItem);
        zoomJMenu.setMaximumSize(dMenuSize);
        zoomJMenu.setSize(dMenuSize);
        zoomJMenu.setMinimumSize(dMenuSize);

        JMenu moveZoomItem = new JMenu("m/z");

        // zoom in
        this.zoomInItem = new JMenuItem(imgZoomIn);
        // The zoom and move items register no action command either. They are told apart from the
        // other items by reference in actionPerformed.
        this.zoomInItem.addActionListener(this);
        this.moveItem = new JMenuItem(imgMoveIcon);
        this.moveItem.addActionListener(this);

        moveZoomItem.add(this.zoomInItem);
        moveZoomItem.add(this.moveItem);
        moveZoomItem.setMaximumSize(dMenuSize);
        moveZoomItem.setSize(dMenuSize);
        moveZoomItem.setMinimumSize(dMenuSize);

        // marker menu, only for plot windows
        if (this.plotterWindow != null) {

            // This menu is built only for a PlotWindow, because both of its handlers pass
            // plotterWindow to the dialogs they open.
            this.markerMenu = new JMenu();
            this.markerMenu.setIcon(imgMarker);
            this.markerMenu.setToolTipText("Create a Marker");

            // create a new marker
            JMenuItem createMarkerSubItem;
            (createMarkerSubItem = new JMenuItem("Create New Marker")).addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent arg0) {

                    // In a PlotWindow, tabbedPlotter is null, so this test comes down to requiring
                    // an active plotter. Without one, the click does nothing.
                    if ((PlotterMenuBar.this.plotterWindow == null || PlotterMenuBar.this.plotterWindow.getActivePlotter() != null)
                            && (PlotterMenuBar.this.tabbedPlotter == null || PlotterMenuBar.this.tabbedPlotter.getActivePlotter() != null)) {

                        // The new dialog is registered as a mouse listener on every plotter of the
                        // window, so a click on any of them reaches it, not only a click on the
                        // active one.
                        PointDialog tmpPointDialog = new PointDialog(PlotterMenuBar.this.plotterWindow);

                        for (int i = 0; i < PlotterMenuBar.this.plotterWindow.getPlotters().size(); i++) {

                            ((Component) PlotterMenuBar.this.plotterWindow.getPlotters().get(i)).addMouseListener(tmpPointDialog);
                        }
                    }
                }
            });

            // open Marker-Window
            JMenuItem showMarkerWindowSubItem;
            (showMarkerWindowSubItem = new JMenuItem("Show Marker-Window")).addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent arg0) {

                    new MarkerListDialog(PlotterMenuBar.this.plotterWindow);
                }
            });

            this.markerMenu.add(createMarkerSubItem);
            this.markerMenu.add(showMarkerWindowSubItem);
            this.markerMenu.setMaximumSize(dMenuSize);
            this.markerMenu.setSize(dMenuSize);
            this.markerMenu.setMinimumSize(dMenuSize);
        }

        // save
        this.saveItem = new JMenuItem();
        this.saveItem.setIcon(imgSave);
        this.saveItem.setToolTipText("Save to File");
        this.saveItem.addActionListener(this);
        this.saveItem.setMaximumSize(dMenuSize);
        this.saveItem.setSize(dMenuSize);
        this.saveItem.setMinimumSize(dMenuSize);

        // screen capture
        JMenu scMenu;
        (scMenu = new JMenu()).setIcon(imgScreenshot);
        scMenu.setToolTipText("Take screenshot");
        scMenu.setMaximumSize(dMenuSize);
        scMenu.setSize(dMenuSize);
        scMenu.setMinimumSize(dMenuSize);

        this.saveScreenshotItem = new JMenuItem("Save screenshot");
        this.saveScreenshotItem.addActionListener(this);
        scMenu.add(this.saveScreenshotItem);

        this.screenshotClipboardItem = new JMenuItem("Screenshot to clipboard");
        this.screenshotClipboardItem.addActionListener(this);
        scMenu.add(this.screenshotClipboardItem);

        // info panel switch button
        this.infoPanelItem = new JMenuItem();
        this.infoPanelItem.setIcon(imgInfoPanelSwitch);
        this.infoPanelItem.setToolTipText("Show/hide plotter info panel");
        this.infoPanelItem.addActionListener(this);
        this.infoPanelItem.setMaximumSize(dMenuSize);
        this.infoPanelItem.setSize(dMenuSize);
        this.infoPanelItem.setMinimumSize(dMenuSize);

        // diagram configuration switch button
        this.diagramConfigItem = new JMenuItem();
        this.diagramConfigItem.setIcon(imgDiagramConfigSwitch);
        this.diagramConfigItem.setToolTipText("Show/hide diagram configuration");
        this.diagramConfigItem.addActionListener(this);
        this.diagramConfigItem.setMaximumSize(dMenuSize);
        this.diagramConfigItem.setSize(dMenuSize);
        this.diagramConfigItem.setMinimumSize(dMenuSize);

        // main bar
        this.add(zoomJMenu);
        // Items are added left to right in this order. The marker menu appears only when it was
        // built, and the vertical separator sets the two panel toggles apart from the action
        // items.
        this.add(moveZoomItem);
        if (this.markerMenu != null) {

            this.add(this.markerMenu);
        }

        this.add(this.saveItem);
        this.add(scMenu);
        this.add(new JSeparator(JSeparator.VERTICAL));
        this.add(this.infoPanelItem);
        this.add(this.diagramConfigItem);
    }

    /**
     * Handles all actions which are necessary to complete the menu events.
     * 
     * @param e
     *            Menu event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        if (e.getSource() == this.pasteZoomItem) {

            // Zoom paste and zoom copy act only on the active plotter, so in a host with several
            // plotters only the selected one is affected.
            BasePlotter tmpBasePlotter;
            (tmpBasePlotter = this.plotter.getActivePlotter()).pasteZoom(false);
            return;
        }

        if (e.getSource() == this.copyZoomItem) {

            this.plotter.getActivePlotter().copyZoomToClipboard();
            return;
        }

        if (e.getSource() == this.saveItem) {

            // Surface plots do not save signals here; the save button only lets the user choose
            // the file name stored on their data matrix.
            if (this.plotter.getActivePlotter() instanceof SurfacePlot) {

                ((SurfacePlot) this.plotter.getActivePlotter()).chooseDataFileName();
                return;
            }
            // Keeps the full path of the last file chosen. It is passed to the next chooser as its
            // starting location, so the dialog for the next signal opens where the previous one
            // was saved.
            String tmpAbsolutePath_new_i = "";
            String tmpAbsolutePath_new_parent = "";

            JFileChooser fc;
            (fc = new JFileChooser()).setDialogType(JFileChooser.SAVE_DIALOG);
            // boolOne means "overwrite all" and boolTwo means "auto rename all". Once either is
            // set, the inner dialog loop is skipped for every later signal. boolThree is 0 when
            // auto rename was chosen for the current file and 1 otherwise.
            boolean boolOne = false;
            boolean boolTwo = false;
            int boolThree = 1;
            int i = 0;

            while (i < this.plotter.getActivePlotter().getSignals().size()) {

                File tmpFile3 = null;
                while (!boolOne && !boolTwo) {

                    // Reset on each pass so that a single "Auto rename" answer does not carry
                    // over. It is not reset when the loop is skipped, so after "auto rename all"
                    // it stays 0 for every remaining signal.
                    boolThree = 1;
                    fc.setCurrentDirectory(new File(tmpAbsolutePath_new_i));
                    fc.setSelectedFile(new File(this.plotter.getActivePlotter().getSignals().get(i).toString()));

                    int returnVal = fc.showDialog(this, "Save plotter - graph " + (i + 1) + " of " + this.plotter.getActivePlotter().getSignals().size());

                    // 1 is the value of JFileChooser.CANCEL_OPTION. Cancelling at any signal ends
                    // the whole save, and the files already written stay on disk.
                    if (returnVal == 1) {

                        return;
                    }

                    // The test ignores case, so a name like "x.SIG" is kept as typed. Any other
                    // name gets ".sig" appended, so "s1.txt" becomes "s1.txt.sig".
                    if (fc.getSelectedFile().toString().toLowerCase().endsWith(".sig")) {

                        tmpFile3 = fc.getSelectedFile();

                    }
                    else {

                        tmpFile3 = new File(fc.getSelectedFile() + ".sig");
                    }

                    if (!tmpFile3.exists() || boolOne || boolTwo) {

                        break;
                    }

                    // Answers "Back" (1), or closing the dialog (-1), match none of the checks
                    // below, so the loop shows the chooser again for the same signal.
                    Object[] array = new Object[]{"Yes", "Back", "Auto rename", "Cancel"};

                    JCheckBox alwaysCheckBox = new JCheckBox("Apply to all files.");

                    String msg = "File already exists. Override file?";
                    Object[] params;
                    // The "Apply to all files." box is offered only while more signals follow.
                    // With 3 signals it appears for i = 0 and i = 1, but not for the last one at i
                    // = 2.
                    if (this.plotter.getActivePlotter().getSignals().size() > i + 1) {

                        params = new Object[]{msg, alwaysCheckBox};

                    }
                    else {

                        params = new Object[]{msg};
                    }

                    // n is the index of the chosen option: 0 yes, 1 back, 2 auto rename, 3 cancel
                    int n = JOptionPane.showOptionDialog(this, params, "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, array, null);

                    // The box only matters together with "Yes" or "Auto rename". Ticking it and
                    // then choosing "Back" or "Cancel" sets no flag.
                    if (alwaysCheckBox.isSelected() && n == 0) {

                        boolOne = alwaysCheckBox.isSelected();
                    }

                    if (alwaysCheckBox.isSelected() && n == 2) {

                        boolTwo = alwaysCheckBox.isSelected();
                    }

                    if (n == 0) {

                        break;
                    }

                    if (n == 3) {

                        return;
                    }

                    if (n == 2) {

                        boolThree = 0;
                        break;
                    }
                }

                String tmpAbsolutePath_new;
                String tmpFileName;
                // tmpFile3 stays null only when the dialog loop was skipped because an
                // apply-to-all flag was set. The path is then built from the last parent directory
                // instead of from a new chooser.
                if (tmpFile3 != null) {

                    // Both the parent folder and the full path are remembered here. The parent
                    // folder is used when building names for later signals and for auto-renamed
                    // files.
                    tmpAbsolutePath_new_parent = Paths.get(tmpAbsolutePath_new_i = tmpFile3.getAbsolutePath()).getParent().toString();

                    tmpAbsolutePath_new = tmpFile3.getAbsolutePath();
                    // The regex removes only the last extension, so "run.v2.sig" gives the base
                    // name "run.v2", and auto rename then tries "run.v2_1.sig".
                    tmpFileName = tmpFile3.getName().replaceFirst("[.][^.]+$", "");

                }
                else {

                    // The name is built from the last directory plus the signal name, with the
                    // platform separator. Example: directory "C:\data" and signal "s2" give
                    // "C:\data\s2.sig".
                    tmpAbsolutePath_new = tmpAbsolutePath_new_parent + File.separator
                            + this.plotter.getActivePlotter().getSignals().get(i).toString() + ".sig";
                    // Here the base name is the signal's toString, so an auto-renamed file
                    // becomes, for example, "s2_1.sig" in the remembered folder.
                    tmpFileName = this.plotter.getActivePlotter().getSignals().get(i).toString();
                }

                // The suffix counts up from 1 until a free name is found. If "s2.sig" and
                // "s2_1.sig" exist, the file is written as "s2_2.sig".
                if (boolThree == 0) {

                    int j = 1;

                    while (new File(tmpAbsolutePath_new).exists()) {

                        tmpAbsolutePath_new = tmpAbsolutePath_new_parent + File.separator + tmpFileName + "_" + j + ".sig";
                        ++j;
                    }
                }

                ((Signal) this.plotter.getActivePlotter().getSignals().get(i)).saveToFile(tmpAbsolutePath_new);
                // Without auto rename an existing file is overwritten, either by an explicit "Yes"
                // or because "overwrite all" was set earlier.
                ++i;
            }

            return;
        }

        if (e.getSource() == this.saveScreenshotItem || e.getSource() == this.screenshotClipboardItem) {

            // ro is true only for the save item. The clipboard item skips the chooser and passes a
            // null file to saveImage.
            boolean ro;
            String month2 = "";
            String day2 = "";
            String h = "";
            String m = "";
            String s = "";
            File tmpFile1 = null;

            if (!(e.getSource() == this.saveScreenshotItem)) {
                ro = false;
            }
            else {
                ro = true;
            }

            if (ro) {

                // Calendar fields 2, 5, 11, 12 and 13 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE
                // and SECOND. MONTH counts from 0, so 1 is added. Each field is read from a
                // separate getInstance call.
                month2 = "" + (Calendar.getInstance().get(2) + 1);
                day2 = "" + Calendar.getInstance().get(5);
                h = "" + Calendar.getInstance().get(11);
                m = "" + Calendar.getInstance().get(12);
                s = "" + Calendar.getInstance().get(13);

                // Each single digit gets a leading zero, so 5 March at 09:07:03 gives the
                // suggested name "screen_0305090703.png".
                if (month2.length() == 1) {

                    month2 = "0" + month2;
                }

                if (day2.length() == 1) {

                    day2 = "0" + day2;
                }

                if (h.length() == 1) {

                    h = "0" + h;
                }

                if (m.length() == 1) {

                    m = "0" + m;
                }

                if (s.length() == 1) {

                    s = "0" + s;
                }

                JFileChooser fc;
                (fc = new JFileChooser()).setCurrentDirectory(new File("."));
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setSelectedFile(new File("screen_" + month2 + day2 + h + m + s + ".png"));

                int returnVal;
                // Only an explicit cancel stops the screenshot. Any other return value goes on
                // with whatever file the chooser holds.
                if ((returnVal = fc.showSaveDialog(this)) == JFileChooser.CANCEL_OPTION) {

                    return;
                }

                tmpFile1 = fc.getSelectedFile();

            }

            // The image is taken of the active plotter only. The false flag is passed for both
            // menu items.
            this.plotter.getActivePlotter().saveImage(tmpFile1, false);
            return;
        }

        if (e.getSource() == this.markerMenu) {

            // This branch builds a popup with the same two marker actions as the marker menu and
            // shows it 20 pixels right of and below the menu's corner. Its "Create New Marker"
            // action registers the dialog on plotterWindow itself, not on each plotter.
            int inset = 20;

            JPopupMenu tmpJPopupMenu = new JPopupMenu();

            JMenuItem tmJMenuItem;
            (tmJMenuItem = new JMenuItem("Create New Marker")).addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent arg0) {
                    PointDialog tmpPointDialog = new PointDialog(PlotterMenuBar.this.plotterWindow);
                    PlotterMenuBar.this.plotterWindow.addMouseListener(tmpPointDialog);
                }
            });

            JMenuItem showMarkerWindow;
            (showMarkerWindow = new JMenuItem("Show Marker-Window")).addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent arg0) {
                    new MarkerListDialog(PlotterMenuBar.this.plotterWindow);
                }
            });

            tmpJPopupMenu.add(tmJMenuItem);
            tmpJPopupMenu.add(showMarkerWindow);

            tmpJPopupMenu.show(PlotterMenuBar.this.markerMenu, inset, inset);

        }
        else {

            // The two toggle items exclude each other. Showing the info panels hides the
            // configuration panels, and showing the configuration panels hides the info panels. A
            // click that hides something leaves the other group as it is.
            if (e.getSource() == this.infoPanelItem || e.getSource() == this.diagramConfigItem) {

                JMenuItem caller = (JMenuItem) e.getSource();

                // The toggle reads its state from the first refresher only, so all info panels end
                // up with the same visibility even if they differed before.
                if (caller == this.infoPanelItem) {

                    this.toggleInfoPanel();
                }

                // The new state is the opposite of the first configuration panel's state. An empty
                // panel list makes this click do nothing.
                if (caller == this.diagramConfigItem && this.plotter.getPanels().size() > 0) {

                    this.setPlotterPanelsVisible(!this.plotter.getPanels().get(0).isVisible());
                }

                // On an info-panel click, toggleInfoPanel has already run, so this test sees the
                // new state. The configuration panels are hidden only when the info panels were
                // just shown.
                if (caller != this.diagramConfigItem && this.plotter.getRefreshers().size() > 0
                        && this.plotter.getRefreshers().get(0).isVisible()) {

                    this.setPlotterPanelsVisible(false);
                }

                // On a configuration click, the panels were just toggled. If they are now visible,
                // the info panels are hidden and the method returns.
                if (caller != this.infoPanelItem && this.plotter.getPanels().size() > 0 && this.plotter.getPanels().get(0).isVisible()) {

                    this.setInfoPanelsVisible(false);
                    return;
                }

            }
            else {

                // The move item selects the right button and the zoom-in item the left button.
                // Each sets only the active plotter, so other plotters keep their own setting.
                if (e.getSource() == this.moveItem) {

                    this.plotter.getActivePlotter().setMouseButton(BasePlotter.MouseButton2.right);
                    return;
                }

                if (e.getSource() == this.zoomInItem) {

                    this.plotter.getActivePlotter().setMouseButton(BasePlotter.MouseButton2.left);
                    return;
                }
            }
        }
    }

    /**
     * Public so other code can toggle the info panels without a menu event. It does nothing when
     * the host has no refreshers.
     */
    public final void toggleInfoPanel() {

        if (this.plotter.getRefreshers().size() > 0) {

            this.setInfoPanelsVisible(!this.plotter.getRefreshers().get(0).isVisible());
        }
    }

    /**
     * Applies one visibility to every refresher of the host.
     */
    private void setInfoPanelsVisible(boolean state) {

        for (int j = 0; j < this.plotter.getRefreshers().size(); ++j) {

            this.plotter.getRefreshers().get(j).setVisible(state);
        }
    }

    /**
     * Besides setting visibility, this calls updateSizeFields on each plotter that is a
     * BasePlotter, because showing or hiding the configuration panels changes the size shown in
     * their fields.
     */
    private void setPlotterPanelsVisible(boolean state) {

        int j;

        for (j = 0; j < this.plotter.getPanels().size(); ++j) {

            this.plotter.getPanels().get(j).setVisible(state);
        }

        for (j = 0; j < this.plotter.getPlotters().size(); ++j) {

            if (this.plotter.getPlotters().get(j) instanceof BasePlotter) {

                this.plotter.getPlotters().get(j).updateSizeFields();
            }
        }
    }

    @Override
    public final void componentHidden(ComponentEvent arg0) {
    }

    @Override
    public final void componentMoved(ComponentEvent arg0) {
    }

    @Override
    public final void componentShown(ComponentEvent arg0) {
    }

    @Override
    public final void componentResized(ComponentEvent e) {

        // Called for the row panels made by insertPlotterPanel, because only those register this
        // bar as a ComponentListener.
        int pWidth;
        Dimension dArr;

        if (!(e.getSource() instanceof JPanel)) {
            return;
        }

        // Hidden children are skipped, so a hidden configuration panel keeps its size and does not
        // get a cache entry until it is visible during a resize.
        for (int i = 0; i < ((JPanel) e.getSource()).getComponents().length; i++) {
            if (!((JPanel) e.getSource()).getComponents()[i].isVisible()) {
                continue;
            }

            // Children that are not in the host's panel list are cast to GraphListPanel.
            // insertPlotterPanel adds only a GraphListPanel and a configuration panel, and these
            // two branches cover those two kinds.
            if (this.plotter.getPanels().contains(((JPanel) e.getSource()).getComponents()[i])) {

                if (!this.panelSizes.containsKey(((JPanel) e.getSource()).getComponents()[i])) {
                    this.panelSizes.put((JPanel) ((JPanel) e.getSource()).getComponents()[i],
                            ((JPanel) ((JPanel) e.getSource()).getComponents()[i]).getPreferredSize());
                }
                dArr = this.panelSizes.get(((JPanel) e.getSource()).getComponents()[i]);
            }
            else {

                if (!this.plotterSizes.containsKey(((JPanel) e.getSource()).getComponents()[i])) {
                    this.plotterSizes.put((GraphListPanel) ((JPanel) e.getSource()).getComponents()[i],
                            ((GraphListPanel) ((JPanel) e.getSource()).getComponents()[i]).getPreferredSize());
                }
                dArr = this.plotterSizes.get(((JPanel) e.getSource()).getComponents()[i]);
            }

            // Width is the cached width, but never more than the host's content pane width. A
            // cached width of 400 with a 350 pixel wide pane gives 350.
            if (dArr.getWidth() > this.plotter.getContentPane().getWidth()) {
                pWidth = this.plotter.getContentPane().getWidth();
            }
            else {
                pWidth = (int) dArr.getWidth();
            }

            int pHeight;
            // Configuration panels keep their cached height up to the row's height. Graph lists
            // always take the full row height. With a cached 400 by 150, a 500 pixel pane and a
            // 200 pixel row, the panel gets 400 by 150 and the graph list 400 by 200.
            if (dArr.getHeight() > ((JPanel) e.getSource()).getHeight()
                    || !this.plotter.getPanels().contains(((JPanel) e.getSource()).getComponents()[i])) {
                pHeight = ((JPanel) e.getSource()).getHeight();
            }
            else {
                pHeight = (int) dArr.getHeight();
            }

            ((JPanel) e.getSource()).getComponents()[i].setPreferredSize(new Dimension(pWidth, pHeight));

            // Every grandchild is given the same size as its parent, and each child is cast to
            // JPanel for this, so a child that is not a JPanel would throw a ClassCastException
            // here.
            for (int j = 0; j < ((JPanel) ((JPanel) e.getSource()).getComponents()[i]).getComponents().length; j++) {
                ((JPanel) ((JPanel) e.getSource()).getComponents()[i]).getComponents()[j].setPreferredSize(new Dimension(pWidth, pHeight));
            }
        }

        ((JPanel) e.getSource()).revalidate();
    }

    /**
     * Adds a row for the given plotter. The caller must place the returned panel, since no parent
     * is given.
     */
    public final JPanel addPlotter(BasePlotter plotter) {

        return this.insertPlotterPanel(null, plotter);
    }

    /**
     * Passes no plotter, so the new row always belongs to the last plotter in the host's list.
     */
    public final JPanel addPlotterPanelAfter(JPanel after) {

        return this.insertPlotterPanel(after, null);
    }

    /**
     * The refresher and the configuration panel are inserted at the plotter's own index, so
     * position j of the refresher, panel and plotter lists refer to the same plotter. The toggles
     * and the resize logic look things up under that assumption.
     */
    private JPanel insertPlotterPanel(JPanel afterPanel, BasePlotter afterPlotter) {

        int tmpI = -1;
        if (afterPlotter != null) {
            tmpI = this.plotter.getPlotters().indexOf(afterPlotter);
        }
        // A missing or unknown plotter falls back to the last plotter. An empty plotter list gives
        // index -1, and the get call below then throws.
        if (tmpI == -1) {
            tmpI = this.plotter.getPlotters().size() - 1;
        }

        // A refresher is a GraphListPanel tied to the plotter at index tmpI and to the host.
        this.plotter.getRefreshers().add(tmpI, new GraphListPanel((Plotter) this.plotter.getPlotters().get(tmpI), this.plotter));

        JPanel tmpPlotterPanel;
        (tmpPlotterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).addComponentListener(this);

        tmpPlotterPanel.add((Component) this.plotter.getRefreshers().get(tmpI));

        // Only BasePlotter entries get a configuration panel. It starts hidden, so a new row
        // matches the initial hidden state of the configuration toggle.
        if (this.plotter.getPlotters().get(tmpI) instanceof BasePlotter) {

            this.plotter.getPanels().add(tmpI, this.plotter.getPlotters().get(tmpI).createConfigPanel());
            this.plotter.getPanels().get(tmpI).setVisible(false);
            tmpPlotterPanel.add((Component) this.plotter.getPanels().get(tmpI));
        }

        // The string "After" is passed as the layout constraint, and its effect depends on the
        // layout manager of afterPanel.
        if (afterPanel != null) {
            afterPanel.add(tmpPlotterPanel, "After");
        }

        return tmpPlotterPanel;
    }

    /**
     * Requires the PlotterFrame constructor, since copyZoomFromTabMenu is null otherwise.
     * Each call adds one item per plotter.
     */
    public final void populatePlotterMenu() {

        // Each entry copies the coordinate system and mouse button of the plotter it stands for
        // onto the plotter that is active when it is clicked.
        for (int i = 0; i < this.plotter.getPlotters().size(); i++) {

            // The label counts from 1 and the action command holds the index from 0, so the third
            // plotter is shown as "Plotter 3" with command "2".
            JMenuItem tmpJMenuItem;
            (tmpJMenuItem = new JMenuItem("Plotter " + (i + 1))).setActionCommand("" + i);
            tmpJMenuItem.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent arg0) {

                    // The index is parsed back from the action command on each click, so the entry
                    // reads the plotter at that position in the list at click time, not the object
                    // that was there when the menu was built.
                    PlotterMenuBar.this.plotter.getActivePlotter().setCoordinateSystem(((Plotter) PlotterMenuBar.this.plotter.getPlotters().get(Integer.parseInt(arg0.getActionCommand()))).getCoordinateSystem());
                    PlotterMenuBar.this.plotter.getActivePlotter().setMouseButton(((Plotter) PlotterMenuBar.this.plotter.getPlotters().get(Integer.parseInt(arg0.getActionCommand()))).getMouseButton());
                }
            });

            // This bar's own actionPerformed gets these clicks too, but it finds no matching
            // source field and returns without acting.
            tmpJMenuItem.addActionListener(this);
            this.copyZoomFromTabMenu.add(tmpJMenuItem);
        }

    }

}
