/*
 * Lays out and paints a clickable legend strip above a chart component: one label per visible
 * chart line, its visible children and, for the preferred trend, that component's indicators.
 * Painting goes through layoutAndPaint. When flagged by recalculate or when the usable width
 * changes, layoutLines walks the chart lines with calculateHeader, storing a HeaderEntry per label
 * in the shared HeaderList; paintLayoutEntry then draws every entry. Layout moves the shared
 * cursor currentX/currentY and grows contentHeight, and the public addX, setX, setY and nextLine
 * callbacks move that same cursor. The strip stays one line high unless the mouse is inside, when
 * updateSize grows it to contentHeight. Mouse handlers hit-test through getPaintObjectAt for the
 * cursor, tooltips, selection, exclusive mode and popup menus.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartComponentHeader;
import com.cortalconsors.service.gui.ichart.ChartHeaderData;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.data.links.BLink;
import com.miratra.data.links.BList;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.management.RuntimeErrorException;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class ChartComponentHeaderImpl extends AbstractChartComponentHeader
  implements MouseMotionListener, MouseListener, ChartPaintObjectsContainer,
  LayoutManager,
  ChartComponentHeader {

  private final static Icon warningIcon = ChartIconFactory.getIcon("SWarning.png");
  private final static Icon loadIcon = ChartIconFactory.getIcon("SLoad.png");
  private final static Icon scrollDownIcon = ChartIconFactory.getIcon("ScrollDown.png");
  private final static Icon minimizeIcon = ChartIconFactory.getIcon("Minimize.png");

  private final static int MAX_LINES = 3;

  //состояние

  private final static int STATE_NONE = 0;
  private final static int STATE_DEFAULT = 0;
  private final static int STATE_ONE = 1;

  //режимы работы
  private final static int MODE_NORMAL = 0;
  /**
   * layoutLines tries MODE_NORMAL and then MODE_COMPACT; in compact mode names are requested with
   * getName(true), and labels that overflow wrap to a new line instead of aborting the pass.
   */
  private final static int MODE_COMPACT = 1;
  private final static int MODE_WIDE = 2;
  private final static int MODE_FULL = 3;

  /**
   * Owner of this header; supplies the chart lines, the preferred trend, the selection, the panel
   * and the popup menu.
   */
  protected ChartComponentImpl chartComponent;
  /**
   * Fixed at construction from the base font; layoutHeader measures label widths with it, while
   * painting measures strike-outs with the graphics' own metrics.
   */
  private FontMetrics fontMetrics;

  /** Список элементов заголовка. */
  private HeaderList headers;
  /**
   * Cleared before each drawing pass; paintLayoutEntry registers one rectangle per self-drawn
   * label, tagged with its object.
   */
  private GraphicsAdapter graphicsAdapter = new GraphicsAdapter();

  /**
   * Height of one text line: both the collapsed strip height and the vertical step that nextLine
   * uses.
   */
  private int oneLineHeight;
  /** Полная высота содержимого заголовка. */
  private int contentHeight = 0;

  /**
   * Устанавливает маркер управления тем, что находится ли курсор (мышь) внутри.
   * */
  private boolean mouseInside = false;
  /**
   * Set by recalculate and cleared by layoutAndPaint once the entries are rebuilt.
   */
  private boolean needsRecalculation = true;
  /**
   * After layoutLines it holds the mode that succeeded: 0 if the normal pass completed, 1 if the
   * compact pass did, and 2 if the compact pass also threw, because the failing loop test still
   * increments it.
   */
  int mode;
  private int currentX;
  private int currentY;
  /**
   * Holds the value returned by layoutLines, which is the final mode.
   */
  private int lineCount = 0;

  /**
   * Starts at -1, so the first paint relays out; any later width change triggers a new layout.
   */
  private int lastAvailableWidth = -1;

  /** Признак того, что текущий объект является приоритетным трендом. */
  private boolean preferredSelected;
  /**
   * A single instance returned by getPreferredSize; it always asks for one line, and the taller
   * hover height comes from setSize in updateSize.
   */
  private Dimension preferredSize;

  /**
   * Конструктор.
   * @param   chartComponent  компонент.
   */
  protected ChartComponentHeaderImpl(ChartComponentImpl chartComponent) {
    headers = new HeaderList();

    this.chartComponent = chartComponent;
    setFont(ChartControllerManager.getBaseFont());

    // Read after setFont so the metrics match the base font; oneLineHeight below depends on them.
    fontMetrics = getFontMetrics(getFont());
    oneLineHeight = fontMetrics.getHeight() + 0;
    preferredSize = new Dimension(100, oneLineHeight);
    addMouseMotionListener(this);
    addMouseListener(this);
    // The cast requires the component's panel to be a ChartPanel.
    setBackground(((ChartPanel) chartComponent.getChartPanel()).getBackground());
  }

  public Dimension getPreferredSize() {
    return preferredSize;
  }

  public ChartComponent getChartComponent() {
    return chartComponent;
  }

  /**
   * Only raises the flag; the entries are rebuilt on the next paint.
   */
  protected void recalculate() {
    needsRecalculation = true;
  }

  public int getOneLineHeight() {
    return oneLineHeight;
  }

  /**
   * Paints an object and, recursively, its visible children by taking the next HeaderEntry in list
   * order for each header-painted object, so the walk must follow the order in which entries were
   * added. It returns the last entry used, or null once nextEntry runs out.
   */
  private HeaderEntry paintHeaderTree(Graphics graphics, ChartScheme scheme, ChartPaintObject chartObject,
                                      HeaderEntry prevEntry, int iconHeight, int viewMode) {
    //1. фоновая раскраска (в зависимости от состояния)
    if (chartObject.isVisible()) {
      if (chartObject.isHeaderPainted()) {
        prevEntry = headers.nextEntry(prevEntry);
        if (prevEntry == null) {
          return null;
        }
        int labelX = prevEntry.x;
        int labelY = prevEntry.y;
        boolean selected = chartObject.isSelected();
        //2. подсветка для источника тревог
        if (chartObject.isAlarmSource() && chartObject.isAlarmsActive()) {
          graphics.setColor(scheme.isDarkScheme() ? Color.blue : Color.yellow);
          // The highlight reaches 3 px left of the label and 5 px past its width, so it also
          // covers the gaps between labels.
          ChartDrawTools.fillRect(graphics, labelX - 1 - 2, labelY + 1, prevEntry.width + 3 + 2, oneLineHeight);
        }
        //3. пиктограмма
        Icon r = chartObject.getDynamicIcon();
        if (r instanceof DynamicIcon) {
          DynamicIcon icon = (DynamicIcon) r;
          icon.setIconHeight(iconHeight);
          icon.paintIcon(this, scheme, graphics, labelX, labelY + 2);
          labelX += icon.getIconWidth() + 3;
        }
        if (!chartObject.isReady()) {
          // The load icon takes priority over the warning icon; both sit 7 px left of the text
          // start, overlapping the end of the object's icon.
          loadIcon.paintIcon(this, graphics, labelX - 7, labelY + iconHeight - 4);
        } else if (!chartObject.isPaintable() || chartObject.getPaintStatus() != null) {
          warningIcon.paintIcon(this, graphics, labelX - 7, labelY + iconHeight - 4);
        }
        //4. текст - наименование
        String name = chartObject.getName(viewMode != MODE_NORMAL);
        if (name != null && name.length() > 0) {
          graphics.setColor((chartObject == chartComponent.getPreferredTrendObject())
              ? (scheme.isDarkScheme() ? Color.orange : Color.blue)
              : ChartDrawTools.mixColors(scheme.getContrastColor(), scheme.getCombineColor(), 80));
          graphics.drawString(name, labelX, labelY + iconHeight + 1);
          if (selected) {
            // Drawing the name again 1 px to the right makes selected labels look bold.
            graphics.drawString(name, labelX + 1, labelY + iconHeight + 1);
          }
          //зачёркивание неотрисовываемых и невидимых элементов
          boolean strikeOut = chartObject.isPaintable() ? false : true;
          if (!strikeOut && (chartObject instanceof ChartTrendObject)) {
            ChartTrendObject trendObject = (ChartTrendObject) chartObject;
            if (trendObject.getRenderer() != null) {
              strikeOut |= (trendObject.getRenderer().getClass() == InvisibleTrendRenderer.class);
            }
          }
          if (strikeOut) {
            // The strike line sits at half the icon height plus 2; e.g. an iconHeight of 12 gives
            // z = 8.
            int z = (iconHeight >> 1) + 2;
            ChartDrawTools.drawLine(graphics, labelX, labelY + z,
                                    labelX + ChartDrawTools.calculateWidth(name, graphics.getFontMetrics()), labelY + z);
          }
        }
      }
      // Children are walked even when the parent itself paints no header.
      if (chartObject instanceof ChartMultiPaintObject) {
        ChartObjectsList children = ((ChartMultiPaintObject) chartObject).getChildren();
        if (children != null) {
          ChartPaintObject childObject = null;
          while ((childObject = children.next(childObject)) != null) {
            prevEntry = paintHeaderTree(graphics, scheme, childObject, prevEntry, iconHeight, viewMode);
          }
        }
      }
    }
    return prevEntry;
  }

  public void addX(int x) {
    currentX += x;
  }

  /**
   * Creates an entry at the current cursor for a visible object. The object may lay itself out;
   * otherwise layoutHeader measures it and, in normal mode, can throw to abort the whole pass. For
   * the preferred trend, the panel's indicators are added right after it, and visible children are
   * then handled recursively in list order.
   */
  public void calculateHeader(ChartPaintObject object) {

    if (object.isVisible()) {

      preferredSelected = object == chartComponent.getPreferredTrendObject();
      // Entry height is the strip's current height, so it depends on whether the strip was
      // expanded when layout ran.
      HeaderEntry entry = new HeaderEntry(object, currentX, currentY, 0, getHeight());

      //1.Добавление в список заголовков
      if (layoutHeader(object, entry, mode == MODE_COMPACT)) {
        headers.addEntry(entry);
      }

      if (object == chartComponent.getPreferredTrendObject()) {

        //2. если это прицельный тренд отобразить так же его индикаторы
        ChartPaintObject indicator = null;
        ChartObjectsList indicators = chartComponent.chartPanel.getIndicators();
        while ((indicator = indicators.next(indicator)) != null) {
          // Indicators bound to another component are skipped; those with no component are shown
          // on every header that holds the preferred trend.
          if (indicator.getChartComponent() != null && indicator.getChartComponent() != chartComponent) {
            continue;
          }
          //3. Добавить
          HeaderEntry e = new HeaderEntry(indicator, currentX, currentY, 0, getHeight());
          // Indicators get no fallback measuring: an indicator whose own calculateHeader returns
          // false gets no entry.
          if (indicator.calculateHeader(this, e, mode == MODE_COMPACT)) {
            headers.addEntry(e);
          }
        }
      }

      //4. Все для дочерних элементов
      if (object instanceof ChartMultiPaintObject) {
        ChartObjectsList children = ((ChartMultiPaintObject) object).getChildren();
        if (children != null) {
          ChartPaintObject childObject = null;
          while ((childObject = children.next(childObject)) != null) {
            if (childObject.isVisible()) {
              calculateHeader(childObject);
            }
          }
        }
      }
    }
  }

  public int getAvialibleHeight() {
    return getHeight();
  }

  public int getAvialibleWidth() {
    boolean b = chartComponent.getChartLines().isEmpty();
    // With width 300 and a 16 px minimize icon this gives 300 - 2 - 16 - 2 = 280; with no chart
    // lines the result is negative.
    return (b ? 0 : getWidth() - 2) - minimizeIcon.getIconWidth() - 2;
  }

  public FontMetrics getFontMetrics() {
    return fontMetrics;
  }

  /**
   * Same value as getIconHeight: four pixels less than one line.
   */
  public int getHeaderHeight() {
    return getOneLineHeight() - 4;
  }

  public int getHGap() {
    return 3;
  }

  public Icon getLoadIcon() {
    return loadIcon;
  }

  public Component getParentComponent() {
    return this;
  }

  public int getVGap() {
    return 0;
  }

  public Icon getWarningIcon() {
    return warningIcon;
  }

  public void nextLine(ChartHeaderData headerData) {
    // Returns to the same 6 px left margin that layoutLines starts each pass with.
    currentX = 6;
    currentY += getOneLineHeight();
    // Writes the moved cursor into the entry being laid out, so the wrapped label starts on the
    // new line.
    headerData.setX(currentX);
    headerData.setY(currentY);
    contentHeight += getOneLineHeight();
  }

  public void setX(int x) {
    currentX = x;
  }

  public void setY(int y) {
    currentY = y;
  }

  /** раскладка компонентов легенды */
  private int layoutLines(Graphics graphics) {
    // Returns the final mode. With no chart lines it returns 0 and resets contentHeight to one
    // line.
    headers.clear();
    ChartObjectsList chartLines = chartComponent.getChartLines();
    if (!chartLines.isEmpty()) {
      //Производится 2 попытки:
      // 1. Обычный режим
      // 2. Режим с переносом строк.
      mode = -1;
      // The normal pass runs first; if any label overflows, the exception lands below and the loop
      // retries in compact mode.
      while (mode++ < MODE_COMPACT) {
        currentY = 0;
        currentX = 6;
        ChartPaintObject object = null;
        try {
          // Reset on every attempt, so growth from nextLine in an aborted pass is dropped.
          contentHeight = oneLineHeight;
          while ((object = chartLines.next(object)) != null) {
            calculateHeader(object);
          }
          break;
        } catch (RuntimeException e) {
          // Discards the entries of the aborted pass so that the retry starts from an empty list.
          headers.clear();
        }
      }

      if (contentHeight != oneLineHeight) {
        // Adds one pixel only when wrapping happened; e.g. a 15 px line wrapped twice gives 45 + 1
        // = 46.
        contentHeight++;
      }
      return mode;
    } else {
      contentHeight = oneLineHeight;
      return 0;
    }
  }

  /** Раскладывает (при необходимости) и рисует элементы заголовка. */
  private void layoutAndPaint(Graphics graphics) {
    if (!chartComponent.getChartLines().isEmpty()) {
      //1. проверка размеров
      if (needsRecalculation || getAvialibleWidth() != lastAvailableWidth) {
        lastAvailableWidth = getAvialibleWidth();
        lineCount = layoutLines(graphics);
        updateSize();
        needsRecalculation = false;
      }
      //2. вывод элементов

      HeaderEntry e = null;
      ChartScheme scheme = chartComponent.getChartPanel().getScheme();
      // Cleared before drawing, so the registered rectangles match only the current pass.
      graphicsAdapter.clear();
      while ((e = headers.nextEntry(e)) != null) {
        paintLayoutEntry(e, mode == MODE_COMPACT, scheme);
      }
    } else {
      // Keeps getPaintObjectAt from hitting stale entries once the chart has no lines.
      headers.clear();
    }
  }

  /**
   * Lets the object size itself first; otherwise the entry is marked for fallback drawing and
   * measured. The width is the dynamic icon plus the gap, or a swatch as wide as the strip's
   * height plus the gap when there is only a color, plus the name width. It always returns true,
   * so every visible object gets an entry, with width 0 if it paints no header.
   */
  private boolean layoutHeader(ChartPaintObject object, HeaderEntry e, boolean asAlways) {
    if (object.calculateHeader(this, e, asAlways)) {
      return true;
    }
    e.setObjectPaint(false);
    if (object.isHeaderPainted()) {
      Color c = object.getColor();
      int w = 0;
      Icon r = object.getDynamicIcon();
      if (r instanceof DynamicIcon) {
        DynamicIcon dynamicIcon = (DynamicIcon) r;
        dynamicIcon.setIconHeight(getIconHeight());
        w += dynamicIcon.getIconWidth() + getHGap();
      } else if (c != null) {
        w += getAvialibleHeight() + getHGap();
      }
      //Измерение
      String name = object.getName(asAlways);
      if (name != null) {
        w += ChartDrawTools.calculateWidth(name, getFontMetrics());
      }
      //Если не хватает места: перенос на следующую строку или отказ от текущего режима
      if (e.getX() + w > getAvialibleWidth()) {
        if (asAlways) {
          nextLine(e);
        } else {
          throw new RuntimeErrorException(null);
        }
      }
      e.setWidth(w);
      // Moves the cursor past the label and two gaps; e.g. w = 120 advances currentX by 126.
      addX(w + (getHGap() << 1));
    }
    return true;
  }

  /** Рисует элемент заголовка. */
  private void paintLayoutEntry(HeaderEntry e, boolean asAlways, ChartScheme scheme) {
    // Objects that laid themselves out also paint themselves; the branch below draws fallback
    // entries using the same geometry that layoutHeader measured.
    if (e.isObjectPaint()) {
      //рисование
      e.getPaintObject().paintHeader(this, e, asAlways, scheme, graphicsAdapter);
    } else {
      ChartPaintObject object = e.getPaintObject();
      if (object.isVisible()) {
        if (object.isHeaderPainted()) {

          int labelX = e.getX();
          int labelY = e.getY();
          boolean selected = object.isSelected();
          Graphics2D g2d = graphicsAdapter.getGraphics();
          if (object.isAlarmSource() && object.isAlarmsActive()) {
            g2d.setColor(scheme.isDarkScheme() ? Color.blue : Color.yellow);
            // With the 3 px gap this is x - 3 and width + 5, matching the highlight drawn by
            // paintHeaderTree.
            ChartDrawTools.fillRect(g2d, labelX - (getHGap() >> 1) - 2, labelY + 1, e.getWidth() + getHGap() + 2,
                                    getOneLineHeight());
          }

          //3. пиктограмма
          Icon r = object.getDynamicIcon();
          if (r instanceof DynamicIcon) {
            DynamicIcon dynamicIcon = (DynamicIcon) r;
            dynamicIcon.setIconHeight(getIconHeight());
            dynamicIcon.paintIcon(getParentComponent(), scheme, g2d, labelX, labelY + 2);
            labelX += dynamicIcon.getIconWidth() + getHGap();
          }
          if (!object.isReady()) {
            getLoadIcon().paintIcon(this.getParentComponent(), g2d, labelX - 7, labelY + getHeaderHeight() - 4);
          } else if (!object.isPaintable() || object.getPaintStatus() != null) {
            getWarningIcon().paintIcon(getParentComponent(), g2d, labelX - 7, labelY + getHeaderHeight() - 4);
          }

          String name = object.getName(asAlways);
          if (name != null && name.length() > 0) {
            g2d.setColor((object == chartComponent.getPreferredTrendObject())
                ? ((scheme.isDarkScheme()) ? Color.orange : Color.blue)
                : ChartDrawTools.mixColors(scheme.getContrastColor(), scheme.getCombineColor(), 80));
            g2d.drawString(name, labelX, labelY + getHeaderHeight() + 1);
            if (selected) {
              g2d.drawString(name, labelX + 1, labelY + getHeaderHeight() + 1);
            }
            //зачёркивание неотрисовываемых и невидимых элементов
            boolean strikeOut = object.isPaintable() ? false : true;
            if (!strikeOut && (object instanceof ChartTrendObject)) {
              ChartTrendObject trendObject = (ChartTrendObject) object;
              if (trendObject.getRenderer() != null) {
                strikeOut |= (trendObject.getRenderer().getClass() == InvisibleTrendRenderer.class);
              }
            }
            if (strikeOut) {
              int z = (getHeaderHeight() >> 1) + 2;
              ChartDrawTools.drawLine(g2d, labelX, labelY + z,
                                      labelX + ChartDrawTools.calculateWidth(name, g2d.getFontMetrics()),
                                      labelY + z);
            }
          }
          // Registers the entry's full area, using the height stored at layout time, with the
          // object as the user object.
          graphicsAdapter.createRect(e.getX(), e.getY(), e.getWidth(), e.getHeight(), true).
              setUserObject(object);
        }
      }
    }
  }

  public void paint(Graphics graphics) {
    try {
      // startPaint is paired with stopPaint in finally, so the adapter is released even if layout
      // or drawing throws.
      graphicsAdapter.startPaint((Graphics2D) graphics);
      int w = getWidth();
      int h = getHeight();
      Graphics2D g2d = (Graphics2D) graphics;

      //1. фоновая раскраска
      ChartScheme scheme = chartComponent.getChartPanel().getScheme();
      g2d.setColor(ChartDrawTools.mixColors(getBackground(), scheme.getCombineColor(), 30));
      ChartDrawTools.fillRect(graphics, 0, 0, w, h);
      layoutAndPaint(graphics);
      // An expanded strip gets a gray bottom border. A collapsed strip whose content needs more
      // lines shows the scroll-down icon on a background patch at the right edge instead.
      if ((getHeight() != oneLineHeight)) {
        g2d.setColor(Color.GRAY);
        ChartDrawTools.drawLine(g2d, 0, h - 1, w, h - 1);
      } else if ((contentHeight != oneLineHeight)) {
        if (!chartComponent.getChartLines().isEmpty()) {
          g2d.setColor(getBackground());
          ChartDrawTools.fillRect(g2d, w - 6 - scrollDownIcon.getIconWidth(), 1, scrollDownIcon.getIconWidth() + 6, h);
          scrollDownIcon
              .paintIcon(this, g2d, w - scrollDownIcon.getIconWidth() - 4,
                         ((h - 2) >> 1));
        }
      }
      g2d.setColor(Color.GRAY);
      ChartDrawTools.drawLine(graphics, 0, 0, w, 0);
      ChartDrawTools.drawLine(graphics, 0, 1, 0, h - 1);
      ChartDrawTools.drawLine(graphics, w - 1, 1, w - 1, h - 1);
    } finally {
      graphicsAdapter.stopPaint();
    }

  }

  public List getSelection() {
    return chartComponent.getSelection();
  }

  public int getIconHeight() {
    return getOneLineHeight() - 4;
  }

  /**
   * Обновляет текущий размер компонента в соответствии с положением мыши.
   */
  private void updateSize() {
    // Hovering shows the full content height, and leaving collapses the strip to one line; only
    // the real size changes, not the preferred size.
    int newHeight = mouseInside ? contentHeight : oneLineHeight;
    if (getHeight() != newHeight) {
      setSize(getWidth(), newHeight);
    }
  }

  /**
   * Scans the entries in layout order and returns the first hit. Bounds are inclusive, and each
   * hit box is the entry width by oneLineHeight - 4, whatever the entry's stored height.
   */
  public ChartPaintObject getPaintObjectAt(int x, int y) {
    //поиск элемента заголовка под точкой
    HeaderEntry prevEntry = null;
    int labelHeight = oneLineHeight - 4;
    while ((prevEntry = headers.nextEntry(prevEntry)) != null) {
      if (prevEntry.x <= x && x <= prevEntry.x + prevEntry.width && prevEntry.y <= y && prevEntry.y <= y &&
          y <= prevEntry.y + labelHeight) {
        return prevEntry.paintObject;
      }
    }
    return null;
  }

  public void mouseMoved(MouseEvent e) {

    ChartPaintObject paintObject = getPaintObjectAt(e.getX(), e.getY());
    // The hand cursor marks any point that lies over a label.
    setCursor(Cursor.getPredefinedCursor((paintObject != null) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    if (paintObject != null) {
      //1. tooltip
      String status = paintObject.getPaintStatus();
      String tooltip = paintObject.getTooltip(chartComponent);
      // A paint status or alarm is shown only when the object supplies a tooltip; otherwise the
      // tooltip is cleared below.
      if (tooltip != null) {
        if (status != null) {
          tooltip += " - " + status;
        }
        if (paintObject.isAlarmSource() && paintObject.isAlarmsActive()) {
          tooltip += "&nbsp;" + "<img src=\"" +
              ChartIconFactory.getIconUrl("SmallAlarm.png") + "\" border=0/>";
        }
        setToolTipText("<html>" + tooltip + "</html>");
        return;
      }
    }
    setToolTipText(null);
  }

  public void mousePressed(MouseEvent e) {

    // Runs before the trigger flag is stored, so mouseReleased can still open a menu when the
    // trigger was reported on press.
    getParent().requestFocusInWindow();
    hasPopupTriggerBeenTrue = e.isPopupTrigger();
    ChartPaintObject paintObject = getPaintObjectAt(e.getX(), e.getY());
    if (paintObject != null) {
      // Ctrl is tested before the button, so a ctrl-click with any button toggles the object's
      // selection.
      if ((e.getModifiersEx() & ChartComponentImpl.CTRL_DOWN) != 0) {
        paintObject.setSelected(!paintObject.isSelected());
      } else if (e.getButton() == MouseEvent.BUTTON1) {
        chartComponent.unSelectAll(paintObject);
        paintObject.setSelected(true);
      } else if (e.getButton() == MouseEvent.BUTTON3) {
        // A right-click adds the object to the selection without clearing the others, so a context
        // menu applies to the whole selection.
        paintObject.setSelected(true);
      }
      getParent().repaint();
    } else {
      // A press on empty space clears every selection.
      chartComponent.unSelectAll(null);
      getParent().repaint();
    }
  }

  // признак popup trigger, запомненный при нажатии кнопки мыши
  protected boolean hasPopupTriggerBeenTrue = false;

  public void mouseClicked(MouseEvent e) {
    ChartPaintObject paintObject = getPaintObjectAt(e.getX(), e.getY());
    //exclusive
    if (paintObject == null) {
      //если не выбран ни один объект в заголовке - двойной клик переключает режим exclusive
      if (e.getClickCount() == 2) {
        ChartPanel chartPanel = ((ChartPanel) chartComponent.getChartPanel());
        if (chartPanel.getExclusiveChartComponent() == chartComponent) {
          chartPanel.setExclusiveChartComponent(null);
        } else {
          chartPanel.setExclusiveChartComponent(chartComponent);
        }
      }
    }
    //stdClick
    chartComponent.processClicked(paintObject, e);
  }

  public void mouseEntered(MouseEvent e) {
    mouseInside = true;
    updateSize();
  }

  public void mouseExited(MouseEvent e) {
    mouseInside = false;
    updateSize();
  }

  /**
   * The LayoutManager methods lay out nothing and report zero sizes.
   */
  public void layoutContainer(Container parent) {
  }

  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(0, 0);
  }

  public Dimension preferredLayoutSize(Container parent) {
    return new Dimension(0, 0);
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
    //учитывается также признак popup trigger, сохранённый при нажатии
    if (e.isPopupTrigger() || hasPopupTriggerBeenTrue) {
      ChartPaintObject paintObject = getPaintObjectAt(e.getX(), e.getY());
      if (paintObject != null) {
        // The object's own menu wins; the component's menu is the fallback for empty space and for
        // objects with no menu.
        JPopupMenu menu = paintObject.getContextMenu(null);
        if (menu != null) {
          menu.show(e.getComponent(), e.getX(), e.getY());
          return;
        }
      }
      chartComponent.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Ordered entries in layout order; callers iterate with nextEntry, starting from null and
   * stopping when it returns null.
   */
  private static class HeaderList
      extends BList {

    protected synchronized void clear() {
      super.clear();
    }

    protected synchronized void addEntry(HeaderEntry e) {
      super.add(e);
    }

    protected synchronized void removeAfter(HeaderEntry e) {
      super.clearAfter(e);
    }

    public HeaderEntry nextEntry(HeaderEntry e) {
      return (HeaderEntry) super.next(e);
    }
  }

  /**
   * Position, in header coordinates, and size of one label; objectPaint stays true unless
   * layoutHeader falls back to measuring the label itself.
   */
  private static class HeaderEntry extends BLink implements ChartHeaderData {
    ChartPaintObject paintObject;
    int x, y, width, height;
    boolean objectPaint = true;

    public HeaderEntry(ChartPaintObject object, int x, int y, int w, int h) {
      this.paintObject = object;
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
    }

    public ChartPaintObject getPaintObject() {
      return paintObject;
    }

    public int getHeight() {
      return height;
    }

    public void setObjectPaint(boolean objectPaint) {
      this.objectPaint = objectPaint;
    }

    public boolean isObjectPaint() {
      return objectPaint;
    }

    public void setHeight(int height) {
      this.height = height;
    }

    public int getX() {
      return x;
    }

    public int getY() {
      return y;
    }

    public int getWidth() {
      return width;
    }

    public void setWidth(int width) {
      this.width = width;
    }

    public void setX(int x) {
      this.x = x;
    }

    public void setY(int y) {
      this.y = y;
    }

  }

}
