/*
 * Shows a nearly transparent, always-on-top frame covering every monitor, on which the user drags
 * out a rectangle that is kept in selectionBounds. When the mouse is released and saving is
 * enabled, a modal dialog asks for a snips subdirectory and an image name. The name is validated,
 * and any error reopens the dialog with a corrected or suggested name. After that the frame closes
 * and the subclass's processSnip runs. finishedSnipping is set by a key press or by mouse release
 * and is polled by isFinishedSnipping. Static helpers convert rectangles and points from a
 * percentage screen scaling back to 100 percent.
 */
package net.sf.torlevia.image.identification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public abstract class SnippingUtils extends ControllerImageIdentification {
    private static final Logger logger = Logger.getLogger(SnippingUtils.class.getName());
    /**
     * Shared by all instances, so the subdirectory last confirmed with OK is preselected in the
     * next dialog if it is still listed. It holds a path relative to scriptDirpath.
     */
    private static String selectedSnipSubDirectory;
    private JFrame frame = new JFrame("Sahi Snipping");
    /**
     * Modal, so setVisible blocks the calling thread until OK, Cancel, Enter or Escape disposes
     * it.
     */
    private JDialog saveSnipDialog = new JDialog(frame, "Enter Image Name", true);
    /**
     * Milliseconds slept after a name is accepted.
     */
    private int snipSaveInterval = 200;
    /**
     * Pane coordinates of the dragged rectangle. It is cleared on every mouse press and stays null
     * if the mouse is released without dragging.
     */
    protected Rectangle selectionBounds;
    private boolean saveSnip;
    protected String snipName;
    /**
     * Set by any key press in the frame (not only Escape) and by mouse release. The flag is never
     * reset, so each instance covers one snip.
     */
    private volatile boolean finishedSnipping;
    protected String androidDevice;
    protected String iOSDevice;
    /**
     * Static and shared. After the constructor it ends with "/", which getSnipSubDirectories
     * relies on when it drops the last character. A successful save replaces it with scriptDirpath
     * plus the chosen subdirectory.
     */
    protected static String snipDirpath;
    public static final String snipFormat = ".png";
    /**
     * Written by the dialog buttons: the typed text on OK, null on Cancel. It is read only after
     * the modal dialog returns.
     */
    private String specifiedName;
    JTextField imageNameTextField = new JTextField();
    private static JFrame delayedScreenShotFrame;
    JComboBox<String> directoryNamesDropDown;
    /**
     * Prefix stripped from every directory offered in the drop-down. It stays null when the
     * constructor gets a blank path.
     */
    private String scriptDirpath;

    /**
     * Never saves, so the name dialog is never shown. The static snipDirpath keeps whatever value
     * an earlier instance left.
     */
    public SnippingUtils(String androidDevice, String iOSDevice) {
        this(false, androidDevice, iOSDevice, null);
    }

    public SnippingUtils(boolean saveSnip, String androidDevice, String iOSDevice, String scriptDirpath) {
        // With a blank path, both scriptDirpath and the static snipDirpath are left untouched.
        if (!Utils.isBlankOrNull(scriptDirpath)) {
            this.scriptDirpath = scriptDirpath;
            snipDirpath = Utils.concatPaths(scriptDirpath, Utils.getSnipsDirName());
            Utils.createDirectory(snipDirpath);
            snipDirpath = snipDirpath + "/";
        }
        this.saveSnip = saveSnip;
        this.androidDevice = androidDevice;
        this.iOSDevice = iOSDevice;
        // The frame is built on the event dispatch thread, so the constructor returns before the
        // frame is visible.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | UnsupportedLookAndFeelException ex) {
                    logger.warning(Utils.getStackTraceString(ex));
                }
                Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
                frame.setUndecorated(true);
                // Alpha 0.1 leaves the desktop visible under the undecorated frame. CapturePane
                // paints its own half-white veil on top.
                frame.setBackground(new Color(0.0f, 0.0f, 0.0f, 0.1f));
                frame.setCursor(cursor);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                            // Posting WINDOW_CLOSING lets DISPOSE_ON_CLOSE dispose the frame, as a
                            // close button would.
                            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                            if (delayedScreenShotFrame != null) {
                                delayedScreenShotFrame.dispose();
                            }
                        }
                        // This runs for every key, so any key press ends the wait in
                        // isFinishedSnipping even while the frame stays open.
                        finishedSnipping = true;
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                    }
                });
                frame.setLayout(new BorderLayout());
                frame.add(new CapturePane());
                // The union of all screens, so a drag can cross monitors, including ones at
                // negative coordinates.
                Rectangle bounds = getVirtualBounds();
                frame.setLocation(bounds.getLocation());
                frame.setSize(bounds.getSize());
                frame.setAlwaysOnTop(true);
                frame.setVisible(true);
            }
        });
    }

    protected abstract void processSnip();

    /**
     * result prefills the name field only when repaint is false. repaint true builds the dialog's
     * components and is used for the first display.
     */
    private void saveSnip(String result, boolean repaint) {
        if (!saveSnip || selectionBounds == null)
            return;
        createSnipDialogGUI(result, repaint);

        // Null means Cancel or Escape was chosen, so nothing is stored.
        if (specifiedName == null)
            return;
        // Check for invalid file names
        boolean specialCharactersPresent = specifiedName.contains("\\")
                || specifiedName.contains(":") || specifiedName.contains("*") || specifiedName.contains("?")
                || specifiedName.contains("\"") || specifiedName.contains("<") || specifiedName.contains(">")
                || specifiedName.contains("|");
        boolean nameUnique = false;
        if (specifiedName.length() > 0) {
            // Strips one trailing ".png": "logo.png" becomes "logo" and "a.png.png" becomes
            // "a.png". A bare ".png" becomes "" and is then rejected as empty.
            if (specifiedName.contains(SnippingUtils.snipFormat)
                    && specifiedName.lastIndexOf(SnippingUtils.snipFormat) == specifiedName.length()
                            - SnippingUtils.snipFormat.length()) {
                specifiedName = specifiedName.substring(0, specifiedName.lastIndexOf(SnippingUtils.snipFormat));
            }
            nameUnique = isNameUnique(specifiedName);
        }
        if (specifiedName == null || specifiedName.length() <= 0 || specialCharactersPresent || !nameUnique) {
            // showErrorDialog calls saveSnip again with a suggested name. The dialog therefore
            // keeps returning until a valid name is given or the user cancels.
            showErrorDialog(specifiedName, specialCharactersPresent, nameUnique);
        } else {
            // snipName carries no extension. From here on, snipDirpath points at the chosen
            // subdirectory under scriptDirpath.
            snipName = specifiedName;
            snipDirpath = scriptDirpath + selectedSnipSubDirectory;
            Utils.sleep(snipSaveInterval);
        }
        return;
    }

    private void createSnipDialogGUI(String result, boolean repaint){
        ImageIcon img = new ImageIcon(
                Configuration.getBaseDir() + Utils.makePathOSIndependent("/htdocs/spr/images/sahipro/sahifavicon.png"));
        saveSnipDialog.setIconImage(img.getImage());

        // Components are added only when repaint is true. Later calls reuse the same dialog and
        // text field and only change the text.
        if (repaint) {
            saveSnipDialog.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.LINE_START;
//			Add drop down for choosing location
            JLabel imageDirectoryLabel = new JLabel("Image Directory : ");
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 1;
            c.insets = new Insets(20, 10, 5, 0);
            saveSnipDialog.add(imageDirectoryLabel, c);
            List<String> snipDirList = getSnipSubDirectories();
            // Entries are paths relative to scriptDirpath. The tooltip shows the full path and
            // follows each change of selection.
            directoryNamesDropDown = new JComboBox<>(snipDirList.toArray(new String[] {}));
            directoryNamesDropDown.setToolTipText(Utils.makePathOSIndependent(
                    scriptDirpath + directoryNamesDropDown.getSelectedItem().toString()));
            directoryNamesDropDown.setMaximumSize(directoryNamesDropDown.getPreferredSize());
            directoryNamesDropDown.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    directoryNamesDropDown.setToolTipText(Utils.makePathOSIndependent(
                            scriptDirpath + directoryNamesDropDown.getSelectedItem().toString()));
                }
            });
            // Reselects the directory used last time. Otherwise the first entry, the snips root
            // itself, stays selected.
            if (snipDirList.contains(selectedSnipSubDirectory))
                directoryNamesDropDown.setSelectedIndex(snipDirList.indexOf(selectedSnipSubDirectory));
            directoryNamesDropDown.setVisible(true);
            c.gridwidth = 5;
            c.gridx = 1;
            c.insets = new Insets(20, 0, 5, 0);
            c.weightx = 1;
            saveSnipDialog.add(directoryNamesDropDown, c);
