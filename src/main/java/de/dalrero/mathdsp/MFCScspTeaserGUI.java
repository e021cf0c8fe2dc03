/*
 * Builds a fixed 800×480 Swing screen whose single content panel is swapped between views
 * according to viewState. Buttons in each view change viewState and call updateView, which
 * discards the current child and builds a fresh one. Connect leads from the welcome view to the
 * measurement view, eval leads from there to the analysis view with a bar chart of built-in data,
 * and back returns to measurement. The GuiTheme colors and fonts must be set in initializeGUI
 * before any view or the keyboard dialog reads them, so initializeGUI has to run before the panel
 * is shown.
 */
package de.dalrero.mathdsp;

import de.dalrero.mathdsp.gui.dialog.KeyboardDialog;
import de.dalrero.mathdsp.mathdsp.style.GuiTheme;
import de.dalrero.mathdsp.plotter.BarChartPanel;
import de.dalrero.mathdsp.utility.IconPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MFCScspTeaserGUI {
    
    /**
     * This is the one panel placed in the frame. Views are added to and removed from it rather
     * than replacing the frame's content pane.
     */
    private JPanel contentPanel;
    private GuiTheme theme;
    /**
     * Created from the theme in initializeGUI, so it is null until then. The input field's click
     * handler uses it.
     */
    private KeyboardDialog inputHandler;
    
    /**
     * 0 is welcome, 1 measurement, 2 analysis and 3 empty. Any other value leaves the panel with
     * no child, because updateView's switch has no default.
     */
    private int viewState;

    public static void main(String[] args) {
        MFCScspTeaserGUI gui = new MFCScspTeaserGUI();
        JFrame c = new JFrame();
        // Must run before setContentPane and setVisible, since the constructor leaves contentPanel
        // empty and unthemed.
        gui.initializeGUI();
        c.setContentPane(gui.contentPanel);
        c.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Matches the 800×480 size that each view panel sets on itself, and the user cannot resize
        // the frame.
        c.setSize(800,480);
        c.setResizable(false);
        c.setVisible(true);
    }
///////////////////////////////////////////////////////////////////////////////
    public MFCScspTeaserGUI(){
        viewState=0; // Startansicht
        contentPanel = new JPanel();        // Panel das im Fenster ausgetauscht wird
        this.theme= new GuiTheme();    // Klasse, die alle Theme-Data enthält
    }
///////////////////////////////////////////////////////////////////////////////
    private void initializeGUI(){
        //Theme
        theme.setPrimaryColor(new Color(0,168,133));
        theme.setSecondaryColor(Color.DARK_GRAY);
        theme.setTertiaryColor(Color.LIGHT_GRAY);
        final Color darkOrange =  new Color(255,155,0);
        theme.setDarkColor(Color.BLACK);
        theme.setLightColor(Color.WHITE);
        //buttons    
        theme.setButtonColor(theme.getPrimaryColor());
        theme.setButtonPressedColor(new Color(190,255,255));
        theme.setButtonTextColor(Color.black);
        //Graph
        theme.setGraphBackgroundColor(theme.getSecondaryColor());
        // Like the button and graph background colors, these copy colors set above. Moving those
        // setters below would copy values that are not yet final.
        theme.setGraphGridColor(theme.getTertiaryColor());
        theme.setGraphLineColor(theme.getLightColor());
        theme.setGraphHighlightColor(darkOrange);
        theme.setGraphMarkerColor(Color.ORANGE);
        theme.setGraphTextColor(Color.black);
        //Text
        theme.setTitleFont(new Font("SansSerif", Font.BOLD, 30));
        theme.setTextFont(new Font("SansSerif", Font.PLAIN, 30));
        
        //#################################################################
        //Setup für Numpad
        //#################################################################
        inputHandler = theme.createKeyboard();
        // Passes nine colors read from the theme getters, so this call must follow all the setters
        // above.
        inputHandler.setButtonColors(theme.getButtonColor(), theme.getButtonPressedColor(), theme.getButtonTextColor(), theme.getGraphBackgroundColor(), theme.getGraphGridColor(), theme.getGraphLineColor(), theme.getGraphHighlightColor(), theme.getGraphMarkerColor(), theme.getGraphTextColor());
        inputHandler.setControlLayout(2);
        inputHandler.setPreviewStyle(theme.getTitleFont(), theme.getPrimaryColor());
        
        //Panel
        contentPanel.setSize(800,480);
        contentPanel.setBackground(theme.getSecondaryColor());
        // Builds the first view from viewState, which the constructor set to 0.
        updateView();
    }
///////////////////////////////////////////////////////////////////////////////  
    private void updateView(){
        // Each view is rebuilt from scratch, so state held in the old widgets, such as text typed
        // into the input field, is lost when the view changes.
        contentPanel.removeAll(); // löschen des alten Panels
        // PANEL wird angehängt!
        switch (viewState) {
            case 0: // 0 ist nur ein fenster mit einem Button
                contentPanel.add(createWelcomePanel());
                break;
            case 1: 
                contentPanel.add(createMeasurementPanel());
                break;
            case 2: 
                contentPanel.add(createAnalysisPanel());
                break;
            case 3: 
                contentPanel.add(createEmptyPanel());
                break;
        }
        // revalidate makes Swing lay out the new child. Without it, the swapped view may not show
        // until another layout pass.
        this.contentPanel.revalidate();
    }
///////////////////////////////////////////////////////////////////////////////
    private JPanel createWelcomePanel(){
        JPanel initp;
        (initp = new JPanel()).setLayout(new GridBagLayout()); // neues Panel wird registriert
        MathDspUtils.addToGridBag(initp, createLogo(), 0, 0, 1, 1, 2.0, 2.0, 1);
        MathDspUtils.addToGridBag(initp, createConnectButton(), 0, 1, 1, 1, 1.0, 1.0);
        initp.setSize(800,480);
        return(initp);
    }
///////////////////////////////////////////////////////////////////////////////
    private JPanel createMeasurementPanel(){
        JPanel mcp;
        (mcp = new JPanel()).setSize(800,480);
        mcp.setLayout(new GridBagLayout());
        MathDspUtils.addToGridBag(mcp, createInputField(), 1, 1, 3, 1, 3.0, 1.0);
        MathDspUtils.addToGridBag(mcp, theme.createButton("start", 0),     0, 2, 2, 1, 2.0, 1.0);
        JButton evalButton = theme.createButton("eval", 1);
        evalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Setting 2 rebuilds the screen as the analysis view.
                viewState = 2; //ANALYSISVIEW
                updateView();
            }
        });
        MathDspUtils.addToGridBag(mcp, evalButton,   2, 2, 2, 1, 2.0, 1.0);
        return(mcp);
    }
