/*
 * Holds a list of strings; Gson fills it from the key "list".
 */
package com.valvarel.model;

import java.util.List;

public class SuggestResult {

    public List<String> list;
}
