package com.cortalconsors.lib.data.logservice;

public class Logger {
}
