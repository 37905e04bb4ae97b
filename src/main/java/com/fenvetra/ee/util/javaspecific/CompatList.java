package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;

/** The agent's list type. */
public class CompatList<T> extends ArrayList<T> {
}
