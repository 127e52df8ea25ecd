/*
 * Prints the chart panel from a background thread so the print dialog does not block the caller.
 * print stores the job name and starts a PrintThread, which disables the tool, builds or reuses
 * the shared attribute set, picks a printer, shows the dialog and prints only if the user
 * confirms. The attribute set and the last chosen printer are static, so every PrintTool instance
 * starts from the settings of the most recent print. Whatever happens, the thread ends by calling
 * printFinished on the panel and enabling the tool again.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartTool;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.log.ILog;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.DefaultButtonModel;

/**
 * Prints the chart
 */
public class PrintTool extends AbstractButtonTool
{
    private class PrintThread extends Thread
    {

        private PrintThread()
        {
            super("Chart:PrintThread");
        }

        /**
         * Shows the print dialog and prints the chart.
         */
        public void run()
        {
            try
            {
                // Disabling the tool for the whole run keeps further clicks from starting another
                // thread while a dialog is open; the finally block undoes it even when a check or
                // lookup throws.
                setEnabled(false);

                // The defaults (landscape, A4, one copy) are built only once; printDialog writes
                // the user's choices back into this same set, so later prints start from those
                // choices.
                if (printAttributes == null)
                {
                    printAttributes = new HashPrintRequestAttributeSet();
                    printAttributes.add(OrientationRequested.LANDSCAPE);
                    printAttributes.add(MediaSizeName.ISO_A4);
                    printAttributes.add(new Copies(1));
                }

                // The job name is read here, from the field print set before starting the thread,
                // and replaces the one from any earlier run.
                printAttributes.add(new JobName(jobName, null));

                SecurityManager security = System.getSecurityManager();

                if (security != null)
                {
                    // A denied check throws SecurityException, which the inner catch does not see;
                    // it leaves run after the finally block.
                    security.checkPrintJobAccess();
                }

                PrinterJob  pj = PrinterJob.getPrinterJob();

                pj.setPrintable(chartPanel);

                PrintService[]  printServices = PrinterJob.lookupPrintServices();

                if (printServices.length > 0)
                {
                    try
                    {
                        // Uses equals, so the remembered service is reselected even when lookup
                        // returns a new object for the same printer.
                        if (lastPrintService != null)
                        {
                            for (int i = 0; i < printServices.length; i++)
                            {
                                if (printServices[i].equals(lastPrintService))
                                {
                                    pj.setPrintService(printServices[i]);
                                    break;
                                }
                            }
                        }

                        // When no remembered printer matched, the first looked-up service is used,
                        // but only if the job has no service of its own yet.
                        if (pj.getPrintService() == null)
                        {
                            pj.setPrintService(printServices[0]);
                        }

                        // printDialog returns false when the user cancels; only a confirmed dialog
                        // updates the remembered printer and prints.
                        boolean dialog = pj.printDialog(printAttributes);

                        if (dialog)
                        {
                            lastPrintService = pj.getPrintService();
                            pj.print(printAttributes);
                        }
                    } catch (Exception ex)
                    {
                        ILog.log(32, ex);
                    }
                } else
                {
                    // With no print services nothing is shown or printed, and the remembered
                    // printer is cleared.
                    lastPrintService = null;
                }
            } finally
            {
                chartPanel.printFinished();
                setEnabled(true);
            }
        }
    }

    static private PrintRequestAttributeSet printAttributes;

    static public final String  OBJECT_ID = "Tool.Print";

    static private PrintService lastPrintService = null;

    private String jobName = "Chart";

    public PrintTool(ChartTool se)
    {
        super((ChartPanel) se, "Print.png", se.getToolbar());
        // A DefaultButtonModel does not toggle selection on click, so the button acts as a plain
        // push button rather than staying pressed.
        button.setModel(new DefaultButtonModel());
    }

    public void actionPerformed(ActionEvent e)
    {
        print("Chart");
    }

    public void print(String jobName)
    {
        this.jobName = jobName;
        // Each call starts a new thread; the disabled tool is what keeps them from overlapping
        // when started by button.
        new PrintThread().start();
    }

}
