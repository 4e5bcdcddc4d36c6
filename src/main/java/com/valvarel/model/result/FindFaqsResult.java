/*
 * Gson result pairing a Pager with the Faq entries found under key list.
 */
package com.valvarel.model.result;

import com.valvarel.model.Faq;
import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindFaqsResult {

    @SerializedName(value = "pager")
    public Pager pager;

    @SerializedName(value = "list")
    public List<Faq> faqList;
}
