package com.cortalconsors.service.gui.ichart;

public class ConfigurationParameters {
}