///////////////////////////////////////////////////////////////////////////////
    private JPanel createAnalysisPanel(){
        JPanel mcp;
        (mcp = new JPanel()).setSize(800,480);
        mcp.setLayout(new GridBagLayout());
        MathDspUtils.addToGridBag(mcp, createDataPlot(),    0, 0, 6, 5, 6.0, 5.0);
        MathDspUtils.addToGridBag(mcp, theme.createButton("save", 1),  0, 6, 2, 1, 2.0, 1.0);
        MathDspUtils.addToGridBag(mcp, theme.createButton("analyze", 2),  2, 6, 3, 1, 3.0, 1.0);
        JButton backButton = theme.createButton("back", 0);
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns to the measurement view with a newly built input field, so a value
                // entered earlier is not shown again.
                showMeasurementView(1);
            }
        });
        MathDspUtils.addToGridBag(mcp, backButton,      5, 6, 1, 1, 1.0, 1.0);
        return(mcp);
    }
///////////////////////////////////////////////////////////////////////////////
    private static JPanel createEmptyPanel(){
        JPanel mcp;
        (mcp = new JPanel()).setSize(800,480);
        mcp.setLayout(new GridBagLayout());
        return(mcp);
    }
///////////////////////////////////////////////////////////////////////////////
    private void showMeasurementView(int mode){
        this.viewState = 1; //MEASUREMENTVIEW
        updateView();
    }
