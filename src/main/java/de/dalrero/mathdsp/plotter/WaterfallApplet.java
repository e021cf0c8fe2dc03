/*
 * Runs a waterfall-plot viewer, either as an applet or as a standalone window, that gets its data
 * and lists from a web server through URLs built on baseUrl. init or main sets baseUrl and then
 * calls buildLayout, which fetches the dataset list and wires the panels, buttons and listeners.
 * Loading a dataset asks the server for its id and calibration, hands them to the WaterfallPanel
 * and enables the buttons that need a dataset. The system, project and fetchAll fields are shared
 * filters that listDatasets reads on every call, and ProjectChooser and init set them first. Most
 * buttons and labels are static fields, so all instances share them.
 */
package de.dalrero.mathdsp.plotter;

import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class WaterfallApplet extends JApplet {

    /**
     * Static, so set by the latest buildLayout call; valueLabel is blanked on each dataset load.
     */
    private static JLabel loadLabel, valueLabel;
    /**
     * Only main assigns this, so in applet mode it stays null and dialogs that use it as parent
     * get Swing's default parent.
     */
    static JFrame frame; //Main window
    AppletContext appletContext;
    /**
     * Prefix of every server request; init takes it from the code base and main takes it from its
     * first argument.
     */
    public static String baseUrl;

    private static JButton dataInfoButton, prevButton, nextButton;
    public static JButton specterButton, saveHitButton,
	markUpButton, markDownButton;
    private static JToggleButton runButton;
    public static JToggleButton fastButton;
    private JComboBox datasetBox;
    JTextField maxField;
    private String unit;
    /**
     * Dataset-list filters; an empty string means listDatasets sends no parameter for that filter.
     */
    String system="", project="";
    JCheckBox logCheckBox;
    WaterfallPanel spectrumPanel;
    ColorScale scalePanel;
    /**
     * When true, listDatasets adds fetchall=fetchall to the query.
     */
    boolean fetchAll = false;

    @Override
    public void init() {
	System.out.println("WaterfallApplet svn $Revision: 587 $ loaded");
	baseUrl = getCodeBase().toString();
	unit = getParameter("unit");
	// A missing unit parameter falls back to keV.
	unit = unit==null?"keV":unit;
	buildLayout(); // constructs the user interface.
	String str;
	// A dataset parameter lists every dataset with both filters cleared, then tries to select the
	// named one.
	if ((str=getParameter("dataset"))!=null) {
	    project = "";
	    system = "";
	    fetchAll = true;
	    setDatasetItems(listDatasets()); // show all
	    fetchAll = false;
	    datasetBox.setSelectedItem(str);
	    // If the name is not in the list, a non-editable JComboBox keeps its old selection, so
	    // this check keeps a different dataset from loading.
	    if (((String) datasetBox.getSelectedItem()).equals(str)) {
		// force event
		loadSelectedDataset();
	    }
	}
	// An id parameter marks that line in the plot; a non-numeric value is only logged and no mark
	// is set.
	if ((str=getParameter("id"))!=null && !(str.equals(""))) {
	    try {
		int id = Integer.valueOf(str.trim());
		spectrumPanel.setMark(id);
		spectrumPanel.redraw();
	    } catch (NumberFormatException err) {
		err.printStackTrace();
	    }
	}
    }

    /**
     * Builds the listsets query from the current filters and stores each response line as one
     * entry. Unfilled slots stay null, and setDatasetItems treats the first null as the end. On a
     * network error the lines read so far are returned.
     */
    public final String[] listDatasets() {
        String [] datasets = new String[500];
        try {
            URL url;
            URLConnection conn;
            BufferedReader in;
            String ajaxstring = "/ajaxserver.php?a=listsets", decodedString;
	    if (fetchAll) {
		ajaxstring += "&fetchall=fetchall";
	    }
	    if (!system.equals("")) {
		// Encoded so that spaces or '&' in a name cannot break the query string.
		ajaxstring += "&system="+URLEncoder.encode(system);
	    }
	    if (! project.equals("")) {
		ajaxstring += "&project="+URLEncoder.encode(project);
	    }
            url = new URL(baseUrl+ajaxstring);
            conn = url.openConnection();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            int i=0;
            while ((decodedString = in.readLine()) != null) {
                datasets[i++] = decodedString;
            }
            in.close();
        } catch (MalformedURLException err) {
            err.printStackTrace();
        } catch (IOException err) {
            err.printStackTrace();
        }
	return datasets;
    }

    /**
     * Replaces the box contents with the entries before the first null.
     */
    final void setDatasetItems(String [] list) {
        datasetBox.removeAllItems();
        for (int i=0; i<list.length;i++) {
            if (list[i]!=null) {
                datasetBox.addItem(list[i]);
            } else {
                // Setting i to the length ends the loop at the first null.
                i = list.length; // skip the rest
            }
        }
    }

    private void buildLayout() {
	/* Spectrum plot */
        spectrumPanel = new WaterfallPanel(0, 512);
	// Only the exact value "ch" turns keV off; any other value, and a null unit, leaves it on.
	WaterfallPanel.setKeV(!"ch".equals(unit));

	/* ColorScale  */
	scalePanel = new ColorScale(200.f);
	add(scalePanel,"East");

	/* Main panel */
	Font font = new Font("Dialog", Font.PLAIN, 11);
	setFont(font);

	/* Dataset *
	 * This JComboBox is the place to store a list of dataset descriptions */
	datasetBox = new JComboBox();
        // The dataset list is fetched over the network while the layout is built, so baseUrl must
        // already be set. main calls buildLayout without init and sets baseUrl from its argument.
        setDatasetItems(listDatasets());

	datasetBox.setFont(font);

	/* Buttons with listeners*/
	JButton BtLoad = new JButton("Load data");
	LoadDataListener dataLoader = new LoadDataListener();
	BtLoad.addActionListener(dataLoader);

	loadLabel = new JLabel("");

	// One constraints object is reused for every cell. Each add sets gridx, gridy and gridwidth,
	// but weightx keeps its last value (0.5) for all later cells, including the south panel.
	GridBagConstraints gbcd = new GridBagConstraints();
	gbcd.fill = GridBagConstraints.HORIZONTAL;
	gbcd.insets = new Insets(2,2,0,2);
	loadLabel.setPreferredSize(new Dimension(200,20));
	JPanel Pnorth = new JPanel(new GridBagLayout());

	// The field starts with the scale's current maximum, so the first Set press with it unchanged
	// only acts if the Log box differs.
	maxField = new JTextField("" + ColorScale.maxValue, 4);
	specterButton = new JButton("Specter");
	specterButton.setEnabled(false);
	specterButton.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
		    try {
			appletContext = getAppletContext();
			String url = baseUrl+"/specter.php?id="+Integer.toString(spectrumPanel.getMarkLine())
			+ (spectrumPanel.markDistance>0?"&inttime="+Integer.toString(spectrumPanel.markDistance):"");
			// The page opens in the browser target named "specter", so repeat presses reuse that
			// window.
			appletContext.showDocument(new URL(url),"specter");
		    } catch (IOException err) {
			err.printStackTrace();
		    }
		}
	    });

	dataInfoButton = new JButton("Data info");
	DataInfoListener fileInfoViewer = new DataInfoListener();
	dataInfoButton.addActionListener(fileInfoViewer);
	dataInfoButton.setEnabled(false);

	JButton BtSetMax = new JButton("Set");
	MaxValueListener setLegend = new MaxValueListener();
	BtSetMax.addActionListener(setLegend);

	saveHitButton = new JButton("Save hit");
	saveHitButton.setEnabled(false);
	saveHitButton.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
		    try {
			// The server records the marked raw line against the loaded file id.
			URL url = new URL(baseUrl+"/ajaxserver.php?a=savehit&rawdataid="
					  +Integer.toString(spectrumPanel.getMarkLine())
					  +"&fileid="+Integer.toString(spectrumPanel.getDataset()));
			// Opening the input stream is what sends the request; the reply is closed without
			// being read.
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			in.close();
		    } catch (MalformedURLException err) {
			err.printStackTrace();
		    } catch (IOException err) {
			err.printStackTrace();
		    }
		};
	    });

	logCheckBox = new JCheckBox("Log");
	MarkStepListener markAdjuster = new MarkStepListener();
	// The label doubles as the action command, and MarkStepListener tells the buttons apart by
	// this exact text, so changing it changes the direction.
	markUpButton = new JButton("<html>&uarr;</html>");
	markUpButton.setEnabled(false);
	markUpButton.addActionListener(markAdjuster);
	markDownButton = new JButton("<html>&darr;</html>");
	markDownButton.setEnabled(false);
	markDownButton.addActionListener(markAdjuster);

	// Row 0 of the north panel: save, specter, the two mark arrows, the max label and Set.
	gbcd.gridx = 0;gbcd.gridy = 0;gbcd.gridwidth = 2;gbcd.weightx = 0.5;
	Pnorth.add(saveHitButton, gbcd);

	gbcd.gridx = 2;gbcd.gridy = 0;gbcd.gridwidth = 2;gbcd.weightx = 0.5;
	Pnorth.add(specterButton, gbcd);

	gbcd.gridx = 4;gbcd.gridy = 0;gbcd.gridwidth = 1;gbcd.weightx = 0.5;
	Pnorth.add(markUpButton, gbcd);
	gbcd.gridx = 5;gbcd.gridy = 0;gbcd.gridwidth = 1;gbcd.weightx = 0.5;
	Pnorth.add(markDownButton, gbcd);

	gbcd.gridx = 6;gbcd.gridy = 0;gbcd.gridwidth = 2;gbcd.weightx = 0.5;
	Pnorth.add(new JLabel(" Max value :"), gbcd);
	gbcd.gridx = 10;gbcd.gridy = 0;gbcd.gridwidth = 1;gbcd.weightx = 0.5;
	Pnorth.add(BtSetMax, gbcd);

	// Row 1: load status, value readout, max field and Log box.
	gbcd.gridx = 0;gbcd.gridy = 1;gbcd.gridwidth = 4;
	Pnorth.add(loadLabel, gbcd);

	gbcd.gridx = 4;gbcd.gridy = 1;gbcd.gridwidth = 3;
	Pnorth.add(valueLabel = new JLabel(" "), gbcd);

	gbcd.gridx = 7;gbcd.gridy = 1;gbcd.gridwidth = 3;
	Pnorth.add(maxField, gbcd);

	gbcd.gridx = 10;gbcd.gridy = 1;
	Pnorth.add(logCheckBox, gbcd);
  

	add("North",Pnorth);

	runButton = new JToggleButton("Run");
	runButton.setEnabled(false);
	runButton.setPreferredSize(new Dimension(70,25));
	runButton.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
		    // The toggle's selected state and the panel's paused state flip separately, one per
		    // press.
		    WaterfallPanel.togglePaused();
		}
	    });
	fastButton = new JToggleButton("Fast");
	fastButton.setPreferredSize(new Dimension(70,25));
	fastButton.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
		    // Selected sets an 80 ms repaint delay; deselected sets 800 ms.
		    WaterfallPanel.repaintTimer.setDelay(fastButton.isSelected()?80:800);
		}
	    });

	add("Center",spectrumPanel);
	PageListener dataPager = new PageListener();
	nextButton = new JButton("Next");
	nextButton.setEnabled(false);
	nextButton.addActionListener(dataPager);
	prevButton = new JButton("Prev");
	prevButton.setEnabled(false);
	prevButton.addActionListener(dataPager);
	JPanel Psouth = new JPanel(new GridBagLayout());
	
    // Made once, so its dialog is built on the first press and reused after that.
    final ProjectChooser chooser = new ProjectChooser();
    JButton BtReload = new JButton("Reload datasets");

	BtReload.addActionListener(chooser);
	gbcd.gridx = 0;gbcd.gridy = 0;gbcd.gridwidth = 1;
	Psouth.add(datasetBox, gbcd);
	gbcd.gridx = 1;gbcd.gridy = 0;gbcd.gridwidth = 1;
	Psouth.add(BtLoad, gbcd);
	gbcd.gridx = 2;gbcd.gridy = 0;gbcd.gridwidth = 1;
	Psouth.add(runButton, gbcd);
	gbcd.gridx = 3;gbcd.gridy = 0;gbcd.gridwidth = 1;
	Psouth.add(fastButton, gbcd);

	gbcd.gridx = 0;gbcd.gridy = 1;gbcd.gridwidth = 1;
	Psouth.add(BtReload, gbcd);

	gbcd.gridx = 1;gbcd.gridy = 1;gbcd.gridwidth = 1;
	Psouth.add(dataInfoButton, gbcd);
	gbcd.gridx = 2;gbcd.gridy = 1;gbcd.gridwidth = 1;
	Psouth.add(prevButton, gbcd);
	gbcd.gridx = 3;gbcd.gridy = 1;gbcd.gridwidth = 1;
	Psouth.add(nextButton, gbcd);
	
	Psouth.setPreferredSize(new Dimension(300,70));
	Pnorth.setPreferredSize(new Dimension(300,60));
	Psouth.doLayout();

	add("South",Psouth);
	invalidate();
    }

    private void loadSelectedDataset() {
	try {
	    URL url = new URL(baseUrl+"/ajaxserver.php?a=getstart&dataset="
			      +this.datasetBox.getSelectedItem()+"&offset="
			      +Integer.toString(spectrumPanel.getPlotHeight()));
	    URLConnection conn = url.openConnection();
	    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    // Trimmed so that trailing spaces or a carriage return do not break the integer parse.
	    spectrumPanel.setDataset(Integer.valueOf(in.readLine().trim()));
	    in.readLine(); // the second line is not used
	    String calibdata = in.readLine();	    
	    // A blank third line means the calibration is on the fourth line.
	    calibdata = calibdata.isEmpty()?in.readLine():calibdata;
	    spectrumPanel.setCalibration(calibdata);
	    spectrumPanel.redraw();
	    spectrumPanel.clearMark();
	    in.close();
	    valueLabel.setText("");
	    // An id of 0 or less disables run, paging and data info again, so a failed lookup cannot
	    // leave them on for the old dataset.
	    runButton.setEnabled(spectrumPanel.getDataset()>0);
	    prevButton.setEnabled(spectrumPanel.getDataset()>0);
	    nextButton.setEnabled(spectrumPanel.getDataset()>0);
	    dataInfoButton.setEnabled(spectrumPanel.getDataset()>0);
	} catch (MalformedURLException err) {
	    err.printStackTrace();
	} catch (IOException err) {
	    err.printStackTrace();
	}
    }
    final class LoadDataListener implements ActionListener {
	private WaterfallApplet applet;
	private LoadDataListener() {
	    applet = WaterfallApplet.this;
	}
	public final void actionPerformed(ActionEvent e){
	    applet.loadSelectedDataset();
	} // actionPerformed
    }

    /**
     * Moves the mark one row: findRow turns the marked line into a row index. Down adds 1 until
     * the row equals getPlotHeight, and up subtracts 1 down to 0, so row 0 stays at 0 on up.
     */
    final class MarkStepListener implements ActionListener {
	private WaterfallApplet applet;
	private MarkStepListener() {
	    applet = WaterfallApplet.this;
	}
	public final void actionPerformed(ActionEvent e){
	    String cmd = e.getActionCommand();
	    int mark = applet.spectrumPanel.findRow(spectrumPanel.getMarkLine());
	    if (cmd == "<html>&darr;</html>") {
		mark = mark<applet.spectrumPanel.getPlotHeight()?mark+1:mark;
	    } else {
		mark = mark>0?mark-1:mark;
	    }
	    applet.spectrumPanel.setMark(mark);
	} // actionPerformed
    }

    /**
     * Prev and Next share this listener, and each press ends in a redraw of the panel.
     */
    final class PageListener implements ActionListener {
	private WaterfallApplet applet;
	private PageListener() {
	    applet = WaterfallApplet.this;
	}
	public final void actionPerformed(ActionEvent e){
	    e.getActionCommand();
	    WaterfallPanel.getBaseIndex();
	    applet.spectrumPanel.redraw();
	} // actionPerformed
    }

    /**
     * Shows the first line of the file-info reply in a yes/no dialog; Yes opens the dataset's
     * data.php page in the "datawindow" target.
     */
    final class DataInfoListener implements ActionListener {
	private WaterfallApplet applet;
	private DataInfoListener() {
	    applet = WaterfallApplet.this;
	}
	public final void actionPerformed(ActionEvent e){
	    // Display datafile information
	    URL url;
	    URLConnection conn;
	    BufferedReader in;
	    // Stays empty if the request fails, so the dialog still opens, only without text.
	    String datafileinfo = "";
	    try {
		url = new URL(baseUrl+"/ajaxserver.php?a=fileinfo&fileid="
			      +Integer.toString(spectrumPanel.getDataset()));
		conn = url.openConnection();
		in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		datafileinfo = in.readLine();
		in.close();
	    } catch (MalformedURLException err) {
		err.printStackTrace();
	    } catch (IOException err) {
		err.printStackTrace();
	    }
	    int response = JOptionPane.showConfirmDialog(frame,datafileinfo,"Current dataset", JOptionPane.YES_NO_OPTION);
	    if (response == JOptionPane.YES_OPTION) {
		try {
		    appletContext = getAppletContext();
		    appletContext.showDocument(new URL(baseUrl + "data.php?table=datafile&id="
						       + Integer.toString(spectrumPanel.getDataset())), "datawindow");
		} catch (IOException err) {
		    err.printStackTrace();
		}
	    }
	} // actionPerformed
    }

    /**
     * Builds the filter dialog on the first press and only shows it on later presses. The system
     * and project lists are fetched once and earlier choices stay selected.
     */
    final class ProjectChooser implements ActionListener {
	JFrame dialog;
	private ProjectChooser() {}
	public final void actionPerformed(ActionEvent e) {
	    if (dialog == null) {
		final ProjectChooser chooser = this;
		dialog = new JFrame();
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbcd = new GridBagConstraints();
		gbcd.fill = GridBagConstraints.HORIZONTAL;
		gbcd.insets = new Insets(2,2,0,2);

		gbcd.gridx = 0; gbcd.gridy = 0; gbcd.gridwidth = 1;
		// The blank first entry is selected by default and means "no filter", because listDatasets
		// skips empty values.
		String [] selectAllItem = {""};
		JComboBox projectBox = new JComboBox(selectAllItem);
		panel.add(new JLabel("Projects :"), gbcd);
		gbcd.gridx = 1; gbcd.gridy = 0; gbcd.gridwidth = 2;
		panel.add(projectBox, gbcd);
		JComboBox systemBox = new JComboBox(selectAllItem);
		gbcd.gridx = 0; gbcd.gridy = 1; gbcd.gridwidth = 1;
		panel.add(new JLabel("Systems :"), gbcd);
		gbcd.gridx = 1; gbcd.gridy = 1; gbcd.gridwidth = 2;
		panel.add(systemBox, gbcd);
		
		gbcd.gridx = 0; gbcd.gridy = 2; gbcd.gridwidth = 1;
		final JCheckBox pruneCheckBox = new JCheckBox("Show all");
		panel.add(pruneCheckBox, gbcd);

		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
			    system = ""+systemBox.getSelectedItem();
			    project = ""+projectBox.getSelectedItem();
			    // Unlike init, the Show all choice stays in fetchAll and also applies to later
			    // listings.
			    fetchAll = pruneCheckBox.isSelected();
			    setDatasetItems(listDatasets());
			    chooser.dialog.setVisible(false);
			};
		    });
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
			    chooser.dialog.setVisible(false);
			};
		    });
		gbcd.gridx = 1; gbcd.gridy = 2; gbcd.gridwidth = 1;
		panel.add(okButton, gbcd);
		gbcd.gridx = 2; gbcd.gridy = 2; gbcd.gridwidth = 1;
		panel.add(cancelButton, gbcd);
		panel.doLayout();
		dialog.add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		URL url;
		URLConnection conn;
		BufferedReader in;
		try {
		    // The reply is a list of lines: a ":===:" marker is followed by a type line ("system"
		    // or "project") and then values of that type up to the next marker. For example
		    // ":===:", "system", "A", "B", ":===:", "project", "P" puts A and B under systems and
		    // P under projects. Lines before the first marker have an empty type and are dropped.
		    url = new URL(baseUrl + "ajaxserver.php?a=listsystems&listtype=text");
		    conn = url.openConnection();
		    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    String type="", val;
		    while ((val = in.readLine()) != null) {
			if (val.equals(":===:")) {
			    type = in.readLine();
			    val = in.readLine();
			}
			if (type.equals("system")) {
			    systemBox.addItem(val);
			}
			if (type.equals("project")) {
			    projectBox.addItem(val);
			}
		    }
		    in.close();
		} catch (MalformedURLException err) {
		    err.printStackTrace();
		} catch (IOException err) {
		    err.printStackTrace();
		}
	    }
	    dialog.setVisible(true);
	}
    }
    final class MaxValueListener implements ActionListener { // Applies the max field and the log checkbox
	private WaterfallApplet applet;
	private MaxValueListener() {
	    applet = WaterfallApplet.this;
	}
	/**
	 * Reads the max field and Log box, then redraws the scale, and the plot if a dataset is
	 * loaded, but only when either value changed.
	 */
	public final void actionPerformed(ActionEvent e1){
	    // Kept to check later whether the new value differs.
	    float oldmax = ColorScale.maxValue;
	    try {
		ColorScale.maxValue = Float.valueOf(maxField.getText().trim());
		// A negative value resets to 200, so "-5" gives 200 in both the scale and the field; 0 is
		// accepted.
		if (ColorScale.maxValue < 0) {
		    ColorScale.maxValue = 200.f;
		    maxField.setText(Float.toString(ColorScale.maxValue));
		}
	    } catch (NumberFormatException err) {
		// Text that does not parse, such as "abc", is replaced by the maximum that is still in
		// force.
		maxField.setText(Float.toString(ColorScale.maxValue));
	    }
	    if (ColorScale.maxValue != oldmax || ColorScale.isLogScale()!=logCheckBox.isSelected() ) {
		ColorScale.setLogScale(logCheckBox.isSelected());
		scalePanel.repaint();
		// With no dataset (id 0 or less) only the colour scale is repainted.
		if (spectrumPanel.getDataset()>0) {
		    WaterfallPanel.getBaseIndex();
		    spectrumPanel.redraw();
		}
	    }
	}
    }

    /**
     * Runs the viewer in its own window; closing the window ends the JVM.
     */
    public static void main(String s[]) {
	frame = new JFrame("Waterfall plot");
	frame.addWindowListener(new WindowAdapter() {
		public final void windowClosing(WindowEvent e) {
		    System.exit(0);
		}
	    });

	// init does not run on this path, so unit stays null and buildLayout uses keV mode.
	WaterfallApplet wfa = new WaterfallApplet();
	// The data server's base URL comes from the first argument, as init takes it from the code base.
	baseUrl = s.length > 0 ? s[0] : null;
	wfa.buildLayout();
	frame.add("Center",wfa);
	frame.pack();
	frame.setVisible(true);
    }
}
