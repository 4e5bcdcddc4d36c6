/*
 * Holds a Gson-parsed score overview: description text, the next day's score, a sign flag, the
 * current score, coupon exchange rules and score bills.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetUserScoreInfoResult {
    @SerializedName("description")
    public String description;

    @SerializedName("next_day_score")
    public String nextDayScore;

    @SerializedName("sign_flag")
    public boolean signFlag;

    @SerializedName("user_score")
    public UserScore userScore;

    /**
     * Each rule gives the score required to exchange for a coupon of a given amount.
     */
    @SerializedName("cash_coupon_exchange_rules")
    public List<ChangeRule> changeRuleList;

    @SerializedName("user_score_bills")
    public List<ScoreBill> scoreBillList;

    /**
     * One dated score entry; its score is text, while its status is a numeric code.
     */
    public class ScoreBill{
        @SerializedName("date")
        public String date;

        @SerializedName("score")
        public String score;

        @SerializedName("status")
        public int status;
    }

    public class ChangeRule{
        @SerializedName("id")
        public int id;

        @SerializedName("amount")
        public int amount;

        @SerializedName("required_score")
        public int requiredScore;

        @SerializedName("description")
        public String description;
    }

    /**
     * Wraps the single score integer nested under user_score.
     */
    public class UserScore{
        @SerializedName("score")
        public int score;
    }
}
