/*
 * Lets the user browse and edit chart schemes in a tree: each scheme node holds group nodes, which
 * hold renderer and paint-object nodes built from the descriptors that ChartControllerManager
 * registers. On each selection change, the edits of the previous node are pushed back into its
 * configurator, and the right-hand parameters panel is refilled from the new node's configurator.
 * Toolbar actions clone, delete or mark as default the scheme that encloses the selection. On OK,
 * the current edits are applied, each non-predefined scheme's root element is rebuilt from its
 * subtree, and Scheme is reinitialized. Two sample trends over an instrument that supplies no data
 * give paint objects and renderers a chart context to work in.
 */
package com.miratra.chart.gui.config;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.cortalconsors.service.gui.ichart.ChartDataTickListener;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartOrderBookListener;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.StandardPaintObjectIcon;
import com.miratra.chart.gui.core.controls.ChartToolbar;
import com.miratra.chart.gui.core.controls.ToolbarButton;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

public class TemplatesConfigDialog
    extends AbstractDialog implements TreeSelectionListener
{
    private static Logger logger = Logger.getLogger(TemplatesConfigDialog.class.getName());

    private static Icon schemeIcon =ChartIconFactory.getIcon("Scheme.png");
    private static Icon indicatorIcon = ChartIconFactory.getIcon("Indicator.png");
    private static Icon indicatorContainerIcon = ChartIconFactory.getIcon("IndicatorContainer.png");
    /**
     * Icons shared by all nodes; the combined icon overlays the selection marker on the scheme
     * icon and marks the default scheme.
     */
    private static Icon selectedSchemeIcon = ChartIconFactory.getCombinedIcon(schemeIcon,
        ChartIconFactory.getIcon("SelectedScheme.png"));
    /**
     * Sample trends built in initialize: paint objects are created against intradayTrend, both
     * renderers of a RendererNode come from historicTrend, and the parameters panel switches
     * between the two as active configurators; if construction throws they stay null.
     */
    private Trend intradayTrend, historicTrend;

    /**
     * Chart panel whose root component hosts the sample trends and paint objects; this dialog
     * never places it in its own layout.
     */
    private ChartPanel chartPanel = new ChartPanel();
    JScrollPane treeScrollPane = new JScrollPane();
    /**
     * Hidden root whose direct children are all SchemeNodes; saveAll casts every child to
     * SchemeNode, so nothing else is inserted here.
     */
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    JTree tree = new JTree(treeModel);
    JSplitPane splitPane = new JSplitPane();
    JScrollPane detailScrollPane = new JScrollPane();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    ChartToolbar toolbar = new ChartToolbar(SwingConstants.HORIZONTAL);

    /**
     * Applies pending edits of the selected node first so the copy includes them, then walks up to
     * the enclosing SchemeNode. It serialises that subtree into a fresh Scheme, names the copy
     * after the source with " 1" appended (e.g. "Dark" becomes "Dark 1"), copies the colours and
     * appends it to the tree. Without a selection, getSelectionPath returns null, the resulting
     * exception is caught, and nothing happens.
     */
    AbstractAction cloneAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try
            {
                TreeNode tn = (TreeNode)tree.getSelectionPath().getLastPathComponent();
                applyConfigurator(tn);
                while(tn != null && !(tn instanceof SchemeNode))
                {
                    tn = tn.getParent();
                }

                if(tn != null)
                {
                    // copy the edited tree of the selected scheme into a new scheme
                    Scheme scheme = new Scheme(null);
                    SchemeNode schemeNode = (SchemeNode) tn;
                    // The new scheme's root is filled from the edited nodes before read() is
                    // called on it.
                    TemplatesConfigDialog.this.writeTree((ConfigNode) tn, scheme.getRoot());
                    scheme.read();
                    scheme.setName(schemeNode.scheme.getName() + " 1");
                    schemeNode.scheme.copyColorsInto(scheme);
                    TemplatesConfigDialog.this.addScheme(scheme);
                }
            }
            catch(Exception ex){}
        }
    };

    /**
     * Removes the enclosing scheme only if it is user-defined, not the default and not in use,
     * which is the same test refreshPanels uses to enable this action. Once the node leaves the
     * tree, saveAll no longer writes it.
     */
    AbstractAction deleteAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try
            {
                TreeNode tn = (TreeNode)tree.getSelectionPath().getLastPathComponent();
                while(tn != null && !(tn instanceof SchemeNode))
                {
                    tn = tn.getParent();
                }
                if(tn != null)
                {
                    Scheme scheme = ((SchemeNode)tn).scheme;
                    if(scheme != null && !scheme.isPredefined() && scheme != Scheme.getDefaultScheme() && !scheme.isInUse())
                    {
                        TemplatesConfigDialog.this.treeModel.removeNodeFromParent((MutableTreeNode) tn);
                        scheme.makeRemoved();
                    }
                }
            }
            catch(Exception ex)
            {
                logger.log(1, ex);
            }
        }
    };

    /**
     * Marks the selection's scheme as default. Delete is disabled at once because the default
     * scheme fails the delete test, and the repaint lets SchemeNode.getIcon move the default
     * marker to the new scheme.
     */
    AbstractAction defaultAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try
            {
                Scheme.setDefaultScheme(
                    findScheme((TreeNode)tree.getSelectionPath().getLastPathComponent()));
                deleteAction.setEnabled(false);
                tree.repaint();
            }
            catch(Exception ex)
            {
                ILog.log(4, ex);
            }
        }
    };

    /**
     * Single editor reused for every selection; refreshPanels detaches and refills it each time.
     */
    SchemeParametersPanel parametersPanel = new SchemeParametersPanel();

    public TemplatesConfigDialog(Dialog dialog, ChartPanel chartComponent)
    {
        super(dialog, chartComponent);
        initialize();
    }

    public TemplatesConfigDialog(Frame frame, ChartPanel chartComponent)
    {
        super(frame, chartComponent);
        initialize();
    }

    /**
     * The trends are built first because paint-object and renderer nodes use them lazily. The
     * layout puts the toolbar and tree on the left, the parameters on the right and OK/Cancel at
     * the bottom. refreshPanels(null, null) finds no scheme, so clone, delete and default all
     * start disabled.
     */
    private void initialize()
    {
        try
        {
            intradayTrend =      new Trend(chartPanel.getRootChartComponent(), null, new NullChartInstrument());
            historicTrend = new Trend(chartPanel.getRootChartComponent(), null, new NullChartInstrument());
        }
        catch (Exception ex)
        {
            ILog.log(4, ex);
        }

        setModal(true);
        this.getContentPane().add(splitPane, BorderLayout.CENTER);
        Container treeContainer = new Container();
        treeContainer.setLayout(new BorderLayout());
        splitPane.add(treeContainer, JSplitPane.LEFT);
        treeContainer.add(toolbar, BorderLayout.NORTH);
        treeContainer.add(treeScrollPane, BorderLayout.CENTER);

        splitPane.add(detailScrollPane, JSplitPane.RIGHT);
        JPanel panel = new JPanel();
        this.getContentPane().add(panel, BorderLayout.SOUTH);
        // The tree gets the left 300 pixels of the 800-pixel-wide split.
        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(3);
        splitPane.setPreferredSize(new Dimension(800, 600));
        tree.setCellRenderer(new TreeNodeRenderer());
        treeScrollPane.getViewport().add(tree, null);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.putClientProperty("JTree.lineStyle", "Angeled");
        tree.addTreeSelectionListener(this);
        detailScrollPane.getViewport().add(parametersPanel, null);
        detailScrollPane.setAutoscrolls(true);
        panel.add(okButton); panel.add(cancelButton);
        // Both buttons go through setModalResult, which saves only for mode 1.
        okButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                TemplatesConfigDialog.this.setModalResult(1);
            }
        });

        cancelButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                TemplatesConfigDialog.this.setModalResult(2);
            }
        });
        okButton.setText(NLS.getNLS("Ok"));
        cancelButton.setText(NLS.getNLS("Cancel"));
        this.cloneAction.putValue(Action.SHORT_DESCRIPTION, NLS.getNLS("Scheme.Clone"));
        this.cloneAction.putValue(Action.SMALL_ICON, ChartIconFactory.getIcon("CloneScheme.png"));
        this.deleteAction.putValue(Action.SHORT_DESCRIPTION, NLS.getNLS("Scheme.Delete"));
        this.deleteAction.putValue(Action.SMALL_ICON, ChartIconFactory.getIcon("DeleteScheme.png"));
        this.defaultAction.putValue(Action.SHORT_DESCRIPTION, NLS.getNLS("Scheme.Set.Default"));
        this.defaultAction.putValue(Action.SMALL_ICON, ChartIconFactory.getIcon("DefaultScheme.png"));
        this.toolbar.add(new ToolbarButton(this.cloneAction));
        this.toolbar.add(new ToolbarButton(this.deleteAction));
        this.toolbar.add(new ToolbarButton(this.defaultAction));
        reloadSchemes();
        refreshPanels(null, null);
    }

    /**
     * Clears the tree and rebuilds it from Scheme's list in list order. The hidden root is
     * expanded before being hidden so its scheme children show, and root handles let each scheme
     * be expanded.
     */
    private void reloadSchemes()
    {
        rootNode.removeAllChildren();
        ArrayList schemes = Scheme.getSchemes();
        for(int i = 0; i < schemes.size(); i++)
        {
            addScheme((Scheme)schemes.get(i));
        }
        tree.setShowsRootHandles(true);
        tree.expandRow(0);
        tree.setRootVisible(false);
    }

    /**
     * Appends a scheme node and builds its two-level subtree: renderer descriptors first, then
     * configurable paint-object descriptors, each under a GroupNode keyed by its localized group
     * title. groupMap is local, so each scheme gets its own group nodes, while renderers and paint
     * objects with the same title share one node. For example, two descriptors with group X both
     * land under a single node titled NLS.getNLS("Group.X"). Descriptors without an id, a
     * localized name or a group are skipped.
     */
    private void addScheme(Scheme scheme)
    {
        SchemeNode schemeNode = new SchemeNode(scheme);
        insertNode(schemeNode, rootNode);
        HashMap groupMap = new HashMap();

        ChartObjectDescriptor []descriptors = ChartControllerManager.getClassesAssignableBy(ChartTrendRenderer.class);
        for(int i = 0; i < descriptors.length; i++)
        {
            try
            {
                String id = ChartControllerManager.getObjectId(descriptors[i]);
                // The localized name becomes the node label, so descriptors without one are not
                // shown.
                if(id != null && NLS.getNLS(id) != null)
                {
                    String group = descriptors[i].getGroup();
                    if(group != null)
                    {
                        group = NLS.getNLS("Group." + group);
                        ConfigNode groupNode = (ConfigNode) groupMap.get(group);
                        if(groupNode == null)
                        {

                            groupMap.put(group, groupNode = new GroupNode(group));
                            insertNode(groupNode, schemeNode);
                        }
                        // Each scheme gets its own RendererNode, so its renderers read that
                        // scheme's configuration.
                        insertNode(new RendererNode(id, scheme), groupNode);
                    }
                }
            }
            catch(Exception ex)
            {
                ILog.log(4, ex);
            }
        }
        descriptors = ChartControllerManager.getClassesAssignableBy(ChartPaintObject.class);
        for(int i = 0; i < descriptors.length; i++)
        {
            try
            {
                // Paint objects that are not configurable have nothing to edit and are left out.
                if(!descriptors[i].isConfigurable()) continue;
                String id = descriptors[i].getObjectId();
                if(id != null && NLS.getNLS(id) != null)
                {
                    String group = descriptors[i].getGroup();
                    if(group != null)
                    {
                        group = NLS.getNLS("Group." + group);
                        ConfigNode groupNode = (ConfigNode) groupMap.get(group);
                        if(groupNode == null)
                        {
                            groupMap.put(group, groupNode = new GroupNode(group));
                            insertNode(groupNode, schemeNode);
                        }
                        insertNode(new PaintObjectNode(id, scheme), groupNode);
                    }
                }
            }
            catch (Exception ex){}
        }
    }

    /**
     * Pushes the current selection's edits, then, for each non-predefined scheme, recreates its
     * root element, writes its subtree into it and registers it with Scheme.addScheme. Predefined
     * schemes are shown read-only by refreshPanels and are never rewritten here.
     */
    private void saveAll()
    {
        try
        {
            this.applyConfigurator((TreeNode)tree.getSelectionPath().getLastPathComponent());
        }
        catch(Exception ex){}

        Scheme.writeUserSchemes();
        for(int i = 0 ; i < rootNode.getChildCount(); i++)
        {
            SchemeNode schemeNode = (SchemeNode) rootNode.getChildAt(i);
            Scheme scheme = schemeNode.scheme;
            if(!scheme.isPredefined())
            {
                scheme.recreateRoot();
                writeTree(schemeNode, scheme.getRoot());
                Scheme.addScheme(scheme);
            }
        }
    }

    /**
     * Depth-first walk in which every ConfigNode's configurator writes into the same destination
     * element, so a scheme's own settings and its descendants' output share one root. GroupNodes
     * have no configurator and only pass the walk on to their children; a RendererNode adds a
     * ChartObject element tagged with its ObjectId.
     */
    private void writeTree(ConfigNode source, Element destination)
    {
        ChartConfigurationInterface configurator = source.getDomConfiguratior();
        if(configurator != null)
        {
            configurator.write(destination, 2);
        }
        for(int i = 0; i < source.getChildCount(); i++)
        {
            TreeNode node = source.getChildAt(i);
            if(node instanceof ConfigNode) writeTree((ConfigNode) node, destination);
        }
    }

    /**
     * Inserting through the model, not the node, notifies the JTree; the node always goes in as
     * the last child.
     */
    private void insertNode(MutableTreeNode node, MutableTreeNode parent)
    {
        treeModel.insertNodeInto(node, parent, parent.getChildCount());
    }

    /**
     * Mode 1, sent by the OK button, first applies the editor to the selected node, then saves
     * every scheme and reinitializes Scheme before the base class handles the result. A missing
     * selection makes the apply step throw; that exception is caught, so saving still runs. Other
     * modes, such as 2 from Cancel, skip saving.
     */
    protected void setModalResult(int mode)
    {
        if(mode == 1)
        {
            try
            {
                this.applyConfigurator((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent());
            }
            catch(Exception ex){}
            this.saveAll();
            Scheme.reinit();

        }
        super.setModalResult(mode);
    }

    /**
     * The old lead path names the node whose edits must be committed before the panel switches; it
     * is null on the first selection.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        try{
            DefaultMutableTreeNode source = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
            DefaultMutableTreeNode oldValue = null;
            if(e.getOldLeadSelectionPath() != null)
            {
                oldValue = (DefaultMutableTreeNode)e.getOldLeadSelectionPath().getLastPathComponent();
            }
            refreshPanels(source, oldValue);
        }
        catch(Exception ex)
        {
            ILog.log(4, ex);
        }
    }

    /**
     * Commits the panel's values into a node's configurator, but only when parametersPanel.isExist
     * reports that configurator. The panel is pointed back at that configurator and the root chart
     * component before acceptConfigurationParameters reads from it. GroupNodes return no
     * configurator, and non-ConfigNode values such as null are ignored.
     */
    private void applyConfigurator(TreeNode oldValue)
    {
        if(oldValue instanceof ConfigNode)
        {
            ChartConfigurationInterface oldConfigurator = ((ConfigNode) oldValue).getDomConfiguratior();
            if(oldConfigurator != null && parametersPanel.isExist(oldConfigurator))
            {
                parametersPanel.setConfigurator((Configurator)oldConfigurator);
                parametersPanel.setChartComponent(chartPanel.getRootChartComponent());
                ((Configurator)oldConfigurator).acceptConfigurationParameters(parametersPanel);
            }
        }
    }

    /**
     * The old node is committed before detach clears the panel; reversing the order would lose its
     * edits. The scheme found above the new node drives both the panel's enabled state and the
     * toolbar actions.
     */
    private void refreshPanels(DefaultMutableTreeNode source, DefaultMutableTreeNode oldValue)
    {
        this.applyConfigurator(oldValue);
        parametersPanel.detach();
        try
        {
            Scheme scheme = findScheme(source);
            if(scheme != null)
            {
                // Predefined schemes are shown read-only; with no scheme, the previous enabled
                // state is kept.
                parametersPanel.setEnabled(!scheme.isPredefined());
            }
            // A paint object is handed to the panel as the configurator only if it implements
            // Configurator, but its chart component is set either way; getPaintObject may create
            // the instance here.
            if(source instanceof PaintObjectNode)
            {
                try
                {
                    PaintObjectNode sourcePaintObjectNode = (PaintObjectNode)source;
                    if(sourcePaintObjectNode.getPaintObject() instanceof Configurator)
                    {
                        parametersPanel.setConfigurator((Configurator)sourcePaintObjectNode.getPaintObject());
                    }
                    parametersPanel.setChartComponent(sourcePaintObjectNode.getPaintObject().getChartComponent());
                }
                catch(Exception ex)
                {
                    this.logger.log(1, ex);
                }
                parametersPanel.recreate();
            }
            else if(source instanceof RendererNode)
            {
                try
                {
                    RendererNode rn = (RendererNode) source;
                    parametersPanel.setConfigurator(rn);
                    parametersPanel.setChartComponent(historicTrend.getChartComponent());
                }
                catch(Exception ex)
                {
                    this.logger.log(1, ex);
                }
                parametersPanel.recreate();
            }
            else if(source instanceof SchemeNode)
            {
                parametersPanel.setConfigurator(scheme);
                parametersPanel.setChartComponent(chartPanel.getRootChartComponent());
                parametersPanel.recreate();
            }
            else
            {
                parametersPanel.setConfigurator(null);
                parametersPanel.recreate();
            }
            // These tests repeat the checks in deleteAction and defaultAction. For example, a
            // group node under the default scheme enables only clone.
            this.deleteAction.setEnabled(scheme != null && !scheme.isPredefined() && Scheme.getDefaultScheme() != scheme && !scheme.isInUse());
            this.defaultAction.setEnabled(scheme != null && Scheme.getDefaultScheme() != scheme);
            this.cloneAction.setEnabled(scheme != null);
        }
        catch(Exception ex)
        {
            this.logger.log(1, ex);
        }
    }

    /**
     * Walks up the parents to the first SchemeNode; returns null for null input or for a node
     * outside any scheme, such as the hidden root.
     */
    private Scheme findScheme(TreeNode source)
    {
        Scheme scheme = null;
        while(source != null && !(source instanceof SchemeNode))
        {
            source = source.getParent();
        }
        if(source != null)
        {
            scheme = ((SchemeNode)source).scheme;
        }
        return scheme;
    }

    /**
     * Base for tree nodes: it supplies the icon that TreeNodeRenderer draws and the configurator
     * that writeTree and applyConfigurator use, where null means the node holds no settings of its
     * own.
     */
    private static abstract class ConfigNode extends DefaultMutableTreeNode
    {
        protected abstract Icon getIcon();
        protected abstract ChartConfigurationInterface getDomConfiguratior();
    }

    /**
     * The scheme is its own configurator; the icon is chosen on every paint, so it follows changes
     * of the default scheme.
     */
    private static class SchemeNode extends ConfigNode
    {
        Scheme scheme;

        private SchemeNode(Scheme scheme)
        {
            this.scheme = scheme;
        }

        protected Icon getIcon()
        {
            return  Scheme.getDefaultScheme() == scheme ? selectedSchemeIcon:schemeIcon;
        }

        public String toString()
        {
            return scheme.getName();
        }

        protected ChartConfigurationInterface getDomConfiguratior()
        {
            return scheme;
        }
    }

    /**
     * Container only; its label is the already localized group title.
     */
    private static class GroupNode extends ConfigNode
    {
        String groupName;

        private GroupNode(String groupName)
        {
            this.groupName = groupName;
        }

        protected Icon getIcon()
            {
            return indicatorContainerIcon;
        }

        public String toString()
        {
            return groupName;
        }

        protected ChartConfigurationInterface getDomConfiguratior()
        {
            return null;
        }
    }

    /**
     * Inner class because it needs chartPanel and intradayTrend. The paint object is created on
     * first use (icon painting, selection or saving) and then receives the scheme's configuration,
     * so later edits build up on that single instance.
     */
    private class PaintObjectNode extends ConfigNode
    {
        String objectId;
        ChartPaintObject paintObject;
        Scheme scheme;
        String name;

        private PaintObjectNode(String objectId, Scheme scheme)
        {
            this.objectId = objectId;
            this.scheme = scheme;
            this.name = NLS.getNLS(objectId);
        }

        private ChartPaintObject getPaintObject()
        {
            if(paintObject == null)
            {
                paintObject = (ChartPaintObject) ChartControllerManager.createInstanceById(objectId,
                    chartPanel.getRootChartComponent(), intradayTrend);
                scheme.assignConfiguration(paintObject);
            }
            return paintObject;
        }

        /**
         * Uses the paint object's own dynamic icon unless it is absent or a
         * StandardPaintObjectIcon; any other icon is cast to DynamicIcon and sized to the
         * indicator icon height so the rows line up.
         */
        protected Icon getIcon()
        {
            Icon dynamicPaintObjectIcon = getPaintObject().getDynamicIcon();
            if(dynamicPaintObjectIcon != null && !(dynamicPaintObjectIcon instanceof StandardPaintObjectIcon))
            {
                ((DynamicIcon)dynamicPaintObjectIcon).setIconHeight(indicatorIcon.getIconHeight());
                return dynamicPaintObjectIcon;
            }
            return indicatorIcon;
        }

        public String toString()
        {
            return name;
        }

        protected ChartConfigurationInterface getDomConfiguratior()
        {
            return getPaintObject();
        }
    }

    /**
     * Wraps the pair of trend renderers for one descriptor id and presents them as a single
     * configurator to the panel and to writeTree.
     */
    private class RendererNode extends ConfigNode implements ChartConfigurationInterface,
        Configurator, ChartConfigurationElements
    {
        String id;
        ChartTrendRenderer rendererIntraday, rendererHistoric;
        Scheme scheme;
        String name;

        private RendererNode(String id, Scheme scheme)
        {
            this.id = id;
            this.scheme = scheme;
            this.name = NLS.getNLS(id);
        }

        /**
         * Creates both renderers on first need, each from historicTrend with a different mode
         * argument, and loads the scheme's configuration into both. Because the two are always set
         * together, checking rendererIntraday covers both.
         */
        private void ensureRenderers()
        {
            if(rendererIntraday == null)
            {
                rendererIntraday = historicTrend.createRenderer(ChartControllerManager.getDescriptorById(id),
                    1);
                rendererHistoric = historicTrend.createRenderer(ChartControllerManager.getDescriptorById(id),
                    2);

                scheme.assignConfiguration(rendererIntraday);
                scheme.assignConfiguration(rendererHistoric);
            }
        }

        protected Icon getIcon()
        {
            return indicatorIcon;
        }

        public String toString()
        {
            return name;
        }

        protected ChartConfigurationInterface getDomConfiguratior()
        {
            return this;
        }

        public boolean isTemplateSupported(boolean forRead)
        {
            return false;
        }

        /**
         * The same element is fed to both renderers.
         */
        public void read(Element dom, int mode)
        {
            ensureRenderers();
            rendererIntraday.read(dom, mode);
            rendererHistoric.read(dom, mode);
        }

        /**
         * Both renderers write into one ChartObject element created under dom, and that element is
         * returned.
         */
        public Element write(Element dom, int mode)
        {
            ensureRenderers();
            Element result = DomHelper.createElement(dom, "ChartObject", true);
            DomHelper.setAttribute(result, "ObjectId", id);
            rendererIntraday.write(result, mode);
            rendererHistoric.write(result, mode);
            return result;
        }

        /**
         * Sets the active trend and default group name before each renderer, so the panel shows
         * two labelled groups with intraday first. Returns false whatever the renderers return.
         */
        public boolean updateConfigurationParameters(ConfigurationParameters parametersPanel)
        {
            ensureRenderers();
            parametersPanel.setActiveConfigurator(intradayTrend);
            parametersPanel.setDefaultGroupName(NLS.getNLS("Renderer.Intraday"));
            rendererIntraday.updateConfigurationParameters(parametersPanel);
            parametersPanel.setActiveConfigurator(historicTrend);
            parametersPanel.setDefaultGroupName(NLS.getNLS("Renderer.Historic"));
            rendererHistoric.updateConfigurationParameters(parametersPanel);
            return false;
        }

        /**
         * Activates the trends in the same order as updateConfigurationParameters, so each
         * renderer reads back under the trend it was shown with.
         */
        public boolean acceptConfigurationParameters(ConfigurationParameters parametersPanel)
        {
            ensureRenderers();
            parametersPanel.setActiveConfigurator(intradayTrend);
            rendererIntraday.acceptConfigurationParameters(parametersPanel);
            parametersPanel.setActiveConfigurator(historicTrend);
            rendererHistoric.acceptConfigurationParameters(parametersPanel);
            return false;
        }
    }

    private class SchemeParametersPanel extends ParametersPanel
    {
        public SchemeParametersPanel()
        {
            isSchemeMode = true;
        }

        /**
         * Takes the panel out of the viewport and clears its contents and layout so recreate can
         * rebuild it; adapt puts it back.
         */
        private void detach()
        {
            detailScrollPane.getViewport().remove(this);
            removeAll();
            setLayout(DEFAULT_LAYOUT);
        }

        /**
         * Reports a width of 1 so the width follows the viewport rather than the content.
         */
        public Dimension getPreferredSize()
        {
            Dimension result = super.getPreferredSize();
            result.width = 1;
            return result;
        }

        protected void adapt()
        {
            detailScrollPane.getViewport().add(this);
        }
    }

    /**
     * One label reused for every row; the colours are read from UIManager once, when the renderer
     * is created.
     */
    private static class TreeNodeRenderer extends JLabel implements TreeCellRenderer
    {
        private boolean selected;
        Color selectionForeground = UIManager.getColor("Tree.selectionForeground");
        Color textForeground = UIManager.getColor("Tree.textForeground");
        Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
        Color textBackground = UIManager.getColor("Tree.textBackground");
        Color selectionBorderColor = UIManager.getColor("Tree.selectionBorderColor");

        private TreeNodeRenderer()
        {
            this.setOpaque(true);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            setText(value.toString());
            if(value instanceof ConfigNode) {
                setIcon(((ConfigNode)value).getIcon());
            }
            else
            {
                setIcon(null);
            }
            // The selection flag is kept for paint, which draws a one-pixel border in
            // selectionBorderColor around selected rows.
            this.selected = sel;
            this.setBackground(sel ? selectionBackground : textBackground);
            this.setForeground(sel ? selectionForeground : textForeground);
            return this;
        }

        public Dimension getPreferredSize()
        {
            Dimension result = super.getPreferredSize();
            // Four extra pixels leave room for the selection border.
            result.width += 4;
            return result;
        }

        public void paint(Graphics g)
        {
            super.paint(g);
            if(selected)
            {
                g.setColor(selectionBorderColor);
                ChartDrawTools.drawRect(g, 0,0, this.getWidth() - 1, this.getHeight() - 1);
            }
        }
    }
    /**
     * Instrument with no data, listeners or errors that the sample trends bind to; its instrument
     * name and unique id are both Trend's object name from ChartControllerManager.
     */
    private static class NullChartInstrument implements ChartInstrument
    {
        public void addChartDataTickListener(ChartDataTickListener dataTickListener)
        {
        }

        public void addChartOrderBookListener(ChartOrderBookListener orderBookListener)
        {
        }

        public String getCurrency()
        {
            return null;
        }

        public int getFractionDigits()
        {
            return 0;
        }

        public Collection<?> getHistoricData(long from, long to)
        {
            return null;
        }

        public String getInstrumentName(boolean isForShortTitle)
        {
            return ChartControllerManager.getObjectName(Trend.class, false);
        }

        public Collection<?> getIntradayData(long from, long to)
        {
            return null;
        }

        public Collection<?> getIntradayData(int from, int count)
        {
            return null;
        }

        public Collection<?> getHistoricData(int from, int count)
        {
            return null;
        }

        public void removeChartDataTickListener(ChartDataTickListener dataTickListener)
        {
        }

        public void removeChartOrderBookListener(ChartOrderBookListener orderBookListener)
        {
        }

        public Object getUniqueId()
        {
            return getInstrumentName(false);
        }

        public String[] getErrors()
        {
            return null;
        }

        public void resetErrors()
        {
        }

        public Collection<?> getSignals(long timeStamp)
        {
            return null;
        }
    }
}
