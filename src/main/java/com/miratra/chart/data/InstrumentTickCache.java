/*
 * Holds the chart's tick series for one instrument, fed by an InstrumentController that
 * setInstrument gets from DataController. readData fetches data synchronously, while
 * readDataAsynch asks the controller to call dataArrived later. dataArrived copies the ticks out
 * of the returned InternalDataCache, taking the controller's data-access lock before this cache's
 * lock, then marks the cache ready and fires a data-arrived event. The configuration methods build
 * and accept dialog fields for the wrong-tick filter and an optional output data filter. write and
 * read save those settings and the chosen filter to XML. readDataAsynch, getLastTickEndDateTime
 * and a tick-setting reload in acceptConfigurationParameters use the controller without a null
 * check, so an instrument must be set before they run.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.core.InstrumentDataListener;
import com.miratra.chart.data.filters.AbstractTickFilter;
import com.miratra.chart.data.filters.EmptyTickFilter;
import com.miratra.chart.data.filters.InstrumentTickFilter;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;
import com.miratra.threads.PerformanceCounter;
import com.miratra.xml.DomHelper;

import java.lang.reflect.Constructor;

public class InstrumentTickCache extends AbstractTickCache implements InstrumentDataListener, ChartConfigurationElements {

	private static Logger logger = Logger.getLogger(InstrumentTickCache.class.getName());

    /**
     * Null while no instrument is attached. dataArrived compares against it, so results from a
     * controller that has since been replaced are dropped.
     */
    private InstrumentController instrumentController = null;

    public InstrumentTickCache() {
    }

    /**
     * Copies the eight intraday/historic tick-filter settings. The output filter object is passed
     * to setFilter only when it is neither null nor the source's root filter. The instrument and
     * controller are not taken over, so setInstrument is still needed.
     */
    public InstrumentTickCache(InstrumentTickCache copy) {
        intradayFilterWrongTicks = copy.intradayFilterWrongTicks;
        intradayMaximumFilterDelta = copy.intradayMaximumFilterDelta;
        intradayCorrectionFilterDelta = copy.intradayCorrectionFilterDelta;
        intradayFilterNewTicks = copy.intradayFilterNewTicks;
        historicFilterWrongTicks = copy.historicFilterWrongTicks;
        historicMaximumFilterDelta = copy.historicMaximumFilterDelta;
        historicCorrectionFilterDelta = copy.historicCorrectionFilterDelta;
        historicFilterNewTicks = copy.historicFilterNewTicks;
        if (copy.getFilter() != copy.rootFilter && copy.getFilter() != null)
            setFilter(copy.getFilter());
    }

    /**
     * A null instrument unregisters from the current controller and empties the cache. A different
     * instrument unregisters the old controller, empties the cache and registers with the new one.
     * The root filter is told the new instrument afterwards, outside the lock; the cast relies on
     * createRootFilter returning an InstrumentTickFilter.
     */
    public void setInstrument(ChartInstrument instrument) {
        hasVolumeInfo = 0;

        ChartInstrument activeInstrument = null;
        synchronized (getLock()) {
            if (instrument == null) {
                if (instrumentController != null) {
                    activeInstrument = instrumentController.getChartInstrument();
                    DataController.getInstance().removeControllerForInstrument(activeInstrument, this);
                    clearAndSetInitialSize(0);
                }
                instrumentController = null;
            }
            else {
                if (instrumentController != null) {
                    activeInstrument = instrumentController.getChartInstrument();
                    // Returns before the root filter is updated, but hasVolumeInfo has already
                    // been reset to 0 at this point.
                    if (instrument.equals(instrumentController.getChartInstrument()))
                        return;

                    DataController.getInstance().removeControllerForInstrument(activeInstrument, this);
                    clearAndSetInitialSize(0);
                }
                instrumentController = DataController.getInstance().addControllerForInstrument(instrument, this);
            }
        }

        ((InstrumentTickFilter) rootFilter).setInstrument(instrument);
    }

    public InstrumentController getInstrumentController() {
        return instrumentController;
    }

    @Override
    public ChartInstrument getInstrument() {
        ChartInstrument instrument = null;
        synchronized (getLock()) {
            instrument = instrumentController==null ? null : instrumentController.getChartInstrument();
        }
        return instrument;
    }

    /**
     * Any compression change triggers a full asynchronous reload with the new settings.
     */
    @Override
    public void setCompression(int compressionType, int compressionSize) {
        this.compressionType = compressionType;
        this.compressionSize = compressionSize;
        readDataAsynch();
    }

    /**
     * Marks the cache not ready until dataArrived runs. This cache is passed as the listener, so
     * the controller calls back into dataArrived.
     */
    public void readDataAsynch() {
        setReady(false);

        lastMiddle = -Double.MAX_VALUE;

        // The request goes to intraday or historic data depending on the current period type, over
        // the same startPeriod/endPeriod/tradingDaysRequested window.
        if (isIntraday())
            instrumentController.getIntradayDataAsync(startPeriod, endPeriod, this, tradingDaysRequested);
        else
            instrumentController.getHistoricDataAsync(startPeriod, endPeriod, this, tradingDaysRequested);

    }

    /**
     * The lock order (controller's data-access lock, then this cache's lock) matches readData.
     * Block-operation mode is switched on around the bulk copy and switched off again together
     * with setReady(true).
     */
    @Override
    public void dataArrived(InternalDataCache internalDataCache, InstrumentController controller) {
        try {
			// Drops a result from a stale or inactive controller, for example after setInstrument
			// switched instruments while a request was still running. Nothing is copied and ready
			// is left unchanged.
			if (instrumentController == controller && instrumentController != null && instrumentController.isActive()) {
				synchronized (controller.getDataAccessLock()) {
					synchronized (getLock()) {
						try {
							setBlockOperation(true);
							// Sized for the whole source cache even when copying starts at a later
							// index.
							// A failed request (null) leaves the cache empty.
							clearAndSetInitialSize(internalDataCache == null ? 0 : internalDataCache.size());
							if (internalDataCache != null && !internalDataCache.isEmpty()) {
								int startIndex;
								// In offset mode the first copied tick is chosen by the number of
								// trading days requested; otherwise it is the position that
								// extractPosition derives from the element index looked up for
								// startPeriod.
								if (ChartControllerManager.isOffsetBased())
									startIndex = internalDataCache.getTradingDayStartIndex(tradingDaysRequested);
								else
									startIndex = AbstractCache.extractPosition(internalDataCache.getElementIndexForDateTime(startPeriod));
								for (int i=startIndex; i<internalDataCache.size(); i++) {
									// A failing tick is logged and skipped, so one bad element
									// does not stop the rest of the copy.
									try {
										addTick(internalDataCache.get(i));
									}
									catch (Exception e) {
										logger.log(1, e);
									}
								}
								lastTickDateTime = internalDataCache.getLastTickEndDateTime();
							}
							// dynamic is taken from the source even when it holds no ticks; a null
							// source leaves it unchanged.
							if (internalDataCache != null)
								dynamic = internalDataCache.getDynamic();
						}
						catch (Exception e) {
							logger.log(1, e);
						}
					}
				}
				setReady(true);
				setBlockOperation(false);
			}
		}
        catch (Throwable throwable) {
        	logger.log(1, throwable);
		}

        // Fires on every call, including dropped, failed and empty results, so listeners are
        // always notified once the request ends.
        fireDataArrived((ChartDataHistoricTick) null);
    }

    @Override
    public long getLastTickEndDateTime() {
        return instrumentController.getLastTickEndDateTime();
    }

    /**
     * Reads the controller into a local variable once, so a concurrent setInstrument cannot swap
     * it partway through. If there is no controller or it is inactive, a null cache goes to
     * dataArrived, which then only fires the event.
     */
    @Override
    protected void readData(boolean refreshView) {
        lastMiddle = -Double.MAX_VALUE;

        InternalDataCache internalDataCache = null;
        InstrumentController controller = instrumentController;

        if (controller != null && controller.isActive()) {
            synchronized(controller.getDataAccessLock()) {
            	synchronized (getLock()) {
            		try {
            			setReady(false);

            			// Times only the fetch itself and prints the result.
            			PerformanceCounter perfCounter = new PerformanceCounter("readData()");
            			if (isIntraday()) {
            				internalDataCache = controller.getIntradayData(startPeriod, endPeriod, tradingDaysRequested);
            			}
            			else
            				internalDataCache = controller.getHistoricData(startPeriod, endPeriod, tradingDaysRequested);
            			perfCounter.print();
            		}
            		catch (Throwable throwable) {
            			logger.log(1, throwable);
            		}
            	}
            }
        }

        // Passing the captured controller lets dataArrived's identity check drop the result if the
        // instrument changed during the fetch.
        dataArrived(internalDataCache, controller);
    }

    /**
     * Fields are added only when the superclass reports a dialog update and the parameters are not
     * in scheme mode. Tick-filter fields also need the global wrong-tick flag. Deltas are stored
     * as fractions and shown as percentages: 0.05 is shown as 5.0.
     */
    @Override
    public boolean updateConfigurationParameters(
            ConfigurationParameters configurationParameters) {

        boolean isUpdateDialog = super
                .updateConfigurationParameters(configurationParameters);

        configurationParameters.setActiveConfiguratorDirect(this);

        if (isUpdateDialog && !configurationParameters.isSchemeMode()) {

            if (ChartControllerManager.isFilterWrongTicks()) {
                configurationParameters
                        .setDefaultGroupName(NLS.getNLS("TickFilter"));
                CheckBoxField filterTicks = new CheckBoxField(
                        isTickFilterActive());
                configurationParameters.addParameter("TickFilter", filterTicks);
                // Toggling the checkbox enables or disables the three dependent fields by their
                // keys. The enabled states set when the fields are created match the checkbox's
                // initial value.
                filterTicks.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        CheckBoxField source = (CheckBoxField) e.getSource();
                        source.getConfigurationParameters()
                                .setEnabled(source.getConfigurator(), "Maximum",
                                        source.isSelected());
                        source.getConfigurationParameters()
                                .setEnabled(source.getConfigurator(), "Minimum",
                                        source.isSelected());
                        source.getConfigurationParameters().setEnabled(
                                source.getConfigurator(), "TickFilterNew",
                                source.isSelected());
                    }
                });
                DoubleField maximum = new DoubleField(1.0, 10000.0,
                        getMaximumFilterDelta() * 100., 100.0, 500.0, 0.01);
                configurationParameters.addParameter("Maximum", maximum);
                maximum.setEnabled(filterTicks.isSelected());
                DoubleField minimum = new DoubleField(0.0, 200.0,
                        getCorrectionFilterDelta() * 100., 1.0, 100.0, 0.01);
                configurationParameters.addParameter("Minimum", minimum);
                minimum.setEnabled(filterTicks.isSelected());
                CheckBoxField filterTicksNew = new CheckBoxField(
                        isFilterNewTicks());
                configurationParameters.addParameter("TickFilterNew",
                        filterTicksNew);
                filterTicksNew.setEnabled(filterTicks.isSelected());
            }

            // The data-filter combo appears only when more than one "Filter." descriptor exists,
            // so there is something to choose between.
            ChartObjectDescriptor[] descriptors = ChartControllerManager.getDescriptorsByType("Filter.", false);
            if (
                isUpdateDialog
                && descriptors != null
                && descriptors.length>1) {
                configurationParameters.setActiveConfiguratorDirect(this);

                ChartObjectDescriptor active = ChartControllerManager.getDescriptorByObject(outputFilter);

                configurationParameters.setDefaultGroupName(NLS.getNLS("DataFilter"));

                // Saving the current outputFilter against the active entry means keeping the same
                // selection reuses that instance instead of creating a new one.
                FilterField field = new FilterField(descriptors, active);
                field.setSavedValue(outputFilter);
                configurationParameters.addParameter("DataFilter", field);
            }

            // Restores this cache as the active configurator after the nested filter fields were
            // added.
            configurationParameters.setActiveConfiguratorDirect(this);
        }
        return isUpdateDialog;
    }

    /**
     * The root filter is asked first, then the superclass. Tick fields are read only if the
     * "TickFilter" checkbox exists; when it does, "Maximum", "Minimum" and "TickFilterNew" are
     * expected to exist too, since they are added together.
     */
    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {

        boolean isDirty = rootFilter.acceptConfigurationParameters(configurationParameters);
        isDirty |= super.acceptConfigurationParameters(configurationParameters);

        boolean isDirtyTicks = false;

        configurationParameters.setActiveConfiguratorDirect(this);
        CheckBoxField checkBoxField = (CheckBoxField) configurationParameters.getParameter("TickFilter");
        if (checkBoxField!=null) {
            if (checkBoxField.isSelected()!= isTickFilterActive()) {
                setTickFilterActive(!isTickFilterActive());
                isDirtyTicks = true;
            }

            DoubleField doubleField = (DoubleField) configurationParameters.getParameter("Maximum");
            // Turns the dialog percentage back into a fraction (5.0 becomes 0.05). The 1e-7
            // tolerance avoids treating rounding from the ×100/×0.01 round trip as a change.
            double value = doubleField.getValue() * 0.01;
            if (Math.abs(value - this.getMaximumFilterDelta()) > 0.0000001) {
                this.setMaximumFilterDelta(value);
                // A changed threshold forces a reload only while the tick filter is active; while
                // it is off, the new value is just stored.
                isDirtyTicks |= isTickFilterActive();
            }

            doubleField = (DoubleField) configurationParameters.getParameter("Minimum");
            value = doubleField.getValue() * 0.01;
            if (Math.abs(value - this.getCorrectionFilterDelta()) > 0.0000001) {
                this.setCorrectionFilterDelta(value);
                isDirtyTicks |= isTickFilterActive();
            }

            checkBoxField = (CheckBoxField) configurationParameters.getParameter("TickFilterNew");
            if (checkBoxField.isSelected()!= isFilterNewTicks()) {
                setFilterNewTicks(!isFilterNewTicks());
                isDirtyTicks |= isTickFilterActive();
            }
        }

        {
            // A different selection replaces the output filter. The filter then accepts its own
            // nested fields with the combo as the active configurator. Any change requests a hard
            // refresh.
            FilterField filterField = (FilterField) configurationParameters.getParameter("DataFilter");
            if (filterField!=null) {
                boolean changed = false;

                AbstractTickFilter selectedFilter = (AbstractTickFilter) filterField.getSavedValue(filterField.getSelectedIndex());
                if (outputFilter != selectedFilter) {
                    setFilter(selectedFilter);
                    changed = true;
                }
                configurationParameters.setActiveConfiguratorDirect(filterField);
                changed |= outputFilter.acceptConfigurationParameters(configurationParameters);
                configurationParameters.setActiveConfiguratorDirect(this);
                if (changed)
                    configurationParameters.setHartRefresh(true);

                isDirty |= changed;
            }
        }

        // Reloads synchronously under the controller's data-request lock so the new tick-filter
        // settings apply to the data. This needs a controller to be attached.
        if (isDirtyTicks) {
            synchronized (getInstrumentController().getDataRequestLock()) {
                readData(true);
            }
        }

        // Non-short-circuit OR, so it reports a change if either kind of change happened.
        return isDirty | isDirtyTicks;
    }

    /**
     * Writes the superclass state, then the root filter, then the tick-filter attributes, then the
     * output filter. With writeLevel 2 the tick-filter attributes are skipped; otherwise they are
     * written only while the filter is active and globally enabled.
     */
    @Override
    public org.w3c.dom.Element write(org.w3c.dom.Element parentNode, int writeLevel) {
        org.w3c.dom.Element element = super.write(parentNode, writeLevel);

        rootFilter.write(element, writeLevel);

        if (writeLevel != 2) {
            if (isTickFilterActive() && ChartControllerManager.isFilterWrongTicks()) {
                DomHelper.setAttribute(element, "TickFilter.Intraday",
                        intradayFilterWrongTicks);
                DomHelper.setAttribute(element, "Maximum.Intraday",
                        intradayMaximumFilterDelta);
                DomHelper.setAttribute(element, "Correction.Intraday",
                        intradayCorrectionFilterDelta);
                DomHelper.setAttribute(element, "TickFilterNew.Intraday",
                        intradayFilterNewTicks);
                DomHelper.setAttribute(element, "TickFilter.Historic",
                        historicFilterWrongTicks);
                DomHelper.setAttribute(element, "Maximum.Historic",
                        historicMaximumFilterDelta);
                DomHelper.setAttribute(element, "Correction.Historic",
                        historicCorrectionFilterDelta);
                DomHelper.setAttribute(element, "TickFilterNew.Historic",
                        historicFilterNewTicks);
            }
        }

        ChartTickFilter filter = getFilter();
        // The root filter was written above, so only a separate output filter gets a "DataFilter"
        // child, keyed by its object id.
        if (filter != null && filter != rootFilter) {
            org.w3c.dom.Element filterElement = DomHelper.createElement(element, "DataFilter");
            DomHelper.setAttribute(filterElement, "Name", ChartControllerManager.getObjectId(filter));

            filter.write(filterElement, writeLevel);
        }

        return element;
    }

    /**
     * Mirrors write. A missing attribute keeps the current value, because each current value is
     * passed as the default. With restoreLevel 2 the tick-filter attributes are not read.
     */
    @Override
    public void read(org.w3c.dom.Element element, int restoreLevel) {
        super.read(element, restoreLevel);

        rootFilter.read(element, restoreLevel);

        if (restoreLevel != 2) {
            intradayFilterWrongTicks = DomHelper.getAttribute(element,
                    "TickFilter.Intraday", intradayFilterWrongTicks);
            intradayMaximumFilterDelta = DomHelper.getAttribute(element,
                    "Maximum.Intraday", intradayMaximumFilterDelta);
            intradayCorrectionFilterDelta = DomHelper.getAttribute(element,
                    "Correction.Intraday", intradayCorrectionFilterDelta);
            intradayFilterNewTicks = DomHelper.getAttribute(element,
                    "TickFilterNew.Intraday", intradayFilterNewTicks);

            historicFilterWrongTicks = DomHelper.getAttribute(element,
                    "TickFilter.Historic", historicFilterWrongTicks);
            historicMaximumFilterDelta = DomHelper.getAttribute(element,
                    "Maximum.Historic", historicMaximumFilterDelta);
            historicCorrectionFilterDelta = DomHelper.getAttribute(element,
                    "Correction.Historic", historicCorrectionFilterDelta);
            historicFilterNewTicks = DomHelper.getAttribute(element,
                    "TickFilterNew.Historic", historicFilterNewTicks);
        }

        org.w3c.dom.Element filterElement = DomHelper.getElement(element, "DataFilter");
        if (filterElement != null) {
            // the filter id is stored under "Name" by write()
            String id = DomHelper.getAttribute(filterElement, "Name");
            if (id != null) {
                ChartObjectDescriptor descriptor = ChartControllerManager.getDescriptorById(id);
                // An unknown id leaves the current filter unchanged. If construction fails,
                // createFilter returns the current outputFilter, which then reads the saved
                // settings itself.
                if (descriptor != null) {
                    ChartTickFilter filter = createFilter(descriptor);
                    filter.read(filterElement, restoreLevel);
                    setFilter(filter);
                }
            }
        }
    }

    /**
     * The root filter is bound to this cache; setInstrument's cast depends on this type.
     */
    @Override
    protected EmptyTickFilter createRootFilter() {
        return new InstrumentTickFilter(this);
    }

    /**
     * Builds the filter through its public no-argument constructor. Any failure, including a class
     * that is not an AbstractTickFilter, returns the current outputFilter instead.
     */
    public ChartTickFilter createFilter(ChartObjectDescriptor descriptor) {
        try {
            Constructor constructor = descriptor.getChartObjectClass().getConstructor(null);
            return (AbstractTickFilter) constructor.newInstance(null);
        }
        catch (Exception e) {
            return outputFilter;
        }
    }

    /**
     * Combo box of filter descriptors whose saved values hold filter instances. Each instance is
     * created the first time its entry is selected, and its own fields are nested under the combo.
     */
    protected class FilterField extends ComboBoxField {

        public FilterField(ChartObjectDescriptor[] descriptors, ChartObjectDescriptor active) {
            super(descriptors, active);
        }

        @Override
        public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
            return super.acceptConfigurationParameters(configurationParameters);
        }

        /**
         * After its own fields, it makes the selected filter the active configurator. Only if that
         * succeeds does the filter add its fields.
         */
        @Override
        public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {

            boolean result = super.updateConfigurationParameters(configurationParameters);

            AbstractTickFilter filter = (AbstractTickFilter) getSavedValue(getSelectedIndex());

            if (configurationParameters.setActiveConfigurator(this, filter))
                filter.updateConfigurationParameters(configurationParameters);

            return result;
        }

        /**
         * Before switching away, it commits the leaving filter's dialog values into that filter,
         * so edits are kept if the user switches back.
         */
        @Override
        protected void deselect(Object leaving, Object entering) {
            ConfigurationParameters configurationParameters = getConfigurationParameters();
            AbstractTickFilter selectedFilter = (AbstractTickFilter) getSavedValue();
            if (selectedFilter!=null) {
                configurationParameters.setActiveConfiguratorDirect(this);
                selectedFilter.acceptConfigurationParameters(configurationParameters);
            }
        }

        /**
         * Creates and activates a filter, against this cache and its root filter, the first time
         * an entry without a saved instance is selected. The dialog is then rebuilt to show that
         * filter's fields.
         */
        @Override
        protected void select(Object descriptor) {
            ConfigurationParameters configurationParameters = getConfigurationParameters();

            if (((ChartTickFilter) getSavedValue())==null && InstrumentTickCache.this!=null) {
                ChartTickFilter filter = createFilter((ChartObjectDescriptor) getSelectedObject());
                filter.activate(InstrumentTickCache.this, rootFilter);
                setSavedValue(filter);
            }

            if (configurationParameters!=null)
                configurationParameters.recreate();
        }
    }
}
