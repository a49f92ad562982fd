/*
 * Parses XML into an ObjectTreeNode tree and shows it in a Swing window as a JTree, one window per
 * file or per call. Hovering a row shows its source line and metadata, and a slider sets the
 * tree's font size. Menu actions jump to the node at a line, copy a subtree's escaped XML or a
 * node's path to the clipboard, run an UploadValidator over the tree, and toggle the validator's
 * boolean options. The static counter and return code are shared by all windows: closing the last
 * one ends the process with code 1 if any file in main failed to load, else 0.
 */
package com.lanlaria.solution.functions;

import com.lanlaria.solution.common.Versions;
import com.lanlaria.solution.common.testing.asi.UploadValidator;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Displays XML in a Tree View, great for viewing ASI upload files!
 */
public class ViewXMLTree extends WindowAdapter
{
  /**
   * Count of windows constructed and not yet closed; the constructor increments it, windowClosing
   * decrements it, and exitIfReady ends the process when it reaches zero.
   */
  private static int s_iCount = 0;
  /**
   * Exit status for the whole process; main sets it to 1 when any file fails, and nothing sets it
   * back.
   */
  private static int s_iReturnCode = 0;
  /**
   * Top of the tree that gotoLine searches from and validateUpload validates.
   */
  private final ObjectTreeNode root;
  private final JTree tree;
  private final JFrame jfrm;
  /**
   * Each window has its own validator, so options changed in one window's dialog apply only to
   * that window's validations.
   */
  private final UploadValidator uploadValidator = new UploadValidator();

