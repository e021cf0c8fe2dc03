/*
 * Connects the main window to Swing drag-and-drop and paste. For export, the selected data-tree
 * objects become the Transferable: one object is passed on directly, and several are wrapped in a
 * DndContainer. For import, file lists dropped on the device view go to the controller as files
 * and folders. Typed data dropped on the desktop goes to the internal frame under the pointer, or
 * the controller opens it in a new view when no frame is there. The dropAction field is shared
 * state: setDropAction sets it before a drop, and importSpectrum and the matrix path read it.
 */
package de.dalrero.javagui.analysis;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.StatisticsFrame;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotterFrame;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class provided import and export functionalities for the main GUI frame. Implementation of TransferHandler(JavaSwing)
 */
public final class DataTransferHandler extends TransferHandler
{

    /**
     * Supplies the main window, whose device view, data tree and desktop are compared by identity
     * to decide what a transfer means. It also opens any data that does not land on an existing
     * frame.
     */
    private MainController controller;
    /**
     * Drop action override, read by importSpectrum and passed to showMatrix; -1 means no override.
     * Only a spectrum drop that opens a new view resets it to -1, so a value used for a matrix
     * drop is still set for the next drop.
     */
    private int dropAction;

    /**
     * Constructor. Creates a new DataTransferHandler
     * @param controller MainController  Main controller of the program
     */
    public DataTransferHandler(MainController controller)
    {
        super();
        this.controller = controller;
        this.dropAction = -1;
    }

    /**
     * Method to check if a transaction is possible. Verifies if the mouse is in a drop enabled area.
     *
     * @param TransferSupport support
     * @return true, if the transfer action is allowed at the current location
     */
    @Override
    public final boolean canImport(TransferSupport support)
    {
        // A missing support object refuses the transfer, so importData returns false before
        // touching it.
        if (support == null)
        {
            return false;
        }
        // File lists are accepted only over the device view or its data tree. Because this check
        // comes before the desktop check, files dropped on the desktop are refused.
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        {
            if (support.getComponent() == controller.getMainWindow().getDeviceView() || support.getComponent() == controller.getMainWindow().getDeviceView().getData())
            {
                return true;
            } else if (support.getComponent() == controller.getMainWindow().getDeviceView().getData())
            {
                return true;
            } else
            {
                return false;
            }
        } else if (support.getComponent() == controller.getMainWindow().getDesktop())
        {
            // Any non-file flavor is accepted on the desktop; importData decides later by flavor
            // what to do with it.
            return true;
        } else if (support.isDataFlavorSupported(Signal.dataFlavor))
        {
            // Away from the desktop, a signal is accepted only by a SignalStatsPanel.
            if (support.getComponent() instanceof SignalStatsPanel)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            // All other flavors on all other components are accepted; importData then reaches its
            // final return and imports nothing for them.
            return true;
        }
    }

    /**
     * This handler does nothing after an export, so objects dragged out of the data tree are not
     * removed from it, whatever the action.
     */
    @Override
    protected final void exportDone(@SuppressWarnings("unused") JComponent c, @SuppressWarnings("unused") Transferable data, @SuppressWarnings("unused") int action)
    {
    }

    /**
     * Overrides the user/platform default drop action for the next spectrum drop. -1 means the default is used.
     *
     * @param modi
     */
    public final void setDropAction(int modi)
    {
        // The value is a TransferHandler action constant, handed on to controller.showSpectrum or
        // showMatrix in place of the action derived from the user's gesture.
        this.dropAction = modi;
    }