///////////////////////////////////////////////////////////////////////////////   
    private JButton createConnectButton(){
        JButton connectButton = theme.createButton("connect", 0);
        // The title font and dark text color replace whatever font and foreground createButton
        // applied, which sets the connect button apart from the other buttons.
        connectButton.setFont(theme.getTitleFont());
        connectButton.setForeground(theme.getDarkColor());
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showMeasurementView(1);
            }
        });
        return(connectButton);
    }
///////////////////////////////////////////////////////////////////////////////
    private static IconPanel createLogo(){
        // Loads the logo from a fixed absolute file path on the local disk.
        IconPanel ip = new IconPanel("C:\\Users\\jdoe\\Desktop\\mfcsLogo.jpg");
        // Integer arithmetic gives 704 px.
        ip.setWidth(800 * 88 / 100); // 88 % of the 800 px wide screen
        return(ip);
    }
///////////////////////////////////////////////////////////////////////////////
    private BarChartPanel createDataPlot(){
        // 64 bar heights. The four largest sit at indexes 3, 4, 43 and 44 (about 0.203, 0.256,
        // 0.156 and 0.235), which are the indexes marked secondary below. The last value is
        // slightly negative.
        final double[] data = new double[]{0.064766333,0.070426738,0.106903176,0.20317884,0.256024242,0.03143233,0.022021279,0.014138855,0.021782055,0.010732887,0.013680683,0.011345161,0.018307141,0.083288366,0.07230004,0.009698937,0.008977189,0.012241252,0.011292448,0.017224525,0.015614791,0.01530664,0.009338066,0.014284836,0.012691316,0.015018749,0.013254933,0.017147487,0.017435362,0.030317267,0.037031918,0.048705505,0.03368676,0.047854019,0.036525078,0.005936136,0.0161338,0.008466291,0.0116817,0.006037504,0.009463754,0.006560566,0.031493149,0.155641118,0.235280218,0.012857573,0.023602631,0.016591986,0.016300045,0.008275716,0.011328943,0.007355295,0.012399386,0.006353773,0.012468318,0.008814999,0.016502781,0.01136543,0.024883928,0.007156604,0.012403447,0.010704506,0.029603648,-0.000348706};
        BarChartPanel bc;
        (bc = new BarChartPanel(data)).setSecondaryIndexes(new int[]{3,4,43,44});
        bc.setBackgroundColor(Color.LIGHT_GRAY);
        // Secondary bars take the theme's primary color, so the four marked bars stand apart from
        // the gray ones.
        bc.setSecondaryBarColor(theme.getPrimaryColor());
        bc.setBarColor(Color.gray);
        bc.setBarOutlineColor(theme.getTertiaryColor());
        bc.setSecondaryOutlineColor(theme.getPrimaryColor());
        // A preferred height of 400 leaves 80 px of the 480 px panel for the button row below.
        bc.setPreferredSize(new Dimension(800,400));
        return(bc);
    }
///////////////////////////////////////////////////////////////////////////////
    private JTextField createInputField(){
        final JTextField tField;
        (tField = new JTextField()).setHorizontalAlignment(SwingConstants.RIGHT);
        tField.setFont(theme.getTextFont());
        tField.setForeground(theme.getPrimaryColor());
        // Only clicks act: a click opens the keyboard dialog for this field, and the other mouse
        // events do nothing.
        tField.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent arg0) {
                // inputHandler is set in initializeGUI, which runs before any view exists, so it
                // is non-null here.
                inputHandler.showFor(tField, 0);
            }
            @Override
            public void mouseEntered(MouseEvent arg0) {
            }
            @Override
            public void mouseExited(MouseEvent arg0) {
            }
            @Override
            public void mousePressed(MouseEvent arg0) {
            }
            @Override
            public void mouseReleased(MouseEvent arg0) {
            }
        });
        return(tField);
    }
}