  private ViewXMLTree(String title, ObjectTreeNode objnode, Point location) {
    s_iCount++;

    this.root = objnode;

    title = addBaseObjectToTitle(title, objnode);

    JSlider slide = null;

    //start building application window
    jfrm = new JFrame(title);
    //add Tree View of ObjectTreeNode tree representing xml
    tree = new JTree(objnode.getTreeNode())
    {
      @Override
      public String getToolTipText(MouseEvent e)
      {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null)
        {
          return "";
        }
        DefaultMutableTreeNode curNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        ObjectTreeNode o = (ObjectTreeNode) curNode.getUserObject();

        Map<String, String> m = o.getMetadata();
        return (o.getLineNumber() > 0 ? "Line " + o.getLineNumber() + " - " : "")
            + (m.isEmpty() ? "[no metadata]" : String.valueOf(o.getMetadata()));
      }
    }; //for tooltips
    // add slider to change font size
    slide = new JSlider(JSlider.HORIZONTAL, 4, 50, 9);
    ToolTipManager.sharedInstance().registerComponent(slide);
    slide.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        JSlider js = (JSlider) e.getSource();
        // Scans the slider's siblings in the content pane; a scroll pane is swapped for its view
        // in the local array so the JTree inside it is found and resized.
        Component[] comps = js.getParent().getComponents();
        for (int i = 0; i < comps.length; i++)
        {
          if (comps[i] instanceof JScrollPane)
          {
            comps[i] = ((JScrollPane) comps[i]).getViewport().getView();
          }
          if (comps[i] instanceof JTree)
          {
            JTree jt = (JTree) comps[i];
            jt.setFont(new Font("Courier New", Font.PLAIN, js.getValue()));
          }
        }
        // The slider's tooltip shows the current point size; registering the slider above lets
        // that tooltip appear.
        js.setToolTipText(String.valueOf(js.getValue()));
      }
    });

    // JTree rows show tooltips only once the tree is registered, so the getToolTipText override
    // depends on this call.
    ToolTipManager.sharedInstance().registerComponent(tree);

    jfrm.getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
    jfrm.getContentPane().add(slide, BorderLayout.SOUTH);

    Action helpAboutAct = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        String solutionVersion;
        try
        {
          solutionVersion = Versions.getSolutionVersion();
        }
        catch (IOException e1)
        {
          // If the version can't be read, the dialog shows the exception text in its place.
          solutionVersion = e1.toString();
          e1.printStackTrace();
        }

        JOptionPane.showMessageDialog(jfrm,
            solutionVersion,
            "About XML Viewer",
            JOptionPane.INFORMATION_MESSAGE);
      }
    };
    helpAboutAct.putValue(Action.NAME, "About");
    helpAboutAct.putValue(Action.LONG_DESCRIPTION, "About XML Viewer ...");
    helpAboutAct.putValue(Action.SHORT_DESCRIPTION, "About");
    // The mnemonic is the character code, which for an upper-case letter equals its virtual key
    // code.
    helpAboutAct.putValue(Action.MNEMONIC_KEY, new Integer('A'));

    Action gotoLineAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        String currentLine = "";

        ObjectTreeNode node = getSelectedNode();
        if (node != null)
        {
          // The prompt is prefilled with the selected node's line when it is zero or more; with no
          // selection it starts empty.
          if (node.getLineNumber() >= 0)
          {
            currentLine = String.valueOf(node.getLineNumber());
          }
        }

        String lineNo = (String) JOptionPane.showInputDialog(jfrm, "Line number: ", "Goto Line", JOptionPane.QUESTION_MESSAGE, null, null, currentLine);

        // Null means the user cancelled, so nothing moves.
        if (lineNo != null)
        {
          gotoLine(Integer.parseInt(lineNo));
        }
      }
    };
    gotoLineAction.putValue(Action.NAME, "Goto Line");
    gotoLineAction.putValue(Action.LONG_DESCRIPTION, "Goto Line");
    gotoLineAction.putValue(Action.SHORT_DESCRIPTION, "Goto Line");
    gotoLineAction.putValue(Action.MNEMONIC_KEY, new Integer('G'));
    gotoLineAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control G"));

    Action copyChildXMLAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        ObjectTreeNode node = getSelectedNode();
        if (node != null)
        {
          putToClipboard(new ObjectTreeXMLAdapter().toEscapedXML(node));
        }
      }
    };
    copyChildXMLAction.putValue(Action.NAME, "Copy Child XML");
    copyChildXMLAction.putValue(Action.LONG_DESCRIPTION, "Copy XML for selected node and children");
    copyChildXMLAction.putValue(Action.SHORT_DESCRIPTION, "Copy Child XML");
    copyChildXMLAction.putValue(Action.MNEMONIC_KEY, new Integer('M'));
    copyChildXMLAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control M"));

    Action copyPathAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        ObjectTreeNode node = getSelectedNode();
        if (node != null)
        {
          putToClipboard(node.getPath());
        }
      }
    };
    copyPathAction.putValue(Action.NAME, "Copy Path");
    copyPathAction.putValue(Action.LONG_DESCRIPTION, "Copy path to node to clipboard");
    copyPathAction.putValue(Action.SHORT_DESCRIPTION, "Copy Path");
    copyPathAction.putValue(Action.MNEMONIC_KEY, new Integer('P'));
    copyPathAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control P"));

    Action validateUpload = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        validateUpload();
      }
    };
    validateUpload.putValue(Action.NAME, "Validate Upload XML");
    validateUpload.putValue(Action.LONG_DESCRIPTION, "Validate Upload XML");
    validateUpload.putValue(Action.SHORT_DESCRIPTION, "Validate Upload XML");
    validateUpload.putValue(Action.MNEMONIC_KEY, new Integer('V'));
    validateUpload.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));

    Action validateUploadOptions = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          validateUploadOptions();
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
      }
    };
    validateUploadOptions.putValue(Action.NAME, "Validate Upload Options");
    validateUploadOptions.putValue(Action.LONG_DESCRIPTION, "Validate Upload Options");
    validateUploadOptions.putValue(Action.SHORT_DESCRIPTION, "Validate Upload Options");
    validateUploadOptions.putValue(Action.MNEMONIC_KEY, new Integer('O'));
    validateUploadOptions.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control O"));

    JMenuBar menubar = new JMenuBar();
    JMenu mnuFile = new JMenu("File");
    mnuFile.setMnemonic('F');

    mnuFile.add(gotoLineAction);
    mnuFile.add(copyChildXMLAction);
    mnuFile.add(copyPathAction);
    mnuFile.addSeparator();
    mnuFile.add(validateUpload);
    mnuFile.add(validateUploadOptions);
    mnuFile.addSeparator();

    // Exit ends the process at once, even with other windows open, and always with status 0.
    JMenuItem mnuExit = mnuFile.add("Exit");
    mnuExit.setMnemonic('x');
    mnuExit.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            System.exit(0);
          }
        });
    menubar.add(mnuFile);

    JMenu mnuHelp = new JMenu("Help");
    mnuHelp.setMnemonic('H');
    mnuHelp.add(helpAboutAct);
    menubar.add(mnuHelp);

    // Get a toolbar
    JToolBar tb = new JToolBar();
    tb.setFloatable(true);
    tb.add(new JButton(helpAboutAct));

    jfrm.getContentPane().add(tb, BorderLayout.NORTH);

    jfrm.setJMenuBar(menubar);

    jfrm.setLocation(location);
    jfrm.setSize(640, 480);
    // Registering this object lets windowClosing update the window count.
    jfrm.addWindowListener(this);

    uploadValidator.setBypassOnRetry(true);
    // Shown last, so the frame appears with its menu, toolbar and slider already in place.
    jfrm.setVisible(true);
  }

  /**
   * Prefixes the title with the device object's name and class, falling back to the given node
   * when XmlUtils rejects it. Name "r1" and class "Router" give "r1 (Router) - XML Tree"; only a
   * class gives "Router - XML Tree"; with neither the title is unchanged.
   */
  private String addBaseObjectToTitle(String title, ObjectTreeNode uploadXml)
  {
    ObjectTreeNode deviceObject;
    try
    {
      deviceObject = XmlUtils.getDeviceObject(uploadXml);
    }
    catch (IllegalArgumentException ex)
    {
      deviceObject = uploadXml;
    }

    String objectName = deviceObject.getObjectName();
    if (objectName != null || deviceObject.getObjectClass() != null)
    {
      StringBuilder buf = new StringBuilder();
      if (objectName != null)
      {
        buf.append(objectName);
      }

      if (deviceObject.getObjectClass() != null)
      {
        if (objectName != null)
        {
          buf.append(" (");
        }

        buf.append(deviceObject.getObjectClass());

        if (objectName != null)
        {
          buf.append(")");
        }

      }

      buf.append(" - ");
      buf.append(title);
      title = buf.toString();
    }
    return title;
  }


  /**
   * Queued on the event thread, so callers such as main can ask for a line right after building
   * the window.
   */
  public void gotoLine(final int lineNo)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        gotoLine(root, lineNo);
      }
    });
  }

  /**
   * Descends from a node to the deepest node starting at or before lineNo. Children with negative
   * line numbers are skipped, and the loop stops at the first child past lineNo, so children are
   * taken in ascending line order. With children at 3, 10 and 20 and a target of 15, it recurses
   * into the child at 10. If no child fits, the node itself is selected only when its own line is
   * at or before the target; a node with a negative line ends the search.
   */
  private void gotoLine(final ObjectTreeNode node, final int lineNo)
  {
    if (node.getLineNumber() >= 0)
    {
      Iterator<ObjectTreeNode> children = node.getChildren();
      ObjectTreeNode lastChild = null;
      while (children.hasNext())
      {
        ObjectTreeNode child = children.next();
        if (child.getLineNumber() < 0)
        {
          continue;
        }

        if (child.getLineNumber() > lineNo)
        {
          break;
        }
        lastChild = child;
      }
      if (lastChild != null)
      {
        gotoLine(lastChild, lineNo);
      }
      else
      {
        if (node.getLineNumber() <= lineNo)
        {
          makeNodeVisible(node);
        }
      }
    }
  }

  private void validateUploadOptions() throws Exception
  {
    // Lists UploadValidator's bean properties and keeps those of primitive boolean type, so each
    // gets a checkbox.
    BeanInfo beanInfo = Introspector.getBeanInfo(UploadValidator.class);
    final PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
    List<PropertyDescriptor> booleanPropertyDescriptors = new ArrayList<PropertyDescriptor>(propertyDescriptors.length);
    for (int p = 0; p < propertyDescriptors.length; p++)
    {
      if (boolean.class.equals(propertyDescriptors[p].getPropertyType()))
      {
        booleanPropertyDescriptors.add(propertyDescriptors[p]);
      }
    }
    // Non-modal, so the tree window stays usable while the dialog is open.
    final JDialog dialog = new JDialog(jfrm, "Upload Validator", false);

    dialog.setLayout(new BorderLayout());
    JPanel checkboxesPane = new JPanel(new GridLayout(propertyDescriptors.length, 1));
    dialog.add(checkboxesPane, BorderLayout.CENTER);
    for (final PropertyDescriptor propertyDescriptor : booleanPropertyDescriptors)
    {
      boolean existingValue;
      try
      {
        // Each checkbox starts from this window's validator's current value; an exception thrown
        // by the getter is rethrown unchecked.
        existingValue = (Boolean) propertyDescriptor.getReadMethod().invoke(uploadValidator);
      }
      catch (InvocationTargetException e2) {throw new RuntimeException(e2.getTargetException());}
      final JCheckBox checkBox = new JCheckBox(propertyDescriptor.getDisplayName(), existingValue);
      checkboxesPane.add(checkBox);
      checkBox.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          try
          {
            // Each tick writes straight through the setter, so the change takes effect before OK
            // or Cancel; setter failures are only printed.
            propertyDescriptor.getWriteMethod().invoke(uploadValidator, checkBox.isSelected());
          }
          catch (InvocationTargetException e1)
          {
            e1.getTargetException().printStackTrace();
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
        }
      });
    }
    JPanel buttonsPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // OK and Cancel both just hide the dialog; neither reverts changes already written.
        dialog.setVisible(false);
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dialog.setVisible(false);
      }
    });
    buttonsPane.add(okButton);
    buttonsPane.add(cancelButton);
    dialog.add(buttonsPane, BorderLayout.SOUTH);
    // Enter in the dialog presses OK.
    dialog.getRootPane().setDefaultButton(okButton);
    dialog.pack();
    dialog.setVisible(true);
  }

  private void validateUpload()
  {
    try
    {
      // On success an info box appears; on XmlParseException the failing node is selected and
      // scrolled to before its message is shown.
      uploadValidator.validateUpload(root);
      JOptionPane.showMessageDialog(jfrm, "Upload XML valid", "Validate Upload XML", JOptionPane.INFORMATION_MESSAGE);
    }
    catch (XmlParseException e1)
    {
      e1.printStackTrace();
      makeNodeVisible(e1.getNode());
      JOptionPane.showMessageDialog(jfrm, e1.getMessage(), "Validate Upload XML", JOptionPane.ERROR_MESSAGE);
    }
  }

  private ObjectTreeNode getSelectedNode()
  {
    // Null when nothing is selected; otherwise the last node of the selection path.
    TreePath path = tree.getSelectionPath();
    if (path == null)
    {
      return null;
    }

    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    return (ObjectTreeNode) node.getUserObject();
  }

  private void makeNodeVisible(ObjectTreeNode node)
  {
    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node.getTreeNode();
    // Builds the full path from the tree root so the node can be selected and scrolled into view.
    TreePath treePath = new TreePath(treeNode.getPath());
    tree.setSelectionPath(treePath);
    tree.scrollPathToVisible(treePath);
  }

  @Override
  public void windowClosing(WindowEvent e)
  {
    // Decrements before exitIfReady, so closing the last window ends the process.
    s_iCount--;
    exitIfReady();
  }

  private static void exitIfReady()
  {
    // Zero or below means no window remains, so the process exits with the shared return code.
    if (s_iCount <= 0)
    {
      System.exit(s_iReturnCode);
    }
  }

  /**
   * On a parse failure the stack trace is printed and null returned, with no window opened and the
   * return code unchanged.
   */
  public static ViewXMLTree viewXML(String _xml)
  {
    ObjectTreeNode objectTreeNode;
    try
    {
      objectTreeNode = new ObjectTreeXMLAdapter().fromXML(_xml);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return view(objectTreeNode);
  }

  public static ViewXMLTree view(ObjectTreeNode objectTreeNode)
  {
    // Every window opened this way gets the base title "XML Tree" and sits at the screen origin.
    return new ViewXMLTree("XML Tree", objectTreeNode, new Point(0, 0));
  }

  private static void putToClipboard(String data)
  {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable transferable = new StringSelection(data);
    // A null owner means nothing is told when another program takes over the clipboard.
    clipboard.setContents(transferable, null);
  }

  public static void main(String[] args)
  {
    if (args.length < 1)
    {
      System.out.println("usage: java ViewXMLTree <xml-file>[/lineNo] [<xml-file>/lineNo ...]");
      System.exit(1);
    }

    Reader xml = null;
    // One adapter parses every file on the command line.
    ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
    adapter.setKeepIntermediateBodyText(true);

    ObjectTreeNode root = null;
    for (int i = 0; i < args.length; i++)
    {
      try
      {
        String fileName = args[i];

        // an optional "/lineNo" suffix selects the node at that line
        int lastSlash = fileName.lastIndexOf('/');
        int lineNo;
        if (lastSlash >= 0)
        {
          String lineNoString = fileName.substring(lastSlash + 1);
          try
          {
            lineNo = Integer.parseInt(lineNoString);
            fileName = fileName.substring(0, lastSlash);
          }
          catch (NumberFormatException nfe)
          {
            lineNo = -1;
          }
        }
        else
        {
          lineNo = -1;
        }

        xml = new FileReader(fileName);
        root = adapter.fromXML(xml);
        xml.close();
        // Each further window is offset 20 pixels right and down so they cascade.
        ViewXMLTree viewXMLTree = new ViewXMLTree(fileName, root, new Point(i * 20, i * 20));
        if (lineNo >= 0)
        {
          viewXMLTree.gotoLine(lineNo);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("unable to display file: " + args[i]);
        System.out.println(e.getClass().getName());
        // A failed file sets status 1 but the loop goes on to the rest of the arguments.
        s_iReturnCode = 1;
      }
    }

    // If no window opened, the process ends here; otherwise it keeps running until the last window
    // is closed.
    exitIfReady();
  }
}
