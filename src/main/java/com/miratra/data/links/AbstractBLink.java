package com.miratra.data.links;

public class AbstractBLink {
}
