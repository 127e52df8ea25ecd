/*
 * Configuration element whose buy and sell activity can each be switched on or off and queried.
 */
package com.miratra.chart.gui.core.primitives;

import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;

public interface AbstractControlLine extends ChartConfigurationInterface {

	public void setBuyActive(boolean buy);

	public void setSellActive(boolean sell);

	public boolean isBuyActive();

	public boolean isSellActive();

}
