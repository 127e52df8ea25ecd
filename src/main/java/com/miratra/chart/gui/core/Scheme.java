/*
 * Holds the chart color schemes in a static registry: two built-in predefined schemes plus user
 * schemes that are read from and written to an XML element tree, with one scheme marked as the
 * default. Each scheme keeps seventeen colors addressed by the int constants, and a table of
 * ChartObject configuration elements keyed by object id. Editing runs in three steps.
 * updateConfigurationParameters copies colors into editingColors and builds input fields,
 * acceptConfigurationParameters pulls the field values into that copy, and setData called with the
 * scheme itself commits the copy and rebuilds its XML element.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.config.fields.TextField;
import com.miratra.chart.gui.config.fields.TextFieldDocument;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Scheme implements Configurator, ChartScheme, ChartConfigurationElements, ChartConfigurationInterface {
    private static Logger logger = Logger.getLogger(Scheme.class.getName());
    public static final String OBJECT_ID = "Scheme";
    /**
     * Each color constant below takes the next counter value in declaration order, so
     * LIGHT_BACKGROUND is 0 and LAST_TICK_TIME is 16; these values index the colors array.
     */
    private static int constantCounter = 0;
    public static final int LIGHT_BACKGROUND = constantCounter++;
    public static final int DARK_BACKGROUND = constantCounter++;
    public static final int GRID_LINE = constantCounter++;
    public static final int BREAK_LINE = constantCounter++;
    public static final int LAST_TICK_LINE = constantCounter++;
    public static final int TEXT = constantCounter++;
    public static final int UP_SELECTED = constantCounter++;
    public static final int DOWN_SELECTED = constantCounter++;
    public static final int UP = constantCounter++;
    public static final int DOWN = constantCounter++;
    public static final int NORMAL_BORDER = constantCounter++;
    public static final int SELECTED_BORDER = constantCounter++;
    public static final int SIGNAL_BUY = constantCounter++;
    public static final int SIGNAL_SELL = constantCounter++;
    public static final int SIGNAL_BORDER = constantCounter++;
    public static final int INFO_TOOLS = constantCounter++;
    public static final int LAST_TICK_TIME = constantCounter++;

    private static final ArrayList schemes = new ArrayList();
    private static Scheme defaultScheme;
    /**
     * XML parent that holds the user schemes and the Preferred attribute; while it is null,
     * isConfigurable is false and the public constructor creates a fresh Schemes document.
     */
    private static Element userSchemesRoot = null;
    private Element root = null;
    private String name;
    /**
     * Maps each ObjectId to its ChartObject element; read rebuilds it from root, and setData adds
     * or replaces entries.
     */
    private Hashtable configurationElements = new Hashtable();
    private Color combinedColor;
    private Color contrastColor;
    private boolean predefined = false;
    /**
     * Created with the first listener and reset to null when the last one is removed, so isInUse
     * only has to test for null.
     */
    private ArrayList changeListeners;
    private boolean removed = false;
    /**
     * Working copy of colors while this scheme is being edited, null otherwise; write and
     * copyColorsInto prefer it, so pending edits are included.
     */
    private Color[] editingColors;
    /**
     * One color per constant, seventeen in all; every instance starts from these values, and the
     * predefined constructor overwrites them from its array.
     */
    private Color[] colors = {
        Color.white, new Color(238, 235, 232), Color.lightGray, Color.red,
        Color.gray, Color.black,
        new Color(0, 120, 0), new Color(150, 0, 0),
        new Color(0, 180, 0), new Color(230, 0, 0),
        Color.gray, Color.black,
        Color.green, Color.red, Color.black, Color.black, Color.red};

    static {
        ChartController.getInstance().getChartManager();
        addScheme(new Scheme(NLS.getNLS("Scheme.Default.White"), (Color[]) null));
        addScheme(new Scheme(NLS.getNLS("Scheme.Default.Black"), new Color[] {
                    Color.decode("#121212"), Color.decode("#000000"), Color.decode("#1f1f1f"), Color.decode("#cc0000"),
                    Color.decode("#666666"), Color.decode("#ffffff"), Color.decode("#007800"), Color.decode("#960000"),
                    Color.decode("#00b400"), Color.decode("#e60000"), Color.decode("#808080"), Color.decode("#313131"),
                    Color.decode("#00ff00"), Color.decode("#ff0000"), Color.decode("#131313"), Color.decode("#ffffff"),
                    Color.decode("#ffff00")}));
        // The first registered scheme stays the default until readUserSchemes finds a matching
        // Preferred name.
        defaultScheme = (Scheme) getSchemes().get(0);
    }

    public static ArrayList getSchemes() {
        return schemes;
    }

    public static void writeUserSchemes() {
        // Only the default scheme's name is stored here; each scheme's colors reach the XML
        // through write and setData.
        if (userSchemesRoot != null)
            DomHelper.setAttribute(userSchemesRoot, "Preferred", getDefaultScheme().getName());
    }

    public static void setUserSchemesRoot(Element el) {
        userSchemesRoot = el;
    }

    public static boolean isConfigurable() {
        return userSchemesRoot != null;
    }

    public static void readUserSchemes(Element parentElement) {
        userSchemesRoot = parentElement;
        // Drops the user schemes of any earlier load and keeps the predefined ones; walking
        // backwards keeps the indices of unvisited entries valid while removing.
        for (int i = schemes.size() - 1; i >= 0; --i)
            if (!((Scheme) schemes.get(i)).predefined)
                schemes.remove(i);
        if (parentElement != null) {
            Element[] schemeElements = DomHelper.getElements(parentElement, "Scheme");
            if (schemeElements != null)
                for (int i = 0; i < schemeElements.length; ++i) {
                    // A Scheme element without a Name is named by its position, so the third such
                    // element becomes Scheme2.
                    String nm = DomHelper.getAttribute(schemeElements[i], "Name", "Scheme" + i);
                    addScheme(new Scheme(nm, false, schemeElements[i]));
                }
            // If no scheme carries the Preferred name, the default scheme is left unchanged.
            String preferred = DomHelper.getAttribute(userSchemesRoot, "Preferred");
            if (preferred != null)
                for (int i = 0; i < schemes.size(); ++i)
                    if (preferred.equals(((Scheme) schemes.get(i)).getName())) {
                        setDefaultScheme((Scheme) schemes.get(i));
                        break;
                    }
        }

    }

    /**
     * Commits deletions and reloads user schemes: flagged schemes lose their XML element and their
     * registry entry, and every other non-predefined scheme re-reads its colors and configurations
     * from its element.
     */
    public static void reinit() {
        for (int i = schemes.size() - 1; i >= 0; --i) {
            Scheme scheme = (Scheme) schemes.get(i);
            if (scheme.removed) {
                if (scheme.root != null) {
                    try {
                        // Failures here, such as an element with no parent, are ignored, so the
                        // scheme is still removed from the registry.
                        scheme.root.getParentNode().removeChild(scheme.root);
                    } catch (Exception e) {
                    }
                }
                schemes.remove(i);
            } else if (!scheme.isPredefined())
                scheme.read();
        }
    }

    /**
     * Duplicates are detected by identity, so two distinct schemes with the same name can both be
     * registered.
     */
    public static void addScheme(Scheme scheme) {
        for (int i = 0; i < schemes.size(); i++) {
            if (schemes.get(i) == scheme)
                return;
        }
        schemes.add(scheme);
    }

    public static Scheme getDefaultScheme() {
        return defaultScheme;
    }

    public static void setDefaultScheme(Scheme scheme) {
        defaultScheme = scheme;
    }

    public static void setDefaultScheme(String name) {
        setDefaultScheme(getSchemeByName(name));
    }

    /**
     * Searches from the end, so a later scheme wins over an earlier one with the same name, and
     * matches either the raw name or its NLS translation. A null or unknown name yields the
     * default scheme.
     */
    public static Scheme getSchemeByName(String name) {
        if (name != null)
            for (int i = schemes.size() - 1; i >= 0; --i) {
                Scheme scheme = (Scheme) schemes.get(i);
                String nlsName = NLS.getNLS(name);
                if (scheme.getName().equals(name) || scheme.getName().equals(nlsName))
                    return scheme;
            }
        return getDefaultScheme();
    }

    /**
     * Uses reflection to find the int field whose static value equals idx and returns its name, so
     * 6 gives UP_SELECTED. Returns null when no field matches or reflection fails, and that
     * failure is logged.
     */
    public static String getFieldNameByIndex(int idx) {
        String sField = null;
        try {
            Field field[] = Scheme.class.getDeclaredFields();
            for (int i = 0; i < field.length; ++i)
                if (field[i].getType() == Integer.TYPE && field[i].getInt(null) == idx)
                    return sField = field[i].getName();
        } catch (Exception e) {
            ILog.log(32, e);
        }
        return sField;
    }

    /**
     * Turns a constant name into the label used in XML and parameter keys: underscores are dropped
     * and each word is capitalised with the rest lower-cased, so LAST_TICK_LINE becomes
     * LastTickLine.
     */
    private static String getColorName(int idx) {
        String name = getFieldNameByIndex(idx);
        if (name != null) {
            name = name.substring(0, name.length());
            boolean toUpper = true;
            String newName = "";
            for (int i = 0; i < name.length(); ++i) {
                char c = name.charAt(i);
                if (c == '_') {
                    toUpper = true;
                } else {
                    if (toUpper)
                        c = Character.toUpperCase(c);
                    else
                        c = Character.toLowerCase(c);
                    toUpper = false;
                    newName += c;
                }

            }
            return newName;
        }
        return null;
    }

    /**
     * Creates an editable user scheme with the default colors and an empty Scheme element under
     * userSchemesRoot; it is not put into the registry here, which is what addScheme does.
     */
    public Scheme(String name) {
        setName(name);
        if (userSchemesRoot == null) {
            Document doc = DomHelper.createDocument("Schemes");
            userSchemesRoot = doc.getDocumentElement();
        }
        root = DomHelper.createElement(userSchemesRoot, "Scheme", false);
    }

    private Scheme(String name, Color[] colors) {
        setName(name);
        if (colors != null)
            System.arraycopy(colors, 0, this.colors, 0, Math.min(colors.length, this.colors.length));
        // The name is set before predefined becomes true, because setName ignores names on
        // predefined schemes.
        predefined = true;
        root = null;

        read();
    }

    private Scheme(String name, boolean predefined, Element root) {
        setName(name);
        this.predefined = predefined;
        this.root = root;
        read();
    }

    public void makeRemoved() {
        removed = true;
    }

    /**
     * Copies the pending edit if there is one, otherwise the committed colors, into other as new
     * Color objects built from the ARGB value, and then refreshes other's derived colors.
     */
    public void copyColorsInto(Scheme other) {
        Color[] base = editingColors == null ? colors : editingColors;
        for (int i = 0; i < base.length; ++i)
            other.colors[i] = new Color(base[i].getRGB());
        other.updateDerivedColors();
    }

    /**
     * Rebuilds the configuration table from root's ChartObject children, keyed by ObjectId.
     * Elements without an id are skipped, and a failure on one element is ignored so the rest
     * still load.
     */
    public void read() {
        if (root != null) {
            configurationElements.clear();
            Element[] objectElements = DomHelper.getElements(root, "ChartObject");
            if (objectElements != null) {
                for (int i = 0; i < objectElements.length; ++i) {
                    try {
                        String objId = DomHelper.getAttribute(objectElements[i], "ObjectId");
                        if (objId != null) {
                            configurationElements.put(objId, objectElements[i]);
                            // The entry that carries this scheme's own id holds its colors, which
                            // are applied to this instance.
                            if (objId.equals(ChartControllerManager.getObjectId(this)))
                                read(objectElements[i], 2);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        updateDerivedColors();
    }

    public synchronized void addChangeListener(SchemeChangeListener l) {
        if (changeListeners == null)
            changeListeners = new ArrayList();
        changeListeners.add(l);
    }

    public synchronized void removeChangeListener(SchemeChangeListener l) {
        if (changeListeners != null) {
            changeListeners.remove(l);
            if (changeListeners.isEmpty())
                changeListeners = null;
        }
    }

    public synchronized boolean isInUse() {
        return changeListeners != null;
    }

    /**
     * Calls every listener with this scheme; an exception from one listener is swallowed so the
     * remaining ones still run.
     */
    public synchronized void fireChanged() {
        if (changeListeners != null)
            for (Iterator iter = changeListeners.iterator(); iter.hasNext();)
                try {
                    ((SchemeChangeListener) iter.next()).schemeChanged(this);
                } catch (Exception e) {
                }
    }

    /**
     * For user schemes only, and only when o has an object id, lets o write its configuration
     * under root and keeps the resulting element under that id.
     */
    public void setData(ChartConfigurationInterface o) {
        String objId = ChartControllerManager.getObjectId(o);
        if (objId != null && !isPredefined()) {
            // Saving the scheme itself turns the pending edit into the committed colors and swaps
            // root for a new element. This step expects an edit begun by
            // updateConfigurationParameters, because it takes editingColors as the new colors.
            if (o == this) {
                colors = editingColors;
                editingColors = null;
                updateDerivedColors();
                getRoot().getParentNode().removeChild(getRoot());
                root = DomHelper.createElement(userSchemesRoot, "Scheme", true);
            }
            Element cfg = o.write(getRoot(), 2);
            if (cfg != null)
                configurationElements.put(objId, cfg);
        }
    }

    public Element getRoot() {
        return root;
    }

    /**
     * Replaces root with a new Scheme element and detaches the old one if it is attached;
     * predefined schemes, whose root is null, are left alone.
     */
    public void recreateRoot() {
        if (root != null) {
            if (root.getParentNode() != null)
                root.getParentNode().removeChild(root);
            root = DomHelper.createElement(userSchemesRoot, "Scheme", true);
        }
    }

    public void setName(String name) {
        if (!predefined)
            this.name = name;
    }

    public Enumeration keys() {
        return configurationElements.keys();
    }

    public Element getConfiguration(String key) {
        return (Element) configurationElements.get(key);
    }

    /**
     * Chooses among four slots; for example, up false and selected true gives DOWN_SELECTED, index
     * 7.
     */
    public Color getUpDownColor(boolean up, boolean selected) {
        return colors[up ? (selected ? UP_SELECTED : UP) : (selected ? DOWN_SELECTED : DOWN)];
    }

    /**
     * Passes the stored element for the object's id to the object to read, and logs any failure.
     * Listeners are notified afterwards even when nothing was found or reading failed.
     */
    public void assignConfiguration(ChartConfigurationInterface containerPaintObject) {
        if (containerPaintObject != null) {
            try {
                String key = ChartControllerManager.getObjectId(containerPaintObject);
                if (key != null) {
                    Element el = getConfiguration(key);
                    if (el != null) {
                        containerPaintObject.read(el, 2);
                    }
                }

            } catch (Exception e) {
                logger.log(1, e);
            }
            fireChanged();
        }
    }

    public boolean isTemplateSupported(boolean readOnly) {
        return true;
    }

    /**
     * Maps the i-th Color child to slot i by position, not by its Name attribute, passing the
     * current color as the fallback. Surplus children beyond the last slot throw and are skipped.
     * mode is not used.
     */
    public void read(Element el, int mode) {
        Element[] cols = DomHelper.getElements(el, "Color");
        if (cols != null)
            for (int i = 0; i < cols.length; ++i) {
                try {
                    colors[i] = DomHelper.getAttribute(cols[i], "Value", colors[i]);
                } catch (Exception e) {
                }
            }
        updateDerivedColors();
    }

    /**
     * Mixes the light and dark background slots into the combined color and derives the contrast
     * color from that mix.
     */
    private void updateDerivedColors() {
        combinedColor = ChartDrawTools.combineColors(getColor(Scheme.LIGHT_BACKGROUND),
                                                     getColor(Scheme.DARK_BACKGROUND));
        contrastColor = ChartDrawTools.getContrastColor(combinedColor);
    }

    /**
     * Compares by identity, so this is true only when the derived contrast color is the
     * Color.white instance itself.
     */
    public boolean isDarkScheme() {
        return Color.white == contrastColor;
    }

    /**
     * Writes one Color child per slot, in slot order, because read maps children back to slots by
     * position; for example, slot 6 gets the Name UpSelected. Predefined schemes write nothing and
     * return null.
     */
    public Element write(Element dom, int mode) {
        if (!isPredefined()) {
            DomHelper.setAttribute(dom, "Name", getName());

            Element el = DomHelper.createElement(dom, "ChartObject", true);
            DomHelper.setAttribute(el, "ObjectId", ChartControllerManager.getObjectId(this));
            Color[] actual = editingColors == null ? colors : editingColors;
            
            for (int i = 0; i < actual.length; ++i) {
                Element color = DomHelper.createElement(el, "Color", true);
                DomHelper.setAttribute(color, "Name", getColorName(i));
                DomHelper.setAttribute(color, "Value", actual[i]);
            }
            

            return el;
        } else
            return null;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Runs only when cp accepts this scheme as the active configurator. It then starts an edit by
     * copying colors, adds a Name field, and adds one ColorField per slot under keys such as
     * Color.UpSelected.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters cp) {
        boolean add = cp.setActiveConfigurator(this);
        if (add) {
            editingColors = colors.clone();
            cp.setDefaultGroupName(null);
            TextField field = new TextField(getName(), 50);      
            // Each insert, removal or replacement in the name field renames the scheme at once;
            // errors reading the text are ignored.
            field.getTextField().setDocument(new TextFieldDocument(field) {
                
                private void syncName() {
                    try {
                        Scheme.this.setName(getText(0, getLength()));
                    }catch(Exception e){}
                }
                
                public void insertString(int offset, String str, AttributeSet a) throws BadLocationException{
                    super.insertString(offset, str,  a);
                    syncName();
                };

                public void remove(int offs, int len) throws BadLocationException{
                    super.remove(offs,  len);
                    syncName();
                };
                
                public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException{
                    super.replace(offset, length,  text, attrs);
                    syncName();
                }
            });

            field.getTextField().setText(getName());
            cp.addParameter("Name", field);
            
            for (int i = 0; i < editingColors.length; ++i) {
                String name = getColorName(i);
                if (name != null) {
                    cp.addParameter("Color." + name, new ColorField(editingColors[i]));
                }
            }
        }
        return add;
    }
    
    /**
     * Reads the Color.* fields back into editingColors, not into colors; the values are committed
     * only by setData on this scheme. editingColors must already exist, so an edit has to have
     * been started. Always returns false.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
        if (!isPredefined()) {
            cp.setActiveConfiguratorDirect(this);
            for (int i = 0; i < colors.length; ++i) {
                String name = getColorName(i);
                if (name != null) {
                    ColorField field = (ColorField) cp.getParameter("Color." + name);
                    if (field != null)
                        editingColors[i] = field.getFieldColor();
                }                
            }
        }
        // Recomputes from the committed colors, so the derived colors do not yet reflect the
        // pending edit.
        updateDerivedColors();
        return false;
    }
    
    public Color getColor(int i) {
        return colors[i];
    }
    
    

    public Color getCombineColor() {
        return combinedColor;
    }
    
    public Color getContrastColor() {
        return contrastColor;
    }

    /**
     * Reads the idx-th Color child of the configuration stored for paintObject's id; any failure,
     * such as a missing configuration or too few children, yields white.
     */
    public Color getColor(Object paintObject, int idx) {
        try {
            return DomHelper.getAttribute(DomHelper.getElements(getConfiguration(ChartControllerManager.getObjectId(paintObject)), "Color")[idx], "Value", Color.white);
        } catch (Exception e) {}
        return Color.white;
    }
    
    public boolean isPredefined() {
        return predefined;
    }
}
