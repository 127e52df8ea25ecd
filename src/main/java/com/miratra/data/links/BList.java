package com.miratra.data.links;

public class BList {
}