//			Add text input for image name and show Snip Format
            JLabel imageNameLabel = new JLabel("Image Name : ");
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 1;
            c.weightx = 0;
            c.insets = new Insets(5, 10, 5, 0);
            saveSnipDialog.add(imageNameLabel, c);
            imageNameTextField.setToolTipText(
                    "Enter image name relative to Image Directory. e.g. \"save_button\", \"login/ok_button\"");
            c.weightx = 1;
            c.gridx = 1;
            c.gridwidth = 5;
            c.insets = new Insets(5, 0, 5, 0);
            saveSnipDialog.add(imageNameTextField, c);
            JLabel imageFormat = new JLabel(SnippingUtils.snipFormat);
            c.gridx = 6;
            c.gridwidth = 1;
            c.insets = new Insets(5, 5, 5, 10);
            c.weightx = 0;
            saveSnipDialog.add(imageFormat, c);
//			Add Cancel and OK buttons
            c.gridx = 3;
            c.gridy = 3;
            c.gridwidth = 1;
            c.insets = new Insets(5, 0, 20, 0);
            JButton okButton = new JButton("OK");
            okButton.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    clickOkButtonOfSaveSnipDialog();
                }

                @Override
                public void mousePressed(MouseEvent e) {

                }

                @Override
                public void mouseReleased(MouseEvent e) {

                }

                @Override
                public void mouseEntered(MouseEvent e) {

                }

                @Override
                public void mouseExited(MouseEvent e) {

                }
            });
            saveSnipDialog.add(okButton, c);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    clickCancelButtonOfSaveSnipDialog();
                }

                @Override
                public void mousePressed(MouseEvent e) {

                }

                @Override
                public void mouseReleased(MouseEvent e) {

                }

                @Override
                public void mouseEntered(MouseEvent e) {

                }

                @Override
                public void mouseExited(MouseEvent e) {

                }
            });
            c.gridx = 4;
            c.insets = new Insets(5, 10, 20, 0);
            saveSnipDialog.add(cancelButton, c);
        }else{
            // Shows the cleaned or numbered name proposed by showErrorDialog.
            imageNameTextField.setText(result);
        }

        saveSnipDialog.pack();
        saveSnipDialog.setLocationRelativeTo(saveSnipDialog.getParent());
        saveSnipDialog.setMinimumSize(saveSnipDialog.getPreferredSize());
        //On escape key press
        saveSnipDialog.getRootPane().registerKeyboardAction(action -> clickCancelButtonOfSaveSnipDialog(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        //On Enter key press
        saveSnipDialog.getRootPane().registerKeyboardAction(action -> clickOkButtonOfSaveSnipDialog(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imageNameTextField.requestFocus();
        // Blocks here until a button or key handler disposes the dialog. Only then does saveSnip
        // read specifiedName.
        saveSnipDialog.setVisible(true);
        saveSnipDialog.repaint();
    }

    private void clickOkButtonOfSaveSnipDialog() {
        // Both values are stored unchecked. saveSnip validates the name after the dialog closes.
        selectedSnipSubDirectory = directoryNamesDropDown.getSelectedItem().toString();
        specifiedName = imageNameTextField.getText();
        saveSnipDialog.dispose();
    }

    private void clickCancelButtonOfSaveSnipDialog() {
        specifiedName = null;
        saveSnipDialog.dispose();
    }

    /**
     * Lists the snips root (snipDirpath without its trailing "/") first, then every nested
     * directory depth-first. The first scriptDirpath.length() characters are cut from each entry,
     * so each entry must start with scriptDirpath. For example, "/s/snips/login" with
     * scriptDirpath "/s/" becomes "snips/login".
     */
    private List<String> getSnipSubDirectories() {
        List<String> snipDirList = new ArrayList<>();
        snipDirList.add(Utils.makePathOSIndependent(snipDirpath.substring(0, snipDirpath.length() - 1)));
        getDirectoriesRecursively(new File(snipDirpath), snipDirList, true);
        List<String> snipSubDirectories = new ArrayList<>();
        for (int i = 0; i < snipDirList.size(); i++) {
            snipSubDirectories.add(snipDirList.get(i).substring(scriptDirpath.length()));
        }
        return snipSubDirectories;
    }

    private void getDirectoriesRecursively(File dir, List<String> allFolders, boolean forceForwardSlashes) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error. That branch then adds
        // nothing.
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                String folderPath = file.getAbsolutePath();
                if (forceForwardSlashes) {
                    folderPath = Utils.makePathOSIndependent(folderPath);
                }
                allFolders.add(folderPath);
                // Each parent is added before its children. Sibling order is whatever listFiles
                // returns, which is not sorted.
                getDirectoriesRecursively(file, allFolders, forceForwardSlashes);
            }

        }
    }

    /**
     * True when no file named fileName plus ".png" exists yet in the currently selected
     * subdirectory.
     */
    private boolean isNameUnique(String fileName) {  //Check for duplicate files
        String filePath = Utils.concatPaths(scriptDirpath, selectedSnipSubDirectory, fileName + SnippingUtils.snipFormat);
        File file = new File(filePath);
        return !file.exists();
    }

    /**
     * Checks in order: forbidden characters, then an empty name, then a duplicate. Only the first
     * matching case sets the message. The dialog is then reopened with the name stripped of bad
     * characters or given a free numbered suffix.
     */
    private void showErrorDialog(String inputString, boolean specialCharactersPresent, boolean nameUnique) {
        String errorMessage = "";
        if (specialCharactersPresent) {
            errorMessage = "File name cannot contain any of the following characters:\n\\ : * ? \" < > |";
            inputString = cleanFileName(inputString, "");
        } else if (Utils.isBlankOrNull(inputString)) {
            errorMessage = "File name cannot be empty";
        } else if (!nameUnique) {
            errorMessage = inputString + SnippingUtils.snipFormat + " already exists in "
                    + Utils.makePathOSIndependent(Utils.concatPaths(scriptDirpath, selectedSnipSubDirectory));
            inputString = getUniqueFileName(inputString);
        }
        JOptionPane.showMessageDialog(frame, errorMessage);
        saveSnip(inputString, false);
    }

    public static String cleanFileName(String fileName, String replacement) {
        if (fileName == null)
            return fileName;
        // Removes backslash, colon, asterisk, question mark, double quote, angle brackets, pipe
        // and tab, so "a:b?c" becomes "abc" with an empty replacement.
        return fileName.replaceAll("[\\\\:*?\"<>|\t]", replacement);
    }

    /**
     * Tries suffixes _001 up to _099, padding single digits with an extra zero. "btn" gives
     * "btn_001", and index 10 gives "btn_010". Returns the empty string if all 99 names are taken
     * or the input is null.
     */
    private String getUniqueFileName(String fileName) {
        if (fileName != null) {
            for (int index = 1; index < 100; index++) {
                String suggestedFileName = fileName + "_0";
                if (index < 10) {
                    suggestedFileName += "0";
                }
                suggestedFileName += index;
                if (isNameUnique(suggestedFileName)) {
                    return suggestedFileName;
                }
            }
        }
        return "";
    }

    private class CapturePane extends JPanel {
        private Point clickPoint;

        public CapturePane() {
            setOpaque(false);
            MouseAdapter mouseHandler = new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    clickPoint = null;
                    // Runs before the frame is disposed and blocks in the modal dialog. Cancelling
                    // still lets processSnip run below; only a missing selection skips it.
                    saveSnip("", true);
                    frame.dispose();
                    if (selectionBounds != null) {
                        processSnip();
                    } else {
                        setControllerMessage("Unable to capture image.");
                    }
                    if (delayedScreenShotFrame != null)
                        delayedScreenShotFrame.dispose();
                    finishedSnipping = true;
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    clickPoint = e.getPoint();
                    // A press followed by a release with no drag leaves this null, which leads to
                    // the "Unable to capture image." message.
                    selectionBounds = null;
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    Point dragPoint = e.getPoint();
                    int x = Math.min(clickPoint.x, dragPoint.x);
                    int y = Math.min(clickPoint.y, dragPoint.y);
                    // Each max of the two differences is the absolute distance. A click at
                    // (100,50) dragged to (40,80) gives x 40, y 50, width 60 and height 30.
                    int width = Math.max(clickPoint.x - dragPoint.x, dragPoint.x - clickPoint.x);
                    int height = Math.max(clickPoint.y - dragPoint.y, dragPoint.y - clickPoint.y);
                    selectionBounds = new Rectangle(x, y, width, height);
                    repaint();
                }
            };
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Painting uses a copy of the Graphics so that the colour changes do not leak to other
            // painting. The copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setColor(new Color(255, 255, 255, 128));
            // Half-transparent white covers the whole pane except a hole cut out for the
            // selection. The selection gets a black outline.
            Area fill = new Area(new Rectangle(new Point(0, 0), getSize()));
            if (selectionBounds != null) {
                fill.subtract(new Area(selectionBounds));
            }
            g2d.fill(fill);
            if (selectionBounds != null) {
                g2d.setColor(Color.BLACK);
                g2d.draw(selectionBounds);
            }
            g2d.dispose();
        }
    }

    private static Rectangle getVirtualBounds() {
        // Starting at (0,0,0,0) always includes the origin in the union. Screens at
        // (0,0,1920,1080) and (-1280,0,1280,1024) give (-1280,0,3200,1080).
        Rectangle bounds = new Rectangle(0, 0, 0, 0);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] lstGDs = ge.getScreenDevices();
        for (GraphicsDevice gd : lstGDs) {
            bounds.add(gd.getDefaultConfiguration().getBounds());
        }
        return bounds;
    }

    /**
     * Polls every 200 ms and never returns false. It must not be called on the event dispatch
     * thread, since the key and mouse events that set the flag are handled there.
     */
    public boolean isFinishedSnipping() {
        while (!finishedSnipping)
            Utils.sleep(200L);
        return true;
    }

    public static void scaleRectangle(Rectangle rect) {
        int scaling = Configuration.getScreenScaling();
        scaleRectangle(rect, scaling);
    }

    /**
     * Divides by the scaling percentage using integer division, which truncates. With scaling 150,
     * x 300 becomes 200 and width 101 becomes 67. A scaling of 100 leaves the rectangle unchanged,
     * and a scaling of 0 would divide by zero.
     */
    public static void scaleRectangle(Rectangle rect, int scaling) {
        int defaultScaling = 100;
        if (scaling == defaultScaling)
            return;
        rect.x = defaultScaling * rect.x / scaling;
        rect.y = defaultScaling * rect.y / scaling;
        rect.width = defaultScaling * rect.width / scaling;
        rect.height = defaultScaling * rect.height / scaling;
    }

    public static void scalePoint(Point point) {
        int scaling = Configuration.getScreenScaling();
        scalePoint(point, scaling);
    }

    /**
     * Same conversion as scaleRectangle: with scaling 125, point (250,100) becomes (200,80).
     */
    public static void scalePoint(Point point, int scaling) {
        int defaultScaling = 100;
        if (scaling == defaultScaling)
            return;
        point.x = defaultScaling * point.x / scaling;
        point.y = defaultScaling * point.y / scaling;
    }

    /**
     * Static, so every instance disposes this same frame on Escape or on mouse release.
     */
    public static void setDelayedScreenShotFrame(JFrame delayedScreenShotFrame) {
        SnippingUtils.delayedScreenShotFrame = delayedScreenShotFrame;
    }
}
