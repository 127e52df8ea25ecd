package com.cortalconsors.service.gui.ichart;

public class UnsupportedPaintObjectException extends Exception {
}