    /**
     * Begin import of dropped or pasted data.
     *
     *
     * @param support TransferHandler.TransferSupport (JavaSwing)
     * @return true, if importing the data is possible
     */
    @Override
    public final boolean importData(TransferSupport support)
    {
        // Repeats canImport, so a transfer refused there imports nothing and reports false.
        if (!canImport(support))
        {
            return false;
        }
        Transferable t = support.getTransferable();
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        {
            List fileList = null;
            // File lists are handled only when the target is the device view or its data tree, the
            // same rule canImport applies.
            if (support.getComponent() == controller.getMainWindow().getDeviceView() || support.getComponent() == controller.getMainWindow().getDeviceView().getData())
            {
                try
                {
                    fileList = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                } catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Two passes: the first counts plain files against everything else, so both arrays
                // can be sized exactly, and the second fills them. A path whose isFile() is false,
                // such as a directory, counts as a folder. For example, [a.txt, dir1, b.csv] gives
                // files of length 2 and folders of length 1.
                int folderCount = 0;
                int fileCount = 0;
                for (int i = 0; i < fileList.size(); i++)
                {
                    if (((File) fileList.get(i)).isFile())
                    {
                        fileCount++;
                    } else
                    {
                        folderCount++;
                    }
                }
                File[] files = new File[fileCount];
                File[] folders = new File[folderCount];
                // Resetting the counters lets them serve as write indexes in the second pass.
                folderCount = 0;
                fileCount = 0;
                for (int i = 0; i < fileList.size(); i++)
                {
                    if (((File) fileList.get(i)).isFile())
                    {
                        files[fileCount++] = (File) fileList.get(i);
                    } else
                    {
                        folders[folderCount++] = (File) fileList.get(i);
                    }
                }
                if (files.length > 0)
                {
                    // All files go to the controller in one call; folders are passed one call
                    // each.
                    controller.addFiles(files);
                }
                if (folders.length > 0)
                {
                    for (int i = 0; i < folders.length; i++)
                    {
                        controller.addFolder(folders[i]);
                    }
                }

            }
        }
        // Desktop drops are routed by the first supported flavor, in this order: measurement,
        // spectrum, signal, matrix, container. A transferable that offers several flavors is
        // handled as the first one only.
        if (support.getComponent() == controller.getMainWindow().getDesktop())
        {
            // Container.getComponentAt returns the desktop child under the drop point, or the
            // desktop itself when no frame lies there.
            Component c = controller.getMainWindow().getDesktop().getComponentAt(support.getDropLocation().getDropPoint());
            if (support.isDataFlavorSupported(BioImpMeasurement.flavor))
            {
                try
                {
                    BioImpMeasurement m = (BioImpMeasurement) t.getTransferData(BioImpMeasurement.flavor);

                    if (c instanceof JInternalFrame)
                    {
                        // The PlotterWindow is taken from the frame's first InternalFrameListener.
                        // The drop point is converted from desktop coordinates into the content
                        // pane's, which picks the panel under the pointer. That panel's first
                        // child becomes the active plotter before the measurement is added.
                        PlotterWindow w = ((PlotterWindow) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                        w.setActivePlotter((BasePlotter) ((JPanel) w.getInternalFrame().getContentPane().getComponentAt(SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation().getDropPoint(), w.getInternalFrame().getContentPane()))).getComponents()[0]);
                        w.addMeasurement2(m);
                    } else
                    {
                        // Dropped on empty desktop space, so the controller opens the measurement
                        // in a new view.
                        controller.openMeasurement(m);
                    }
                } catch (Exception e)
                {
                    // Any exception here, including a failed cast, is only printed, and the drop
                    // still reports success.
                    e.printStackTrace();
                }
            } else if (support.isDataFlavorSupported(FrequencySpectrum.spectrumFlavor))
            {
                try
                {
                    FrequencySpectrum m = (FrequencySpectrum) t.getTransferData(FrequencySpectrum.spectrumFlavor);
                    importSpectrum(m, support);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if (support.isDataFlavorSupported(Signal.dataFlavor))
            {
                Signal s = null;
                try
                {
                    s = (Signal) t.getTransferData(Signal.dataFlavor);
                    // importCurve picks the target under the pointer; if reading the data fails,
                    // the error is printed and nothing is plotted.
                    importCurve(s, support);
                } catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else if (support.isDataFlavorSupported(Matrix.matrixFlavor))
            {
                Matrix m;
                try
                {
                    m = (Matrix) t.getTransferData(Matrix.matrixFlavor);
                    // This recomputes the same component as at the start of the desktop branch,
                    // since that branch already requires the desktop.
                    if (support.getComponent() == controller.getMainWindow().getDesktop())
                    {
                        c = controller.getMainWindow().getDesktop().getComponentAt(support.getDropLocation().getDropPoint());
                    }
                    if (c instanceof JInternalFrame)
                    {
                        PlotterWindow w = ((PlotterWindow) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                        // The matrix goes either to the frame's PlotterWindow or, with null, to a
                        // new view. The current dropAction is passed along without being reset.
                        controller.showMatrix(m, dropAction, w);
                    } else
                    {
                        controller.showMatrix(m, dropAction, null);
                    }
                } catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else if (support.isDataFlavorSupported(DndContainer.dataFlavor))
            {
                DndContainer container = null;
                try
                {
                    container = (DndContainer) t.getTransferData(DndContainer.dataFlavor);
                } catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // Each item is routed by its own type, with FrequencySpectrum checked before
                // Signal. Items of any other type, such as measurements or matrices, are skipped.
                for (int i = 0; i < container.getItemCount(); i++)
                {
                    Transferable trans = container.getItem(i);
                    if (trans instanceof FrequencySpectrum)
                    {
                        importSpectrum((FrequencySpectrum) trans, support);
                    } else if (trans instanceof Signal)
                    {
                        importCurve((Signal) trans, support);
                    }
                }
            }
            // Desktop drops report success even when reading or routing the data failed.
            return true;
        }
        return true;
    }

    /**
     * Sends a signal to the target under the pointer. A statistics frame adds it to its panel, a
     * PlotterFrame plots it, and any other internal frame passes it to its PlotterWindow.
     * Otherwise the controller shows it in a new view.
     */
    private void importCurve(Signal s1, TransferSupport support)
    {
        Component c = support.getComponent();

        if (support.getComponent() == controller.getMainWindow().getDesktop())
        {
            c = controller.getMainWindow().getDesktop().getComponentAt(support.getDropLocation().getDropPoint());
        }
        // Checked first, so a statistics frame never reaches the plotter branches.
        if (c instanceof StatisticsFrame)
        {
            SignalStatsPanel ssp = ((StatisticsFrame) c).getStatisticsPanel();
            ssp.addSignal(s1);
        } else
        {
            if (c instanceof JInternalFrame)
            {
                if (((JInternalFrame) c) instanceof PlotterFrame)
                {
                    // The plotter object is the frame's first InternalFrameListener, not the frame
                    // itself.
                    PlotterFrame w = ((PlotterFrame) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                    try
                    {
                        w.plotSignal(s1);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    PlotterWindow w = ((PlotterWindow) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                    try
                    {
                        w.addSignal2(s1);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else
            {
                // Nothing framed lies under the pointer, so the signal opens in a new view.
                controller.showSignal(s1);
            }
        }
    }

    /**
     * Sends a spectrum to the frame under the pointer, choosing the plotter the mouse is over, or
     * opens it in a new view using the drop action logic below.
     */
    private void importSpectrum(FrequencySpectrum m, TransferSupport support)
    {
        Component c = support.getComponent();

        if (support.getComponent() == controller.getMainWindow().getDesktop())
        {
            c = controller.getMainWindow().getDesktop().getComponentAt(support.getDropLocation().getDropPoint());
        }
        if (c instanceof JInternalFrame)
        {
            // Frames titled "--PlotterGrid--" take their own path. It builds an absolute-impedance
            // trace for this single spectrum and looks up the content-pane component under the
            // drop point. AxisScale.valueOf needs an AxisScale constant named like
            // CoordinateSystem.linear; otherwise it throws IllegalArgumentException.
            if (((JInternalFrame) c).getTitle() != null && ((JInternalFrame) c).getTitle().equals("--PlotterGrid--"))
            {
                new SpectrumTrace(SpectrumTrace.TraceType.IMPEDANCE_ABS, SpectrumTrace.ComparisonMode.SINGLE, new Trace[] {new Trace(new DefaultMutableTreeNode(m), Trace.TraceType.EXISTING, new FrequencySpectrum[] {m}, 1)}, SpectrumTrace.AxisScale.valueOf(BasePlotter.CoordinateSystem.linear.toString()));
                // Subtracting the frame's location makes the drop point relative to the frame. For
                // example, a drop at (300,200) on a frame at (100,50) gives (200,150).
                Point p = new Point(support.getDropLocation().getDropPoint().x - ((JInternalFrame) c).getLocation().x, support.getDropLocation().getDropPoint().y - ((JInternalFrame) c).getLocation().y);
                ((JInternalFrame) c).getContentPane().getComponentAt(p);
            } else
            {
                if (((JInternalFrame) c) instanceof PlotterFrame)
                {
                    PlotterFrame w = ((PlotterFrame) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                    // Selects the first plotter that currently holds the mouse, since
                    // getMousePosition returns null when the pointer is outside the component. If
                    // none holds it, the previous selection is kept.
                    for (int i = 0; i < w.getPlotters().size(); i++)
                    {
                        if (((JPanel) w.getPlotters().get(i)).getMousePosition() != null)
                        {
                            w.setSelectedPlotter(w.getPlotters().get(i));
                            break;
                        }
                    }
                    w.plotSpectrum(m);
                    w.repaint();

                } else
                {
                    PlotterWindow w = ((PlotterWindow) ((JInternalFrame) c).getListeners(InternalFrameListener.class)[0]);
                    for (int i = 0; i < w.getPlotters().size(); i++)
                    {
                        if (((JPanel) w.getPlotters().get(i)).getMousePosition() != null)
                        {
                            w.setActivePlotter(w.getPlotters().get(i));
                            break;
                        }
                    }
                    // A PlotterWindow receives only the magnitude: the spectrum becomes a Signal
                    // of frequencies against absolute values, labelled with its toString.
                    w.addSignal2(new Signal(m.getFrequencies(), m.getAbsoluteValues(), m.toString()));
                    w.refresh();
                }
            }
        } else
        {
            // An explicit override wins. Otherwise the user's MOVE is passed as COPY, COPY as
            // MOVE, and anything else, such as LINK, as NONE.
            if (dropAction != -1)
            {
                controller.showSpectrum(m, dropAction);
            } else if (support.getUserDropAction() == TransferHandler.MOVE)
            {
                controller.showSpectrum(m, TransferHandler.COPY);
            } else if (support.getUserDropAction() == TransferHandler.COPY)
            {
                controller.showSpectrum(m, TransferHandler.MOVE);
            } else
            {
                controller.showSpectrum(m, TransferHandler.NONE);
            }
            // Clearing the override makes it apply to one spectrum drop only.
            this.dropAction = -1;
        }
    }

    @Override
    public final int getSourceActions(@SuppressWarnings("unused") JComponent c)
    {
        // Offers every action to the drag source; NONE is zero, so it does not change the mask.
        return TransferHandler.MOVE | TransferHandler.COPY | TransferHandler.NONE | LINK;
    }

    @Override
    @SuppressWarnings("unused")
	public final Transferable createTransferable(JComponent c)
    {
        // Only the data tree exports; for every other component this returns null, and no transfer
        // starts.
        if (c == controller.getMainWindow().getDeviceView().getData())
        {
            DataTree tree = (DataTree) c;
            Transferable transferable = null;
            // A single selection is exported directly if it is a measurement, spectrum, signal or
            // matrix; any other object yields null.
            if (tree.getSelectionCount() == 1)
            {
                if (tree.selectedObject() instanceof BioImpMeasurement)
                {
                    transferable = (BioImpMeasurement) tree.selectedObject();
                } else if (tree.selectedObject() instanceof FrequencySpectrum)
                {
                    transferable = (FrequencySpectrum) tree.selectedObject();
                } else if (tree.selectedObject() instanceof Signal)
                {
                    transferable = (Signal) tree.selectedObject();
                } else if (tree.selectedObject() instanceof Matrix)
                {
                    transferable = (Matrix) tree.selectedObject();
                }
            } else if (tree.getSelectionCount() > 1)
            {
                // Several selections are wrapped in a DndContainer, skipping objects that are not
                // Transferable. The container is returned even if none qualified.
                DndContainer container = new DndContainer();
                Object[] objectsToTransfer = tree.selectedObjects();

                for (int i = 0; i < objectsToTransfer.length; i++)
                {
                    if (objectsToTransfer[i] instanceof Transferable)
                    {
                        container.add((Transferable) objectsToTransfer[i]);
                    }
                }
                return (Transferable) container;
            }
            return transferable;
        }
        return null;
    }
}
