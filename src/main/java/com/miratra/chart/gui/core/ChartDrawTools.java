/*
 * Static drawing and number-formatting helpers for charts: dashed strokes, colour mixing and
 * contrast, locale-aware number text, a half-transparent polygon fill and vertical brackets. Every
 * formatting and parsing method locks the single shared NumberFormat, because NumberFormat is not
 * thread-safe. The scaled formatter changes its settings only for one call.
 */
package com.miratra.chart.gui.core;

import com.miratra.gui.utils.DrawTools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.text.NumberFormat;

public class ChartDrawTools extends DrawTools
{

    private static final double LN10 = Math.log(10);
    /**
     * Dash pattern of 1 on and 5 off; the next stroke's single entry means 8 on and 8 off.
     */
    protected static final BasicStroke BREAKED_SMALL_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[]{1, 5}, 1);
    protected static final BasicStroke BREAKED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[]{8}, 1);
    /**
     * Default-locale format shared by every method below; calls lock on it.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    static
    {
        numberFormat.setMaximumFractionDigits(10);
    }


    public static Stroke getBreakedSmallStroke()
    {
        return BREAKED_SMALL_STROKE;
    }


    public static Stroke getBreakedStroke()
    {
        return BREAKED_STROKE;
    }


    public static Color combineColors(Color c1, Color c2)
    {
        // Bitwise OR of the ARGB values, per channel and alpha included; red 0xFF0000 with blue
        // 0x0000FF gives magenta.
        return new Color(c1.getRGB() | c2.getRGB());
    }


    public static String doubleToString(double x)
    {
        synchronized (numberFormat)
        {
            return numberFormat.format(x);
        }
    }

    public static String doubleToString(double x, double scale, boolean fixed, boolean groupingUsed)
    {
        synchronized (numberFormat)
        {
            int max = numberFormat.getMaximumFractionDigits();
            int min = numberFormat.getMinimumFractionDigits();
            boolean grouping = numberFormat.isGroupingUsed();
            numberFormat.setGroupingUsed(groupingUsed);
            try
            {
                // Fraction digits come from the scale's power of ten: scale 0.01 gives 2, so 1.5
                // formats as "1.5", or "1.50" when fixed. Scale 100 gives -2, which NumberFormat
                // treats as 0.
                int digits = -(int) Math.round(Math.log(scale) / LN10);
                numberFormat.setMaximumFractionDigits(digits);
                if (fixed)
                    numberFormat.setMinimumFractionDigits(digits);
                return numberFormat.format(x);
            }
            finally
            {
                // Restores the shared digit limits and grouping for other callers.
                numberFormat.setMaximumFractionDigits(max);
                numberFormat.setMinimumFractionDigits(min);
                numberFormat.setGroupingUsed(grouping);
            }
        }
    }

    public static double stringToDouble(String x)
    {
        try
        {
            synchronized (numberFormat)
            {
                // Parses with the default locale and may stop before the end of the string; null
                // or text that does not parse returns 0, the same as a real zero.
                return ((Number) numberFormat.parseObject(x)).doubleValue();
            }
        }
        catch (Exception e)
        {
            return 0;
        }
    }


    public static void fillHalfTransporentPolygon(Graphics2D g, Color color, Color background, int[][] points, int len)
    {
        // When IS_MAC is set, the fill uses 50% alpha and the previous composite is restored.
        // Otherwise it XORs against the background colour, so pixels of that colour take the fill
        // colour, and paint mode is restored. points[0] holds x values and points[1] holds y
        // values.
        if (IS_MAC)
        {
            Composite c = g.getComposite();
            try
            {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.setColor(color);
                g.fillPolygon(points[0], points[1], len);
            }
            finally
            {
                g.setComposite(c);
            }
        }
        else
        {
            try
            {
                g.setXORMode(background);
                g.setColor(color);
                g.fillPolygon(points[0], points[1], len);
            }
            finally
            {
                g.setPaintMode();
            }
        }
    }

    public static void drawVerticalBrackes(Graphics g, int x, int y1, int y2, int brakeSize, boolean leftSide, String label)
    {
        // The span is clipped to the clip rectangle: vmax is the visible top and max the visible
        // bottom.
        Rectangle rect = g.getClipBounds();
        int min = Math.min(y2, y1);
        int max = Math.min(rect.y + rect.height, Math.max(y2, y1));
        int vmax = Math.max(rect.y, min);
        int pinSize = brakeSize >> 1;
        // Spans over 15 pixels get a full bracket with a pin pointing outward at the middle.
        // Shorter spans get a line plus a slanted tick above the top. Example: brakeSize 8 gives
        // pinSize 4; on the left at x=100 the bracket reaches x=96 and the pin tip x=92.
        if (max - vmax > 15)
        {
            // Addition binds tighter than the shift, so this is (vmax + max) / 2.
            int mid = vmax + max >> 1;
            if (leftSide)
            {
                int[][] ppolygon = new int[][]{
                        {x, x - pinSize, x - pinSize - 1, x - pinSize - 1, x - brakeSize, x - pinSize - 1, x - pinSize - 1, x - pinSize, x},
                        {vmax, vmax, vmax + 1, mid - pinSize, mid, mid + pinSize, max - 1, max, max}
                };
                drawPolyline(g, ppolygon[0], ppolygon[1], 9);
                if (label != null)
                {
                    // Right-aligns the label left of the pin and centres it on mid using half the
                    // font height minus 3.
                    g.drawString(label, x - brakeSize - 2 - calculateWidth(label, g.getFontMetrics()), mid + (calculateHeight(g.getFontMetrics()) >> 1) - 3);
                }
            }
            else
            {
                int[][] ppolygon = new int[][]{
                        {x, x + pinSize, x + pinSize + 1, x + pinSize + 1, x + brakeSize, x + pinSize + 1, x + pinSize + 1, x + pinSize, x},
                        {vmax, vmax, vmax + 1, mid - pinSize, mid, mid + pinSize, max - 1, max, max}
                };
                drawPolyline(g, ppolygon[0], ppolygon[1], 9);
                if (label != null)
                {
                    g.drawString(label, x + brakeSize + 2, mid + (calculateHeight(g.getFontMetrics()) >> 1) - 3);
                }

            }
        }
        else
        {
            if (leftSide)
            {
                int[][] polygon = new int[][]{
                        {x, x - pinSize, x - pinSize, x, x - pinSize, x - brakeSize},
                        {max, max, vmax, vmax, vmax, vmax - (brakeSize - pinSize)}
                };
                drawPolyline(g, polygon);
                if (label != null)
                {
                    // The label sits at least 8 pixels above vmax, or higher when the tick is
                    // taller.
                    g.drawString(label, x - brakeSize - 2 - calculateWidth(label, g.getFontMetrics()), vmax - Math.max(brakeSize - pinSize, 8) + (calculateHeight(g.getFontMetrics()) >> 1) - 3);
                }
            }
            else
            {
                int[][] polygon = new int[][]{
                        {x, x + pinSize, x + pinSize, x, x + pinSize, x + brakeSize},
                        {max, max, vmax, vmax, vmax, vmax - (brakeSize - pinSize)}
                };
                drawPolyline(g, polygon);
                if (label != null)
                {
                    g.drawString(label, x + brakeSize + 2, vmax - Math.max(brakeSize - pinSize, 8) + (calculateHeight(g.getFontMetrics()) >> 1) - 3);
                }
            }
        }
    }

    /**
     * Moves the channel five times its distance from comp, clamped to 0..255; color 120 and comp
     * 100 give 200.
     */
    private static int amplifyChannel(int color, int comp)
    {
        int diff = (color - comp) * 5;
        return Math.max(0, Math.min(255, comp + diff));
    }

    public static Color getDifferenceColor(Color c1, Color c2)
    {
        // Colours that already differ enough are returned as they are; blue differences count five
        // times. Otherwise c1 is pushed away from c2: (100,100,100) against (90,90,90) gives a
        // weighted sum of 70 and the result (150,150,150).
        if (Math.abs(c1.getRed() - c2.getRed())+Math.abs(c1.getGreen() - c2.getGreen())+5*Math.abs(c1.getBlue() - c2.getBlue())>255) return c1;
        return new Color(
                amplifyChannel(c1.getRed(), c2.getRed()),
                amplifyChannel(c1.getGreen(), c2.getGreen()),
                amplifyChannel(c1.getBlue(), c2.getBlue()));
    }
}
