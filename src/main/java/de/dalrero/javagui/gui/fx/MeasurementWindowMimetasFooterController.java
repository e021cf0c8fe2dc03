/*
 * Builds footer panels from a shared FXML layout and keeps their four status labels identical
 * across every footer that has loaded. Each controller loads the layout on the JavaFX thread and
 * copies the current text, inline style and style classes from the first registered footer. It
 * then registers itself in the static controllers list and attaches listeners to its own labels.
 * When a label's text, style or style-class list changes, its listener writes the new value into
 * the matching label of every registered footer. The static syncing flag is raised during each
 * such broadcast, and during syncFromMaster, so the writes it causes do not start further
 * broadcasts.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class MeasurementWindowMimetasFooterController {
   // set while labels are mirrored between footers, so the listeners do not recurse
   static boolean syncing = false;

   /**
    * Every footer whose layout loaded, in loading order; entry 0 is the template copied by new
    * footers and by syncFromMaster. A footer whose FXML fails to load is never added, because the
    * add comes after the load.
    */
   static List<MeasurementWindowMimetasFooterController> controllers = new ArrayList();
   @FXML
   private AnchorPane apLogoBottomSelectionPanel;
   @FXML
   Label lConnection;
   @FXML
   Label lConnectionStatus;
   @FXML
   Label lElectroboardConnection;
   @FXML
   Label lElectroboardConnectionStatus;
   /**
    * Top node of the loaded layout, for the caller to place in a scene; null until the load has
    * run, and it stays null if the load failed.
    */
   private AnchorPane root;

   /**
    * The FXML work runs on the JavaFX application thread: directly when the constructor is called
    * there, otherwise later through Platform.runLater. In that second case the constructor returns
    * before the labels, root and registration exist, and getRoot and the label getters return null
    * until the queued work runs.
    */
   public MeasurementWindowMimetasFooterController() {
      // Everything that needs the loaded labels is inside this Runnable, so it can either run at
      // once or be queued, depending on the thread check at the end of the constructor.
      Runnable loadFooter = () -> {
         try {
            FXMLLoader loader = new FXMLLoader(
                  MainClass.class.getResource("/de/dalrero/javagui/fxml/mimetas/MeasurementWindowMimetasFooter.fxml"));
            // Setting this instance as controller before load() lets the loader inject the @FXML
            // label and pane fields of this object while it builds the tree.
            loader.setController(this);
            // Throws IOException when the layout cannot be loaded; the catch at the end then skips
            // the registration and all listeners for this footer.
            AnchorPane loadedRoot = (AnchorPane) loader.load();
            this.root = loadedRoot;
            // Fixes the footer to left-to-right layout whatever orientation it would otherwise
            // inherit from a parent.
            this.root.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            // A new footer starts with the state the others already show: the text, inline style
            // and style classes of all four labels come from footer 0. With no footer registered
            // yet, the labels keep what the FXML defines.
            if (controllers.size() > 0) {
               syncing = true;
               this.lConnection
                     .setText(MeasurementWindowMimetasFooterController.getController(0).lConnection.getText());
               this.lConnection
                     .setStyle(MeasurementWindowMimetasFooterController.getController(0).lConnection.getStyle());
               this.lConnection.getStyleClass().setAll(
                     MeasurementWindowMimetasFooterController.getController(0).lConnection.getStyleClass());
               this.lConnectionStatus
                     .setText(MeasurementWindowMimetasFooterController.getController(0).lConnectionStatus.getText());
               this.lConnectionStatus
                     .setStyle(MeasurementWindowMimetasFooterController.getController(0).lConnectionStatus.getStyle());
               this.lConnectionStatus.getStyleClass().setAll(
                     MeasurementWindowMimetasFooterController.getController(0).lConnectionStatus.getStyleClass());
               this.lElectroboardConnection.setText(
                     MeasurementWindowMimetasFooterController.getController(0).lElectroboardConnection.getText());
               this.lElectroboardConnection.setStyle(
                     MeasurementWindowMimetasFooterController.getController(0).lElectroboardConnection.getStyle());
               this.lElectroboardConnection.getStyleClass().setAll(MeasurementWindowMimetasFooterController
                     .getController(0).lElectroboardConnection.getStyleClass());
               this.lElectroboardConnectionStatus.setText(
                     MeasurementWindowMimetasFooterController.getController(0).lElectroboardConnectionStatus.getText());
               this.lElectroboardConnectionStatus.setStyle(MeasurementWindowMimetasFooterController
                     .getController(0).lElectroboardConnectionStatus.getStyle());
               this.lElectroboardConnectionStatus.getStyleClass().setAll(MeasurementWindowMimetasFooterController
                     .getController(0).lElectroboardConnectionStatus.getStyleClass());
               syncing = false;
            }

            // Registering before the listeners are attached means each broadcast below also
            // reaches this footer. For text and style, that write carries the value the label
            // already has and happens while syncing is set, so it starts nothing further.
            controllers.add(this);
            // Text mirror for the connection label. Example with footers A, B, C: code sets B's
            // text to a new value. B's listener finds syncing false, raises it, and sets the text
            // of A, B and C. Their own listeners see syncing true and return, and then B's
            // listener lowers the flag. The other three text listeners below follow the same
            // pattern for their labels.
            this.lConnection.textProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String text = (String) newValue;
                  // A false flag means the change came from outside code rather than from a
                  // broadcast already in progress; only such changes are spread.
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lConnection.setText(text);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lConnectionStatus.textProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String text = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lConnectionStatus.setText(text);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lElectroboardConnection.textProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String text = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lElectroboardConnection.setText(text);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lElectroboardConnectionStatus.textProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String text = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lElectroboardConnectionStatus.setText(text);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            // Inline-style mirrors work like the text mirrors, passing the new style string to the
            // matching label of every footer, this one included.
            this.lConnection.styleProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String style = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lConnection.setStyle(style);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lConnectionStatus.styleProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String style = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lConnectionStatus.setStyle(style);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lElectroboardConnection.styleProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String style = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lElectroboardConnection.setStyle(style);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lElectroboardConnectionStatus.styleProperty().addListener(new ChangeListener() {
               public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                  String style = (String) newValue;
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        controller.lElectroboardConnectionStatus.setStyle(style);
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            // Style-class mirrors react to any list change, such as an add, remove or setAll. They
            // replace each other footer's list with a full copy of this label's list instead of
            // replaying the individual change.
            this.lConnection.getStyleClass().addListener(new ListChangeListener<String>() {
               public final void onChanged(ListChangeListener.Change<? extends String> change) {
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        // This footer is skipped because it is the source: clearing its own list
                        // first would leave nothing for addAll to copy, so the list would end
                        // empty.
                        if (controller == MeasurementWindowMimetasFooterController.this) {
                           continue;
                        }

                        try {
                           // Clear followed by addAll replaces the whole list, so classes that the
                           // target had and the source lacks are dropped. For example, target
                           // [label, error] with source [label, ok] ends as [label, ok].
                           controller.lConnection.getStyleClass().clear();
                           controller.lConnection.getStyleClass().addAll(
                                 MeasurementWindowMimetasFooterController.this.lConnection.getStyleClass());
                        } catch (UnsupportedOperationException e) {
                           // style class list cannot be modified; leave it as is
                        }
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lConnectionStatus.getStyleClass().addListener(new ListChangeListener<String>() {
               public final void onChanged(ListChangeListener.Change<? extends String> change) {
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        if (controller == MeasurementWindowMimetasFooterController.this) {
                           continue;
                        }

                        try {
                           controller.lConnectionStatus.getStyleClass().clear();
                           controller.lConnectionStatus.getStyleClass().addAll(
                                 MeasurementWindowMimetasFooterController.this.lConnectionStatus.getStyleClass());
                        } catch (UnsupportedOperationException e) {
                           // style class list cannot be modified; leave it as is
                        }
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            this.lElectroboardConnection.getStyleClass().addListener(new ListChangeListener<String>() {
               public final void onChanged(ListChangeListener.Change<? extends String> change) {
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        if (controller == MeasurementWindowMimetasFooterController.this) {
                           continue;
                        }

                        try {
                           controller.lElectroboardConnection.getStyleClass().clear();
                           controller.lElectroboardConnection.getStyleClass().addAll(
                                 MeasurementWindowMimetasFooterController.this.lElectroboardConnection.getStyleClass());
                        } catch (UnsupportedOperationException e) {
                           // style class list cannot be modified; leave it as is
                        }
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
            // Same full-copy mirror as above, applied to the electroboard connection status
            // label's style classes.
            this.lElectroboardConnectionStatus.getStyleClass().addListener(new ListChangeListener<String>() {
               public final void onChanged(ListChangeListener.Change<? extends String> change) {
                  if (!MeasurementWindowMimetasFooterController.syncing) {
                     MeasurementWindowMimetasFooterController.syncing = true;
                     Iterator iterator = MeasurementWindowMimetasFooterController.controllers.iterator();

                     while (iterator.hasNext()) {
                        MeasurementWindowMimetasFooterController controller = (MeasurementWindowMimetasFooterController) iterator
                              .next();
                        if (controller == MeasurementWindowMimetasFooterController.this) {
                           continue;
                        }

                        try {
                           controller.lElectroboardConnectionStatus.getStyleClass().clear();
                           controller.lElectroboardConnectionStatus.getStyleClass()
                                 .addAll(MeasurementWindowMimetasFooterController.this.lElectroboardConnectionStatus
                                       .getStyleClass());
                        } catch (UnsupportedOperationException e) {
                           // style class list cannot be modified; leave it as is
                        }
                     }

                     MeasurementWindowMimetasFooterController.syncing = false;
                  }

               }
            });
         } catch (IOException e) {
            // footer layout could not be loaded; the controller stays without a root
         }

      };
      // Scene-graph nodes are meant to be created and changed only on the JavaFX application
      // thread, so this check decides whether the work may run now or must be queued.
      if (!Platform.isFxApplicationThread()) {
         Platform.runLater(loadFooter);
      } else {
         loadFooter.run();
      }

   }

   /**
    * Returns the live label, not a copy, so setting its text or style from outside triggers the
    * mirroring to every footer. It is null before the deferred load has run.
    */
   public final Label getConnectionLabel() {
      return this.lConnection;
   }

   public final Label getConnectionStatusLabel() {
      return this.lConnectionStatus;
   }

   public final Label getElectroboardConnectionLabel() {
      return this.lElectroboardConnection;
   }

   public final Label getElectroboardConnectionStatusLabel() {
      return this.lElectroboardConnectionStatus;
   }

   /**
    * Null until the deferred load runs, and null permanently if loading the FXML failed.
    */
   public final AnchorPane getRoot() {
      return this.root;
   }

   /**
    * Position is registration order, so index 0 is the first footer that loaded. List.get throws
    * IndexOutOfBoundsException for an index outside 0 to getControllerCount() - 1.
    */
   public static MeasurementWindowMimetasFooterController getController(int index) {
      return controllers.get(index);
   }

   /**
    * Counts only footers whose layout has loaded; a footer still waiting in Platform.runLater is
    * not included yet.
    */
   public static int getControllerCount() {
      return controllers.size();
   }

   // copies the labels of the first footer to all other footers
   public static void syncFromMaster() {
      // Raised for the whole copy so that the listeners of the target footers do not broadcast
      // each of these writes back out.
      syncing = true;
      int index = 0;
      MeasurementWindowMimetasFooterController master = null;
      Iterator iterator = controllers.iterator();

      while (iterator.hasNext()) {
         MeasurementWindowMimetasFooterController footerController = (MeasurementWindowMimetasFooterController) iterator.next();
         ++index;
         // index is incremented before this test, so the first footer iterated gets 1 and becomes
         // master, and every later one gets 2, 3 and so on and is overwritten. With zero or one
         // footer registered, nothing is copied.
         if (index == 1) {
            master = footerController;
         } else {
            // master is assigned on the first pass, so it is non-null whenever this branch runs.
            footerController.lConnection.setText(master.lConnection.getText());
            footerController.lConnection.setStyle(master.lConnection.getStyle());
            // setAll replaces the target's style classes in one step, unlike the clear-then-addAll
            // used by the listeners.
            footerController.lConnection.getStyleClass().setAll(master.lConnection.getStyleClass());
            footerController.lConnectionStatus.setText(master.lConnectionStatus.getText());
            footerController.lConnectionStatus.setStyle(master.lConnectionStatus.getStyle());
            footerController.lConnectionStatus.getStyleClass().setAll(master.lConnectionStatus.getStyleClass());
            footerController.lElectroboardConnection.setText(master.lElectroboardConnection.getText());
            footerController.lElectroboardConnection.setStyle(master.lElectroboardConnection.getStyle());
            footerController.lElectroboardConnection.getStyleClass().setAll(master.lElectroboardConnection.getStyleClass());
            footerController.lElectroboardConnectionStatus.setText(master.lElectroboardConnectionStatus.getText());
            footerController.lElectroboardConnectionStatus.setStyle(master.lElectroboardConnectionStatus.getStyle());
            footerController.lElectroboardConnectionStatus.getStyleClass()
                  .setAll(master.lElectroboardConnectionStatus.getStyleClass());
         }
      }

      // Lowered only after every footer has been copied; changes made after this point are
      // broadcast again by the listeners.
      syncing = false;
   }
}
