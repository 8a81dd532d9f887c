/*
 * Groups the trains shown under one direction heading by name.
 */
package com.appspot.HelloListView;

import java.util.ArrayList;

public class Toward {
    String name;
    ArrayList<Train> trains;
}
