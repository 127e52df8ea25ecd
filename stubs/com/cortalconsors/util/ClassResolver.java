package com.cortalconsors.util;

public class ClassResolver {
}
