package com.cortalconsors.service.gui.ichart;

public interface ChartObjectsList {
}
