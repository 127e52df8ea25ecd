package com.cortalconsors.service.gui.ichart;

public abstract class ChartController {
}
